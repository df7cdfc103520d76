// Stand-in for the maker's cn.dradaria.references library, which no registry serves.
package cn.dradaria.references.exceptions;

/**
 * Thrown when a stream does not hold a valid class file.
 */
public class MalFormedClassException extends Exception {

	private static final long serialVersionUID = 1L;

	public MalFormedClassException(String message, Throwable cause) {
		super(message, cause);
	}

}
