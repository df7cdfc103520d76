/*
 * A checked exception that wraps a cause.
 */
package cn.dradaria.framework.mvc.upload;

public class UploadException extends Exception {

    private static final long serialVersionUID = 1L;

    public UploadException(Throwable cause) {
        super(cause);
    }
}
