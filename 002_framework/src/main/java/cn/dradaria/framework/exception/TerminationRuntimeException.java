/*
 * Unchecked counterpart of TerminationException that keeps an integer code beside the message. The
 * code is taken from an ErrorCode or given directly, and falls back to ERROR_SYSTEM's 1000 when
 * only a message, or a message and cause, is passed. ErrorCode's constructor throws this with
 * ERROR_BAD_PARAM on a duplicate number.
 */
package cn.dradaria.framework.exception;

public class TerminationRuntimeException extends RuntimeException {

	private static final long serialVersionUID = -1968593380589020841L;

	/**
	 * Read by ErrorCode.equals(TerminationRuntimeException) to match this exception against a
	 * code.
	 */
	final private int code;

	public TerminationRuntimeException(int code, String message) {
		super(message);
		this.code = code;
	}

	public TerminationRuntimeException(int code, String message, Throwable e) {
		super(message, e);
		this.code = code;
	}

	public TerminationRuntimeException(String message) {
		this(ErrorCodes.ERROR_SYSTEM.getCode(), message);
	}

	public TerminationRuntimeException(String message, Throwable e) {
		this(ErrorCodes.ERROR_SYSTEM.getCode(), message, e);
	}

	public TerminationRuntimeException(ErrorCode errorCode) {
		this(errorCode.getCode(), errorCode.getMessage());
	}

	public TerminationRuntimeException(ErrorCode errorCode, Throwable e) {
		this(errorCode.getCode(), errorCode.getMessage(), e);
	}

	public TerminationRuntimeException(ErrorCode errorCode, String message) {

		this(errorCode.getCode(), message);
	}

	public TerminationRuntimeException(ErrorCode errorCode, String message,
			Throwable e) {

		this(errorCode.getCode(), message, e);
	}

	public int getCode() {
		return code;
	}
}
