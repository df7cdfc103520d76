/*
 * A checked exception that carries only a message and no cause.
 */
package cn.dradaria.framework.mvc.upload;

public class IllegalRequestException extends Exception {

    private static final long serialVersionUID = 1L;

    public IllegalRequestException(String message) {
        super(message);
    }
}
