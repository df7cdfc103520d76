/*
 * Copies Java beans through reflection and keeps a shared cache of one BeanDescriptor per class.
 * The single-argument copyBean walks a value: it shares simple values, rebuilds collections and
 * maps, and hands any other object to its descriptor. That descriptor's copy calls copyBean again
 * on each property value, so nested beans are copied deeply. The two-argument copyBean moves
 * property values by name from one bean to another without copying them, and integerToEnum maps an
 * ordinal to an enum constant.
 */
package cn.dradaria.framework.bean;

import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class BeanCollection {
    private static Logger log = Logger.getLogger(BeanCollection.class);

    /**
     * One descriptor per class, created on first request and kept for the life of the class
     * loader; every access locks on this map.
     */
    private static Map<Class<?>, BeanDescriptor> simpleBeans =
            new HashMap<Class<?>, BeanDescriptor>();

    public static BeanDescriptor getBeanDescriptor(Class<?> clazz) {
        synchronized (simpleBeans) {
            BeanDescriptor beanDescriptor = simpleBeans.get(clazz);
            if (beanDescriptor == null) {
                beanDescriptor = new BeanDescriptor(clazz);
                simpleBeans.put(clazz, beanDescriptor);
            }
            return beanDescriptor;
        }
    }

    /**
     * Returns null for null. Numbers, Boolean, Character, String and enum constants are returned
     * as the same object. A Set is copied into a LinkedHashSet, any other Collection into an
     * ArrayList and a Map into a LinkedHashMap, each item copied in turn.
     */
    @SuppressWarnings("unchecked")
    public static Object copyBean(Object bean)
            throws InstantiationException,
            IllegalAccessException {
        if (bean == null) {

            System.out.println("copyBean invoke return bean=null.");
            return null;
        }
        System.out.println("copyBean bean="
                + bean.getClass().getName());

        if (bean.getClass().isPrimitive()
                || bean instanceof Number
                || bean instanceof Boolean
                || bean instanceof Character
                || bean instanceof String
                || bean instanceof Enum) {
            return bean;
        }
        if (bean instanceof Collection) {
            // A sorted or otherwise special Set still becomes a LinkedHashSet that keeps the
            // source's iteration order.
            Collection<Object> collection = bean instanceof Set ? new LinkedHashSet<Object>() : new ArrayList<Object>();
            for (Object item : (Collection<Object>) bean) {
                collection.add(copyBean(item));
            }
            return collection;
        }
        if (bean instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<Object, Object>();
            for (Map.Entry<Object, Object> entry : ((Map<Object, Object>) bean).entrySet()) {
                // Only values are copied; keys are put into the new map as the same objects.
                map.put(entry.getKey(), copyBean(entry.getValue()));
            }
            return map;
        }
        // The descriptor's copy requires the exact class and a no-argument constructor, and it
        // calls back into this method for each property value.
        return getBeanDescriptor(bean.getClass()).copy(bean);
    }

    /**
     * Walks the target's properties and copies a value only when the source has a property of the
     * same name with a getter and the target has a setter. The value is passed as the same object,
     * not copied.
     */
    public static <T1, T2> void copyBean(T1 from, T2 to) {
        BeanDescriptor fromDescriptor = getBeanDescriptor(from.getClass());
        BeanDescriptor toDescriptor = getBeanDescriptor(to.getClass());
        for (String property : toDescriptor.getProperties().keySet()) {
            PropertyDescriptor toPropertyDescriptor =
                    toDescriptor.getProperties().get(property);
            PropertyDescriptor fromPropertyDescriptor = fromDescriptor
                    .getProperties().get(property);
            if (fromPropertyDescriptor == null) {
                continue;
            }
            Method read = fromPropertyDescriptor.getReadMethod();
            Method write = toPropertyDescriptor.getWriteMethod();
            if (read == null || write == null) {
                continue;
            }
            try {
                // A setter that rejects the value's type or throws is logged, and the loop goes on
                // with the next property.
                write.invoke(to, read.invoke(from));
            } catch (IllegalAccessException | IllegalArgumentException
                    | InvocationTargetException e) {
                log.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Reads the constants through the enum's static values() method, so for constants A, B and C
     * an ordinal of 1 gives B. A reflective failure gives null, while an ordinal outside the array
     * throws ArrayIndexOutOfBoundsException.
     */
    public static Object integerToEnum(Class<?> clazz, int ordinal) {
        try {
            Method method = clazz.getMethod("values");
            Object[] enums = (Object[]) method.invoke(null);
            return enums[ordinal];
        } catch (IllegalAccessException | IllegalArgumentException
                | InvocationTargetException | NoSuchMethodException
                | SecurityException e) {
            e.printStackTrace();
        }
        return null;
    }

}
