package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTCPUtils;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * The RTCP side of a depacketizer. A track's first sender report ties its RTP timestamps to
 * wall-clock time; the stream's first such time is the zero of one timeline for all its tracks.
 * Until a report arrives the track is not ready, unless the RTP property avSyncMethod is
 * "rtptimecode", or maxRTCPWaitTime milliseconds (0: no limit) have passed: then the track's own
 * RTP timestamps start at the current time.
 */
public class RTCPHandler
{
	private RTPDePacketizerBase dePacketizer = null;
	private List<IRTCPEventNotify> eventListeners = new ArrayList<IRTCPEventNotify>();
	private boolean isTimeSync = false;
	private long syncTime = 0;
	private long syncRTPTimestamp = 0;
	private long syncBase = 0;
	private long firstWaitTime = -1;

	public RTCPHandler(RTPDePacketizerBase dePacketizer)
	{
		this.dePacketizer = dePacketizer;
	}

	public void addEventListener(IRTCPEventNotify eventListener)
	{
		eventListeners.add(eventListener);
	}

	/**
	 * Reads the sender reports of a compound RTCP packet.
	 */
	public void handleRTCPPacket(SocketAddress address, RTPTrack rtpTrack, byte[] buf, int off, int len)
	{
		int end = off + len;
		// Each RTCP length field counts 32-bit words minus one, so packetLen is at least 4 and the
		// loop always moves forward.
		while (off + 4 <= end)
		{
			int packetType = buf[off + 1] & 0xff;
			int packetLen = (BufferUtils.byteArrayToInt(buf, off + 2, 2) + 1) * 4;
			// 200 is a sender report. 28 bytes covers its header, SSRC, NTP time, RTP timestamp
			// and both counts. A report that runs past end is skipped, and off then passes end,
			// which stops the loop.
			if (packetType == 200 && packetLen >= 28 && off + packetLen <= end)
			{
				long ntpSeconds = BufferUtils.byteArrayToLong(buf, off + 8, 4);
				long ntpFraction = BufferUtils.byteArrayToLong(buf, off + 12, 4);
				// The fraction is in units of 2^-32 s, so 0x80000000 gives 500 ms. Times 1000 it
				// still fits in a long.
				long ntpTime = (ntpSeconds - RTCPUtils.NTP_TO_UNIX_SECONDS) * 1000 + ((ntpFraction * 1000) >>> 32);
				long rtpTimestamp = BufferUtils.byteArrayToLong(buf, off + 16, 4);
				boolean isFirst = false;
				synchronized (this)
				{
					isFirst = !isTimeSync;
				}
				// The first report syncs the track directly. Later ones go only to the listeners,
				// which decide whether to resync.
				if (isFirst)
					setTimeSync(rtpTrack, ntpTime, rtpTimestamp);
				else
				{
					for (IRTCPEventNotify eventListener : eventListeners)
						eventListener.onSenderReport(this, rtpTrack, ntpTime, rtpTimestamp);
				}
			}
			off += packetLen;
		}
	}

	/**
	 * Ties rtpTimestamp (32-bit) to time (milliseconds since 1970) for this track.
	 */
	public void setTimeSync(RTPTrack rtpTrack, long time, long rtpTimestamp)
	{
		// The stream's base is taken outside this lock; only this track's fields are guarded.
		long base = rtpTrack.getRTPStream().initTimeSyncBase(time);
		synchronized (this)
		{
			syncTime = time;
			// Kept as an unsigned 32-bit value to match timestamps read from packets.
			syncRTPTimestamp = rtpTimestamp & 0xffffffffL;
			syncBase = base;
			isTimeSync = true;
		}
	}

	public boolean isTimeSyncReady(RTPTrack rtpTrack, long timecode)
	{
		synchronized (this)
		{
			if (isTimeSync)
				return true;
		}
		long curTime = System.currentTimeMillis();
		// The wait starts at the first call without a sync, not at track startup.
		if (firstWaitTime < 0)
			firstWaitTime = curTime;
		String avSyncMethod = dePacketizer.getProperties().getPropertyStr("avSyncMethod", "senderreport");
		int maxRTCPWaitTime = dePacketizer.getProperties().getPropertyInt("maxRTCPWaitTime", 0);
		if (avSyncMethod.equalsIgnoreCase("rtptimecode") || (maxRTCPWaitTime > 0 && curTime - firstWaitTime >= maxRTCPWaitTime))
		{
			// The current time is tied to the RTP timecode of the packet being checked.
			setTimeSync(rtpTrack, curTime, timecode);
			return true;
		}
		return false;
	}

	/**
	 * Converts an RTP timecode of the track (in timescale units) to milliseconds on the stream's
	 * timeline; never negative.
	 */
	public synchronized long convertTimeSyncTimecode(long timecode, int timescale)
	{
		// Casting to int takes the 32-bit difference, so a wrap still gives a small delta: 0x100
		// against 0xFFFFFF00 gives 512.
		long delta = (int)(timecode - syncRTPTimestamp);
		// A timescale of 0 or less is treated as 1000. Example: offset from base 2000 ms, delta
		// 45000 at 90000 gives 2500 ms.
		long time = syncTime - syncBase + delta * 1000 / (timescale > 0 ? timescale : 1000);
		// Packets stamped before the sync point map to 0.
		return Math.max(0, time);
	}
}
