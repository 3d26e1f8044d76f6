/*
 * Converts FLV-style audio and video AMF packets into MPEG-2 transport stream packets. The packets
 * are collected into blocks of 188-byte slots, each block optionally prefixed by an RTP header,
 * and every full block is sent through the transport track. handleAMFPacket is the entry point. It
 * reads tuning properties on its first call and repeats PAT/PMT on a wall-clock interval. Audio
 * frames (AAC with an ADTS header, or MP3) are buffered until a group count is reached, while each
 * H.264 frame is rewritten as start-code NAL units with an access unit delimiter and, on key
 * frames, SPS/PPS. nextBlock, flushBlock and forceFlush share block, pcount and pptr.
 * extractStreamInfo stores the codecs that sendPAT maps to PMT stream types.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.ts.TransportStreamUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds per-stream muxing state: the current output block, continuity counters, last timecodes for
 * the PCR and the queued audio group, so one instance serves one outgoing stream.
 */
public class RTPPacketizerMPEGTS extends RTPPacketizerVideoBase implements IRTPPacketizer
{
	/**
	 * Milliseconds of wall-clock time that must pass before handleAMFPacket sends another PAT/PMT
	 * pair.
	 */
	public static final int PATINTERVAL = 90;
	public static final int PCRINTERVAL = 36;
	public static final int TS_PACKETLEN = 188;
	/**
	 * Bytes reserved at the start of each block for the RTP header when isRTPWrapped is set.
	 */
	public static final int TS_RTPHEADER = 12;
	public static final int TS_SYNCBYTE = 0x47;
	/**
	 * Default slots per block, replaceable by the mpegtsPacketsPerBlock property: 7 × 188 = 1316
	 * bytes, or 1328 with the RTP header.
	 */
	public static final int TS_PACKETPERBLOCK = 7;
	/**
	 * Default number of audio frames gathered into one PES packet, replaceable by the
	 * mpegtsAudioGroupCount property.
	 */
	public static final int TS_AUDIOGROUPCOUNT = 3;

	/**
	 * Looked up by the name "mpegts-transport"; while it is null, handleAMFPacket writes nothing
	 * at all.
	 */
	protected RTPTrack transportTrack = null;
	/**
	 * Wall-clock milliseconds of the last PAT/PMT; -1 forces one on the first call.
	 */
	protected long lastPAT = -1;
	
	/**
	 * Block being filled; null makes the next nextBlock call allocate a fresh, zero-filled array.
	 */
	protected byte block[] = null;
	/**
	 * Count of 188-byte slots already handed out in the current block.
	 */
	protected int pcount = 0;
	/**
	 * Byte offset of the slot currently being written, counted from the start of block including
	 * any RTP header.
	 */
	protected int pptr = 0;
	
	protected int videoPID = 0x100;
	protected byte videoStreamID = (byte)0xe0;
	/**
	 * Set by extractStreamInfo; while it stays -1, audio packets carry the PCR instead of video.
	 */
	protected int videoCodec = -1;

	protected int audioPID = 0x101;
	protected byte audioStreamID = (byte)0xc0;
	protected int audioCodec = -1;
	/**
	 * Continuity counters start at -1, so the first TS packet written on each PID gets 1; only the
	 * low 4 bits reach the header.
	 */
	protected long videoCCounter = -1;
	protected long audioCCounter = -1;
	/**
	 * Shared by the PAT and the PMT and advanced once per pair.
	 */
	protected long patCCounter = 0;
	
	/**
	 * Decoded from the AAC codec config; raw AAC frames are dropped until it exists because the
	 * ADTS header is built from it.
	 */
	protected AACFrame aacFrame = null;
	/**
	 * SPS and PPS taken from the AVC codec config, inserted into key frames that do not carry
	 * their own.
	 */
	protected H264CodecConfigParts h264CodecConfigPart = null;
	
	/**
	 * These three timestamps, in milliseconds, feed getPCRTimecode.
	 */
	protected long lastAudioTimecode = -1;
	protected long lastVideoTimecode = -1;
	protected long lastPCRTimecode = -1;
	
	/**
	 * While true, the first PCR-carrying packet of that kind sets the discontinuity indicator
	 * (0x80) in its adaptation field flags.
	 */
	protected boolean isFirstAudioPacket = true;
	protected boolean isFirstVideoPacket = true;
	
	/**
	 * Queue of audio frames (AAC or MP3) waiting to be written as one PES packet.
	 */
	protected WaitingAAC waitingAAC = new WaitingAAC();
	
	protected boolean inited = false;
	
	/**
	 * Milliseconds the PCR is held behind the media timestamps; set by the pcrBufferTime or
	 * mpegtsPCRBufferTime property.
	 */
	protected int pcrBufferTime = 750;
	protected boolean mpegtsFlushEveryPacket = false;
	protected int mpegtsPacketsPerBlock = TS_PACKETPERBLOCK;
	protected int mpegtsAudioGroupCount = TS_AUDIOGROUPCOUNT;
	/**
	 * When true, PES length fields are written as 0 and video frames are never split into several
	 * PES packets.
	 */
	protected boolean mpegtsAlwaysSendZeroPacketLen = false;

	
	/**
	 * Sample rate and running sample position of the AAC clock used to smooth audio timestamps; -1
	 * means not started.
	 */
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1; 
	protected boolean debugAACTimecodes = false;
	
