package com.lanteza.util;

/**
 * Unwraps a counter that wraps at 2^bits (e.g. the 32-bit RTP timestamp) into a long that keeps
 * counting. set() takes the raw wrapped value and moves the long by the shortest distance to it,
 * forward or back, so 0xFFFFFFF0 followed by 0x10 gives 0x100000010, and a step back across the
 * wrap point goes back below it. setAbs() sets the unwrapped value itself.
 */
public class RolloverLong
{
	private long mask = 0xffffffffL;
	private long range = 0x100000000L;
	private long value = 0;
	private boolean isSet = false;

	public RolloverLong(int bits)
	{
		// At most 62 bits keeps both range and half of it positive in a long.
		if (bits < 1 || bits > 62)
			throw new IllegalArgumentException("RolloverLong: bits out of range: " + bits);
		this.range = 1L << bits;
		this.mask = this.range - 1;
	}

	/**
	 * Takes a raw, wrapped value. The first value is taken as is.
	 */
	public void set(long raw)
	{
		raw &= mask;
		if (!isSet)
		{
			value = raw;
			isSet = true;
			return;
		}

		// Forward distance from the wrapped current value to raw, from 0 to range-1. Half the
		// range or more counts as a step back. With 32 bits, 0xFFFFFFF0 followed by 0x10 gives
		// delta 0x20.
		long delta = (raw - (value & mask)) & mask;
		if (delta >= (range >> 1))
			delta -= range;
		value += delta;
	}

	/**
	 * Sets the unwrapped value; later calls to set() extend relative to it.
	 */
	public void setAbs(long value)
	{
		this.value = value;
		this.isSet = true;
	}

	public long get()
	{
		return value;
	}
}
