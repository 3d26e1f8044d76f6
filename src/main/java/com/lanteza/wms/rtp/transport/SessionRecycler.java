package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.IoSessionRecycler;

/**
 * Keeps each datagram session (by local and remote address) until it is closed, so a stream that
 * only sends, or pauses, keeps its session.
 */
public class SessionRecycler implements IoSessionRecycler
{
	private Map<String, IoSession> sessions = new HashMap<String, IoSession>();

	private static String key(SocketAddress localAddress, SocketAddress remoteAddress)
	{
		// Built from each address's toString, so the same pair always maps to the same key; a null
		// address appears as "null".
		return localAddress+"|"+remoteAddress;
	}

	public synchronized void put(IoSession session)
	{
		sessions.put(key(session.getLocalAddress(), session.getRemoteAddress()), session);
	}

	public synchronized IoSession recycle(SocketAddress localAddress, SocketAddress remoteAddress)
	{
		// Null for an unknown pair; MINA then opens a new session.
		return sessions.get(key(localAddress, remoteAddress));
	}

	public synchronized void remove(IoSession session)
	{
		// Sessions stay until removed here; nothing expires them.
		sessions.remove(key(session.getLocalAddress(), session.getRemoteAddress()));
	}
}
