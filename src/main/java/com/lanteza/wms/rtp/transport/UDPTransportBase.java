package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.rtp.model.RTPContext;

import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * Base of UDP transports: the RTP context, the local addresses in use and the executor that runs
 * the handlers (the virtual host's handler pool).
 */
public abstract class UDPTransportBase
{
	protected RTPContext rtpContext = null;
	protected String loggingContextStr = "";
	/**
	 * Guarded by socketLock, which getSocketLock also hands out.
	 */
	private Set<InetSocketAddress> socketAddresses = new HashSet<InetSocketAddress>();
	private Object socketLock = new Object();

	public void init(RTPContext rtpContext, String loggingContextStr)
	{
		this.rtpContext = rtpContext;
		this.loggingContextStr = loggingContextStr;
	}

	public Object getSocketLock()
	{
		return socketLock;
	}

	/**
	 * Claims a local address; false when it is claimed already.
	 */
	public boolean acquireSocketAddress(InetSocketAddress address)
	{
		synchronized (socketLock)
		{
			// Set.add returns false for an address already present, so two callers cannot both
			// claim one.
			return socketAddresses.add(address);
		}
	}

	public void releaseSocketAddress(InetSocketAddress address)
	{
		synchronized (socketLock)
		{
			// Releasing an address that is not held does nothing.
			socketAddresses.remove(address);
		}
	}

	public Executor getExecutor()
	{
		// Needs init first; rtpContext is null before it.
		return rtpContext.getVHost().getHandlerThreadPool();
	}
}
