/*
 * Holds the per-stream state and helpers shared by RTP depacketizers: codec-id latching, property
 * loading, RTP header parsing (padding and extension skipping) and source validation for incoming
 * RTP and RTCP packets. A subclass calls init once with its context, then passes each arriving
 * packet through checkRTPSSRC or checkRTCPSSRC before decoding it. Both checks pin the sender on
 * first use and then reject packets from another host or SSRC. They share one stored SSRC, so
 * whichever channel first delivers a checked packet fixes it for both. checkRTCPMissingWarning
 * lets a subclass log a periodic warning while it waits for RTCP.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

public abstract class RTPDePacketizerBase implements IRTPDePacketizer
{
	protected static final String RTCPWAITING_WARNING = "Waiting for RTCP packet. See docs for (Application.xml: RTP/AVSyncMethod and RTP/MaxRTCPWaitTime)."; 
	protected RTPContext rtpContext = null;
	protected RTPDePacketizerItem rtpDePacketizerItem = null;

	/**
	 * Stream SSRC; it stays -1 until the first RTP or RTCP packet checked with SSRC checking on
	 * stores its value, and both check methods read and write it.
	 */
	private long ssrc = -1;
	/**
	 * Each of these two flags limits warnings to one per channel, shared by address and SSRC
	 * mismatches, so a stream of bad packets logs only once.
	 */
	private boolean reportedErrorRTP = false;
	private boolean reportedErrorRTCP = false;
	protected boolean debugLog = false;
	
	/**
	 * Only the first RTP check sets these, after which doCheckRTPSSRC and rtpIpAddress stay fixed;
	 * rtpIpAddress stays null, which disables the address check, when the stream does not ask for
	 * it.
	 */
	private boolean isFirstRTPSSRCCheck = true;
	private boolean doCheckRTPSSRC = true;
	private String rtpIpAddress = null;
	
	private boolean isFirstRTCPSSRCCheck = true;
	private boolean doCheckRTCPSSRC = true;
	private String rtcpIpAddress = null;
	
	/**
	 * Milliseconds between waiting-for-RTCP warnings; 0 or less turns them off, and init overrides
	 * it from the rtcpMissingWarningTime property.
	 */
	protected int rtcpMissingWarningTime = 6000;
	protected long lastRTCPCheckTime = -1;
	
	protected WMSProperties properties = new WMSProperties();

	protected RTCPHandler rtcpHandler = new RTCPHandler(this);
	
	protected int removeRTPPadding(byte[] buf, int off, int len)
	{
		int newLen = len;
		// padding flag is bit 5 of the first RTP header byte
		if (len > 0 && ((buf[off + 0] >> 5) & 0x01) == 1)
		{
			// The last byte holds the number of padding bytes to drop, e.g. len 100 ending in 0x04
			// gives 96.
			int padLen = buf[off + len - 1] & 0x00FF;
			newLen -= padLen;
		}

		return newLen;
	}
	
	
	protected boolean isVideoCodecIdSet = false;
	/**
	 * Only the first call per object takes effect, so later codec ids are ignored.
	 */
	protected void setVideoCodecId(RTPTrack rtpTrack, int videoCodecId)
	{
		if(!isVideoCodecIdSet)
		{
			rtpTrack.setPublishVideoCodecId(videoCodecId);
			isVideoCodecIdSet = true;
		}
	}
	
	protected boolean isAudioCodecIdSet = false;
	/**
	 * The same once-only rule as setVideoCodecId, here for the audio codec id.
	 */
	protected void setAudioCodecId(RTPTrack rtpTrack, int audioCodecId)
	{
		if(!isAudioCodecIdSet)
		{
			rtpTrack.setPublishAudioCodecId(audioCodecId);
			isAudioCodecIdSet = true;
		}
	}
	
	public void setProperties(WMSProperties props)
	{
		// Merges into the existing set rather than replacing it, and must run before init, which
		// reads rtcpMissingWarningTime from these properties.
		properties.putAll(props);
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		this.rtpContext = rtpContext;
		this.rtpDePacketizerItem = rtpDePacketizerItem;
		rtcpMissingWarningTime = properties.getPropertyInt("rtcpMissingWarningTime", rtcpMissingWarningTime);
		initDebugLog();
	}
	
	protected void initDebugLog()
	{
		debugLog = WMSLoggerFactory.getLogger(null).isDebugEnabled();
	}
	
	public void checkRTCPMissingWarning()
	{
		// show waiting for RTCP warning
		if(lastRTCPCheckTime == -1)
		{
			lastRTCPCheckTime = System.currentTimeMillis();
		}
		else
		{
			if(rtcpMissingWarningTime > 0 && (System.currentTimeMillis() - lastRTCPCheckTime) > rtcpMissingWarningTime)
			{
				WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(RTCPWAITING_WARNING);
				// Restarting the window makes the warning repeat about once per interval while
				// RTCP stays missing.
				lastRTCPCheckTime = System.currentTimeMillis();
			}
		}
	}

	
	
	public boolean checkRTPSSRC(SocketAddress address, RTPTrack rtpTrack, byte buf[], int off, int len) 
	{
		if(isFirstRTPSSRCCheck)
		{
			doCheckRTPSSRC = rtpTrack.getRTPStream().isCheckSSRC();
			if(rtpTrack.getRTPStream().isCheckIpAddr() && address != null && address instanceof InetSocketAddress)
				rtpIpAddress = ((InetSocketAddress)address).getAddress().getHostAddress();
			isFirstRTPSSRCCheck = false;
		}
		
		boolean isAddrOK = true;
		// A packet whose source host differs from the pinned one fails; the port is not compared,
		// and addresses that are not InetSocketAddress pass.
		if(rtpIpAddress != null && address != null && address instanceof InetSocketAddress && !((InetSocketAddress)address).getAddress().getHostAddress().equals(rtpIpAddress))
			isAddrOK = false;
		if(!isAddrOK && !reportedErrorRTP)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn("RTPDePacketizerBase.checkRTPSSRC: ipAddress: " + ((InetSocketAddress)address).getAddress().getHostAddress()+":"+rtpIpAddress);
			reportedErrorRTP = true;
		}
		
		boolean isSSRCok = true;
		if(doCheckRTPSSRC)
		{
			isSSRCok = false;
			// RTP carries the SSRC in header bytes 8 to 11.
			long ssrcVal = BufferUtils.byteArrayToLong(buf, off+8, 4);
			if(ssrc == -1)
			{
				ssrc = ssrcVal;
				isSSRCok = true;
			}
			else
			{
				if(ssrcVal == ssrc)
					isSSRCok = true;
			}
			if(!isSSRCok && !reportedErrorRTP)
			{
				WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn("RTPDePacketizerBase.checkRTPSSRC: ssrc error: " + Long.toHexString(ssrc) + ":" + Long.toHexString(ssrcVal));
				reportedErrorRTP = true;
			}
		}
		
		return isAddrOK && isSSRCok;
	}
	
	public boolean checkRTCPSSRC(SocketAddress address, RTPTrack rtpTrack, byte buf[], int off, int len) 
	{
		if(isFirstRTCPSSRCCheck)
		{
			doCheckRTCPSSRC = rtpTrack.getRTPStream().isCheckSSRC();
			if(rtpTrack.getRTPStream().isCheckIpAddr() && address != null && address instanceof InetSocketAddress)
				rtcpIpAddress = ((InetSocketAddress)address).getAddress().getHostAddress();
			isFirstRTCPSSRCCheck = false;
		}

		boolean isAddrOK = true;
		if(rtcpIpAddress != null && address != null && address instanceof InetSocketAddress && !((InetSocketAddress)address).getAddress().getHostAddress().equals(rtcpIpAddress))
			isAddrOK = false;
		if(!isAddrOK && !reportedErrorRTCP)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn("RTPDePacketizerBase.checkRTCPSSRC: ipAddress: " + ((InetSocketAddress)address).getAddress().getHostAddress()+":"+rtcpIpAddress);
			reportedErrorRTCP = true;
		}
		
		boolean isSSRCOK = true;
		if(doCheckRTCPSSRC)
		{
			isSSRCOK = false;
			// In RTCP the sender SSRC sits in bytes 4 to 7, and it is compared with the same ssrc
			// field that the RTP check uses.
			long ssrcVal = BufferUtils.byteArrayToLong(buf, off+4, 4);
			if(ssrc == -1)
			{
				ssrc = ssrcVal;
				isSSRCOK = true;
			}
			else
			{
				if(ssrcVal == ssrc)
					isSSRCOK = true;
			}
			if(!isSSRCOK && !reportedErrorRTCP)
			{
				WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn("RTPDePacketizerBase.checkRTCPSSRC: ssrc error: " + Long.toHexString(ssrc) + ":" + Long.toHexString(ssrcVal));
				reportedErrorRTCP = true;
			}
		}
		
		return isAddrOK && isSSRCOK;
				
	}

	public void setupAppInstanceRTCPEventHandler(IRTPTimecodeProvider timecodeProvider, RTCPHandler rtcpHandler, RTPTrack rtpTrack)
	{
		// A custom handler is added only for streams with an application instance, and the class
		// named by the rtcpEventHandler property needs an accessible no-argument constructor and
		// must implement IRTCPEventNotify.
		if(rtpTrack.getStream().getAppInstance() != null)
		{
			String eventHandlerName = properties.getPropertyStr("rtcpEventHandler");
			if(eventHandlerName != null)
			{
				try
				{
					Class<?> eventHandlerClass = Class.forName(eventHandlerName);

					if(eventHandlerClass != null)
					{
						IRTCPEventNotify rtcpEventNotify = (IRTCPEventNotify)eventHandlerClass.newInstance();
						if(rtcpEventNotify != null)
						{
							rtcpEventNotify.setTimecodeProvider(timecodeProvider);
							rtcpHandler.addEventListener(rtcpEventNotify);
						}
						else
						{
							WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).warn("RTPDePacketizerBase.setupAppInstanceRTCPEventHandler: Event handler could not be instantiated: "+eventHandlerName);
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).warn("RTPDePacketizerBase.setupAppInstanceRTCPEventHandler: Event handler could not be found: "+eventHandlerName);
					}
				}
				catch(Exception e)
				{
					// Lookup, construction and cast failures all land here and are only logged, so
					// the stream continues without the extra listener.
					WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error("RTPDePacketizerBase.setupAppInstanceRTCPEventHandler: "+e.toString());
				}
			}
		}
	}
	
	public int skipRTPExtensions(byte[] data, int dataOff, int dataLen, int off)
	{
		int newOff = off;
		// Bit 4 of the first header byte is the RTP extension flag.
		boolean hasExtensions =  ((data[dataOff + 0] >> 4) & 0x01) == 1;
		if(hasExtensions)
		{
			// The extension header starts at off with two bytes of profile data, then a 16-bit
			// length in 32-bit words that excludes this 4-byte header; e.g. off 12 and length 2
			// give 12 + 3*4 = 24.
			int extHeaderLenWords = (data[dataOff + newOff + 2] & 0x00FF) << 8;
			extHeaderLenWords += data[dataOff + newOff + 3] & 0x00FF;
			newOff += (extHeaderLenWords + 1) * 4;
			// If the skip would reach or pass the end of the packet, the original offset is
			// returned and the extension is not skipped.
			if(newOff >= dataLen)
				newOff = off;
		}
		return newOff;
	}	

}
