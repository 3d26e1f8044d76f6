package com.lanteza.wms.dvr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.TestServer;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.impl.DvrStore;
import com.lanteza.wms.dvr.impl.io.DvrDefaultFileSystem;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.stream.MediaStream;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * Records packets through dvrstreamingpacketizer into the DVR store and reads the chunks back.
 */
public class DvrRecordingTest
{
	static final byte[] AAC_CONFIG = {(byte)0xaf, 0, 0x12, 0x10};
	static final byte[] AVC_CONFIG = {0x17, 0, 0, 0, 0, 1, 0x42, 0, 0x1e, (byte)0xff};

	IApplicationInstance app = null;
	File streamDir = null;

	static String property(String name, String value)
	{
		return "<Property><Name>"+name+"</Name><Value>"+value+"</Value></Property>";
	}

	/**
	 * Starts the application dvrapp, whose dvrstreamingpacketizer makes chunks of one second.
	 */
	void startApp(String dvrProperties) throws Exception
	{
		TestServer.start();
		new File(TestServer.installDir, "applications/dvrapp").mkdirs();
		new File(TestServer.installDir, "conf/dvrapp").mkdirs();
		Files.write(new File(TestServer.installDir, "conf/dvrapp/Application.xml").toPath(),
			("<Root><Application><Streams><LiveStreamPacketizers>dvrstreamingpacketizer</LiveStreamPacketizers></Streams>"
			+"<LiveStreamPacketizers><LiveStreamPacketizer><Name>dvrstreamingpacketizer</Name><Class>com.lanteza.wms.dvr.impl.DvrStreamingPacketizer</Class>"
			+"<Properties>"+property("dvrChunkDurationSeconds", "1")+"</Properties></LiveStreamPacketizer></LiveStreamPacketizers>"
			+"<DVR><Properties>"+dvrProperties+"</Properties></DVR></Application></Root>").getBytes());
		app = TestServer.vhost().getApplication("dvrapp").getAppInstance("");
		streamDir = new File(TestServer.installDir, "content/dvrStorage/dvrapp/_definst_/cam");
	}

	@After
	public void stop()
	{
		TestServer.stop();
	}

	IDvrStore store()
	{
		return app.getStreams().getDvrStore(IDvrStore.DVR_DEFAULT_STORE, true);
	}

	static void write(MediaStream stream, int type, long timecode, byte[] data)
	{
		if (type == 8)
		{
			stream.setAudioTC(timecode, true);
			stream.setAudioSize(data.length);
			stream.startAudioPacket();
			stream.addAudioData(data, 0, data.length);
		}
		else
		{
			stream.setVideoTC(timecode, true);
			stream.setVideoSize(data.length);
			stream.startVideoPacket();
			stream.addVideoData(data, 0, data.length);
		}
	}

	/**
	 * Publishes the stream cam anew: codec configs, then AAC frames every 23 ms (and, with video,
	 * H.264 frames every 40 ms, a key frame each second) until millis; returns the stream store
	 * other than previous once it holds minChunks audio chunks.
	 */
	IDvrStreamStore publish(IDvrStreamStore previous, long millis, boolean video, int minChunks) throws Exception
	{
		MediaStream stream = app.getStreams().getStream("cam");
		if (stream != null)
			app.getStreams().destroyStream(stream);
		stream = app.getStreams().createStream("cam");
		write(stream, 8, 0, AAC_CONFIG);
		if (video)
			write(stream, 9, 0, AVC_CONFIG);
		for (long t = 0; t < millis; t++)
		{
			if (t % 23 == 0)
				write(stream, 8, t, new byte[]{(byte)0xaf, 1, (byte)t, (byte)(t >> 8), 7});
			if (video && t % 40 == 0)
				write(stream, 9, t, new byte[]{(byte)(t % 1000 == 0 ? 0x17 : 0x27), 1, 0, 0, (byte)(t % 80), (byte)t, 9});
		}
		stream.processSendDirectMessages();
		for (int i = 0; i < 400; i++)
		{
			IDvrStreamStore streamStore = store().getStreamStore("cam", false);
			if (streamStore != null && streamStore != previous && streamStore.getManifest() != null && streamStore.getManifest().getDvrEntriesAtTime(8, 0).size() >= minChunks)
				return streamStore;
			Thread.sleep(25);
		}
		throw new AssertionError("no DVR chunks recorded");
	}

	static List<String> files(File dir, String regex)
	{
		List<String> ret = new ArrayList<String>();
		for (File container : dir.listFiles(File::isDirectory))
		{
			for (String name : container.list((d, name) -> name.matches(regex)))
				ret.add(container.getName()+"/"+name);
		}
		return ret;
	}

