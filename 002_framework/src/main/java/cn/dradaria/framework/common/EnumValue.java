/*
 * Finds enum constants by an int key and caches one map per enum class. getEnums reads the
 * constants through the enum's values() method. It keys them by getValue() when the enum
 * implements EnumValue and by ordinal otherwise, and valueOf looks the key up in that map.
 */
package cn.dradaria.framework.common;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public interface EnumValue {

    int getValue();

    /**
     * Interface fields are implicitly public, static and final, so every caller shares this cache.
     */
    static Map<Class<?>, Map<Integer, Enum<?>>> enums = new ConcurrentHashMap<Class<?>, Map<Integer, Enum<?>>>();

    static Map<Integer, Enum<?>> getEnums(Class<?> clazz) {
        Map<Integer, Enum<?>> es = enums.get(clazz);
        if (es != null) {
            return es;
        }
        synchronized (enums) {
            es = enums.get(clazz);
            if (es != null) {
                return es;
            }
            es = new ConcurrentHashMap<Integer, Enum<?>>();
            try {
                Method method = clazz.getMethod("values");
                Enum[] enumConstants = (Enum[]) method.invoke(null);
                // For example, an enum that does not implement EnumValue and has constants A and B
                // gets keys 0 and 1.
                if (!EnumValue.class.isAssignableFrom(clazz)) {
                    for (Enum<?> e: enumConstants) {
                        es.put(e.ordinal(), e);
                    }
                    enums.put(clazz, es);
                    return es;
                }
                // When two constants return the same getValue, the later one in declaration order
                // wins.
                for (Enum<?> e : enumConstants) {
                    es.put(((EnumValue) e).getValue(), e);
                }
                enums.put(clazz, es);
                return es;
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException
                    | SecurityException e) {
                e.printStackTrace();
            }
            // Nothing is cached on failure, so the next call tries again.
            return null;
        }
    }

    /**
     * Gives null when no constant has that value, or clazz has no constants.
     */
    @SuppressWarnings("unchecked")
    static <T> T valueOf(Class<T> clazz, int value) {
        Map<Integer, Enum<?>> enums = getEnums(clazz);
        return enums == null ? null : (T) enums.get(value);
    }
}
