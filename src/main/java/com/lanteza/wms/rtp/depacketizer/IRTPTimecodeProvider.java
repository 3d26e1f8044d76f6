package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.rtp.model.RTPTrack;

/**
 * Gives a track's current timecode on the stream's synchronised timeline, or -1.
 */
public interface IRTPTimecodeProvider
{
	/**
	 * RTCPEventHandlerGeneric reads it before and after each resync, only for its debug log.
	 */
	public long getAdjTimecode(RTPTrack rtpTrack);
}
