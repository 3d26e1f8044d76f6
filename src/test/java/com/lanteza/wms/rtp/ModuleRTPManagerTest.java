/*
 * Exercises the setupRTPChannel and teardownRTPChannel module functions of the live application
 * end to end. Requests built by call and channel are invoked through the application's module
 * functions, the answer is read back from the client's queued responses, and real UDP datagrams
 * sent to the granted ports must reach the published stream. The test then checks that teardown
 * removes the stream and frees the port pair, that a setup failing part way answers 500 without
 * leaving a stream, and that removing the client ends its remaining channels.
 */
package com.lanteza.wms.rtp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.TestRTP;
import com.lanteza.wms.TestServer;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.After;
import org.junit.Test;

public class ModuleRTPManagerTest
{
	@After
	public void tearDown()
	{
		TestServer.stop();
	}

	/**
	 * Builds the AMF argument list: the function name, the number 1, an empty item, the stream
	 * name from args[0] and, if given, args[1] as the request object. args[0] must be a String and
	 * args[1] an AMFDataObj, or the casts throw.
	 */
	static AMFDataList call(String name, Object... args)
	{
		AMFDataList params = new AMFDataList();
		params.add(new AMFDataItem(name));
		params.add(new AMFDataItem(1));
		params.add(new AMFDataItem());
		params.add(new AMFDataItem((String)args[0]));
		if (args.length > 1)
			params.add((AMFDataObj)args[1]);
		return params;
	}

	/**
	 * A setupRTPChannel request for the AAC track of TestRTP.AAC_SDP into the live stream name.
	 */
	static AMFDataObj channel(String name, AMFDataObj track)
	{
		AMFDataMixedArray tracks = new AMFDataMixedArray();
		// The key "streamid=0" is the track name later used to find this track in the result's
		// tracks array.
		tracks.put("streamid=0", track);
		AMFDataObj request = new AMFDataObj();
		request.put("url", "rtsp://127.0.0.1/live/"+name);
		request.put("sdp", TestRTP.AAC_SDP);
		request.put("tracks", tracks);
		return request;
	}

	@Test
	public void setupAndTeardownAnRTPChannel() throws Exception
	{
		IApplicationInstance live = TestServer.start().getApplication("live").getAppInstance("");
		Client client = new Client(live.getVHost(), "127.0.0.1");
		client.init(live);
		// Clearing the low bit makes the RTP port even so that port + 1 is the RTCP port; for
		// example, 50001 becomes 50000 and RTCP goes to 50001.
		int port = TestServer.freePort() & ~1;

		AMFDataObj track = new AMFDataObj();
		track.put("port", port);
		AMFDataObj request = channel("chan1", track);
		// invoke is only asserted to return true; the result itself is queued on the client and
		// read on the next line.
		assertTrue(live.getModFunctions().invoke("setupRTPChannel", client, new RequestFunction(), call("setupRTPChannel", "chan1", request)));

		// removeAll drains the client's queued responses; the first one's body holds the result
		// object at index 3.
		AMFDataObj result = client.getRespFunctions().removeAll().get(0).getBody().getObject(3);
		assertNotNull(result.getString("sessionId"));
		assertEquals(200, result.getInt("responseCode"));
		AMFDataObj resultTrack = ((AMFDataMixedArray)result.get("tracks")).getObject("streamid=0");
		assertEquals(port, resultTrack.getInt("rtpPort"));
		assertEquals(port + 1, resultTrack.getInt("rtcpPort"));

		try (DatagramSocket sender = new DatagramSocket())
		{
			InetAddress local = InetAddress.getByName("127.0.0.1");
			// The sender report goes to the RTCP port first, and the 100 ms pause lets it arrive
			// before the RTP packets, since the AAC depacketizer drops access units seen before
			// any sender report.
			byte[] sr = TestRTP.senderReport(System.currentTimeMillis(), 0);
			sender.send(new DatagramPacket(sr, sr.length, local, port + 1));
			Thread.sleep(100);
			for (int i = 0; i < 3; i++)
			{
				// Three packets with sequence numbers 0 to 2 and RTP timestamps 0, 1024 and 2048,
				// each with a 40-byte payload.
				byte[] rtp = TestRTP.aacPacket(i, 1024 * i, TestRTP.bytes(40, i));
				sender.send(new DatagramPacket(rtp, rtp.length, local, port));
			}
		}
		IMediaStream stream = live.getStreams().getStream("chan1");
		// Polls for at most about 2 s (100 × 20 ms) until four play packets exist: the three RTP
		// packets plus the one for the codec config.
		for (int i = 0; i < 100 && stream.getPlayPackets().size() < 4; i++)
			Thread.sleep(20);
		assertEquals(4, stream.getPlayPackets().size());

		live.getModFunctions().invoke("teardownRTPChannel", client, new RequestFunction(), call("teardownRTPChannel", "chan1"));
		assertNull(live.getStreams().getStream("chan1"));
		// Binding and closing a socket on the port shows that teardown released it; the
		// constructor would throw if it were still bound.
		new DatagramSocket(port).close();
		assertEquals(port, live.getVHost().getRTPContext().acquireUDPPortPair(port));

		// a setup that fails part way answers 500 and leaves no session behind
		AMFDataObj badTrack = new AMFDataObj();
		// A value for samplesPerFrame that is not a number makes the setup fail after it has
		// begun.
		badTrack.put("samplesPerFrame", "many");
		request = channel("bad", badTrack);
		live.getModFunctions().invoke("setupRTPChannel", client, new RequestFunction(), call("setupRTPChannel", "bad", request));
		// The failure code is written back into the request object rather than read from a client
		// response.
		assertEquals(500, request.getInt("responseCode"));
		assertNull(live.getStreams().getStream("bad"));

		// the client's channels of other names all end when it disconnects, also after a teardown
		for (String name : new String[]{"chan2", "chan3"})
			live.getModFunctions().invoke("setupRTPChannel", client, new RequestFunction(), call("setupRTPChannel", name, channel(name, new AMFDataObj())));
		live.getModFunctions().invoke("teardownRTPChannel", client, new RequestFunction(), call("teardownRTPChannel", "chan2"));
		// The teardown of chan2 leaves the client's other channel chan3 in place.
		assertNotNull(live.getStreams().getStream("chan3"));
		((ApplicationInstance)live).removeClient(client);
		assertNull(live.getStreams().getStream("chan3"));
	}
}
