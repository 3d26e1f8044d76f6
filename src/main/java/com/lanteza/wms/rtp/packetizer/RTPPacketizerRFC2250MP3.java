/*
 * Sends MP3 audio as RTP, putting a 4-byte audio header before each payload, and builds the SDP
 * rtpmap line for the track. The data after the FLV codec byte is cut into chunks of at most
 * maxPacketSize-4 bytes. Each chunk records its byte offset in the frame and is queued as a
 * pending block, and all of a frame's chunks are written together. Nothing is held between calls.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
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

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class RTPPacketizerRFC2250MP3 extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	protected int maxPacketSize = 1360;
	protected List<RTPPacketFragment> pendingFragments = new ArrayList<RTPPacketFragment>();
	
    /**
     * Set only by getDescribeInfo; handleAMFPacket uses the track's timescale instead.
     */
    protected int timescale = -1;
    protected int channels = -1;

	/**
	 * Uses the same licensing check as the AAC packetizer, and a failure inside it also becomes
	 * LicensingException.
	 */
	public RTPPacketizerRFC2250MP3() throws LicensingException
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
		sdpTypeId = RTPTrack.RTPMAPTYPE_MP3;
	}

	@Override
	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long timecode)
	{
		int packetsSent = rtcpSender.sendRTCP(outputStream, this, stream, rtpTrack, amfPacket, timecode);
		
		try
		{
			if (amfPacket.getSize() < 2)
				return packetsSent;

			int codecInfo = amfPacket.getFirstByte();
			int audioCodec = FLVUtils.getAudioCodec(codecInfo);
			// only MP3 audio is packetized here
			if (audioCodec != 2)
			{
				return packetsSent;
			}

			byte[] data = amfPacket.getData();
			int offset = 1;			// skip codec byte
			int len = amfPacket.getSize()-offset;

			// With 1360 this is 1356, so a 3000-byte frame gives chunks of 1356, 1356 and 288 at
			// offsets 0, 1356 and 2712.
			int fragmentSize = maxPacketSize-4;

			int fragOffset = 0;
			int trackTimescale = rtpTrack.getTimescale();
			do
			{
				int fragLen = fragmentSize;
				if ((fragOffset + fragLen) > len)
					fragLen = len-fragOffset;
				
				// 12 byte RTP header, 4 byte MPEG audio header
				int packetSize = fragLen+16;
				byte[] packetBuffer = new byte[packetSize];
				// Every chunk shares one timestamp, milliseconds times the track clock divided by
				// 1000: 2000 ms at 90000 gives 180000, multiplied in long before dividing.
				addPendingBlock(new PendingBlock(packetBuffer, packetSize, timecode*trackTimescale/1000));

				int dataOffset = RTPHEADERSIZE;
				
				// fragment offset
				BufferUtils.intToByteArray(fragOffset, packetBuffer, dataOffset + 2, 2);
				System.arraycopy(data, offset+fragOffset, packetBuffer, dataOffset + 4, fragLen);
				
				fragOffset += fragLen;
			} while (fragOffset < len);

			packetsSent += writePendingBlocks(outputStream, rtpTrack, sdpTypeId);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error("RTPPacketizerRFC2250MP3.handleAMFPacket: "+e.toString());
			e.printStackTrace();
		}
		return packetsSent;
	}

	@Override
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack)
	{
		// Nothing is ever queued between calls, so there is nothing to flush.
		return 0;
	}

	/**
	 * Reads the 4 bytes after dataPacket's codec byte as an MP3 frame header. If it syncs, it
	 * gives the rate (used only when the given timescale is not positive) and the channels: mode 3
	 * gives 1, and others give 2. With no packet or no sync, channels stays 0. A packet too short
	 * to copy from throws, and the rtpmap line is then left out.
	 */
	@Override
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket dataPacket, AMFPacket audioCodecBytes, int index, int timescale)
	{
		StringBuffer sdpStr = new StringBuffer();
		
        channels = 0;
        this.timescale = timescale;

		try
		{
			if (dataPacket != null)
			{
				byte[] data = dataPacket.getData();
				int offset = 1;
				int len = dataPacket.getSize()-offset;
				byte[] cbytes = new byte[4];
				System.arraycopy(data, offset, cbytes, 0, cbytes.length);
				MP3HeaderData mp3HeaderData = new MP3HeaderData();
				int mp3Header = MP3BufferedDecoder.syncHeader(MP3BufferedDecoder.INITIAL_SYNC, cbytes, mp3HeaderData);
				if (mp3Header != 0)
				{
					MP3BufferedDecoder.decodeHeader(mp3Header,MP3BufferedDecoder.INITIAL_SYNC,mp3HeaderData);
					
					if (this.timescale <= 0)
			            this.timescale = MP3BufferedDecoder.frequency(mp3HeaderData);
			        switch (mp3HeaderData.h_mode)
			        {
			    	case 0: this.channels = 2; break;
			    	case 1: this.channels = 2; break;
			    	case 2: this.channels = 2; break;
			    	case 3: this.channels = 1; break;
			        }
				}
			}

			sdpStr.append("a=rtpmap:"+sdpTypeId+" MPA/"+this.timescale+"/"+this.channels+"\r\n");

		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2250MP3.class).error("RTPPacketizerRFC2250MP3.handleAMFPacket: "+e.toString());
		}
		
        RTPDescribeInfo rdi = new RTPDescribeInfo();
        rdi.setSDPStr(sdpStr.toString());
        rdi.setTimescale(this.timescale);
        rdi.setChannels(this.channels);
        rdi.setSDPTypeId(sdpTypeId);

        return rdi;
	}
	

}
