package com.lanteza.wms.media.ts;

/**
 * MPEG-2 transport stream (ISO 13818-1) helpers: FLV codec ids to PMT stream types, and whole
 * 188-byte PAT and PMT packets for a single program.
 */
public class TransportStreamUtils
{
	private static final int TS_PACKETLEN = 188;
	private static final int TS_SYNCBYTE = 0x47;
	private static final int PAT_PID = 0x0000;
	private static final int PMT_PID = 0x1000;
	private static final int PROGRAM_NUMBER = 1;
	private static final int TRANSPORT_STREAM_ID = 1;

	/**
	 * Table for a byte-at-a-time, MSB-first CRC.
	 */
	private static final int[] CRC_TABLE = new int[256];

	static
	{
		for (int i = 0; i < 256; i++)
		{
			int crc = i << 24;
			for (int j = 0; j < 8; j++)
				crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
			CRC_TABLE[i] = crc;
		}
	}

	/**
	 * FLV audio codec id to stream type: 10 (AAC) gives 0x0f (ADTS AAC), 2 (MP3) gives 0x03
	 * (MPEG-1 audio), anything else 0 (no audio stream).
	 */
	public static int audioCodecToStreamType(int flvAudioCodec)
	{
		switch (flvAudioCodec)
		{
		case 10: return 0x0f;
		case 2: return 0x03;
		}
		return 0;
	}

	/**
	 * FLV video codec id to stream type: 7 (H.264) gives 0x1b, anything else 0 (no video stream).
	 */
	public static int videoCodecToStreamType(int flvVideoCodec)
	{
		if (flvVideoCodec == 7)
			return 0x1b;
		return 0;
	}

	/**
	 * Writes a whole 188-byte TS packet at buf[offset]: PID 0, payload start, the low 4 bits of
	 * continuityCounter, pointer field 0, then the PAT section naming program 1 on PMT_PID, its
	 * CRC, and 0xFF stuffing to the end of the packet.
	 */
	public static void fillPAT(byte[] buf, int offset, long continuityCounter)
	{
		int pos = fillTSHeader(buf, offset, PAT_PID, continuityCounter);
		int sectionStart = pos;

		buf[pos++] = 0x00; // table_id: program_association_section
		// 13 = transport_stream_id (2), the version byte and two section numbers (3), one program
		// entry (4), and the CRC (4).
		int sectionLength = 5 + 4 + 4; // header after the length, one program, CRC
		pos = putSectionLength(buf, pos, sectionLength);
		buf[pos++] = (byte)((TRANSPORT_STREAM_ID >> 8) & 0xff);
		buf[pos++] = (byte)(TRANSPORT_STREAM_ID & 0xff);
		buf[pos++] = (byte)0xc1; // reserved, version 0, current_next_indicator 1
		buf[pos++] = 0x00; // section_number
		buf[pos++] = 0x00; // last_section_number
		buf[pos++] = (byte)((PROGRAM_NUMBER >> 8) & 0xff);
		buf[pos++] = (byte)(PROGRAM_NUMBER & 0xff);
		// The top 3 reserved bits are set.
		buf[pos++] = (byte)(0xe0 | ((PMT_PID >> 8) & 0x1f));
		buf[pos++] = (byte)(PMT_PID & 0xff);

		// The CRC covers table_id through the last program byte; the TS header and pointer_field
		// are excluded.
		pos = putCRC(buf, sectionStart, pos);
		// Stuffing fills the packet out to 188 bytes.
		fillStuffing(buf, pos, offset + TS_PACKETLEN);
	}

