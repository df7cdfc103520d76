/*
 * Each ErrorCode registers itself by its integer code in one static map when it is constructed, so
 * codes can later be looked up by number or listed through a read-only view.
 */
package cn.dradaria.framework.exception;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ErrorCode {

    static class Inner {
        static final Map<Integer, ErrorCode> ERROR_CODES = new HashMap<>();
    }

    private final int code;

    private final String message;

    public ErrorCode(int code, String message) {
        // Reusing a number fails here; for example, a second new ErrorCode(1000, ...) after
        // ERROR_SYSTEM exists throws with ERROR_BAD_PARAM.
        if (Inner.ERROR_CODES.containsKey(code)) {
            throw new TerminationRuntimeException(ErrorCodes.ERROR_BAD_PARAM,
                    "Error code is existed");
        }
        this.code = code;
        this.message = message;

        Inner.ERROR_CODES.put(code, this);
    }

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * Keeps identity comparison for plain Object arguments; the overloads below are chosen at
	 * compile time, and only when the argument's static type is one of the two exception classes.
	 */
	@Override
	public boolean equals(Object other) {
		return super.equals(other);
	}
	
	/**
	 * Matches by numeric code only, so the messages may differ.
	 */
	public boolean equals(TerminationRuntimeException other) {
		if(getCode() == other.getCode()){
			return true;
		}
		return false;
	}

	public boolean equals(TerminationException other) {
		if(getCode() == other.getCode()){
			return true;
		}
		return false;
	}
	
	public static ErrorCode getByCode(int code) {
		return Inner.ERROR_CODES.get(code);
	}
	public static Map<Integer, ErrorCode> getErrorCodes() {
		// A read-only view, not a copy, so codes registered later show through it.
		return Collections.unmodifiableMap(Inner.ERROR_CODES);
	}
}
