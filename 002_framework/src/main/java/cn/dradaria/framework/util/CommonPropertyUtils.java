/*
 * Loads common.properties once, when the class initializes, into one shared set that every getter
 * reads.
 */
package cn.dradaria.framework.util;

/**
 * Reads common.properties from the classpath; a missing file or key gives the default.
 */
public class CommonPropertyUtils {

	private static java.util.Properties properties;

	static {
		try {
			properties = new Properties("common.properties");
		} catch (IllegalArgumentException e) {
			// A missing or unreadable file leaves an empty set, so lookups give null or their
			// default.
			properties = new java.util.Properties();
		}
	}

	public static String getProperty(String key) {
		return properties.getProperty(key);
	}

	public static String getProperty(String key, String defaultValue) {
		return properties.getProperty(key, defaultValue);
	}

	public static int getPropertyInteger(String key, int defaultValue) {
		String value = properties.getProperty(key);
		// A non-numeric value throws NumberFormatException rather than giving the default.
		return value == null ? defaultValue : Integer.parseInt(value.trim());
	}

}
