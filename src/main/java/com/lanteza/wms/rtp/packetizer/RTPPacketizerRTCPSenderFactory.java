package com.lanteza.wms.rtp.packetizer;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;

/**
 * Chooses the RTCP sender of a packetizer: RFC 3550 sender reports, every rtcpSenderReportInterval
 * milliseconds of the instance's RTP properties (5000 by default).
 */
public class RTPPacketizerRTCPSenderFactory
{
	public static IRTPPacketizerRTCPSender getInstance(IApplicationInstance appInstance, RTPSession rtpSession, RTPPacketizerBase packetizer)
	{
		// Without an application instance, the default of 5000 milliseconds is used. The session
		// and packetizer do not affect the choice.
		int interval = appInstance == null ? RTPPacketizerRTCPSenderReport.DEFAULT_INTERVAL : appInstance.getRTPProperties().getPropertyInt("rtcpSenderReportInterval", RTPPacketizerRTCPSenderReport.DEFAULT_INTERVAL);
		return new RTPPacketizerRTCPSenderReport(interval);
	}
}
