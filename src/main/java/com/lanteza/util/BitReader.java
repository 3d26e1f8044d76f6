package com.lanteza.util;

/**
 * Reads a byte array bit by bit, most significant bit first (AAC AU headers, H.264 SPS).
 * Reading past the end throws IndexOutOfBoundsException; callers check remaining() first.
 */
public class BitReader
{
	private byte[] buf = null;
	private int bitPos = 0;
	private int bitLen = 0;

	public BitReader(byte[] buf)
	{
		this.buf = buf == null ? new byte[0] : buf;
		this.bitLen = this.buf.length * 8;
	}

	/**
	 * Returns the next bit, 0 or 1.
	 */
	public int getBit()
	{
		if (bitPos >= bitLen)
			throw new IndexOutOfBoundsException("BitReader.getBit: no bits left");
		// Takes byte bitPos/8 and shifts it so that bit bitPos%8, counted from the top, lands
		// lowest. For example, bitPos 10 reads the third most significant bit of byte 1.
		int bit = (buf[bitPos >> 3] >> (7 - (bitPos & 0x07))) & 0x01;
		bitPos++;
		return bit;
	}

	/**
	 * Returns the next bits (0 to 32) as an unsigned value, first bit most significant.
	 */
	public int getInt(int bits)
	{
		if (bits < 0 || bits > 32)
			throw new IllegalArgumentException("BitReader.getInt: bits out of range: " + bits);
		// Checked before reading, so a read that is too long throws without consuming any bits.
		if (bits > remaining())
			throw new IndexOutOfBoundsException("BitReader.getInt: " + bits + " bits wanted, " + remaining() + " left");
		int value = 0;
		for (int i = 0; i < bits; i++)
			value = (value << 1) | getBit();
		return value;
	}

	/**
	 * Returns the next bits (1 to 32) as a two's complement signed value; e.g. the 3 bits 111
	 * give -1.
	 */
	public int getIntSigned(int bits)
	{
		int value = getInt(bits);
		// At 32 bits the int is already two's complement. Otherwise a set top bit fills the higher
		// bits: 111 is 7, and 7 | -8 is -1.
		if (bits > 0 && bits < 32 && ((value >> (bits - 1)) & 0x01) == 1)
			value |= -(1 << bits);
		return value;
	}

	/**
	 * Bits consumed so far.
	 */
	public int count()
	{
		return bitPos;
	}

	/**
	 * Bits left to read.
	 */
	public int remaining()
	{
		return bitLen - bitPos;
	}
}
