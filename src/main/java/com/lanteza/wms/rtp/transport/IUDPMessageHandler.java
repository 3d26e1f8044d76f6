package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

/**
 * Receives what happens on a bound UDP address: datagrams, and its sessions opening and closing.
 */
public interface IUDPMessageHandler
{
	public void handleMessage(SocketAddress address, Object message);

	public void sessionOpened(RTPUDPTransportMinaSession session);

	public void sessionClosed(RTPUDPTransportMinaSession session);
}
