package com.lanteza.wms.rtp.transport;

import org.apache.mina.common.IoSessionRecycler;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;

/**
 * A MINA datagram acceptor of the pool, with its session recycler.
 */
public class UDPTransportUnicastAcceptor
{
	private DatagramAcceptor acceptor = new DatagramAcceptor();
	/**
	 * Each acceptor has its own recycler, so sessions are kept per acceptor.
	 */
	private IoSessionRecycler recycler = new SessionRecycler();

	public DatagramAcceptor getAcceptor()
	{
		return acceptor;
	}

	public IoSessionRecycler getRecycler()
	{
		return recycler;
	}
}
