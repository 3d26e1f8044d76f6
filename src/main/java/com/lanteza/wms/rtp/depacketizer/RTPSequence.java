/*
 * Compares each packet's 16-bit sequence number with the last accepted one and adds up the gaps.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPTrack;

/**
 * Follows a track's RTP sequence numbers and counts the packets that went missing.
 */
public class RTPSequence
{
	private int lastSeq = -1;
	private long lostCount = 0;

	public void handleRTPPacket(RTPTrack rtpTrack, byte[] buf, int off, int len)
	{
		int seq = BufferUtils.byteArrayToInt(buf, off + 2, 2);
		if (lastSeq >= 0)
		{
			// Masking handles wrap: last 65535 then 2 gives a gap of 2. A repeat gives 65535, and
			// any gap of 0x8000 or more is taken as a late packet and ignored without moving
			// lastSeq.
			int gap = (seq - lastSeq - 1) & 0xffff;
			if (gap > 0 && gap < 0x8000)
			{
				lostCount += gap;
				if (WMSLoggerFactory.getLogger(RTPSequence.class).isDebugEnabled())
					WMSLoggerFactory.getLogger(RTPSequence.class).debug("RTPSequence["+rtpTrack.getTrackId()+"]: lost "+gap+" packet(s) before "+seq+", "+lostCount+" in all");
			}
			else if (gap >= 0x8000)
				return;
		}
		lastSeq = seq;
	}
}
