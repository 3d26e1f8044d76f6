package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

/**
 * Turns the RTP and RTCP packets of a publishing track into packets of its live stream.
 */
public interface IRTPDePacketizer
{
	public void setProperties(WMSProperties properties);

	public WMSProperties getProperties();

	/**
	 * The factory calls setProperties before init, so init can read the properties.
	 */
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem);

	public boolean canHandle(RTPTrack rtpTrack);

	public void startup(RTPTrack rtpTrack);

	public void shutdown(RTPTrack rtpTrack);

	/**
	 * The packet is buf[off, off + len); for RTP it starts at the fixed header.
	 */
	public void handleRTPPacket(SocketAddress address, RTPTrack rtpTrack, byte[] buf, int off, int len);

	public void handleRTCPPacket(SocketAddress address, RTPTrack rtpTrack, byte[] buf, int off, int len);
}
