// Stand-in for the maker's cn.dradaria.references library, which no registry serves.
package cn.dradaria.references.core;

/**
 * A method named by an invoke instruction.
 */
public class MethodRef {

	private String classname;
	private String methodName;
	private String key;

	/**
	 * @param classname dotted, as javassist gives it; kept with slashes
	 * @param key the JVM descriptor, e.g. "(Ljava/lang/String;)V"
	 */
	MethodRef(String classname, String methodName, String key) {
		this.classname = classname.replace('.', '/');
		this.methodName = methodName;
		this.key = key;
	}

	/**
	 * @return the owner class with slashes, e.g. "java/util/List"
	 */
	public String getClassname() {
		return classname;
	}

	public String getMethodName() {
		return methodName;
	}

	/**
	 * @return the JVM descriptor, e.g. "(Ljava/lang/Object;)Z"
	 */
	public String getKey() {
		return key;
	}

	public boolean isMethodRFefForAConstructor() {
		return "<init>".equals(methodName);
	}

}
