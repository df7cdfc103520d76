/*
 * Checked exception that carries an integer error code beside its message. Constructors that take
 * an ErrorCode copy its number, and also its message unless one is passed. The message-only form
 * uses ERROR_SYSTEM's code, 1000.
 */
package cn.dradaria.framework.exception;

/**
 * 非运行时异常
 * 
 */
public class TerminationException extends Exception {

	private static final long serialVersionUID = 8253797817468720407L;

	/**
	 * Set by every constructor; ErrorCode.equals(TerminationException) compares against it.
	 */
	final private int code;

	public TerminationException(int code, String message) {
		super(message);
		this.code = code;
	}

	public TerminationException(int code, String message, Throwable e) {
		super(message, e);
		this.code = code;
	}

	public TerminationException(String message) {
		this(ErrorCodes.ERROR_SYSTEM.getCode(), message);
	}

	public TerminationException(ErrorCode errorCode) {
		this(errorCode.getCode(), errorCode.getMessage());
	}

	public TerminationException(ErrorCode errorCode, Throwable e) {
		this(errorCode.getCode(), errorCode.getMessage(), e);
	}

	public TerminationException(ErrorCode errorCode, String message) {

		this(errorCode.getCode(), message);
	}

	public TerminationException(ErrorCode errorCode, String message,
			Throwable e) {

		this(errorCode.getCode(), message, e);
	}

	public int getCode() {
		return code;
	}
}
