/*
 * Appends each incoming block of bytes to a pending buffer, then parses as many complete requests
 * as the buffer holds. A header ends at CRLFCRLF or LFLF, and the body is the next Content-Length
 * bytes. Any leftover bytes stay pending for the next request. Each request is passed to the host
 * with a fresh response, and the written response closes the session unless keep-alive applies.
 */
package com.lanteza.wms.http;

import com.lanteza.wms.server.IConnectionAdapter;
import com.lanteza.wms.server.ResponseWriter;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.VHost;

import java.io.ByteArrayOutputStream;

import org.apache.mina.common.IoSession;

/**
 * HTTP on the host port: collects each request (headers and Content-Length body), hands it to
 * the host's HTTP provider and writes the response.
 */
public class HTTPRequestAdapter implements IConnectionAdapter
{
	private VHost vhost = null;
	private ByteArrayOutputStream pending = new ByteArrayOutputStream();

	public HTTPRequestAdapter(VHost vhost)
	{
		this.vhost = vhost;
	}

	public void handleBytes(IoSession session, byte[] data) throws Exception
	{
		pending.write(data);
		while (true)
		{
			byte[] buf = pending.toByteArray();
			// CRLFCRLF is tried first; LFLF is used only when no CRLFCRLF exists in the buffer.
			int headerEnd = indexOf(buf, "\r\n\r\n".getBytes());
			int sepLen = 4;
			if (headerEnd < 0)
			{
				headerEnd = indexOf(buf, "\n\n".getBytes());
				sepLen = 2;
			}
			if (headerEnd < 0)
				return;

			HTTPRequestMessage req = new HTTPRequestMessage(new String(buf, 0, headerEnd, "ISO-8859-1"));
			String contentLengthStr = req.getHeader("content-length");
			// Without Content-Length there is no body. A non-numeric value throws
			// NumberFormatException out of handleBytes.
			int contentLength = contentLengthStr == null ? 0 : Integer.parseInt(contentLengthStr.trim());
			// With a 100-byte header, a 4-byte separator and Content-Length 10, total is 114; a
			// 110-byte buffer returns and waits for more data.
			int total = headerEnd + sepLen + contentLength;
			if (buf.length < total)
				return;

			byte[] body = new byte[contentLength];
			System.arraycopy(buf, headerEnd + sepLen, body, 0, contentLength);
			req.setBody(body);
			pending.reset();
			// Keeps the bytes after this request, such as a pipelined next request, for the next
			// loop pass.
			pending.write(buf, total, buf.length - total);

			RtmpResponseMessage resp = new RtmpResponseMessage(vhost.getName());
			// Any protocol not starting with HTTP/1.0 is answered as HTTP/1.1.
			resp.setProtocolStr(req.getProtocol().startsWith("HTTP/1.0") ? RtmpResponseMessage.HTTPLEVEL_HTTP10 : RtmpResponseMessage.HTTPLEVEL_HTTP11);
			if (req.getMethod().equalsIgnoreCase("HEAD"))
				resp.setSendBody(false);
			vhost.handleHTTPRequest(req, resp);
			ResponseWriter.write(session, resp);

			if (!req.isKeepAlive())
			{
				session.close();
				return;
			}
		}
	}

	public void handleClose(IoSession session)
	{
	}

	/**
	 * Returns the first index where pattern occurs in buf by a plain scan, or -1 if it never does.
	 */
	public static int indexOf(byte[] buf, byte[] pattern)
	{
		for (int i = 0; i + pattern.length <= buf.length; i++)
		{
			int j = 0;
			while (j < pattern.length && buf[i + j] == pattern[j])
				j++;
			if (j == pattern.length)
				return i;
		}
		return -1;
	}
}
