// Stand-in for the maker's cn.dradaria.references library, which no registry serves.
package cn.dradaria.references.reflection;

import cn.dradaria.references.core.MethodRef;

import java.util.ArrayList;
import java.util.List;

/**
 * A method declared in a class file, with the methods its code invokes.
 */
public class Behaviour {

	private String behaviourName;
	private String[] methodParams;
	private List<MethodRef> invokeMethods = new ArrayList<MethodRef>();

	public Behaviour(String behaviourName, String[] methodParams) {
		this.behaviourName = behaviourName;
		this.methodParams = methodParams;
	}

	public String getBehaviourName() {
		return behaviourName;
	}

	/**
	 * @return one entry per parameter, e.g. "int", "[[int", "java.lang.String"
	 */
	public String[] getMethodParams() {
		return methodParams;
	}

	/**
	 * @return the invoked methods, filled by ClassDecompiler.formCodeStatements
	 */
	public List<MethodRef> getInvokeMethods() {
		return invokeMethods;
	}

}
