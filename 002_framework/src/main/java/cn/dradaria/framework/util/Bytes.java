/*
 * Packs and unpacks binary fields in byte arrays. An instance wraps one array, and at(index) hands
 * out Bit views that read or change single bits of it in place. The static helpers read and write
 * ints, shorts and unsigned values at an offset, in mixed byte orders. getInt, getShort and the
 * int and short fill overloads are little-endian, while getBytes, getUnsignedInt, getUnsignedShort
 * and setUnsignedShort are big-endian. Socket addresses use a layout of family, then port, then
 * raw address bytes, which fill(InetSocketAddress) writes and getSocketAddress reads.
 */
package cn.dradaria.framework.util;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

public class Bytes {

  /**
   * A live view of one bit: index picks the byte and mask the bit inside it, and both methods work
   * on the shared array.
   */
  public class Bit {
    private byte[] bytes;
    private int index;
    private short mask;

    public Bit(byte[] bytes, int index, short mask) {
      this.bytes = bytes;
      this.index = index;
      this.mask = mask;
    }

    /**
     * Returns this so calls can chain. Setting ORs the mask in, and clearing computes ~(~value |
     * mask), which equals value & ~mask and stays within 0..255. For example, 0xB5 with mask 0x04
     * gives 0xB1.
     */
    public Bit set(boolean is) {
      short value = getUnsignedChar(bytes, index);
      if (is) {
        setUnsignedChar(bytes, index, value | mask);
      } else {
        // clear the masked bit
        setUnsignedChar(bytes, index, ~(~value | mask));
      }
      return this;
    }

    public boolean is() {
      if (((bytes[index] & 0xff) & mask) != 0) {
        return true;
      } else {
        return false;
      }
    }

  }

  /**
   * Keeps the given array itself, so bits changed through at() land in the caller's array.
   */
  public Bytes(byte[] bytes) {
    this.bytes = bytes;
  }

  /**
   * Wraps the byte in a new one-element array, so only indexes 0 to 7 reach a real byte through
   * at().
   */
  public Bytes(byte abyte) {
    this.bytes = new byte[] {abyte,};
  }

  private byte[] bytes;
  /**
   * Masks are named by bit position counting from the most significant, so BIT0 is 0x80 and BIT7
   * is 0x01.
   */
  private static final short BIT7 = 0x01;
  private static final short BIT6 = 0x02;
  private static final short BIT5 = 0x04;
  private static final short BIT4 = 0x08;
  private static final short BIT3 = 0x10;
  private static final short BIT2 = 0x20;
  private static final short BIT1 = 0x40;
  private static final short BIT0 = 0x80;

  // bit 0 is the most significant bit of the first byte
  public Bit at(int index) {
    // index / 8 picks the byte and index % 8 picks the mask; for example, index 10 gives byte 1
    // with mask 0x20.
    switch (index % 8) {
      case 0: {
        return new Bit(bytes, index / 8, BIT0);
      }
      case 1: {
        return new Bit(bytes, index / 8, BIT1);
      }
      case 2: {
        return new Bit(bytes, index / 8, BIT2);
      }
      case 3: {
        return new Bit(bytes, index / 8, BIT3);
      }
      case 4: {
        return new Bit(bytes, index / 8, BIT4);
      }
      case 5: {
        return new Bit(bytes, index / 8, BIT5);
      }
      case 6: {
        return new Bit(bytes, index / 8, BIT6);
      }
      default: {
        return new Bit(bytes, index / 8, BIT7);
      }
    }
  }

  /**
   * Big-endian: 0x01020304 becomes {1, 2, 3, 4}.
   */
  public static byte[] getBytes(int value) {
    byte[] bytes = new byte[Integer.BYTES];
    bytes[0] = (byte) ((value >> 3 * 8) & 0xFF);
    bytes[1] = (byte) ((value >> 2 * 8) & 0xFF);
    bytes[2] = (byte) ((value >> 1 * 8) & 0xFF);
    bytes[3] = (byte) (value & 0xFF);
    return bytes;
  }

