package cn.dradaria.framework.util;

public class DateUtil {

	/**
	 * The current Unix time in whole seconds.
	 */
	public static int nowSeconds() {
		return (int) (System.currentTimeMillis() / 1000);
	}

}
