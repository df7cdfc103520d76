/*
 * Writes every response body as a JSON envelope. A normal value becomes a success code plus data,
 * plus total when it is a PaginatedList, while an exception becomes a failure code plus message.
 * The envelope keys and the two codes are bean properties, with defaults code, message, data,
 * total, 0 and -1. exceptionToJson is public and static so other code can build the same error
 * shape, and toJson serializes a value with the same filter but without the envelope.
 */
package cn.dradaria.framework.mvc;

import cn.dradaria.framework.core.PaginatedList;
import cn.dradaria.framework.exception.ErrorCodes;
import cn.dradaria.framework.exception.TerminationException;
import cn.dradaria.framework.exception.TerminationRuntimeException;
import cn.dradaria.framework.json.utils.JsonFilter;
import cn.dradaria.framework.json.utils.JsonStyle;
import cn.dradaria.framework.json.utils.JsonUtils;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.nio.charset.Charset;

import org.json.JSONObject;
import org.springframework.http.HttpInputMessage;
import org.springframework.http.HttpOutputMessage;
import org.springframework.http.MediaType;
import org.springframework.http.converter.AbstractHttpMessageConverter;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.http.converter.HttpMessageNotWritableException;
import org.springframework.stereotype.Component;

@Component("jsonConverter")
public class JsonConverter extends AbstractHttpMessageConverter<Object> {

	private Charset CHARSET = Charset.forName("UTF-8");

	private String code;

	private String message;

	private String data;

	private String total;

	private int success;
	
	private int failed;

	private static final String CONTENTTYPENAME = "Content-type";

	private static final String CONTENTTYPE = "application/json;charset=UTF-8";

	private static final MediaType MEDIATYPE = MediaType.valueOf(CONTENTTYPE);

	public JsonConverter() {
		super(MEDIATYPE);
		code = "code";
		message = "message";
		data = "data";
		total = "total";
		success = 0;
		failed = -1;
	}

	private JsonStyle jsonStyle = JsonStyle.CAMEL;

	public JsonStyle getJsonStyle() {
		return jsonStyle;
	}

	public void setJsonStyle(JsonStyle jsonStyle) {
		this.jsonStyle = jsonStyle;
	}

	/**
	 * Reads jsonStyle on every call, so setJsonStyle takes effect on later writes.
	 */
	private JsonFilter jsonFilter = new JsonFilter() {

		@Override
		public JsonStyle getStyle() {
			return JsonConverter.this.jsonStyle;
		}

		@Override
		public boolean ignoreNull(Object object, String name, Object value) {
			return true;
		}

	};

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getTotal() {
		return total;
	}

	public void setTotal(String total) {
		this.total = total;
	}

	public int getSuccess() {
		return success;
	}

	public void setSuccess(int success) {
		this.success = success;
	}

	@Override
	protected Object readInternal(Class<? extends Object> clazz, HttpInputMessage inputMessage) throws IOException, HttpMessageNotReadableException {
		return null;
	}

	@Override
	protected void writeInternal(Object object, HttpOutputMessage outputMessage) throws IOException, HttpMessageNotWritableException {
		JSONObject result = null;

		if (object instanceof Exception) {
			result = exceptionToJson((Exception) object, failed, code, message);
		} else {
			result = new JSONObject();
			result.put(code, success);
			// A PaginatedList with a total count of 42 writes {"code":0,"total":42,"data":[...]},
			// and a null object writes only {"code":0}.
			if (object != null) {
				if (object instanceof PaginatedList) {
					result.put(total, ((PaginatedList) object).getTotalCount());
				}

				// org.json removes a key that is put with a null value, so data is left out when
				// wrap yields null.
				Object json = JsonUtils.wrap(object, jsonFilter);
				result.put(data, json);
			}
		}
		// The header is always set to UTF-8 JSON, matching the bytes written below, whatever type
		// was negotiated.
		outputMessage.getHeaders().set(CONTENTTYPENAME, CONTENTTYPE);
		outputMessage.getBody().write(result.toString().getBytes(CHARSET));
	}

	@Override
	protected boolean supports(Class<?> clazz) {
		// Claims every class, so this converter can write any return value it is offered.
		return true;
	}

	public static JSONObject exceptionToJson(Exception e, int failedCode, String code, String message) {
		JSONObject result = new JSONObject();

		int exceptionCode = failedCode;

		String exceptionMessage = null;

		Throwable[] causes;

		// Only the exception and one level below it are searched: the undeclared throwable for a
		// proxy wrapper, otherwise the direct cause.
		if (e instanceof UndeclaredThrowableException) {
			causes = new Throwable[] { e, ((UndeclaredThrowableException) e).getUndeclaredThrowable() };
		} else {
			causes = new Throwable[] { e, e.getCause() };
		}

		// The first Termination exception found supplies the code and message; a RuntimeException
		// caused by a TerminationException with code 1001 yields code 1001.
		for (Throwable throwable : causes) {
			if (throwable != null) {
				if (throwable instanceof TerminationException) {
					TerminationException te = (TerminationException) throwable;
					exceptionCode = te.getCode();
					exceptionMessage = te.getMessage();
					break;
				} else if (throwable instanceof TerminationRuntimeException) {
					TerminationRuntimeException tre = (TerminationRuntimeException) throwable;
					exceptionCode = tre.getCode();
					exceptionMessage = tre.getMessage();
					break;
				}
			}
		}

		// This also covers a Termination exception whose message is null, and its own code is
		// kept.
		if (exceptionMessage == null) {
			exceptionMessage = ErrorCodes.ERROR_SYSTEM.getMessage();
		}

		result.put(code, exceptionCode);
		result.put(message, exceptionMessage);
		return result;
	}

	/**
	 * Returns null for a null object, not the string "null", and for one that can't be wrapped.
	 */
	public String toJson(Object object) {
		if (object != null) {
			Object json = JsonUtils.wrap(object, jsonFilter);
			return (json == null) ? null : json.toString();
		}
		return null;
	}

	public int getFailed() {
		return failed;
	}

	public void setFailed(int failed) {
		this.failed = failed;
	}

}
