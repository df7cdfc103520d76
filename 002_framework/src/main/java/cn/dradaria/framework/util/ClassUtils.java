package cn.dradaria.framework.util;

import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Generic type helpers: the type arguments of a parameterized type or of a class's nearest
 * parameterized superclass, and the user class behind a CGLIB proxy.
 */
public class ClassUtils {

	public static <T> Class<T> getActualType(Type type) {
		return getActualType(type, 0);
	}

	/**
	 * The index-th type argument as a class, or null where no class is known.
	 */
	@SuppressWarnings("unchecked")
	public static <T> Class<T> getActualType(Type type, int index) {
		Type[] types = getActualTypes(type);
		if (types == null || index >= types.length) {
			return null;
		}
		return (Class<T>) getClassType(types[index]);
	}

	/**
	 * The type arguments of a ParameterizedType, or of a class's nearest parameterized generic
	 * superclass; null when there are none.
	 */
	public static Type[] getActualTypes(Type type) {
		if (type instanceof ParameterizedType) {
			return ((ParameterizedType) type).getActualTypeArguments();
		}
		if (type instanceof Class) {
			Class<?> clazz = (Class<?>) type;
			while (clazz != null && clazz != Object.class) {
				Type superType = clazz.getGenericSuperclass();
				if (superType instanceof ParameterizedType) {
					return ((ParameterizedType) superType).getActualTypeArguments();
				}
				clazz = clazz.getSuperclass();
			}
		}
		return null;
	}

	/**
	 * The raw class of a Class or ParameterizedType; null for type variables and wildcards.
	 */
	public static Class<?> getClassType(Type type) {
		if (type instanceof Class) {
			return (Class<?>) type;
		}
		if (type instanceof ParameterizedType) {
			return getClassType(((ParameterizedType) type).getRawType());
		}
		if (type instanceof GenericArrayType) {
			Class<?> component = getClassType(((GenericArrayType) type).getGenericComponentType());
			return component == null ? null : java.lang.reflect.Array.newInstance(component, 0).getClass();
		}
		return null;
	}

	public static Class<?> getRealType(Class<?> clazz) {
		return org.springframework.util.ClassUtils.getUserClass(clazz);
	}

	public static boolean isCGLibProxy(Class<?> clazz) {
		return org.springframework.util.ClassUtils.isCglibProxyClass(clazz);
	}

}