	/**
	 * Keeps the fragments of queued audio frames with their total byte size, their frame count and
	 * the timecodes of the first and last frame. clear leaves timecode90 and lastTimecode90 alone;
	 * they are overwritten by the next frame because timecode is reset to -1.
	 */
	class WaitingAAC
	{
		long timecode = -1;
		long timecode90 = -1;
		long lastTimecode = -1;
		long lastTimecode90 = -1;
		int count = 0;
		int size = 0;
		List<RTPPacketFragment> fragments = new ArrayList<RTPPacketFragment>();
		
		public void clear()
		{
			timecode = -1;
			lastTimecode = -1;
			count = 0;
			size = 0;
			fragments.clear();
		}
	}
	
	/**
	 * Payload type 98 is written into both the SDP rtpmap line and every RTP header.
	 */
	public RTPPacketizerMPEGTS()
	{
		super();
		sdpTypeId = 98;
	}

	/**
	 * Reserves the next 188-byte slot and leaves pptr at its start. With 7 slots per block and RTP
	 * wrapping, successive calls give offsets 12, 200, … 1140. The eighth call flushes those 7
	 * packets and starts a new block at offset 12.
	 */
	private void nextBlock(OutputStream os, RTPTrack t, long timecode)
	{
		if (block != null && pcount < mpegtsPacketsPerBlock)
		{
			pcount++;
			pptr += TS_PACKETLEN;
		}
		else
		{
			if (block != null)
				flushBlock(os, t, false, timecode);
			block = new byte[(isRTPWrapped ? TS_RTPHEADER:0)+mpegtsPacketsPerBlock * TS_PACKETLEN];
			pcount = 1;
			pptr = isRTPWrapped ? TS_RTPHEADER:0;
		}
	}
	
	/**
	 * Sends whatever the block holds, even if partly filled, then drops it so the next nextBlock
	 * starts a new block.
	 */
	private void forceFlush(OutputStream os, RTPTrack t, boolean isUDP, long timecode)
	{
		if (block != null)
			flushBlock(os, t, isUDP, timecode);
		block = null;
	}
	
	/**
	 * Sends only the pcount slots in use. With RTP wrapping, each block gets its own header and
	 * sequence number, with the marker bit clear and the passed 90 kHz timecode.
	 */
	private void flushBlock(OutputStream os, RTPTrack t, boolean isUDP, long timecode)
	{
		if (block != null)
		{
			int length;
			if (isRTPWrapped)
			{
				fillHeader(block, false, sequence, timecode, t.getSSRC(), sdpTypeId);
				sequence += 1;
			}
			length = (isRTPWrapped ? TS_RTPHEADER:0)+pcount * TS_PACKETLEN;
			t.sendRTPMessage(os, block, 0, length);
		}
	}

	
		
	/**
	 * Writes the PAT and then the PMT into two consecutive slots, either of which may trigger a
	 * flush of the previous block. The return value is added to the caller's running length.
	 */
	private int sendPAT(OutputStream os, IMediaStream stream, RTPTrack t, long timecode)
	{
		int length = 0;
		
		nextBlock(os, transportTrack, timecode);
		length += TS_PACKETLEN;
		TransportStreamUtils.fillPAT(block, pptr, patCCounter);
		length += TS_PACKETLEN;

		// The codecs recorded by extractStreamInfo decide which stream types the PMT announces for
		// the two PIDs.
		int videoStreamType = TransportStreamUtils.videoCodecToStreamType(videoCodec);
		int audioStreamType = TransportStreamUtils.audioCodecToStreamType(audioCodec);
		
		nextBlock(os, transportTrack, timecode);
		length += TS_PACKETLEN;
		TransportStreamUtils.fillPMT(block, pptr, patCCounter, videoPID, audioPID, videoStreamType, audioStreamType);
		length += TS_PACKETLEN;

		patCCounter++;

		return length;
	}

	
	/**
	 * Returns the PCR in milliseconds. It takes the earlier of the last audio and video timecodes,
	 * is pulled back by pcrBufferTime so the decoder holds that much in buffer, and never goes
	 * below the previous PCR. Example: audio 2000, video 1800 and buffer 750 give 1050. A value
	 * under 750 is not reduced, so 749 stays 749, and a following 760 (reduced to 10) is held at
	 * 749 by the monotonic clamp.
	 */
	private long getPCRTimecode()
	{
		long pcrTimecode = -1;
		if (lastAudioTimecode >= 0 && lastVideoTimecode >= 0)
			pcrTimecode = Math.min(lastAudioTimecode, lastVideoTimecode);
		else if (lastAudioTimecode >= 0)
			pcrTimecode = lastAudioTimecode;
		else if (lastVideoTimecode >= 0)
			pcrTimecode = lastVideoTimecode;
		
		if (pcrTimecode < 0)
			pcrTimecode = 0;
		
		if (pcrTimecode >= pcrBufferTime)
			pcrTimecode-=pcrBufferTime;
		
		if (lastPCRTimecode != -1)
		{
			if (pcrTimecode < lastPCRTimecode)
				pcrTimecode = lastPCRTimecode;
		}
		
		lastPCRTimecode = pcrTimecode;
		
		return pcrTimecode;
	}
	
