/*
 * Pairs an Ant path pattern with a media type string, and HandlerUtils.matchContentType tries each
 * pair in list order against a request URI.
 */
package cn.dradaria.framework.mvc;

public class ContentType {

	private String pattern;

	private String mediaType;

	public ContentType() {

	}

	public ContentType(String pattern, String mediaType) {
		this.pattern = pattern;
		this.mediaType = mediaType;
	}

	public String getPattern() {
		return pattern;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	public String getMediaType() {
		return mediaType;
	}

	public void setMediaType(String mediaType) {
		this.mediaType = mediaType;
	}

	
}
