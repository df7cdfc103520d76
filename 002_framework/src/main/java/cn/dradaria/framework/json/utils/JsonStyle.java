/*
 * Naming styles that JsonFilter.getName maps a field name through.
 */
package cn.dradaria.framework.json.utils;

public enum JsonStyle {
    CAMEL, UPPERCAMEL, UNDERSCORE
}
