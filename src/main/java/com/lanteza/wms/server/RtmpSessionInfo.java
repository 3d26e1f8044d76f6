package com.lanteza.wms.server;

import com.lanteza.wms.rtp.model.IRTPMessageHandler;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.IoSession;

/**
 * The state of one connection that RTP rides on: its addresses and the handlers of its
 * interleaved channels.
 */
public class RtmpSessionInfo
{
	private IoSession ioSession = null;
	/**
	 * Maps an interleaved channel number to its handler. It is used only through the synchronized
	 * methods below, so this object's lock guards it.
	 */
	private Map<Integer, IRTPMessageHandler> interleaveHandlers = new HashMap<Integer, IRTPMessageHandler>();

	public RtmpSessionInfo(IoSession ioSession)
	{
		this.ioSession = ioSession;
	}

	public IoSession getIoSession()
	{
		return ioSession;
	}

	/**
	 * The peer's IP address.
	 */
	public String getIpAddress()
	{
		// Expects a socket address; any other address type fails the cast.
		return ((InetSocketAddress)ioSession.getRemoteAddress()).getAddress().getHostAddress();
	}

	/**
	 * This server's IP address on the connection.
	 */
	public String getLocalIpAddress()
	{
		return ((InetSocketAddress)ioSession.getLocalAddress()).getAddress().getHostAddress();
	}

	public synchronized void addRTPInterleaveHandler(int channel, IRTPMessageHandler handler)
	{
		// A second handler on the same channel replaces the first.
		interleaveHandlers.put(channel, handler);
	}

	public synchronized IRTPMessageHandler getRTPInterleaveHandler(int channel)
	{
		return interleaveHandlers.get(channel);
	}

	public synchronized void clearRTPInterleaveHandler()
	{
		interleaveHandlers.clear();
	}
}
