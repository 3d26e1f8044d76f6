package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;

/**
 * Turns the packets of one chunk of a channel into a DVR chunk. Times and durations are in
 * milliseconds of DVR time.
 */
public interface IDvrPacketConverter
{
	/**
	 * These may return null when the holder has no sample, as DvrChunkCreator does.
	 */
	public DvrChunk createDvrAudioChunk(long dvrTime, int duration, DvrPacketHolder holder);

	public DvrChunk createDvrVideoChunk(long dvrTime, int duration, DvrPacketHolder holder);

	public DvrChunk createDvrDataChunk(long dvrTime, int duration, DvrPacketHolder holder);

	public DvrChunk createDvrOnMetadataChunk(long dvrTime, long metaTimecode, AMFPacket packet);
}
