// Stand-in for the maker's cn.dradaria.references library, which no registry serves.
package cn.dradaria.references.reflection;

import java.util.List;

/**
 * The methods of a class file.
 */
public class ClazzRef {

	private List<Behaviour> methods;

	public ClazzRef(List<Behaviour> methods) {
		this.methods = methods;
	}

	public List<Behaviour> getALLMethods() {
		return methods;
	}

}