  public static int getInt(final byte[] bytes) {
    return getInt(bytes, 0);
  }

  /**
   * Little-endian, with the byte at offset least significant: {1, 2, 3, 4} reads as 0x04030201,
   * the order fill(int) writes. The compound += narrows each long term back to int, so a top byte
   * of 0x80 or more gives a negative result.
   */
  public static int getInt(final byte[] bytes, int offset) {
    int value = 0;
    for (int i = 0; i < Integer.BYTES; i++) {
      value += ((long) bytes[i + offset] & 0xffL) << (8 * i);
    }
    return value;
  }

  public static int getIntJava(final byte[] bytes) {
    return getIntJava(bytes, 0);
  }

  /**
   * Same little-endian reading as getInt.
   */
  public static int getIntJava(final byte[] bytes, int offset) {
    int value = 0;
    for (int i = 0; i < Integer.BYTES; i++) {
      value += ((long) bytes[i + offset] & 0xffL) << (8 * i);
    }
    return value;
  }

  /**
   * Big-endian read of four bytes as a long in 0..4294967295; for example, {0xFF, 0, 0, 1} gives
   * 4278190081.
   */
  public static long getUnsignedInt(byte bytes[], int offset) {
    return (((long) (bytes[0 + offset] & 0xff)) << 24)
            + (((long) (bytes[1 + offset] & 0xff)) << 16)
            + (((long) (bytes[2 + offset] & 0xff)) << 8) + (bytes[3 + offset] & 0xff);
  }

  static public final long MAXUNSIGNEDINT = (1l << 32) - 1;

  /**
   * Writes the low 32 bits little-endian through fill(int), so 4294967295 becomes four 0xFF bytes;
   * values above MAXUNSIGNEDINT throw.
   */
  public static void setUnsignedInt(byte bytes[], int offset, long value) {
    if (value > MAXUNSIGNEDINT) {
      throw new IllegalArgumentException("unsigned int out of range");
    }
    fill(bytes, offset, (int) value);
  }

  public static short getUnsignedChar(final byte[] bytes, int offset) {
    return (short) (bytes[offset] & 0xff);
  }

  /**
   * Little-endian, with the low byte at offset and the high byte at offset + 1. The high byte is
   * sign-extended, so {0x00, 0x80} gives -32768.
   */
  public static short getShort(byte bytes[], int offset) {
    return (short) ((bytes[offset + 1] << 8) | (bytes[offset] & 0xff));
  }

  /**
   * Big-endian, unlike getShort: {0x1F, 0x90} gives 8080.
   */
  public static int getUnsignedShort(byte bytes[], int offset) {
    int ch1 = bytes[offset] & 0xff;
    int ch2 = bytes[offset + 1] & 0xff;
    return (ch1 << 8) + (ch2 << 0);
  }

  public static final short AF_INET = 0x02;
  public static final short AF_INET6 = 23;
  public static final int IP6LENGTH = 16;

  /**
   * Copies the 16 bytes from offset, so the array must hold at least offset + 16 bytes.
   */
  public static Inet6Address getIp6(byte[] bytes, int offset) throws UnknownHostException {
    return (Inet6Address) InetAddress
            .getByAddress(Arrays.copyOfRange(bytes, offset, offset + IP6LENGTH));
  }

  /**
   * Reads a little-endian family at offset, a big-endian port at offset + 2, and the address from
   * offset + 4. It takes 4 address bytes for AF_INET and 16 for AF_INET6, and any other family
   * throws.
   */
  public static InetSocketAddress getSocketAddress(byte[] bytes, int offset)
          throws UnknownHostException {
    short family = getShort(bytes, offset);
    if (family != AF_INET && family != AF_INET6) {
      throw new RuntimeException("bad family");
    }
    InetAddress ip =null;
    if(family == AF_INET){
        ip = InetAddress.getByAddress(Arrays.copyOfRange(bytes, offset + 4, offset + 4 + 4));
    }else {
        ip = InetAddress.getByAddress(Arrays.copyOfRange(bytes, offset + 4, offset + 4 + IP6LENGTH));
    }
    return new InetSocketAddress(ip, getUnsignedShort(bytes, offset + 2));
  }

