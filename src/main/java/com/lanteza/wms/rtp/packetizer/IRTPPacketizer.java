package com.lanteza.wms.rtp.packetizer;

public interface IRTPPacketizer
{
	public void setRTPWrapped(boolean isRTPWrapped);
}
