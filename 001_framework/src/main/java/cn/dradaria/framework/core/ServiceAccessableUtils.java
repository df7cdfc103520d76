/*
 * Works out which service methods only read data, so the advisor can send them to a read session
 * factory. getDaoMethods parses a service's class file with the cn.dradaria.references class
 * reader and maps each method to the Dao and Service methods it invokes, caching the map per
 * class. isDaoAccessReadMethod then judges a called method: a registered method counts as read, a
 * Dao method by its READ annotation, and any other by its own recorded calls, recursively.
 * registerReadableMethods stores every service method whose calls all count as read, and
 * isDaoReadMethod answers from that store.
 */
package cn.dradaria.framework.core;

import cn.dradaria.framework.core.annotation.DaoAccess;
import cn.dradaria.framework.core.annotation.DaoAccessable;
import cn.dradaria.references.core.ClassDecompiler;
import cn.dradaria.references.core.ClassDescription;
import cn.dradaria.references.core.ClassFile;
import cn.dradaria.references.core.Loader;
import cn.dradaria.references.core.MethodRef;
import cn.dradaria.references.exceptions.MalFormedClassException;
import cn.dradaria.references.reflection.Behaviour;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.util.ClassUtils;

public class ServiceAccessableUtils {

	private static Logger log = Logger.getLogger(ServiceAccessableUtils.class);

	/**
	 * Per-class cache of getDaoMethods results, mapping each method to the Dao or Service methods
	 * it invokes.
	 */
	private static Map<Class<?>, Map<Method, List<Method>>> serviceClasses = new HashMap<Class<?>, Map<Method, List<Method>>>();

	/**
	 * Keys are the single-letter JVM descriptor codes for primitives.
	 */
	private static Map<String, Class<?>> baseClasses = new HashMap<String, Class<?>>();
	/**
	 * Keys are primitive type names as Java source writes them.
	 */
	private static Map<String, Class<?>> baseClassesByName = new HashMap<String, Class<?>>();
	/**
	 * Registered read-only methods; only true is stored, so presence alone marks a method
	 * readable.
	 */
	private static Map<Method, Boolean> daoReadableMethods = new HashMap<Method, Boolean>();
	/**
	 * Methods whose check is under way, so a method reached again through its own calls ends the
	 * recursion.
	 */
	private static Set<Method> checkingMethods = new HashSet<Method>();

	static {
		baseClasses.put("I", int.class);
		baseClasses.put("Z", boolean.class);
		baseClasses.put("B", byte.class);
		baseClasses.put("C", char.class);
		baseClasses.put("D", double.class);
		baseClasses.put("F", float.class);
		baseClasses.put("J", long.class);
		baseClasses.put("S", short.class);

		baseClassesByName.put("int", int.class);
		baseClassesByName.put("boolean", boolean.class);
		baseClassesByName.put("byte", byte.class);
		baseClassesByName.put("char", char.class);
		baseClassesByName.put("double", double.class);
		baseClassesByName.put("float", float.class);
		baseClassesByName.put("long", long.class);
		baseClassesByName.put("short", short.class);
	}

	/**
	 * Mutable cursor shared through the recursive descriptor parse, so each call continues where
	 * the last one stopped.
	 */
	private static class Index {
		public int i = 0;

	}

	/**
	 * 通过MethodRef，获得ClassName、MethodName和MethodParams，然后通过反射获得Method
	 * 
	 * @param method
	 * @return
	 * @throws ClassNotFoundException
	 * @throws NoSuchMethodException
	 * @throws SecurityException
	 */
	public static Method findMethod(MethodRef method) throws ClassNotFoundException, NoSuchMethodException,
			SecurityException {
		// The class name arrives slash-separated, e.g. java/util/List, and is loaded after the
		// slashes become dots.
		Class<?> clazz = Class.forName(method.getClassname().replace("/", "."));
		Class<?>[] parameterTypes = getMethodTypes(method.getKey());
		// The lookup also searches superclasses, and the superinterfaces of an interface.
		return getDeclaredMethod(clazz, method.getMethodName(), parameterTypes);
	}

