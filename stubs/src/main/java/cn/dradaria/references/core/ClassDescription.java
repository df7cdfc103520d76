// Stand-in for the maker's cn.dradaria.references library, which no registry serves.
package cn.dradaria.references.core;

import cn.dradaria.references.reflection.Behaviour;
import cn.dradaria.references.reflection.ClazzRef;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javassist.bytecode.Descriptor;
import javassist.bytecode.MethodInfo;

/**
 * The methods of one class file. Constructors and static initializers are left out.
 */
public class ClassDescription {

	private javassist.bytecode.ClassFile classFile;
	private ClazzRef clazzRef;
	/**
	 * Each behaviour's method in the class file, walked later by ClassDecompiler.
	 */
	Map<Behaviour, MethodInfo> methodInfos = new LinkedHashMap<Behaviour, MethodInfo>();

	ClassDescription(javassist.bytecode.ClassFile classFile) {
		this.classFile = classFile;
		List<Behaviour> behaviours = new ArrayList<Behaviour>();
		for (MethodInfo methodInfo : classFile.getMethods()) {
			if (methodInfo.isConstructor() || methodInfo.isStaticInitializer()) {
				continue;
			}
			Behaviour behaviour = new Behaviour(methodInfo.getName(), getParams(methodInfo.getDescriptor()));
			behaviours.add(behaviour);
			methodInfos.put(behaviour, methodInfo);
		}
		clazzRef = new ClazzRef(behaviours);
	}

	/**
	 * Turns a descriptor such as "(I[[Ljava/lang/String;)V" into {"int", "[[java.lang.String"}.
	 */
	private static String[] getParams(String descriptor) {
		// Descriptor.toString gives "(int,java.lang.String[][])".
		String text = Descriptor.toString(descriptor);
		text = text.substring(1, text.indexOf(')'));
		if (text.isEmpty()) {
			return new String[0];
		}
		String[] params = text.split(",");
		for (int i = 0; i < params.length; i++) {
			String param = params[i];
			String prefix = "";
			while (param.endsWith("[]")) {
				param = param.substring(0, param.length() - 2);
				prefix += "[";
			}
			params[i] = prefix + param;
		}
		return params;
	}

	javassist.bytecode.ClassFile getClassFile() {
		return classFile;
	}

	public ClazzRef getClazzRef() {
		return clazzRef;
	}

}
