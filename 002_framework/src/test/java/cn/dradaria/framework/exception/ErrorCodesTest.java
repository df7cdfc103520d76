/*
 * Checks the error code registry. getErrorCodes gathers ErrorCode constants by field name from
 * ErrorCodes and its subclasses, codes must be unique by number, and both termination exceptions
 * carry a code and a message.
 */
package cn.dradaria.framework.exception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Map;

import org.junit.Test;

public class ErrorCodesTest {

	/** A subclass under cn.dradaria that the scan must find. */
	public static class MoreCodes extends ErrorCodes {
		/**
		 * This constant is created when MoreCodes initializes, and 61801 must not clash with any
		 * other registered code.
		 */
		public static final ErrorCode ERROR_SCAN_TEST = new ErrorCode(61801, "scan test");
	}

	@Test
	public void getErrorCodesCollectsTheCodesOfErrorCodesAndItsSubclasses() {
		Map<String, ErrorCode> codes = ErrorCodes.getErrorCodes();
		assertSame(ErrorCodes.ERROR_BAD_SIGN, codes.get("ERROR_BAD_SIGN"));
		assertSame(MoreCodes.ERROR_SCAN_TEST, codes.get("ERROR_SCAN_TEST"));
		assertSame(MoreCodes.ERROR_SCAN_TEST, ErrorCode.getByCode(61801));
	}

	@Test
	public void aSecondCodeWithTheSameNumberIsRefused() {
		try {
			// 1000 is already taken, so a TerminationRuntimeException that equals ERROR_BAD_PARAM
			// is expected, and the registered code stays in place.
			new ErrorCode(ErrorCodes.ERROR_SYSTEM.getCode(), "again");
			fail();
		} catch (TerminationRuntimeException e) {
			assertTrue(ErrorCodes.ERROR_BAD_PARAM.equals(e));
		}
		assertSame(ErrorCodes.ERROR_SYSTEM, ErrorCode.getByCode(1000));
	}

	@Test
	public void terminationExceptionsCarryTheirCodeAndMessage() {
		TerminationException checked = new TerminationException(ErrorCodes.ERROR_BAD_TIME, "late");
		assertEquals(1002, checked.getCode());
		assertEquals("late", checked.getMessage());
		TerminationRuntimeException unchecked = new TerminationRuntimeException(ErrorCodes.ERROR_BAD_SIGN);
		assertEquals(1003, unchecked.getCode());
		assertEquals(ErrorCodes.ERROR_BAD_SIGN.getMessage(), unchecked.getMessage());
		// without an ErrorCode the code is ERROR_SYSTEM's
		assertEquals(1000, new TerminationException("plain").getCode());
	}
}