	@Test
	public void recordedChunksReadBackAsThePublishedPackets() throws Exception
	{
		startApp("");
		AMFDataList metadata = new AMFDataList();
		metadata.add(new AMFDataItem("onMetaData"));
		metadata.add(new AMFDataItem(2.5));
		AMFPacket metaPacket = new AMFPacket();
		metaPacket.setType(18);
		metaPacket.setDataBuffer(metadata.serialize());

		IDvrStreamStore streamStore = publish(null, 3500, true, 3);
		app.getStreams().getLiveStreamPacketizers("cam").get(0).handlePacket(null, metaPacket);
		for (int i = 0; i < 200 && streamStore.getDvrEntryByIndex(0, 0) == null; i++)
			Thread.sleep(25);
		List<AMFPacket> published = app.getStreams().getStream("cam").getPlayPackets();
		DvrChunkToAMFPacketParser parser = new DvrChunkToAMFPacketParser();
		for (int type : new int[]{8, 9})
		{
			List<DvrManifestEntry> entries = streamStore.getManifest().getDvrEntriesAtTime(type, 0);
			assertEquals(3, entries.size());
			List<AMFPacket> readBack = new ArrayList<AMFPacket>();
			for (int i = 0; i < entries.size(); i++)
			{
				assertEquals(i * 1000, entries.get(i).getStartTimecode());
				assertEquals(i * 1000 + 1000, entries.get(i).getStopTimecode());
				List<AMFPacket> packets = parser.createAMFPacketsFromAVChunk(streamStore.getDvrChunkByIndex(type, entries.get(i).getIndex()));
				assertArrayEquals(type == 8 ? AAC_CONFIG : AVC_CONFIG, packets.get(0).getData());
				readBack.addAll(packets.subList(1, packets.size()));
			}
			List<AMFPacket> expected = new ArrayList<AMFPacket>();
			for (AMFPacket packet : published)
			{
				if (packet.getType() == type && packet.getSecondByte() == 1 && packet.getAbsTimecode() < 3000)
					expected.add(packet);
			}
			assertEquals(expected.size(), readBack.size());
			for (int i = 0; i < expected.size(); i++)
			{
				assertArrayEquals(expected.get(i).getData(), readBack.get(i).getData());
				assertEquals(expected.get(i).getAbsTimecode(), readBack.get(i).getAbsTimecode());
				assertEquals(type, readBack.get(i).getType());
			}
		}
		assertTrue(new File(streamDir, "00000000/A-0000_00_01_000.isma").isFile());
		assertTrue(new File(streamDir, "00000000/V-0000_00_01_000.ismv.txt").isFile());
		assertTrue(new File(streamDir, "manifest.txt").isFile());
		assertArrayEquals(metaPacket.getData(), parser.createAMFPacketFromMetadataChunk(streamStore.getDvrChunkByIndex(0, 0)).getData());

		// audio of another codec (Speex) reads back with its codec id
		AMFPacket speex = new AMFPacket();
		speex.setType(8);
		speex.setDataBuffer(new byte[]{(byte)0xb2, 5, 6});
		DvrChunk chunk = new DvrChunkCreator().createDvrAudioChunk(0, 20, new DvrPacketHolder(speex, 8, 11, false, 0));
		assertArrayEquals(new byte[]{(byte)0xb0, 5, 6}, parser.createAMFPacketsFromAVChunk(chunk).get(0).getData());
	}

	/**
	 * Fails the first write of the chunk file A-0000_00_01_012.isma and the first creation of the
	 * folder 00000001.
	 */
	public static class FailingFileSystem extends DvrDefaultFileSystem
	{
		Set<String> failed = new HashSet<String>();

		@Override
		public boolean createContainer(String path)
		{
			return (!path.equals("00000001") || !failed.add(path)) && super.createContainer(path);
		}

		@Override
		public void write(String path, byte[] data) throws IOException
		{
			if (path.endsWith("A-0000_00_01_012.isma") && failed.add(path))
				throw new IOException("No space left on device");
			super.write(path, data);
		}
	}

	@Test
	public void chunksThatCannotBeStoredGetNoManifestEntry() throws Exception
	{
		startApp(property("dvrChunkGroupingSeconds", "2")+property("dvrFileSystemClass", FailingFileSystem.class.getName()));
		// the chunks from 1012 and from 2024 fail once, the next chunk takes the same DVR time
		IDvrStreamStore streamStore = publish(null, 5500, false, 3);
		List<Long> starts = new ArrayList<Long>();
		for (DvrManifestEntry entry : streamStore.getManifest().getDvrEntriesAtTime(8, 0))
		{
			starts.add(entry.getStartTimecode());
			assertTrue(new File(streamDir, entry.getDvrArtifact().getPath()).isFile());
		}
		assertEquals(Arrays.asList(0L, 1012L, 2024L), starts);
	}

