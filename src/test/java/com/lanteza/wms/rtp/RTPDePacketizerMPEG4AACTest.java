/*
 * Drives the mpeg4-generic depacketizer directly with hand-built RTP and RTCP packets and checks
 * what reaches the stream's play packets. The first stream covers dropping before a sender report,
 * two access units in one packet, RTP timestamp wraparound and ADTS header removal. The second
 * stream adds CTS deltas to the AU headers. startTrack puts an RTPStream in publish mode in
 * live/_definst_, creates its media stream and starts a depacketizer on its streamid=0 track. A
 * sender report must reach the depacketizer through handleRTCPPacket before any packets whose
 * units are to be kept.
 */
package com.lanteza.wms.rtp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.TestRTP;
import com.lanteza.wms.TestServer;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class RTPDePacketizerMPEG4AACTest
{
	@After
	public void tearDown()
	{
		TestServer.stop();
	}

	/**
	 * The depacketizer of the AAC track of a stream published in live under name.
	 */
	static IRTPDePacketizer startTrack(RTPContext rtpContext, RTPStream rtpStream, String name)
	{
		// Mode and names are set before createStream, which publishes the stream under them.
		rtpStream.setMode(RTPStream.MODE_PUBLISH);
		rtpStream.setAppName("live");
		rtpStream.setAppInstanceName("_definst_");
		rtpStream.setStreamName(name);
		rtpStream.createStream(new RTPRequestStatus());
		// The depacketizer is looked up by the sample type of the AAC track in the SDP.
		IRTPDePacketizer dePacketizer = RTPDePacketizerFactory.createInstance(rtpContext, rtpContext.getDePacketizerList().getDePacketizerItem("mpeg4-generic"));
		dePacketizer.startup(rtpStream.getTrack("streamid=0"));
		return dePacketizer;
	}

	@Test
	public void auHeadersAndTiming() throws Exception
	{
		RTPContext rtpContext = TestServer.start().getRTPContext();
		// With config=1210 the first play packet carries 0x12 0x10 after its 0xaf 0 prefix, which
		// the first assert checks.
		RTPStream rtpStream = RTPUtils.decodeStreamInfo(rtpContext, "aac", TestRTP.AAC_SDP.replace("config=1208", "config=1210"));
		IRTPDePacketizer dePacketizer = startTrack(rtpContext, rtpStream, "aac");
		RTPTrack track = rtpStream.getTrack("streamid=0");

		// base sits 1500 ticks below 2^32 so that base + 2048 wraps: 4294965795 + 2048 −
		// 4294967296 = 547.
		long base = 0xffffffffL - 1500;
		// before any sender report the access units are dropped
		dePacketizer.handleRTPPacket(null, track, TestRTP.aacPacket(1, base - 1024, TestRTP.bytes(9, 9)), 0, 25);
		// The sender report pairs RTP timestamp base with a wall time, so base maps to timecode 0
		// in the asserts below.
		byte[] sr = TestRTP.senderReport(1000000, base);
		dePacketizer.handleRTCPPacket(null, track, sr, 0, sr.length);
		// two access units in one packet: the second is one frame (1024 samples) later
		byte[] twoUnits = TestRTP.aacPacket(2, base, TestRTP.bytes(10, 1), TestRTP.bytes(12, 2));
		dePacketizer.handleRTPPacket(null, track, twoUnits, 0, twoUnits.length);
		// the RTP timestamp wraps past 2^32; an access unit in an ADTS frame loses its header
		byte[] adts = new byte[7 + 5];
		// Seven ADTS header bytes followed by a 5-byte payload; bytes 4 and 5 hold the 13-bit
		// frame length 12, giving 12 >> 3 = 1 and ((12 & 7) << 5) | 0x1f = 0x9f.
		adts[0] = (byte)0xff;
		adts[1] = (byte)0xf1;
		adts[2] = 0x50;
		adts[3] = (byte)0x80;
		adts[4] = (byte)((adts.length >> 3) & 0xff);
		adts[5] = (byte)(((adts.length & 7) << 5) | 0x1f);
		adts[6] = (byte)0xfc;
		byte[] wrapped = TestRTP.aacPacket(3, (base + 2048) & 0xffffffffL, adts);
		dePacketizer.handleRTPPacket(null, track, wrapped, 0, wrapped.length);

		List<AMFPacket> packets = rtpStream.getStream().getPlayPackets();
		// Four play packets: the codec config, the two units of twoUnits and the unit of the ADTS
		// frame.
		assertEquals(4, packets.size());
		assertArrayEquals(new byte[]{(byte)0xaf, 0, 0x12, 0x10}, packets.get(0).getData());
		// Each unit's data follows a two-byte prefix, so the 10-byte first unit lies at bytes 2 to
		// 11.
		assertArrayEquals(TestRTP.bytes(10, 1), java.util.Arrays.copyOfRange(packets.get(1).getData(), 2, 12));
		assertEquals(0, packets.get(1).getAbsTimecode());
		// 1024 samples after base come out as 23 ms, and the wrapped timestamp 547 still follows
		// on at 46 ms.
		assertEquals(23, packets.get(2).getAbsTimecode());
		assertEquals(12 + 2, packets.get(2).getSize());
		assertEquals(46, packets.get(3).getAbsTimecode());
		// Only the 5 payload bytes plus the prefix remain, so the 7 ADTS header bytes were
		// removed.
		assertEquals(5 + 2, packets.get(3).getSize());

		// with CTS deltas (RFC 3640) an access unit is at the packet's timestamp plus its delta
		RTPStream ctsStream = RTPUtils.decodeStreamInfo(rtpContext, "cts", TestRTP.AAC_SDP.replace("indexdeltalength=3;", "indexdeltalength=3;ctsdeltalength=16;"));
		IRTPDePacketizer ctsDePacketizer = startTrack(rtpContext, ctsStream, "cts");
		RTPTrack ctsTrack = ctsStream.getTrack("streamid=0");
		ctsDePacketizer.handleRTCPPacket(null, ctsTrack, sr, 0, sr.length);
		// AU headers of 17 and 33 bits: size 10, index 0, no CTS; size 12, index delta 0, CTS 1024
		long auHeaders = ((10L << 37) | (12L << 20) | (1L << 16) | 1024) << 6;
		ByteArrayOutputStream ctsPacket = new ByteArrayOutputStream();
		// Reuses the 12-byte RTP header of twoUnits, so this packet has its sequence number and
		// timestamp base.
		ctsPacket.write(twoUnits, 0, 12);
		// AU-headers-length in bits: 17 + 33 = 50.
		ctsPacket.write(new byte[]{0, 50});
		// Writes the low 7 bytes of auHeaders, most significant first; the shift by 6 placed the
		// 50 header bits at the top of those 56 bits.
		for (int i = 6; i >= 0; i--)
			ctsPacket.write((int)(auHeaders >> (8 * i)));
		ctsPacket.write(TestRTP.bytes(10, 1));
		ctsPacket.write(TestRTP.bytes(12, 2));
		ctsDePacketizer.handleRTPPacket(null, ctsTrack, ctsPacket.toByteArray(), 0, ctsPacket.size());
		packets = ctsStream.getStream().getPlayPackets();
		// Three play packets: the codec config plus the two units.
		assertEquals(3, packets.size());
		assertEquals(0, packets.get(1).getAbsTimecode());
		// The CTS delta of 1024 ticks puts the second unit 23 ms after the first.
		assertEquals(23, packets.get(2).getAbsTimecode());
		assertEquals(12 + 2, packets.get(2).getSize());
	}
}
