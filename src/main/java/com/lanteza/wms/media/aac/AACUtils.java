package com.lanteza.wms.media.aac;

import com.lanteza.util.BitReader;

/**
 * AAC helpers: the AudioSpecificConfig (ISO 14496-3, 1.6.2.1) and the 7-byte ADTS header
 * (ISO 14496-3, 1.A.2.2).
 */
public class AACUtils
{
	public static final int SAMPLES_PER_FRAME = 1024;
	public static final int ADTS_HEADER_SIZE = 7;

	/**
	 * The array position is the 4-bit sampling_frequency_index. Indexes 13 and 14 are reserved,
	 * and 15 means an explicit 24-bit rate follows.
	 */
	private static final int[] SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

	/**
	 * Decodes an AudioSpecificConfig that starts at offset (in an FLV AAC config packet that is
	 * offset 2). For explicit SBR/PS signalling (object type 5 or 29) the core object type and
	 * core sample rate are returned, since a frame holds 1024 samples at that rate. Returns null
	 * if the bytes are too short or the sample rate index is reserved.
	 */
	public static AACFrame decodeAACCodecConfig(byte[] buf, int offset)
	{
		if (buf == null || offset < 0 || buf.length - offset < 2)
			return null;

		try
		{
			// The copy puts the config at index 0 for the reader.
			byte[] config = new byte[buf.length - offset];
			System.arraycopy(buf, offset, config, 0, config.length);
			BitReader br = new BitReader(config);

			AACFrame frame = new AACFrame();
			int objectType = readObjectType(br);
			int sampleRateIndex = br.getInt(4);
			int sampleRate = 0;
			// The index stays 15 in the frame, and the explicit rate goes into sampleRate.
			if (sampleRateIndex == 0x0f)
				sampleRate = br.getInt(24);
			else if (sampleRateIndex < SAMPLE_RATES.length)
				sampleRate = SAMPLE_RATES[sampleRateIndex];
			else
				return null;
			int channelConfig = br.getInt(4);

			// The first index read is the core rate, and it is the one kept. The extension rate is
			// read only to get past it to the core object type, e.g. 24000 core under 48000
			// output.
			if (objectType == 5 || objectType == 29)
			{
				// explicit SBR/PS: extension sample rate, then the core object type
				int extIndex = br.getInt(4);
				if (extIndex == 0x0f)
					br.getInt(24);
				objectType = readObjectType(br);
			}

			frame.setProfileObjectType(objectType);
			frame.setSampleRateIndex(sampleRateIndex);
			frame.setSampleRate(sampleRate);
			frame.setChannels(channelConfigToChannels(channelConfig));
			frame.setSampleCount(SAMPLES_PER_FRAME);

			// GASpecificConfig starts with frameLengthFlag: 1 means 960 samples per frame
			if (isGAObjectType(objectType) && br.remaining() >= 1)
			{
				if (br.getBit() == 1)
					frame.setSampleCount(960);
			}
			return frame;
		}
		catch (Exception e)
		{
			// Running out of bits in the middle of a field lands here and gives null.
			return null;
		}
	}

	/**
	 * Decodes the ADTS header at offset. Returns null when there is no ADTS sync word (0xFFF with
	 * layer 0) there, the buffer is shorter than 7 bytes, or the header is invalid. The frame's
	 * size is frame_length, the whole frame with its header.
	 */
	public static AACFrame decodeFrame(byte[] buf, int offset)
	{
		if (buf == null || offset < 0 || buf.length - offset < ADTS_HEADER_SIZE)
			return null;

		int b0 = buf[offset] & 0xff;
		int b1 = buf[offset + 1] & 0xff;
		int b2 = buf[offset + 2] & 0xff;
		int b3 = buf[offset + 3] & 0xff;
		int b4 = buf[offset + 4] & 0xff;
		int b5 = buf[offset + 5] & 0xff;
		int b6 = buf[offset + 6] & 0xff;

		// syncword 12 bits, then ID, layer (must be 0), protection_absent
		if (b0 != 0xff || (b1 & 0xf6) != 0xf0)
			return null;

		int protectionAbsent = b1 & 0x01;
		int profile = (b2 >> 6) & 0x03;
		int sampleRateIndex = (b2 >> 2) & 0x0f;
		int channelConfig = ((b2 & 0x01) << 2) | ((b3 >> 6) & 0x03);
		// frame_length is 13 bits spread over three bytes, e.g. b3 low bits 0, b4 0x2E and b5 top
		// bits 010 give (46<<3)|2 = 370.
		int frameLength = ((b3 & 0x03) << 11) | (b4 << 3) | ((b5 >> 5) & 0x07);
		// The field holds the block count minus one.
		int rawDataBlocks = (b6 & 0x03) + 1;

		if (sampleRateIndex >= SAMPLE_RATES.length)
			return null;
		// With protection_absent 0 a 2-byte CRC follows, so the header is 9 bytes.
		int headerSize = protectionAbsent == 1 ? ADTS_HEADER_SIZE : ADTS_HEADER_SIZE + 2;
		if (frameLength < headerSize)
			return null;

		AACFrame frame = new AACFrame();
		// ADTS profile 1 (LC) is object type 2.
		frame.setProfileObjectType(profile + 1);
		frame.setSampleRateIndex(sampleRateIndex);
		frame.setSampleRate(SAMPLE_RATES[sampleRateIndex]);
		frame.setChannels(channelConfigToChannels(channelConfig));
		frame.setSampleCount(SAMPLES_PER_FRAME * rawDataBlocks);
		frame.setSize(frameLength);
		return frame;
	}

