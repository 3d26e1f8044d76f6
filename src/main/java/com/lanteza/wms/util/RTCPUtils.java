package com.lanteza.wms.util;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.rtp.model.RTPTrack;

/**
 * RTCP packet builders (RFC 3550) and NTP time.
 */
public class RTCPUtils
{
	/**
	 * Seconds from 1900 to 1970.
	 */
	public static final long NTP_TO_UNIX_SECONDS = 2208988800L;

	/**
	 * The 64-bit NTP time (seconds since 1900 and a 32-bit fraction) of a time in milliseconds
	 * since 1970.
	 */
	public static long toNtpTime(long millis)
	{
		long seconds = millis / 1000 + NTP_TO_UNIX_SECONDS;
		// Milliseconds scaled to units of 1/2^32 second. For example, 500 ms gives 0x80000000.
		long fraction = ((millis % 1000) << 32) / 1000;
		return (seconds << 32) | fraction;
	}

	/**
	 * A sender report (no reception blocks) from the track's SSRC.
	 */
	public static byte[] createSenderReport(RTPTrack rtpTrack, long ntpTime, long rtpTime, long packetCount, long octetCount)
	{
		// 28 bytes: an 8-byte header plus 20 bytes of sender info.
		byte[] report = new byte[28];
		// Version 2, no padding, zero report blocks; 200 below is the sender report type.
		report[0] = (byte)0x80;
		report[1] = (byte)200;
		// Length in 32-bit words minus one: 28/4 - 1 = 6.
		BufferUtils.longToByteArray(6, report, 2, 2);
		BufferUtils.longToByteArray(rtpTrack.getSSRC(), report, 4, 4);
		BufferUtils.longToByteArray(ntpTime, report, 8, 8);
		BufferUtils.longToByteArray(rtpTime, report, 16, 4);
		BufferUtils.longToByteArray(packetCount, report, 20, 4);
		BufferUtils.longToByteArray(octetCount, report, 24, 4);
		return report;
	}
}
