package com.lanteza.wms.rtp.model;

/**
 * What a packetizer puts into a DESCRIBE: its SDP lines, payload type, timescale and channels.
 */
public class RTPDescribeInfo
{
	/**
	 * Defaults are an empty SDP string and zero for every number until a packetizer sets them.
	 */
	private String sdpStr = "";
	private int sdpTypeId = 0;
	private int timescale = 0;
	private int channels = 0;

	public String getSDPStr()
	{
		return sdpStr;
	}

	public void setSDPStr(String sdpStr)
	{
		this.sdpStr = sdpStr;
	}

	public int getSDPTypeId()
	{
		return sdpTypeId;
	}

	public void setSDPTypeId(int sdpTypeId)
	{
		this.sdpTypeId = sdpTypeId;
	}

	public int getTimescale()
	{
		return timescale;
	}

	public void setTimescale(int timescale)
	{
		this.timescale = timescale;
	}

	public int getChannels()
	{
		return channels;
	}

	public void setChannels(int channels)
	{
		this.channels = channels;
	}
}
