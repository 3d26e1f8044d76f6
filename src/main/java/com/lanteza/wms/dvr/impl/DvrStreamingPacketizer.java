package com.lanteza.wms.dvr.impl;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrStore;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

/**
 * The live stream packetizer dvrstreamingpacketizer: records a stream into the application
 * instance's DVR store (property dvrStoreName, default dvrfilestorage). Its audio (AAC, MP3) and
 * H.264 video packets are grouped into chunks of dvrChunkDurationSeconds (default 10) by absolute
 * timecode; with video a chunk ends only at a key frame. Each chunk group starts with the
 * channel's latest codec config packet. onMetaData data packets go to storeOnMetadata; other data
 * packets are not recorded.
 * <p>
 * Each publish of the stream is a new recording: the stream store of the earlier one is removed
 * from the DVR store, so the next chunk creates a new one, which handles the earlier recording
 * by dvrStorageStrategy.
 */
public class DvrStreamingPacketizer extends LiveStreamPacketizerBase
{
	private int chunkDuration = 10000;
	private String dvrStoreName = IDvrStore.DVR_DEFAULT_STORE;
	private Object chunkLock = new Object();
	/**
	 * -1 means nothing recorded since the last recording start; timecodes are absolute
	 * milliseconds.
	 */
	private long chunkStart = -1;
	private long chunkEnd = -1;
	private boolean hasVideo = false;
	private AMFPacket audioConfig = null;
	private AMFPacket videoConfig = null;
	private DvrPacketHolder audioHolder = null;
	private DvrPacketHolder videoHolder = null;

	@Override
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem)
	{
		super.init(streamName, packetizerName, appInstance, liveStreamPacketizerItem);
		// The property is in seconds, the field in milliseconds: dvrChunkDurationSeconds=6 gives
		// 6000.
		chunkDuration = properties.getPropertyInt("dvrChunkDurationSeconds", chunkDuration / 1000) * 1000;
		dvrStoreName = properties.getPropertyStr("dvrStoreName", dvrStoreName);
	}

	private IDvrStore getDvrStore(boolean create)
	{
		return appInstance.getStreams().getDvrStore(dvrStoreName, create);
	}

	public void internalStartStream(IMediaStream stream)
	{
		startRecording();
	}

	public void internalResetStream(IMediaStream stream)
	{
		startRecording();
	}

	private void startRecording()
	{
		synchronized (chunkLock)
		{
			// The earlier publish's last chunk is stored before its stream store is removed, so it
			// lands in that recording.
			storeChunk(chunkEnd);
			IDvrStore dvrStore = getDvrStore(false);
			if (dvrStore != null && dvrStore.getStreamStore(streamName, false) != null)
				dvrStore.removeStream(streamName);
			chunkStart = -1;
			chunkEnd = -1;
			hasVideo = false;
			audioConfig = null;
			videoConfig = null;
		}
	}

	public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
	{
		int type = packet.getType();
		long timecode = packet.getAbsTimecode();
		synchronized (chunkLock)
		{
			// Shorter packets cannot be read: video needs the codec byte, the AVC packet type and
			// three composition time bytes, audio its two header bytes.
			if (!isActive() || packet.getSize() < (type == 9 ? 5 : 2))
				return;
			if (type == 18)
			{
				IDvrStore dvrStore = isOnMetadata(packet) ? getDvrStore(true) : null;
				if (dvrStore != null)
					dvrStore.storeOnMetadata(timecode, streamName, packet);
				return;
			}
			// Config packets are not stored as media; the latest one is kept and heads each new
			// chunk group.
			if (type == 8 && FLVUtils.isAudioCodecConfig(packet))
			{
				audioConfig = packet;
				return;
			}
			if (type == 9 && FLVUtils.getVideoCodec(packet) == 7 && packet.getSecondByte() == 0)
			{
				videoConfig = packet;
				return;
			}
			// Only H.264 NAL unit packets (AVC packet type 1) are recorded; other video codecs and
			// end-of-sequence packets are dropped.
			if (type == 9 && (FLVUtils.getVideoCodec(packet) != 7 || packet.getSecondByte() != 1))
				return;
			if (type != 8 && type != 9)
				return;

			// Once any video has been seen, chunks end only at a key frame; an audio-only stream
			// may end them at any packet.
			hasVideo |= type == 9;
			boolean isKey = type == 9 && FLVUtils.getFrameType(packet.getFirstByte()) == 1;
			// A chunk closes at the first allowed packet at least chunkDuration past its start:
			// start 0, duration 10000, key frame at 10400 ends it and starts the next at 10400.
			if (chunkStart < 0)
				chunkStart = timecode;
			else if (timecode - chunkStart >= chunkDuration && (isKey || !hasVideo))
			{
				storeChunk(timecode);
				chunkStart = timecode;
			}
			if (type == 8)
				audioHolder = addPacket(audioHolder, packet, audioConfig);
			else
				videoHolder = addPacket(videoHolder, packet, videoConfig);
			// chunkEnd only grows, so a packet with an earlier timecode does not pull the end
			// back.
			chunkEnd = Math.max(chunkEnd, timecode + packet.getTimecode());
		}
	}

	/**
	 * Adds the packet to the channel's group of the current chunk, which starts with the codec
	 * config packet.
	 */
	private DvrPacketHolder addPacket(DvrPacketHolder group, AMFPacket packet, AMFPacket config)
	{
		if (group == null)
		{
			group = new DvrPacketHolder();
			group.setType(packet.getType());
			// The config packet is stamped with the chunk start, not its own arrival time.
			group.setRealTimecode(chunkStart);
			if (config != null)
				group.addHolder(new DvrPacketHolder(config, packet.getType(), 0, true, chunkStart));
		}
		group.addHolder(new DvrPacketHolder(packet, packet.getType(), 0, false, packet.getAbsTimecode()));
		return group;
	}

	/**
	 * Stores the current chunk, which ends at endTimecode, if it holds packets. A failure is
	 * logged, so that it does not stop the packetizer.
	 */
	private void storeChunk(long endTimecode)
	{
		// At least 1 ms; with chunkEnd still -1 nothing is held, so nothing is stored.
		int duration = (int)Math.max(1, endTimecode - chunkStart);
		try
		{
			// The DVR store is created only when there are packets to store.
			IDvrStore dvrStore = audioHolder == null && videoHolder == null ? null : getDvrStore(true);
			if (dvrStore != null)
				dvrStore.storeChunks(streamName, duration, videoHolder, duration, audioHolder, 0, null);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrStreamingPacketizer.class).error("DvrStreamingPacketizer.storeChunk["+getContextStr()+"]: "+e.toString(), e);
		}
		// Holders are cleared even after a failure, so a failed chunk is dropped, not merged into
		// the next.
		audioHolder = null;
		videoHolder = null;
	}

	private boolean isOnMetadata(AMFPacket packet)
	{
		try
		{
			AMFDataList data = new AMFDataList(packet.getData(), 0, packet.getSize());
			// onMetaData may come bare or as the second value after @setDataFrame; unreadable data
			// counts as not metadata.
			return "onMetaData".equals(data.getString(0)) || ("@setDataFrame".equals(data.getString(0)) && "onMetaData".equals(data.getString(1)));
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * Stores the chunk in progress.
	 */
	@Override
	public void shutdown()
	{
		synchronized (chunkLock)
		{
			// Stored under the same lock as packet handling, so no packet is added while the last
			// chunk is written.
			storeChunk(chunkEnd);
			super.shutdown();
		}
	}
}
