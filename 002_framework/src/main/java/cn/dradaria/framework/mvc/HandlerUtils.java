/*
 * Static helpers that build charset-qualified media types and map a request path to one through an
 * ordered list of Ant patterns.
 */
package cn.dradaria.framework.mvc;

import cn.dradaria.framework.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.springframework.http.MediaType;
import org.springframework.util.AntPathMatcher;

public class HandlerUtils {

	public static final AntPathMatcher antPathMatcher = new AntPathMatcher();

	public static final String APPLICATION_JS_VALUE = "application/x-javascript";

	/**
	 * Parsed once and carries no charset parameter.
	 */
	public static final MediaType APPLICATION_JS = MediaType.valueOf(APPLICATION_JS_VALUE);

	public static MediaType getApplicationJsonMediaType(String charset) {
		// Builds a string such as application/json;charset=UTF-8 and then parses it.
		return MediaType.valueOf(new StringBuilder(MediaType.APPLICATION_JSON_VALUE).append(";charset=").append(charset).toString());
	}

	public static MediaType getTextHtmlMediaType(String charset) {
		return MediaType.valueOf(new StringBuilder(MediaType.TEXT_HTML_VALUE).append(";charset=").append(charset).toString());
	}

	public static MediaType getTextScriptMediaType(String charset) {
		return MediaType.valueOf(new StringBuilder(APPLICATION_JS_VALUE).append(";charset=").append(charset).toString());
	}

	public static List<ContentType> getDefaultContentTypes() {
		List<ContentType> contentTypes = new ArrayList<ContentType>();
		// The defaults send .js and .jsx paths to the script type, and .json and .jsonx paths to
		// JSON.
		contentTypes.add(new ContentType("/**/*.js", APPLICATION_JS_VALUE));
		contentTypes.add(new ContentType("/**/*.jsx", APPLICATION_JS_VALUE));
		contentTypes.add(new ContentType("/**/*.json", MediaType.APPLICATION_JSON_VALUE));
		contentTypes.add(new ContentType("/**/*.jsonx", MediaType.APPLICATION_JSON_VALUE));
		return contentTypes;
	}

	public static MediaType matchContentType(List<ContentType> contentTypes, String path, String charset) {
		// Returns on the first pattern that matches, so earlier entries win, and returns null when
		// none does.
		for (ContentType contentType : contentTypes) {
			if (antPathMatcher.match(contentType.getPattern(), path)) {
				String media = contentType.getMediaType();
				if (StringUtil.isEmpty(charset)) {
					return MediaType.valueOf(media);
				} else {
					return MediaType.valueOf(new StringBuilder(String.valueOf(media)).append(";charset=").append(charset).toString());
				}
			}
		}
		return null;
	}

}