	/**
	 * Writes the 2-byte AudioSpecificConfig for the frame: object type (5 bits), sample rate
	 * index (4 bits), channel configuration (4 bits), then 3 zero bits.
	 */
	public static void encodeAACCodecConfig(AACFrame frame, byte[] buf, int offset)
	{
		int objectType = frame.getProfileObjectType();
		// The 5-bit field cannot hold escaped types of 31 and above, so these and non-positive
		// types are written as AAC LC.
		if (objectType <= 0 || objectType >= 31)
			objectType = 2;
		int sampleRateIndex = getSampleRateIndex(frame);
		int channelConfig = channelsToChannelConfig(frame.getChannels());

		// For example type 2, index 4 (44100) and 2 channels give (2<<11)|(4<<7)|(2<<3) = 0x1210,
		// written as bytes 12 10.
		int config = (objectType << 11) | (sampleRateIndex << 7) | (channelConfig << 3);
		// frameLengthFlag is the first GASpecificConfig bit, which is bit 2 of the low byte.
		if (frame.getSampleCount() == 960)
			config |= 0x04; // frameLengthFlag
		buf[offset] = (byte)((config >> 8) & 0xff);
		buf[offset + 1] = (byte)(config & 0xff);
	}

	/**
	 * Writes a 7-byte ADTS header (MPEG-4, no CRC, VBR buffer fullness, one raw data block) for
	 * the frame. frame.getSize() must be the whole ADTS frame length: the raw AAC payload plus
	 * these 7 bytes.
	 */
	public static void frameToADTSBuffer(AACFrame frame, byte[] buf, int offset)
	{
		int objectType = frame.getProfileObjectType();
		// ADTS carries object types 1 to 4 only; SBR/PS streams go as their AAC LC core
		int profile = (objectType >= 1 && objectType <= 4) ? objectType - 1 : 1;
		int sampleRateIndex = getSampleRateIndex(frame);
		int channelConfig = channelsToChannelConfig(frame.getChannels());
		// frame_length has 13 bits.
		int frameLength = frame.getSize() & 0x1fff;
		// 0x7FF is the buffer fullness value that signals a variable bit rate.
		int bufferFullness = 0x7ff;

		buf[offset] = (byte)0xff;
		buf[offset + 1] = (byte)0xf1; // ID 0 (MPEG-4), layer 0, protection_absent 1
		buf[offset + 2] = (byte)((profile << 6) | (sampleRateIndex << 2) | ((channelConfig >> 2) & 0x01));
		buf[offset + 3] = (byte)(((channelConfig & 0x03) << 6) | ((frameLength >> 11) & 0x03));
		buf[offset + 4] = (byte)((frameLength >> 3) & 0xff);
		buf[offset + 5] = (byte)(((frameLength & 0x07) << 5) | ((bufferFullness >> 6) & 0x1f));
		// A field value of 0 means one raw data block.
		buf[offset + 6] = (byte)((bufferFullness & 0x3f) << 2); // number_of_raw_data_blocks_in_frame 0
	}

	private static int readObjectType(BitReader br)
	{
		int objectType = br.getInt(5);
		// Escape code: the object type is 32 plus the next 6 bits.
		if (objectType == 31)
			objectType = 32 + br.getInt(6);
		return objectType;
	}

	private static boolean isGAObjectType(int objectType)
	{
		switch (objectType)
		{
		// These are the object types whose config continues with a GASpecificConfig.
		case 1: case 2: case 3: case 4: case 6: case 7:
		case 17: case 19: case 20: case 21: case 22: case 23:
			return true;
		}
		return false;
	}

	/**
	 * The frame's index if it names a table rate, else the index of the nearest table rate.
	 */
	private static int getSampleRateIndex(AACFrame frame)
	{
		int index = frame.getSampleRateIndex();
		if (index >= 0 && index < SAMPLE_RATES.length)
			return index;
		int sampleRate = frame.getSampleRate();
		// The search starts from 44100 and replaces it only with a strictly closer rate. For
		// example 23000 gives 22050 (index 7), and 0 gives 7350.
		int best = 4;
		for (int i = 0; i < SAMPLE_RATES.length; i++)
		{
			if (Math.abs(SAMPLE_RATES[i] - sampleRate) < Math.abs(SAMPLE_RATES[best] - sampleRate))
				best = i;
		}
		return best;
	}

	private static int channelConfigToChannels(int channelConfig)
	{
		// Channel configuration 7 is 7.1, which is 8 channels.
		return channelConfig == 7 ? 8 : channelConfig;
	}

	private static int channelsToChannelConfig(int channels)
	{
		if (channels == 8)
			return 7;
		if (channels >= 0 && channels <= 6)
			return channels;
		// 7 channels, and counts beyond 8, become configuration 0.
		return 0;
	}
}
