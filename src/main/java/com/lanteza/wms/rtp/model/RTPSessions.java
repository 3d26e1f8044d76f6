/*
 * Registry of RTP sessions by id, guarded by the object's lock, plus an id counter. The notify
 * methods rely on the session's once-only marks, so repeated calls fire each module event at most
 * once.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.wms.application.IApplicationInstance;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The RTP sessions of a virtual host by id. Creation and removal reach the modules of the
 * session's application instance as onRTPSessionCreate and onRTPSessionDestroy, once each.
 */
public class RTPSessions
{
	private Map<String, RTPSession> sessions = new HashMap<String, RTPSession>();
	/**
	 * Seeded with the epoch seconds modulo 10^9: 1234567890 s gives 234567890, so the first id is
	 * "234567891".
	 */
	private AtomicLong nextSessionId = new AtomicLong((System.currentTimeMillis() / 1000) % 1000000000L);

	public String getNextSessionId()
	{
		return String.valueOf(nextSessionId.incrementAndGet());
	}

	public synchronized void addSession(RTPSession session)
	{
		sessions.put(session.getSessionId(), session);
	}

	public synchronized RTPSession getSession(String sessionId)
	{
		return sessionId == null ? null : sessions.get(sessionId);
	}

	public synchronized void removeSession(String sessionId)
	{
		sessions.remove(sessionId);
	}

	public void notifySessionCreate(IApplicationInstance appInstance, RTPSession session)
	{
		// A null instance returns before marking, so a later call with an instance can still
		// notify.
		if (appInstance != null && session.markCreateNotified())
			appInstance.getModFunctions().onRTPSessionCreate(session);
	}

	public void notifySessionDestroy(IApplicationInstance appInstance, RTPSession session)
	{
		if (appInstance != null && session.markDestroyNotified())
			appInstance.getModFunctions().onRTPSessionDestroy(session);
	}
}