	/**
	 * Resolves a parsed method of clazz by converting each parameter name with the single-type
	 * getDataType.
	 */
	public static Method findMethod(Class<?> clazz, Behaviour method) throws ClassNotFoundException, NoSuchMethodException {
		String[] params = method.getMethodParams();
		Class<?>[] parameterTypes = new Class<?>[params.length];
		for (int i = 0; i < params.length; i++) {
			parameterTypes[i] = getDataType(params[i]);
		}
		return getDeclaredMethod(clazz, method.getBehaviourName(), parameterTypes);
	}

	/**
	 * 扫描Service类方法，获得类方法对应的调用其它类方法
	 * 
	 * @param serviceClass
	 * @return
	 */
	public static Map<Method, List<Method>> getDaoMethods(Class<?> serviceClass) {
		// A class scanned before returns its cached map.
		Map<Method, List<Method>> allMethods = serviceClasses.get(serviceClass);
		if (allMethods != null) {
			return allMethods;
		}
		allMethods = new HashMap<Method, List<Method>>();
		InputStream stream = getResourceAsStream(serviceClass);
		// A class with no readable .class resource gets an empty map that is not cached, so a
		// later call tries again.
		if (stream == null) {
			return allMethods;
		}

		Loader loader = new Loader();
		ClassFile classFile = null;
		try {
			classFile = new ClassFile(loader, stream);
			// 组成跟踪类型：变量、控制流、方法调用等
			ClassDescription classDescription = classFile.genericClassDescription();
			ClassDecompiler classDecompiler = new ClassDecompiler(classDescription);
			classDecompiler.formCodeStatements(); // 格式信息，得到方法调用的类和方法名称

			for (Behaviour behaviour : classDescription.getClazzRef().getALLMethods()) {
				List<Method> methods = new ArrayList<Method>();
				for (MethodRef method : behaviour.getInvokeMethods()) {
					// Constructor calls never count.
					if (method.isMethodRFefForAConstructor()) {
						continue;
					}
					String classname = method.getClassname();
					classname = classname.replace("/", ".");
					try {
						// A callee whose class or method can't be resolved is logged and left out
						// of the list.
						Class<?> clazz = Class.forName(classname);
						if (!Dao.class.isAssignableFrom(clazz) && !Service.class.isAssignableFrom(clazz)) {
							continue; // 不是Dao方法，不保存
						}
						methods.add(findMethod(method));
					} catch (ClassNotFoundException | NoSuchMethodException | SecurityException e) {
						log.error(e.getMessage(), e);
					}
				}
				if (!methods.isEmpty()) {
					// 有可能方法没有调用dao，那就不是dao方法
					try {
						Method member = findMethod(serviceClass, behaviour);
						// A bridge method (an override with a narrower return type) resolves to the
						// method it bridges, which keeps its own calls too.
						List<Method> bridged = allMethods.put(member, methods);
						if (bridged != null) {
							methods.addAll(bridged);
						}
					} catch (ClassNotFoundException | NoSuchMethodException e) {
						log.error(e.getMessage(), e);
					}
				}
			}
		} catch (MalFormedClassException | IOException e) {
			log.error(e.getMessage(), e);
		} finally {
			if (classFile != null)
				try {
					classFile.close();
				} catch (IOException e) {
					log.error(e.getMessage(), e);
				}
		}
		serviceClasses.put(serviceClass, allMethods);
		return allMethods;
	}

