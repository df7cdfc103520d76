/*
 * Converts between Java objects and org.json values in both directions. The wrap methods turn
 * beans, maps, collections, arrays, Clobs and enums into JSONObject and JSONArray trees. A
 * JsonFilter decides which properties are kept and what they are called, and a set of beans being
 * wrapped stops cycles. The unwrap methods walk JSONObject and JSONArray back into typed values,
 * building collections, maps, arrays and beans by reflection and filling bean properties through
 * BeanDescriptor. toJsonString and toObject are the string entry points, and changeStyle renames
 * keys with JsonFilter.getName. Most failures are logged and give null rather than being thrown.
 */
package cn.dradaria.framework.json.utils;

import cn.dradaria.framework.bean.BeanCollection;
import cn.dradaria.framework.bean.BeanDescriptor;
import cn.dradaria.framework.util.ClassUtils;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Clob;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.rowset.serial.SerialClob;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONString;

public class JsonUtils {

	/**
	 * Failures traced to a NullPointerException are logged at error level and all other wrap
	 * failures at debug level, so most bad values vanish quietly.
	 */
	private static Logger log = Logger.getLogger(JsonUtils.class);

	/**
	 * Each call gets its own visited set, so cycle tracking never carries over from one call to
	 * the next. A top-level failure returns null.
	 */
	public static Object wrap(Object object) {

		return wrapByFilter(object, new JsonFilter(), new HashSet<Object>());
	}

	/**
	 * A null filter is allowed, because wrapByFilter creates a default one once it reaches a value
	 * that is not plain.
	 */
	public static Object wrap(Object object, JsonFilter filter) {

		return wrapByFilter(object, filter, new HashSet<Object>());
	}

	/**
	 * Unlike wrap, this skips the null, plain-value, JsonCast and enum checks at the top level and
	 * lets reflection and SQL exceptions escape. A null object fails at getClass. Nested values
	 * still go through wrapByFilter, which catches their errors.
	 */
	public static Object wrapObject(Object object, JsonFilter filter)
			throws IllegalAccessException, IllegalArgumentException,
			InvocationTargetException, SQLException {

		return wrapObjectByFilter(object, filter, new HashSet<Object>());
	}

