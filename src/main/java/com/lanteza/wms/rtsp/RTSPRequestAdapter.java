/*
 * handleBytes joins leftover bytes with the new data and consumes as many complete interleaved
 * frames and requests as are present, keeping any incomplete tail in pending for the next call.
 * handleRequest finds the RTP session named by the request, creates one for DESCRIBE, ANNOUNCE or
 * a first SETUP, dispatches by method to RTSPCore, writes the collected responses and closes the
 * connection when asked. Sessions created here are listed so handleClose can shut them down.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.server.IConnectionAdapter;
import com.lanteza.wms.server.ResponseWriter;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.VHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.IoSession;

/**
 * RTSP on the RTSP port: parses each request, finds or creates its RTP session, has RTSPCore
 * answer it and writes the responses; interleaved "$" frames go to the handler registered for
 * their channel. The sessions created on a connection end when it closes.
 */
public class RTSPRequestAdapter implements IConnectionAdapter
{
	/**
	 * Up to 50 retries 100 ms apart hold a DESCRIBE for about 5 seconds at most, sleeping on the
	 * calling thread.
	 */
	public static final int MAX_DESCRIBE_DEFER = 50;
	public static final int DESCRIBE_DEFER_WAIT = 100;

	private VHost vhost = null;
	private RtmpSessionInfo sessionInfo = null;
	/**
	 * Bytes of a frame or request that had not fully arrived at the end of the last call.
	 */
	private byte[] pending = new byte[0];
	/**
	 * Guarded by synchronizing on the list, in createSession and in handleClose.
	 */
	private List<RTPSession> sessions = new ArrayList<RTPSession>();

	public RTSPRequestAdapter(VHost vhost)
	{
		this.vhost = vhost;
	}

	/**
	 * The URL of a request. For a SETUP, a last path part naming a track (it holds "=", as in
	 * streamid=0 or trackID=1) is left out.
	 */
	public static RTPUrl getRTPUrl(RTSPRequestMessage requestMessage, boolean isSetup)
	{
		String url = requestMessage.getHeader(RTSPCore.HEADER_CONTEXT);
		if (isSetup)
		{
			String query = "";
			int qpos = url.indexOf("?");
			if (qpos >= 0)
			{
				query = url.substring(qpos);
				url = url.substring(0, qpos);
			}
			int pos = url.lastIndexOf("/");
			if (pos >= 0 && url.substring(pos + 1).indexOf("=") >= 0)
				url = url.substring(0, pos);
			url += query;
		}
		return new RTPUrl(url);
	}

	public void handleBytes(IoSession session, byte[] data) throws Exception
	{
		// Created on the first bytes and reused for the rest of the connection.
		if (sessionInfo == null)
			sessionInfo = new RtmpSessionInfo(session);

		byte[] buf = new byte[pending.length + data.length];
		System.arraycopy(pending, 0, buf, 0, pending.length);
		System.arraycopy(data, 0, buf, pending.length, data.length);

		int pos = 0;
		while (pos < buf.length)
		{
			int avail = buf.length - pos;
			// An interleaved frame has a 4-byte header: '$', channel, 16-bit length; e.g. 24 01 00
			// 0C is channel 1 with 12 payload bytes, 16 bytes in all.
			if (buf[pos] == '$')
			{
				// Breaking leaves the partial frame in pending.
				if (avail < 4)
					break;
				int channel = buf[pos + 1] & 0xff;
				int len = BufferUtils.byteArrayToInt(buf, pos + 2, 2);
				if (avail < 4 + len)
					break;
				IRTPMessageHandler handler = sessionInfo.getRTPInterleaveHandler(channel);
				// Frames on a channel without a handler are still consumed.
				if (handler != null)
					handler.handleMessage(session.getRemoteAddress(), buf, pos + 4, len);
				pos += 4 + len;
				continue;
			}

			// quickParseHeader gives null until the header ends; the body must have arrived as
			// well.
			int[] lengths = RTSPRequestMessage.quickParseHeader(buf, pos, avail);
			if (lengths == null || avail < lengths[0] + lengths[1])
				break;
			RTSPRequestMessage req = new RTSPRequestMessage(vhost, sessionInfo, buf, pos, lengths[0] + lengths[1]);
			pos += lengths[0] + lengths[1];
			// When the connection closed, remaining bytes are dropped and pending is not updated.
			if (!handleRequest(session, req))
				return;
		}

		// Pending becomes empty when every byte was consumed.
		pending = new byte[buf.length - pos];
		System.arraycopy(buf, pos, pending, 0, pending.length);
	}

