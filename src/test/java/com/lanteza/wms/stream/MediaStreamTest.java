/*
 * Follows published audio from a MediaStream to its play packets and to live stream packetizers,
 * and checks the health states of MediaStreamMonitor. The first test writes an Application.xml
 * that declares RecordingPacketizer as "recorder" with a color property. It then publishes three
 * audio packets and compares the callbacks gathered in the static list recorded, followed by a
 * republish and the packetizer's removal. monitorStates runs monitors on streams made without an
 * application instance.
 */
package com.lanteza.wms.stream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.TestServer;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.monitor.MediaStreamMonitor;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class MediaStreamTest
{
	/**
	 * Static and cleared at the start of the test; a CopyOnWriteArrayList allows appends from
	 * other threads while waitFor reads its size.
	 */
	static List<String> recorded = new CopyOnWriteArrayList<String>();

	/**
	 * Logs each callback as a string, and the start entry includes the color property from
	 * Application.xml.
	 */
	public static class RecordingPacketizer extends LiveStreamPacketizerBase
	{
		public void internalStartStream(IMediaStream stream)
		{
			recorded.add("start:"+stream.getName()+":"+getProperties().getPropertyStr("color"));
		}

		public void internalResetStream(IMediaStream stream)
		{
			recorded.add("reset:"+stream.getName());
		}

		public void internalHandlePacket(IMediaStream stream, AMFPacket amfPacket)
		{
			recorded.add("packet:"+amfPacket.getSeq()+":"+amfPacket.getAbsTimecode());
		}
	}

	static void writeAudio(IMediaStream stream, long timecode, byte[] data)
	{
		stream.setAudioTC(timecode, true);
		stream.setAudioSize(data.length);
		stream.startAudioPacket();
		// The data is added in two pieces, and the play packet's data must still equal the whole
		// array.
		stream.addAudioData(data, 0, 2);
		stream.addAudioData(data, 2, data.length - 2);
	}

	static void waitFor(int count) throws InterruptedException
	{
		// Polls for at most about 2 s (100 × 20 ms) until count entries are recorded.
		for (int i = 0; i < 100 && recorded.size() < count; i++)
			Thread.sleep(20);
	}

	@Test
	public void publishedPacketsReachPlayPacketsAndPacketizers() throws Exception
	{
		recorded.clear();
		TestServer.start();
		try
		{
			// The folders and Application.xml of streamapp are written before the application is
			// first requested from the vhost.
			new File(TestServer.installDir, "applications/streamapp").mkdirs();
			new File(TestServer.installDir, "conf/streamapp").mkdirs();
			Files.write(new File(TestServer.installDir, "conf/streamapp/Application.xml").toPath(),
				("<Root><Application><Streams><LiveStreamPacketizers>recorder</LiveStreamPacketizers></Streams>"
				+"<LiveStreamPacketizers><LiveStreamPacketizer><Name>recorder</Name><Class>"+RecordingPacketizer.class.getName()+"</Class>"
				+"<Properties><Property><Name>color</Name><Value>blue</Value></Property></Properties></LiveStreamPacketizer></LiveStreamPacketizers>"
				+"</Application></Root>").getBytes());
			IApplicationInstance appInstance = TestServer.vhost().getApplication("streamapp").getAppInstance("");

			MediaStream stream = appInstance.getStreams().createStream("cam");
			writeAudio(stream, 1000, new byte[]{(byte)0xaf, 0, 0x12, 0x10});
			writeAudio(stream, 1023, new byte[]{(byte)0xaf, 1, 5, 6, 7});
			writeAudio(stream, 1046, new byte[]{(byte)0xaf, 1, 8, 9});

			List<AMFPacket> packets = stream.getPlayPackets();
			assertEquals(3, packets.size());
			// Sequence numbers count from 0 within the stream, so the third packet is 2.
			assertEquals(2, packets.get(2).getSeq());
			assertEquals(1023, packets.get(1).getAbsTimecode());
			// getTimecode is the delta from the previous packet (1023 − 1000 = 23), while
			// getAbsTimecode keeps 1023.
			assertEquals(23, packets.get(1).getTimecode());
			assertArrayEquals(new byte[]{(byte)0xaf, 1, 5, 6, 7}, packets.get(1).getData());
			// The config packet with seq 0 is the audio codec config in force at time 1046.
			assertEquals(0, stream.getAudioCodecConfigPacket(1046).getSeq());

			assertTrue(stream.isSendDirectMessages());
			// The packetizer sees the packets only through processSendDirectMessages; four entries
			// are its start plus three packets.
			stream.processSendDirectMessages();
			waitFor(4);
			assertEquals(List.of("start:cam:blue", "packet:0:1000", "packet:1:1023", "packet:2:1046"), recorded);

			// publishing the name again resets the packetizer; removing it shuts it down
			appInstance.getStreams().destroyStream(stream);
			MediaStream again = appInstance.getStreams().createStream("cam");
			waitFor(5);
			assertEquals("reset:cam", recorded.get(4));
			RecordingPacketizer packetizer = (RecordingPacketizer)appInstance.getStreams().getLiveStreamPacketizers("cam").get(0);
			appInstance.getStreams().removeLiveStreamPacketizer("cam", "recorder");
			// Removing the packetizer deactivates it and empties the list, while the stream itself
			// stays registered.
			assertTrue(!packetizer.isActive());
			assertEquals(0, appInstance.getStreams().getLiveStreamPacketizers("cam").size());
			assertEquals(again, appInstance.getStreams().getStream("cam"));
		}
		finally
		{
			TestServer.stop();
		}
	}

	@Test
	public void monitorStates() throws Exception
	{
		MediaStreamMonitor startup = new MediaStreamMonitor();
		// The stream never receives a packet, so the monitor reports not started until the 50 ms
		// startup timeout has passed, which the 80 ms sleep ensures.
		startup.init(new MediaStream(null, null, "none"));
		startup.setStreamMonitorStreamStartTimeout(50);
		startup.monitor();
		assertEquals(MediaStreamMonitor.MONITORSTATE_NOTSTARTED, startup.getHealthState());
		Thread.sleep(80);
		startup.monitor();
		assertEquals(MediaStreamMonitor.MONITORSTATE_STREAMSTARTUPTIMEOUT, startup.getHealthState());

		MediaStream stream = new MediaStream(null, null, "live");
		MediaStreamMonitor monitor = new MediaStreamMonitor();
		monitor.init(stream);
		monitor.setStreamMonitorStreamTimeout(50);
		// Five packets make the monitor healthy; 80 ms with no new packet exceeds the 50 ms
		// timeout.
		for (int i = 0; i < 5; i++)
			writeAudio(stream, i * 23, new byte[]{(byte)0xaf, 1, 1, 1});
		monitor.monitor();
		assertEquals(MediaStreamMonitor.MONITORSTATE_HEALTHY, monitor.getHealthState());
		Thread.sleep(80);
		monitor.monitor();
		assertEquals(MediaStreamMonitor.MONITORSTATE_STREAMTIMEOUT, monitor.getHealthState());

		// a restarted publisher numbers its packets from 0 again: they count as new packets
		MediaStreamMonitor restartMonitor = new MediaStreamMonitor();
		restartMonitor.init(stream);
		restartMonitor.setStreamMonitorStreamTimeout(50);
		// This first monitor call sees the old stream's packets, numbered 0 to 4.
		restartMonitor.monitor();
		MediaStream restarted = new MediaStream(null, null, "live");
		restartMonitor.setStream(restarted);
		// Packets of the restarted stream, numbered from 0, arrive 20 ms apart, within the 50 ms
		// timeout, so the state stays healthy.
		for (int i = 0; i < 6; i++)
		{
			writeAudio(restarted, i * 23, new byte[]{(byte)0xaf, 1, 1, 1});
			restartMonitor.monitor();
			Thread.sleep(20);
		}
		assertEquals(MediaStreamMonitor.MONITORSTATE_HEALTHY, restartMonitor.getHealthState());
	}
}
