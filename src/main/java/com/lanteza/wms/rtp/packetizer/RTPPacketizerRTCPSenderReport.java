package com.lanteza.wms.rtp.packetizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.RTCPUtils;

import java.io.OutputStream;

/**
 * Sends an RFC 3550 sender report on the track's RTCP channel before the first packet and then
 * once per interval, tying the packet's RTP timestamp to the current wall-clock time.
 */
public class RTPPacketizerRTCPSenderReport implements IRTPPacketizerRTCPSender
{
	public static final int DEFAULT_INTERVAL = 5000;

	private int interval = DEFAULT_INTERVAL;
	/**
	 * Stays -1 until the first report, so the first call on an RTCP track always sends.
	 */
	private long lastSent = -1;

	public RTPPacketizerRTCPSenderReport(int interval)
	{
		this.interval = interval;
	}

	public int sendRTCP(OutputStream outputStream, IRTPPacketizer packetizer, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long timecode)
	{
		long curTime = System.currentTimeMillis();
		// A track without RTCP never sends, and the interval clock does not start for it.
		if (!rtpTrack.isRTCP() || (lastSent >= 0 && curTime - lastSent < interval))
			return 0;
		lastSent = curTime;
		// Converts milliseconds to RTP units: timecode 2000 at timescale 90000 gives 180000.
		long rtpTime = timecode * rtpTrack.getTimescale() / 1000;
		byte[] report = RTCPUtils.createSenderReport(rtpTrack, RTCPUtils.toNtpTime(curTime), rtpTime, packetizer.getPacketCount(), packetizer.getRTCPOctetCount());
		return rtpTrack.sendRTCPMessage(outputStream, report, 0, report.length);
	}
}
