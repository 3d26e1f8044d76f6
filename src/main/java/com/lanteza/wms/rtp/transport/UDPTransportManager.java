package com.lanteza.wms.rtp.transport;

import org.apache.mina.common.IoSession;

/**
 * A small pool of MINA datagram acceptors and connectors, handed out in turn.
 */
public class UDPTransportManager
{
	public static final int POOL_SIZE = 2;

	private UDPTransportUnicastAcceptor[] acceptors = new UDPTransportUnicastAcceptor[POOL_SIZE];
	private UDPTransportUnicastConnector[] connectors = new UDPTransportUnicastConnector[POOL_SIZE];
	private int nextAcceptor = 0;
	private int nextConnector = 0;

	public UDPTransportManager()
	{
		// Created once; the same instances are handed out again and again.
		for (int i = 0; i < POOL_SIZE; i++)
		{
			acceptors[i] = new UDPTransportUnicastAcceptor();
			connectors[i] = new UDPTransportUnicastConnector();
		}
	}

	public synchronized UDPTransportUnicastAcceptor getNextAcceptor()
	{
		// Advances before reading, so the calls return index 1, then 0, then 1 again.
		nextAcceptor = (nextAcceptor + 1) % POOL_SIZE;
		return acceptors[nextAcceptor];
	}

	public synchronized UDPTransportUnicastConnector getNextConnector()
	{
		nextConnector = (nextConnector + 1) % POOL_SIZE;
		return connectors[nextConnector];
	}

	/**
	 * Closes a session that arrived on a handler that no longer takes sessions.
	 */
	public void killSession(IoSession session)
	{
		session.close();
	}
}
