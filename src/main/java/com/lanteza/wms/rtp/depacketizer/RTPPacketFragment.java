/*
 * Points at a slice of a shared byte array; the array is kept by reference, not copied, and
 * setOffset and setLen can narrow the slice afterwards.
 */
package com.lanteza.wms.rtp.depacketizer;

/**
 * A slice of a buffer: offset and length.
 */
public class RTPPacketFragment
{
	private byte[] buffer = null;
	private int offset = 0;
	private int len = 0;

	public RTPPacketFragment(byte[] buffer, int offset, int len)
	{
		this.buffer = buffer;
		this.offset = offset;
		this.len = len;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public int getOffset()
	{
		return offset;
	}

	public void setOffset(int offset)
	{
		this.offset = offset;
	}

	public int getLen()
	{
		return len;
	}

	public void setLen(int len)
	{
		this.len = len;
	}
}
