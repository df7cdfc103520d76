/*
 * Choice returned by JsonFilter.enumType, whose default is ORDINAL.
 */
package cn.dradaria.framework.json.utils;

public enum EnumType {

    ORDINAL, STRING;

}
