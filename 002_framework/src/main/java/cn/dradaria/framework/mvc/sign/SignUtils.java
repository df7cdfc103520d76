/*
 * Builds and checks request signatures. Parameter names are sorted, each name's values are sorted
 * and joined as name=value, SIGN_VERI_CODE is appended, and the text is hashed with MD5.encrypt.
 * genSign stamps a time parameter and writes the resulting sign into an outgoing map. checkSign
 * rebuilds the same text from an incoming request's parameters, leaving out the sign, and rejects
 * stale times or mismatched signs with TerminationException. Both paths share genericSign, so its
 * ordering rules hold for both sides.
 */
package cn.dradaria.framework.mvc.sign;

import cn.dradaria.framework.core.ActionContext;
import cn.dradaria.framework.crypto.MD5;
import cn.dradaria.framework.exception.ErrorCodes;
import cn.dradaria.framework.exception.TerminationException;
import cn.dradaria.framework.mvc.validator.Validator;
import cn.dradaria.framework.util.CommonPropertyUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 签名工具类，用于签名 校验
 */
public class SignUtils {

	public final static String PARAM_TIME = CommonPropertyUtils.getProperty("sign_time_name", "time");
	public final static String PARAM_SIGN = CommonPropertyUtils.getProperty("sign_name", "sign");
	public final static String CONNECTOR_TAG = "=";
	public final static String SIGN_VERI_CODE = CommonPropertyUtils.getProperty("SIGN_CHECK"); // 签名验证码
	public final static int TIME_LIMIT = CommonPropertyUtils.getPropertyInteger("sign_time_limit", 300); // 时间戳有效秒数
	
	private static final Logger log = LoggerFactory.getLogger(SignUtils.class);
	
	/**
	 * Checking runs when FORM_VALIDATE is 0, which is the default; any other value turns checkSign
	 * into a no-op.
	 */
	private static final boolean FORM_VALIDATE_ENABLE = CommonPropertyUtils.getPropertyInteger("FORM_VALIDATE", 0) == 0;

	/**
	 * 生成签名
	 * @param param
	 * @param value
	 * @return
	 */
	private static String genericSign(String param, String value) {
		return param + CONNECTOR_TAG + value;
	}

	/**
	 * 生成单个参数的签名原文
	 * @param param
	 * @param values
	 * @return
	 */
	private static String genericUnit(String param, String[] values) {
		String retVal = "";
		if (values == null) {
			return retVal;
		}
		
		// Sorting makes the text independent of the order of the values: param x with values [b,
		// a] yields x=ax=b, and null values yield an empty string.
		Arrays.sort(values);

		for (String value : values) {
			retVal += genericSign(param, value);
		}

		return retVal;
	}

	/**
	 * 生成签名
	 * @param paramKeys
	 * @param keyValues
	 * @param request
	 * @param strBuffer
	 * @return
	 * @throws TerminationException
	 */
	private static String genericSign(String[] paramKeys, Map<String, List<String>> keyValues, HttpServletRequest request, StringBuffer strBuffer) throws TerminationException {
		String md5Sign;
		// Sorting the names fixes the order on both sides, so {time=T, b=2, a=1} becomes the text
		// a=1b=2time=T followed by SIGN_VERI_CODE.
		Arrays.sort(paramKeys);
		// 生成签名原文
		if (strBuffer == null) {
			strBuffer = new StringBuffer();
		}
		for (String param : paramKeys) {
			// 参数值可能为空
			String[] values = null;
			// Map values take precedence; the request is read only when no map is given.
			if (keyValues != null) {
				List<String> list = keyValues.get(param);
				values = list.toArray(new String[list.size()]);
			} else if (request != null) {
				values = request.getParameterValues(param);
			}
			strBuffer.append(genericUnit(param, values));
		}
		strBuffer.append(SIGN_VERI_CODE);

		// 计算签名
		try {
			md5Sign = MD5.encrypt(strBuffer.toString());
		} catch (Exception e) {
			e.printStackTrace();
			throw new TerminationException(ErrorCodes.ERROR_SYSTEM);
		}
		return md5Sign;
	}

