/*
 * Collects the fragments of one media frame and keeps their total length, then emits a header and
 * those fragments as a single packet on the live stream.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.List;

/**
 * A media packet put together from RTP fragments, written to the track's live stream with its
 * FLV-style header: audio (codec << 4 | frame type), plus the AAC raw-data byte; video
 * (frame type << 4 | codec), plus the AVC NALU type and composition time.
 */
public class RTPPacket
{
	/**
	 * The value 8 selects audio in write; any other value is written as video.
	 */
	private int type = 8;
	private int codec = 0;
	private int frameType = 0;
	private long timecode = 0;
	/**
	 * addFragment keeps this as a running total of fragment lengths, and setSize replaces it.
	 * write declares header length plus this value, so it is expected to match the fragment bytes.
	 */
	private int size = 0;
	private boolean debugLog = false;
	private List<RTPPacketFragment> fragments = new ArrayList<RTPPacketFragment>();

	public void setType(int type)
	{
		this.type = type;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	public void setFrameType(int frameType)
	{
		this.frameType = frameType;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}

	public void addFragment(RTPPacketFragment fragment)
	{
		fragments.add(fragment);
		size += fragment.getLen();
	}

	public List<RTPPacketFragment> getFragments()
	{
		return fragments;
	}

	/**
	 * Writes the packet to the track's live stream at timecode (milliseconds).
	 */
	public void write(RTPTrack rtpTrack, long timecode)
	{
		// With no live stream yet, nothing is written.
		IMediaStream stream = rtpTrack.getRTPStream().getStream();
		if (stream == null)
			return;

		byte[] header = null;
		// Example: audio codec 10 with frame type 15 gives (10 << 4) | 15 = 175, followed by the
		// byte 1; video codec 7 with frame type 1 gives 0x17, followed by 1 and three zero
		// composition-time bytes.
		if (type == 8)
			header = codec == 10 ? new byte[]{(byte)((codec << 4) | frameType), 1} : new byte[]{(byte)((codec << 4) | frameType)};
		else
			header = codec == 7 ? new byte[]{(byte)((frameType << 4) | codec), 1, 0, 0, 0} : new byte[]{(byte)((frameType << 4) | codec)};

		if (debugLog)
			WMSLoggerFactory.getLogger(RTPPacket.class).debug("RTPPacket.write["+rtpTrack.getTrackId()+"]: type:"+type+" tc:"+timecode+" size:"+size);

		// The timecode argument is used here, not the stored field. The size is set before the
		// packet starts, then the header and fragments are appended in order.
		if (type == 8)
		{
			stream.setAudioTC(timecode, true);
			stream.setAudioSize(header.length + size);
			stream.startAudioPacket();
			stream.addAudioData(header, 0, header.length);
			for (RTPPacketFragment fragment : fragments)
				stream.addAudioData(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
		}
		else
		{
			stream.setVideoTC(timecode, true);
			stream.setVideoSize(header.length + size);
			stream.startVideoPacket();
			stream.addVideoData(header, 0, header.length);
			for (RTPPacketFragment fragment : fragments)
				stream.addVideoData(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
		}
	}
}
