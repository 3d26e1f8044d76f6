package com.lanteza.wms.rtp.model;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.rtp.RTPSessionDescriptionDataProviderBasic;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtp.packetizer.RTPPacketizerMPEG4AAC;
import com.lanteza.wms.rtp.packetizer.RTPPacketizerMPEGTS;
import com.lanteza.wms.rtp.packetizer.RTPPacketizerRFC2250MP3;
import com.lanteza.wms.rtsp.RTSPResponseMessage;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.ResponseWriter;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An RTSP/RTP stream: its tracks and the live stream they publish (mode 2, record) or play
 * (mode 1, play; mode 0, a SETUP without DESCRIBE, played as one MPEG-TS track).
 */
public class RTPStream
{
	public static final int MODE_SETUP = 0;
	public static final int MODE_PLAY = 1;
	public static final int MODE_PUBLISH = 2;
	/**
	 * 1024 * 1024 = 1,048,576 bytes of earlier rounds may wait on the connection before onIdle
	 * drops a round.
	 */
	public static final long MAX_PENDING_WRITE = 1024 * 1024;

	private RTPContext rtpContext = null;
	private String name = null;
	private RTPSession session = null;
	/**
	 * streamLock guards the track map; playLock below guards the play state and the shutdown flag.
	 */
	private Object streamLock = new Object();
	/**
	 * Insertion order is kept, so getAudioTrack and getVideoTrack return the first matching track
	 * that was added.
	 */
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
	/**
	 * Interleaved channels are handed out in pairs, starting at 0.
	 */
	private int nextInterleaveChannel = 0;
	/**
	 * -1 means no time base has been set yet.
	 */
	private long timeSyncBase = -1;
	private long lastTouch = -1;
	private boolean isShutdown = false;
	private Object playLock = new Object();
	private boolean isPlayStarted = false;
	private boolean isPaused = false;
	/**
	 * Seq of the newest packet already given to the packetizers; -1 when there is none.
	 */
	private long lastSeq = -1;
	private List<AMFPacket> startPackets = new ArrayList<AMFPacket>();
	/**
	 * Packet types whose stream info the MPEG-TS packetizer has already read.
	 */
	private Set<Integer> extractedTypes = new HashSet<Integer>();
	private RtmpSessionInfo playSessionInfo = null;
	private RTPSessionDescriptionDataProviderBasic pull = null;
	/**
	 * Once a pull has been tried it is not tried again for this stream.
	 */
	private boolean isPullTried = false;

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
				// For example, id "live/trackID=1" matches trackId "trackID=1", and so does the
				// reverse. Case is ignored only when the whole id is compared.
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
			// Returns a copy, so callers can iterate without holding streamLock while tracks are
			// added.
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
		// An instance once found is kept; while the application is missing, each call looks again.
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
		// With no instance an empty property set is used, so every lookup gets its default.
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
	 * published stream, or pulls one named by an rtsp:// URL (404 when there is none).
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
			// One publisher per name: an existing stream is refused with 409, not replaced.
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
			// a stream named by an rtsp:// URL is pulled from that source while it is played
			if (stream == null && !isPullTried && streamName.startsWith("rtsp://"))
			{
				// Marked before acquiring, so a failed acquire is not repeated.
				isPullTried = true;
				pull = RTPSessionDescriptionDataProviderBasic.acquire(appInstance, streamName, this);
				// After a pull is acquired, the stream is looked up again by the same name. It may
				// still be missing, which gives 404.
				if (pull != null)
					stream = appInstance.getStreams().getStream(streamName);
			}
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
		// A publish has no RTP-Info, hence null.
		return new RTPStreamPlayResult(null, rangeStart, rangeStop);
	}

	/**
	 * Registers the interleaved channels of the tracks on the connection, which also carries the
	 * interleaved RTP of a player.
	 */
	public void attachToWMSSession(RtmpSessionInfo sessionInfo)
	{
		if (sessionInfo == null)
			return;
		// Kept for onIdle, which writes the interleaved RTP to this connection.
		playSessionInfo = sessionInfo;
		for (String trackName : getTrackNames())
			getTrack(trackName).attachToWMSSession(sessionInfo);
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
		synchronized (playLock)
		{
			// Set under playLock, which onIdle holds for a whole round. A round in progress ends
			// first, and no later round gets past the check.
			if (isShutdown)
				return;
			isShutdown = true;
		}
		// The idle handler is unregistered first; a call already under way stops at the isShutdown
		// check in onIdle.
		if (session != null && session.getIdleHandler() != null)
			getVHost().getIdleWorkers().unregisterIdleClient(session.getIdleHandler());
		for (String trackName : getTrackNames())
			getTrack(trackName).shutdown(status);
		if (pull != null)
			pull.release(this);
		// Only a stream this object published is destroyed; a played stream is left in place.
		if (isModePublish() && stream != null)
		{
			WMSLoggerFactory.getLogger(RTPStream.class).info("RTPStream.shutdown["+stream.getContextStr()+"]: unpublish");
			stream.getAppInstance().getStreams().destroyStream(stream);
		}
	}

	public boolean isCheckSSRC()
	{
		// A value from setCheckSSRC overrides the application property; null means none was set.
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
		// The first time given wins. The method is synchronized, so tracks calling it at once
		// share one base.
		if (timeSyncBase < 0)
			timeSyncBase = time;
		return timeSyncBase;
	}

	/**
	 * The next pair of interleaved channels (RTP, RTCP) for a TCP transport without channels.
	 */
	public synchronized int getAutoAllocateInterleavePorts()
	{
		// Successive calls return 0, 2, 4, giving the pairs 0-1, 2-3, 4-5.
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
			// Only the part before the first ";" is compared, and case is ignored. For
			// "RTP/SAVP;unicast,RTP/AVP/TCP;interleaved=0-1" the second choice is returned.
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

	/**
	 * A live stream sends no timed metadata to RTP players.
	 */
	public void checkSendMetadata(long timecode)
	{
	}

	/**
	 * A play request for a published stream waits (DESCRIBE is deferred) while the stream has
	 * no packets yet; a stream that is not published at all is answered at once.
	 */
	public boolean isPublishStreamReady()
	{
		IApplicationInstance appInstance = getAppInstance();
		IMediaStream published = appInstance == null || streamName == null ? null : appInstance.getStreams().getStream(streamName);
		// With no published stream this is true, so the request goes on and createStream answers
		// it with 404.
		return published == null || published.getPlayPackets().size() > 0;
	}

	private static AMFPacket lastPacket(List<AMFPacket> packets, int type)
	{
		// Scans from the end, so the newest packet of the type is returned.
		for (int i = packets.size() - 1; i >= 0; i--)
		{
			if (packets.get(i).getType() == type)
				return packets.get(i);
		}
		return null;
	}

	public String describe(RTPSession rtpSession, RTPRequestStatus status)
	{
		return describe(rtpSession, -1, status);
	}

	/**
	 * Builds the SDP of the live stream: one MPEG-TS track when streamType is 1, otherwise a
	 * track per medium that has a packetizer (AAC, MP3). A packetizer that cannot be made (its
	 * licence check fails) leaves its track out; with no track left the answer is 415.
	 */
	public String describe(RTPSession rtpSession, int streamType, RTPRequestStatus status)
	{
		if (stream == null)
			createStream(status);
		// Stops on any failed status from createStream.
		if (stream == null || !status.isGood())
			return null;

		List<AMFPacket> packets = stream.getPlayPackets();
		// The codec config packet is preferred for reading the codec; the newest audio packet
		// serves when there is none.
		AMFPacket audioConfig = stream.getAudioCodecConfigPacket(0);
		AMFPacket audioPacket = lastPacket(packets, 8);
		StringBuffer tracksSDP = new StringBuffer();

		if (streamType == 1)
		{
			// Only the MPEG-TS track goes into the SDP in this case, even when other tracks exist.
			switchSetupToMPEGTS();
			RTPDescribeInfo describeInfo = streamTrack.getRTPPacketizer().getDescribeInfo(streamTrack, stream, null, null, 0, 0);
			tracksSDP.append("m=video 0 RTP/AVP "+describeInfo.getSDPTypeId()+"\r\n"+describeInfo.getSDPStr()+"a=control:"+streamTrack.getTrackId()+"\r\n");
		}
		else if (audioPacket != null || audioConfig != null)
		{
			int audioCodec = FLVUtils.getAudioCodec(audioConfig != null ? audioConfig : audioPacket);
			IRTPPacketizer packetizer = null;
			try
			{
				// Codec 10 gets the AAC packetizer and 2 the MP3 one; any other codec gets no
				// track.
				if (audioCodec == 10)
					packetizer = new RTPPacketizerMPEG4AAC();
				else if (audioCodec == 2)
					packetizer = new RTPPacketizerRFC2250MP3();
				else
					WMSLoggerFactory.getLogger(RTPStream.class).warn("RTPStream.describe["+stream.getContextStr()+"]: no RTP packetizer for audio codec "+audioCodec);
			}
			catch (LicensingException e)
			{
				WMSLoggerFactory.getLogger(RTPStream.class).error("RTPStream.describe["+stream.getContextStr()+"]: LicensingException: "+e.getMessage());
			}
			if (packetizer != null)
			{
				// The id is the same on every describe, so a repeated DESCRIBE replaces the track
				// in the map.
				RTPTrack rtpTrack = new RTPTrack("trackID=1");
				addTrack(rtpTrack);
				rtpTrack.setTrackType(8);
				rtpTrack.setRTPPacketizer(packetizer);
				// The audio packetizer is set up here; play initializes only the MPEG-TS
				// packetizer.
				packetizer.init(getAppInstance(), rtpSession);
				RTPDescribeInfo describeInfo = packetizer.getDescribeInfo(rtpTrack, stream, audioPacket, audioConfig, 1, -1);
				rtpTrack.setTimescale(describeInfo.getTimescale());
				rtpTrack.setChannelCount(describeInfo.getChannels());
				rtpTrack.setRTPMapType(describeInfo.getSDPTypeId());
				tracksSDP.append("m=audio 0 RTP/AVP "+describeInfo.getSDPTypeId()+"\r\n"+describeInfo.getSDPStr()+"a=control:"+rtpTrack.getTrackId()+"\r\n");
			}
		}

		// Reached for an unknown codec, a licence failure, or a stream with no audio when
		// streamType is not 1.
		if (tracksSDP.length() == 0)
		{
			WMSLoggerFactory.getLogger(RTPStream.class).warn("RTPStream.describe["+stream.getContextStr()+"]: no track can be played");
			RTSPStatics.setStatus(status, 415);
			return null;
		}

		// The session id serves as both the SDP session id and its version; without a session it
		// is "0".
		String sessionId = rtpSession == null ? "0" : rtpSession.getSessionId();
		// Without outHost, the origin line names 127.0.0.1.
		String sdp = "v=0\r\no=- "+sessionId+" "+sessionId+" IN IP4 "+(outHost == null ? "127.0.0.1" : outHost)+"\r\ns="+streamName+"\r\nc=IN IP4 0.0.0.0\r\nt=0 0\r\na=range:npt=now-\r\na=control:*\r\n"+tracksSDP;
		if (rtpDestination != null)
			sdp = RTPUtils.updateSDPDestination(rtpDestination, sdp);
		return sdp;
	}

	/**
	 * Plays the whole stream as one MPEG-TS track, "mpegts-transport".
	 */
	public void switchSetupToMPEGTS()
	{
		synchronized (streamLock)
		{
			// A second call keeps the existing track.
			if (streamTrack != null)
				return;
			streamTrack = new RTPTrack("mpegts-transport");
			streamTrack.setStream(this);
			// MPEG-TS goes out without RTCP, on the 90 kHz MPEG-TS clock.
			streamTrack.setRTCP(false);
			streamTrack.setTimescale(90000);
			streamTrack.setRTPPacketizer(new RTPPacketizerMPEGTS());
			// Also put in tracks, so getTrack finds it by the id "mpegts-transport".
			tracks.put(streamTrack.getTrackId(), streamTrack);
		}
	}

	/**
	 * The tracks that play: the MPEG-TS track, or the tracks with packetizers.
	 */
	private List<RTPTrack> getPlayTracks()
	{
		List<RTPTrack> playTracks = new ArrayList<RTPTrack>();
		// When the MPEG-TS track is set it is the only play track, whatever else is in tracks.
		if (streamTrack != null)
			playTracks.add(streamTrack);
		else
		{
			for (String trackName : getTrackNames())
			{
				RTPTrack rtpTrack = getTrack(trackName);
				if (rtpTrack.getRTPPacketizer() != null && rtpTrack != streamTrack)
					playTracks.add(rtpTrack);
			}
		}
		return playTracks;
	}

	/**
	 * Starts (or resumes) playing the live stream from its newest packet; the session's
	 * RTPIdleHandler feeds the packets that follow.
	 */
	public void play(RTPRequestStatus status)
	{
		if (stream == null)
			createStream(status);
		if (stream == null || !status.isGood())
			return;

		synchronized (playLock)
		{
			if (!isPlayStarted)
			{
				// Only the MPEG-TS packetizer is initialized here; audio packetizers were
				// initialized in describe.
				for (RTPTrack rtpTrack : getPlayTracks())
				{
					if (rtpTrack == streamTrack)
						rtpTrack.getRTPPacketizer().init(getAppInstance(), session);
				}
				isPlayStarted = true;
			}
			// Each PLAY restarts from the newest packet, so packets published during a pause are
			// skipped.
			startFrom(stream);
			isPaused = false;
		}

		// One idle handler per session, registered on the first play.
		if (session != null && session.getIdleHandler() == null)
		{
			RTPIdleHandler idleHandler = new RTPIdleHandler(session);
			session.setIdleHandler(idleHandler);
			getVHost().getIdleWorkers().registerIdleClient(idleHandler);
		}
		WMSLoggerFactory.getLogger(RTPStream.class).info("RTPStream.play["+stream.getContextStr()+"]: play");
	}

	/**
	 * Plays from the newest packet of a stream, after its codec config packets.
	 */
	private void startFrom(IMediaStream playStream)
	{
		List<AMFPacket> packets = playStream.getPlayPackets();
		// Only packets with a higher seq are sent later. With no packets, -1 lets every later
		// packet through.
		lastSeq = packets.isEmpty() ? -1 : packets.get(packets.size() - 1).getSeq();
		startPackets.clear();
		// Config packets go first, so the packetizers get them before any media.
		if (playStream.getVideoCodecConfigPacket() != null)
			startPackets.add(playStream.getVideoCodecConfigPacket());
		if (playStream.getAudioCodecConfigPacket(0) != null)
			startPackets.add(playStream.getAudioCodecConfigPacket(0));
	}

	/**
	 * Plays, and gives the RTP-Info of the play tracks (their next sequence number and RTP time).
	 */
	public RTPStreamPlayResult play(RTPRequestStatus status, double rangeStart, double rangeStop)
	{
		play(status);
		StringBuffer rtpInfo = new StringBuffer();
		if (stream != null && status.isGood())
		{
			List<AMFPacket> packets = stream.getPlayPackets();
			long timecode = packets.isEmpty() ? 0 : packets.get(packets.size() - 1).getAbsTimecode();
			for (RTPTrack rtpTrack : getPlayTracks())
			{
				String url = rtpTrack.getRTSPSetupURL() == null ? rtpTrack.getTrackId() : rtpTrack.getRTSPSetupURL();
				// rtptime is the newest timecode in ms, scaled to the track clock and cut to 32
				// bits. For example, 10,000 ms at 90000 gives 900,000, and 60,000,000 ms gives
				// 5,400,000,000, which wraps to 1,105,032,704.
				rtpInfo.append((rtpInfo.length() > 0 ? "," : "")+"url="+url+";seq="+rtpTrack.getRTPPacketizer().getNextSequence()+";rtptime="+(timecode * rtpTrack.getTimescale() / 1000 & 0xffffffffL));
			}
		}
		return new RTPStreamPlayResult(rtpInfo.length() == 0 ? null : rtpInfo.toString(), rangeStart, rangeStop);
	}

	public void pause(RTPRequestStatus status)
	{
		synchronized (playLock)
		{
			// onIdle returns early while paused; play clears the flag.
			isPaused = true;
		}
	}

	/**
	 * The newest metadata (data) packet of the stream, or null.
	 */
	public AMFPacket getMetadataPacket()
	{
		if (stream == null)
			return null;
		List<AMFPacket> packets = stream.getPlayPackets();
		// Type 18 is preferred; type 15 is used only when there is no type 18 packet.
		AMFPacket metadata = lastPacket(packets, 18);
		return metadata != null ? metadata : lastPacket(packets, 15);
	}

	/**
	 * The play loop: feeds the stream's new packets to the packetizers. Interleaved RTP goes out
	 * on the RTSP connection as one headerless response per round, watched by the session's
	 * write listener; a round is dropped while more than MAX_PENDING_WRITE bytes of the previous
	 * ones wait to be written.
	 */
	public void onIdle(long curTime)
	{
		synchronized (playLock)
		{
			if (isPaused || !isPlayStarted || isShutdown || stream == null)
				return;

			// a publisher that started again has a new stream of the same name
			IApplicationInstance appInstance = getAppInstance();
			IMediaStream current = appInstance == null ? null : appInstance.getStreams().getStream(streamName);
			// Compared by identity: a new object under the same name means a new publish, so play
			// restarts at its newest packet.
			if (current != null && current != stream)
			{
				stream = current;
				startFrom(stream);
			}

			// Start packets come first, then packets newer than lastSeq in list order. This relies
			// on seq rising along the list.
			List<AMFPacket> newPackets = new ArrayList<AMFPacket>(startPackets);
			startPackets.clear();
			for (AMFPacket packet : stream.getPlayPackets())
			{
				if (packet.getSeq() > lastSeq)
				{
					newPackets.add(packet);
					lastSeq = packet.getSeq();
				}
			}
			if (newPackets.isEmpty())
				return;

			RTSPResponseMessage response = new RTSPResponseMessage();
			response.setSendHeader(false);
			OutputStream out = response.getOutputStream();
			List<RTPTrack> playTracks = getPlayTracks();
			for (AMFPacket packet : newPackets)
			{
				for (RTPTrack rtpTrack : playTracks)
				{
					// A media track takes only packets of its own type; the MPEG-TS track takes
					// every packet.
					if (rtpTrack != streamTrack && rtpTrack.getTrackType() != packet.getType())
						continue;
					IRTPPacketizer packetizer = rtpTrack.getRTPPacketizer();
					if (rtpTrack == streamTrack && !extractedTypes.contains(packet.getType()))
					{
						packetizer.extractStreamInfo(rtpTrack, packet, null);
						extractedTypes.add(packet.getType());
					}
					packetizer.handleAMFPacket(out, stream, rtpTrack, packet, packet.getAbsTimecode());
				}
			}
			// Flushed after all packets, so one round makes one response body.
			for (RTPTrack rtpTrack : playTracks)
				rtpTrack.getRTPPacketizer().flushPackets(out, stream, rtpTrack);

			// Nothing is written for an empty body, or before attachToWMSSession has given a
			// connection.
			if (response.getBodyLength() > 0 && playSessionInfo != null)
			{
				RTPWriteListener writeListener = session.getWriteListener();
				RTPResponseTracker lastTracker = writeListener.getLastTracker();
				// The whole round is dropped. lastSeq has already moved past it, so those packets
				// are never sent and play goes on with later rounds.
				if (lastTracker != null && lastTracker.getRemaining() > MAX_PENDING_WRITE)
				{
					WMSLoggerFactory.getLogger(RTPStream.class).warn("RTPStream.onIdle["+stream.getContextStr()+"]: connection is behind, dropping "+response.getBodyLength()+" bytes");
					return;
				}
				writeListener.getPendingTracker();
				response.addResponseListener(writeListener);
				ResponseWriter.write(playSessionInfo.getIoSession(), response);
			}
		}
	}
}
