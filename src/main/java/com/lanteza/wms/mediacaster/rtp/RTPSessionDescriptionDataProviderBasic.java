package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.IIdleNotify;
import com.lanteza.wms.util.RTPUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Pulls a stream from an RTSP source (an rtsp:// URL) into the live stream of that name: its
 * worker connects, describes and sets up the source; the SDP it builds becomes a publishing
 * RTPStream whose tracks receive the RTP; keep-alives go out on the idle workers. A pull runs
 * while the stream is played and ends when its last player leaves.
 */
public class RTPSessionDescriptionDataProviderBasic implements IIdleNotify
{
	public static final int DEFAULT_CONNECTION_TIMEOUT = 10000;

	/**
	 * One pull per instance context and URL, shared by all of its players; every access
	 * synchronizes on this map.
	 */
	private static Map<String, RTPSessionDescriptionDataProviderBasic> pulls = new HashMap<String, RTPSessionDescriptionDataProviderBasic>();

	private IApplicationInstance appInstance = null;
	private String url = null;
	private RTPSessionDescriptionDataProviderBasicRTSPWorker worker = null;
	private RTPSession rtpSession = null;
	private Set<Object> players = new HashSet<Object>();

	public RTPSessionDescriptionDataProviderBasic(IApplicationInstance appInstance, String url)
	{
		this.appInstance = appInstance;
		this.url = url;
	}

	/**
	 * Adds a player to the pull of url in the instance, starting the pull for the first one.
	 * Returns the pull, or null when the source could not be pulled.
	 */
	public static RTPSessionDescriptionDataProviderBasic acquire(IApplicationInstance appInstance, String url, Object player)
	{
		// The context is part of the key, so the same URL in two instances makes two pulls.
		String key = appInstance.getContextStr()+"/"+url;
		synchronized (pulls)
		{
			RTPSessionDescriptionDataProviderBasic pull = pulls.get(key);
			if (pull == null)
			{
				pull = new RTPSessionDescriptionDataProviderBasic(appInstance, url);
				// start runs inside the lock, so a second player of the same URL waits and then
				// joins this pull instead of starting another. Acquires and releases for other
				// URLs wait as well.
				if (!pull.start())
					return null;
				pulls.put(key, pull);
			}
			// This is a set, so a player added twice counts once, and one release removes it.
			pull.players.add(player);
			return pull;
		}
	}

	/**
	 * A player left; the pull ends with the last one.
	 */
	public void release(Object player)
	{
		synchronized (pulls)
		{
			players.remove(player);
			if (!players.isEmpty())
				return;
			// Leaving the map under the lock means a later acquire starts a fresh pull; close runs
			// outside the lock.
			pulls.remove(appInstance.getContextStr()+"/"+url);
		}
		close();
	}

	/**
	 * Connects to the source and waits (up to the MediaCaster property rtspConnectionTimeout, in
	 * milliseconds) for its SDP, then publishes its tracks and sends PLAY.
	 */
	public boolean start()
	{
		int timeout = appInstance.getMediaCasterProperties().getPropertyInt("rtspConnectionTimeout", DEFAULT_CONNECTION_TIMEOUT);
		worker = new RTPSessionDescriptionDataProviderBasicRTSPWorker(this, appInstance);
		if (!worker.doConnect(url, timeout))
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error("RTPSessionDescriptionDataProviderBasic.start["+url+"]: cannot connect to the source");
			return false;
		}

		String sdp = null;
		long end = System.currentTimeMillis() + timeout;
		// Polls every 20 ms. The SDP wait gets its own timeout, counted from after the connect. An
		// interrupt ends the wait with sdp still null.
		while ((sdp = worker.getSDPData()) == null && System.currentTimeMillis() < end)
		{
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				break;
			}
		}
		if (sdp == null)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error("RTPSessionDescriptionDataProviderBasic.start["+url+"]: the source did not describe and set up its tracks");
			worker.close();
			return false;
		}

		RTPContext rtpContext = appInstance.getVHost().getRTPContext();
		RTPStream rtpStream = RTPUtils.decodeStreamInfo(rtpContext, url, sdp);
		rtpStream.setMode(RTPStream.MODE_PUBLISH);
		rtpStream.setAppName(appInstance.getApplication().getName());
		rtpStream.setAppInstanceName(appInstance.getName());
		// The stream is named by the URL itself, so players ask for the URL as the stream name.
		rtpStream.setStreamName(url);
		rtpStream.setStreamNameLogging(url);

		RTPSessions sessions = rtpContext.getSessions();
		rtpSession = new RTPSession(sessions.getNextSessionId());
		rtpSession.setAppInstance(appInstance);
		rtpSession.addRTSPStream(rtpStream);
		sessions.addSession(rtpSession);
		sessions.notifySessionCreate(appInstance, rtpSession);

		RTPRequestStatus status = new RTPRequestStatus();
		rtpStream.announce(status);
		// A failed announce only warns; the tracks that could be depacketized still go on.
		if (!status.isGood())
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn("RTPSessionDescriptionDataProviderBasic.start["+url+"]: "+status.getResponseCode()+" "+status.getResponseMessage()+": tracks without a depacketizer are not pulled");
		status = new RTPRequestStatus();
		rtpStream.createStream(status);
		if (!status.isGood())
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error("RTPSessionDescriptionDataProviderBasic.start["+url+"]: "+status.getResponseCode()+" "+status.getResponseMessage());
			close();
			return false;
		}
		for (String trackName : rtpStream.getTrackNames())
		{
			RTPTrack rtpTrack = rtpStream.getTrack(trackName);
			rtpTrack.setup(status, null);
			rtpTrack.record(status, false);
		}
		rtpStream.record(status);
		// The session starts only after every track records, so RTP arriving after PLAY finds its
		// tracks ready.
		worker.sessionStart(rtpSession);
		// Only a pull that started is registered, so keep-alives never reach one that failed.
		appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
		return true;
	}

	/**
	 * Keeps the source's session alive.
	 */
	public void onIdle(long curTime)
	{
		worker.doIdle();
	}

	/**
	 * Ends the pull: TEARDOWN to the source, and the live stream and its ports go.
	 */
	public void close()
	{
		appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
		if (worker != null)
			worker.close();
		// rtpSession is still null when close ends a start that failed before the session was
		// made.
		if (rtpSession != null)
			rtpSession.shutdown(new RTPRequestStatus());
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info("RTPSessionDescriptionDataProviderBasic.close["+url+"]");
	}

	/**
	 * Called with each request before the worker sends it; a subclass may change it.
	 */
	public void rtspMessageHook(RTPSessionDescriptionDataProviderBasicRTSPRequest req)
	{
	}
}
