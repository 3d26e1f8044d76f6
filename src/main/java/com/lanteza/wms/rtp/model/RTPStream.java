package com.lanteza.wms.rtp.model;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An RTSP/RTP stream: its tracks and the live stream they publish (mode 2, record) or play
 * (mode 1, play; mode 0, a SETUP without DESCRIBE, played as one MPEG-TS track).
 */
public class RTPStream
{
	public static final int MODE_SETUP = 0;
	public static final int MODE_PLAY = 1;
	public static final int MODE_PUBLISH = 2;

	private RTPContext rtpContext = null;
	private String name = null;
	private RTPSession session = null;
	private Object streamLock = new Object();
	private Map<String, RTPTrack> tracks = new LinkedHashMap<String, RTPTrack>();
	private Map<String, String> streamInfo = new HashMap<String, String>();
	private Map<String, String> streamAttributes = new LinkedHashMap<String, String>();
	private int mode = MODE_PLAY;
	private boolean isRTSP = false;
	private String host = null;
	private String outHost = null;
	private String appName = null;
	private String appInstanceName = null;
	private IApplicationInstance appInstance = null;
	private String streamName = null;
	private String streamNameLogging = null;
	private String streamExt = null;
	private String streamQueryStr = null;
	private IMediaStream stream = null;
	private Boolean checkSSRC = null;
	private Boolean checkIpAddr = null;
	private boolean resyncAudioVideoOnSR = false;
	private long streamSessionId = -1;
	private long streamSessionVersion = -1;
	private String streamSessionIp = null;
	private boolean isMPEGTSOut = false;
	private int mpegtsAudioPID = -1;
	private int mpegtsVideoPID = -1;
	private RTPTrack streamTrack = null;
	private RTPDestination rtpDestination = null;
	private int nextInterleaveChannel = 0;
	private long timeSyncBase = -1;
	private long lastTouch = -1;
	private boolean isShutdown = false;

