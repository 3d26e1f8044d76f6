/*
 * Plays and pushes streams of the live application that the test publishes itself through
 * writeAudio and writeVideo. A TestRTSPClient does SETUP and PLAY over interleaved TCP, and the
 * MPEG-TS carried in the returned RTP frames is parsed packet by packet. A DESCRIBE of an AAC
 * stream is refused with 415. startRTPPull pushes MPEG-TS over RTP to a local UDP socket until
 * stopRTPPull. setUp starts TestServer and records the RTSP base URL before each test, and
 * tearDown stops it.
 */
package com.lanteza.wms.rtsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.TestRTSPClient;
import com.lanteza.wms.TestServer;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.RTPUtilsTest;
import com.lanteza.wms.rtp.model.RTPPushPublishSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.RTPUtils;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RTSPPlayTest
{
	private IApplicationInstance live = null;
	private String base = null;

	@Before
	public void setUp() throws Exception
	{
		live = TestServer.start().getApplication("live").getAppInstance("");
		base = "rtsp://127.0.0.1:"+TestServer.rtspPort+"/live/";
	}

	@After
	public void tearDown()
	{
		TestServer.stop();
	}

	static void writeAudio(IMediaStream stream, long timecode, byte[] data)
	{
		// The timecode and size are set before startAudioPacket, and the data is added after it.
		stream.setAudioTC(timecode, true);
		stream.setAudioSize(data.length);
		stream.startAudioPacket();
		stream.addAudioData(data, 0, data.length);
	}

	static void writeVideo(IMediaStream stream, long timecode, byte[] data)
	{
		stream.setVideoTC(timecode, true);
		stream.setVideoSize(data.length);
		stream.startVideoPacket();
		stream.addVideoData(data, 0, data.length);
	}

	/**
	 * Publishes count audio frames of 300 bytes, 23 ms apart starting at from × 23; each begins
	 * 0xaf 1 and is zero after that.
	 */
	static void publishFrames(IMediaStream stream, int from, int count)
	{
		for (int i = from; i < from + count; i++)
		{
			byte[] frame = new byte[300];
			frame[0] = (byte)0xaf;
			frame[1] = 1;
			writeAudio(stream, i * 23, frame);
		}
	}

	@Test
	public void mpegtsPlayOverInterleavedTCP() throws Exception
	{
		IMediaStream stream = live.getStreams().createStream("ts");
		// The 0xaf 0 packet is the AAC codec config; it is published before any client connects.
		writeAudio(stream, 0, new byte[]{(byte)0xaf, 0, 0x12, 0x08});
		try (TestRTSPClient client = new TestRTSPClient(TestServer.rtspPort))
		{
			// interleaved=0-1 requests RTP on channel 0 and RTCP on channel 1 of the RTSP
			// connection itself.
			assertEquals(200, client.request("SETUP", base+"ts", "Transport: RTP/AVP/TCP;unicast;interleaved=0-1\r\n", null));
			assertTrue(client.headers.get("transport").startsWith("RTP/AVP/TCP"));
			assertEquals(200, client.request("PLAY", base+"ts", "Range: npt=0-\r\n", null));
			assertTrue(client.headers.containsKey("range"));
			assertTrue(client.headers.get("rtp-info").contains("seq="));

			// a key frame with an AUD and a PPS but no SPS gets the SPS of the codec config
			writeVideo(stream, 0, RTPUtils.formatH264CodecConfigPacket(RTPUtilsTest.SPS, List.of(RTPUtilsTest.PPS), null));
			// After the five-byte video header each NAL unit follows a 4-byte length: 2 bytes for
			// the AUD, 4 for the PPS and 3 for the slice.
			writeVideo(stream, 10, new byte[]{0x17, 1, 0, 0, 0, 0, 0, 0, 2, 9, 0x10, 0, 0, 0, 4, 0x68, (byte)0xce, 0x3c, (byte)0x80, 0, 0, 0, 3, 0x65, (byte)0x88, 0x40});
			publishFrames(stream, 1, 30);
			ByteArrayOutputStream ts = new ByteArrayOutputStream();
			// Collects at least 14 TS packets of 188 bytes.
			while (ts.size() < 14 * 188)
			{
				byte[] frame = client.readFrame();
				// frame[0] is the interleaved channel, 0 for RTP; the 12-byte RTP header starts at
				// index 1, so the TS payload begins at index 13.
				assertEquals(0, frame[0]);
				assertEquals(0x80, frame[1] & 0xc0);
				ts.write(frame, 13, frame.length - 13);
			}
			byte[] data = ts.toByteArray();
			Set<Integer> pids = new HashSet<Integer>();
			boolean sawADTS = false;
			for (int off = 0; off + 188 <= data.length; off += 188)
			{
				assertEquals(0x47, data[off] & 0xff);
				// The 13-bit PID is the low 5 bits of byte 1 plus all of byte 2.
				int pid = ((data[off + 1] & 0x1f) << 8) | (data[off + 2] & 0xff);
				pids.add(pid);
				if (pid == 0)
					assertEquals(0, data[off + 5]);
				// 0x40 is the payload-unit-start bit, so this TS packet begins a new audio PES
				// packet.
				if (pid == 0x101 && (data[off + 1] & 0x40) != 0)
				{
					// When the adaptation-field flag 0x20 is set, the payload starts after the
					// adaptation field's length byte and its length.
					int payload = off + 4 + ((data[off + 3] & 0x20) != 0 ? 1 + (data[off + 4] & 0xff) : 0);
					// Byte 3 of the PES header, after the 00 00 01 start code, is the stream id;
					// 0xc0 is an audio stream.
					assertEquals(0xc0, data[payload + 3] & 0xff);
					// Byte 8 gives the PES header data length, so the elementary data starts 9 +
					// that length bytes in.
					int es = payload + 9 + (data[payload + 8] & 0xff);
					// An ADTS frame begins with the 12-bit sync word 0xfff.
					sawADTS |= (data[es] & 0xff) == 0xff && (data[es + 1] & 0xf0) == 0xf0;
				}
			}
			assertTrue(pids.containsAll(Set.of(0, 0x1000, 0x101, 0x100)));
			assertTrue(sawADTS);
			// ISO-8859-1 maps each byte to one char, so this byte search finds the SPS from the
			// codec config behind a 4-byte start code, even though the key frame itself carried no
			// SPS.
			assertTrue(new String(data, "ISO-8859-1").contains("\0\0\0\1"+new String(RTPUtilsTest.SPS, "ISO-8859-1")));
			assertEquals(200, client.request("TEARDOWN", base+"ts", null, null));
		}
	}

	@Test
	public void describeEndsAtTheLicenceRefusal() throws Exception
	{
		IMediaStream stream = live.getStreams().createStream("aac");
		writeAudio(stream, 0, new byte[]{(byte)0xaf, 0, 0x12, 0x08});
		publishFrames(stream, 1, 2);
		try (TestRTSPClient client = new TestRTSPClient(TestServer.rtspPort))
		{
			assertEquals(415, client.request("DESCRIBE", base+"aac", "Accept: application/sdp\r\n", null));
		}
	}

	@Test
	public void rtpPushToAUDPPort() throws Exception
	{
		IMediaStream stream = live.getStreams().createStream("push");
		writeAudio(stream, 0, new byte[]{(byte)0xaf, 0, 0x12, 0x08});
		try (DatagramSocket socket = new DatagramSocket(0))
		{
			// The returned session's SDP must describe an MP2T/90000 payload.
			RTPPushPublishSession push = RTPUtils.startRTPPull(live, "push", true, "127.0.0.1", socket.getLocalPort());
			assertTrue(push.getSDPData().contains("MP2T/90000"));
			// the push's socket opens on the handler pool: publish until its first datagram
			DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
			socket.setSoTimeout(100);
			// Up to 31 rounds of 30 frames with a 100 ms receive timeout each; the assert fails
			// once round 30 also times out.
			for (int i = 0; ; i++)
			{
				publishFrames(stream, 1 + 30 * i, 30);
				try
				{
					socket.receive(packet);
					break;
				}
				catch (SocketTimeoutException e)
				{
					assertTrue(i < 30);
				}
			}
			assertEquals(0x80, packet.getData()[0] & 0xc0);
			// The TS sync byte 0x47 follows directly on the 12-byte RTP header.
			assertEquals(0x47, packet.getData()[12] & 0xff);

			RTPUtils.stopRTPPull(push);
			// Frames published right after stopRTPPull get 300 ms and are then drained until 200
			// ms pass in silence, so datagrams already in flight do not fail the check below.
			publishFrames(stream, 1000, 30);
			Thread.sleep(300);
			socket.setSoTimeout(200);
			try
			{
				while (true)
					socket.receive(packet);
			}
			catch (SocketTimeoutException e)
			{
			}
			// Any datagram for these later frames reaches the AssertionError.
			publishFrames(stream, 1030, 30);
			try
			{
				socket.receive(packet);
				throw new AssertionError("packets after stopRTPPull");
			}
			catch (SocketTimeoutException e)
			{
			}
			// The push session still returns its RTP session after the stop.
			assertNotNull(push.getRTPSession());
		}
	}
}
