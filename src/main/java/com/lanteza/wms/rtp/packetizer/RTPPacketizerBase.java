/*
 * Shared base for RTP packetizers. Subclasses queue finished packets as PendingBlocks, each buffer
 * holding its payload after room for the 12-byte RTP header at offset 0. writePendingBlocks stamps
 * the headers and sends the buffers through the track in queue order. The class keeps a running
 * sequence number, counts the packets and bytes sent, and derives the RTCP octet count from them.
 * init must run first, because it obtains rtcpSender from the factory.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public abstract class RTPPacketizerBase implements IRTPPacketizer
{
	public static final int RTPHEADERSIZE = 12;
	public static final int UDPOVERHEAD = 28;	// IP+UDP header size
	
	protected List<PendingBlock> pendingBlocks = new ArrayList<PendingBlock>();
	/**
	 * Number of packets sent since the last reset; headers carry its value in two bytes.
	 */
	protected long sequence = 0;
	protected IRTPPacketizerRTCPSender rtcpSender = null;
	
	/**
	 * Atomic so the getters can read the counters while a send loop updates them.
	 */
	protected AtomicLong packetCount = new AtomicLong();
	protected AtomicLong byteCount = new AtomicLong();

	protected boolean isRTPWrapped = false;
	
	protected String baseType = "ukn";
	protected int sdpTypeId = 0;
	
	protected class PendingBlock
	{
		/**
		 * Whole packet including header space; size is the byte count sent.
		 */
		byte[] block = null;
		int size = 0;
		long timecode = 0;
		
		public PendingBlock(byte[] block, int size, long timecode)
		{
			this.block = block;
			this.size = size;
			this.timecode = timecode;
		}
	}
	
	public void init(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		rtcpSender = RTPPacketizerRTCPSenderFactory.getInstance(appInstance, rtpSession, this);
	}
	
	protected void addPendingBlock(PendingBlock block)
	{
		pendingBlocks.add(block);
	}
	
	/**
	 * Byte 0 (0x80) is RTP version 2 with no padding, no extension and no CSRCs. Byte 1 is the
	 * payload type plus 0x80 for the marker, so type 96 with the marker set gives 0xE0.
	 */
	protected void fillHeader(byte[] rtpHeader, boolean endMarker, long seqNumb, long timecode, long ssrc, int payloadType)
	{
		// first octet of common header data
		rtpHeader[0] = (byte)0x80; // kETP_CommonHeader + kETP_PadFalse + kETP_ExtFalse + kETP_CCZero;
		
		// second octet header data
		rtpHeader[1] = (byte)(payloadType + (endMarker ? 0x80 : 0x00));  // mark if last packet for this packet time.
		
		// following header data
		BufferUtils.longToByteArray(seqNumb, rtpHeader, 2, 2);
		// The timestamp fills bytes 4 to 7 and the SSRC fills bytes 8 to 11, completing the
		// 12-byte header.
		BufferUtils.longToByteArray(timecode, rtpHeader, 4, 4);
		BufferUtils.longToByteArray(ssrc, rtpHeader, 8, 4);
	}

	public long getPacketCount()
	{
		return packetCount.get();
	}
	
	public long getByteCount()
	{
		return byteCount.get();
	}
	
	public long getRTCPOctetCount()
	{
		// Payload octets only: for example, 10 packets totalling 15000 bytes give 15000 - 10*12 =
		// 14880.
		return byteCount.get() - packetCount.get() * RTPHEADERSIZE; 
	}
	
	protected int writePendingBlocks(OutputStream os, RTPTrack track, int payloadType)
	{
		int sentSize = 0;
		int pendingSize  = pendingBlocks.size();
		long ssrc = track.getSSRC();
		
		if (pendingSize > 0)
		{
			for (int i = 0; i < pendingSize; i++)
			{
				PendingBlock pb = pendingBlocks.get(i);
				// Pre-incremented, so the first packet after resetSequence carries sequence 1.
				sequence++;
				// Only the last block of this batch gets the marker bit.
				fillHeader(pb.block, (i == (pendingSize - 1)), sequence, pb.timecode, ssrc, payloadType);
				track.sendRTPMessage(os, pb.block, 0, pb.size);
				sentSize += pb.size;
				packetCount.incrementAndGet();
				byteCount.addAndGet(pb.size);
			}
			// Cleared only after the whole batch is sent, so blocks added by the caller are sent
			// exactly once.
			pendingBlocks.clear();
		}
		
		return sentSize;
	}
	
	public boolean isRTPWrapped()
	{
		return isRTPWrapped;
	}

	public void setRTPWrapped(boolean isRTPWrapped)
	{
		this.isRTPWrapped = isRTPWrapped;
	}
	
	public void resetSequence()
	{
		sequence = 0;
	}
	
	public int getNextSequence()
	{
		// Masked to 16 bits, so a sequence of 65535 gives 0 next.
		return (int)(0xffff & (sequence + 1));
	}
	
	public void extractStreamInfo(RTPTrack rtpTrack, AMFPacket amfPacket, AMFPacket amfPacketMetaData)
	{
		
	}
	
	public int getSDPTypeId()
	{
		return sdpTypeId;
	}
	
	public void setSDPTypeId(int sdpTypeId)
	{
		this.sdpTypeId = sdpTypeId;
	}
}
