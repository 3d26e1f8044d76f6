/*
 * Packs integers into byte arrays and reads them back, most significant byte first unless the
 * five-argument longToByteArray asks for little-endian, and converts bytes to and from lowercase
 * hex. The int forms delegate to the long forms, so one loop does the work in each direction.
 */
package com.lanteza.util;

/**
 * Big-endian packing of integers into byte arrays, and hex strings.
 */
public class BufferUtils
{
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	public static int byteArrayToInt(byte[] buf, int offset, int len)
	{
		// The cast keeps the low 32 bits, so the four bytes ff ff ff ff give -1.
		return (int)byteArrayToLong(buf, offset, len);
	}

	public static long byteArrayToLong(byte[] buf)
	{
		return byteArrayToLong(buf, 0, buf.length);
	}

	public static long byteArrayToLong(byte[] buf, int offset, int len)
	{
		long value = 0;
		for (int i = 0; i < len; i++)
			value = (value << 8) | (buf[offset + i] & 0xff);
		return value;
	}

	public static void intToByteArray(int value, byte[] buf, int offset, int len)
	{
		// Masking to unsigned keeps a negative int from filling extra leading bytes: -1 with len 8
		// gives 00 00 00 00 ff ff ff ff.
		longToByteArray(value & 0xffffffffL, buf, offset, len);
	}

	public static void longToByteArray(long value, byte[] buf, int offset, int len)
	{
		longToByteArray(value, buf, offset, len, false);
	}

	public static void longToByteArray(long value, byte[] buf, int offset, int len, boolean littleEndian)
	{
		for (int i = 0; i < len; i++)
		{
			int shift = 8 * (littleEndian ? i : (len - 1 - i));
			// Java shifts a long by only the low six bits of the count, so bytes beyond the eighth
			// are written as 0 explicitly.
			buf[offset + i] = (byte)(shift >= 64 ? 0 : (value >>> shift) & 0xff);
		}
	}

	public static byte[] longToByteArray(long value)
	{
		byte[] buf = new byte[8];
		longToByteArray(value, buf, 0, 8);
		return buf;
	}

	public static String encodeHexString(byte[] buf)
	{
		char[] ret = new char[buf.length * 2];
		for (int i = 0; i < buf.length; i++)
		{
			ret[i * 2] = HEX[(buf[i] >> 4) & 0x0f];
			ret[i * 2 + 1] = HEX[buf[i] & 0x0f];
		}
		return new String(ret);
	}

	public static byte[] decodeHexString(String str)
	{
		// An odd last character is ignored.
		byte[] ret = new byte[str.length() / 2];
		for (int i = 0; i < ret.length; i++)
			ret[i] = (byte)Integer.parseInt(str.substring(i * 2, i * 2 + 2), 16);
		return ret;
	}
}
