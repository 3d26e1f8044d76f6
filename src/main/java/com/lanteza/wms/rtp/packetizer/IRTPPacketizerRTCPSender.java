package com.lanteza.wms.rtp.packetizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

/**
 * Sends the RTCP of a packetizer's track; returns the bytes sent.
 */
public interface IRTPPacketizerRTCPSender
{
	/**
	 * Called with the packet's timecode in milliseconds. An implementation may send nothing and
	 * return 0.
	 */
	public int sendRTCP(OutputStream outputStream, IRTPPacketizer packetizer, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long timecode);
}
