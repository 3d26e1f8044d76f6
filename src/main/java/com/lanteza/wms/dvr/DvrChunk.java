/*
 * A mutable holder for one chunk's data: its RTP packet fragments, video and audio codec info,
 * start and stop timecodes and bitrate. toString formats the timecodes and bitrate for logging.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

/**
 * Container class for all of the data that is stored in a Chunk file
 */
public class DvrChunk {

	/**
	 * Created along with the chunk and never replaced; there is no setter, so callers fill it
	 * through getFragmentList.
	 */
	private RTPPacketFragmentList fragmentList = new RTPPacketFragmentList();
	private IMediaCodecInfo mediaInfoVideo = null;
	private IMediaCodecInfo mediaInfoAudio = null;
	
	/**
	 * Both timecodes stay 0 until set, and nothing here checks that stop comes after start.
	 */
	private long startTimecode = 0;
	private long stopTimecode = 0;
	
	/**
	 * Only stored and returned; nothing in this class reads it.
	 */
	private int bitrate = 0;
	

	public long getStartTimecode() {
		return startTimecode;
	}
	public void setStartTimecode(long startTimecode) {
		this.startTimecode = startTimecode;
	}
	public long getStopTimecode() {
		return stopTimecode;
	}
	public void setStopTimecode(long stopTimecode) {
		this.stopTimecode = stopTimecode;
	}
	public RTPPacketFragmentList getFragmentList() {
		return fragmentList;
	}
	public IMediaCodecInfo getMediaInfoVideo() {
		return mediaInfoVideo;
	}
	public void setMediaInfoVideo(IMediaCodecInfo mediaInfoVideo) {
		this.mediaInfoVideo = mediaInfoVideo;
	}
	public IMediaCodecInfo getMediaInfoAudio() {
		return mediaInfoAudio;
	}
	public void setMediaInfoAudio(IMediaCodecInfo mediaInfoAudio) {
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public void setBitrate(int bitrate) {
		this.bitrate = bitrate;
	}

	public int getBitrate() {
		return bitrate;
	}
	
	@Override
	public String toString() {
		return String.format("[DvrChunk start=%d stop=%d bitrate=%d]", startTimecode, stopTimecode, bitrate);
	}
}
