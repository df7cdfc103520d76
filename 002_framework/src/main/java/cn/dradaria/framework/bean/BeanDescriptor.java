/*
 * Finds a class's bean properties from its getter and setter methods and uses them to copy
 * instances and look up annotations. getProperties builds the name-to-PropertyDescriptor map once,
 * lazily. It scans the class's own public instance methods, then adds entries from the
 * superclass's cached descriptor for names the class does not declare. copy, getPropertyAnnation
 * and getPropertyByAnnation all work from that map, and copy relies on BeanCollection.copyBean for
 * each property value.
 */
package cn.dradaria.framework.bean;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

public class BeanDescriptor {
    private final static String GET_PREFIX = "get";
    private final static String SET_PREFIX = "set";
    private final static String IS_PREFIX = "is";

    private Class<?> clazz;

    private static Logger log = Logger.getLogger(BeanDescriptor.class);

    public BeanDescriptor(Class<?> clazz) {
        this.clazz = clazz;
    }

    /**
     * Strips a get prefix whatever the return type, but an is prefix only when the method returns
     * boolean or Boolean, and passes the rest through Introspector.decapitalize. So getName gives
     * name, isActive returning boolean gives active, and getURL gives URL because a name starting
     * with two capitals is left as is. Any method with parameters gives null.
     */
    public static String getSimplePropertyName(Method method) {

        String name = method.getName();

        String propertyName = null;
        if (method.getParameterCount() == 0) {

            if (name.startsWith(GET_PREFIX)) {

                propertyName = Introspector.decapitalize(name
                        .substring(GET_PREFIX.length()));
            } else {
                Class<?> resultType = method.getReturnType();
                if ((resultType == Boolean.TYPE || resultType == Boolean.class)
                        && name.startsWith(IS_PREFIX)) {
                    propertyName = Introspector.decapitalize(name
                            .substring(IS_PREFIX.length()));
                }
            }
        }

        return propertyName;
    }

    /**
     * Volatile so the unlocked first read in getProperties sees a map only after another thread
     * has fully built and published it.
     */
    private volatile Map<String, PropertyDescriptor> mProperties;

    public Map<String, PropertyDescriptor> getProperties() {
        Map<String, PropertyDescriptor> properties = mProperties;
        if (properties == null) {
            synchronized (this) {
                properties = mProperties;
                if (properties == null) {
                    properties = new HashMap<String, PropertyDescriptor>();
                    // Superclass properties come from BeanCollection's cache, so each class in the
                    // hierarchy is scanned once; the walk stops before Object.
                    Class<?> superClass = clazz.getSuperclass();
                    Map<String, PropertyDescriptor> parentProperties = null;
                    if (superClass != null && superClass != Object.class) {
                        BeanDescriptor superBeanDescriptor =
                                BeanCollection.getBeanDescriptor(superClass);
                        parentProperties =
                                superBeanDescriptor.getProperties();
                    }
                    enumeratePropertyDescriptors(clazz, properties);

                    // A property the class declares replaces the superclass entry of that name as
                    // a whole, with no merging. If the subclass declares only setName, its entry
                    // has no read method even when the superclass has getName.
                    if (parentProperties != null) {
                        for (Map.Entry<String, PropertyDescriptor> entry : parentProperties
                                .entrySet()) {
                            if (!properties.containsKey(entry.getKey())) {
                                properties.put(entry.getKey(), entry.getValue());
                            }
                        }
                    }

                    mProperties = properties;
                }
            }
        }
        return properties;
    }

