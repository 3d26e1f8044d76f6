/*
 * ResponseWriter.write is the single entry point. It brackets all output between
 * notifyResponseStart and notifyResponseStop, and the finally block makes the stop call run even
 * when a session write throws. The status line and headers go out as one buffer. The body then
 * goes out as separate writes in a fixed order: before blocks, body list, after blocks, then an
 * optional trailing CRLF.
 */
package com.lanteza.wms.server;

import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

/**
 * Turns a response into bytes on a connection: status line, headers, Content-Length, blank line,
 * then the body with its before and after blocks.
 */
public class ResponseWriter
{
	public static void write(IoSession session, RtmpResponseMessage resp)
	{
		resp.notifyResponseStart();
		try
		{
			// When the header is switched off, only the body parts below are written, with no
			// status line and no Content-Length.
			if (resp.isSendHeader())
			{
				StringBuffer header = new StringBuffer();
				header.append(resp.getProtocolStr()+" "+resp.getResponseCode()+" "+getStatusText(resp)+"\r\n");
				for (Map.Entry<String, String> entry : resp.getHeaders().entrySet())
				{
					// Entries with a null key or value are skipped, so the literal text "null"
					// never appears in a header line.
					if (entry.getKey() != null && entry.getValue() != null)
						header.append(entry.getKey()+": "+entry.getValue()+"\r\n");
				}
				if (resp.isSendBody())
				{
					// A forced length of zero or more replaces the body's own length, and a
					// negative one means none is forced; with -1 the header carries getBodyLength.
					if (resp.getForcedContentLength() >= 0)
						header.append("Content-Length: "+resp.getForcedContentLength()+"\r\n");
					else
						header.append("Content-Length: "+resp.getBodyLength()+"\r\n");
				}
				header.append("\r\n");
				// String.getBytes() without an argument encodes the header text in the platform
				// default charset.
				session.write(ByteBuffer.wrap(header.toString().getBytes()));
			}

			if (resp.isSendBody())
			{
				writeBlocks(session, resp.getBeforeBlocks());
				writeBlocks(session, resp.getBodyList());
				writeBlocks(session, resp.getAfterBlocks());
				if (resp.isAddCRLF())
					session.write(ByteBuffer.wrap("\r\n".getBytes()));
			}
		}
		finally
		{
			resp.notifyResponseStop();
		}
	}

	/**
	 * An RTSP response's own reason text wins when it is set; otherwise the reason phrase is
	 * looked up from the numeric status code.
	 */
	protected static String getStatusText(RtmpResponseMessage resp)
	{
		if (resp instanceof RTSPResponseMessage && ((RTSPResponseMessage)resp).getResponseMessage() != null)
			return ((RTSPResponseMessage)resp).getResponseMessage();
		return HTTPUtils.statusCodeToStr(resp.getResponseCode());
	}

	private static void writeBlocks(IoSession session, List<ByteBuffer> blocks)
	{
		// A null list writes nothing. Blocks with no remaining bytes are skipped, so no
		// zero-length write reaches the session.
		if (blocks == null)
			return;
		for (ByteBuffer block : blocks)
		{
			if (block.remaining() > 0)
				session.write(block);
		}
	}
}
