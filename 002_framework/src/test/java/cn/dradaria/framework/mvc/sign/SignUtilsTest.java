/*
 * Checks the SignUtils round trip: genSign puts a timestamp and a signature into the parameter
 * map, and checkSign accepts a mock request built from it. Copies of the map with one parameter
 * changed or removed must fail with a TerminationException carrying ERROR_BAD_SIGN or
 * ERROR_BAD_TIME, including a timestamp moved an hour back.
 */
package cn.dradaria.framework.mvc.sign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import cn.dradaria.framework.exception.ErrorCode;
import cn.dradaria.framework.exception.ErrorCodes;
import cn.dradaria.framework.exception.TerminationException;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class SignUtilsTest {

	@Test
	public void signedRequestPassesAndAChangedOneFails() throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("name", "张三");
		params.put("age", "20");
		SignUtils.genSign(params);
		SignUtils.checkSign(request(params));

		assertFails(ErrorCodes.ERROR_BAD_SIGN, params, "age", "21");
		assertFails(ErrorCodes.ERROR_BAD_SIGN, params, SignUtils.PARAM_SIGN, null);
		assertFails(ErrorCodes.ERROR_BAD_TIME, params, SignUtils.PARAM_TIME, null);
		assertFails(ErrorCodes.ERROR_BAD_TIME, params, SignUtils.PARAM_TIME, "12a");
		// a request signed an hour ago is not taken again
		long hourAgo = Long.parseLong(params.get(SignUtils.PARAM_TIME)) - 3600;
		assertFails(ErrorCodes.ERROR_BAD_TIME, params, SignUtils.PARAM_TIME, String.valueOf(hourAgo));
	}

	/**
	 * Each case starts from a copy of the signed map, so the cases don't affect one another, and a
	 * null value removes the parameter because request() skips null values.
	 */
	private static void assertFails(ErrorCode code, Map<String, String> signed, String name, String value) {
		Map<String, String> params = new HashMap<String, String>(signed);
		params.put(name, value);
		try {
			SignUtils.checkSign(request(params));
			fail(name + "=" + value);
		} catch (TerminationException e) {
			assertEquals(code.getCode(), e.getCode());
		}
	}

	/**
	 * Null values are not added, which is how a missing parameter is simulated.
	 */
	private static MockHttpServletRequest request(Map<String, String> params) {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/save.json");
		for (Map.Entry<String, String> param : params.entrySet()) {
			if (param.getValue() != null) {
				request.addParameter(param.getKey(), param.getValue());
			}
		}
		return request;
	}

}
