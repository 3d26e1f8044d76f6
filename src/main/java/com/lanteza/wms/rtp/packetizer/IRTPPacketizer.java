package com.lanteza.wms.rtp.packetizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

/**
 * Turns the packets of a live stream into RTP packets of one track, and describes them in SDP.
 */
public interface IRTPPacketizer
{
	public void init(IApplicationInstance appInstance, RTPSession rtpSession);

	public void setRTPWrapped(boolean isRTPWrapped);

	/**
	 * Learns the stream's codecs from a packet of it (audio or video) and its metadata.
	 */
	public void extractStreamInfo(RTPTrack rtpTrack, AMFPacket amfPacket, AMFPacket amfPacketMetaData);

	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket dataPacket, AMFPacket codecConfigPacket, int index, int timescale);

	/**
	 * Packetizes one packet at timecode (milliseconds); returns the bytes sent.
	 */
	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long timecode);

	/**
	 * Sends what is held back; returns the bytes sent.
	 */
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack);

	/**
	 * getPacketCount and getRTCPOctetCount fill the packet and octet counts of each RTCP sender
	 * report.
	 */
	public long getPacketCount();

	public long getRTCPOctetCount();

	public int getNextSequence();
}
