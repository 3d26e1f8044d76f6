package com.lanteza.wms.rtsp;

import com.lanteza.wms.mediacaster.rtp.RTPSessionDescriptionDataProviderBasicRTSPResponse;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.IVHost;

/**
 * A parsed RTSP request. The parsing is the RTSP response parser's: the request line
 * "METHOD url RTSP/1.0" lands in its protocol, status and response parts, so the method is
 * getProtocol() and the URL getReqURI(); the URL is also the "context" header.
 */
public class RTSPRequestMessage extends RTPSessionDescriptionDataProviderBasicRTSPResponse
{
	private IVHost vhost = null;
	private RtmpSessionInfo sessionInfo = null;
	private boolean isDefer = false;
	private boolean isLastDefer = false;

	public RTSPRequestMessage(IVHost vhost, RtmpSessionInfo sessionInfo, byte[] buf, int offset, int len)
	{
		this.vhost = vhost;
		this.sessionInfo = sessionInfo;
		parseMessage(buf, offset, len);
	}

	public String getMethod()
	{
		// Upper-cased, so "play" and "PLAY" dispatch alike.
		return getProtocol().toUpperCase();
	}

	public String getHeader(String key)
	{
		// The context header always comes from the request URI, never from the message headers.
		if (key.equalsIgnoreCase(RTSPCore.HEADER_CONTEXT))
			return getReqURI();
		return super.getHeader(key);
	}

	/**
	 * The last path segment of the request URL, without its query: "streamid=0" for
	 * rtsp://host/live/myStream/streamid=0, or the stream name when no track is named.
	 */
	public String getTrackId()
	{
		String url = getReqURI();
		int qpos = url.indexOf("?");
		if (qpos >= 0)
			url = url.substring(0, qpos);
		while (url.endsWith("/"))
			url = url.substring(0, url.length() - 1);
		int pos = url.lastIndexOf("/");
		return pos >= 0 ? url.substring(pos + 1) : url;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public RtmpSessionInfo getWMSSessionInfo()
	{
		return sessionInfo;
	}

	public boolean isDefer()
	{
		return isDefer;
	}

	public void setDefer(boolean isDefer)
	{
		this.isDefer = isDefer;
	}

	public boolean isLastDefer()
	{
		return isLastDefer;
	}

	public void setLastDefer(boolean isLastDefer)
	{
		this.isLastDefer = isLastDefer;
	}

	/**
	 * Returns {header length, content length} of the message at offset, or null while its header
	 * is not complete.
	 */
	public static int[] quickParseHeader(byte[] buf, int offset, int len)
	{
		int total = getResponseLength(buf, offset, len);
		// A non-positive total means the message is not complete yet.
		if (total <= 0)
			return null;
		int headerLength = 0;
		// Finds the blank line that ends the header. headerLength stays 0 when it is not within
		// len.
		for (int i = 0; i < len - 3; i++)
		{
			if (buf[offset+i] == '\r' && buf[offset+i+1] == '\n' && buf[offset+i+2] == '\r' && buf[offset+i+3] == '\n')
			{
				headerLength = i + 4;
				break;
			}
		}
		// The content length is the total minus the header: a total of 120 with a 100-byte header
		// gives {100, 20}.
		return new int[]{headerLength, total - headerLength};
	}
}
