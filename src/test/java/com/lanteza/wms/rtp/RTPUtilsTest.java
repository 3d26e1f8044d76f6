/*
 * Checks that RTPUtils.decodeStreamInfo turns an SDP with an AAC, an H.264 and an MPEG-TS media
 * section into named tracks. It checks their rates, channel counts, format parameters, ports, TTL
 * and codec configs, including the avcC record built from sprop-parameter-sets. SPS and PPS are
 * public so RTSPPlayTest can reuse them.
 */
package com.lanteza.wms.rtp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.Base64;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import org.junit.Test;

public class RTPUtilsTest
{
	/**
	 * These bytes appear Base64 encoded in sprop-parameter-sets and again in the expected avcC
	 * record.
	 */
	public static final byte[] SPS = {0x67, 0x42, (byte)0xc0, 0x1e, (byte)0xd9, 0x00, (byte)0xa0, 0x47, (byte)0xfe, (byte)0xc8};
	public static final byte[] PPS = {0x68, (byte)0xce, 0x3c, (byte)0x80};

	@Test
	public void sdpDecodesIntoTracks()
	{
		String sdp = "v=0\no=- 1234 5 IN IP4 10.0.0.1\ns=cam\nc=IN IP4 239.1.1.1/16\nt=0 0\n"
			+"m=audio 5000 RTP/AVP 97\na=rtpmap:97 mpeg4-generic/48000/2\na=fmtp:97 streamtype=5; SizeLength=13; config=1190\na=control:trackID=1\n"
			+"m=video 5002 RTP/AVP 96\na=rtpmap:96 H264/90000\na=fmtp:96 packetization-mode=1;profile-level-id=42C01E;sprop-parameter-sets="
			+Base64.encodeBytes(SPS)+","+Base64.encodeBytes(PPS)+"\n"
			+"m=video 0 RTP/AVP 33\na=rtpmap:33 MP2T/90000\na=control:ts\n";
		RTPStream stream = RTPUtils.decodeStreamInfo(null, "cam", sdp);

		// A track is named by its a=control value where it has one, otherwise by its media type,
		// as with "video" for the H264 section.
		assertEquals(java.util.List.of("trackID=1", "video", "ts"), stream.getTrackNames());
		assertEquals("239.1.1.1", stream.getHost());

		RTPTrack audio = stream.getTrack("trackID=1");
		assertTrue(audio.isAudio());
		assertEquals("mpeg4-generic", audio.getSampleType());
		assertEquals(48000, audio.getTimescale());
		assertEquals(2, audio.getChannelCount());
		// Format parameter keys are stored lowercased, so SizeLength is read as "sizelength".
		assertEquals("13", audio.getTrackInfo("sizelength"));
		// The hex string config=1190 becomes the two bytes 0x11 0x90.
		assertArrayEquals(new byte[]{0x11, (byte)0x90}, audio.getCodecConfig());
		assertEquals(5000, audio.getRTPInPortNum());
		// The RTCP port is the RTP port from the m= line plus one.
		assertEquals(5001, audio.getRTCPInPortNum());
		assertEquals(16, audio.getRTPTTL());

		RTPTrack video = stream.getVideoTrack();
		assertEquals(90000, video.getTimescale());
		byte[] avcc = video.getCodecConfig();
		// version, profile-level-id, 4-byte lengths, one SPS, SPS, one PPS, PPS
		assertEquals(1 + 3 + 1 + 1 + 2 + SPS.length + 1 + 2 + PPS.length, avcc.length);
		// 0xff and 0xe1 put reserved all-ones bits before the length-size field (4 bytes) and the
		// SPS count (1).
		assertArrayEquals(new byte[]{1, 0x42, (byte)0xc0, 0x1e, (byte)0xff, (byte)0xe1, 0, (byte)SPS.length}, java.util.Arrays.copyOf(avcc, 8));
		assertArrayEquals(PPS, java.util.Arrays.copyOfRange(avcc, avcc.length - PPS.length, avcc.length));
		assertArrayEquals(SPS, video.getSPS());

		// The MP2T track, whose m= line has port 0, reports no RTCP.
		assertFalse(stream.getTrack("ts").isRTCP());
	}
}