	@Override
	public int handleAMFPacket(OutputStream os, IMediaStream stream, RTPTrack t, AMFPacket amfPacket, long timecode)
	{
		int length = 0;
		// Milliseconds to the 90 kHz MPEG clock: 1000 ms gives 90000.
		long timecode90 = timecode*90;
		// timecode of the last started block, used for the final flush
		long blockTimecode90 = timecode90;

		// Stream properties are read once on the first call and kept for the rest of the stream.
		if (!inited)
		{
			if (stream == null)
				stream = t.getRTPStream().getStream();
			if (stream != null)
			{
				WMSProperties props = stream.getProperties();
				if (props != null)
				{
					pcrBufferTime = props.getPropertyInt("pcrBufferTime", pcrBufferTime);
					// Read after pcrBufferTime, so mpegtsPCRBufferTime wins when both are set.
					pcrBufferTime = props.getPropertyInt("mpegtsPCRBufferTime", pcrBufferTime);
					mpegtsPacketsPerBlock = props.getPropertyInt("mpegtsPacketsPerBlock", mpegtsPacketsPerBlock);
					mpegtsAudioGroupCount = props.getPropertyInt("mpegtsAudioGroupCount", mpegtsAudioGroupCount);
					mpegtsFlushEveryPacket = props.getPropertyBoolean("mpegtsFlushEveryPacket", mpegtsFlushEveryPacket);
					debugAACTimecodes = props.getPropertyBoolean("mpegtsDebugAACTimecodes", debugAACTimecodes);
					mpegtsAlwaysSendZeroPacketLen = props.getPropertyBoolean("mpegtsAlwaysSendZeroPacketLen", mpegtsAlwaysSendZeroPacketLen);
					videoPID = props.getPropertyInt("mpegtsOutVideoPID", videoPID);
					// The default passes in as a sign-extended byte (0xe0 becomes -32), and the
					// mask restores the 0xe0 bit pattern.
					videoStreamID = (byte)(props.getPropertyInt("mpegtsOutVideoStreamID", videoStreamID) & 0xff);
					audioPID = props.getPropertyInt("mpegtsOutAudioPID", audioPID);
					audioStreamID = (byte)(props.getPropertyInt("mpegtsOutAudioStreamID", audioStreamID) & 0xff);
					
					
					if (mpegtsFlushEveryPacket)
						WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).info("RTPPacketizerMPEGTS.handleAMFPacket: mpegtsFlushEveryPacket:"+mpegtsFlushEveryPacket);
				}
			}
			
			inited = true;
		}
		
		long curTime = System.currentTimeMillis();
		
		// Retried on every call until the RTP stream offers the track.
		if (transportTrack == null)
			transportTrack = t.getRTPStream().getTrack("mpegts-transport");

		// The PAT/PMT is repeated on wall-clock time, roughly every 90 ms, and not on media time,
		// so a receiver joining mid-stream can find the PIDs. It needs the transport track.
		if (transportTrack != null && (lastPAT == -1 || curTime-lastPAT > PATINTERVAL))
		{
			lastPAT = curTime;
			length+=sendPAT(os, stream, t, timecode90);
		}
		
