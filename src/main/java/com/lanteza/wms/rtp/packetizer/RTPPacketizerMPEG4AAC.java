/*
 * Turns AAC audio packets into RTP payloads, each starting with an AU header section, and builds
 * the SDP lines that describe the track. Small frames queue in pendingFragments and are grouped
 * into one packet, with one two-byte AU header per frame. A group is sent when it reaches
 * maxAudioGroupSize frames or when the next frame would exceed maxPacketSize. A frame too large
 * for one packet first flushes the queue and is then split across several packets. flushPending
 * builds the grouped buffer, writePendingBlocks sends what was queued, and flushPackets must be
 * called to emit a final partial group.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerMPEG4AAC extends RTPPacketizerAudioBase implements IRTPPacketizer
{

	/**
	 * Limit on payload bytes per packet (AU header section plus frame data); the RTP header is not
	 * counted in the checks against it.
	 */
	protected int maxPacketSize = 1360;

	/**
	 * pendingCount and pendingSize must always match this list, because flushPending sizes its
	 * buffer from them; pendingTimecode is -1 while the group is empty.
	 */
	protected List<RTPPacketFragment> pendingFragments = new ArrayList<RTPPacketFragment>();
	protected int maxAudioGroupSize = 4;
	protected int pendingCount = 0;
	protected int pendingSize = 0;
	protected long pendingTimecode = -1;

    /**
     * Sample rate in Hz, also used as the RTP clock; it stays -1 until read from the codec config
     * or from getDescribeInfo.
     */
    protected int timescale = -1;
    protected int channels = -1;
    
    /**
     * Samples per frame, added to the RTP timestamp for each frame; a decoded codec config
     * replaces this default.
     */
    protected int sampleCount = AACUtils.SAMPLES_PER_FRAME;
    protected long lastTimecode = -1;
    protected int lastAACSampleRate = -1;
    protected long lastAACTimecode = -1;
    
	/**
	 * Throws LicensingException unless the decoded server info passes the check, and any exception
	 * during the check, such as a missing entry, ends the same way; payload type 96 is a dynamic
	 * RTP type.
	 */
	public RTPPacketizerMPEG4AAC() throws LicensingException
	{
		super();
		try
		{
			String serverInfoStr = (String)MediaStreamBase.sinfo.get("s"); 
			BigInteger key = (BigInteger)MediaStreamBase.sinfo.get("k");
			String sinfoStr = RTMPRequestAdapter.fS(key.toByteArray(), serverInfoStr);
			if (sinfoStr.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(116))) < 0)
			{
	    		throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			}
		}
		catch (Exception e)
		{
    		throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		sdpTypeId = 96;
	}

	@Override
	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long timecode)
	{
		// RTCP is sent on every call, even for packets skipped below, and its count is part of the
		// return value.
		int packetsSent = rtcpSender.sendRTCP(outputStream, this, stream, rtpTrack, amfPacket, timecode);
		
		try
		{
			if (amfPacket.getSize() < 4)
				return packetsSent;

			if (FLVUtils.isAudioCodecConfig(amfPacket))
				return packetsSent;

			// The stream's codec config is read until a usable one appears (offset 2 skips the two
			// FLV header bytes); while timescale stays non-positive, frames are dropped.
			if (timescale < 0)
			{
				AMFPacket audioCodecBytes = stream.getAudioCodecConfigPacket(timecode);
				if (audioCodecBytes != null && audioCodecBytes.getSize()>=4)
				{
					AACFrame aacFrame = AACUtils.decodeAACCodecConfig(audioCodecBytes.getData(),2);
					if (aacFrame != null)
					{
						timescale = aacFrame.getSampleRate();
						channels = aacFrame.getChannels();
						sampleCount = aacFrame.getSampleCount();
					}
				}
			}

			if (timescale > 0)
			{
				
				// On the first frame or a rate change the timestamp comes from milliseconds: for
				// example, 1000 ms at 44100 Hz gives 44100.
				if (lastAACSampleRate==-1 || lastAACSampleRate!=timescale)
				{
					lastAACSampleRate = timescale;
					lastAACTimecode = Math.round((timecode*lastAACSampleRate)/1000.0);
				}
				else
				{
					// advance by one frame of samples unless it drifts more than 1ms from the packet timecode
					lastAACTimecode = lastAACTimecode + sampleCount;
					// Example at 44100 Hz with 1024 samples: 44100 becomes 45124, which is 1023
					// ms; a packet at 1023 ms keeps it, while one at 1030 ms resyncs to 45423.
					long tc1 = Math.round((lastAACTimecode*1000.0)/lastAACSampleRate);
					if ((int)Math.abs(tc1 - timecode) > 1)
					{
						lastAACTimecode = Math.round((timecode*lastAACSampleRate)/1000.0);
					}
				}

				long tcts = lastAACTimecode;
				
				byte[] data = amfPacket.getData();
				int offset = 2;			// skip codec byte and packet type byte
				int len = amfPacket.getSize()-offset;

				int threshold = maxPacketSize;
				// The extra 4 bytes are the AU-headers-length field plus one AU header.
				if (len + 4 > threshold)
				{
					// flush any pending blocks
					flushPending(outputStream, pendingCount, pendingSize, pendingTimecode);
					packetsSent += writePendingBlocks(outputStream, rtpTrack, sdpTypeId);
					pendingCount = 0;
					pendingSize = 0;
					pendingTimecode = -1;
					
					// calculate the fragment count and size
					int minFragmentCount = (len/((threshold-2)-2)) + (len%((threshold-2)-2)>0?1:0);

					// Rounding up spreads the data evenly: 3000 bytes over 3 fragments gives 1000
					// bytes each.
					int fragmentSize = len/minFragmentCount + (len%minFragmentCount>0?1:0);
					
					int fragOffset = 0;
					do
					{
						int fragLen = fragmentSize;
						if ((fragOffset + fragLen) > len)
							fragLen = len-fragOffset;
						
						// 12 byte RTP header, 4 byte AU header section
						int packetSize = fragLen+16;
						byte[] packetBuffer = new byte[packetSize];
						// The block keeps the array that is filled below, with the first
						// RTPHEADERSIZE bytes left before the AU section.
						addPendingBlock(new PendingBlock(packetBuffer, packetSize, tcts));

						int dataOffset = RTPHEADERSIZE;
						// set the AU header length
						BufferUtils.intToByteArray(16, packetBuffer, dataOffset + 0, 2);
						// Every fragment carries the whole frame's size, not its own, in the upper
						// 13 bits, with index 0 in the low 3 bits.
						BufferUtils.intToByteArray(len<<3, packetBuffer, dataOffset + 2, 2);
						System.arraycopy(data, offset+fragOffset, packetBuffer, dataOffset + 4, fragLen);

						fragOffset += fragLen;
					} while (fragOffset < len);
					// flush this block
					packetsSent += writePendingBlocks(outputStream, rtpTrack, sdpTypeId);
				}
				else
				{
					// check to see if this record will blow the max packet buffer
					int currentPacketSize = 2 + 2*(pendingCount+1) + (pendingSize+len);
					
					if (pendingCount >= maxAudioGroupSize || currentPacketSize > maxPacketSize)
					{
						// flush packet
						flushPending(outputStream, pendingCount, pendingSize, pendingTimecode);
						packetsSent += writePendingBlocks(outputStream, rtpTrack, sdpTypeId);
						pendingCount = 0;
						pendingSize = 0;
						pendingTimecode = -1;
					}
					
					// queue this record
					pendingFragments.add(new RTPPacketFragment(data, offset, len));
					pendingCount++;
					pendingSize += len;

					// A group's RTP timestamp is that of its first frame.
					if (pendingTimecode < 0)
						pendingTimecode = tcts;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error("RTPPacketizerMPEG4AAC.handleAMFPacket: "+e.toString());
			e.printStackTrace();

		}
		return packetsSent;
	}
	
	/**
	 * Example with frames of 300 and 350 bytes: the buffer is 12+2+4+650 = 668 bytes, the
	 * AU-headers length is 32 bits, then the two headers, then the data in queue order. The
	 * parameters shadow the fields, so the caller must reset the counters.
	 */
	private void flushPending(OutputStream outputStream, int pendingCount, int pendingSize, long pendingTimecode)
	{
		int pendingFragmentCount = pendingFragments.size();
		if (pendingFragmentCount > 0)
		{
			int pLen = RTPHEADERSIZE + 2 + 2*pendingCount + pendingSize;
			byte[] packetBuffer = new byte[pLen];
			addPendingBlock(new PendingBlock(packetBuffer, pLen, pendingTimecode));
			
			int dataOffset = RTPHEADERSIZE;

			// record the AU header len
			BufferUtils.intToByteArray(pendingCount*2*8, packetBuffer, dataOffset, 2);
			dataOffset += 2;

			for(int i=0;i<pendingFragmentCount;i++)
			{
				// add an AU header
				BufferUtils.intToByteArray(pendingFragments.get(i).getLen()<<3, packetBuffer, dataOffset, 2);
				dataOffset += 2;
			}
			for(int i=0;i<pendingFragmentCount;i++)
			{
				RTPPacketFragment fragment = pendingFragments.get(i);
				// add the fragment
				System.arraycopy(fragment.getBuffer(), fragment.getOffset(), packetBuffer, dataOffset, fragment.getLen());
				dataOffset += fragment.getLen();
			}
			pendingFragments.clear();
		}
	}
	
	@Override
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack)
	{
		int packetsSent = 0;
		// With nothing queued, nothing is sent.
		if (pendingCount > 0)
		{
			flushPending(outputStream, pendingCount, pendingSize, pendingTimecode);
			packetsSent += writePendingBlocks(outputStream, rtpTrack, sdpTypeId);
			pendingCount = 0;
			pendingSize = 0;
			pendingTimecode = -1;
		}
		return packetsSent;
	}

	/**
	 * Resets channels and takes the given timescale, then decodes the codec config that follows
	 * the two FLV bytes. The config sets the rate only when the given timescale is not positive,
	 * and it sets the channels. A positive timescale here also stops handleAMFPacket from reading
	 * the config later.
	 */
	@Override
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket dataPacket, AMFPacket audioCodecBytes, int index, int timescale)
	{
		StringBuffer sdpStr = new StringBuffer();
		
        channels = 0;
        this.timescale = timescale;
		AACFrame aacFrame = null;
		
		try
		{
			byte[] cbytes = new byte[1];
			
			if (audioCodecBytes != null)
			{
				if (audioCodecBytes.getSize()>=4){
					cbytes = new byte[audioCodecBytes.getSize()-2];
					System.arraycopy(audioCodecBytes.getData(), 2, cbytes, 0, cbytes.length);
					
					aacFrame = AACUtils.decodeAACCodecConfig(cbytes,0);
					if (aacFrame != null)
					{
						if (this.timescale <= 0)
			                this.timescale = aacFrame.getSampleRate();
			            this.channels = aacFrame.getChannels();
					}
				}
			}

			sdpStr.append("a=rtpmap:"+sdpTypeId+" mpeg4-generic/"+this.timescale+"/"+this.channels+"\r\n");
			// sizelength 13 and indexlength 3 match the 16-bit AU headers built as size<<3.
			sdpStr.append("a=fmtp:"+sdpTypeId+" profile-level-id=1;mode=AAC-hbr;sizelength=13;indexlength=3;indexdeltalength=3;config="+BufferUtils.encodeHexString(cbytes)+"\r\n");

		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error("RTPPacketizerMPEG4AAC.handleAMFPacket: "+e.toString());
		}
		
        RTPDescribeInfo rdi = new RTPDescribeInfo();
        rdi.setSDPStr(sdpStr.toString());
        rdi.setTimescale(this.timescale);
        rdi.setChannels(this.channels);
        rdi.setSDPTypeId(sdpTypeId);

        return rdi;
	}

	public int getMaxAudioGroupSize()
	{
		return maxAudioGroupSize;
	}

	/**
	 * The group is flushed once pendingCount reaches this value, so 1 sends every frame alone.
	 */
	public void setMaxAudioGroupSize(int maxAudioGroupSize)
	{
		this.maxAudioGroupSize = maxAudioGroupSize;
	}

}
