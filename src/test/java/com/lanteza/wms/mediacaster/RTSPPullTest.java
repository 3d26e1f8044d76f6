package com.lanteza.wms.mediacaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.MD5DigestUtils;
import com.lanteza.wms.TestRTP;
import com.lanteza.wms.TestRTSPClient;
import com.lanteza.wms.TestServer;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacaster.rtp.RTPSessionDescriptionDataProviderBasicRTSPWorker;
import com.lanteza.wms.stream.IMediaStream;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.mina.common.ByteBuffer;
import org.junit.After;
import org.junit.Test;

public class RTSPPullTest
{
	static List<String> received = new CopyOnWriteArrayList<String>();

	/**
	 * An RTSP source with Digest authentication serving one AAC track over interleaved TCP.
	 */
	static void serveSource(ServerSocket serverSocket) throws Exception
	{
		try (Socket socket = serverSocket.accept())
		{
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
			OutputStream out = socket.getOutputStream();
			String line;
			while ((line = in.readLine()) != null)
			{
				if (line.isEmpty())
					continue;
				String method = line.split(" ")[0];
				String path = new java.net.URI(line.split(" ")[1]).getPath();
				String cseq = null;
				String auth = null;
				while (!(line = in.readLine()).isEmpty())
				{
					if (line.startsWith("CSeq:"))
						cseq = line.substring(5).trim();
					if (line.startsWith("Authorization:"))
						auth = line.substring(14).trim();
				}
				received.add(method+(auth == null ? "" : "+auth"));
				String expected = MD5DigestUtils.generateAuth(method, path, "user", "secret", "cam", "n0nce", null, null, null);
				if (auth == null || !auth.contains("response=\""+expected+"\""))
				{
					out.write(("RTSP/1.0 401 Unauthorized\r\nCSeq: "+cseq+"\r\nWWW-Authenticate: Digest realm=\"cam\", nonce=\"n0nce\"\r\n\r\n").getBytes());
					continue;
				}
				String reply = "RTSP/1.0 200 OK\r\nCSeq: "+cseq+"\r\nSession: 4242;timeout=60\r\n";
				if (method.equals("DESCRIBE"))
					reply += "Content-Type: application/sdp\r\nContent-Length: "+TestRTP.AAC_SDP.length()+"\r\n\r\n"+TestRTP.AAC_SDP;
				else if (method.equals("SETUP"))
					reply += "Transport: RTP/AVP/TCP;unicast;interleaved=0-1\r\n\r\n";
				else
					reply += "\r\n";
				out.write(reply.getBytes());
				if (method.equals("PLAY"))
				{
					out.write(TestRTSPClient.frame(1, TestRTP.senderReport(System.currentTimeMillis(), 5000)));
					for (int i = 0; i < 5; i++)
						out.write(TestRTSPClient.frame(0, TestRTP.aacPacket(i, 5000 + 1024 * i, TestRTP.bytes(30, i))));
				}
				if (method.equals("TEARDOWN"))
					return;
			}
		}
	}

	@After
	public void tearDown()
	{
		TestServer.stop();
	}

	@Test
	public void pullThroughDigestRetryIntoTheLiveStream() throws Exception
	{
		TestServer.start();
		new File(TestServer.installDir, "applications/pull").mkdirs();
		new File(TestServer.installDir, "conf/pull").mkdirs();
		Files.write(new File(TestServer.installDir, "conf/pull/Application.xml").toPath(),
			"<Root><Application><MediaCaster><Properties><Property><Name>forceInterleaved</Name><Value>true</Value><Type>Boolean</Type></Property></Properties></MediaCaster></Application></Root>".getBytes());
		IApplicationInstance pull = TestServer.vhost().getApplication("pull").getAppInstance("");

		try (ServerSocket source = new ServerSocket(0))
		{
			Thread sourceThread = new Thread(() -> {
				try
				{
					serveSource(source);
				}
				catch (Exception e)
				{
					received.add("error:"+e);
				}
			});
			sourceThread.start();
			String sourceUrl = "rtsp://user:secret@127.0.0.1:"+source.getLocalPort()+"/cam";
			try (TestRTSPClient client = new TestRTSPClient(TestServer.rtspPort))
			{
				String url = "rtsp://127.0.0.1:"+TestServer.rtspPort+"/pull/"+sourceUrl;
				assertEquals(200, client.request("SETUP", url, "Transport: RTP/AVP/TCP;unicast;interleaved=0-1\r\n", null));

				IMediaStream stream = pull.getStreams().getStream(sourceUrl);
				for (int i = 0; i < 100 && stream.getPlayPackets().size() < 6; i++)
					Thread.sleep(20);
				assertEquals(6, stream.getPlayPackets().size());
				assertEquals(0xaf, stream.getPlayPackets().get(5).getFirstByte());
				assertEquals(46, stream.getPlayPackets().get(3).getAbsTimecode());

				assertEquals(200, client.request("TEARDOWN", url, null, null));
			}
			sourceThread.join(5000);
			assertEquals(List.of("DESCRIBE", "DESCRIBE+auth", "SETUP+auth", "PLAY+auth", "TEARDOWN+auth"), received);
		}

		// a buffer that arrives while another thread decodes is left to that thread
		RTPSessionDescriptionDataProviderBasicRTSPWorker worker = new RTPSessionDescriptionDataProviderBasicRTSPWorker(null, pull);
		Thread first = new Thread(() -> worker.onMessage(null, ByteBuffer.wrap(TestRTSPClient.frame(5, TestRTP.bytes(8, 1)))));
		synchronized (worker)
		{
			first.start();
			while (first.getState() != Thread.State.BLOCKED)
				Thread.sleep(5);
			worker.onMessage(null, ByteBuffer.wrap(TestRTSPClient.frame(5, TestRTP.bytes(8, 2))));
		}
		first.join(5000);
	}
}
