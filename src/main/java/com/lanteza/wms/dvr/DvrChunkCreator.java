package com.lanteza.wms.dvr;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriter;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Builds DVR chunks: one fragmented MP4 fragment (ISO/IEC 14496-12 moof and mdat) for the packets
 * of one channel, as DvrChunkToAMFPacketParser reads it back:
 * <pre>
 * moof
 *   mfhd
 *   uuid CODEC_INFO_GUID_BYTES: type (1 byte), codec (1 byte), codec config length (4), codec config
 *   traf
 *     tfhd (track 1 video, 2 audio, 3 data)
 *     uuid SmoothStreamingFragmentWriter.DURATION_GUID_BYTES (version 1): start time, duration
 *     trun: each sample's duration, size and composition time offset
 *     sdtp: 0x24 for a key frame (and every audio or data sample), 0x14 for another frame
 * mdat: the samples without their FLV header bytes (5 video, 2 AAC, 1 other audio)
 * </pre>
 * Times are in 100 ns units. A chunk's samples start at its DVR time plus the offset of its first
 * packet from the chunk's start (the group holder's real timecode), and each sample lasts until
 * the next one, the last until the chunk's end.
 */
public class DvrChunkCreator implements IDvrPacketConverter
{
	/**
	 * Readers find the codec box by this uuid, as DvrChunkToAMFPacketParser does, so it must not
	 * change.
	 */
	public static final byte[] CODEC_INFO_GUID_BYTES = BufferUtils.decodeHexString("9177715ca0e34337b4100dad663d6c85");

	private static final long UNITS_PER_MS = 10000;

	private int sequence = 0;

	public DvrChunk createDvrAudioChunk(long dvrTime, int duration, DvrPacketHolder holder)
	{
		return createChunk(dvrTime, duration, holder);
	}

	public DvrChunk createDvrVideoChunk(long dvrTime, int duration, DvrPacketHolder holder)
	{
		return createChunk(dvrTime, duration, holder);
	}

	public DvrChunk createDvrDataChunk(long dvrTime, int duration, DvrPacketHolder holder)
	{
		return createChunk(dvrTime, duration, holder);
	}

	public DvrChunk createDvrOnMetadataChunk(long dvrTime, long metaTimecode, AMFPacket packet)
	{
		// The chunk holds only the packet's data; neither dvrTime nor metaTimecode is written into
		// it.
		return DvrOnMetadataChunkWriter.createChunk(packet);
	}

