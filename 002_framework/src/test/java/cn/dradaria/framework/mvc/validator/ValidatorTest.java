/*
 * Tests Validator's static format checks on sample strings and its bean validation of Form, whose
 * constraints sit on getters. name must be non-null in the default group, and code may hold at
 * most 3 characters only when the Strict group is requested. A failure must surface as a
 * TerminationException with ERROR_BAD_PARAM and a message that begins with the failing property's
 * name.
 */
package cn.dradaria.framework.mvc.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.dradaria.framework.exception.ErrorCodes;
import cn.dradaria.framework.exception.TerminationException;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import org.junit.Test;

public class ValidatorTest {

	/**
	 * A marker group: the Size limit on code is checked only when this interface is passed to
	 * validate.
	 */
	public interface Strict {
	}

	public static class Form {

		private String name;

		private String code;

		@NotNull
		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		@Size(max = 3, groups = Strict.class)
		public String getCode() {
			return code;
		}

		public void setCode(String code) {
			this.code = code;
		}

	}

	@Test
	public void formatChecks() {
		assertTrue(Validator.isEmailFormat("li.lei@mail.example.com"));
		assertFalse(Validator.isEmailFormat("li.lei@example"));
		assertFalse(Validator.isEmailFormat(""));
		// Eleven digits with an accepted prefix pass; the 128 prefix, ten digits and a comma in
		// place of a digit are refused.
		assertTrue(Validator.isMobileFormat("13812345678"));
		assertFalse(Validator.isMobileFormat("12812345678"));
		assertFalse(Validator.isMobileFormat("1381234567"));
		assertTrue(Validator.isMobileFormat("14712345678"));
		assertFalse(Validator.isMobileFormat("14,12345678"));
		assertTrue(Validator.isNumber("2024"));
		assertFalse(Validator.isNumber("20a4"));
		assertFalse(Validator.isNumber(""));
		assertTrue(Validator.isIP("192.168.0.255"));
		// 256 is outside the 0 to 255 range of an address part, and three parts are too few.
		assertFalse(Validator.isIP("192.168.0.256"));
		assertFalse(Validator.isIP("192.168.0"));
	}

	@Test
	public void validateNamesTheFailingProperty() throws Exception {
		Form form = new Form();
		form.setName("n");
		form.setCode("abcd");
		// With no groups given, "abcd" passes, since its Size limit belongs to Strict only.
		Validator.validate(form);
		assertFails(form, "code", Strict.class);
		form.setName(null);
		// Without groups, the null name fails the NotNull check.
		assertFails(form, "name");
	}

	/**
	 * With no groups given, validate receives an empty array.
	 */
	private static void assertFails(Form form, String property, Class<?>... groups) {
		try {
			Validator.validate(form, groups);
			fail(property);
		} catch (TerminationException e) {
			assertEquals(ErrorCodes.ERROR_BAD_PARAM.getCode(), e.getCode());
			assertTrue(e.getMessage(), e.getMessage().startsWith(property));
		}
	}

}
