/*
 * Contract that BaseExceptionHandler and BaseMappingHandlerAdapter fulfil and pass to
 * BaseRequestResponseBodyMethodProcessor, giving it the current request, its path-derived media
 * type, converters, advice and negotiation manager.
 */
package cn.dradaria.framework.mvc;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.web.accept.ContentNegotiationManager;

public interface ResponseBodyMediaType {

	public List<Object> getResponseBodyAdvice();

	public MediaType getCurrentContentType();
	
	public HttpServletRequest getCurrentRequest();
	
	public List<HttpMessageConverter<?>> getMessageConverters();
	
	public ContentNegotiationManager getContentNegotiationManager();

}