		// Labelled block, so each drop case jumps straight to the final flush check.
		processPacket:
		if (transportTrack != null)
		{
			// Fewer than 2 bytes cannot hold the FLV codec byte and the packet type byte.
			if (amfPacket.getSize() < 2)
				break processPacket;
			
			int type = amfPacket.getType();
			int fb = amfPacket.getFirstByte();
			int sb = amfPacket.getSecondByte();
			
			
			if (type == 8) // audio
			{
				byte data[] = amfPacket.getData();
				int size = amfPacket.getSize();
				int packetAudioCodec = FLVUtils.getAudioCodec(fb);
				
				// codec 10 is AAC, second byte 0 is the codec config, 1 is raw data
				if (packetAudioCodec == 10 && sb != 1)
				{
					if (sb == 0)
						aacFrame = AACUtils.decodeAACCodecConfig(data, 2);
					break processPacket;
				}
				// Raw AAC before any codec config is dropped, since no ADTS header can be built.
				if (packetAudioCodec == 10 && aacFrame == null)
					break processPacket;
			
				if (packetAudioCodec == 10)
				{
					
					// AAC timestamps are rebuilt from sample counts, so millisecond rounding does
					// not add jitter. Example at 44100 Hz with 1024 samples per frame:
					// lastAACTimecode 44100 gives nextAACTimecode 45124 and nextAACTimecodeMs
					// 1023 ms. An incoming 1023 or 1024 is within 1, so timecode90 becomes
					// round(45124*90000/44100) = 92090. A larger gap resyncs the sample clock to
					// the incoming timecode.
					if (lastAACSampleRate != -1 && lastAACSampleRate == aacFrame.getSampleRate())
					{
						long nextAACTimecode = lastAACTimecode+aacFrame.getSampleCount();
						long nextAACTimecodeMs = Math.round(nextAACTimecode*1000.0/lastAACSampleRate);
						int aacDrift = (int) Math.abs(nextAACTimecodeMs-timecode);
						if (debugAACTimecodes)
							System.out.println("tc["+aacDrift+"]: "+nextAACTimecodeMs+":"+timecode+":"+lastAACSampleRate);
						if (aacDrift <= 1)
						{
							timecode90 = Math.round((double)(nextAACTimecode*90000)/lastAACSampleRate);
							lastAACTimecode=nextAACTimecode;
						}
						else
						{
							lastAACTimecode=Math.round(timecode*lastAACSampleRate/1000.0);
							if (debugAACTimecodes)
								System.out.println("reset: "+lastAACTimecode);
						}
						
					}
					else
					{
						// First AAC frame, or a sample-rate change: the sample clock restarts from
						// the incoming timecode, and timecode90 stays timecode × 90.
						lastAACSampleRate = aacFrame.getSampleRate();
						lastAACTimecode=Math.round(timecode*lastAACSampleRate/1000.0);
					}
				
					// The ADTS frame length covers the 7-byte header plus the raw data after the
					// two FLV bytes.
					aacFrame.setSize(size - 2 + AACUtils.ADTS_HEADER_SIZE);
					byte[] aacFrameHeader = new byte[AACUtils.ADTS_HEADER_SIZE];
					AACUtils.frameToADTSBuffer(aacFrame, aacFrameHeader, 0);

					// Each AAC frame is queued as two fragments, header then payload, so the PES
					// body reads as consecutive ADTS frames.
					waitingAAC.fragments.add(new RTPPacketFragment(aacFrameHeader, 0, aacFrameHeader.length));					
					waitingAAC.size+=aacFrameHeader.length;
					
					waitingAAC.fragments.add(new RTPPacketFragment(data, 2, size - 2));
					waitingAAC.size+=size - 2;
					
					waitingAAC.count++;
					// The group's PTS comes from its first frame.
					if (waitingAAC.timecode == -1)
					{
						waitingAAC.timecode = timecode;
						waitingAAC.timecode90 = timecode90;
					}
					waitingAAC.lastTimecode = timecode;
					waitingAAC.lastTimecode90 = timecode90;
				}
				else if (packetAudioCodec == 2) // MP3
				{
					// MP3 data starts after the single FLV audio header byte.
					waitingAAC.fragments.add(new RTPPacketFragment(data, 1, size - 1));
					waitingAAC.size+=size - 1;
					waitingAAC.count++;
					if (waitingAAC.timecode == -1)
					{
						waitingAAC.timecode = timecode;
						waitingAAC.timecode90 = timecode90;
					}
					waitingAAC.lastTimecode = timecode;
					waitingAAC.lastTimecode90 = timecode90;
				}
				else
					break processPacket;

		
				// With the default count of 3, the first two frames are only queued and the third
				// triggers writing the whole group.
				if (waitingAAC.count < mpegtsAudioGroupCount)
					break processPacket;
				
				int groupSize = waitingAAC.size;
				
				// lastAudioTimecode takes the first frame's time of the group, not the newest
				// frame's.
				lastAudioTimecode = waitingAAC.timecode;
				timecode90 = waitingAAC.timecode90;
				long pesTimecode90 = timecode90;
				boolean hasDTS = false;
		
				int blen = 0;
				
				RTPPacketFragment fragment = waitingAAC.fragments.remove(0);
				int fragOffset = 0;
				
				
				int offset = fragment.getOffset();
				int len = fragment.getLen();
				byte[] buff = fragment.getBuffer();

				boolean isFirstTSPacket = true;
				boolean needsPCR = false;
				
				// Only when no video codec is known does audio carry the PCR, and then only in the
				// first TS packet of each group.
				long pcrTimecode = timecode90;
				if (videoCodec == -1)
				{
					pcrTimecode = getPCRTimecode();
					needsPCR = true;
				}
				
				do
				{
					int bptr = 0;

					// Remembered so the final forceFlush stamps its RTP header with the timecode
					// of the last packet written.
					blockTimecode90 = timecode90;
					nextBlock(os, transportTrack, blockTimecode90);
					length += TS_PACKETLEN;
	
					block[pptr+(bptr++)] = TS_SYNCBYTE;
					// 0x40 is the payload unit start indicator, set only on the packet that begins
					// the PES; the low 5 bits are the top of the PID.
					block[pptr+(bptr++)] = (byte) ((isFirstTSPacket ? 0x40:0)+((audioPID >> 8) & 0x1f));
					block[pptr+(bptr++)] = (byte) (audioPID & 0xff);
					if (audioCCounter == -1)
						audioCCounter = 1;
					else
						audioCCounter++;
					// 0x10 means payload only; adaptation fields below OR in 0x20 on this byte.
					block[pptr+(bptr++)] = (byte) (0x10+(audioCCounter & 0x0f));
								
					int packetRemainder = 0;
					// PES header bytes still to come: 9 fixed bytes plus 5 for a PTS, or 10 for
					// PTS and DTS.
					if (isFirstTSPacket)
						packetRemainder = 9+(hasDTS ? 10 : 5);
					
					int stuffLen = 0;
					int payloadLen = TS_PACKETLEN-bptr-packetRemainder;
					if (payloadLen > groupSize - blen)
						payloadLen = groupSize - blen;
					
					// The adaptation field takes 8 bytes: length, flags and 6 PCR bytes. With a
					// 600-byte group, the payload is 188 − 4 − 14 − 8 = 162 with no stuffing. With
					// a 100-byte group, 4 + 100 + 14 + 8 = 126, so 62 fill bytes are added and the
					// length byte becomes 69.
					if (needsPCR)
					{
						block[pptr+0x03] |= 0x20;
						int scr = 8;
						payloadLen = TS_PACKETLEN-bptr-packetRemainder-scr;
						if (payloadLen > groupSize - blen)
							payloadLen = groupSize - blen;
						
						if (bptr+payloadLen+packetRemainder+scr < TS_PACKETLEN)
							stuffLen = TS_PACKETLEN-(bptr+payloadLen+packetRemainder+scr);
						
						block[pptr+(bptr++)] = (byte) (((scr-1)+stuffLen)&0xff);
						block[pptr+(bptr++)] = (byte) (isFirstAudioPacket ? 0x90:0x10);
						
						
						// The PCR base is the millisecond PCR times 90. Shifting left by 7 lines
						// up its lowest bit with the top bit of the fifth PCR byte, where 0x7e
						// supplies the reserved bits. The sixth byte is skipped, so it keeps the
						// zero of the new block.
						byte[] pcrbytes = BufferUtils.longToByteArray((pcrTimecode * 90)<<7);

						block[pptr+(bptr+4)] = (byte) ((pcrbytes[7]&0x80)+0x7e);
						block[pptr+(bptr+3)] = (byte) (pcrbytes[6] &0xff);
						block[pptr+(bptr+2)] = (byte) (pcrbytes[5] &0xff);
						block[pptr+(bptr+1)] = (byte) (pcrbytes[4] &0xff);
						block[pptr+(bptr)] = (byte) (pcrbytes[3] &0xff);
						bptr+=6;
						
						if (stuffLen > 0)
						{
							System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr+bptr, stuffLen);
							bptr+=stuffLen;
						}
						
						payloadLen = TS_PACKETLEN-bptr-packetRemainder;
						if (payloadLen > groupSize - blen)
							payloadLen = groupSize - blen;
					}
					else if (bptr+payloadLen+packetRemainder < TS_PACKETLEN)
					{
						stuffLen = TS_PACKETLEN-(bptr+payloadLen+packetRemainder);
						block[pptr+0x03] |= 0x20;
						if (stuffLen > 1)
						{
							block[pptr+(bptr++)] = (byte) ((stuffLen-1) & 0xff);
							block[pptr+(bptr++)] = (byte) 0;
							stuffLen--;
							if (stuffLen - 1 > 0)
								System.arraycopy(RTPMPEGTSFill.FILL,0, block, pptr+bptr, stuffLen-1);
							bptr+=stuffLen-1;
						}
						else
							block[pptr+(bptr++)] = (byte) 0;
					}
					
					needsPCR = false;
				
					if (isFirstTSPacket)
					{
						// PES start code 00 00 01 followed by the stream id.
						block[pptr+(bptr++)] = (byte) 0;
						block[pptr+(bptr++)] = (byte) 0;
						block[pptr+(bptr++)] = (byte) 1;
						block[pptr+(bptr++)] = audioStreamID;
						int optionalExtraBytes = hasDTS ? 10 : 5;
						// The PES length counts everything after the length field: 3 flag bytes,
						// the optional header and the payload. A 600-byte group gives 608.
						int packetLength = groupSize + optionalExtraBytes+3;
						if (mpegtsAlwaysSendZeroPacketLen)
							packetLength = 0;
						BufferUtils.intToByteArray(packetLength, block, pptr+bptr, 2);
						bptr+=2;
						block[pptr+bptr++] = (byte) 0x80;
						block[pptr+bptr++] = (byte)(hasDTS ? 0xc0 : 0x80);
						block[pptr+bptr++] = (byte) optionalExtraBytes;
	
						// The 33-bit PTS is split into 3, 15 and 15 bits, each followed by a
						// marker bit, with prefix 0x20 for PTS alone or 0x30 when a DTS follows.
						// For 90000 (one second) the bytes are 21 00 05 BF 21.
						long time = pesTimecode90;
	
						block[pptr+bptr+4] = (byte) (((time & 0x7f) << 1) + 1);
						time = time >> 7;
						block[pptr+bptr+3] = (byte) (time & 0xff);
						time = time >> 8;
						block[pptr+bptr+2] = (byte) (((time & 0x7f) << 1) + 1);
						time = time >> 7;
						block[pptr+bptr+1] = (byte) (time & 0xff);
						time = time >> 8;
						block[pptr+bptr+0] = (byte) (((time & 0x0007) << 1) + 1 + (hasDTS ? 0x30 : 0x20));
						bptr+=5;
	
						if (hasDTS)
						{
							time = timecode90;
	
							block[pptr+bptr+4] = (byte) (((time & 0x7f) << 1) + 1);
							time = time >> 7;
							block[pptr+bptr+3] = (byte) (time & 0xff);
							time = time >> 8;
							block[pptr+bptr+2] = (byte) (((time & 0x7f) << 1) + 1);
							time = time >> 7;
							block[pptr+bptr+1] = (byte) (time & 0xff);
							time = time >> 8;
							block[pptr+bptr+0] = (byte) (((time & 0x0007) << 1) + 1 + 0x10);
							bptr+=5;
	
						}
					}
					// Copies payload across fragment boundaries. Each pass stops at the end of the
					// current fragment, then moves to the next queued one.
					int plen = payloadLen;
					do
					{
						int cplen = plen;
						while (fragOffset + cplen > len)
							cplen = len - fragOffset;
						System.arraycopy(buff, offset + fragOffset, block, pptr+bptr, cplen);
						fragOffset += cplen;
						bptr += cplen;
						blen += cplen;
						plen -= cplen;
						if (fragOffset >= len)
						{
							fragOffset = 0;
							if (waitingAAC.fragments.size() > 0)
							{
								fragment = waitingAAC.fragments.remove(0);
								offset = fragment.getOffset();
								len = fragment.getLen();
								buff = fragment.getBuffer();
							}
						}
					}
					while (bptr < TS_PACKETLEN && blen < groupSize);
				
					isFirstTSPacket = false;
					isFirstAudioPacket = false;
				}
				while (blen < groupSize);
				// Resets the queue so the next audio frame starts a new group with a new first
				// timecode.
				waitingAAC.clear();
			}
			else if (type == 9) // video
			{
				// Updated before the codec check, so config packets also move the PCR source
				// forward.
				lastVideoTimecode = timecode;
				int packetVideoCodec = FLVUtils.getVideoCodec(fb);
				byte data[] = amfPacket.getData();
				int size = amfPacket.getSize();
				// codec 7 is AVC, second byte 0 is the codec config, 1 is NAL units
				if (packetVideoCodec == 7 && sb != 1)
				{
					if (sb == 0)
					{
						// The AVCC record starts after 5 bytes: the FLV video byte, the AVC packet
						// type and the 3-byte composition time.
						h264CodecConfigPart = H264Utils.breakApartAVCC(data, 5, size-5);
												
						H264Utils.decodeAVCC(data, 5);
					}
					break processPacket;
				}
							
				int off = 2;
				// The composition time offset is a signed 24-bit value; with the top bit set it is
				// sign-extended, so 0xFFFFD8 becomes -40.
				int compositionTimeOffset = BufferUtils.byteArrayToInt(data, off, 3);
				if ((compositionTimeOffset & 0x800000) == 0x800000)
					compositionTimeOffset |= 0xff000000;
					
				off+=3;
				
				timecode90 = timecode*90;
				// The PTS adds the composition offset to the decode time. Timecode 1000 with
				// offset 80 gives PTS 97200 and DTS 90000, and a DTS field is written only when
				// they differ.
				long pesTimecode90 = (compositionTimeOffset == 0 ? timecode90 : (timecode + compositionTimeOffset)*90);
				boolean hasDTS = compositionTimeOffset != 0;
				
				boolean foundPPS = false;
				boolean foundSPS = false;
				boolean foundAUD = false;
				int totalSize = 0;
				List<RTPPacketFragment> nalFragments = new ArrayList<RTPPacketFragment>();
				
				// One 4-byte start code array is shared by every NAL fragment, since its content
				// never changes.
				byte startCode[] = new byte[4];
				startCode[3] = 1;
				// Turns AVCC length prefixes into start codes. A zero, negative or overrunning
				// length ends the scan and keeps only the NAL units before it.
				while (off + 4 <= size)
				{
					int naluSize = BufferUtils.byteArrayToInt(data, off, 4);
					off+=4;
					if (naluSize <= 0)
						break;
					if (off+naluSize > size)
						break;
					
					int nal_unit_type = data[off] &0x1f;
					if (nal_unit_type == 7)
						foundSPS = true;
					else if (nal_unit_type == 8)
						foundPPS = true;
					else if (nal_unit_type == 9)
						foundAUD = true;
					
					nalFragments.add(new RTPPacketFragment(startCode, 0, startCode.length));
					nalFragments.add(new RTPPacketFragment(data, off, naluSize));
					
					totalSize += naluSize+startCode.length;

					off += naluSize;
					if (off >= size)
						break;
				}
				// Parameter sets go right after the delimiter. When the frame already has one,
				// insertion begins after the first start-code/NAL pair.
				int insertPos=0;
				int frameType = FLVUtils.getFrameType(fb);
				if (foundAUD)
					insertPos+=2;
				else
				{
					// The delimiter byte puts primary_pic_type in its top 3 bits with the stop bit
					// after it: 0x10 for key frames (type 0), 0x50 for FLV frame type 3 (type 2),
					// and 0x30 otherwise (type 1).
					byte audBytes[] = new byte[6];
					audBytes[3] = 1;
					audBytes[4] = 9; // Access Unit Delimiter
					if(frameType == 1)
						audBytes[5] = 0x10;
					else if(frameType == 3)
						audBytes[5] = 0x50;
					else
						audBytes[5] = 0x30;
					nalFragments.add(insertPos, new RTPPacketFragment(audBytes, 0, audBytes.length));
					insertPos++;
					totalSize += audBytes.length;
				}
		
				// key frames without SPS/PPS get them from the codec config
				if(frameType == 1 && (!foundPPS || !foundSPS))
				{
					if(!foundSPS && h264CodecConfigPart != null && h264CodecConfigPart.sps != null)
					{
						byte paramSetStartCode[] = new byte[4];
						paramSetStartCode[3] = 1;
						nalFragments.add(insertPos, new RTPPacketFragment(paramSetStartCode, 0, paramSetStartCode.length));
						insertPos++;
						nalFragments.add(insertPos, new RTPPacketFragment(h264CodecConfigPart.sps, 0, h264CodecConfigPart.sps.length));
						insertPos++;
						totalSize += paramSetStartCode.length + h264CodecConfigPart.sps.length;
					}
					if(!foundPPS && h264CodecConfigPart != null && h264CodecConfigPart.ppss != null)
					{
						for(byte pps[]: h264CodecConfigPart.ppss)
						{
							byte paramSetStartCode[] = new byte[4];
							paramSetStartCode[3] = 1;
		
							nalFragments.add(insertPos, new RTPPacketFragment(paramSetStartCode, 0, paramSetStartCode.length));
							insertPos++;
							nalFragments.add(insertPos, new RTPPacketFragment(pps, 0, pps.length));
							insertPos++;
							totalSize += paramSetStartCode.length + pps.length;
						}
					}
				}
				// A frame with no NAL units writes nothing.
				if (nalFragments.size() > 0)
				{
					int flen = 0;
					
					RTPPacketFragment fragment = nalFragments.remove(0);
					
					int offset = fragment.getOffset();
					int len = fragment.getLen();
					byte[] buff = fragment.getBuffer();
					
					int fragOffset=0;

					// frames larger than a PES packet can hold are split into several PES packets
					int maxSize = 0xFFF2;
					if (mpegtsAlwaysSendZeroPacketLen)
						maxSize = 0x7fffffff;
					
					// Computed once per frame and repeated at the start of every PES the frame is
					// split into.
					long pcrTimecode = getPCRTimecode();

					do
					{
						boolean isFirstTSPacket = true;
						boolean needsPCR = true;
						// A 150000-byte frame becomes PES packets of 65522, 65522 and 18956 bytes.
						int pesSize =  Math.min(maxSize, totalSize-flen);
						int pesSizeFilled = 0;
						do
						{
										
							int bptr = 0;

							blockTimecode90 = timecode90;
							nextBlock(os, transportTrack, blockTimecode90);
							length += TS_PACKETLEN;
							
	
							block[pptr+(bptr++)] = TS_SYNCBYTE;
							block[pptr+(bptr++)] = (byte) ((isFirstTSPacket ? 0x40:0)+((videoPID >> 8) & 0x1f));
							block[pptr+(bptr++)] = (byte) (videoPID & 0xff);
							if (videoCCounter == -1)
								videoCCounter = 1;
							else
								videoCCounter++;
							block[pptr+(bptr++)] = (byte) (0x10+(videoCCounter & 0x0f));
			
							int packetRemainder = 0;
							if (isFirstTSPacket)
								packetRemainder = 9+(hasDTS ? 10 : 5);
						
							int stuffLen = 0;
							int payloadLen = TS_PACKETLEN-bptr-packetRemainder;
							if (payloadLen > pesSize - pesSizeFilled)
								payloadLen = pesSize - pesSizeFilled;
							
							if (needsPCR)
							{
								block[pptr+0x03] |= 0x20;
								
								int scr = 8;
								payloadLen = TS_PACKETLEN-bptr-packetRemainder-scr;
								if (payloadLen > pesSize - pesSizeFilled)
									payloadLen = pesSize - pesSizeFilled;
								
								if (bptr+payloadLen+packetRemainder+scr < TS_PACKETLEN)
									stuffLen = TS_PACKETLEN-(bptr+payloadLen+packetRemainder+scr);
								
								block[pptr+(bptr++)] = (byte) (((scr-1)+stuffLen)&0xff);
								// 0x10 marks the PCR, 0x80 marks the first video packet as a
								// discontinuity, and key frames add 0x40.
								int vo = isFirstVideoPacket ? 0x90 : 0x10;
								if (frameType == 1)
									vo |= 0x40; // random access indicator
								block[pptr+(bptr++)] = (byte) vo;
								
								byte[] pcrbytes = BufferUtils.longToByteArray((pcrTimecode * 90)<<7);

								block[pptr+(bptr+4)] = (byte) ((pcrbytes[7]&0x80)+0x7e);
								block[pptr+(bptr+3)] = (byte) (pcrbytes[6] &0xff);
								block[pptr+(bptr+2)] = (byte) (pcrbytes[5] &0xff);
								block[pptr+(bptr+1)] = (byte) (pcrbytes[4] &0xff);
								block[pptr+(bptr)] = (byte) (pcrbytes[3] &0xff);
								bptr+=6;
								
								if (stuffLen > 0)
								{
									System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr+bptr, stuffLen);
									bptr+=stuffLen;
								}
								
								payloadLen = TS_PACKETLEN-bptr-packetRemainder;
								if (payloadLen > pesSize - pesSizeFilled)
									payloadLen = pesSize - pesSizeFilled;
							}
							else if (bptr+payloadLen+packetRemainder < TS_PACKETLEN)
							{
								stuffLen = TS_PACKETLEN-(bptr+payloadLen+packetRemainder);
								block[pptr+0x03] |= 0x20;
								if (stuffLen > 1)
								{
									
									block[pptr+(bptr++)] = (byte) ((stuffLen-1) & 0xff);
									block[pptr+(bptr++)] = (byte) 0;
									stuffLen--;
									if (stuffLen - 1 > 0)
										System.arraycopy(RTPMPEGTSFill.FILL,0, block, pptr+bptr, stuffLen-1);
									bptr+=stuffLen-1;
								}
								else
									block[pptr+(bptr++)] = (byte) 0;
							}
							
							needsPCR = false;
									
							if (isFirstTSPacket)
							{
								block[pptr+(bptr++)] = (byte) 0;
								block[pptr+(bptr++)] = (byte) 0;
								block[pptr+(bptr++)] = (byte) 1;
								block[pptr+(bptr++)] = videoStreamID;
								int optionalExtraBytes = hasDTS ? 10 : 5;
								int packetLength = pesSize + optionalExtraBytes+3;
								if (mpegtsAlwaysSendZeroPacketLen)
									packetLength = 0;
								if (packetLength >= 65536)
									System.out.println("toolong: "+packetLength);
								BufferUtils.intToByteArray(packetLength, block, pptr+bptr, 2);
								bptr+=2;
								// 0x84 sets the data alignment indicator besides the required '10'
								// marker bits.
								block[pptr+bptr++] = (byte) 0x84;
								block[pptr+bptr++] = (byte)(hasDTS ? 0xc0 : 0x80);
								block[pptr+bptr++] = (byte) optionalExtraBytes;
								long time = pesTimecode90;
	
								block[pptr+bptr+4] = (byte) (((time & 0x7f) << 1) + 1);
								time = time >> 7;
								block[pptr+bptr+3] = (byte) (time & 0xff);
								time = time >> 8;
								block[pptr+bptr+2] = (byte) (((time & 0x7f) << 1) + 1);
								time = time >> 7;
								block[pptr+bptr+1] = (byte) (time & 0xff);
								time = time >> 8;
								block[pptr+bptr+0] = (byte) (((time & 0x0007) << 1) + 1 + (hasDTS ? 0x30 : 0x20));
								bptr+=5;
	
								if (hasDTS)
								{
									time = timecode90;
	
									block[pptr+bptr+4] = (byte) (((time & 0x7f) << 1) + 1);
									time = time >> 7;
									block[pptr+bptr+3] = (byte) (time & 0xff);
									time = time >> 8;
									block[pptr+bptr+2] = (byte) (((time & 0x7f) << 1) + 1);
									time = time >> 7;
									block[pptr+bptr+1] = (byte) (time & 0xff);
									time = time >> 8;
									block[pptr+bptr+0] = (byte) (((time & 0x0007) << 1) + 1 + 0x10);
									bptr+=5;
								}
							}
							int plen = payloadLen;
							do
							{
								int cplen = plen;
								while (fragOffset + cplen > len)
									cplen = len - fragOffset;
								System.arraycopy(buff, offset + fragOffset, block, pptr+bptr, cplen);
								fragOffset += cplen;
								bptr += cplen;
								pesSizeFilled += cplen;
								plen -= cplen;
								flen += cplen;
								if (fragOffset >= len)
								{
									fragOffset = 0;
									if (nalFragments.size() > 0)
									{
										fragment = nalFragments.remove(0);
										offset = fragment.getOffset();
										len = fragment.getLen();
										buff = fragment.getBuffer();
									}
								}
							}
							while (bptr < TS_PACKETLEN && pesSizeFilled < pesSize && flen < totalSize);
							isFirstTSPacket = false;
							isFirstVideoPacket = false;
						}
						while (pesSizeFilled < pesSize && flen < totalSize);
					}
					while (flen < totalSize);
				}
			}
		}
		// Sends the partly filled block only when this call wrote something and flushing on every
		// packet is enabled.
		if (transportTrack != null && length > 0 && mpegtsFlushEveryPacket)
			forceFlush(os, transportTrack, false, blockTimecode90);
		return length;
	}

	/**
	 * Sends nothing, so a partly filled block waits until later calls fill it.
	 */
	@Override
	public int flushPackets(OutputStream os, IMediaStream stream, RTPTrack t)
	{
		return 0;
	}

	/**
	 * Records the codec from the packet's first byte.
	 */
	@Override
	public void extractStreamInfo(RTPTrack t, AMFPacket amfPacket, AMFPacket amfPacketMetaData)
	{
		// The stored codecs pick the PMT stream types.
		if (amfPacket != null)
		{
			if (amfPacket.getType() == 8) // audio
				audioCodec = FLVUtils.getAudioCodec(amfPacket);
			else if (amfPacket.getType() == 9) // video
				videoCodec = FLVUtils.getVideoCodec(amfPacket);
		}
	}

	/**
	 * Always declares MP2T with a 90000 clock and the payload type set in the constructor.
	 */
	@Override
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream mediaStream, AMFPacket dataPacket, AMFPacket codecConfigPacket, int index, int requestedTimescale)
	{
		StringBuffer sdpStr = new StringBuffer();
		int timescale = 90000;
		try
		{
			sdpStr.append("a=rtpmap:"+sdpTypeId+" MP2T/"+timescale+"\r\n");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error("RTPPacketizerMPEG4AAC.handleAMFPacket: "+e.toString());
		}
		RTPDescribeInfo rtpDescribeInfo = new RTPDescribeInfo();
		rtpDescribeInfo.setSDPStr(sdpStr.toString());
		rtpDescribeInfo.setTimescale(timescale);
		rtpDescribeInfo.setSDPTypeId(sdpTypeId);
		return rtpDescribeInfo;
	}
}
