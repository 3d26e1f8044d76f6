/*
 * Wraps one UDP binding of a track: bind registers it with the context's transport, incoming MINA
 * buffers are copied and passed to the handler, and sends go out through the transport session the
 * port was given. setTrack must come before bind, and before shutdown of a bound port, since both
 * reach the context through the track.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMinaSession;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

/**
 * A bound UDP port of a track (RTP or RTCP). Bind mode 1 receives (a publisher's packets); mode 2
 * sends to the destination (a player) and receives what comes back from it.
 */
public class RTPPort implements IUDPMessageHandler
{
	private String bindHost = null;
	private int port = -1;
	private String destHost = null;
	private int destPort = -1;
	private boolean isMulticast = false;
	private int ttl = 63;
	private int addressCount = 1;
	private RTPTrack rtpTrack = null;
	private IRTPMessageHandler handler = null;
	private InetSocketAddress bindAddress = null;
	private IoSession session = null;

	public RTPPort(String bindHost, int port, String destHost, int destPort, boolean isMulticast)
	{
		this.bindHost = bindHost;
		this.port = port;
		this.destHost = destHost;
		this.destPort = destPort;
		this.isMulticast = isMulticast;
	}

	public void setTrack(RTPTrack rtpTrack)
	{
		this.rtpTrack = rtpTrack;
	}

	public void setHandler(IRTPMessageHandler handler)
	{
		this.handler = handler;
	}

	public void setTTL(int ttl)
	{
		this.ttl = ttl;
	}

	public void setAddressCount(int addressCount)
	{
		this.addressCount = addressCount;
	}

	public synchronized void bind(int mode)
	{
		// Binding twice, or with no port assigned (0 or less), does nothing.
		if (bindAddress != null || port <= 0)
			return;
		RTPContext rtpContext = rtpTrack.getRTPContext();
		if (isMulticast)
			WMSLoggerFactory.getLogger(RTPPort.class).warn("RTPPort.bind: multicast group membership and TTL ("+ttl+") are not set by this transport: "+bindHost+":"+port);
		bindAddress = rtpContext.getUDPTransport().bind(rtpContext.getDatagramConfig(), this, bindHost, port, destHost, destPort, mode);
	}

	public void handleMessage(SocketAddress address, Object message)
	{
		// The handler is read once into a local, so a concurrent setHandler cannot change it
		// between the null check and the call. Non-buffer messages and a missing handler drop the
		// datagram.
		IRTPMessageHandler messageHandler = handler;
		if (messageHandler == null || !(message instanceof ByteBuffer))
			return;
		ByteBuffer buffer = (ByteBuffer)message;
		byte[] data = new byte[buffer.remaining()];
		buffer.get(data);
		messageHandler.handleMessage(address, data, 0, data.length);
	}

	public synchronized void sessionOpened(RTPUDPTransportMinaSession transportSession)
	{
		// Only the first session is kept; sessionClosed clears it only if it is that same session.
		if (session == null)
			session = transportSession.getSession();
	}

	public synchronized void sessionClosed(RTPUDPTransportMinaSession transportSession)
	{
		if (session == transportSession.getSession())
			session = null;
	}

	/**
	 * Sends a datagram to the destination this port was bound for.
	 */
	public void sendResponse(byte[] buf, int offset, int len, InetSocketAddress address)
	{
		IoSession sendSession = null;
		synchronized (this)
		{
			sendSession = session;
		}
		// Without an open session, the datagram is silently dropped.
		if (sendSession == null)
			return;
		// MINA writes can finish after this returns, and wrap shares the array, so the slice is
		// copied to let the caller reuse buf.
		byte[] data = new byte[len];
		System.arraycopy(buf, offset, data, 0, len);
		sendSession.write(ByteBuffer.wrap(data));
	}

	public synchronized void shutdown()
	{
		if (bindAddress != null)
			rtpTrack.getRTPContext().getUDPTransport().unbind(bindAddress);
		// Clearing bindAddress lets a later bind run again.
		bindAddress = null;
		session = null;
	}
}
