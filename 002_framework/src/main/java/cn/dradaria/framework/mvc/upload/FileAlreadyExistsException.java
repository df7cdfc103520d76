/*
 * A checked exception that carries only a message and no cause.
 */
package cn.dradaria.framework.mvc.upload;

public class FileAlreadyExistsException extends Exception {

    private static final long serialVersionUID = 1L;

    public FileAlreadyExistsException(String message) {
        super(message);
    }
}
