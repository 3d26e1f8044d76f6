package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPTrack;

/**
 * The default RTCP listener: when the stream asks to resync audio and video on sender reports,
 * each later report moves the track's time sync to it.
 */
public class RTCPEventHandlerGeneric implements IRTCPEventNotify
{
	private IRTPTimecodeProvider timecodeProvider = null;

	public void setTimecodeProvider(IRTPTimecodeProvider timecodeProvider)
	{
		this.timecodeProvider = timecodeProvider;
	}

	public void onSenderReport(RTCPHandler rtcpHandler, RTPTrack rtpTrack, long ntpTime, long rtpTimestamp)
	{
		// Without this stream flag, a later report changes nothing and the first sync holds.
		if (!rtpTrack.getRTPStream().isResyncAudioVideoOnSR())
			return;
		// Read before the resync so the log shows the jump from the old timecode to the new one.
		long before = timecodeProvider == null ? -1 : timecodeProvider.getAdjTimecode(rtpTrack);
		rtcpHandler.setTimeSync(rtpTrack, ntpTime, rtpTimestamp);
		if (WMSLoggerFactory.getLogger(RTCPEventHandlerGeneric.class).isDebugEnabled())
			WMSLoggerFactory.getLogger(RTCPEventHandlerGeneric.class).debug("RTCPEventHandlerGeneric.onSenderReport["+rtpTrack.getTrackId()+"]: resync: "+before+" -> "+(timecodeProvider == null ? -1 : timecodeProvider.getAdjTimecode(rtpTrack)));
	}
}
