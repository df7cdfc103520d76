/*
 * Takes over Spring's response-body return value handling so that a handler's return value is
 * written to the response instead of going on to view resolution. The owner supplies the
 * converters, negotiation manager and body advice once at construction, and is asked on each
 * request for a fixed content type. handleReturnValue first tries a direct write in that type,
 * then falls back to the superclass's negotiated write.
 */
package cn.dradaria.framework.mvc;

import java.io.IOException;

import org.springframework.core.MethodParameter;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.server.ServletServerHttpResponse;
import org.springframework.web.HttpMediaTypeNotAcceptableException;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.ModelAndViewContainer;
import org.springframework.web.servlet.mvc.method.annotation.RequestResponseBodyMethodProcessor;

/**
 * Writes every return value that reaches it as a response body. When the owner gives a content
 * type for the request's path, the body is produced as that type by the first converter that names
 * it, whatever the value's class; otherwise Spring's negotiation chooses.
 */
public class BaseRequestResponseBodyMethodProcessor extends RequestResponseBodyMethodProcessor {

	private final ResponseBodyMediaType owner;

	public BaseRequestResponseBodyMethodProcessor(ResponseBodyMediaType owner) {
		super(owner.getMessageConverters(), owner.getContentNegotiationManager(), owner.getResponseBodyAdvice());
		this.owner = owner;
	}

	@Override
	public boolean supportsReturnType(MethodParameter returnType) {
		// Accepts every return type, including view names and void, so each value handed to this
		// processor is treated as a body.
		return true;
	}

	@Override
	public void handleReturnValue(Object returnValue, MethodParameter returnType, ModelAndViewContainer mavContainer,
			NativeWebRequest webRequest) throws IOException, HttpMediaTypeNotAcceptableException {
		// Marked handled before writing, so Spring does not go on to resolve a view after the body
		// is out.
		mavContainer.setRequestHandled(true);
		MediaType contentType = owner.getCurrentContentType();
		if (contentType != null) {
			// Uses the value's runtime class when there is a value, so a converter is matched to
			// what was actually returned.
			Class<?> valueClass = getReturnValueType(returnValue, returnType);
			for (HttpMessageConverter<?> converter : owner.getMessageConverters()) {
				if (namesMediaType(converter, contentType) && converter.canWrite(valueClass, contentType)) {
					ServletServerHttpResponse outputMessage = createOutputMessage(webRequest);
					writeBody(converter, returnValue, contentType, outputMessage);
					// Closing sends the headers and body now, since the superclass write path is
					// skipped by the return below.
					outputMessage.close();
					return;
				}
			}
		}
		// Reached when the owner gives no content type or when no converter passed both tests.
		writeWithMessageConverters(returnValue, returnType, webRequest);
	}

	private static boolean namesMediaType(HttpMessageConverter<?> converter, MediaType contentType) {
		for (MediaType mediaType : converter.getSupportedMediaTypes()) {
			if (!mediaType.isWildcardType() && !mediaType.isWildcardSubtype() && mediaType.includes(contentType)) {
				return true;
			}
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	private static <T> void writeBody(HttpMessageConverter<T> converter, Object value, MediaType contentType,
			ServletServerHttpResponse outputMessage) throws IOException {
		// The cast is unchecked; canWrite has already accepted the value's class for this
		// converter.
		converter.write((T) value, contentType, outputMessage);
	}

}
