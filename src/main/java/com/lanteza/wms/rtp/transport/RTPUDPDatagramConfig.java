/*
 * Applies fixed settings to a MINA datagram session config: address reuse and 256 KiB receive and
 * send buffers.
 */
package com.lanteza.wms.rtp.transport;

import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

/**
 * Socket settings for RTP datagram sessions.
 */
public class RTPUDPDatagramConfig
{
	private int receiveBufferSize = 256 * 1024;
	private int sendBufferSize = 256 * 1024;

	public void configureSessionConfig(DatagramSessionConfig config)
	{
		config.setReuseAddress(true);
		config.setReceiveBufferSize(receiveBufferSize);
		config.setSendBufferSize(sendBufferSize);
	}
}
