/*
 * Resolves controller exceptions by passing the exception to Spring's return value handlers as if
 * it were the handler's return value. In those handlers the body processor is swapped for a
 * BaseRequestResponseBodyMethodProcessor built with this resolver. afterPropertiesSet adds the
 * injected JsonConverter and does the swap. resolveException then sends missing-handler cases to a
 * view or a 404, and all other exceptions to resolveExceptionInternal. While a write runs, the
 * request sits in a thread-local so getCurrentRequest and getCurrentContentType can report it to
 * the processor.
 */
package cn.dradaria.framework.mvc;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.web.context.request.ServletWebRequest;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.method.support.HandlerMethodReturnValueHandler;
import org.springframework.web.method.support.HandlerMethodReturnValueHandlerComposite;
import org.springframework.web.method.support.ModelAndViewContainer;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.NoHandlerFoundException;
import org.springframework.web.servlet.mvc.method.annotation.ExceptionHandlerExceptionResolver;
import org.springframework.web.servlet.mvc.method.annotation.RequestResponseBodyMethodProcessor;

public class BaseExceptionHandler extends ExceptionHandlerExceptionResolver
		implements ResponseBodyMediaType {

	private static Logger log = Logger.getLogger(BaseExceptionHandler.class);

	@Resource
	private JsonConverter jsonConverter;

	/**
	 * Holds the request only while resolveExceptionInternal writes a response, and is null at all
	 * other times on that thread.
	 */
	private ThreadLocal<HttpServletRequest> currentRequest = new ThreadLocal<HttpServletRequest>();

	/**
	 * Starts with the default script and JSON patterns, which are matched in list order so the
	 * first hit wins.
	 */
	private List<ContentType> contentTypes = HandlerUtils.getDefaultContentTypes();

	private String charset = "UTF-8";

	public List<ContentType> getContentTypes() {
		return contentTypes;
	}

	public void setContentTypes(List<ContentType> contentTypes) {
		// Appends to the defaults instead of replacing them, so a configured pattern only wins for
		// paths that no default matches.
		this.contentTypes.addAll(contentTypes);
	}

	@Override
	public void afterPropertiesSet() {
		List<HttpMessageConverter<?>> converters = getMessageConverters();
		// The converter is added before super.afterPropertiesSet so that the handlers built from
		// this converter list include it.
		converters.add(jsonConverter);
		super.afterPropertiesSet();

		HandlerMethodReturnValueHandlerComposite returnValueHandlers = getReturnValueHandlers();
		List<HandlerMethodReturnValueHandler> handlers = new ArrayList<HandlerMethodReturnValueHandler>();
		for (HandlerMethodReturnValueHandler returnValueHandler : returnValueHandlers.getHandlers()) {
			// Each body processor is replaced in its own slot, so the handler order stays as
			// Spring built it.
			if (returnValueHandler instanceof RequestResponseBodyMethodProcessor) {
				returnValueHandler = new BaseRequestResponseBodyMethodProcessor(this);
			}
			handlers.add(returnValueHandler);
		}
		setReturnValueHandlers(handlers);
	}

	@Override
	public ModelAndView resolveException(HttpServletRequest request, HttpServletResponse response, Object handler, Exception exception) {
		// For a missing handler, a path such as /user/list is rendered as a view of that same
		// name, while a path ending in .jsp gets a 404 instead.
		if (exception instanceof NoHandlerFoundException) {
			if (!request.getRequestURI().endsWith(".jsp")) {
				return new ModelAndView(request.getRequestURI());
			} else {
				log.error(null, exception);
				try {
					response.sendError(HttpServletResponse.SC_NOT_FOUND);
				} catch (IOException e) {
					log.error(null, e);
				}
			}
		} else {
			log.error(exception.getMessage(), exception);
			// The cast requires handler to be a HandlerMethod.
			resolveExceptionInternal(request, response, (HandlerMethod) handler, exception);
		}
		// An empty ModelAndView tells Spring the exception is handled and that the response is
		// already written.
		return new ModelAndView();
	}

	private void resolveExceptionInternal(HttpServletRequest request, HttpServletResponse response, HandlerMethod handler, Exception exception) {
		ServletWebRequest webRequest = new ServletWebRequest(request, response);
		ModelAndViewContainer mavContainer = new ModelAndViewContainer();
		HandlerMethodReturnValueHandlerComposite returnValueHandlers = getReturnValueHandlers();
		try {
			currentRequest.set(request);
			// The return type is taken from the exception's runtime type. A failure while writing
			// is logged and answered with status 500.
			returnValueHandlers.handleReturnValue(exception, handler.getReturnValueType(exception), mavContainer, webRequest);
		} catch (Exception e) {
			log.error(null, e);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} finally {
			// Cleared in finally so a pooled thread does not carry this request into a later one.
			currentRequest.set(null);
		}
	}

	/**
	 * Reflective handle on the superclass's private advice list, which stays null when the lookup
	 * fails.
	 */
	private static Field responseBodyAdviceField;

	static {
		try {
			responseBodyAdviceField = ExceptionHandlerExceptionResolver.class.getDeclaredField("responseBodyAdvice");
			responseBodyAdviceField.setAccessible(true);
		} catch (NoSuchFieldException | SecurityException e) {
			log.error("Can not get field", e);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<Object> getResponseBodyAdvice() {
		try {
			// Returns the superclass's own list, or null when field access fails.
			return (List<Object>) responseBodyAdviceField.get(this);
		} catch (IllegalArgumentException | IllegalAccessException e) {
			log.error("Error", e);
			return null;
		}
	}

	@Override
	public MediaType getCurrentContentType() {
		// Null outside resolveExceptionInternal or when no pattern fits the URI; for example,
		// /api/user.json gives application/json;charset=UTF-8.
		HttpServletRequest request = currentRequest.get();
		if (request != null) {
			return getCurrentContentType(request);
		}
		return null;
	}

	private MediaType getCurrentContentType(HttpServletRequest request) {
		String path = request.getRequestURI();
		return HandlerUtils.matchContentType(contentTypes, path, charset);
	}

	@Override
	public HttpServletRequest getCurrentRequest() {
		return currentRequest.get();
	}

}
