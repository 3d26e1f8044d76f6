/*
 * Turns incoming RTP audio packets in the AU-header format into AAC frames written to an RTPTrack.
 * For each packet, handleRTPPacket validates the source, updates sequence tracking and loads the
 * RTP timestamp into a rollover counter. It then walks the AU-header section with a BitReader,
 * giving each access unit a size, a timecode and a byte range in the payload. Each complete unit
 * becomes an RTPPacket with any leading ADTS header stripped. Units are dropped until the RTCP
 * handler reports time sync; after that the codec config is written once and each unit follows
 * with an RTCP-adjusted timecode. startup attaches this object as timecode source for the RTCP
 * listeners, and getAdjTimecode exposes the last timecode converted the same way.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.packetizer.RTPPacketizerBase;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;

//	RFC3640 AAC
public class RTPDePacketizerMPEG4AAC extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private boolean isFirstPacket = true;
	
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	/**
	 * Sequence state, fed every RTP packet that passes the source check.
	 */
	private RTPSequence seq = new RTPSequence();
	/**
	 * The packet being built for the current access unit; it is created on demand and cleared on
	 * both branches after the time sync check, so each unit is written as its own packet.
	 */
	private RTPPacket workingPacket = null;
	
	/**
	 * Stays false until sizeLength or indexLength is positive; until then the stream parameters
	 * below are re-read on every packet and no access unit is emitted.
	 */
	private boolean gotHeaderSize = false;
	private int auxiliaryDataSizeLength = 0;
	private int auxiliaryDataSizeLengthBytes = 0;
	private int constantSize = 0;
	private int constantDuration = 0;
	private int maxDisplacement = 0;
	private int deinterleaveBufferSize = 0;
	private int sizeLength = 0;
	private int indexLength = 0;
	private int indexDeltaLength = 0;
	private int CTSDeltaLength = 0;
	private int DTSDeltaLength = 0;
	private int randomAccessIndication = 0;
	private int streamStateIndication = 0;
	
	/**
	 * Timecode of the last unit in the most recent packet, -1 until a packet is processed;
	 * getAdjTimecode reads it.
	 */
	private long lastTimecode = -1;
	/**
	 * Timecode of the unit being processed; it is set from each packet's 32-bit RTP timestamp and
	 * moved per unit with setAbs.
	 */
	private RolloverLong timecode = new RolloverLong(32);

	private boolean testAudioAACHeader = false;
	
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);
		
		if(debugLog)
		{
			WMSLoggerFactory.getLogger(null).debug("RTPDePacketizerMPEG4AAC.init");
		}
		
		testAudioAACHeader = properties.getPropertyBoolean("testAudioAACHeader", testAudioAACHeader);
	}
	
	public boolean canHandle(RTPTrack rtpTrack)
	{
		// Accepts any audio track; the payload format is not checked here.
		return rtpTrack.isAudio();
	}
	
	public void handleRTCPPacket(SocketAddress address, RTPTrack rtpTrack, byte buf[], int off, int len) 
	{
		if(debugLog)
		{
			int dbgLen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug("rtcp["+rtpTrack.getTrackId() + ":"+len + "] {"+DebugUtils.formatBytesShort(buf, off, dbgLen) +"}");			
		}

		
		// RTCP from an unexpected address or SSRC is dropped before it reaches the RTCP handler.
		if(!checkRTCPSSRC(address, rtpTrack, buf, off, len))
			return;

		rtcpHandler.handleRTCPPacket(address, rtpTrack, buf, off, len);
	}
	
	
	private int getIntValue(RTPTrack rtpTrack, String paramName, int defValue)
	{
		int val = defValue;
		// A missing parameter, or one that does not parse as an integer, yields defValue, so
		// absent header fields count as 0 bits below.
		String valStr = rtpTrack.getTrackInfo(paramName);
		if(valStr != null)
		{
			try
			{
				val = Integer.parseInt(valStr);
			}
			catch(Exception e)
			{
			}
		}
		
		return val;
	}
	
	private long getLongValue(RTPTrack rtpTrack, String paramName, long defValue)
	{
		long val = defValue;
		String valStr = rtpTrack.getTrackInfo(paramName);
		if(valStr != null)
		{
			try
			{
				val = Long.parseLong(valStr);
			}
			catch(Exception e)
			{
			}
		}
		
		return val;
	}
	
	public void handleRTPPacket(SocketAddress address, RTPTrack rtpTrack, byte buf[], int off, int len) 
	{
		if(debugLog)
		{
			int dbgLen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug("rtp["+rtpTrack.getTrackId() + ":"+len + "] {"+DebugUtils.formatBytesShort(buf, off, dbgLen) +"}");			
		}

		if(!checkRTPSSRC(address, rtpTrack, buf, off, len))
			return;
						
		seq.handleRTPPacket(rtpTrack, buf, off, len);
		
		// The RTP timestamp in header bytes 4 to 7 becomes the timecode of the first access unit
		// in this packet.
		long tc = BufferUtils.byteArrayToLong(buf, off + 4, 4);
		timecode.set(tc);
		
		setAudioCodecId(rtpTrack, 10);
		
		try
		{
			boolean isFrameEnd = ((buf[off + 1] >> 7) & 0x01) == 1;

			int srcOff = RTPPacketizerBase.RTPHEADERSIZE;
			// srcOff is relative to off and points past the fixed header and any extension.
			srcOff = skipRTPExtensions(buf, off, len, srcOff);
				
			if(!gotHeaderSize)
			{
				auxiliaryDataSizeLength = getIntValue(rtpTrack, RTPTrack.STREAMINFO_AUXILIARYDATASIZELENGTH, 0);
				constantSize = getIntValue(rtpTrack, RTPTrack.STREAMINFO_CONSTANTSIZE, 0);
				constantDuration = getIntValue(rtpTrack, RTPTrack.STREAMINFO_CONSTANTDURATION, 0);
				maxDisplacement = getIntValue(rtpTrack, RTPTrack.STREAMINFO_MAXDISPLACEMENT, 0);
				deinterleaveBufferSize = getIntValue(rtpTrack, RTPTrack.STREAMINFO_DEINTERLEAVEBUFFERSIZE, 0);
				
				sizeLength = getIntValue(rtpTrack, RTPTrack.STREAMINFO_SIZELENGTH, 0);
				indexLength = getIntValue(rtpTrack, RTPTrack.STREAMINFO_INDEXLENGTH, 0);
				indexDeltaLength = getIntValue(rtpTrack, RTPTrack.STREAMINFO_INDEXDELTALENGTH, 0);
				CTSDeltaLength = getIntValue(rtpTrack, RTPTrack.STREAMINFO_CTSDELTALENGTH, 0);	
				DTSDeltaLength = getIntValue(rtpTrack, RTPTrack.STREAMINFO_DTSDELTALENGTH, 0);
				randomAccessIndication = getIntValue(rtpTrack, RTPTrack.STREAMINFO_RANDOMACCESSINDICATION, 0);
				streamStateIndication = getIntValue(rtpTrack, RTPTrack.STREAMINFO_STREAMSTATEINDICATION, 0);
				
				if(auxiliaryDataSizeLength > 0)
					auxiliaryDataSizeLengthBytes = auxiliaryDataSizeLength / 8 + (auxiliaryDataSizeLength % 8 > 0 ? 1 : 0) + 2;
								
				if(sizeLength+indexLength > 0)
					gotHeaderSize = true;
								
				if(gotHeaderSize && debugLog)
				{					
					WMSLoggerFactory.getLogger(null).debug("auxiliaryDataSizeLength: "+auxiliaryDataSizeLength);
					WMSLoggerFactory.getLogger(null).debug("constantSize: "+constantSize);
					WMSLoggerFactory.getLogger(null).debug("constantDuration: "+constantDuration);
					WMSLoggerFactory.getLogger(null).debug("maxDisplacement: "+maxDisplacement);
					WMSLoggerFactory.getLogger(null).debug("deinterleaveBufferSize: "+deinterleaveBufferSize);
					WMSLoggerFactory.getLogger(null).debug("sizeLength: "+sizeLength);
					WMSLoggerFactory.getLogger(null).debug("indexLength: "+indexLength);
					WMSLoggerFactory.getLogger(null).debug("indexDeltaLength: "+indexDeltaLength);
					WMSLoggerFactory.getLogger(null).debug("CTSDeltaLength: "+CTSDeltaLength);
					WMSLoggerFactory.getLogger(null).debug("DTSDeltaLength: "+DTSDeltaLength);
					WMSLoggerFactory.getLogger(null).debug("randomAccessIndication: "+randomAccessIndication);
					WMSLoggerFactory.getLogger(null).debug("streamStateIndication: "+streamStateIndication);
					WMSLoggerFactory.getLogger(null).debug("auxiliaryDataSizeLength: " + auxiliaryDataSizeLength);	
				}				
			}
				

			if(gotHeaderSize)
			{
				int packetOffset = srcOff;
				
				// The first 16 bits give the AU-header section length in bits.
				int auHeadersLengthBit = (buf[off + srcOff] & 0x00FF) << 8;
				auHeadersLengthBit += (buf[off+srcOff+1] & 0x00FF);
				
				// The length is converted to bytes, rounded up, plus the 2-byte length field
				// itself; e.g. 16 bits (a 13-bit size and a 3-bit index) gives 2 + 2 = 4.
				int auHeadersLengthBytes = auHeadersLengthBit / 8 + (auHeadersLengthBit % 8 > 0 ? 1 : 0) + 2;
				
				BitReader br = null;
				// If the section would run past the packet, br stays null and the packet yields no
				// units, though lastTimecode is still updated.
				if(auHeadersLengthBytes <= (len - srcOff))
				{
					byte[] headersBuf = new byte[auHeadersLengthBytes - 2];
					System.arraycopy(buf, off + srcOff + 2, headersBuf, 0, auHeadersLengthBytes - 2);
					br = new BitReader(headersBuf);				
				}
				
				int timeScale = rtpTrack.getTimescale();
							
				boolean isFirst = true;
				
				int index = 0;
				
				int dataByteCount = 0;
				
				// The packet's RTP timestamp; CTS deltas are added to it, not to the previous
				// unit's timecode.
				long baseTC = timecode.get();

				while(br != null)
				{
					int dataSize = 0;

					if(sizeLength > 0)
					{
						// Each field checks the remaining bits before reading, so a truncated
						// header ends the loop instead of reading beyond the section.
						if(br.remaining() < sizeLength)
							break;
						dataSize = br.getInt(sizeLength);
					}
					else if(constantSize > 0)
					{
						dataSize = constantSize;
					}
				
					// The first header carries a full index, and later headers carry a delta added
					// to it.
					if(isFirst && indexLength > 0)
					{
						if(br.remaining() < indexLength)
							break;
						index = br.getInt(indexLength);						
					}
					else if(!isFirst && indexDeltaLength > 0)
					{
						if(br.remaining() < indexDeltaLength)
							break;
						index += br.getInt(indexDeltaLength);
					}

					boolean hasCTS = false;
					int CTS = 0;
					if(CTSDeltaLength > 0)
					{
						if(br.remaining() < 1)
							break;

						// A one-bit flag precedes an optional signed delta, here and for DTS.
						hasCTS = br.getBit() > 0;
						if(hasCTS)
						{
							if(br.remaining() < CTSDeltaLength)
								break;
							CTS = br.getIntSigned(CTSDeltaLength);
						}						
					}
										
					boolean hasDTS = false;
					int DTS = 0;
					if(DTSDeltaLength > 0)
					{
						if(br.remaining() < 1)
							break;

						hasDTS = br.getBit() > 0;
						if(hasDTS)
						{
							if(br.remaining() < DTSDeltaLength)
								break;
							DTS = br.getIntSigned(DTSDeltaLength);
						}
					}		
										
					int randomAccess = 0;
					if(randomAccessIndication > 0)
					{
						if(br.remaining() < 1)
							break;
						
						randomAccess = br.getBit();
					}	
				
					int streamState = 0;
					if(streamStateIndication > 0)
					{
						if(br.remaining() < streamStateIndication)
							break;
						streamState = br.getInt(streamStateIndication);
					}
					
					// Every AU after the first advances the timecode by constantduration, or else
					// by the track's samples per frame, e.g. 1024. With CTS, it is instead baseTC
					// plus the delta.
					if(!isFirst)
					{
						long curTC = timecode.get();
						long nxtTc = 0;
						if(!hasCTS)
						{
							// E.g. RTP timestamp 90000 with three units, no CTS and 1024 samples
							// per frame gives 90000, 91024 and 92048.
							long samplesPerFrame = constantDuration > 0 ? constantDuration : rtpTrack.getSamplesPerFrame();
							nxtTc = curTC + samplesPerFrame;
						}
						else
						{
							nxtTc = baseTC + CTS;
						}
						
						timecode.setAbs(nxtTc);
					}
					
					// A DTS delta is added on top of the unit's current timecode, including for
					// the first unit.
					if(hasDTS)
					{
						long curTC = timecode.get();
						long nxtTc = curTC + DTS;
						timecode.setAbs(nxtTc);
					}
					
					if(debugLog)
						WMSLoggerFactory.getLogger(null).debug("  header: end:"+isFrameEnd+" tc:"+timecode.get() + " sz: "+dataSize+" idx:"+index + " cts:"+CTS+" dts:"+DTS + " rap:"+randomAccess+" ss:"+streamState);

					if(dataSize > 0)
					{	
						// The AUs start after the header section and any auxiliary data, and each
						// AU lies dataByteCount bytes further on. dataByteCount sums the sizes in
						// bytes.
						packetOffset = srcOff + off + auHeadersLengthBytes + auxiliaryDataSizeLengthBytes + dataByteCount;
								
						// A unit that runs past the packet end is skipped, but dataByteCount still
						// grows by its size, which keeps later offsets in line with the headers.
						int remainingLength = off + len - packetOffset;
						if(remainingLength >= dataSize)
						{
							if(workingPacket == null)
							{
								workingPacket = new RTPPacket();
								workingPacket.setType(8);
								workingPacket.setCodec(10);
								workingPacket.setFrameType(15);
								// The timecode is captured when the packet is created and is what
								// the sync check below tests.
								workingPacket.setTimecode(timecode.get());
							}
							
							workingPacket.addFragment(new RTPPacketFragment(buf, packetOffset, dataSize));
							
							// strip an ADTS header (7 bytes) when it covers the whole packet
							RTPPacketFragment fragment = workingPacket.getFragments().get(0);
							if(fragment != null && fragment.getLen() >= AACUtils.ADTS_HEADER_SIZE)
							{
								AACFrame aacHeader = AACUtils.decodeFrame(fragment.getBuffer(), fragment.getOffset());
								if(aacHeader != null)
								{
									if(debugLog)
										WMSLoggerFactory.getLogger(null).info("aacHeader["+workingPacket.getSize()+"]: "+aacHeader.toString());
	
									// The header is stripped only when the size it declares equals
									// the whole packet; if the track has no codec config yet, a
									// 2-byte config built from this header becomes it.
									if(aacHeader.getSize() == workingPacket.getSize())
									{
										if(rtpTrack.getCodecConfig() == null)
										{
											byte[] configBytes = new byte[2];
											AACUtils.encodeAACCodecConfig(aacHeader, configBytes, 0);
											rtpTrack.setCodecConfig(configBytes);
										}
										
										fragment.setOffset(fragment.getOffset() + AACUtils.ADTS_HEADER_SIZE);
										fragment.setLen(fragment.getLen() - AACUtils.ADTS_HEADER_SIZE);
										workingPacket.setSize(workingPacket.getSize() - AACUtils.ADTS_HEADER_SIZE);
									}
								}
							}
							
							
							// Units that arrive before the RTCP handler is ready to map timecodes
							// are discarded, with a periodic warning.
							boolean isTimeSyncReady = rtcpHandler.isTimeSyncReady(rtpTrack, workingPacket.getTimecode());
							if(!isTimeSyncReady)
							{
								workingPacket = null;
								checkRTCPMissingWarning();
							}
							else
							{
								// adjTC is the unit's own timecode converted with the track
								// timescale.
								long adjTC = rtcpHandler.convertTimeSyncTimecode(timecode.get(), timeScale);
								
								// The codec config is written once, ahead of the first frame and
								// at that frame's adjusted timecode; if none is known at that
								// moment, this step is not repeated later.
								if(isFirstPacket)
								{
									byte[] codecConfig = rtpTrack.getCodecConfig();
	
									if(codecConfig != null)
									{
										if(debugLog)
										{
											WMSLoggerFactory.getLogger(null).info("  codecConfig: "+DebugUtils.formatBytesShort(codecConfig));
											AACFrame codecConfigInfo = AACUtils.decodeAACCodecConfig(codecConfig, 0);
											if(codecConfigInfo != null)
												WMSLoggerFactory.getLogger(null).info("  codecConfigInfo: "+codecConfigInfo.toString());
										}
										
										RTPUtils.writeCodecConfig(rtpTrack, adjTC, codecConfig);
									}								
									isFirstPacket = false;
								}
								
								if(debugLog)
									workingPacket.setDebugLog(true);
								workingPacket.write(rtpTrack, adjTC);
								workingPacket = null;
							}

						}
					}
					// The count advances by every declared size, including units that were
					// skipped.
					dataByteCount += dataSize;
					
					isFirst = false;
					// The loop ends once all declared header bits have been consumed.
					if(br.count() >= auHeadersLengthBit)
						break;
				}									 				
			}
				
							
			lastTimecode = timecode.get();
		}
		catch(Exception e)
		{
			// An error is logged and ends processing of this packet; it is not rethrown.
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn("RTPDePacketizerMPEG4AAC.handleRTPPacket: " + e.toString());
			e.printStackTrace();
		}
	}
	
	public void startup(RTPTrack rtpTrack)
	{
		// Registers the generic listener with this object as its timecode source, then any
		// listener configured for the application.
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}
	
	public void shutdown(RTPTrack rtpTrack)
	{
		
	}
	
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		// -1 means either that no packet has been processed yet or that RTCP time sync is not
		// ready for the last timecode.
		if(lastTimecode == -1 || !rtcpHandler.isTimeSyncReady(rtpTrack, lastTimecode))
			return -1;
		
		return rtcpHandler.convertTimeSyncTimecode(lastTimecode, rtpTrack.getTimescale());
	}
}
