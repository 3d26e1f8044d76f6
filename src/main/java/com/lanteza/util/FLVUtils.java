package com.lanteza.util;

import com.lanteza.wms.amf.AMFPacket;

/**
 * FLV tag helpers. The first byte of an FLV audio tag holds the codec id in its high nibble
 * (2 MP3, 10 AAC); the first byte of a video tag holds the frame type in its high nibble (1 key
 * frame, 2 inter frame, 3 disposable inter frame) and the codec id in its low nibble (7 H.264).
 * The second byte of AAC and H.264 tags is the packet type: 0 codec config, 1 media data.
 */
public class FLVUtils
{
	private static final int AUDIO_CODEC_AAC = 10;

	public static int getAudioCodec(int firstByte)
	{
		// The mask keeps the result in 0 to 15 even when firstByte is a sign-extended byte.
		return (firstByte >> 4) & 0x0f;
	}

	/**
	 * Codec id of an audio packet, -1 for a null or empty packet.
	 */
	public static int getAudioCodec(AMFPacket packet)
	{
		// getFirstByte returns 0 for empty data, which would read as codec 0, so an empty packet
		// gives -1 instead.
		if (packet == null || packet.getSize() < 1)
			return -1;
		return getAudioCodec(packet.getFirstByte());
	}

	public static int getVideoCodec(int firstByte)
	{
		return firstByte & 0x0f;
	}

	/**
	 * Codec id of a video packet, -1 for a null or empty packet.
	 */
	public static int getVideoCodec(AMFPacket packet)
	{
		if (packet == null || packet.getSize() < 1)
			return -1;
		return getVideoCodec(packet.getFirstByte());
	}

	/**
	 * Video frame type: 1 key frame, 2 inter frame, 3 disposable inter frame, 4 generated key
	 * frame, 5 info/command frame.
	 */
	public static int getFrameType(int firstByte)
	{
		return (firstByte >> 4) & 0x0f;
	}

	/**
	 * True for an AAC audio packet whose packet type (second byte) is 0, the AudioSpecificConfig.
	 */
	public static boolean isAudioCodecConfig(AMFPacket packet)
	{
		// getSecondByte returns 0 for a one-byte packet, which would look like a codec config, so
		// two bytes are required.
		if (packet == null || packet.getSize() < 2)
			return false;
		return getAudioCodec(packet.getFirstByte()) == AUDIO_CODEC_AAC && packet.getSecondByte() == 0;
	}
}
