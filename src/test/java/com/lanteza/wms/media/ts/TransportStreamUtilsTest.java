package com.lanteza.wms.media.ts;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TransportStreamUtilsTest
{
	/**
	 * Bitwise CRC-32/MPEG-2: polynomial 0x04C11DB7, initial 0xFFFFFFFF, no reflection.
	 */
	private static int crc(byte[] buf, int off, int len)
	{
		int crc = 0xffffffff;
		for (int i = off; i < off + len; i++)
		{
			crc ^= (buf[i] & 0xff) << 24;
			for (int b = 0; b < 8; b++)
				crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
		}
		return crc;
	}

	private static int u8(byte[] buf, int pos)
	{
		return buf[pos] & 0xff;
	}

	private static int u16(byte[] buf, int pos)
	{
		return (u8(buf, pos) << 8) | u8(buf, pos + 1);
	}

	/**
	 * Checks the TS header at off and the section after the pointer field: its CRC against the
	 * bitwise one, the CRC over section+CRC being 0, and 0xFF stuffing to the packet end.
	 * Returns the section_length.
	 */
	private static int checkPacket(byte[] buf, int off, int pid, int cc, int tableId)
	{
		assertEquals(0x47, u8(buf, off));
		assertEquals(0x4000 | pid, u16(buf, off + 1)); // payload_unit_start + PID
		assertEquals(0x10 | cc, u8(buf, off + 3));
		assertEquals(0, u8(buf, off + 4)); // pointer_field
		int sec = off + 5;
		assertEquals(tableId, u8(buf, sec));
		assertEquals(0xb000, u16(buf, sec + 1) & 0xf000);
		int sectionLength = u16(buf, sec + 1) & 0x0fff;
		int crcPos = sec + 3 + sectionLength - 4;
		assertEquals(crc(buf, sec, crcPos - sec), (u16(buf, crcPos) << 16) | u16(buf, crcPos + 2));
		assertEquals(0, crc(buf, sec, crcPos + 4 - sec));
		for (int i = crcPos + 4; i < off + 188; i++)
			assertEquals(0xff, u8(buf, i));
		return sectionLength;
	}

	@Test
	public void patAndPmtPackets()
	{
		assertEquals(0x0f, TransportStreamUtils.audioCodecToStreamType(10));
		assertEquals(0x1b, TransportStreamUtils.videoCodecToStreamType(7));

		// PAT written in the middle of a block, continuity counter 17 -> 1
		byte[] block = new byte[12 + 2 * 188 + 10];
		TransportStreamUtils.fillPAT(block, 12, 17);
		assertEquals(13, checkPacket(block, 12, 0x0000, 1, 0x00));
		int pat = 12 + 5;
		assertEquals(1, u16(block, pat + 3)); // transport_stream_id
		assertEquals(0xc1, u8(block, pat + 5)); // version 0, current_next 1
		assertEquals(1, u16(block, pat + 8)); // program_number
		assertEquals(0xe000 | 0x1000, u16(block, pat + 10)); // PMT PID
		// a known CRC: this PAT section always ends in the same four bytes
		assertEquals(0x2AB104B2, (u16(block, pat + 12) << 16) | u16(block, pat + 14));

		// PMT with H.264 video and AAC audio right after it
		int off = 12 + 188;
		TransportStreamUtils.fillPMT(block, off, 17, 0x100, 0x101, 0x1b, 0x0f);
		assertEquals(9 + 2 * 5 + 4, checkPacket(block, off, 0x1000, 1, 0x02));
		int pmt = off + 5;
		assertEquals(1, u16(block, pmt + 3)); // program_number
		assertEquals(0xe000 | 0x100, u16(block, pmt + 8)); // PCR PID = video
		assertEquals(0xf000, u16(block, pmt + 10)); // program_info_length 0
		assertEquals(0x1b, u8(block, pmt + 12));
		assertEquals(0xe000 | 0x100, u16(block, pmt + 13));
		assertEquals(0xf000, u16(block, pmt + 15));
		assertEquals(0x0f, u8(block, pmt + 17));
		assertEquals(0xe000 | 0x101, u16(block, pmt + 18));
		assertEquals(0xf000, u16(block, pmt + 20));
		assertEquals(0, u8(block, off + 188)); // nothing written past the packet

		// audio only: one stream, PCR on the audio PID
		byte[] audioOnly = new byte[188];
		TransportStreamUtils.fillPMT(audioOnly, 0, 3, 0x100, 0x101, TransportStreamUtils.videoCodecToStreamType(-1), 0x0f);
		assertEquals(9 + 5 + 4, checkPacket(audioOnly, 0, 0x1000, 3, 0x02));
		assertEquals(0xe000 | 0x101, u16(audioOnly, 5 + 8));
		assertEquals(0x0f, u8(audioOnly, 5 + 12));
	}
}
