package cn.dradaria.framework.core;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The request and response of the current thread, set by CoreFilter for the length of the chain.
 */
public class ActionContext {

	private static final ThreadLocal<HttpServletRequest> requests = new ThreadLocal<HttpServletRequest>();
	private static final ThreadLocal<HttpServletResponse> responses = new ThreadLocal<HttpServletResponse>();

	public static void setContext(HttpServletRequest request, HttpServletResponse response) {
		requests.set(request);
		responses.set(response);
	}

	public static void removeContext() {
		requests.remove();
		responses.remove();
	}

	public static HttpServletRequest getRequest() {
		return requests.get();
	}

	public static HttpServletResponse getResponse() {
		return responses.get();
	}

}
