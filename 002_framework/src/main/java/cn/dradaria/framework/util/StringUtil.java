package cn.dradaria.framework.util;

/**
 * Small string helpers for property names and emptiness checks.
 */
public class StringUtil {

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}

	/**
	 * "userName" gives "UserName".
	 */
	public static String firstCharUpper(String str) {
		if (isEmpty(str)) {
			return str;
		}
		return Character.toUpperCase(str.charAt(0)) + str.substring(1);
	}

	/**
	 * "UserInfo" gives "userInfo".
	 */
	public static String firstCharLower(String str) {
		if (isEmpty(str)) {
			return str;
		}
		return Character.toLowerCase(str.charAt(0)) + str.substring(1);
	}

	/**
	 * "userName" gives "user_name": each upper-case letter becomes '_' and its lower case.
	 */
	public static String underScope(String str) {
		if (isEmpty(str)) {
			return str;
		}
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (Character.isUpperCase(c)) {
				if (i > 0) {
					builder.append('_');
				}
				builder.append(Character.toLowerCase(c));
			} else {
				builder.append(c);
			}
		}
		return builder.toString();
	}

}