	@Test
	public void concurrentRequestsShareOneStreamStore() throws Exception
	{
		startApp("");
		// both requests create a store before either puts it in the map
		CyclicBarrier bothCreating = new CyclicBarrier(2);
		DvrStore dvrStore = new DvrStore()
		{
			@Override
			protected IDvrStreamStore createStreamStore(String streamName)
			{
				try
				{
					bothCreating.await(5, TimeUnit.SECONDS);
				}
				catch (Exception e)
				{
					throw new IllegalStateException(e);
				}
				return super.createStreamStore(streamName);
			}
		};
		dvrStore.init("racing", app, new DvrStoreItem("racing", DvrStore.class.getName()));
		FutureTask<IDvrStreamStore> other = new FutureTask<IDvrStreamStore>(() -> dvrStore.getStreamStore("cam", true));
		new Thread(other).start();
		IDvrStreamStore streamStore = dvrStore.getStreamStore("cam", true);
		assertNotNull(streamStore);
		assertSame(streamStore, other.get());
		dvrStore.shutdown();
	}

	@Test
	public void earlierRecordingIsDeletedVersionedOrContinued() throws Exception
	{
		startApp(property("dvrStorageStrategy", "delete"));
		IDvrStreamStore streamStore = publish(null, 3500, false, 3);
		// the republish stores the last chunk of the earlier recording (4 in all), then deletes it
		streamStore = publish(streamStore, 3500, false, 3);
		assertEquals(3, files(streamDir, "A-.*\\.isma").size());

		store().getProperties().setProperty("dvrStorageStrategy", "versionByNumber");
		streamStore = publish(streamStore, 3500, false, 3);
		assertEquals(4, files(new File(streamDir.getParentFile(), "cam_1"), "A-.*\\.isma").size());
		assertEquals(3, files(streamDir, "A-.*\\.isma").size());

		store().getProperties().setProperty("dvrStorageStrategy", "versionByDate");
		streamStore = publish(streamStore, 3500, false, 3);
		assertEquals(1, streamDir.getParentFile().list((d, name) -> name.matches("cam_\\d{4}-\\d\\d-\\d\\d_\\d\\d_\\d\\d")).length);

		store().getProperties().setProperty("dvrStorageStrategy", "append");
		streamStore = publish(streamStore, 3500, false, 7);
		List<DvrManifestEntry> entries = streamStore.getManifest().getDvrEntriesAtTime(8, 0);
		assertEquals(7, entries.size());
		assertEquals(7, files(streamDir, "A-.*\\.isma").size());
		assertEquals(6, entries.get(6).getIndex());
		assertTrue(entries.get(4).getStartTimecode() >= entries.get(3).getStopTimecode());
	}