	/**
	 * described：指向dataType开头
	 * 结束后，dataType指向最后
	 * ex. Z,Z[],LClass;,
	 * 
	 * @param dataType
	 * @return
	 * @throws ClassNotFoundException
	 */
	private static Class<?> getDataType(String dataType, Index index) throws ClassNotFoundException {
		// Reads one type from a JVM descriptor at index.i and moves the cursor past it: a
		// primitive letter takes one character, '[' recurses and wraps the element in an array
		// type, and 'L...;' names a class. Tracing "I[Ljava/lang/String;" through getDataTypes
		// gives int at cursor 0, then String[] with the cursor at the end.
		String type = String.valueOf(dataType.charAt(index.i));
		Class<?> clazz = baseClasses.get(type);
		if (clazz != null) {
			index.i++;
			return clazz;
		} else if ("[".equals(type)) {
			index.i++;
			clazz = getDataType(dataType, index);
			return Array.newInstance(clazz, 0).getClass();
		}

		String classType = null;
		int pos = 0;
		if ("L".equals(type)) {
			pos = dataType.indexOf(';', index.i);
			classType = dataType.substring(index.i + 1, pos).replace("/", ".");
			index.i = pos + 1;
		} else if (dataType.indexOf('/', index.i) != -1) {
			pos = dataType.indexOf(";", index.i);
			if (pos == -1) {
				pos = dataType.length();
			}
			classType = dataType.substring(index.i, pos).replace('/', '.');
		} else {
			classType = dataType.substring(index.i);
			pos = dataType.length();
		}

		index.i = pos + 1;
		return Class.forName(classType);
	}

	/**
	 * described：入口为单个参数
	 * 返回时，dataType前面多了[或者L
	 * ex. I,I[I[,Ljava/lang/Class
	 * 
	 * @param dataType
	 * @return
	 * @throws ClassNotFoundException
	 */
	private static Class<?> getDataType(String dataType) throws ClassNotFoundException {
		// Parses one parameter written as a name: a primitive such as "int", '[' prefixes for
		// array dimensions, e.g. "[[int" gives int[][], or a class name with an optional leading
		// 'L' stripped.
		Class<?> clazz = baseClassesByName.get(dataType);
		if (clazz != null) {
			return clazz;
		} else if (dataType.startsWith("[")) {
			clazz = getDataType(dataType.substring(1));
			return Array.newInstance(clazz, 0).getClass();
		}

		String classType = null;
		if (dataType.startsWith("L")) {
			classType = dataType.substring(1);
		} else {
			classType = dataType;
		}
		return Class.forName(classType);
	}

	/**
	 * Splits a whole parameter descriptor into types; the do-while reads at least one, so it
	 * expects a non-empty string, which getMethodTypes checks for first.
	 */
	public static Class<?>[] getDataTypes(String dataType) throws ClassNotFoundException {
		List<Class<?>> dataTypes = new ArrayList<Class<?>>();
		Index index = new Index();
		do {
			Class<?> clazz = getDataType(dataType, index);
			dataTypes.add(clazz);
		} while (index.i < dataType.length());
		return dataTypes.toArray(new Class<?>[dataTypes.size()]);
	}

	/**
	 * Searches clazz and then its superclasses with getDeclaredMethod, so private and protected
	 * methods are found too.
	 */
	public static Method getDeclaredMethod(Class<?> clazz, String methodName, Class<?>[] parameterTypes)
			throws NoSuchMethodException {
		Class<?> type = clazz;
		while (clazz != null) {
			try {
				return clazz.getDeclaredMethod(methodName, parameterTypes);
			} catch (NoSuchMethodException | SecurityException e) {
				clazz = clazz.getSuperclass(); // 检查父类
			}
		}
		// An interface has no superclass: a method it inherits is found among its public ones, or
		// NoSuchMethodException is thrown.
		return type.getMethod(methodName, parameterTypes);
	}

	/**
	 * 从方法描述里获得参数的Class
	 * 
	 * @param methodKey
	 * @return
	 * @throws ClassNotFoundException
	 */
	public static Class<?>[] getMethodTypes(String methodKey) throws ClassNotFoundException {
		// Takes the text between the first '(' and ')': "(ILjava/lang/String;)V" gives int and
		// String, and "()V" gives an empty array.
		int openParen = methodKey.indexOf('(');
		int closeParen = methodKey.indexOf(')');
		String dataType = methodKey.substring(openParen + 1, closeParen).trim();
		if (dataType.isEmpty()) {
			return new Class<?>[0];
		}
		return getDataTypes(dataType);
	}

