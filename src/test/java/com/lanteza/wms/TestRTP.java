/*
 * Builds raw RTP packets of AAC access units in the AAC-hbr layout that AAC_SDP announces, and
 * RTCP sender reports that map an RTP timestamp to wall-clock time; both carry the same fixed
 * SSRC.
 */
package com.lanteza.wms;

/**
 * Builds RTP packets carrying AAC access units (RFC 3640, AAC-hbr) and RTCP sender reports.
 */
public class TestRTP
{
	public static final String AAC_SDP = "v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=test\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
		+"m=audio 0 RTP/AVP 97\r\nb=AS:64\r\na=rtpmap:97 MPEG4-GENERIC/44100/1\r\n"
		+"a=fmtp:97 profile-level-id=1;mode=AAC-hbr;sizelength=13;indexlength=3;indexdeltalength=3;config=1208\r\n"
		+"a=control:streamid=0\r\n";

	/**
	 * One RTP packet (payload type 97) whose access units each get a 16-bit AU header.
	 */
	public static byte[] aacPacket(int seq, long timestamp, byte[]... accessUnits)
	{
		int dataLen = 0;
		for (byte[] au : accessUnits)
			dataLen += au.length;
		// The packet is a 12-byte RTP header, a 2-byte AU-headers-length, 2 bytes per AU, then the
		// data, so units of 100 and 50 bytes make 168 bytes.
		byte[] packet = new byte[12 + 2 + 2 * accessUnits.length + dataLen];
		packet[0] = (byte)0x80;
		packet[1] = (byte)(0x80 | 97);
		packet[2] = (byte)(seq >> 8);
		packet[3] = (byte)seq;
		for (int i = 0; i < 4; i++)
			packet[4 + i] = (byte)(timestamp >> (24 - 8 * i));
		packet[8] = 0x12;
		packet[9] = 0x34;
		packet[10] = 0x56;
		packet[11] = 0x78;
		int bits = 16 * accessUnits.length;
		packet[12] = (byte)(bits >> 8);
		packet[13] = (byte)bits;
		int pos = 14;
		for (byte[] au : accessUnits)
		{
			// Each AU header is a 13-bit size then a zero 3-bit index, as sizelength and
			// indexlength say: 300 bytes gives 0x09, 0x60, which is 300 << 3.
			packet[pos++] = (byte)(au.length >> 5);
			packet[pos++] = (byte)((au.length << 3) & 0xff);
		}
		for (byte[] au : accessUnits)
		{
			System.arraycopy(au, 0, packet, pos, au.length);
			pos += au.length;
		}
		return packet;
	}

	/**
	 * An RTCP sender report tying rtpTimestamp to the NTP time of unixMillis.
	 */
	public static byte[] senderReport(long unixMillis, long rtpTimestamp)
	{
		byte[] sr = new byte[28];
		sr[0] = (byte)0x80;
		sr[1] = (byte)200;
		// The length field is the size in 32-bit words minus one: 28 bytes are 7 words, so 6.
		sr[3] = 6;
		sr[4] = 0x12;
		sr[5] = 0x34;
		sr[6] = 0x56;
		sr[7] = 0x78;
		long seconds = unixMillis / 1000 + 2208988800L;
		// Milliseconds are scaled to units of 2^-32 s, so 500 ms gives 0x80000000.
		long fraction = ((unixMillis % 1000) << 32) / 1000;
		for (int i = 0; i < 4; i++)
		{
			sr[8 + i] = (byte)(seconds >> (24 - 8 * i));
			sr[12 + i] = (byte)(fraction >> (24 - 8 * i));
			sr[16 + i] = (byte)(rtpTimestamp >> (24 - 8 * i));
		}
		return sr;
	}

	public static byte[] bytes(int len, int fill)
	{
		byte[] ret = new byte[len];
		java.util.Arrays.fill(ret, (byte)fill);
		return ret;
	}
}
