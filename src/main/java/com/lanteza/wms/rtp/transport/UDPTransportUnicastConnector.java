package com.lanteza.wms.rtp.transport;

import org.apache.mina.common.IoSessionRecycler;
import org.apache.mina.transport.socket.nio.DatagramConnector;

/**
 * A MINA datagram connector of the pool, with its session recycler.
 */
public class UDPTransportUnicastConnector
{
	private DatagramConnector connector = new DatagramConnector();
	/**
	 * Each connector has its own recycler, so sessions are kept per connector.
	 */
	private IoSessionRecycler recycler = new SessionRecycler();

	public DatagramConnector getConnector()
	{
		return connector;
	}

	public IoSessionRecycler getRecycler()
	{
		return recycler;
	}
}
