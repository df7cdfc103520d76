// Stand-in for the maker's cn.dradaria.references library, which no registry serves.
package cn.dradaria.references.core;

/**
 * Context handed to ClassFile. This reader resolves no other classes, so it carries no state.
 */
public class Loader {

	public Loader() {
	}

}