	public RTPStream(RTPContext rtpContext, String name)
	{
		this.rtpContext = rtpContext;
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public RTPContext getRTPContext()
	{
		return rtpContext;
	}

	public IVHost getVHost()
	{
		return rtpContext.getVHost();
	}

	public RTPSession getSession()
	{
		return session;
	}

	void setSession(RTPSession session)
	{
		this.session = session;
	}

	public Object getStreamLock()
	{
		return streamLock;
	}

	public void touch()
	{
		lastTouch = System.currentTimeMillis();
	}

	public void addTrack(RTPTrack rtpTrack)
	{
		rtpTrack.setStream(this);
		synchronized (streamLock)
		{
			tracks.put(rtpTrack.getTrackId(), rtpTrack);
		}
	}

	public RTPTrack getTrack(String trackId)
	{
		synchronized (streamLock)
		{
			return tracks.get(trackId);
		}
	}

	/**
	 * A track whose id ends with trackId (or the reverse), such as a control URL given for a
	 * track named by its last path part.
	 */
	public RTPTrack sloppyGetTrack(String trackId)
	{
		synchronized (streamLock)
		{
			for (RTPTrack rtpTrack : tracks.values())
			{
				String id = rtpTrack.getTrackId();
				if (id.equalsIgnoreCase(trackId) || id.endsWith("/"+trackId) || trackId.endsWith("/"+id))
					return rtpTrack;
			}
		}
		return null;
	}

	public List<String> getTrackNames()
	{
		synchronized (streamLock)
		{
			return new ArrayList<String>(tracks.keySet());
		}
	}

	public RTPTrack getAudioTrack()
	{
		for (String trackName : getTrackNames())
		{
			RTPTrack rtpTrack = getTrack(trackName);
			if (rtpTrack.isAudio())
				return rtpTrack;
		}
		return null;
	}

	public RTPTrack getVideoTrack()
	{
		for (String trackName : getTrackNames())
		{
			RTPTrack rtpTrack = getTrack(trackName);
			if (rtpTrack.isVideo())
				return rtpTrack;
		}
		return null;
	}

	public RTPTrack getStreamTrack()
	{
		return streamTrack;
	}

	public void addStreamInfo(String key, String value)
	{
		streamInfo.put(key, value);
	}

	public String getStreamInfo(String key)
	{
		return streamInfo.get(key);
	}

	public void addStreamAttribute(String key, String value)
	{
		streamAttributes.put(key, value);
	}

	public void extractCodecConfigFromTrackInfo()
	{
		for (String trackName : getTrackNames())
			getTrack(trackName).extractCodecConfigFromTrackInfo();
	}

	public int getMode()
	{
		return mode;
	}

	public void setMode(int mode)
	{
		this.mode = mode;
	}

	public boolean isModePublish()
	{
		return mode == MODE_PUBLISH;
	}

	public boolean isRTSP()
	{
		return isRTSP;
	}

	public void setRTSP(boolean isRTSP)
	{
		this.isRTSP = isRTSP;
	}

	public boolean isLive()
	{
		return true;
	}

	/**
	 * A live stream has no duration.
	 */
	public double getDuration()
	{
		return -1;
	}

	public String getHost()
	{
		return host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	public String getOutHost()
	{
		return outHost;
	}

	public void setOutHost(String outHost)
	{
		this.outHost = outHost;
	}

	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}

	/**
	 * The instance of the stream's application, started on first use; null when the application
	 * does not exist.
	 */
	public IApplicationInstance getAppInstance()
	{
		if (appInstance == null && appName != null)
		{
			IApplication app = getVHost().getApplication(appName);
			if (app != null)
				appInstance = app.getAppInstance(appInstanceName);
		}
		return appInstance;
	}

	private WMSProperties getRTPProperties()
	{
		IApplicationInstance appInstance = getAppInstance();
		return appInstance == null ? new WMSProperties() : appInstance.getRTPProperties();
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public void setStreamNameLogging(String streamNameLogging)
	{
		this.streamNameLogging = streamNameLogging;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public void setStreamQueryStr(String streamQueryStr)
	{
		this.streamQueryStr = streamQueryStr;
	}

	public void setStreamSessionId(long streamSessionId)
	{
		this.streamSessionId = streamSessionId;
	}

	public void setStreamSessionVersion(long streamSessionVersion)
	{
		this.streamSessionVersion = streamSessionVersion;
	}

	public void setStreamSessionIp(String streamSessionIp)
	{
		this.streamSessionIp = streamSessionIp;
	}

	public IMediaStream getStream()
	{
		return stream;
	}

	public boolean streamExists()
	{
		return stream != null;
	}

	/**
	 * Publish: creates the live stream (409 when the name is being published). Play: finds the
	 * published stream (404 when there is none).
	 */
	public void createStream(RTPRequestStatus status)
	{
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance == null || streamName == null)
		{
			RTSPStatics.setStatus(status, 404);
			return;
		}
		if (isModePublish())
		{
			if (appInstance.getStreams().getStream(streamName) != null)
			{
				WMSLoggerFactory.getLogger(RTPStream.class).warn("RTPStream.createStream["+appInstance.getContextStr()+"/"+streamName+"]: stream is being published already");
				RTSPStatics.setStatus(status, 409);
				return;
			}
			stream = appInstance.getStreams().createStream(streamName);
		}
		else
		{
			stream = appInstance.getStreams().getStream(streamName);
			if (stream == null)
			{
				WMSLoggerFactory.getLogger(RTPStream.class).warn("RTPStream.createStream["+appInstance.getContextStr()+"/"+streamName+"]: stream not found");
				RTSPStatics.setStatus(status, 404);
			}
		}
	}

	/**
	 * Picks a depacketizer for each track; 461 when a track has none.
	 */
	public void announce(RTPRequestStatus status)
	{
		for (String trackName : getTrackNames())
			getTrack(trackName).announce(status);
	}

	public void record(RTPRequestStatus status)
	{
		touch();
		WMSLoggerFactory.getLogger(RTPStream.class).info("RTPStream.record["+(stream == null ? streamName : stream.getContextStr())+"]: publish");
	}

	public RTPStreamPlayResult record(RTPRequestStatus status, double rangeStart, double rangeStop)
	{
		record(status);
		return new RTPStreamPlayResult(null, rangeStart, rangeStop);
	}

	/**
	 * Registers the interleaved channels of the tracks on the connection.
	 */
	public void attachToWMSSession(RtmpSessionInfo sessionInfo)
	{
		if (sessionInfo == null)
			return;
		for (String trackName : getTrackNames())
			getTrack(trackName).attachToWMSSession(sessionInfo);
		if (streamTrack != null)
			streamTrack.attachToWMSSession(sessionInfo);
	}

	public void detachFromWMSSession(RtmpSessionInfo sessionInfo)
	{
		if (sessionInfo != null)
			sessionInfo.clearRTPInterleaveHandler();
	}

	/**
	 * Stops the stream: its tracks unbind and free their ports, and a published live stream is
	 * removed.
	 */
	public void shutdown(RTPRequestStatus status)
	{
		synchronized (streamLock)
		{
			if (isShutdown)
				return;
			isShutdown = true;
		}
		for (String trackName : getTrackNames())
			getTrack(trackName).shutdown(status);
		if (streamTrack != null)
			streamTrack.shutdown(status);
		if (isModePublish() && stream != null)
		{
			WMSLoggerFactory.getLogger(RTPStream.class).info("RTPStream.shutdown["+stream.getContextStr()+"]: unpublish");
			stream.getAppInstance().getStreams().destroyStream(stream);
		}
	}

	public boolean isCheckSSRC()
	{
		return checkSSRC == null ? getRTPProperties().getPropertyBoolean("checkSSRC", false) : checkSSRC.booleanValue();
	}

	public void setCheckSSRC(boolean checkSSRC)
	{
		this.checkSSRC = Boolean.valueOf(checkSSRC);
	}

	public boolean isCheckIpAddr()
	{
		return checkIpAddr == null ? getRTPProperties().getPropertyBoolean("checkIPAddress", false) : checkIpAddr.booleanValue();
	}

	public void setCheckIpAddr(boolean checkIpAddr)
	{
		this.checkIpAddr = Boolean.valueOf(checkIpAddr);
	}

	public boolean isRTPIgnoreProfileLevelId()
	{
		return getRTPProperties().getPropertyBoolean("ignoreProfileLevelId", false);
	}

	public boolean isRTSPAlwaysUseSDPPorts()
	{
		return getRTPProperties().getPropertyBoolean("alwaysUseSDPPorts", false);
	}

	public boolean isResyncAudioVideoOnSR()
	{
		return resyncAudioVideoOnSR;
	}

	public void setResyncAudioVideoOnSR(boolean resyncAudioVideoOnSR)
	{
		this.resyncAudioVideoOnSR = resyncAudioVideoOnSR;
	}

	/**
	 * The zero of the stream's timeline (milliseconds since 1970): the first time given.
	 */
	public synchronized long initTimeSyncBase(long time)
	{
		if (timeSyncBase < 0)
			timeSyncBase = time;
		return timeSyncBase;
	}

	/**
	 * The next pair of interleaved channels (RTP, RTCP) for a TCP transport without channels.
	 */
	public synchronized int getAutoAllocateInterleavePorts()
	{
		int channel = nextInterleaveChannel;
		nextInterleaveChannel += 2;
		return channel;
	}

	/**
	 * This server's address on the RTSP connection: the address RTP ports bind to.
	 */
	public String getRTSPBindIpAddress()
	{
		RtmpSessionInfo sessionInfo = session == null ? null : session.getWMSSessionInfo();
		return sessionInfo == null ? null : sessionInfo.getLocalIpAddress();
	}

	/**
	 * This server's address on the RTSP connection, as the source of the RTP it sends.
	 */
	public String getRTSPConnectionIpAddress()
	{
		return getRTSPBindIpAddress();
	}

	/**
	 * Picks from a comma-separated Transport header the first transport this server takes
	 * (RTP/AVP over UDP or TCP, MPEG-TS as MP2T/H2221 or MP2T/AVP); the first one when none is.
	 */
	public String transportFindBestMatch(String transports)
	{
		String[] choices = transports.split(",");
		for (String choice : choices)
		{
			String spec = choice.trim().split(";")[0].trim().toUpperCase();
			if (spec.equals("RTP/AVP") || spec.equals("RTP/AVP/UDP") || spec.equals("RTP/AVP/TCP") || spec.startsWith("MP2T/H2221") || spec.startsWith("MP2T/AVP"))
				return choice.trim();
		}
		return choices[0].trim();
	}

	public boolean isMPEGTSOut()
	{
		return isMPEGTSOut;
	}

	public void setMPEGTSOut(boolean isMPEGTSOut)
	{
		this.isMPEGTSOut = isMPEGTSOut;
	}

	public void setMPEGTSAudioPID(int mpegtsAudioPID)
	{
		this.mpegtsAudioPID = mpegtsAudioPID;
	}

	public void setMPEGTSVideoPID(int mpegtsVideoPID)
	{
		this.mpegtsVideoPID = mpegtsVideoPID;
	}

	public RTPDestination getRTPDestination()
	{
		return rtpDestination;
	}

	public void setRTPDestination(RTPDestination rtpDestination)
	{
		this.rtpDestination = rtpDestination;
	}

	/**
	 * There are no repeater (origin/edge) streams to hold in this server.
	 */
	public void lockRepeaterStreams(List<String> streamNames)
	{
	}

	public void checkSendMetadata(long timecode)
	{
	}

	public boolean isPublishStreamReady()
	{
		return true;
	}

	public String describe(RTPSession rtpSession, RTPRequestStatus status)
	{
		return describe(rtpSession, -1, status);
	}

	public String describe(RTPSession rtpSession, int streamType, RTPRequestStatus status)
	{
		RTSPStatics.setStatus(status, 415);
		return null;
	}

	public void switchSetupToMPEGTS()
	{
	}

	public void play(RTPRequestStatus status)
	{
		RTSPStatics.setStatus(status, 415);
	}

	public RTPStreamPlayResult play(RTPRequestStatus status, double rangeStart, double rangeStop)
	{
		play(status);
		return new RTPStreamPlayResult(null, rangeStart, rangeStop);
	}

	public void pause(RTPRequestStatus status)
	{
	}

	public AMFPacket getMetadataPacket()
	{
		return null;
	}

	public void onIdle(long curTime)
	{
	}
}
