package com.lanteza.wms.rtp.transport;

import java.net.InetSocketAddress;

/**
 * A UDP transport: binds local addresses to message handlers. Direction 2 sends to a remote
 * address; any other direction receives.
 */
public interface IUDPTransport
{
	/**
	 * The remote address and port are where direction 2 sends.
	 */
	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler handler, String localAddress, int localPort, String remoteAddress, int remotePort, int direction);

	public void unbind(InetSocketAddress address);

	public void unbindAll();
}