	/**
	 * 解决多值问题
	 * @param params
	 * @param key
	 * @param values
	 */
	public static void setParamValues(Map<String, String> params, String key, String[] values) {
		for (String val : values) {
			params.put(new String(key), val);
		}
	}

	/**
	 * 生成时间戳和签名,写入params
	 * @param params
	 * @throws TerminationException
	 */
	public static void genSign(Map<String, String> params) throws TerminationException {
		// The time is in seconds since the epoch, the same unit checkSign compares against
		// TIME_LIMIT, and it is signed along with the other parameters.
		Integer time = (int) (new Date().getTime() / 1000);
		params.put(PARAM_TIME, time.toString());

		Map<String, List<String>> mapValues = new HashMap<String, List<String>>();
		// 按key分组参数值
		Iterator<Map.Entry<String, String>> iter = params.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, String> mapVal = iter.next();
			String key = mapVal.getKey();
			if (!mapValues.containsKey(key)) {
				mapValues.put(mapVal.getKey(), new ArrayList<String>());
			}
			mapValues.get(key).add(mapVal.getValue());
		}

		// Each key of a String map holds one value, so every list here has a single entry.
		String[] paramKeys = mapValues.keySet().toArray(new String[mapValues.keySet().size()]);
		String md5Sign = genericSign(paramKeys, mapValues, null, null);
		params.put(PARAM_SIGN, md5Sign);
	}

	public static void checkSign() throws TerminationException {
		checkSign(ActionContext.getRequest());
	}
	
	/**
	 * 请求签名验证
	 * @param request
	 * @throws TerminationException
	 */
	public static void checkSign(HttpServletRequest request) throws TerminationException {
		// 开关关闭后不处理签名
		if (!FORM_VALIDATE_ENABLE) {
			return;
		}
		
		// 无请求时不校验
		if (request == null) {
			return;
		}

		// 验证时间戳，与服务器时间相差超过TIME_LIMIT秒的请求不受理
		String timeStr = request.getParameter(PARAM_TIME);

		// With the default TIME_LIMIT of 300, a time 300 seconds away from the server clock passes
		// and one 301 seconds away fails, in either direction.
		if (StringUtils.isEmpty(timeStr) || !Validator.isNumber(timeStr)
				|| Math.abs(new Date().getTime() / 1000 - NumberUtils.toLong(timeStr)) > TIME_LIMIT) {
			throw new TerminationException(ErrorCodes.ERROR_BAD_TIME);
		}

		// 验证签名
		String paramSign = request.getParameter(PARAM_SIGN);
		if (StringUtils.isEmpty(paramSign)) {
			throw new TerminationException(ErrorCodes.ERROR_BAD_SIGN);
		}
		// 获取请求的参数
		@SuppressWarnings("unchecked")
		ArrayList<String> paramList = Collections.list(request.getParameterNames());
		String md5Sign;
		// 移除请求参数中的sign
		paramList.remove(PARAM_SIGN);
		String[] paramKeys = paramList.toArray(new String[paramList.size()]);
		StringBuffer strBuf = new StringBuffer();
		md5Sign = genericSign(paramKeys, null, request, strBuf);

		// 比较签名
		if (!md5Sign.equals(paramSign.toLowerCase())) {
			// 比较失败，输出不含签名验证码的签名原文
			String signSource = strBuf.substring(0, strBuf.length() - String.valueOf(SIGN_VERI_CODE).length());
			log.info("!!!SignUtils.checkSign inStr={}, inSign={}, serverSign={}", signSource, paramSign.toLowerCase(), md5Sign);
			try {
				byte[] strTemp = signSource.getBytes("UTF-8");
				StringBuffer strBuf2 = new StringBuffer();
				// Writes the UTF-8 bytes of the source as comma-separated signed decimals, so
				// characters that differ only in encoding can be told apart in the log.
				for (int i = 0; i < strTemp.length; i++) {
					strBuf2.append(strTemp[i]);
					strBuf2.append(",");
				}
				log.info(strBuf2.toString());
			} catch (UnsupportedEncodingException e) {
				log.error(e.getMessage(), e);
			}
			throw new TerminationException(ErrorCodes.ERROR_BAD_SIGN);
		}

	}

}
