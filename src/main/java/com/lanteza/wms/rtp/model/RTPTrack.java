/*
 * Holds the state of one track of an RTPStream and runs its transport. Attributes arrive as
 * trackInfo key/value pairs, and extractCodecConfigFromTrackInfo turns them into codec config,
 * host, TTL and address count. announce picks a depacketizer name. setup parses the RTSP Transport
 * header and then either creates the depacketizer (publish) or chooses UDP, interleaved TCP or a
 * shared RTPDestination (play). record or play then calls bind to open the UDP ports. Incoming
 * packets reach the two inner handlers, which feed the depacketizer under the stream lock, and
 * outgoing packets leave through sendRTPMessage and sendRTCPMessage. Most accessors lock on the
 * owning stream's lock, so setStream has to come first.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtsp.RTSPCore;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPTrack
{
	/**
	 * Keys used with addTrackInfo and getTrackInfo; several match SDP fmtp parameter names such as
	 * sprop-parameter-sets and profile-level-id.
	 */
	public static final String STREAMINFO_SAMPLETYPE = "sample-type";
	public static final String STREAMINFO_TIMESCALE = "timescale";
	public static final String STREAMINFO_CHANNELCOUNT = "channel-count";
	public static final String STREAMINFO_PARAMETERSETS = "sprop-parameter-sets";
	public static final String STREAMINFO_CLIPRECT = "cliprect";
	public static final String STREAMINFO_CONFIG = "config";
	public static final String STREAMINFO_CONFIGURATION = "configuration";
	public static final String STREAMINFO_PROFILELEVELID = "profile-level-id";
	public static final String STREAMINFO_SESSIONCONNECTIONDATA = "connectiondata";	// c=IN IP4 0.0.0.0/255/1	// IP/TTL/IPCnt

	// RTP-MP4A (RFC 3640)
	public static final String STREAMINFO_AUXILIARYDATASIZELENGTH = "auxiliarydatasizelength";
	public static final String STREAMINFO_CONSTANTSIZE = "constantsize";
	public static final String STREAMINFO_CONSTANTDURATION = "constantduration";
	public static final String STREAMINFO_MAXDISPLACEMENT = "maxdisplacement";
	public static final String STREAMINFO_DEINTERLEAVEBUFFERSIZE = "de-interleavebuffersize";
	public static final String STREAMINFO_SIZELENGTH = "sizelength";
	public static final String STREAMINFO_INDEXLENGTH = "indexlength";
	public static final String STREAMINFO_INDEXDELTALENGTH = "indexdeltalength";
	public static final String STREAMINFO_CTSDELTALENGTH = "ctsdeltalength";
	public static final String STREAMINFO_DTSDELTALENGTH = "dtsdeltalength";
	public static final String STREAMINFO_RANDOMACCESSINDICATION = "randomaccessindication";
	public static final String STREAMINFO_STREAMSTATEINDICATION = "streamstateindication";

	/**
	 * Starting value of samplesPerFrame until setSamplesPerFrame replaces it.
	 */
	public static final int SAMPLES_PERFRAME = 1024;

	/**
	 * RTP payload type numbers; 14 is the static MPEG audio type, while 96 and 97 lie in the
	 * dynamic range.
	 */
	public static final int RTPMAPTYPE_MP3 = 14;
	public static final int RTPMAPTYPE_H264 = 96;
	public static final int RTPMAPTYPE_AAC = 97;

	private String trackId = "unknown";
	private RTPStream rtpStream = null;
	/**
	 * Attribute map keyed by the STREAMINFO_* names; every read and write goes through the stream
	 * lock.
	 */
	private Map<String, String> trackInfo = new HashMap<String, String>();
	/**
	 * Compared against 0, 8 and 9 by isStreamTrack, isAudio and isVideo; any other value matches
	 * none of them.
	 */
	private int trackType = 0;
	private int frameWidth = 0;
	private int frameHeight = 0;

	private int displayWidth = 0;
	private int displayHeight = 0;
	/**
	 * Both handlers are tied to this track; bind hands them to the UDP ports, and
	 * attachToWMSSession registers them with the session when interleaved.
	 */
	private HandleRTPMessage rtpMessageHandler = new HandleRTPMessage(this);
	private HandleRTCPMessage rtcpMessageHandler = new HandleRTCPMessage(this);
	private IRTPDePacketizer rtpDePacketizer = null;
	private String rtpDePacketizerName = null;

	private int timescale = 0;
	private int channelCount = 0;
	private String sampleType = "";
	private String announceData = "";

	private boolean isInterleaved = false;
	private boolean isAutoInterleaved = false;
	/**
	 * For video an AVCC record, which setCodecConfig splits into sps and ppss; for audio, the
	 * bytes decoded from the config or configuration attribute.
	 */
	private byte[] codecConfig = null;
	private byte[] sps = null;
	private List<byte[]> ppss = null;
	private int samplesPerFrame = SAMPLES_PERFRAME;

	private boolean waitForFirstEnd = true;
	private String host = null;
	private String outHost = null;
	
	/**
	 * Drawn from the shared SSRC generator in the constructor; getTransportStr prints it in play
	 * mode.
	 */
	private long ssrc = 0L;

	private int maxPacketSize = 1438;
	private int rtpMapType = -1;
	private int bitrate = -1;

	private boolean reportRTPTransportError = true;
	private boolean reportRTCPTransportError = true;

	/**
	 * Created by bind and shut down by unbind; they stay null while the track is interleaved or a
	 * shared destination handles transport.
	 */
	private RTPPort rtpInPort = null;
	private RTPPort rtcpInPort = null;
	/**
	 * In UDP mode these hold the client ports from the Transport header; when interleaved they are
	 * the channel numbers written into each '$' frame.
	 */
	private int rtpOutPortNum = -1;
	private int rtcpOutPortNum = -1;
	/**
	 * Local port pair; -1 means none acquired, and 0 is set by setup so that addPorts takes a
	 * fresh pair.
	 */
	private int rtpInPortNum = -1;
	private int rtcpInPortNum = -1;
	private int rtpTTL = 63;
	private int rtcpTTL = 63;
	private int rtpAddressCount = 1;
	private int rtcpAddressCount = 1;

	/**
	 * Cleared when the Transport header gives only one port; that makes bind skip the RTCP port
	 * and drops the RTCP half of server_port and interleaved in getTransportStr.
	 */
	private boolean isRTCP = true;
	/**
	 * Passed to the packetizer in bind; setup clears it for an MP2T/H2221 transport.
	 */
	private boolean isRTPWrapped = true;
	/**
	 * Set by setup when the stream's RTPDestination matches the requested multicast mode; bind
	 * then opens no ports, and getTransportStr reports that destination.
	 */
	private boolean isRTPDestinationHandled = false;

	private String rtspSetupURL = null;
	
	/**
	 * Built lazily by getRTPOutAddress and getRTCPOutAddress and then cached, so later port or
	 * host changes do not reach them.
	 */
	private InetSocketAddress rtpOutAddress = null;
	private InetSocketAddress rtcpOutAddress = null;
	private IRTPPacketizer rtpPacketizer = null;

	/**
	 * Receives RTCP packets from the UDP port or the interleaved session and forwards them to the
	 * current depacketizer of the outer track.
	 */
	class HandleRTCPMessage implements IRTPMessageHandler
	{
		RTPTrack rtpTrack = null;
		
		public HandleRTCPMessage(RTPTrack rtpTrack)
		{
			this.rtpTrack = rtpTrack;
		}

		public void handleMessage(SocketAddress sAddr, byte msg[], int offset, int count)
		{
			RTPStream rtpStream = rtpTrack.getRTPStream();

			// Touching the stream and depacketizing share the stream lock, so a packet is never
			// handled while setup is swapping the depacketizer field.
			synchronized (rtpStream.getStreamLock())
			{
				rtpStream.touch();
				if (rtpDePacketizer != null)
					rtpDePacketizer.handleRTCPPacket(sAddr, rtpTrack, msg, offset, count);
			}

			// Traffic counters are updated outside the lock, and each packet counts as one message
			// of count bytes.
			rtpStream.getSession().getIOPerformanceCounter().incrementMessagesIn(count, 1);
			IMediaStream stream = rtpStream.getStream();
			if (stream != null)
			{
				stream.getMediaIOPerformance().incrementMessagesIn(count, 1);
				// Direct messages queued on the media stream are flushed right after the packet,
				// again under the stream lock.
				if(((MediaStream)stream).isSendDirectMessages())
					synchronized (rtpStream.getStreamLock())
					{
						((MediaStream)stream).processSendDirectMessages();
					}
			}
		}
	}

	/**
	 * Same flow as the RTCP handler, except that packets go to handleRTPPacket.
	 */
	class HandleRTPMessage implements IRTPMessageHandler
	{
		private RTPTrack rtpTrack = null;
		public HandleRTPMessage(RTPTrack rtpTrack)
		{
			this.rtpTrack = rtpTrack;
		}
		public void handleMessage(SocketAddress sAddr, byte msg[], int offset, int count)
		{
			RTPStream rtpStream = rtpTrack.getRTPStream();
			synchronized (rtpStream.getStreamLock())
			{
				rtpStream.touch();
				if (rtpDePacketizer != null)
					rtpDePacketizer.handleRTPPacket(sAddr, rtpTrack, msg, offset, count);
			}

			rtpStream.getSession().getIOPerformanceCounter().incrementMessagesIn(count, 1);
			IMediaStream stream = rtpStream.getStream();
			if (stream != null)
			{
				stream.getMediaIOPerformance().incrementMessagesIn(count, 1);
				if(((MediaStream)stream).isSendDirectMessages())
					synchronized (rtpStream.getStreamLock())
					{
						((MediaStream)stream).processSendDirectMessages();
					}
			}
		}
	}

	/**
	 * Each new track gets its own SSRC from the generator singleton; setSSRC can replace it later.
	 */
	public RTPTrack(String trackId)
	{
		this.trackId = trackId;
		this.ssrc = RTPSSRCGeneratorSingleton.getInstance().getNextSSRC();
	}

	public String getTrackId()
	{
		return trackId;
	}
	public void setTrackId(String trackId)
	{
		this.trackId = trackId;
	}

	public RTPStream getStream()
	{
		return this.rtpStream;
	}

	public void setStream(RTPStream rtpStream)
	{
		this.rtpStream = rtpStream;
	}

	/**
	 * A track-level host set through setOutHost overrides the stream's; otherwise the stream's
	 * value is used, which requires the stream to be set.
	 */
	public String getOutHost()
	{
		return this.outHost==null ? rtpStream.getOutHost() : this.outHost;
	}

	public void setOutHost(String outHost)
	{
		this.outHost = outHost;
	}
	
	public String getHost()
	{
		return this.host==null ? rtpStream.getHost() : this.host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	public boolean isStreamTrack()
	{
		synchronized (rtpStream.getStreamLock())
		{
			return(this.trackType==0);
		}
	}

	public boolean isAudio()
	{
		synchronized (rtpStream.getStreamLock())
		{
			return (this.trackType == 8);
		}
	}
	public boolean isVideo()
	{
		synchronized (rtpStream.getStreamLock())
		{
			return (this.trackType == 9);
		}
	}

	public int getTrackType()
	{
		synchronized (rtpStream.getStreamLock())
		{
			return trackType;
		}
	}

	public void setTrackType(int trackType)
	{
		synchronized (rtpStream.getStreamLock())
		{
			this.trackType = trackType;
		}
	}

	public List<String> getTrackInfoKeys()
	{
		List<String> list = new ArrayList<String>();
		synchronized (rtpStream.getStreamLock())
		{
			list.addAll(trackInfo.keySet());
		}
		return list;
	}

	public void addTrackInfo(String key, String value)
	{
		synchronized (rtpStream.getStreamLock())
		{
			trackInfo.put(key, value);
		}
	}
	public String getTrackInfo(String key)
	{
		String ret = null;
		synchronized (rtpStream.getStreamLock())
		{
			ret = trackInfo.get(key);
		}
		return ret;
	}

	/**
	 * Decodes only video tracks that have a codec config. If decodeAVCC returns null the fields
	 * stay unchanged, so the next getter call tries again.
	 */
	private void extractWidthHeight()
	{
		if (isVideo() && this.codecConfig != null)
		{
			H264CodecConfigInfo decodedInfo = H264Utils.decodeAVCC(this.codecConfig);
			if (decodedInfo != null)
			{
				synchronized (rtpStream.getStreamLock())
				{
					frameWidth = decodedInfo.width;
					frameHeight = decodedInfo.height;
					displayWidth = decodedInfo.displayWidth;
					displayHeight = decodedInfo.displayHeight;
				}
			}
		}
	}

	/**
	 * Decodes lazily when no display width is known. For example, a decoded width of 1920 with
	 * display width 0 returns 1920, the frame width.
	 */
	public int getDisplayWidth()
	{
		synchronized (rtpStream.getStreamLock())
		{
			if (displayWidth <= 0)
				extractWidthHeight();
			return displayWidth > 0 ? displayWidth : frameWidth;
		}
	}

	/**
	 * The lock is reentrant, so the nested isVideo and extractWidthHeight calls taking the same
	 * stream lock do not block.
	 */
	public int getFrameWidth()
	{
		synchronized (rtpStream.getStreamLock())
		{
			if (frameWidth <= 0)
				extractWidthHeight();
			return frameWidth;
		}
	}
	public void setFrameWidth(int frameWidth)
	{
		synchronized (rtpStream.getStreamLock())
		{
			this.frameWidth = frameWidth;
		}
	}
	public void setDisplayWidth(int displayWidth)
	{
		synchronized (rtpStream.getStreamLock())
		{
			this.displayWidth = displayWidth;
		}
	}

	public int getDisplayHeight()
	{
		synchronized (rtpStream.getStreamLock())
		{
			if (displayHeight <= 0)
				extractWidthHeight();
			return displayHeight > 0 ? displayHeight : frameHeight;
		}
	}

	public int getFrameHeight()
	{
		synchronized (rtpStream.getStreamLock())
		{
			if (frameHeight <= 0)
				extractWidthHeight();
			return frameHeight;
		}
	}
	public void setDisplayHeight(int displayHeight)
	{
		synchronized (rtpStream.getStreamLock())
		{
			this.displayHeight = displayHeight;
		}
	}
	public void setFrameHeight(int frameHeight)
	{
		synchronized (rtpStream.getStreamLock())
		{
			this.frameHeight = frameHeight;
		}
	}

	public boolean isCodecConfig()
	{
		synchronized (rtpStream.getStreamLock())
		{
			return (this.codecConfig != null);
		}
	}

	public byte[] getSPS()
	{
		synchronized (rtpStream.getStreamLock())
		{
			return sps;
		}
	}

	public List<byte[]> getPPS()
	{
		synchronized (rtpStream.getStreamLock())
		{
			return ppss;
		}
	}

	public byte[] getCodecConfig()
	{
		synchronized (rtpStream.getStreamLock())
		{
			return this.codecConfig;
		}
	}

	/**
	 * Replaces sps and ppss together with the config. A null config, or one that breakApartAVCC
	 * cannot split, leaves both null.
	 */
	public void setCodecConfig(byte[] codecConfig)
	{
		synchronized (rtpStream.getStreamLock())
		{
			this.codecConfig = codecConfig;
			this.ppss = null;
			this.sps = null;
			if (this.codecConfig != null)
			{
				H264CodecConfigParts configParts = H264Utils.breakApartAVCC(this.codecConfig, 0, this.codecConfig.length);
				if (configParts != null)
				{
					this.ppss = configParts.ppss;
					this.sps = configParts.sps;
				}
			}
		}
	}

	/**
	 * Returns null when the stream ignores profile-level-id, when the attribute is absent, or when
	 * hex decoding throws.
	 */
	public byte[] getProfileLevelIdBytes()
	{
		byte[] idBytes = null;

		String levelIdString = getTrackInfo(STREAMINFO_PROFILELEVELID);

		RTPStream rtpStream = getStream();
        // A track with no stream is treated as not ignoring profile-level-id.
        if (!(rtpStream == null ? false : rtpStream.isRTPIgnoreProfileLevelId()))
		{
			if (levelIdString != null)
			{
				try
				{
					// Dots and commas are stripped before hex decoding, so "42.E0.1F" and "42E01F"
					// both yield the three bytes 0x42, 0xE0, 0x1F.
					idBytes = BufferUtils.decodeHexString(levelIdString.replace(".", "").replace(",", ""));
				}
				catch (Exception e)
				{
				}
			}
		}

		return idBytes;
	}

	/**
	 * Rebuilds codec config and network settings from trackInfo. Video builds an AVCC record from
	 * the base64 parameter sets, and audio decodes its config attribute. After that, the session
	 * connection data (track level first, then stream level) sets host, TTL and address count.
	 */
	public void extractCodecConfigFromTrackInfo()
	{
		byte[] codecConfig = null;
		byte[] sps = null;
		List<byte[]> ppss = null;

		if (isVideo())
		{
			String parameterSetsStr = getTrackInfo(STREAMINFO_PARAMETERSETS);
			if (parameterSetsStr != null)
			{
				// Parameter sets are comma-separated base64 NAL units; empty entries and entries
				// that decode to null are skipped.
				String[] parameterSets = parameterSetsStr.split("[,]");
				int numPPS = 0;
				for (int y = 0; y < parameterSets.length; y++)
				{
					if (parameterSets[y].trim().length() > 0)
					{
						byte[] nal = Base64.decode(parameterSets[y].trim());
						if (nal != null)
						{
							// The low five bits of the first byte are the H.264 NAL unit type.
							int nalType = nal[0] & 0x1F;

							if (nalType == 7)
							{
								// When several SPS units appear, the last one wins, while every
								// PPS is kept in order.
								sps = nal;
								continue;
							}
							else if (nalType == 8)
							{
								if (ppss == null)
									ppss = new ArrayList<byte[]>();

								ppss.add(nal);
								numPPS++;
								continue;
							}
						}
					}
				}

				// At least one SPS and one PPS are needed; otherwise only warnings are logged and
				// codecConfig stays null.
				if (sps == null || (numPPS <= 0))
				{
					if (sps == null)
						WMSLoggerFactory.getLogger(RTPTrack.class).warn("RTPTrack.getCodecConfig(video): Missing NAL SPS(7)");

					if (ppss == null)
						WMSLoggerFactory.getLogger(RTPTrack.class).warn("RTPTrack.getCodecConfig(video): Missing NAL PPS(8)");
					else if (ppss.size() == 0)
						WMSLoggerFactory.getLogger(RTPTrack.class).warn("RTPTrack.getCodecConfig(video): Missing NAL PPS(8)");

				}
				else
				{
					try
					{
						// A formatting failure is logged and leaves codecConfig null, so the
						// earlier value is kept.
						codecConfig = RTPUtils.formatH264CodecConfig(sps, ppss, getProfileLevelIdBytes());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTPTrack.class).warn("RTPTrack.getCodecConfig(video): " + e.toString());
					}

				}
			}
		}
		else if (isAudio())
		{
			String sampleTypeStr = getTrackInfo(STREAMINFO_SAMPLETYPE);
			if (sampleTypeStr != null)
			{
				// A vorbis configuration is read first, but a config attribute checked below
				// replaces it when both exist.
				if (sampleTypeStr.equalsIgnoreCase("vorbis"))
				{
					String configStr = getTrackInfo(STREAMINFO_CONFIGURATION);
					if (configStr != null)
						codecConfig = Base64.decode(configStr);
				}
			}
			String configStr = getTrackInfo(STREAMINFO_CONFIG);
			if (configStr != null)
				codecConfig = BufferUtils.decodeHexString(configStr);
		}

		// An earlier codec config survives when nothing new could be built.
		if (codecConfig != null)
			this.codecConfig = codecConfig;

		// For video, sps and ppss are always replaced, even by null when the parameter sets were
		// missing.
		if (isVideo())
		{
			this.sps = sps;
			this.ppss = ppss;
		}

		String sessionConnectionData = this.getTrackInfo(RTPTrack.STREAMINFO_SESSIONCONNECTIONDATA);
		if (sessionConnectionData == null)
			sessionConnectionData = getStream().getStreamInfo(RTPTrack.STREAMINFO_SESSIONCONNECTIONDATA);
		if (sessionConnectionData != null)
		{
			// The third space-separated token holds address/TTL/count; "IN IP4 host/16/2" sets
			// host to "host", both TTLs to 16 and both address counts to 2.
			String parts[] = sessionConnectionData.split("[ ]");
			if (parts.length >= 3)
			{
				String ad = parts[2];
				String addressParts[] = null;
				if (ad.indexOf("/") >= 0)
				{
					addressParts = ad.split("/");
					if (addressParts.length > 0)
						host = addressParts[0];
					if (addressParts.length > 1)
					{
						int ttl = -1;
						try
						{
							ttl = Integer.parseInt(addressParts[1]);
						}
						catch (Exception e)
						{
						}
						// A TTL of 0 is accepted here, unlike in setup, which needs it to be
						// positive; unparseable values leave the current settings.
						if (ttl >= 0)
							rtpTTL = rtcpTTL = ttl;
					}
					if (addressParts.length > 2)
					{
						int addrCnt = -1;
						try
						{
							addrCnt = Integer.parseInt(addressParts[2]);
						}
						catch (Exception e)
						{
						}
						if (addrCnt >= 0)
							rtpAddressCount = rtcpAddressCount = addrCnt;
					}

				}
				else
				{
					host = ad;
				}
			}
		}
	}

	/**
	 * These four port accessors lock the track itself rather than the stream lock.
	 */
	public synchronized int getRTPOutPortNum()
	{
		return this.rtpOutPortNum;
	}

	public synchronized void setRTPOutPortNum(int rtpOutPortNum)
	{
		this.rtpOutPortNum = rtpOutPortNum;
	}

	public synchronized int getRTCPOutPortNum()
	{
		return this.rtcpOutPortNum;
	}

	public synchronized void setRTCPOutPortNum(int rtcpOutPortNum)
	{
		this.rtcpOutPortNum = rtcpOutPortNum;
	}

	public IVHost getVHost()
	{
		return this.rtpStream.getVHost();
	}


	public RTPContext getRTPContext()
	{
		return this.rtpStream.getVHost().getRTPContext();
	}

	/**
	 * Opens the UDP ports unless transport is interleaved or handled by a shared destination. It
	 * also resets the error flags so the next send failure is logged again.
	 */
	public void bind()
	{
		IRTPPacketizer packetizer = getRTPPacketizer();
		if (packetizer != null)
			packetizer.setRTPWrapped(this.isRTPWrapped);

		if (!isRTPDestinationHandled && !isInterleaved)
		{
			String bindHost = getBindHost();

			String destHost = getOutHost();
			if (destHost == null)
				destHost = getRTPStream().getOutHost();
			
			// When publishing, multicast is decided from the bind address; when playing, from the
			// destination.
			boolean isMulticast = getRTPStream().isModePublish() ? NetworkUtils.isAddressMulticast(bindHost) : NetworkUtils.isAddressMulticast(destHost);
			if (!isMulticast)
			{
				// Unicast takes a port pair only if none is set; multicast keeps whatever port
				// numbers it has.
				if (rtpInPortNum < 0)
				{
					// Setting -1 first means a failing acquire leaves a value that bind treats as
					// unassigned.
					rtpInPortNum = -1;
					rtpInPortNum = getRTPContext().acquireUDPPortPair();
					rtcpInPortNum = rtpInPortNum + 1;
				}
			}

			// Publish binds with mode 1, every other mode with 2.
			int bindMode = getRTPStream().isModePublish() ? 1 : 2;
					
			// Existing ports are reused across binds and only get their handler, TTL and address
			// count refreshed.
			if (rtpInPort == null)
			{
				rtpInPort = new RTPPort(bindHost, rtpInPortNum, destHost, rtpOutPortNum, isMulticast);
				rtpInPort.setTrack(this);
			}
			rtpInPort.setHandler(rtpMessageHandler);
			rtpInPort.setTTL(rtpTTL);
			rtpInPort.setAddressCount(rtpAddressCount);
			rtpInPort.bind(bindMode);

			if (isRTCP())
			{
				if (rtcpInPort == null)
				{
					rtcpInPort = new RTPPort(bindHost, rtcpInPortNum, destHost, rtcpOutPortNum, isMulticast);
					rtcpInPort.setTrack(this);
				}
				rtcpInPort.setHandler(rtcpMessageHandler);
				rtcpInPort.setTTL(rtcpTTL);
				rtcpInPort.setAddressCount(rtcpAddressCount);
				rtcpInPort.bind(bindMode);
			}
		}
		this.reportRTPTransportError = this.reportRTCPTransportError = true;
	}
	
	/**
	 * Shuts both ports down and returns the port numbers to the context. Afterwards both numbers
	 * are -1, so a later bind or addPorts acquires again.
	 */
	public void unbind()
	{
		if (rtpInPort != null)
		{
			rtpInPort.shutdown();
		}
		rtpInPort = null;
		if (rtcpInPort != null)
			rtcpInPort.shutdown();
		rtcpInPort = null;

		if (rtpInPortNum > 0)
		{
			RTPContext rtpContext = getRTPContext();

			// An even RTP port with RTCP directly above it was taken as one pair; otherwise each
			// number is released separately.
			if (rtpInPortNum % 2 == 0 && rtpInPortNum + 1 == rtcpInPortNum)
			{
				rtpContext.releaseUDPPortPair(this.rtpInPortNum);
			}
			else
			{
				rtpContext.releaseUDPPortPair(this.rtpInPortNum);
				rtpContext.releaseUDPPortPair(this.rtcpInPortNum);
			}
		}		

		rtpInPortNum = rtcpInPortNum = -1;
	}

	/**
	 * Ports are released before the depacketizer is shut down and dropped.
	 */
	public void shutdown(RTPRequestStatus status)
	{
		unbind();
		if (rtpDePacketizer != null)
			rtpDePacketizer.shutdown(this);
		rtpDePacketizer = null;
	}

	/**
	 * A multicast track host is bound directly. Unicast RTSP binds to the RTSP bind address, and
	 * any other case uses the track host, which may come from the stream.
	 */
	private String getBindHost()
	{
		String bindHost = null;

		boolean isMulticast = false;
		String trackHost = getHost();
		if (trackHost != null && trackHost.length() > 0)
			isMulticast = NetworkUtils.isAddressMulticast(trackHost);

		if (!isMulticast && rtpStream.isRTSP())
			bindHost = this.rtpStream.getRTSPBindIpAddress();
		else
			bindHost = getHost();
		
		return bindHost;
	}

	/**
	 * Takes a new pair only when both numbers are zero or negative; RTCP is always RTP plus one,
	 * so a pair starting at 6970 gives 6970 and 6971.
	 */
	public void addPorts()
	{
		if (rtpInPortNum <= 0 && rtcpInPortNum <= 0)
		{
			rtpInPortNum = rtcpInPortNum = -1;
			rtpInPortNum = getRTPContext().acquireUDPPortPair();
			rtcpInPortNum = rtpInPortNum + 1;
		}

	}

	public void setRTPInPortNum(int rtpInPortNum)
	{
		this.rtpInPortNum = rtpInPortNum;
	}

	public void setRTCPInPortNum(int rtcpInPortNum)
	{
		this.rtcpInPortNum = rtcpInPortNum;
	}

	public int getRTPInPortNum()
	{
		return rtpInPortNum;
	}

	public int getRTCPInPortNum()
	{
		return rtcpInPortNum;
	}

	public RTPPort getRTPPort()
	{
		return rtpInPort;
	}

	public RTPPort getRTCPPort()
	{
		return rtcpInPort;
	}

	/**
	 * Only interleaved tracks register, keying the handlers by their channel numbers so the
	 * session can route '$' frames.
	 */
	public void attachToWMSSession(RtmpSessionInfo sessionInfo)
	{
		if (isInterleaved)
		{
			sessionInfo.addRTPInterleaveHandler(this.rtpOutPortNum, rtpMessageHandler);
			sessionInfo.addRTPInterleaveHandler(this.rtcpOutPortNum, rtcpMessageHandler);
		}
	}

	public void detachFromWMSSession(RtmpSessionInfo sessionInfo)
	{
		sessionInfo.clearRTPInterleaveHandler();
	}

	/**
	 * Binding is skipped when the stream is already playing, since the ports are then open.
	 */
	public void record(RTPRequestStatus status, boolean isAlreadyPlaying)
	{
		if (!isAlreadyPlaying)
			bind();
	}

	public void play(RTPRequestStatus status, boolean isAlreadyPublishing)
	{
		if (!isAlreadyPublishing)
			bind();
	}

	public void pause(RTPRequestStatus status)
	{
	}

	public int getTimescale()
	{
		synchronized (rtpStream.getStreamLock())
		{
			return timescale;
		}
	}
	public void setTimescale(int timescale)
	{
		synchronized (rtpStream.getStreamLock())
		{
			this.timescale = timescale;
		}
	}
	public int getChannelCount()
	{
		synchronized (rtpStream.getStreamLock())
		{
			return channelCount;
		}
	}

	public void setChannelCount(int channelCount)
	{
		synchronized (rtpStream.getStreamLock())
		{
			this.channelCount = channelCount;
		}

	}
	public String getSampleType()
	{
		synchronized (rtpStream.getStreamLock())
		{
			return sampleType;
		}
	}
	public void setSampleType(String sampleType)
	{
		synchronized (rtpStream.getStreamLock())
		{
			this.sampleType = sampleType;
		}
	}

	public RTPStream getRTPStream()
	{
		return rtpStream;
	}

	/**
	 * Unlike unbind, this drops the port references without shutting them down or releasing their
	 * numbers.
	 */
	public void clearPorts()
	{
		synchronized (rtpStream.getStreamLock())
		{
			rtpInPort = rtcpInPort = null;
		}
	}

	/**
	 * Parses the chosen Transport spec, then prepares the track for its mode. Failures in the
	 * second stage set status 500, while parsing errors are only logged.
	 */
	public void setup(RTPRequestStatus status, String transportStr)
	{
		try
		{
			boolean isMulticast = false;
			String transportType = null;

			if (transportStr != null)
			{
				// The header may offer several specs; only the best match from the stream is
				// parsed, as ';'-separated fields.
				transportStr = getRTPStream().transportFindBestMatch(transportStr);
				String aparts[] = transportStr.split("[;]");

				for (int j = 0; j < aparts.length; j++)
				{
					String v = aparts[j].trim();
					if (v.length() <= 0)
						continue;
					// The first non-empty field is the transport type, such as "RTP/AVP" or
					// "RTP/AVP/TCP".
					if (j == 0)
						transportType = v;
					if (v.startsWith("multicast"))
					{
						isMulticast = true;
						continue;
					}
					else if (v.startsWith("unicast"))
					{
						isMulticast = false;
						continue;
					}
					else if (v.startsWith("client_port="))
					{
						// Text after a comma is dropped, so "client_port=5000-5001" sets RTP out
						// port 5000 and RTCP out port 5001.
						int cindex = v.indexOf(",");
						if (cindex >= 0)
							v = v.substring(0, cindex);
						cindex = v.indexOf("=");
						if (cindex < 0)
							cindex = v.indexOf(":");
						if (cindex >= 0)
						{
							v = v.substring(cindex + 1);
							String clientPortStr[] = v.split("[-]");
							if (clientPortStr.length >= 2)
							{
								try
								{
									rtpOutPortNum = Integer.parseInt(clientPortStr[0]);
									rtcpOutPortNum = Integer.parseInt(clientPortStr[1]);
								}
								catch (Exception e)
								{
								}
							}
							else if (clientPortStr.length >= 1)
							{
								// With a single port such as "client_port=5000", RTCP is turned
								// off; a number that fails to parse changes nothing.
								try
								{
									rtpOutPortNum = Integer.parseInt(clientPortStr[0]);
									setRTCP(false);
								}
								catch (Exception e)
								{
								}
							}
						}
						continue;
					}
					else if (v.startsWith("ttl="))
					{
						int cindex = v.indexOf("=");
						if (cindex >= 0)
						{
							v = v.substring(cindex + 1);
							int ttl = -1;
							try
							{
								ttl = Integer.parseInt(v);
							}
							catch (Exception e)
							{
							}
							// Only a positive TTL replaces the defaults.
							if (ttl > 0)
								rtpTTL = rtcpTTL = ttl;
						}						
						continue;
					}
					else if (v.startsWith("interleaved="))
					{
						// The track is marked interleaved even if the channel numbers cannot be
						// parsed.
						this.isInterleaved = true;
						int cindex = v.indexOf("=");
						if (cindex < 0)
							cindex = v.indexOf(":");
						if (cindex >= 0)
						{
							v = v.substring(cindex + 1);
							String interleavePortStr[] = v.split("[-]");
							if (interleavePortStr.length >= 2)
							{
								try
								{
									rtpOutPortNum = Integer.parseInt(interleavePortStr[0]);
									rtcpOutPortNum = Integer.parseInt(interleavePortStr[1]);
								}
								catch (Exception e)
								{
								}
							}
							else if (interleavePortStr.length >= 1)
							{
								try
								{
									rtpOutPortNum = Integer.parseInt(interleavePortStr[0]);
									setRTCP(false);
								}
								catch (Exception e)
								{
								}
							}
						}
						continue;
					}
					else
						continue;
				}
			}

			// Everything below runs under the stream lock, so the packet handlers see a consistent
			// depacketizer and transport state.
			RTPContext rtpContext = getRTPStream().getRTPContext();
			try
			{
				synchronized (rtpStream.getStreamLock())
				{
					if (getRTPStream().isModePublish())
					{
						// Publish mode looks the depacketizer up by the name set in announce or
						// setRTPDePacketizerName, so that name has to be resolved first.
						RTPDePacketizerItem dePacketizerFactoryItem = rtpContext.getDePacketizerList().getDePacketizerItem(this.rtpDePacketizerName);

						IApplicationInstance appInstance = getRTPStream().getAppInstance();

						if (dePacketizerFactoryItem != null)
							this.rtpDePacketizer = RTPDePacketizerFactory.createInstance(rtpContext, dePacketizerFactoryItem, appInstance);
						else
							WMSLoggerFactory.getLogger(RTPTrack.class).warn("Failed to find an appropriate depacketizer for this track (" + getSampleType() + ")");
						if (rtpDePacketizer != null)
							rtpDePacketizer.startup(this);
					}
					else
					{
						if (transportType != null)
						{
							RTPStream stream = getRTPStream();
							RTPDestination rtpDestination = stream.getRTPDestination();
							if (rtpDestination != null)
							{
								// A destination whose multicast mode differs from the request is
								// removed from the stream, and this track falls back to its own
								// ports.
								if (!(isMulticast == rtpDestination.isMulticast()))
								{
									rtpDestination = null;
									stream.setRTPDestination(rtpDestination);
								}
								else
								{
									isRTPDestinationHandled = true;
									if (rtpDestination.isMulticast())
									{
										// getRTPPort()/getRTCPPort() are dereferenced here, so the
										// ports must already exist when setup reuses a multicast
										// destination; a null port would end up in the catch
										// below.
										getRTPPort().setTTL(rtpDestination.getTTL());
										getRTCPPort().setTTL(rtpDestination.getTTL());
									}
								}
							}
							// The transport type decides RTP wrapping and TCP for tracks not
							// served by a shared destination.
							if (!isRTPDestinationHandled)
							{
								if (stream.isMPEGTSOut())
								{
									if (transportType.startsWith("MP2T/H2221"))
									{
										// MPEG-2 TS sent without an RTP header
										this.isRTPWrapped = false;
									}
									else if (transportType.startsWith("MP2T/AVP"))
									{
										// MPEG-2 TS wrapped in RTP packets
										this.isRTPWrapped = true;
									}
								}
								// A "/TCP" type without an interleaved field gets channels from
								// the stream; a value of 2 gives RTP channel 2 and RTCP channel 3.
								if (transportType.endsWith("/TCP") && !isInterleaved)
								{
									int rtpInterleavePort = getRTPStream().getAutoAllocateInterleavePorts();
									isInterleaved = true;
									isAutoInterleaved = true;
									rtpOutPortNum = rtpInterleavePort;
									rtcpOutPortNum = rtpInterleavePort + 1;
								}
							}
						}
					}
					// Tracks needing their own UDP ports get a pair here.
					if (!isRTPDestinationHandled && !isInterleaved)
					{
						boolean isTrackHostMulticast = false;
						String trackHost = getHost();
						if (trackHost != null && trackHost.length() > 0)
							isTrackHostMulticast = NetworkUtils.isAddressMulticast(trackHost);
						// Unicast RTSP resets the numbers to 0 so addPorts always takes a fresh
						// pair, unless the stream keeps SDP ports, in which case positive numbers
						// survive.
						if (!isTrackHostMulticast && this.rtpStream.isRTSP() && !this.rtpStream.isRTSPAlwaysUseSDPPorts())
							rtpInPortNum = rtcpInPortNum = 0;
						addPorts();
					}
				}
			}
			catch (Exception e)
			{
				// Status 500 tells the RTSP client that setup failed.
				WMSLoggerFactory.getLogger(RTSPCore.class).warn("RTPTrack.setup: " + e.toString());
				RTSPStatics.setStatus(status, 500);
			}

		}
		catch (Exception e)
		{
			// Reached mainly by parsing errors, which are logged without setting a status.
			WMSLoggerFactory.getLogger(RTSPCore.class).warn("RTPTrack.setup: " + e.toString());
			e.printStackTrace();
		}

	}

	public String getAnnounceData()
	{
		return announceData;
	}

	public void setAnnounceData(String announceData)
	{
		this.announceData = announceData;
	}


	public IRTPDePacketizer getRTPDePacketizer()
	{
		synchronized (rtpStream.getStreamLock())
		{
			return this.rtpDePacketizer;
		}
	}

	public String getRTPDePacketizerName()
	{
		synchronized (rtpStream.getStreamLock())
		{
			return this.rtpDePacketizerName;
		}
	}

	public void setRTPDePacketizerName(String rtpDePacketizerName)
	{
		this.rtpDePacketizerName = rtpDePacketizerName;
	}

	/**
	 * Resolves the depacketizer name from the context when none was set; if none is found, status
	 * 461 with "Missing DePacketizer" is set.
	 */
	public void announce(RTPRequestStatus status)
	{
		try
		{
			if (rtpDePacketizerName == null)
				rtpDePacketizerName = getRTPStream().getRTPContext().getDePacketizerName(this);
			if (rtpDePacketizerName == null)
				RTSPStatics.setStatus(status, 461, "Missing DePacketizer");

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn("RTPTrack.announce: " + e.toString());
		}
	}

	/**
	 * Builds the Transport reply. It appends, in order of precedence, destination details from a
	 * shared destination, the auto-allocated interleaved channels, or source address and server
	 * ports, with the SSRC added in play mode.
	 */
	public String getTransportStr(String transport)
	{
		RTPStream rtpStream = getRTPStream();

		String transportStr = rtpStream.transportFindBestMatch(transport);

		String ssrcStr = "";

		if (rtpStream.getMode() == RTPStream.MODE_PLAY)
		{
			String ssrc = Long.toHexString(getSSRC());
				
			// The SSRC is printed as eight uppercase hex digits, so 0x1a2b becomes "00001A2B".
			while (ssrc.length() < 8)
				ssrc = "0" + ssrc;
				
			ssrc = ssrc.toUpperCase();
			ssrcStr = ";ssrc=" + ssrc;
		}

		if (isRTPDestinationHandled)
		{
			RTPDestination rtpDestination = rtpStream.getRTPDestination();
			if (rtpDestination != null)
			{
				String protocolIpAddress = null;
				int protocolPort = -1;

				if (rtpDestination.isStream())
				{
					protocolIpAddress = rtpDestination.getHost();
					protocolPort = rtpDestination.getStreamPort();
				}
				else
				{
					if (isVideo())
					{
						protocolIpAddress = rtpDestination.getVideoHost();
						protocolPort = rtpDestination.getVideoPort();
					}
					else
					{
						protocolIpAddress = rtpDestination.getAudioHost();
						protocolPort = rtpDestination.getAudioPort();
					}
				}

				// A destination port of 5000 is reported as "port=5000-5001", with RTCP assumed on
				// the next port.
				transportStr += ";destination=" + protocolIpAddress 
					+ ";port=" + protocolPort + "-" + (protocolPort+1)
					+ ";ttl=" + rtpDestination.getTTL()
					+ ssrcStr;
			}

		}
		else if (isAutoInterleaved)
		{
			// Only channels allocated by setup are echoed; client-chosen interleaved channels add
			// nothing.
			transportStr += ";interleaved=" + rtpOutPortNum + (isRTCP() ? "-" + rtcpOutPortNum : "") + ssrcStr;
		}
		else if (!isInterleaved)
		{
			String rtspConnectionAddr = getStream().getRTSPConnectionIpAddress();
			if (rtspConnectionAddr == null)
				rtspConnectionAddr = getHost();
			else if (rtspConnectionAddr.equals("0.0.0.0"))
				rtspConnectionAddr = getHost();
			transportStr += ";source=" + rtspConnectionAddr
				+ ";server_port=" + getRTPInPortNum() + (isRTCP() ? "-" + getRTCPInPortNum() : "")
				+ ssrcStr;
		}

		WMSLoggerFactory.getLogger(RTSPCore.class).debug("RTPTrack.getTransportStr: " + transportStr);

		return transportStr;
	}

	public void setInterleaved(boolean isInterleaved)
	{
		synchronized (rtpStream.getStreamLock())
		{
			this.isInterleaved = isInterleaved;
		}
	}
	public boolean isInterleaved()
	{
		synchronized (rtpStream.getStreamLock())
		{
			return isInterleaved;
		}
	}

	public int getSamplesPerFrame()
	{
		return samplesPerFrame;
	}

	public void setSamplesPerFrame(int samplesPerFrame)
	{
		this.samplesPerFrame = samplesPerFrame;
	}

	public boolean isWaitForFirstEnd()
	{
		return waitForFirstEnd;
	}

	public void setWaitForFirstEnd(boolean waitForFirstEnd)
	{
		this.waitForFirstEnd = waitForFirstEnd;
	}
	

	public void checkSendMetadata(long timecode)
	{
		this.rtpStream.checkSendMetadata(timecode);
	}
	
	public long getSSRC()
	{
		return ssrc;
	}
	
	public void setSSRC(long ssrc)
	{
		this.ssrc = ssrc;
	}

	public int getMaxPacketSize()
	{
		return maxPacketSize;
	}

	public void setMaxPacketSize(int maxPacketSize)
	{
		this.maxPacketSize = maxPacketSize;
	}

	public IRTPPacketizer getRTPPacketizer()
	{
		return this.rtpPacketizer;
	}
	
	public void setRTPPacketizer(IRTPPacketizer packetizer)
	{
		this.rtpPacketizer = packetizer;
	}

	public int getRTPMapType()
	{
		return this.rtpMapType;
	}

	public void setRTPMapType(int type)
	{
		this.rtpMapType = type;
	}

	public int getBitrate()
	{
		return this.bitrate;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}

	/**
	 * Returns null until a positive out port is known; once built, the address is cached.
	 */
	public InetSocketAddress getRTPOutAddress()
	{
		if (rtpOutAddress == null)
		{
			String outHost = getOutHost();
			int port = getRTPOutPortNum();
			if (port > 0)
				rtpOutAddress = new InetSocketAddress(outHost, port);
		}
		return rtpOutAddress;
	}
	
	public InetSocketAddress getRTCPOutAddress()
	{
		if (rtcpOutAddress == null)
		{
			String outHost = getOutHost();
			int port = getRTCPOutPortNum();
			if (port > 0)
				rtcpOutAddress = new InetSocketAddress(outHost, port);
		}
		return rtcpOutAddress;
	}

	/**
	 * Interleaved packets are written as '$' frames on the RTSP output stream, and other packets
	 * go by UDP through the RTP port to the client address.
	 */
	public void sendRTPMessage(OutputStream out, byte[] buf, int offset, int length)
	{
		if (this.isInterleaved)
		{
			try
			{
				// Interleaved framing per RTSP (RFC 2326): '$', one channel byte, then a 2-byte
				// big-endian length, then the packet.
				byte[] lenprefix = new byte[4];
				lenprefix[0] = '$';
				// The RTP out port number serves as the interleave channel, and only its low byte
				// is written.
				lenprefix[1] = (byte) (rtpOutPortNum & 0xFF);
				BufferUtils.intToByteArray(length, lenprefix, 2, 2);
				out.write(lenprefix, 0, lenprefix.length);
				out.write(buf, offset, length);
			}
			catch (Exception e)
			{
				// Only the first failure after each bind is logged, because bind resets the flag.
				if (reportRTPTransportError)
					WMSLoggerFactory.getLogger(RTSPCore.class).error("RTPTrack.sendRTPMessage: " + e.toString());
				reportRTPTransportError = false;
			}
		}
		else
		{
			InetSocketAddress addr = getRTPOutAddress();
			if (addr != null)
				this.getRTPPort().sendResponse(buf, offset, length, addr);
		}
		
		// Counters grow by the payload length whether or not anything was written.
		rtpStream.getSession().getIOPerformanceCounter().incrementMessagesOut(length, 1);
		IMediaStream stream = rtpStream.getStream();
		if (stream != null)
			stream.getMediaIOPerformance().incrementMessagesOut(length, 1);
	}
		
	/**
	 * Returns the bytes written for an interleaved frame, which is 4 plus length (104 for a
	 * 100-byte packet); UDP sends and failures return 0.
	 */
	public int sendRTCPMessage(OutputStream out, byte[] buf, int offset, int length)
	{
		int result = 0;
		if (this.isInterleaved)
		{
			try
			{
				byte[] lenprefix = new byte[4];
				lenprefix[0] = '$';
				lenprefix[1] = (byte) (rtcpOutPortNum & 0xFF);
				BufferUtils.intToByteArray(length, lenprefix, 2, 2);
				out.write(lenprefix, 0, lenprefix.length);
				out.write(buf, offset, length);
				result += (lenprefix.length + length);
			}
			catch (Exception e)
			{
				if (reportRTCPTransportError)
					WMSLoggerFactory.getLogger(RTSPCore.class).error("RTPTrack.sendRTCPMessage: " + e.toString());
				reportRTCPTransportError = false;
			}
		}
		else
		{
			InetSocketAddress addr = getRTCPOutAddress();
			if (addr != null)
				this.getRTCPPort().sendResponse(buf, offset, length, addr);
		}

		rtpStream.getSession().getIOPerformanceCounter().incrementMessagesOut(length, 1);
		IMediaStream stream = rtpStream.getStream();
		if (stream != null)
			stream.getMediaIOPerformance().incrementMessagesOut(length, 1);

		return result;
	}
	
	public IRTPMessageHandler getRTPMessageHandler()
	{
		return rtpMessageHandler;
	}
	
	public IRTPMessageHandler getRTCPMessageHandler()
	{
		return rtcpMessageHandler;
	}

	public boolean isRTCP()
	{
		return isRTCP;
	}

	public void setRTCP(boolean isRTCP)
	{
		this.isRTCP = isRTCP;
	}

	public boolean isRTPWrapped()
	{
		return isRTPWrapped;
	}

	public void setRTPWrapped(boolean isRTPWrapped)
	{
		this.isRTPWrapped = isRTPWrapped;
	}

	/**
	 * Ignored when the track has no stream or the stream has no media stream yet.
	 */
	public void setPublishVideoCodecId(int videoCodecId)
	{
		RTPStream rtpStream = getRTPStream();
		if (rtpStream != null)
		{
			IMediaStream stream = rtpStream.getStream();
			if (stream != null)
				stream.setPublishVideoCodecId(videoCodecId);
		}
	}
	
	public void setPublishAudioCodecId(int audioCodecId)
	{
		RTPStream rtpStream = getRTPStream();
		if (rtpStream != null)
		{
			IMediaStream stream = rtpStream.getStream();
			if (stream != null)
				stream.setPublishAudioCodecId(audioCodecId);
		}
	}

	public int getRTPTTL()
	{
		return rtpTTL;
	}

	public void setRTPTTL(int rtpTTL)
	{
		this.rtpTTL = rtpTTL;
	}

	public int getRTCPTTL()
	{
		return rtcpTTL;
	}

	public void setRTCPTTL(int rtcpTTL)
	{
		this.rtcpTTL = rtcpTTL;
	}

	public String getRTSPSetupURL()
	{
		return rtspSetupURL;
	}

	public void setRTSPSetupURL(String rtspSetupURL)
	{
		this.rtspSetupURL = rtspSetupURL;
	}
}