    /**
     * Looks only at methods declared directly on clazz that are public, non-static and
     * non-abstract. Abstract accessors are never recorded, and inherited ones arrive only through
     * the superclass pass in getProperties.
     */
    private static void enumeratePropertyDescriptors(Class<?> clazz,
            Map<String, PropertyDescriptor> properties) {
        Method[] methods = clazz.getDeclaredMethods();
        for (Method method : methods) {
            int mods = method.getModifiers();

            if (!Modifier.isPublic(mods)
                    || Modifier.isStatic(mods)
                    || Modifier.isAbstract(mods)) {
                continue;
            }

            String name = method.getName();
            Class[] argTypes = method.getParameterTypes();
            Class<?> resultType = method.getReturnType();
            Class<?> propertyType = null;
            int argCount = argTypes.length;

            // skip Object.getClass()
            if (argCount == 0 && name.equals("getClass")
                    && resultType == Class.class) {
                continue;
            }

            String propertyName = null;
            Method readMethod = null;
            Method writeMethod = null;

            if (name.length() <= 3 && !name.startsWith(IS_PREFIX)) {
                continue;
            }
            if (argCount == 0) {
                // simple getter
                propertyName = getSimplePropertyName(method);
                if (propertyName != null) {
                    readMethod = method;
                    propertyType = resultType;
                }
            } else if (argCount == 1) {
                // With one argument, a get-prefixed method taking int is taken as an indexed
                // getter. Otherwise only a void set-prefixed method counts as a setter, so a
                // setter that returns a value is not recorded.
                if (argTypes[0] == int.class && name.startsWith(GET_PREFIX)) {
                    // Java Indexed property getter
                    propertyName = Introspector.decapitalize(name
                            .substring(GET_PREFIX.length()));
                    readMethod = method;
                    propertyType = resultType;
                } else if (resultType == void.class
                        && name.startsWith(SET_PREFIX)) {
                    // Simple setter
                    propertyName = Introspector.decapitalize(name
                            .substring(SET_PREFIX.length()));
                    writeMethod = method;
                    propertyType = argTypes[0];
                }
            } else if (argCount == 2) {
                if (argTypes[0] == int.class && name.startsWith(SET_PREFIX)) {
                    // Java Indexed property setter
                    propertyName = Introspector.decapitalize(name
                            .substring(SET_PREFIX.length()));
                    writeMethod = method;
                    propertyType = argTypes[1];
                }
            }

            if (propertyName == null) {
                continue;
            }

            // An IntrospectionException from PropertyDescriptor leaves this method unrecorded, and
            // the scan goes on with the next method.
            try {
                PropertyDescriptor propertyDescriptor =
                        properties.get(propertyName);
                // The first accessor seen creates the entry, and later ones only fill a missing
                // half. getDeclaredMethods has no fixed order, so both branches below check types.
                if (propertyDescriptor == null) {
                    properties.put(propertyName, new PropertyDescriptor(
                            propertyName,
                            readMethod,
                            writeMethod));
                } else {
                    if (readMethod != null) {
                        if (propertyDescriptor.getReadMethod() == null) {
                            propertyDescriptor.setReadMethod(readMethod);
                            Method currentWriteMethod =
                                    propertyDescriptor.getWriteMethod();
                            // drop a setter whose type does not match the getter
                            if (currentWriteMethod != null) {
                                Class<?> writeType =
                                        getWriteMethodType(currentWriteMethod);
                                // Types are compared by identity, so a primitive and its wrapper
                                // differ. If setAge(Integer) was recorded before getAge()
                                // returning int, the setter is removed and the property becomes
                                // read-only.
                                if (writeType != propertyType) {
                                    propertyDescriptor.setWriteMethod(null);
                                }
                            }
                        }
                    }

                    if (writeMethod != null) {
                        if (propertyDescriptor.getWriteMethod() == null) {
                            Method currentReadMethod =
                                    propertyDescriptor.getReadMethod();
                            // This is the same check when the setter comes second. With getAge()
                            // returning int already recorded, setAge(Integer) is not added, while
                            // setAge(int) is.
                            if (currentReadMethod == null
                                    || currentReadMethod.getReturnType() == propertyType) {
                                propertyDescriptor.setWriteMethod(writeMethod);
                            }
                        }
                    }
                }
            } catch (IntrospectionException ignored) {
            }
        }
    }

    /**
     * For a two-argument indexed setter the value is the second parameter; otherwise it is the
     * first.
     */
    private static Class<?> getWriteMethodType(Method method) {
        Class[] argTypes = method.getParameterTypes();
        if (argTypes.length == 2) {
            return argTypes[1];
        }
        return argTypes[0];
    }

    /**
     * Instances of subclasses are rejected because descriptors are per exact class. The new
     * instance comes from Class.newInstance, which needs an accessible no-argument constructor.
     */
    public Object copy(Object bean) throws InstantiationException, IllegalAccessException {
        if (bean.getClass() != clazz) {
            System.out.println("bean class no match");
            throw new IllegalArgumentException("invalidate bean class");
        }

        Object object = clazz.newInstance();

        for (String key : getProperties().keySet()) {
            System.out.println("BeanDescriptor copyBean()="
                    + key);

            PropertyDescriptor property = getProperties().get(key);
            // A getter or setter that throws, or a value the setter cannot take, is printed and
            // that property is skipped. An IllegalAccessException is not caught and ends the copy.
            try {

                // Only properties with both a getter and a setter are copied; others keep whatever
                // the constructor set.
                if (property.getReadMethod() != null
                        && property.getWriteMethod() != null) {
                    Object ret = property.getReadMethod().invoke(bean);
                    property.getWriteMethod().invoke(object, BeanCollection.copyBean(ret));
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        return object;
    }

    public <T extends Annotation> T getPropertyAnnation(String propertyName,
            Class<T> annotationClass) {

        PropertyDescriptor property = getProperties().get(propertyName);
        if (property == null) {
            return null;
        }
        return getPropertyAnnation(property, annotationClass);
    }

    public <T extends Annotation> T getPropertyAnnation(
            PropertyDescriptor property,
            Class<T> annotationClass) {
        // Looks on the read method first, then on a field of the property's name declared directly
        // in clazz. An inherited field is not found, and a missing field is logged as a warning
        // and gives null.
        Method readMethod = property.getReadMethod();
        T annotation = null;
        if (readMethod != null) {
            annotation = readMethod.getDeclaredAnnotation(annotationClass);
        }
        if (annotation == null) {
            try {
                Field field = clazz.getDeclaredField(property.getName());
                annotation = field.getDeclaredAnnotation(annotationClass);
            } catch (NoSuchFieldException | SecurityException e) {
                log.warn(e.getMessage(), e);
            }
        }

        return annotation;
    }

    /**
     * Returns the first property whose getter or field carries the annotation, or null. The map is
     * a HashMap, so when several properties match, which one is returned is not fixed.
     */
    public <T extends Annotation> PropertyDescriptor getPropertyByAnnation(Class<T> annotationClass) {

        Iterator<PropertyDescriptor> iterator = this.getProperties().values().iterator();
        while (iterator.hasNext()) {
            PropertyDescriptor property = iterator.next();
            if (this.getPropertyAnnation(property, annotationClass) != null) {
                return property;
            }
        }

        return null;
    }
}
