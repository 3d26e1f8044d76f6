/*
 * Publishes to the server the way an RTSP client would: OPTIONS, ANNOUNCE with the AAC SDP, SETUP
 * of track streamid=0 over interleaved TCP in record mode, then RECORD. It then sends an RTCP
 * sender report on channel 1 and three RTP packets on channel 0, checks the play packets of the
 * resulting live stream, and checks that TEARDOWN closes the connection and removes the stream.
 * announceRefusals checks the ANNOUNCE status for an unknown application, an SDP with only an
 * H.264 track and a malformed AAC config, each on a new connection. setUp and tearDown start and
 * stop TestServer around each test.
 */
package com.lanteza.wms.rtsp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.TestRTP;
import com.lanteza.wms.TestRTSPClient;
import com.lanteza.wms.TestServer;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.MediaStream;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RTSPPublishTest
{
	private IApplicationInstance live = null;
	private String base = null;

	@Before
	public void setUp() throws Exception
	{
		live = TestServer.start().getApplication("live").getAppInstance("");
		// base ends at the server root; each request appends the application and stream name.
		base = "rtsp://127.0.0.1:"+TestServer.rtspPort+"/";
	}

	@After
	public void tearDown()
	{
		TestServer.stop();
	}

	@Test
	public void publishAACOverInterleavedRTSP() throws Exception
	{
		try (TestRTSPClient client = new TestRTSPClient(TestServer.rtspPort))
		{
			assertEquals(200, client.request("OPTIONS", base+"live/pub", null, null));
			assertTrue(client.headers.get("public").contains("ANNOUNCE"));
			assertEquals(200, client.request("ANNOUNCE", base+"live/pub", "Content-Type: application/sdp\r\n", TestRTP.AAC_SDP));
			// The session id comes from the ANNOUNCE response.
			assertNotNull(client.sessionId);
			assertEquals(200, client.request("SETUP", base+"live/pub/streamid=0", "Transport: RTP/AVP/TCP;unicast;interleaved=0-1;mode=record\r\n", null));
			assertTrue(client.headers.get("transport").contains("interleaved=0-1"));
			assertEquals(200, client.request("RECORD", base+"live/pub", "Range: npt=0.000-\r\n", null));

			// Each in-session request is answered 200 and echoes the session id and CSeq.
			for (String method : new String[]{"OPTIONS", "GET_PARAMETER", "SET_PARAMETER", "REDIRECT"})
			{
				assertEquals(200, client.request(method, base+"live/pub", null, null));
				assertEquals(client.sessionId, client.headers.get("session"));
				assertTrue(client.headers.containsKey("cseq"));
			}

			// The sender report's RTP timestamp 10000 equals that of the first RTP packet, which
			// therefore lands at timecode 0.
			client.sendFrame(1, TestRTP.senderReport(System.currentTimeMillis(), 10000));
			for (int i = 0; i < 3; i++)
				client.sendFrame(0, TestRTP.aacPacket(i, 10000 + 1024 * i, TestRTP.bytes(20 + i, i)));

			MediaStream stream = live.getStreams().getStream("pub");
			for (int i = 0; i < 100 && stream.getPlayPackets().size() < 4; i++)
				Thread.sleep(20);
			List<AMFPacket> packets = stream.getPlayPackets();
			assertEquals(4, packets.size());
			// The first play packet is the codec config from config=1208 in the SDP.
			assertArrayEquals(new byte[]{(byte)0xaf, 0, 0x12, 0x08}, packets.get(0).getData());
			assertEquals(0, packets.get(1).getAbsTimecode());
			assertEquals(23, packets.get(2).getAbsTimecode());
			assertEquals(46, packets.get(3).getAbsTimecode());
			assertEquals(2 + 22, packets.get(3).getSize());

			assertEquals(200, client.request("TEARDOWN", base+"live/pub", null, null));
			// read returns -1 because the server closed the connection after TEARDOWN.
			assertEquals(-1, client.socket.getInputStream().read());
			assertNull(live.getStreams().getStream("pub"));
		}
	}

	@Test
	public void announceRefusals() throws Exception
	{
		try (TestRTSPClient client = new TestRTSPClient(TestServer.rtspPort))
		{
			assertEquals(403, client.request("ANNOUNCE", base+"nosuchapp/pub", "Content-Type: application/sdp\r\n", TestRTP.AAC_SDP));
		}
		try (TestRTSPClient client = new TestRTSPClient(TestServer.rtspPort))
		{
			String h264 = "v=0\r\ns=x\r\nt=0 0\r\nm=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\na=control:trackID=1\r\n";
			assertEquals(461, client.request("ANNOUNCE", base+"live/vid", "Content-Type: application/sdp\r\n", h264));
		}
		try (TestRTSPClient client = new TestRTSPClient(TestServer.rtspPort))
		{
			// an AAC config that is no hex string
			assertEquals(500, client.request("ANNOUNCE", base+"live/bad", "Content-Type: application/sdp\r\n", TestRTP.AAC_SDP.replace("config=1208", "config=zz")));
		}
	}
}
