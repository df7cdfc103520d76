/*
 * A checked exception that wraps a cause.
 */
package cn.dradaria.framework.mvc.upload;

public class FileSliceException extends Exception {

    private static final long serialVersionUID = 1L;

    public FileSliceException(Throwable cause) {
        super(cause);
    }
}