	/**
	 * The holder is a group (or a single packet) of one channel; its codec config child, if any,
	 * goes into the codec info box. Null when it holds no sample.
	 */
	protected DvrChunk createChunk(long dvrTime, int duration, DvrPacketHolder holder)
	{
		List<DvrPacketHolder> samples = new ArrayList<DvrPacketHolder>();
		AMFPacket config = null;
		// Children are walked in order: a later codec config replaces an earlier one, and children
		// without a packet are skipped.
		for (DvrPacketHolder sample : holder.isGroup() ? holder.getHolders() : Collections.singletonList(holder))
		{
			if (sample.isCodecConfig())
				config = sample.getPacket();
			else if (sample.getPacket() != null)
				samples.add(sample);
		}
		// A holder with only a config, or with nothing, gives null, so callers must expect a null
		// chunk.
		if (samples.isEmpty())
			return null;

		int type = holder.getType();
		AMFPacket first = samples.get(0).getPacket();
		// Types follow FLV tag types: 9 is video, 8 is audio, and anything else is data with codec
		// 0. The codec is taken from the first sample only.
		int codec = type == 9 ? FLVUtils.getVideoCodec(first) : (type == 8 ? FLVUtils.getAudioCodec(first) : 0);
		// FLV audio codec 10 is AAC, whose packet-type byte makes the header 2 bytes. Every packet
		// must hold at least headerSize bytes.
		int headerSize = type == 9 ? 5 : (type == 8 ? (codec == 10 ? 2 : 1) : 0);
		long chunkStart = holder.getRealTimecode();

		ByteArrayOutputStream mdat = new ByteArrayOutputStream();
		ByteArrayOutputStream records = new ByteArrayOutputStream();
		byte[] sdtp = new byte[samples.size()];
		for (int i = 0; i < samples.size(); i++)
		{
			byte[] data = samples.get(i).getPacket().getData();
			long timecode = samples.get(i).getPacketTimecode();
			// For example, with chunkStart 5000 and duration 2000, a last sample at 6960 lasts 40
			// ms, which is 400,000 units.
			long next = i + 1 < samples.size() ? samples.get(i + 1).getPacketTimecode() : chunkStart + duration;
			// the FLV composition time is a signed 24-bit value
			long cts = type == 9 ? (BufferUtils.byteArrayToLong(data, 2, 3) << 40) >> 40 : 0;
			// Out-of-order timecodes give a duration of 0 rather than a negative one. The 4-byte
			// field holds at most about 429 s in 100 ns units.
			records.writeBytes(bytes(Math.max(0, next - timecode) * UNITS_PER_MS, 4));
			records.writeBytes(bytes(data.length - headerSize, 4));
			// For example, CTS bytes FF FF FE give -2 ms, written as -20,000 units; trun version 1
			// allows the negative offset.
			records.writeBytes(bytes(cts * UNITS_PER_MS, 4));
			// In ISO/IEC 14496-12 sdtp bits, 0x24 marks a sample that depends on no other and that
			// others may depend on, and 0x14 one that depends on others. FLV frame type 1 is a key
			// frame.
			sdtp[i] = (byte)(type != 9 || FLVUtils.getFrameType(data[0] & 0xff) == 1 ? 0x24 : 0x14);
			mdat.write(data, headerSize, data.length - headerSize);
		}

		// The config is cut with the same header size as the samples; without a config, the codec
		// box carries length 0.
		byte[] codecConfig = config == null ? new byte[0] : Arrays.copyOfRange(config.getData(), headerSize, config.getSize());
		// For example, dvrTime 60000, chunkStart 5000 and a first sample at 5040 give (60000 + 40)
		// * 10000 = 600,400,000. A first sample before chunkStart starts at dvrTime.
		long startTime = (dvrTime + Math.max(0, samples.get(0).getPacketTimecode() - chunkStart)) * UNITS_PER_MS;
		// Sequence numbers count per creator instance: its first chunk gets 1, and each later
		// chunk gets one more.
		byte[] mfhd = box("mfhd", bytes(0, 4), bytes(++sequence, 4));
		byte[] codecBox = box("uuid", CODEC_INFO_GUID_BYTES, new byte[]{(byte)type, (byte)codec}, bytes(codecConfig.length, 4), codecConfig);
		// Flags 0x020000 are default-base-is-moof, so trun's data offset counts from the start of
		// moof.
		byte[] tfhd = box("tfhd", bytes(0x020000, 4), bytes(type == 9 ? 1 : (type == 8 ? 2 : 3), 4));
		// Version 1 gives 64-bit times. Continuing the example with duration 2000: 620,000,000 -
		// 600,400,000 = 19,600,000 units.
		byte[] tfxd = box("uuid", SmoothStreamingFragmentWriter.DURATION_GUID_BYTES, bytes(0x01000000, 4), bytes(startTime, 8), bytes((dvrTime + duration) * UNITS_PER_MS - startTime, 8));
		byte[] sdtpBox = box("sdtp", bytes(0, 4), sdtp);

		// The trun data offset runs from the start of moof to the first sample in mdat: the first
		// pass learns the size of moof.
		byte[] moof = null;
		int dataOffset = 0;
		for (int pass = 0; pass < 2; pass++)
		{
			// Version 1 makes composition offsets signed. Flags 0xb01 are data offset, then
			// per-sample duration, size and composition offset, the order in which records was
			// written.
			byte[] trun = box("trun", bytes(0x01000b01, 4), bytes(samples.size(), 4), bytes(dataOffset, 4), records.toByteArray());
			moof = box("moof", mfhd, codecBox, box("traf", tfhd, tfxd, trun, sdtpBox));
			// The 8 skips mdat's size and type. The offset field is always 4 bytes, so moof keeps
			// its size and the second pass writes the correct offset.
			dataOffset = moof.length + 8;
		}
		byte[] fragment = concat(moof, box("mdat", mdat.toByteArray()));

		DvrChunk chunk = new DvrChunk();
		// The whole fragment, moof then mdat, is added as a single packet fragment.
		chunk.getFragmentList().addPacketFragment(new RTPPacketFragment(fragment, 0, fragment.length));
		return chunk;
	}

	/**
	 * A box: 32-bit size, type, then the parts.
	 */
	static byte[] box(String type, byte[]... parts)
	{
		byte[] content = concat(parts);
		// The size includes the 8-byte header, so an mfhd with 8 bytes of content is 16 bytes. The
		// type must be 4 characters, and content beyond the 32-bit size field does not fit.
		return concat(bytes(content.length + 8, 4), type.getBytes(StandardCharsets.ISO_8859_1), content);
	}

	static byte[] concat(byte[]... parts)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts)
			out.writeBytes(part);
		return out.toByteArray();
	}

	static byte[] bytes(long value, int len)
	{
		byte[] ret = new byte[len];
		BufferUtils.longToByteArray(value, ret, 0, len);
		return ret;
	}
}
