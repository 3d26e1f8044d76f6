/*
 * Drives an RTSP server over one TCP connection. request numbers each message with a rising CSeq
 * and adds the Session header once a response has set sessionId. readResponse parses the reply
 * into status, headers and body, which stay public until the next response. Interleaved '$' frames
 * share the stream, so readResponse skips any that arrive before a reply, while readFrame and
 * sendFrame handle them directly.
 */
package com.lanteza.wms;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

/**
 * A short RTSP client over one connection: requests, responses, and interleaved frames.
 */
public class TestRTSPClient implements AutoCloseable
{
	public Socket socket = null;
	private OutputStream out = null;
	private DataInputStream in = null;
	private int cseq = 1;
	public String sessionId = null;
	public int status = 0;
	public Map<String, String> headers = new HashMap<String, String>();
	public String body = null;

	public TestRTSPClient(int port) throws IOException
	{
		socket = new Socket("127.0.0.1", port);
		// Reads block for at most 10 seconds and then fail with a timeout.
		socket.setSoTimeout(10000);
		out = socket.getOutputStream();
		in = new DataInputStream(socket.getInputStream());
	}

	/**
	 * Sends a request (the session header is added once known) and reads its response, skipping
	 * interleaved frames.
	 */
	public int request(String method, String url, String extraHeaders, String requestBody) throws IOException
	{
		String req = method+" "+url+" RTSP/1.0\r\nCSeq: "+(cseq++)+"\r\n";
		if (sessionId != null)
			req += "Session: "+sessionId+"\r\n";
		// extraHeaders is appended as is, so each of its lines must end with CRLF.
		if (extraHeaders != null)
			req += extraHeaders;
		if (requestBody != null)
			req += "Content-Length: "+requestBody.length()+"\r\n";
		req += "\r\n"+(requestBody == null ? "" : requestBody);
		out.write(req.getBytes());
		return readResponse();
	}

	public int readResponse() throws IOException
	{
		int b = in.read();
		// Frames that arrive before the reply are read and dropped.
		while (b == '$')
		{
			readFrameBody();
			b = in.read();
		}
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		line.write(b);
		headers.clear();
		String statusLine = null;
		while (true)
		{
			int c = in.read();
			if (c < 0)
				throw new IOException("closed");
			if (c == '\n')
			{
				// trim drops the CR of each CRLF, and the empty line ends the headers.
				String text = line.toString().trim();
				line.reset();
				if (text.length() == 0)
					break;
				// The first line is the status line; header names are lowercased, and each value
				// is what follows the first colon.
				if (statusLine == null)
					statusLine = text;
				else
					headers.put(text.substring(0, text.indexOf(':')).trim().toLowerCase(), text.substring(text.indexOf(':') + 1).trim());
			}
			else
				line.write(c);
		}
		int len = headers.containsKey("content-length") ? Integer.parseInt(headers.get("content-length")) : 0;
		byte[] content = new byte[len];
		in.readFully(content);
		body = new String(content);
		if (headers.containsKey("session"))
			sessionId = headers.get("session").split(";")[0];
		// The code is the second word, so 'RTSP/1.0 200 OK' gives 200.
		status = Integer.parseInt(statusLine.split(" ")[1]);
		return status;
	}

	/**
	 * Reads the next interleaved frame: {channel, payload...}.
	 */
	public byte[] readFrame() throws IOException
	{
		int b = in.read();
		if (b != '$')
			throw new IOException("not a frame: "+b);
		return readFrameBody();
	}

	private byte[] readFrameBody() throws IOException
	{
		int channel = in.read();
		int len = in.readUnsignedShort();
		// Index 0 holds the channel, so the payload starts at 1 and the array is one longer than
		// the 16-bit length.
		byte[] frame = new byte[len + 1];
		frame[0] = (byte)channel;
		in.readFully(frame, 1, len);
		return frame;
	}

	public void sendFrame(int channel, byte[] data) throws IOException
	{
		out.write(frame(channel, data));
	}

	/**
	 * An interleaved frame: '$', the channel, a 16-bit length and the data.
	 */
	public static byte[] frame(int channel, byte[] data)
	{
		byte[] frame = new byte[4 + data.length];
		frame[0] = '$';
		frame[1] = (byte)channel;
		frame[2] = (byte)(data.length >> 8);
		frame[3] = (byte)data.length;
		System.arraycopy(data, 0, frame, 4, data.length);
		return frame;
	}

	public void close() throws IOException
	{
		socket.close();
	}
}