	/**
	 * The order of the checks matters: Clob, Collection, array, Map, JDK classes, then beans. Map
	 * entries are always written and only renamed, while a bean property is written only when
	 * filter.apply accepts it.
	 */
	@SuppressWarnings("unchecked")
	private static Object wrapObjectByFilter(Object object, JsonFilter filter,
			Set<Object> visited) throws IllegalAccessException,
			IllegalArgumentException, InvocationTargetException, SQLException {

		if (object instanceof Clob) {
			Clob clob = (Clob) object;
			// Clob positions start at 1, so this reads the whole text as one String. The length is
			// narrowed to int.
			return clob.getSubString(1, (int) clob.length());
		}

		if (object instanceof Collection<?>) {
			Collection<Object> collection = (Collection<Object>) object;

			JSONArray jsonArray = new JSONArray();
			Iterator<Object> iter = collection.iterator();
			while (iter.hasNext()) {
				jsonArray.put(wrapByFilter(iter.next(), filter, visited));
			}
			return jsonArray;

		}

		// Primitive arrays work as well, because Array.get boxes each element, so int[]{1, 2}
		// gives [1,2].
		if (object.getClass().isArray()) {
			JSONArray jsonArray = new JSONArray();
			int length = Array.getLength(object);
			for (int i = 0; i < length; i++) {
				jsonArray.put(wrapByFilter(Array.get(object, i), filter, visited));
			}
			return jsonArray;
		}

		if (object instanceof Map<?, ?>) {
			JSONObject json = new JSONObject();

			Map<Object, Object> map = (Map<Object, Object>) object;

			Iterator<Map.Entry<Object, Object>> it = map.entrySet().iterator();

			while (it.hasNext()) {
				Map.Entry<Object, Object> entry = it.next();
				Object value = entry.getValue();
				// Keys are turned into text with toString. Two keys with the same text or the same
				// filtered name overwrite each other, and the last one put wins.
				String name = entry.getKey().toString();
				name = filter.getName(object, name, value);
				json.put(name, wrapByFilter(value, filter, visited));
			}

			return json;
		}

		// getPackage may return null, and the empty name then makes the package test below fail.
		Package objectPackage = object.getClass().getPackage();

		String objectPackageName = (objectPackage != null) ? objectPackage
				.getName() : "";

		// Any other JDK type becomes its toString text instead of being walked as a bean. For
		// example, a BigDecimal 1.5 is written as the string "1.5", and a Date as its date text.
		if (objectPackageName.startsWith("java.")
				|| objectPackageName.startsWith("javax.")
				|| (object.getClass().getClassLoader() == null)) {
			return object.toString();
		}

		// objects already being wrapped are skipped to avoid endless recursion on cycles
		if (visited.contains(object)) {
			log.info(object + " is wrapped");
			return null;
		}

		// A bean stays in the set only while its properties are written, so only a bean reached
		// again on a cycle yields null. The set compares by equals.
		visited.add(object);

		JSONObject json = new JSONObject();

		BeanDescriptor beanDescriptor = BeanCollection
				.getBeanDescriptor(ClassUtils.getRealType(object.getClass()));

		Iterator<Map.Entry<String, PropertyDescriptor>> it = beanDescriptor
				.getProperties().entrySet().iterator();

		while (it.hasNext()) {
			Map.Entry<String, PropertyDescriptor> entry = it.next();

			PropertyDescriptor property = entry.getValue();
			// Write-only properties are skipped.
			if (property.getReadMethod() == null) {
				continue;
			}
			// A getter that throws ends this whole bean with an exception, which wrapByFilter
			// catches and turns into null.
			Object propertyValue = property.getReadMethod().invoke(object);

			if (filter.apply(object, property.getName(), propertyValue)) {
				String name = entry.getKey();
				// The third argument here is the PropertyDescriptor, whereas the map branch passes
				// the entry value.
				name = filter.getName(object, name, property);
				// A null result from a failed nested value drops the key, because org.json's
				// JSONObject.put removes a key when given null.
				json.put(name, wrapByFilter(propertyValue, filter, visited));
			}
		}
		visited.remove(object);
		return json;
	}

	/**
	 * Central dispatcher for every nested value. JSON-native values and boxed primitives pass
	 * through unchanged, and null becomes JSONObject.NULL so it appears as null in the output. Any
	 * exception is logged and null is returned.
	 */
	private static Object wrapByFilter(Object object, JsonFilter filter,
			Set<Object> visited) {
		try {

			if (object == null) {
				return JSONObject.NULL;
			}
			// BigInteger and BigDecimal are not in this list, so they reach the JDK-package rule
			// and come out as strings.
			if (object instanceof JSONObject || object instanceof JSONArray
					|| JSONObject.NULL.equals(object)
					|| object instanceof JSONString
					|| object instanceof Byte || object instanceof Character
					|| object instanceof Short || object instanceof Integer
					|| object instanceof Long || object instanceof Boolean
					|| object instanceof Float || object instanceof Double
					|| object instanceof String) {

				return object;
			}

			// The default filter is created only after the plain-value check, so plain values
			// never need one.
			if (filter == null) {
				filter = new JsonFilter();
			}

			if (object instanceof JsonCast) {
				return ((JsonCast) object).toJson(filter);
			}

			// For enum Color { RED, GREEN }, GREEN gives 1 under ORDINAL and "GREEN" under STRING.
			// Any other result leaves the switch and goes on to wrapObjectByFilter.
			if (object instanceof Enum<?>) {
				switch (filter.enumType(object)) {
				case ORDINAL:
					// use ordinal
					return ((Enum<?>) object).ordinal();
				case STRING:
					// use name
					return ((Enum<?>) object).name();
				}
			}

			return wrapObjectByFilter(object, filter, visited);
		} catch (Exception e) {
			// A NullPointerException thrown directly or from inside an invoked getter is logged as
			// an error.
			if ((e instanceof NullPointerException)
					|| ((e instanceof InvocationTargetException) && (((InvocationTargetException) e)
							.getTargetException() instanceof NullPointerException))) {
				log.error(e.getMessage(), e);
			} else {
				log.debug(e.getMessage(), e);
			}

		}
		return null;
	}