	/**
	 * Writes a whole 188-byte TS packet at buf[offset] holding the PMT of program 1 on PMT_PID,
	 * with the low 4 bits of continuityCounter. Video (videoPID, videoStreamType) and then audio
	 * (audioPID, audioStreamType) are listed, each only when its stream type is not 0. The PCR
	 * PID is the video PID when there is video, else the audio PID, else 0x1FFF.
	 */
	public static void fillPMT(byte[] buf, int offset, long continuityCounter, int videoPID, int audioPID, int videoStreamType, int audioStreamType)
	{
		int pos = fillTSHeader(buf, offset, PMT_PID, continuityCounter);
		int sectionStart = pos;

		int streamCount = (videoStreamType != 0 ? 1 : 0) + (audioStreamType != 0 ? 1 : 0);
		// 0x1FFF means no PCR PID.
		int pcrPID = videoStreamType != 0 ? videoPID : (audioStreamType != 0 ? audioPID : 0x1fff);

		buf[pos++] = 0x02; // table_id: TS_program_map_section
		// 9 = program number, version, section numbers, PCR PID and program_info_length. Each
		// stream adds 5 and the CRC adds 4, so video plus audio gives 23.
		int sectionLength = 9 + 5 * streamCount + 4;
		pos = putSectionLength(buf, pos, sectionLength);
		buf[pos++] = (byte)((PROGRAM_NUMBER >> 8) & 0xff);
		buf[pos++] = (byte)(PROGRAM_NUMBER & 0xff);
		buf[pos++] = (byte)0xc1; // reserved, version 0, current_next_indicator 1
		buf[pos++] = 0x00; // section_number
		buf[pos++] = 0x00; // last_section_number
		buf[pos++] = (byte)(0xe0 | ((pcrPID >> 8) & 0x1f));
		buf[pos++] = (byte)(pcrPID & 0xff);
		buf[pos++] = (byte)0xf0; // reserved, program_info_length 0
		buf[pos++] = 0x00;

		if (videoStreamType != 0)
			pos = putStream(buf, pos, videoStreamType, videoPID);
		if (audioStreamType != 0)
			pos = putStream(buf, pos, audioStreamType, audioPID);

		pos = putCRC(buf, sectionStart, pos);
		fillStuffing(buf, pos, offset + TS_PACKETLEN);
	}

	/**
	 * CRC-32/MPEG-2 (polynomial 0x04C11DB7, initial 0xFFFFFFFF, no reflection, no final xor).
	 */
	private static int crc32(byte[] buf, int offset, int len)
	{
		int crc = 0xffffffff;
		for (int i = offset; i < offset + len; i++)
			crc = (crc << 8) ^ CRC_TABLE[((crc >>> 24) ^ buf[i]) & 0xff];
		return crc;
	}

	/**
	 * The 4-byte TS header with payload_unit_start set and payload only, then pointer_field 0.
	 * Returns the position of the section.
	 */
	private static int fillTSHeader(byte[] buf, int offset, int pid, long continuityCounter)
	{
		int pos = offset;
		buf[pos++] = (byte)TS_SYNCBYTE;
		// 0x40 sets payload_unit_start_indicator; the error and priority bits stay 0.
		buf[pos++] = (byte)(0x40 | ((pid >> 8) & 0x1f));
		buf[pos++] = (byte)(pid & 0xff);
		// 0x10 means payload only, with no adaptation field. The counter wraps every 16 packets.
		buf[pos++] = (byte)(0x10 | (continuityCounter & 0x0f));
		buf[pos++] = 0x00; // pointer_field
		return pos;
	}

	private static int putSectionLength(byte[] buf, int pos, int sectionLength)
	{
		// section_syntax_indicator 1, '0', reserved 11, 12-bit section_length
		buf[pos++] = (byte)(0xb0 | ((sectionLength >> 8) & 0x0f));
		buf[pos++] = (byte)(sectionLength & 0xff);
		return pos;
	}

	private static int putStream(byte[] buf, int pos, int streamType, int pid)
	{
		buf[pos++] = (byte)(streamType & 0xff);
		buf[pos++] = (byte)(0xe0 | ((pid >> 8) & 0x1f));
		buf[pos++] = (byte)(pid & 0xff);
		buf[pos++] = (byte)0xf0; // reserved, ES_info_length 0
		buf[pos++] = 0x00;
		return pos;
	}

	private static int putCRC(byte[] buf, int sectionStart, int pos)
	{
		int crc = crc32(buf, sectionStart, pos - sectionStart);
		buf[pos++] = (byte)((crc >> 24) & 0xff);
		buf[pos++] = (byte)((crc >> 16) & 0xff);
		buf[pos++] = (byte)((crc >> 8) & 0xff);
		buf[pos++] = (byte)(crc & 0xff);
		return pos;
	}

	private static void fillStuffing(byte[] buf, int pos, int end)
	{
		while (pos < end)
			buf[pos++] = (byte)0xff;
	}
}