  public static void setUnsignedChar(byte bytes[], int offset, int value) {
    if (value < 0 || value > 0xFF) {
      throw new IllegalArgumentException("value out of unsigned char range");
    }
    // Subtracting 256 from 128..255 keeps the same low eight bits; for example, 200 is stored as
    // -56.
    bytes[offset] = (byte) (value > 127 ? value - 256 : value);
  }

  public static void setUnsignedChar(byte bytes[], int offset, short value) {
    if (value < 0 || value > 0xFF) {
      throw new IllegalArgumentException("value out of unsigned char range");
    }
    bytes[offset] = (byte) (value > 127 ? value - 256 : value);
  }

  public static void fill(byte bytes[], int offset, byte value) {
    bytes[offset] = value;
  }

  public static void fill(byte bytes[], int offset, short value) {
    // Little-endian, matching getShort: AF_INET (2) is written as {0x02, 0x00}.
    bytes[offset + 1] = (byte) (value >> 8);// Vh
    bytes[offset] = (byte) (value >> 0);// Vl
  }

  /**
   * Little-endian, matching getInt: 0x01020304 is written as {4, 3, 2, 1}.
   */
  public static void fill(byte bytes[], int offset, int value) {
    for (int i = 0; i < Integer.BYTES; i++) {
      bytes[offset + i] = (byte) ((value >> i * 8) & 0xff);
    }
  }

  /**
   * Copies all of fillContents, so bytes needs room from offset for its full length.
   */
  public static void fill(byte bytes[], int offset, byte fillContents[]) {
    System.arraycopy(fillContents, 0, bytes, offset, fillContents.length);
  }

  public static void fill(byte bytes[], int offset, byte fillContents[], int from, int length) {
    System.arraycopy(fillContents, from, bytes, offset, length);
  }

  /**
   * Writes 8 bytes for an IPv4 address and 20 for IPv6. An unresolved address gives a null
   * getAddress(), which is tagged AF_INET6, and the last call then throws NullPointerException.
   */
  public static void fill(byte bytes[], int offset, InetSocketAddress assignIp) {
    short family =
            (assignIp.getAddress() instanceof Inet4Address) ? AF_INET : AF_INET6;
    fill(bytes, offset, family);
    setUnsignedShort(bytes, offset + 2, assignIp.getPort());
    fill(bytes, offset + 4, assignIp.getAddress().getAddress());
  }

  /**
   * Writes only the 16 raw address bytes, with no family or port.
   */
  public static void fill(byte bytes[], int offset, Inet6Address assignIp) {
    fill(bytes, offset, assignIp.getAddress());
  }

  /**
   * Big-endian, matching getUnsignedShort: 8080 becomes {0x1F, 0x90}, and values outside 0..65535
   * throw.
   */
  public static void setUnsignedShort(byte bytes[], int offset, int value) {
    if (value < 0 || value > 0xFFFF) {
      throw new IllegalArgumentException("value out of unsigned short range");
    }
    bytes[offset] = (byte) (value >> 8);
    bytes[offset + 1] = (byte) (value & 0xFF);
  }

  /**
   * Returns a new array without the first head bytes; for example, 10 bytes with head 4 leaves the
   * 6 bytes from index 4. A head equal to the length gives an empty array, and a larger head
   * throws NegativeArraySizeException.
   */
  public static byte[] deleteHead(byte[] bytes, int head) {
    byte[] retBytes = new byte[bytes.length - head];
    System.arraycopy(bytes, head, retBytes, 0, bytes.length - head);
    return retBytes;
  }

}
