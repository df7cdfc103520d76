/*
 * Pins down the byte layouts that Bytes reads and writes, the range checks on its unsigned
 * setters, bit addressing through a Bytes wrapper, and the socket address encoding. Each test
 * fills a small array and compares it byte by byte, so the offsets and byte orders below are the
 * ones callers depend on.
 */
package cn.dradaria.framework.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;

import org.junit.Test;

public class BytesTest {

	@Test
	public void byteOrdersAreTheOnesTheCommentsState() {
		byte[] b = new byte[4];
		// fill with an int writes little-endian, so 0x01020304 lands as 4, 3, 2, 1, while getBytes
		// returns the big-endian 1, 2, 3, 4.
		Bytes.fill(b, 0, 0x01020304);
		assertArrayEquals(new byte[] {4, 3, 2, 1}, b);
		assertEquals(0x01020304, Bytes.getInt(b));
		assertArrayEquals(new byte[] {1, 2, 3, 4}, Bytes.getBytes(0x01020304));
		// The unsigned getters read big-endian and widen, so a leading 0xFF byte gives a positive
		// long rather than a negative int.
		assertEquals(0xFF020304L, Bytes.getUnsignedInt(new byte[] {-1, 2, 3, 4}, 0));
		// -2 is 0xFFFE, so little-endian at offset 1 it puts -2 in b[1] and -1 in b[2], leaving
		// b[0] and b[3] as they were.
		Bytes.fill(b, 1, (short) -2);
		assertArrayEquals(new byte[] {4, -2, -1, 1}, b);
		assertEquals(-2, Bytes.getShort(b, 1));
		// 8080 is 0x1F90, written big-endian over b[0] and b[1].
		Bytes.setUnsignedShort(b, 0, 8080);
		assertArrayEquals(new byte[] {0x1F, (byte) 0x90, -1, 1}, b);
		assertEquals(8080, Bytes.getUnsignedShort(b, 0));
		assertArrayEquals(new byte[] {-1, 1}, Bytes.deleteHead(b, 2));
	}

	@Test
	public void unsignedSettersRefuseValuesOutOfRange() {
		byte[] b = new byte[4];
		Bytes.setUnsignedChar(b, 0, 255);
		assertEquals(255, Bytes.getUnsignedChar(b, 0));
		for (Runnable r : new Runnable[] {() -> Bytes.setUnsignedChar(b, 1, 256),
				() -> Bytes.setUnsignedChar(b, 1, -1), () -> Bytes.setUnsignedShort(b, 1, 0x10000),
				() -> Bytes.setUnsignedShort(b, 1, -1), () -> Bytes.setUnsignedInt(b, 0, Bytes.MAXUNSIGNEDINT + 1)}) {
			try {
				r.run();
				// fail throws an AssertionError, which the catch below does not take, so a setter
				// that accepts the value fails the test.
				fail();
			} catch (IllegalArgumentException e) {
			}
		}
		// Only the accepted 255 changed the array, so every refused call, including the four-byte
		// one at offset 0, wrote nothing before throwing.
		assertArrayEquals(new byte[] {-1, 0, 0, 0}, b);
	}

	@Test
	public void aBitIsSetAndClearedLeavingTheOthers() {
		byte[] b = {0, (byte) 0xFF};
		Bytes bits = new Bytes(b);
		// Bits count from the most significant bit of b[0]: bit 2 is 0x20 there, bit 8 is the top
		// bit of b[1] and bit 15 its lowest. The wrapper writes into b itself.
		bits.at(2).set(true);
		bits.at(8).set(false);
		assertArrayEquals(new byte[] {0x20, 0x7F}, b);
		assertTrue(bits.at(2).is() && bits.at(15).is());
		assertFalse(bits.at(3).is() || bits.at(8).is());
	}

	@Test
	public void socketAddressesRoundTripForIpv4AndIpv6() throws Exception {
		byte[] b = new byte[21];
		InetSocketAddress v4 = new InetSocketAddress(InetAddress.getByName("10.1.2.3"), 8080);
		Bytes.fill(b, 1, v4);
		// At the offset come a family byte (2 for IPv4), a zero byte, the port big-endian (0x1F90
		// = 8080) and the four address bytes. b[0] stays untouched.
		assertArrayEquals(new byte[] {0, 2, 0, 0x1F, (byte) 0x90, 10, 1, 2, 3}, Arrays.copyOf(b, 9));
		assertEquals(v4, Bytes.getSocketAddress(b, 1));
		InetSocketAddress v6 = new InetSocketAddress(InetAddress.getByName("fe80::1"), 443);
		Bytes.fill(b, 1, v6);
		assertEquals(Bytes.AF_INET6, b[1]);
		assertEquals(v6, Bytes.getSocketAddress(b, 1));
		// An unknown family byte such as 7 makes getSocketAddress throw with the message "bad
		// family".
		b[1] = 7;
		try {
			Bytes.getSocketAddress(b, 1);
			fail();
		} catch (RuntimeException e) {
			assertEquals("bad family", e.getMessage());
		}
	}
}