	@Test
	public void chunksOutsideTheWindowArePurged() throws Exception
	{
		startApp(property("dvrWindowDuration", "2")+property("dvrPurgeFrequencySeconds", "1")+property("dvrChunkGroupingSeconds", "2"));
		List<String> events = new CopyOnWriteArrayList<String>();
		store().addDvrStoreListener(new IDvrStoreListener()
		{
			public void preChunkAdded(IDvrStore dvrStore, IDvrStreamStore streamStore)
			{
			}

			public void postChunkAdded(IDvrStore dvrStore, IDvrStreamStore streamStore)
			{
			}

			public void preChunkPurged(IDvrStore dvrStore, IDvrStreamStore streamStore, DvrManifestEntry entry)
			{
				events.add("pre"+entry.getIndex()+":"+new File(streamDir, entry.getDvrArtifact().getPath()).exists());
			}

			public void postChunkPurged(IDvrStore dvrStore, IDvrStreamStore streamStore, DvrManifestEntry entry)
			{
				events.add("post"+entry.getIndex()+":"+new File(streamDir, entry.getDvrArtifact().getPath()).exists());
			}

			public void preStreamStorageInitialized(IDvrStore dvrStore, IDvrStreamStore streamStore)
			{
			}

			public void postStreamStorageInitialized(IDvrStore dvrStore, IDvrStreamStore streamStore)
			{
			}
		});

		// chunks start at 0, 1012, 2024, ... 7084; at 7084 the window of 2 s (and 90 % more)
		// keeps what ends after 3084
		IDvrStreamStore streamStore = publish(null, 8500, false, 0);
		for (int i = 0; i < 200 && events.size() < 6; i++)
			Thread.sleep(25);
		assertEquals(Arrays.asList("pre0:true", "post0:false", "pre1:true", "post1:false", "pre2:true", "post2:false"), events);
		List<DvrManifestEntry> entries = streamStore.getManifest().getDvrEntriesAtTime(8, 0);
		assertEquals(5, entries.size());
		assertEquals(3036, entries.get(0).getStartTimecode());
		assertFalse(new File(streamDir, "00000000").exists());
		assertFalse(new File(streamDir, "00000001/A-0000_00_02_024.isma.txt").exists());
		assertEquals(Arrays.asList("00000001/A-0000_00_03_036.isma.txt"), files(streamDir, "A-0000_00_0[23].*\\.txt"));

		// a window of 20 days keeps the recording
		((DvrStreamStoreBase)streamStore).setDvrStorageWindowSeconds(20 * 24 * 3600);
		DvrTimeController controller = new DvrTimeController((DvrStreamStoreBase)streamStore);
		controller.setCurrentDvrTime(60000);
		assertTrue(controller.getNextPurgeTime() < 0);

		// the onMetadata entry on or before a time
		DvrManifestBase manifest = new DvrManifestBase()
		{
		};
		DvrManifestEntry at1000 = new DvrManifestEntry(null, 1000, 1000, 0, 0);
		manifest.addToManifest(at1000);
		manifest.addToManifest(new DvrManifestEntry(null, 5000, 5000, 1, 0));
		assertSame(at1000, manifest.getMetadataEntryForTime(3000));
	}

	@Test
	public void playlistAndSegmentOverHTTP() throws Exception
	{
		startApp("");
		publish(null, 5500, true, 5);
		String playlist = TestServer.httpGet("/dvrapp/cam/playlist.m3u8?DVR");
		assertTrue(playlist, playlist.startsWith("HTTP/1.0 200"));
		assertTrue(playlist.contains("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:1.000,\nmedia_0.ts?DVR\n"));
		assertEquals(5, playlist.split("#EXTINF").length - 1);
		assertTrue(TestServer.httpGet("/dvrapp/cam/playlist.m3u8?DVR&delta&time=1").contains("#EXT-X-MEDIA-SEQUENCE:1\n"));
		// no video chunks from there on: not ready
		assertTrue(TestServer.httpGet("/dvrapp/cam/playlist.m3u8?DVR&time=100").startsWith("HTTP/1.0 503"));

		String response = TestServer.httpGet("/dvrapp/cam/media_1.ts?DVR");
		assertTrue(response.contains("Content-Type: video/MP2T"));
		byte[] ts = response.substring(response.indexOf("\r\n\r\n") + 4).getBytes("ISO-8859-1");
		assertEquals(0, ts.length % 188);
		java.util.Set<Integer> pids = new java.util.HashSet<Integer>();
		for (int off = 0; off < ts.length; off += 188)
		{
			assertEquals(0x47, ts[off] & 0xff);
			pids.add(((ts[off + 1] & 0x1f) << 8) | (ts[off + 2] & 0xff));
		}
		assertTrue(pids.containsAll(Arrays.asList(0, 0x1000, 0x101)));
		// the PMT (PID 0x1000) lists the H.264 and the AAC stream types
		List<Integer> streamTypes = new ArrayList<Integer>();
		for (int off = 0; off < ts.length && streamTypes.isEmpty(); off += 188)
		{
			if ((((ts[off + 1] & 0x1f) << 8) | (ts[off + 2] & 0xff)) != 0x1000)
				continue;
			int pos = off + 4 + ((ts[off + 3] & 0x20) != 0 ? 1 + (ts[off + 4] & 0xff) : 0);
			pos += 1 + (ts[pos] & 0xff);
			int end = pos + 3 + (((ts[pos + 1] & 0x0f) << 8) | (ts[pos + 2] & 0xff)) - 4;
			for (int es = pos + 12 + (((ts[pos + 10] & 0x0f) << 8) | (ts[pos + 11] & 0xff)); es < end; es += 5 + (((ts[es + 3] & 0x0f) << 8) | (ts[es + 4] & 0xff)))
				streamTypes.add(ts[es] & 0xff);
		}
		assertEquals(Arrays.asList(0x1b, 0x0f), streamTypes);
		assertTrue(TestServer.httpGet("/dvrapp/cam/media_99.ts?DVR").startsWith("HTTP/1.0 404"));
	}
}
