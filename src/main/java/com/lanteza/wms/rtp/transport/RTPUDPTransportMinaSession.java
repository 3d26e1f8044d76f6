package com.lanteza.wms.rtp.transport;

import org.apache.mina.common.IoSession;

/**
 * A MINA datagram session as a UDP message handler sees it.
 */
public class RTPUDPTransportMinaSession
{
	private IoSession session = null;

	public void init(IoSession session)
	{
		this.session = session;
	}

	/**
	 * Null until init is called.
	 */
	public IoSession getSession()
	{
		return session;
	}
}
