package cn.dradaria.framework.entity;

import java.util.UUID;

public class Uuid {

	/**
	 * A new unique string of 32 hex digits.
	 */
	public static String next() {
		return UUID.randomUUID().toString().replace("-", "");
	}

}
