/*
 * Extends java.util.Properties with a constructor that loads a classpath resource through this
 * class's loader and fails with IllegalArgumentException, plus an Integer lookup that trims the
 * value.
 */
package cn.dradaria.framework.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Properties loaded from a classpath resource.
 */
public class Properties extends java.util.Properties {

	private static final long serialVersionUID = 1L;

	public Properties(String resource) {
		InputStream stream = Properties.class.getClassLoader().getResourceAsStream(resource);
		if (stream == null) {
			throw new IllegalArgumentException("Can not find resource " + resource);
		}
		try {
			load(stream);
		} catch (IOException e) {
			throw new IllegalArgumentException("Can not read resource " + resource, e);
		} finally {
			try {
				// Close is tried even after a load failure, and a failure to close is ignored.
				stream.close();
			} catch (IOException e) {
			}
		}
	}

	public Integer getPropertyInteger(String key) {
		String value = getProperty(key);
		return value == null ? null : Integer.valueOf(value.trim());
	}

}
