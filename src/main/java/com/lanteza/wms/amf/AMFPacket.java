package com.lanteza.wms.amf;

/**
 * One message: its type (8 audio, 9 video, 18 data, 20 command...), timecode and payload.
 */
public class AMFPacket
{
	private int type = 0;
	private long timecode = 0;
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

	public byte[] getData()
	{
		return data;
	}

	public void setDataBuffer(byte[] data)
	{
		this.data = data;
	}

	public int getSize()
	{
		return data == null ? 0 : data.length;
	}
}
