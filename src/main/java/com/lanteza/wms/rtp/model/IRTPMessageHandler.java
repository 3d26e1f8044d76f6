package com.lanteza.wms.rtp.model;

import java.net.SocketAddress;

/**
 * Receives the datagrams (or interleaved frames) of an RTP or RTCP channel.
 */
public interface IRTPMessageHandler
{
	/**
	 * The packet is buf[offset, offset + len).
	 */
	public void handleMessage(SocketAddress address, byte[] buf, int offset, int len);
}
