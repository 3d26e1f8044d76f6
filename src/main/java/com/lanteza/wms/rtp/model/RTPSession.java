/*
 * Holds one RTSP client's state: session id, application instance, its RTPStream, connection info,
 * idle handler and a write listener made on first use. addRTSPStream links session and stream both
 * ways. shutdown runs once: it unhooks the listener, stops the stream, fires onRTPSessionDestroy
 * through RTPSessions and removes the session by id. The two notified flags back RTPSessions so
 * each module event is sent at most once.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerIDs;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IOPerformanceCounter;

import org.apache.log4j.MDC;

/**
 * One RTSP/RTP client session: its id, application instance, stream and connection. The onXxx
 * methods are called by RTSPCore before it answers each method; a subclass may refuse a request
 * there with setSessionValid(false).
 */
public class RTPSession
{
	private String sessionId = null;
	private IApplicationInstance appInstance = null;
	private RTPStream rtspStream = null;
	private RtmpSessionInfo sessionInfo = null;
	private RTPIdleHandler idleHandler = null;
	private RTPWriteListener writeListener = null;
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	private boolean isSessionValid = true;
	private boolean isAnnounce = false;
	private boolean isDescribe = false;
	private boolean isShutdown = false;
	/**
	 * Flipped by markCreateNotified and markDestroyNotified; RTPSessions reads their return value
	 * to send each event at most once.
	 */
	private boolean isCreateNotified = false;
	private boolean isDestroyNotified = false;

	public RTPSession(String sessionId)
	{
		this.sessionId = sessionId;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	/**
	 * The session's application instance, or its stream's when none was set.
	 */
	public IApplicationInstance getAppInstance()
	{
		// A set instance wins; the stream's instance is read on each call, not cached here.
		if (appInstance == null && rtspStream != null)
			return rtspStream.getAppInstance();
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public synchronized void addRTSPStream(RTPStream rtpStream)
	{
		this.rtspStream = rtpStream;
		// The back-reference lets RTPStream.play find this session's idle handler and
		// RTPStream.onIdle its write listener.
		rtpStream.setSession(this);
	}

	public synchronized RTPStream getRTSPStream()
	{
		return rtspStream;
	}

	public RtmpSessionInfo getWMSSessionInfo()
	{
		return sessionInfo;
	}

	public void setWMSSessionInfo(RtmpSessionInfo sessionInfo)
	{
		this.sessionInfo = sessionInfo;
	}

	public RTPIdleHandler getIdleHandler()
	{
		return idleHandler;
	}

	public void setIdleHandler(RTPIdleHandler idleHandler)
	{
		this.idleHandler = idleHandler;
	}

	public synchronized RTPWriteListener getWriteListener()
	{
		// Made on first use under the session lock, so concurrent callers get the same listener.
		if (writeListener == null)
			writeListener = new RTPWriteListener(this);
		return writeListener;
	}

	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	public boolean isSessionValid()
	{
		return isSessionValid;
	}

	public void setSessionValid(boolean isSessionValid)
	{
		this.isSessionValid = isSessionValid;
	}

	public void setAnnounce(boolean isAnnounce)
	{
		this.isAnnounce = isAnnounce;
	}

	public void setDescribe(boolean isDescribe)
	{
		this.isDescribe = isDescribe;
	}

	public boolean isAnnounceOrDescribe()
	{
		return isAnnounce || isDescribe;
	}

	/**
	 * Logs the RTSP messages of sessions of applications whose RTP property debugSession is true.
	 */
	public boolean isDebugRTSPSession()
	{
		IApplicationInstance appInstance = getAppInstance();
		// False when no instance resolves; the property defaults to false.
		return appInstance != null && appInstance.getRTPProperties().getPropertyBoolean("debugSession", false);
	}

	boolean markCreateNotified()
	{
		// True only on the first call; every later call returns false.
		boolean ret = !isCreateNotified;
		isCreateNotified = true;
		return ret;
	}

	boolean markDestroyNotified()
	{
		boolean ret = !isDestroyNotified;
		isDestroyNotified = true;
		return ret;
	}

	/**
	 * Puts the session's stream name and client address into the access log fields.
	 */
	public void updateLoggingValues()
	{
		// A missing stream, stream name or connection info writes "-" into the field.
		MDC.put(WMSLoggerIDs.FD_x_sname, rtspStream == null || rtspStream.getStreamName() == null ? "-" : rtspStream.getStreamName());
		MDC.put(WMSLoggerIDs.FD_c_ip, sessionInfo == null ? "-" : sessionInfo.getIpAddress());
	}

	public void clearLoggingValues()
	{
		// Removes both keys so later log lines on this thread don't carry this session's values.
		MDC.remove(WMSLoggerIDs.FD_x_sname);
		MDC.remove(WMSLoggerIDs.FD_c_ip);
	}

	/**
	 * Ends the session once: its stream stops, and it leaves the sessions with onRTPSessionDestroy.
	 */
	public void shutdown(RTPRequestStatus status)
	{
		RTPStream stream = null;
		synchronized (this)
		{
			// Tested and set under the lock so only the first caller proceeds; the stream is
			// captured there so the rest runs unlocked.
			if (isShutdown)
				return;
			isShutdown = true;
			stream = rtspStream;
		}
		// writeListener is null unless getWriteListener was called, as RTPStream.onIdle does
		// before writing.
		if (writeListener != null)
			writeListener.unhook();
		if (stream != null)
		{
			// The stream stops and unpublishes first; modules then get onRTPSessionDestroy while
			// the session is still registered, and the id is removed last. Without a stream the
			// session is only marked shut down.
			stream.shutdown(status);
			RTPSessions sessions = stream.getRTPContext().getSessions();
			sessions.notifySessionDestroy(getAppInstance(), this);
			sessions.removeSession(sessionId);
		}
	}

	/**
	 * The default hooks do nothing; a subclass overrides one to inspect the request or refuse it.
	 */
	public void onDescribe(RTSPRequestMessage req, RTSPResponseMessages resps)
	{
	}

	public void onAnnounce(RTSPRequestMessage req, RTSPResponseMessages resps)
	{
	}

	public void onSetup(RTSPRequestMessage req, RTSPResponseMessages resps)
	{
	}

	public void onPlay(RTSPRequestMessage req, RTSPResponseMessages resps)
	{
	}

	public void onPause(RTSPRequestMessage req, RTSPResponseMessages resps)
	{
	}

	public void onRecord(RTSPRequestMessage req, RTSPResponseMessages resps)
	{
	}

	public void onTeardown(RTSPRequestMessage req, RTSPResponseMessages resps)
	{
	}

	public void onOptions(RTSPRequestMessage req, RTSPResponseMessages resps)
	{
	}

	public void onGetParameter(RTSPRequestMessage req, RTSPResponseMessages resps)
	{
	}

	public void onSetParameter(RTSPRequestMessage req, RTSPResponseMessages resps)
	{
	}

	public void onRedirect(RTSPRequestMessage req, RTSPResponseMessages resps)
	{
	}
}
