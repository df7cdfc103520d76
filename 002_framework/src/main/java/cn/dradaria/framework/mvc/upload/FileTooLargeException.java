/*
 * A checked exception that carries only a message and no cause.
 */
package cn.dradaria.framework.mvc.upload;

public class FileTooLargeException extends Exception {

    private static final long serialVersionUID = 1L;

    public FileTooLargeException(String message) {
        super(message);
    }
}