	/**
	 * Answers one request; false when the connection was closed.
	 */
	private boolean handleRequest(IoSession session, RTSPRequestMessage req) throws Exception
	{
		String method = req.getMethod();
		RTPSessions rtpSessions = vhost.getRTPContext().getSessions();
		RTPSession rtpSession = rtpSessions.getSession(req.getSessionId());
		boolean needsSession = method.equals("PLAY") || method.equals("PAUSE") || method.equals("RECORD") || method.equals("TEARDOWN");
		boolean startsSession = method.equals("DESCRIBE") || method.equals("ANNOUNCE") || method.equals("SETUP");

		// SETUP creates a session only without a Session header; DESCRIBE and ANNOUNCE create one
		// even when the header names an unknown session.
		if (rtpSession == null && startsSession && (req.getSessionId() == null || method.equals("DESCRIBE") || method.equals("ANNOUNCE")))
			rtpSession = createSession(req, method.equals("SETUP"));

		RTSPResponseMessages responseMessages = new RTSPResponseMessages();
		// A session-bound method with no session, such as SETUP naming an unknown session, gets
		// 454.
		if (rtpSession == null && (needsSession || startsSession))
			responseMessages.addMessage(errorResponse(req, 454));
		else
		{
			// Stored so WriteListenerFilter reports this connection's writes to the session's
			// listener.
			if (rtpSession != null)
				session.setAttribute(WriteListenerFilter.WRITELISTENER, rtpSession.getWriteListener());
			if (rtpSession != null && rtpSession.isDebugRTSPSession())
				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info("RTSPRequestAdapter.handleRequest["+sessionInfo.getIpAddress()+"]:\n"+req.toString());

			if (method.equals("DESCRIBE"))
			{
				RTSPCore.describe(rtpSession, req, responseMessages);
				// the stream is not ready: try again a little later, the last time for good
				for (int i = 1; req.isDefer() && i <= MAX_DESCRIBE_DEFER; i++)
				{
					Thread.sleep(DESCRIBE_DEFER_WAIT);
					req.setDefer(false);
					req.setLastDefer(i == MAX_DESCRIBE_DEFER);
					RTSPCore.describe(rtpSession, req, responseMessages);
				}
			}
			else if (method.equals("ANNOUNCE"))
				RTSPCore.announce(rtpSession, req, responseMessages);
			else if (method.equals("SETUP"))
				RTSPCore.setup(rtpSession, req, responseMessages);
			else if (method.equals("PLAY"))
				RTSPCore.play(rtpSession, req, responseMessages);
			else if (method.equals("PAUSE"))
				RTSPCore.pause(rtpSession, req, responseMessages);
			else if (method.equals("RECORD"))
				RTSPCore.record(rtpSession, req, responseMessages);
			else if (method.equals("TEARDOWN"))
				RTSPCore.teardown(rtpSession, req, responseMessages);
			else if (method.equals("OPTIONS"))
				RTSPCore.options(rtpSession, req, responseMessages);
			else if (method.equals("GET_PARAMETER"))
				RTSPCore.getParameter(rtpSession, req, responseMessages);
			else if (method.equals("SET_PARAMETER"))
				RTSPCore.setParameter(rtpSession, req, responseMessages);
			else if (method.equals("REDIRECT"))
				RTSPCore.redirect(rtpSession, req, responseMessages);
			else
				responseMessages.addMessage(errorResponse(req, 501));
		}

		// Responses go out in the order RTSPCore added them.
		for (RTSPResponseMessage responseMessage : responseMessages.getMessages())
			ResponseWriter.write(session, responseMessage);

		// The connection is closed only after all responses have been written.
		if (responseMessages.isDidClose())
		{
			session.close();
			return false;
		}
		return true;
	}

	private RTPSession createSession(RTSPRequestMessage req, boolean isSetup)
	{
		// For SETUP the URL is taken without its track part, so the app and instance parse as for
		// DESCRIBE.
		RTPUrl rtpUrl = getRTPUrl(req, isSetup);
		RTPSessions rtpSessions = vhost.getRTPContext().getSessions();
		RTPSession rtpSession = new RTPSession(rtpSessions.getNextSessionId());
		rtpSession.setWMSSessionInfo(sessionInfo);
		IApplication app = vhost.getApplication(rtpUrl.getAppName());
		// An unknown application leaves the session without an application instance.
		if (app != null)
			rtpSession.setAppInstance(app.getAppInstance(rtpUrl.getAppInstanceName()));
		rtpSessions.addSession(rtpSession);
		rtpSessions.notifySessionCreate(rtpSession.getAppInstance(), rtpSession);
		synchronized (sessions)
		{
			sessions.add(rtpSession);
		}
		return rtpSession;
	}

	/**
	 * The reason phrase comes from the code via RTSPStatics, and the request's CSeq is echoed.
	 */
	private static RTSPResponseMessage errorResponse(RTSPRequestMessage req, int code)
	{
		RTPRequestStatus status = new RTPRequestStatus();
		RTSPStatics.setStatus(status, code);
		RTSPResponseMessage responseMessage = new RTSPResponseMessage();
		responseMessage.setResponseCode(status.getResponseCode());
		responseMessage.setResponseMessage(status.getResponseMessage());
		responseMessage.setCSeq(req.getCSeq());
		return responseMessage;
	}

	/**
	 * The connection closed: the sessions it started end.
	 */
	public void handleClose(IoSession session)
	{
		List<RTPSession> ended = null;
		synchronized (sessions)
		{
			// Copied and cleared under the lock, then shut down outside it, so a second close
			// finds nothing to end.
			ended = new ArrayList<RTPSession>(sessions);
			sessions.clear();
		}
		for (RTPSession rtpSession : ended)
			rtpSession.shutdown(new RTPRequestStatus());
	}
}