	/**
	 * A Number is returned as it is, even if it is a Long, and callers narrow it later. A String
	 * is parsed, so "12" gives 12. Any other type throws ClassCastException, and non-numeric text
	 * throws NumberFormatException.
	 */
	public static Number getIntegerNumber(Object object) {
		if (object instanceof Number) {
			return (Number) object;
		}
		return Integer.parseInt((String) object);
	}

	public static Number getLongNumber(Object object) {
		if (object instanceof Number) {
			return (Number) object;
		}
		return Long.parseLong((String) object);
	}

	/**
	 * "2.5" gives 2.5, and a Number passes through unchanged for the caller to narrow with
	 * floatValue or doubleValue.
	 */
	public static Number getDoubleNumber(Object object) {
		if (object instanceof Number) {
			return (Number) object;
		}
		return Double.parseDouble((String) object);
	}

	/**
	 * The target is cleared before the cast, so an input that is not an array still leaves the
	 * collection empty. Each element is converted to clazz and added through the runtime class's
	 * public add(Object). An element that fails is logged and skipped, so the result can be
	 * shorter than the array.
	 */
	@SuppressWarnings("unchecked")
	public static void unwrap(Class<?> clazz, Collection<?> collection,
			Object object) {
		collection.clear();
		JSONArray array = (JSONArray) object;
		Method method = null;
		try {
			method = collection.getClass().getMethod("add", Object.class);
		} catch (NoSuchMethodException | SecurityException e1) {
			log.error("Can not get collection's add method", e1);
		}

		for (int i = 0; i < array.length(); i++) {
			try {
				method.invoke(collection, unwrap(clazz, array.get(i)));
			} catch (IllegalAccessException | IllegalArgumentException
					| InvocationTargetException | JSONException e) {
				log.error("Can not add collection item with:" + i, e);
			}
		}
	}