	/**
	 * Maps a.b.Foo to /a/b/Foo.class, resolved through the class's own loader; returns null when
	 * the resource isn't found.
	 */
	public static InputStream getResourceAsStream(Class<?> clazz) {
		String name = clazz.getName();
		name = '/' + name.replace(".", "/") + ".class";
		return clazz.getResourceAsStream(name);
	}

	/**
	 * 判断这个方法是否为Dao Read方法 如果调用自身方法，看自身是否为Dao Read方法 如果非，判断调用的都为Dao Read方法才为Dao方法
	 * 如果调用自身方法
	 * 
	 * @param method
	 * @return
	 */
	private static boolean isDaoAccessReadMethod(Method method) {
		// Registered readable methods short-circuit here, which is why superclasses are registered
		// before subclasses.
		if (isDaoReadMethod(method)) {
			return true;
		}
		Class<?> clazz = method.getDeclaringClass();
		// A Dao method counts as read only when its own declaration carries READ; unannotated ones
		// count as writes.
		if (Dao.class.isAssignableFrom(clazz)) {
			DaoAccessable daoAccessable = method.getDeclaredAnnotation(DaoAccessable.class);
			return daoAccessable != null && daoAccessable.value() == DaoAccess.READ;
		}
		// An abstract method, e.g. of a service interface, has no calls of its own to check, so it
		// counts as a write.
		if (Modifier.isAbstract(method.getModifiers())) {
			return false;
		}
		// Other methods are checked through their own recorded calls; a method with none counts as
		// read. A method reached again while its check is under way (it calls itself, or two
		// methods call each other) counts as read there, so its other calls decide.
		Map<Method, List<Method>> methods = getDaoMethods(clazz);
		List<Method> externalMethods = methods.get(method);
		if (externalMethods != null && checkingMethods.add(method)) {
			try {
				for (Method externalMethod : externalMethods) {
					if (!isDaoAccessReadMethod(externalMethod)) {
						return false;
					}
				}
			} finally {
				checkingMethods.remove(method);
			}
		}
		return true;
	}

	/**
	 * 判断Dao方法是否为Dao Read方法
	 * 
	 * @param method
	 * @return
	 */
	public static boolean isDaoReadMethod(Method method) {
		// Answers only from the registry, so it returns false for every method until registration
		// has run.
		return daoReadableMethods.get(method) != null;
	}

	/**
	 * Registers the class chain from the topmost superclass down, skipping CGLIB proxy classes and
	 * Object; for a proxy of MyService extending BaseService, BaseService goes first, so
	 * MyService's calls into inherited methods find them already registered.
	 */
	public static void registerAllReadableMethods(Class<?> serviceClass) {
		List<Class<?>> classes = new ArrayList<Class<?>>();
		while (serviceClass != null) {
			if (!ClassUtils.isCglibProxyClass(serviceClass) && serviceClass != Object.class) {
				classes.add(serviceClass);
			}
			serviceClass = serviceClass.getSuperclass();
		}

		for (int i = classes.size() - 1; i >= 0; i--) {
			ServiceAccessableUtils.registerReadableMethods(classes.get(i));
		}
	}

	/**
	 * 注册查询方法
	 * 查询方法不能修改dao操作
	 * 查询方法能调用自身的查询方法、dao中的查询方法
	 * 
	 * @param serviceClass
	 * @return
	 */
	public static List<Method> registerReadableMethods(Class<?> serviceClass) {
		// A method with no recorded Dao or Service calls is absent from the map, so it is never
		// registered here; the returned list holds only this call's registrations.
		List<Method> methods = new ArrayList<Method>();
		Map<Method, List<Method>> allMethods = getDaoMethods(serviceClass);
		for (Map.Entry<Method, List<Method>> entry : allMethods.entrySet()) {
			boolean readable = true;
			for (Method method : entry.getValue()) {
				if (!isDaoAccessReadMethod(method)) {
					readable = false;
					break;
				}
			}
			if (readable) {
				daoReadableMethods.put(entry.getKey(), true);
				methods.add(entry.getKey());
			}
		}
		return methods;
	}

}
