/*
 * Lets an object produce its own JSON value, shaped by the given JsonFilter.
 */
package cn.dradaria.framework.json.utils;

public interface JsonCast {

    Object toJson(JsonFilter objectFilter);
}
