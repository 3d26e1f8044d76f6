/*
 * Adapts MINA datagram session events to an IUDPMessageHandler and tracks the sessions that one
 * binding produces. MINA calls sessionCreated and then sessionOpened, which wraps the session in
 * an RTPUDPTransportMinaSession and stores the wrapper as a session attribute. messageReceived
 * forwards each packet with its remote address, and sessionClosed hands the same wrapper back. The
 * handler, the current session, the active flag and the session list are guarded by one lock. Once
 * unbind or any sessionClosed clears the active flag, sessions created afterwards are killed at
 * once.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

/**
 *
 * UDP handler provides a way to receive UDP messages.
 *
 */
public class RTPUDPHandler extends IoHandlerAdapter
{	
	public static final String TRANSPORTSESSION = "RTPTRANSPORTSESSION";
	private IUDPMessageHandler handler = null;
	private AtomicLong packetCount = new AtomicLong();
	private InetSocketAddress bindAddress = null;
	
	/**
	 * Guards handler, session, isActive and activeSessions; callbacks copy what they need under it
	 * and call the message handler only after releasing it.
	 */
	private Object lock = new Object();
	private boolean debugLog = false;
	private IoSession session = null;
	private boolean isActive = true;
	private RTPContext rtpContext = null;
	private List<IoSession> activeSessions = new ArrayList<IoSession>();
	
	public RTPUDPHandler(IUDPMessageHandler messageHandler, InetSocketAddress bindAddress, RTPContext rtpContext)
	{
		// Debug state is read once here, so later changes to the logger level do not affect this
		// handler.
		debugLog = WMSLoggerFactory.getLogger(RTPUDPHandler.class).isDebugEnabled();
		synchronized(lock)
		{
			handler = messageHandler;
		}
		this.bindAddress = bindAddress;
		this.rtpContext = rtpContext;
		
		if (debugLog)
		{
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info("IN: UDPHandler: create: "+messageHandler);
		}
	}

	/**
	 * Returns the current session of this handler, or null once it was closed or unbound
	 */
	public IoSession getSession()
	{
		IoSession retSession = null;
		synchronized(lock)
		{
			retSession = session;
		}
		return retSession;
	}

	public void sessionCreated(IoSession newSession)
	{
		boolean killSession = false;
		synchronized(lock)
		{
			if(isActive)
				session = newSession;
			else
				killSession = true;
			
			// Killed sessions are still recorded, so getActiveSessions includes them until their
			// sessionClosed removes them.
			activeSessions.add(newSession);
		}

		if(killSession && rtpContext!=null)
			rtpContext.getUDPTransportManager().killSession(newSession);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info("IN: UDPHandler: sessionCreated");
	}

	public void sessionOpened(IoSession sess)
	{
		IUDPMessageHandler tempHandler = null;
		synchronized(lock)
		{
			tempHandler = handler;
		}
		
		if (debugLog)
		{
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info("IN: UDPHandler: sessionOpened: "+tempHandler);
		}
		
		if (tempHandler == null)
			return;
		
		RTPUDPTransportMinaSession transportSession = new RTPUDPTransportMinaSession();
		transportSession.init(sess);
		
		// sessionClosed looks this wrapper up again; if the handler was null above, no attribute
		// is set and the close is not forwarded.
		sess.setAttribute(TRANSPORTSESSION, transportSession);
		
		tempHandler.sessionOpened(transportSession);
	}
	
	public void sessionClosed(IoSession sess) throws Exception
	{
		if (debugLog)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info("IN: UDPHandler: sessionClosed");

		IUDPMessageHandler tempHandler = null;
		synchronized(lock)
		{
			tempHandler = handler;
			isActive = false;
			session = null;
			
			activeSessions.remove(sess);
		}
		
		if (tempHandler != null)
		{
			RTPUDPTransportMinaSession transportSession = (RTPUDPTransportMinaSession)sess.getAttribute(TRANSPORTSESSION);

			if (transportSession != null)
			{
				tempHandler.sessionClosed(transportSession);
			}
		}		
	}
	
	public List<IoSession> getActiveSessions()
	{
		// Returns a snapshot, so callers can close each session without holding the lock while
		// sessionClosed removes it from the live list.
		List<IoSession> retSessions = new ArrayList<IoSession>();
		synchronized(lock)
		{
			retSessions.addAll(activeSessions);
		}
		
		return retSessions;
	}
	
	public IoSession unbind()
	{
		IoSession retSession = null;
		
		if (debugLog)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info("IN: UDPHandler: unbind");

		synchronized(lock)
		{
			retSession = session;
			// Nulling the handler makes messageReceived drop later packets and sessionOpened skip
			// creating wrappers.
			handler = null;
			isActive = false;
			session = null;
		}
		
		return retSession;
	}

	public void messageReceived(IoSession sess, Object message)
	{
		IUDPMessageHandler tempHandler = null;
		synchronized(lock)
		{
			tempHandler = handler;
		}
		
		if(tempHandler!=null)
		{
			SocketAddress remoteAddr = sess.getRemoteAddress();
			tempHandler.handleMessage(remoteAddr, message);
			// incrementAndGet returns 1 only for the first forwarded packet, so this line is
			// logged once per handler; packets dropped while the handler is null are not counted.
			if(packetCount.incrementAndGet() == 1){
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info("UDPTransport.firstPacket: bind:"+bindAddress+" msg:"+(remoteAddr == null ? "null" : remoteAddr.toString()));
			}
		}
	}

	public void exceptionCaught(IoSession sess, Throwable t)
	{
		if (debugLog)
		{
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).debug("IN: UDPHandler: exceptionCaught: "+t.toString()+": "+(t.getCause() != null ? t.getCause().toString() : "unknown"));
		}
	}	
}
