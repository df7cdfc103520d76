/*
 * Checks EnumValue.valueOf: an enum that implements EnumValue is matched on getValue(), any other
 * enum on its ordinal, and a value with no match gives null.
 */
package cn.dradaria.framework.common;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class EnumValueTest {

	enum Level implements EnumValue {
		/**
		 * Values 10 and 20 are not the ordinals 0 and 1, so the two kinds of lookup cannot be
		 * confused.
		 */
		LOW(10), HIGH(20);

		private final int value;

		Level(int value) {
			this.value = value;
		}

		@Override
		public int getValue() {
			return value;
		}
	}

	enum Plain {
		A, B
	}

	@Test
	public void valueOfFindsTheConstantByGetValue() {
		assertSame(Level.HIGH, EnumValue.valueOf(Level.class, 20));
	}

	@Test
	public void plainEnumsGoByOrdinalAndUnknownValuesGiveNull() {
		assertSame(Plain.B, EnumValue.valueOf(Plain.class, 1));
		assertNull(EnumValue.valueOf(Plain.class, 2));
		// an EnumValue enum is not looked up by its ordinal
		assertNull(EnumValue.valueOf(Level.class, 1));
	}
}
