/*
 * Publishing goes through one PacketBuilder per media type: audio packets are type 8 and video
 * packets are type 9. setXTC sets the builder's timecode, setXSize sets its target size, and
 * startXPacket opens a fresh buffer. addXData appends bytes until the buffer reaches the size;
 * finishPacket then builds the AMFPacket and the builder waits for the next startXPacket. The
 * writers and readers all hold the stream lock. processSendDirectMessages holds it only to take
 * the pending list, and calls the packetizers outside it.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * A live stream. Each finished packet gets the next sequence number, goes into the bounded
 * play-packet list, is remembered when it is a codec config, and waits as a direct message until
 * processSendDirectMessages hands it to the stream's live stream packetizers.
 */
public class MediaStream extends MediaStreamBase implements IMediaStream
{
	public static final int MAX_PLAY_PACKETS = 1000;

	/**
	 * A packet being written: its type, timecode, size and the bytes so far.
	 */
	class PacketBuilder
	{
		int type = 0;
		long timecode = 0;
		/**
		 * A value of -1 means this builder has not finished a packet yet.
		 */
		long lastTimecode = -1;
		int size = 0;
		ByteArrayOutputStream data = null;

		PacketBuilder(int type)
		{
			this.type = type;
		}

		void setTimecode(long value, boolean isAbsolute)
		{
			// A relative value is added to the last finished packet's absolute timecode. With no
			// packet yet, the value is used as is. For example, last 1000 plus relative 40 gives
			// 1040.
			timecode = isAbsolute || lastTimecode < 0 ? value : lastTimecode + value;
		}

		void add(byte[] buf, int offset, int len)
		{
			// Bytes that arrive with no open packet are dropped, whether before startXPacket or
			// after the packet has finished.
			if (data == null)
				return;
			data.write(buf, offset, len);
			// The packet finishes as soon as at least size bytes have arrived. A chunk that
			// overshoots keeps its extra bytes in this packet. Clearing data makes later bytes
			// wait for the next startXPacket.
			if (data.size() >= size)
			{
				finishPacket(this, data.toByteArray());
				data = null;
			}
		}
	}

	private String name = null;
	private IApplicationInstance appInstance = null;
	private MediaStreamMap streams = null;
	private WMSProperties properties = new WMSProperties();
	private IOPerformanceCounter mediaIOPerformance = new IOPerformanceCounter();
	private int publishAudioCodecId = -1;
	private int publishVideoCodecId = -1;
	private PacketBuilder audio = new PacketBuilder(8);
	private PacketBuilder video = new PacketBuilder(9);
	private long nextSeq = 0;
	private LinkedList<AMFPacket> playPackets = new LinkedList<AMFPacket>();
	private List<AMFPacket> directMessages = new ArrayList<AMFPacket>();
	private AMFPacket audioCodecConfigPacket = null;
	private AMFPacket videoCodecConfigPacket = null;

	public MediaStream(MediaStreamMap streams, IApplicationInstance appInstance, String name)
	{
		this.streams = streams;
		this.appInstance = appInstance;
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public String getContextStr()
	{
		return appInstance.getContextStr()+"/"+name;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public IOPerformanceCounter getMediaIOPerformance()
	{
		return mediaIOPerformance;
	}

	public void setPublishAudioCodecId(int codecId)
	{
		this.publishAudioCodecId = codecId;
	}

	public void setPublishVideoCodecId(int codecId)
	{
		this.publishVideoCodecId = codecId;
	}

	public synchronized void setAudioTC(long timecode, boolean isAbsolute)
	{
		audio.setTimecode(timecode, isAbsolute);
	}

	public synchronized void setAudioSize(int size)
	{
		audio.size = size;
	}

	public synchronized void startAudioPacket()
	{
		audio.data = new ByteArrayOutputStream(audio.size);
	}

	public synchronized void addAudioData(byte[] buf, int offset, int len)
	{
		audio.add(buf, offset, len);
	}

	public synchronized void setVideoTC(long timecode, boolean isAbsolute)
	{
		video.setTimecode(timecode, isAbsolute);
	}

	public synchronized void setVideoSize(int size)
	{
		video.size = size;
	}

	public synchronized void startVideoPacket()
	{
		video.data = new ByteArrayOutputStream(video.size);
	}

	public synchronized void addVideoData(byte[] buf, int offset, int len)
	{
		video.add(buf, offset, len);
	}

	private void finishPacket(PacketBuilder builder, byte[] data)
	{
		AMFPacket packet = new AMFPacket();
		packet.setType(builder.type);
		packet.setDataBuffer(data);
		packet.setAbsTimecode(builder.timecode);
		// The relative timecode is the gap since this builder's previous packet, and 0 for its
		// first one. For example, a previous 1000 and a current 1040 give 40.
		packet.setTimecode(builder.lastTimecode < 0 ? 0 : builder.timecode - builder.lastTimecode);
		// Audio and video draw from one counter, so sequence numbers order packets across both
		// types.
		packet.setSeq(nextSeq++);
		builder.lastTimecode = builder.timecode;

		playPackets.add(packet);
		// The list keeps at most MAX_PLAY_PACKETS by dropping the oldest entry; the 1001st packet
		// pushes out the first.
		if (playPackets.size() > MAX_PLAY_PACKETS)
			playPackets.removeFirst();
		if (builder.type == 8 && FLVUtils.isAudioCodecConfig(packet))
			audioCodecConfigPacket = packet;
		// Only a video packet with codec id 7 and a second byte of 0 replaces the stored video
		// config packet.
		if (builder.type == 9 && FLVUtils.getVideoCodec(packet) == 7 && packet.getSecondByte() == 0)
			videoCodecConfigPacket = packet;
		directMessages.add(packet);
	}

	public synchronized List<AMFPacket> getPlayPackets()
	{
		// Callers get a copy, so they can iterate without holding the stream lock while new
		// packets arrive.
		return new ArrayList<AMFPacket>(playPackets);
	}

	/**
	 * The latest audio codec config packet, or null.
	 */
	public synchronized AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return audioCodecConfigPacket;
	}

	/**
	 * The latest video (H.264) codec config packet, or null.
	 */
	public synchronized AMFPacket getVideoCodecConfigPacket()
	{
		return videoCodecConfigPacket;
	}

	/**
	 * True when finished packets wait to be handed to the live stream packetizers.
	 */
	public synchronized boolean isSendDirectMessages()
	{
		return directMessages.size() > 0;
	}

	/**
	 * Hands the waiting packets to the stream's live stream packetizers.
	 */
	public void processSendDirectMessages()
	{
		List<AMFPacket> packets = null;
		synchronized (this)
		{
			// Swapping in a new list empties the queue in one step. Packets finished during the
			// hand-off land in the new list for the next call.
			packets = directMessages;
			directMessages = new ArrayList<AMFPacket>();
		}
		// One timestamp serves the whole pass. Each packetizer gets every packet in order, then a
		// touch with that time.
		long curTime = System.currentTimeMillis();
		// getLiveStreamPacketizers returns a copied list, which is empty when the name has none,
		// so the loop is unaffected by concurrent removals.
		for (ILiveStreamPacketizer packetizer : streams.getLiveStreamPacketizers(name))
		{
			for (AMFPacket packet : packets)
				packetizer.handlePacket(this, packet);
			packetizer.touch(curTime);
		}
	}
}
