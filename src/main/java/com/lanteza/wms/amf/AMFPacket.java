package com.lanteza.wms.amf;

/**
 * One message: its type (8 audio, 9 video, 18 data, 20 command...), timecodes, payload and
 * sequence number. The timecode is relative (the time since the previous message of its kind);
 * the absolute timecode is the stream time.
 */
public class AMFPacket
{
	private int type = 0;
	private long timecode = 0;
	private long absTimecode = 0;
	private long seq = 0;
	private byte[] data = null;

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getAbsTimecode()
	{
		return absTimecode;
	}

	public void setAbsTimecode(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}

	public long getSeq()
	{
		return seq;
	}

	public void setSeq(long seq)
	{
		this.seq = seq;
	}

	public byte[] getData()
	{
		return data;
	}

	public void setDataBuffer(byte[] data)
	{
		// The array is stored, not copied, so later changes to it show in the packet.
		this.data = data;
	}

	public int getSize()
	{
		return data == null ? 0 : data.length;
	}

	public int getFirstByte()
	{
		// Masked to 0-255. Empty data also gives 0, the same as a real zero byte.
		return getSize() > 0 ? data[0] & 0xff : 0;
	}

	public int getSecondByte()
	{
		return getSize() > 1 ? data[1] & 0xff : 0;
	}
}
