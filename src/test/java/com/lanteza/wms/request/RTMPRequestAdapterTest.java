package com.lanteza.wms.request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.TestServer;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.module.ModuleBase;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class RTMPRequestAdapterTest
{
	private static byte[] chunk(int... bytes)
	{
		byte[] ret = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++)
			ret[i] = (byte)bytes[i];
		return ret;
	}

	private static byte[] payload(int len, int fill)
	{
		byte[] ret = new byte[len];
		java.util.Arrays.fill(ret, (byte)fill);
		return ret;
	}

	private static byte[] concat(byte[]... parts)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts)
			out.write(part, 0, part.length);
		return out.toByteArray();
	}

	@Test
	public void chunkStreamDecoding()
	{
		RTMPRequestAdapter adapter = new RTMPRequestAdapter(null);
		byte[] input = concat(
			// type 0 on csid 4, 200 bytes of type 9 at timecode 1000: 128 bytes, then a type 3 chunk
			chunk(0x04, 0, 3, 0xe8, 0, 0, 200, 9, 1, 0, 0, 0), payload(128, 1), chunk(0xc4), payload(72, 1),
			// Set Chunk Size 256 on csid 2
			chunk(0x02, 0, 0, 0, 0, 0, 4, 1, 0, 0, 0, 0, 0, 0, 1, 0),
			// type 1 (delta 40, 300 bytes, type 8): 256 bytes, then a type 3 continuation
			chunk(0x44, 0, 0, 40, 0, 1, 44, 8), payload(256, 2), chunk(0xc4), payload(44, 2),
			// type 2 (delta 10), same length and type; then type 3 starting a new message adds it again
			chunk(0x84, 0, 0, 10), payload(256, 3));
		List<AMFPacket> messages = adapter.decodeChunks(input);
		// the last chunks are split across two reads
		messages.addAll(adapter.decodeChunks(concat(chunk(0xc4), payload(44, 3), chunk(0xc4), payload(100, 4))));
		messages.addAll(adapter.decodeChunks(concat(payload(156, 4), chunk(0xc4), payload(44, 4),
			// extended timestamp: type 0 with 0xffffff and a 32-bit time after the header
			chunk(0x05, 0xff, 0xff, 0xff, 0, 0, 2, 18, 0, 0, 0, 0, 0x01, 0, 0, 0), payload(2, 5))));

		assertEquals(6, messages.size());
		assertEquals(9, messages.get(0).getType());
		assertEquals(1000, messages.get(0).getTimecode());
		assertArrayEquals(payload(200, 1), messages.get(0).getData());
		assertEquals(1, messages.get(1).getType());
		assertEquals(8, messages.get(2).getType());
		assertEquals(1040, messages.get(2).getTimecode());
		assertArrayEquals(payload(300, 2), messages.get(2).getData());
		assertEquals(1050, messages.get(3).getTimecode());
		assertArrayEquals(payload(300, 3), messages.get(3).getData());
		assertEquals(1060, messages.get(4).getTimecode());
		assertArrayEquals(payload(300, 4), messages.get(4).getData());
		assertEquals(0x01000000L, messages.get(5).getTimecode());
		assertEquals(18, messages.get(5).getType());
	}

	static CountDownLatch started = new CountDownLatch(1);

	public static class StartModule extends ModuleBase
	{
		public void onAppStart(IApplicationInstance appInstance)
		{
			started.countDown();
		}
	}

	@Test
	public void connectIsHandshakenDecodedAndClosedAtTheLicenceCheck() throws Exception
	{
		TestServer.start();
		try
		{
			new File(TestServer.installDir, "applications/rtmpapp").mkdirs();
			new File(TestServer.installDir, "conf/rtmpapp").mkdirs();
			Files.write(new File(TestServer.installDir, "conf/rtmpapp/Application.xml").toPath(),
				("<Root><Application><Modules><Module><Name>m</Name><Class>"+StartModule.class.getName()+"</Class></Module></Modules></Application></Root>").getBytes());

			try (Socket socket = new Socket("127.0.0.1", TestServer.hostPort))
			{
				OutputStream out = socket.getOutputStream();
				DataInputStream in = new DataInputStream(socket.getInputStream());
				byte[] c1 = payload(1536, 7);
				out.write(concat(chunk(3), c1));
				byte[] s0s1s2 = new byte[1 + 2 * 1536];
				in.readFully(s0s1s2);
				assertEquals(3, s0s1s2[0]);
				assertArrayEquals(c1, java.util.Arrays.copyOfRange(s0s1s2, 1537, 3073));
				out.write(java.util.Arrays.copyOfRange(s0s1s2, 1, 1537));

				AMFDataList connect = new AMFDataList();
				connect.add(new AMFDataItem("connect"));
				connect.add(new AMFDataItem(1));
				AMFDataObj props = new AMFDataObj();
				props.put("app", "rtmpapp");
				props.put("flashVer", "LNX 9,0,124,2");
				props.put("tcUrl", "rtmp://127.0.0.1/rtmpapp");
				connect.add(props);
				byte[] body = connect.serialize();
				out.write(concat(chunk(0x03, 0, 0, 0, 0, 0, body.length, 20, 0, 0, 0, 0), body));

				assertTrue(started.await(5, TimeUnit.SECONDS));
				socket.setSoTimeout(5000);
				InputStream raw = socket.getInputStream();
				assertEquals(-1, raw.read());
			}
		}
		finally
		{
			TestServer.stop();
		}
	}
}