	/**
	 * The JSON keys are used as map keys unchanged, each value is converted to clazz, and a
	 * failing entry is logged and left out.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void unwrap(Class<?> clazz, Map<String, ?> map, Object object) {
		map.clear();
		JSONObject json = (JSONObject) object;

		Method method = null;
		try {
			method = map.getClass().getMethod("put", Object.class, Object.class);
		} catch (NoSuchMethodException | SecurityException e1) {
			log.error("Can not get map's put method", e1);
		}

		Iterator<String> iterator = json.keySet().iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			try {
				method.invoke(map, key, unwrap(clazz, json.get(key)));
			} catch (IllegalAccessException | IllegalArgumentException
					| InvocationTargetException | JSONException e) {
				log.error("Can not call map's put method with key:" + key, e);
			}
		}
	}

	/**
	 * Converts without a target type: JSONObject becomes HashMap and JSONArray becomes ArrayList,
	 * recursively, and other values are returned as org.json holds them. For example,
	 * {"a":[1,null]} gives {a=[1, null]}.
	 */
	public static Object unwrap(Object object) {
		try {

			if (JSONObject.NULL.equals(object)) {
				return null;
			}

			if (object instanceof JSONObject) {
				Map<String, Object> map = new HashMap<String, Object>();
				JSONObject json = (JSONObject) object;
				Iterator<String> it = json.keySet().iterator();
				while (it.hasNext()) {
					String key = it.next();
					map.put(key, unwrap(json.get(key)));
				}
				return map;
			}
			if (object instanceof JSONArray) {
				Collection<Object> collection = new ArrayList<Object>();
				JSONArray array = (JSONArray) object;
				for (int i = 0; i < array.length(); i++) {
					collection.add(unwrap(array.get(i)));
				}
				return collection;
			}
			return object;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return null;
	}

	public static void unwrapArray(Collection<Object> collection, JSONArray array) {

		unwrapArray(collection, array, null);
	}

	public static void unwrapArray(Collection<Object> collection,
			JSONArray array, Class<?> actualType) {

		if (actualType == null) {

			// The element type comes from ClassUtils.getActualType on the collection's class.
			actualType = ClassUtils.getActualType(collection.getClass());

		}

		// An unresolved type returns before clear, so the collection keeps its old contents.
		if (actualType == null) {
			log.error("Can not get collection's actual type");
			return;
		}

		collection.clear();

		for (int i = 0; i < array.length(); i++) {
			collection.add(unwrap(actualType, array.get(i)));
		}
	}

	public static void unwrapMap(Map<String, Object> map, JSONObject jsonMap) {

		unwrapMap(map, jsonMap, null);
	}

	public static void unwrapMap(Map<String, Object> map, JSONObject jsonMap,
			Class<?> actualType) {

		if (actualType == null) {

			// If no type is found here either, the check below returns before clear, so the map is
			// left unchanged.
			actualType = ClassUtils.getActualType(map.getClass(), 1);
		}

		if (actualType == null) {
			log.error("Can not get map actual type");
			return;
		}

		map.clear();

		for (String jsonKey : jsonMap.keySet()) {
			map.put(jsonKey, unwrap(actualType, jsonMap.get(jsonKey)));
		}
	}

	/**
	 * Used when a getter returned null or the target class is an interface. Set types get HashSet
	 * and all others ArrayList.
	 */
	private static Collection<Object> createCollection(Class<?> type) {
		if (Set.class.isAssignableFrom(type)) {
			return new HashSet<Object>();
		}
		return new ArrayList<Object>();
	}

	/**
	 * Each JSON key is uncapitalized before lookup, so "Name" finds the property name, and keys
	 * with no matching property are ignored. Collection and Map properties are refilled in place
	 * through the getter and then also passed to the setter if there is one. Other properties need
	 * a setter. Their element and value types come from the getter's generic return type.
	 */
	public static void unwrapObject(Object object, JSONObject json)
			throws IllegalAccessException, InvocationTargetException,
			JSONException {

		BeanDescriptor beanDescriptor = BeanCollection
				.getBeanDescriptor(ClassUtils.getRealType(object.getClass()));

		for (String key : json.keySet()) {
			String properKey = StringUtils.uncapitalize(key);
			PropertyDescriptor property = beanDescriptor.getProperties().get(
					properKey);
			if (property == null) {
				continue;
			}

			// A collection property with no getter is skipped entirely, even when it has a setter.
			if (Collection.class.isAssignableFrom(property.getPropertyType())) {

				Method read = property.getReadMethod();

				if (read != null) {

					@SuppressWarnings("unchecked")
					Collection<Object> collection = (Collection<Object>) read
							.invoke(object);

					if (collection == null) {
						collection = createCollection(property
								.getPropertyType());
					}

					// getJSONArray throws JSONException when the value is not an array, and that
					// exception escapes unwrapObject. Because this happens before clear, the
					// existing contents are kept in that case.
					JSONArray jsonArray = json.getJSONArray(key);

					Class<?> collectionClass = ClassUtils
							.getActualType(read.getGenericReturnType());

					collection.clear();

					for (int i = 0; i < jsonArray.length(); i++) {
						collection.add(unwrap(collectionClass,
								jsonArray.get(i)));
					}

					// The setter call matters when the getter returned null, since the new
					// collection exists only here until it is set.
					Method write = property.getWriteMethod();
					if (write != null) {
						try {
							write.invoke(object, collection);
						} catch (IllegalArgumentException e) {
							log.error("Can not invoke method + " + write.getName()
									+ " with key:" + key + " value:"
									+ json.get(key), e);
						}
					}

				}

			} else if (Map.class.isAssignableFrom(property.getPropertyType())) {

				Method read = property.getReadMethod();

				if (read != null) {

					@SuppressWarnings("unchecked")
					Map<String, Object> map = (Map<String, Object>) read
							.invoke(object);

					if (map == null) {
						map = new HashMap<String, Object>();
					}

					// getJSONObject throws JSONException for a value that is not an object, which
					// ends the whole unwrapObject call.
					JSONObject jsonMap = json.getJSONObject(key);

					Class<?> mapClass = ClassUtils.getActualType(
							read.getGenericReturnType(), 1);

					map.clear();

					for (String jsonKey : jsonMap.keySet()) {
						map.put(jsonKey, unwrap(mapClass, jsonMap.get(jsonKey)));
					}

					Method write = property.getWriteMethod();
					if (write != null) {
						try {
							write.invoke(object, map);
						} catch (IllegalArgumentException e) {
							log.error("Can not invoke method + " + write.getName()
									+ " with key:" + key + " value:"
									+ json.get(key), e);
						}
					}

				}

			} else {
			
				Method write = property.getWriteMethod();
				if (write != null) {
					try {
						// unwrap gives null both for JSON null and for a failed conversion, and in
						// either case the property keeps its current value.
						Object value = unwrap(property.getPropertyType(),
								json.get(key));
						if (value != null) {
							write.invoke(object, value);
						}
					} catch (IllegalArgumentException e) {
						log.error("Can not invoke method + " + write.getName()
								+ " with key:" + key + " value:"
								+ json.get(key), e);

					}
				}				
			}
		}
	}

	/**
	 * Converts a JSON value to clazz. The order of checks is: JSON null, no class (untyped
	 * conversion), enum, primitives and wrappers, String, char, Clob, Collection, array, Map, then
	 * bean. Any exception, such as a wrong JSON type or bad number text, is logged and gives null.
	 */
	public static Object unwrap(Class<?> clazz, Object object) {
		try {

			if (JSONObject.NULL.equals(object)) {
				return null;
			}

			if (clazz == null) {
				return unwrap(object);
			}

			if ((clazz != null) && clazz.isEnum()) {
				// Numbers and digit-only strings are mapped through BeanCollection.integerToEnum.
				// Any other text is looked up by name with valueOf, so "RED" gives RED.
				if ((object instanceof Number)
						|| ((object instanceof String) && StringUtils
								.isNumeric((String) object))) {
					return BeanCollection.integerToEnum(clazz,
							getIntegerNumber(object).intValue());
				}

				Method method = clazz.getMethod("valueOf", String.class);
				return method.invoke(null, object);
			}

			if ((clazz == byte.class) || (clazz == Byte.class)) {

				return getIntegerNumber(object).byteValue();

			}
			if ((clazz == short.class) || (clazz == Short.class)) {
				return getIntegerNumber(object).shortValue();
			}

			if ((clazz == int.class) || (clazz == Integer.class)) {
				// intValue truncates, so a JSON value of 3000000000 becomes -1294967296.
				return getIntegerNumber(object).intValue();
			}

			if ((clazz == long.class) || (clazz == Long.class)) {
				return getLongNumber(object).longValue();
			}

			if ((clazz == boolean.class) || (clazz == Boolean.class)) {
				// Only the exact text "true" gives true, so "TRUE" or 1 give false.
				return object.toString().equals("true");
			}

			if ((clazz == float.class) || (clazz == Float.class)) {
				return getDoubleNumber(object).floatValue();
			}
			if ((clazz == double.class) || (clazz == Double.class)) {
				return getDoubleNumber(object).doubleValue();
			}

			if (clazz == String.class) {
				// This is a cast, not a conversion, so the number 5 for a String target throws and
				// gives null.
				return (String) object;
			}

			if ((clazz == char.class) || (clazz == Character.class)) {
				return ((String) object).charAt(0);
			}

			if (clazz == Clob.class) {
				return new SerialClob(((String) object).toCharArray());
			}

			if (Collection.class.isAssignableFrom(clazz)) {

				JSONArray jsonArray = (JSONArray) object;

				@SuppressWarnings("unchecked")
				Collection<Object> collection = clazz.isInterface() ? createCollection(clazz) : (Collection<Object>) newInstance(clazz);

				for (int i = 0; i < jsonArray.length(); i++) {
					collection.add(unwrap(jsonArray.get(i)));
				}
				return collection;
			}

			if (clazz.isArray()) {
				JSONArray jsonArray = (JSONArray) object;
				Object objects = Array.newInstance(
						clazz.getComponentType(), jsonArray.length());

				for (int i = 0; i < jsonArray.length(); i++) {
					// Array.set unboxes for primitive arrays, so [1,2] becomes int[]{1, 2}. A null
					// element in an int[] throws, and the whole array becomes null.
					Array.set(objects, i, unwrap(clazz.getComponentType(),
							jsonArray.get(i)));
				}
				return objects;
			}

			if (Map.class.isAssignableFrom(clazz)) {
				JSONObject json = (JSONObject) object;
				@SuppressWarnings("unchecked")
				Map<String, Object> map = clazz.isInterface() ? new HashMap<String, Object>() : (Map<String, Object>) newInstance(clazz);
				Iterator<String> it = json.keySet().iterator();
				while (it.hasNext()) {
					String key = it.next();
					map.put(key, unwrap(json.get(key)));
				}
				return map;
			}

			// Whatever remains is treated as a bean, so it needs a JSON object. For example, a
			// number given for a bean-typed value is logged here and gives null.
			if (!(object instanceof JSONObject)) {
				throw new ClassCastException(clazz.getName() + " cannot be cast "
						+ object.getClass().getName());
			}

			Object bean = newInstance(clazz);

			// unwrapObject calls back into this method for each property, so nested beans are
			// built recursively.
			JsonUtils.unwrapObject(bean, (JSONObject) object);
			return bean;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return null;
	}

	/**
	 * A public no-arg constructor is preferred, and a declared one of any access is used if there
	 * is none. setAccessible lets a private constructor work. If neither exists,
	 * getDeclaredConstructor throws NoSuchMethodException.
	 */
	static public Object newInstance(Class<?> clazz)
			throws NoSuchMethodException, SecurityException,
			InstantiationException, IllegalAccessException,
			IllegalArgumentException, InvocationTargetException {

		Constructor<?> constructor = null;
		try {
			constructor = clazz.getConstructor();
		} catch (NoSuchMethodException e) {

		}

		// fall back to a non-public no-arg constructor
		if (constructor == null) {
			constructor = clazz.getDeclaredConstructor();
		}
		constructor.setAccessible(true);
		return constructor.newInstance();
	}

	/**
	 * Returns null for JSON containers, and passing that null as clazz to unwrap(Class, Object)
	 * selects the untyped path. A null argument throws NullPointerException.
	 */
	static public Class<?> getClass(Object object) {
		if (object instanceof JSONObject || object instanceof JSONArray) {
			return null;
		}
		return object.getClass();
	}

	public static String toJsonString(Object object) {
		// Strings come back unquoted, since wrap returns a String as itself: "abc" gives abc, not
		// "abc". A value that can't be wrapped, such as a bean whose getter throws, gives null.
		Object json = wrap(object);
		return (json == null) ? null : json.toString();
	}

	/**
	 * Parses plain text into a String, an enum (by number only, through integerToEnum) or a
	 * primitive or its wrapper. It returns null for any other class, including a null class, which
	 * tells callers that clazz is not a base type. Parse errors escape to the caller, and "42" for
	 * int gives 42.
	 */
	public static Object toBaseObject(Class<?> clazz, String stream) {
		if (clazz == String.class) {
			return stream;
		}
		if ((clazz != null) && clazz.isEnum()) {
			return BeanCollection.integerToEnum(clazz,
					Integer.parseInt(stream));
		}

		if ((clazz == byte.class) || (clazz == Byte.class)) {
			return Byte.parseByte(stream);
		}
		if ((clazz == short.class) || (clazz == Short.class)) {
			return Short.parseShort(stream);
		}
		if ((clazz == int.class) || (clazz == Integer.class)) {
			return Integer.parseInt(stream);
		}
		if ((clazz == long.class) || (clazz == Long.class)) {
			return Long.parseLong(stream);
		}

		if ((clazz == boolean.class) || (clazz == Boolean.class)) {
			return stream.equals("true");
		}

		if ((clazz == float.class) || (clazz == Float.class)) {
			return Float.parseFloat(stream);
		}
		if ((clazz == double.class) || (clazz == Double.class)) {
			return Double.parseDouble(stream);
		}

		if ((clazz == char.class) || (clazz == Character.class)) {
			return stream.charAt(0);
		}

		return null;
	}

	@SuppressWarnings("unchecked")
	public static <T> T toObject(Class<T> clazz, String stream) {

		Object object = toBaseObject(clazz, stream);

		if (object != null) {
			return (T) object;
		}

		if (stream.startsWith("{")) {
			object = new JSONObject(stream);
		} else if (stream.startsWith("[")) {
			object = new JSONArray(stream);
		}
		return (T) unwrap(clazz, object);
	}

	public static <T> T toObject(T object, String stream) {

		return toObject(object, stream, null);
	}

	@SuppressWarnings("unchecked")
	public static <T> T toObject(T object, String stream, Class<?> actualType) {

		Object result = toBaseObject(object.getClass(), stream);

		if (result != null) {
			return (T) result;
		}

		try {
			if (stream.startsWith("{")) {

				// A JSON object goes into a Map through unwrapMap using actualType, and into any
				// other instance as bean properties.
				if (Map.class.isAssignableFrom(object.getClass())) {

					unwrapMap((Map<String, Object>) object, new JSONObject(
							stream), actualType);
				} else {
					unwrapObject(object, new JSONObject(stream));
				}

			} else if (stream.startsWith("[")) {

				unwrapArray((Collection<Object>) object,
						new JSONArray(stream), actualType);
			}

		} catch (IllegalAccessException | IllegalArgumentException
				| InvocationTargetException | JSONException e) {
			// Parse and reflection errors are logged, and the instance is returned as far as it
			// was filled.
			log.error(e.getMessage(), e);
		}

		return (T) object;
	}
	
	
	/**
	 * Only JSON containers are changed, and any other value is returned as it is.
	 */
	public static Object changeStyle(Object json, JsonStyle style) {
	
		if(json instanceof JSONArray) {
			
			return changeStyle((JSONArray)json, style);
		}
		
		if(json instanceof JSONObject) {
			return changeStyle((JSONObject)json, style);
		}
		
		return json;
	}

	/**
	 * Renames keys in place with JsonFilter.getName. New names are gathered first and applied
	 * after the loop, because the key set cannot change while it is being iterated. Values are not
	 * visited, so nested objects keep their keys.
	 */
	public static Object changeStyle(JSONObject json, JsonStyle style) {

		
		Map<String, Object> changedMap = new HashMap<String, Object>();
		List<String> removed = new ArrayList<String>();
		for (String name : json.keySet()) {
			
			String styleName = JsonFilter.getName(name, style);
			 
			if(!style.equals(name)) {
				changedMap.put(styleName, json.opt(name));
				removed.add(name);
			}	
		}

		for (String name : removed) {		
			json.remove(name);
		}
		
		// When two keys give the same styled name, the HashMap keeps one value only.
		for (Map.Entry<String, Object> entry : changedMap.entrySet()) {		
			json.put(entry.getKey(), entry.getValue());
		}
				
		return json;
	}
	
	public static Object changeStyle(JSONArray array, JsonStyle style) {

		// Each element is changed in place: objects have their keys renamed and nested arrays are
		// walked. The same array is returned.
		for (int i = 0; i < array.length(); i++) {

			changeStyle(array.opt(i), style);
		}
		return array;
	}
}
