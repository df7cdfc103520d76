/*
 * Default policy object with overridable hooks: names keep camel case, null values are kept and
 * enums use ORDINAL. A subclass changes this by overriding getStyle, ignoreNull or enumType.
 */
package cn.dradaria.framework.json.utils;

import cn.dradaria.framework.util.StringUtil;

public class JsonFilter {

	public String getName(Object object, String name, Object value) {
		return getName(name, getStyle());
	}

	/**
	 * UPPERCAMEL capitalizes the first character and UNDERSCORE goes through
	 * StringUtil.underScope; CAMEL returns the name unchanged.
	 */
	public static String getName(String name, JsonStyle style) {
		switch (style) {
		case UPPERCAMEL:
			return StringUtil.firstCharUpper(name);
		case UNDERSCORE:
			return StringUtil.underScope(name);
		default:
			return name;
		}
	}

	/**
	 * Returns false only for a null value that ignoreNull rejects, and non-null values always
	 * pass.
	 */
	public boolean apply(Object object, String name, Object value) {
		if (value == null) {
			if (ignoreNull(object, name, value)) {
				return false;
			}
		}
		return true;
	}

	public EnumType enumType(Object object) {
		return EnumType.ORDINAL;
	}

	public boolean ignoreNull(Object object, String fieldName, Object value) {
		return false;
	}

	public JsonStyle getStyle() {
		return JsonStyle.CAMEL;
	}
}
