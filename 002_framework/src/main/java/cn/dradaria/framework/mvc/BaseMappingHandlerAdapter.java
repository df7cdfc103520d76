/*
 * Runs annotated controller methods through Spring's adapter, with the JSON converter added and a
 * customized body processor built with this adapter. handleInternal binds the request to a
 * thread-local for the whole call, so getCurrentContentType can pick a media type from the request
 * path while the processor writes the return value. afterPropertiesSet reshapes the return value
 * handler list once, after Spring has built its defaults. Reflection exposes the superclass's
 * private negotiation manager and advice list.
 */
package cn.dradaria.framework.mvc;

import org.apache.log4j.Logger;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.web.accept.ContentNegotiationManager;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.method.support.HandlerMethodReturnValueHandler;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter;
import org.springframework.web.servlet.mvc.method.annotation.RequestResponseBodyMethodProcessor;
import org.springframework.web.servlet.mvc.method.annotation.ViewNameMethodReturnValueHandler;

public class BaseMappingHandlerAdapter extends RequestMappingHandlerAdapter
		implements ResponseBodyMediaType {

	@Resource
	private JsonConverter jsonConverter;

	private String charset = "UTF-8";

	/**
	 * Set only for the span of handleInternal on the current thread.
	 */
	private ThreadLocal<HttpServletRequest> currentRequest = new ThreadLocal<HttpServletRequest>();

	private List<ContentType> contentTypes = HandlerUtils
			.getDefaultContentTypes();

	public List<ContentType> getContentTypes() {
		return contentTypes;
	}

	public void setContentTypes(List<ContentType> contentTypes) {
		// Adds to the defaults rather than replacing them, and lookups keep list order.
		this.contentTypes.addAll(contentTypes);
	}

	private static Logger log = Logger.getLogger(BaseMappingHandlerAdapter.class);

	@Override
	protected ModelAndView handleInternal(HttpServletRequest request,
			HttpServletResponse response, HandlerMethod handlerMethod)
			throws Exception {

		currentRequest.set(request);
		try {
			return super.handleInternal(request, response, handlerMethod);
		} finally {
			// Cleared even when the handler throws, so no request stays bound to the thread.
			currentRequest.set(null);
		}
	}

	@Override
	public void afterPropertiesSet() {
		List<HttpMessageConverter<?>> converters = getMessageConverters();
		converters.add(jsonConverter);
		super.afterPropertiesSet();

		List<HandlerMethodReturnValueHandler> returnValueHandlers = getReturnValueHandlers();
		List<HandlerMethodReturnValueHandler> handlers = new ArrayList<HandlerMethodReturnValueHandler>();
		for (HandlerMethodReturnValueHandler returnValueHandler : returnValueHandlers) {
			if (returnValueHandler instanceof RequestResponseBodyMethodProcessor) {
				BaseRequestResponseBodyMethodProcessor processor = new BaseRequestResponseBodyMethodProcessor(
						this);

				// The processor goes in front of the last handler kept so far, not into its
				// original slot; with [A, B, C] already collected, the list becomes [A, B, P, C].
				if (handlers.isEmpty()) {
					handlers.add(processor);
				} else {
					handlers.add(handlers.size() - 1, processor);
				}
			} else if (returnValueHandler instanceof ViewNameMethodReturnValueHandler) {
				// the view name handler is left out
			} else {
				handlers.add(returnValueHandler);
			}
		}
		setReturnValueHandlers(handlers);
	}

	/**
	 * Private superclass field opened by reflection; a failed lookup is only logged and leaves the
	 * field null.
	 */
	private static Field contentNegotiationManagerField;

	private static Field responseBodyAdviceField;

	static {
		try {
			contentNegotiationManagerField = RequestMappingHandlerAdapter.class
					.getDeclaredField("contentNegotiationManager");
			contentNegotiationManagerField.setAccessible(true);
			responseBodyAdviceField = RequestMappingHandlerAdapter.class
					.getDeclaredField("responseBodyAdvice");
			responseBodyAdviceField.setAccessible(true);
		} catch (NoSuchFieldException | SecurityException e) {
			log.error("Can not get field", e);
		}
	}

	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		// Used as the charset parameter appended to each matched media type.
		this.charset = charset;
	}

	@Override
	public ContentNegotiationManager getContentNegotiationManager() {
		try {
			return (ContentNegotiationManager) contentNegotiationManagerField
					.get(this);
		} catch (IllegalArgumentException | IllegalAccessException e) {
			log.error("Error", e);
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<Object> getResponseBodyAdvice() {
		try {
			return (List<Object>) responseBodyAdviceField.get(this);
		} catch (IllegalArgumentException | IllegalAccessException e) {
			log.error("Error", e);
			return null;
		}
	}

	@Override
	public MediaType getCurrentContentType() {
		HttpServletRequest request = currentRequest.get();
		if (request != null) {
			String path = request.getRequestURI();
			// The first matching pattern wins, so with the default charset a request for
			// /js/app.js yields application/x-javascript;charset=UTF-8.
			return HandlerUtils.matchContentType(contentTypes, path, charset);
		}
		return null;
	}

	@Override
	public HttpServletRequest getCurrentRequest() {
		return currentRequest.get();
	}

}
