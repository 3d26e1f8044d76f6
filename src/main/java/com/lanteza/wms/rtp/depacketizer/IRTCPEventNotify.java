package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.rtp.model.RTPTrack;

/**
 * Listener of the RTCP sender reports a track receives.
 */
public interface IRTCPEventNotify
{
	/**
	 * The provider may be null; RTCPEventHandlerGeneric then logs -1 for the timecode.
	 */
	public void setTimecodeProvider(IRTPTimecodeProvider timecodeProvider);

	/**
	 * A sender report: its NTP time (in milliseconds since 1970) and RTP timestamp.
	 */
	public void onSenderReport(RTCPHandler rtcpHandler, RTPTrack rtpTrack, long ntpTime, long rtpTimestamp);
}
