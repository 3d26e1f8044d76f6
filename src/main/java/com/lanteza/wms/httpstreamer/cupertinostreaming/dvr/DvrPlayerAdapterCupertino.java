package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.IDvrStore;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.stream.MediaStream;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The HLS player adapter of the DVR store: playlists of the recorded video chunks, and each
 * chunk (video with its audio) as an MPEG-TS segment.
 */
public class DvrPlayerAdapterCupertino extends DvrPlayerAdapterBase
{
	public static final String SEGMENT_PREFIX = "media_";
	public static final String SEGMENT_SUFFIX = ".ts";

	private static IDvrStreamStore getStreamStore(String store, IApplicationInstance appInstance, String streamName)
	{
		IDvrStore dvrStore = appInstance.getStreams().getDvrStore(store, false);
		return dvrStore == null ? null : dvrStore.getStreamStore(streamName, false);
	}

	/**
	 * The playlist from time (seconds), held to the DVR window.
	 */
	public byte[] getAbsolutePlaylist(String store, IApplicationInstance appInstance, String streamName, String playlistName, long time)
	{
		IDvrStreamStore streamStore = getStreamStore(store, appInstance, streamName);
		// Only video entries (type 9) make segments; the audio chunk of the same index joins each
		// one in getSegment.
		return streamStore == null ? null : getPlaylist(streamStore.getManifest().getDvrEntriesAtTime(9, determineDvrStartTime(time, streamStore)));
	}

	/**
	 * The playlist of the chunks from time (seconds) on.
	 */
	public byte[] getDeltaPlaylist(String store, IApplicationInstance appInstance, String streamName, String playlistName, long time)
	{
		IDvrStreamStore streamStore = getStreamStore(store, appInstance, streamName);
		// time is seconds, the manifest milliseconds: time 30 asks for entries from 30000.
		return streamStore == null ? null : getPlaylist(streamStore.getManifest().getDvrEntriesAtTime(9, time * 1000));
	}

	private static byte[] getPlaylist(List<DvrManifestEntry> entries)
	{
		long targetDuration = 1;
		for (DvrManifestEntry entry : entries)
			targetDuration = Math.max(targetDuration, (entry.getDuration() + 999) / 1000);
		StringBuffer playlist = new StringBuffer("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:"+targetDuration+"\n");
		// The media sequence is the first entry's chunk index, matching the segment names; an
		// empty list gives 0.
		playlist.append("#EXT-X-MEDIA-SEQUENCE:"+(entries.isEmpty() ? 0 : entries.get(0).getIndex())+"\n");
		for (DvrManifestEntry entry : entries)
			playlist.append(String.format("#EXTINF:%.3f,\n", entry.getDuration() / 1000.0)+SEGMENT_PREFIX+entry.getIndex()+SEGMENT_SUFFIX+"?"+QUERY_PARAM_DVR+"\n");
		return playlist.toString().getBytes();
	}

	/**
	 * The packets of the start chunk and (when it is another) the end chunk, such as a video
	 * chunk and the audio chunk of the same time, in timecode order.
	 */
	public Object convertDvrChunks(DvrManifestEntry startEntry, DvrChunk startChunk, DvrManifestEntry endEntry, DvrChunk endChunk)
	{
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		DvrChunkToAMFPacketParser parser = new DvrChunkToAMFPacketParser();
		if (startChunk != null)
			packets.addAll(parser.createAMFPacketsFromAVChunk(startChunk));
		// The same chunk passed twice is parsed only once.
		if (endChunk != null && endChunk != startChunk)
			packets.addAll(parser.createAMFPacketsFromAVChunk(endChunk));
		// The sort interleaves audio and video; List.sort is stable, so on equal timecodes start
		// chunk packets stay before end chunk packets.
		packets.sort(Comparator.comparingLong(AMFPacket::getAbsTimecode));
		return packets;
	}

	/**
	 * The MPEG-TS segment of the chunks with that index (video and audio), or null.
	 */
	public byte[] getSegment(String store, IApplicationInstance appInstance, String streamName, int index)
	{
		IDvrStreamStore streamStore = getStreamStore(store, appInstance, streamName);
		DvrManifestEntry videoEntry = streamStore == null ? null : streamStore.getDvrEntryByIndex(9, index);
		if (videoEntry == null)
			return null;
		// A video chunk with no audio of the same index gives a video-only segment.
		DvrManifestEntry audioEntry = streamStore.getDvrEntryByIndex(8, index);
		List<AMFPacket> packets = (List<AMFPacket>)convertDvrChunks(videoEntry, streamStore.getDvrChunkByIndex(9, index), audioEntry, audioEntry == null ? null : streamStore.getDvrChunkByIndex(8, index));

		// the MPEG-TS packetizer writes to a track whose RTP goes interleaved into a stream, here
		// without RTP headers and with every TS packet sent at once
		RTPStream rtpStream = new RTPStream(appInstance.getVHost().getRTPContext(), streamName);
		new RTPSession(streamName).addRTSPStream(rtpStream);
		rtpStream.switchSetupToMPEGTS();
		RTPTrack track = rtpStream.getStreamTrack();
		track.setInterleaved(true);
		IRTPPacketizer packetizer = track.getRTPPacketizer();
		packetizer.setRTPWrapped(false);
		MediaStream options = new MediaStream(null, appInstance, streamName);
		options.getProperties().setProperty("mpegtsFlushEveryPacket", Boolean.TRUE);
		options.getProperties().setProperty("mpegtsAudioGroupCount", Integer.valueOf(1));

		// the codecs of the first packet of each type, before the first packet writes the PMT
		boolean[] extracted = new boolean[2];
		for (AMFPacket packet : packets)
		{
			// Any type other than video counts as audio; the list is sorted, so the earliest
			// packet of each kind is used.
			int kind = packet.getType() == 9 ? 1 : 0;
			if (!extracted[kind])
			{
				packetizer.extractStreamInfo(track, packet, null);
				extracted[kind] = true;
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (AMFPacket packet : packets)
			packetizer.handleAMFPacket(out, options, track, packet, packet.getAbsTimecode());

		// take the '$', channel and length off each interleaved frame
		byte[] frames = out.toByteArray();
		ByteArrayOutputStream segment = new ByteArrayOutputStream();
		for (int pos = 0; pos + 4 <= frames.length; )
		{
			// Bytes 2 and 3 hold the payload length, e.g. 188 for one TS packet, so the next frame
			// starts 192 bytes on.
			int len = BufferUtils.byteArrayToInt(frames, pos + 2, 2);
			segment.write(frames, pos + 4, len);
			pos += 4 + len;
		}
		return segment.toByteArray();
	}
}
