/*
 * Wraps either a single packet or a group of child holders; addHolder builds a group, taking the
 * packet, timecode and metadata packet from the first child and stretching the duration to each
 * later child's timecode. Data length and packet count grow only with children that are not codec
 * config, and getFirstPacket and getLastPacket walk nested groups down to a single-packet holder.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

import java.util.ArrayList;
import java.util.List;

public class DvrPacketHolder
{
	private AMFPacket packet = null;
	private AMFPacket metaDataPacket = null;
	
	/**
	 * Non-null only once addHolder has run, and then never empty, which isGroup and the static
	 * packet getters rely on.
	 */
	private List<DvrPacketHolder> holders = null;
	
	private long packetTimecode = 0;
	private long realTime = 0;
	private int duration = 0;
	private int codec = 0;
	private int type = 0;
	
	private boolean isCodecConfig = false;
	private boolean isKey = false;
	
	/**
	 * Counted only by addHolder, so a holder built around a single packet reports 0.
	 */
	private int packetCount = 0;
	private int dataLen = 0;
	
	private IMediaCodecInfo codecInfo = null;
	
	public DvrPacketHolder()
	{
		
	}
	
	/**
	 * The packet's own timecode is used as the starting duration. packetTimecode is kept
	 * separately.
	 */
	public DvrPacketHolder(AMFPacket packet, long packetTimecode)
	{
		this.packet = packet;
		this.packetTimecode = packetTimecode;
		
		if(packet != null)
		{
			dataLen += extractDataSize(packet);
			duration = (int) packet.getTimecode();
		}
	}
	
	public DvrPacketHolder(AMFPacket packet, int type, int codec, boolean isCodecConfig, long packetTimecode)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.isCodecConfig = isCodecConfig;
		this.packetTimecode = packetTimecode;
		
		// Codec-config packets add no data length and leave the duration at 0.
		if(packet !=null && !isCodecConfig)
		{
			dataLen += extractDataSize(packet);
			duration = (int) packet.getTimecode();
		}
	}
	
	private int extractDataSize(AMFPacket packet)
	{
		int dlen = packet.getSize();
		
		// AAC audio packets are counted 5 bytes larger
		if (packet.getType() == 8 && FLVUtils.getAudioCodec(packet) == 10)
			dlen = dlen + 5;
		
		return dlen;
	}
	
	public AMFPacket getPacket()
	{
		return packet;
	}
	
	public void setPacketTimecode(long timecode)
	{
		packetTimecode = timecode;
	}
	
	public long getPacketTimecode()
	{
		return packetTimecode;
	}

	public void setRealTimecode(long realTimecode)
	{
		realTime = realTimecode;
	}
	
	public long getRealTimecode()
	{
		return realTime;
	}
	
	public void addHolder(DvrPacketHolder holder)
	{
		if(holders == null)
			holders = new ArrayList<DvrPacketHolder>();
		
		holders.add(holder);
		
		// Codec-config children are stored but add to neither the count nor the data length.
		if(!holder.isCodecConfig())
		{
			packetCount++;
			dataLen += extractDataSize(holder.getPacket());
		}
		
		// For example children at timecodes 800, 900 and 1000 set packetTimecode to 800 and end
		// with a duration of 200; each later child overwrites the duration, even with a smaller
		// value.
		if(holders.size() == 1)
		{
			/* first holder ties the group to its packet
			 * and timecode
			 */
			packet = holder.packet;
			packetTimecode = holder.packetTimecode;
			
			metaDataPacket = holder.metaDataPacket;
		}
		else if(holders.size() > 1)
		{
			/* duration spans from the first holder's timecode
			 * to the latest one
			 */
			duration = (int) (holder.packetTimecode - packetTimecode);
		}
	}
	
	public boolean isGroup()
	{
		return holders != null;
	}
	
	public List<DvrPacketHolder> getHolders()
	{
		return holders;
	}
	
	public int getPacketCount()
	{
		return packetCount;
	}
	
	public int getCodec()
	{
		return codec;
	}
	
	public void setCodec(int codec)
	{
		this.codec = codec;
	}
	
	public int getType()
	{
		return type;
	}
	
	public void setType(int type)
	{
		this.type = type;
	}
	
	public boolean isCodecConfig()
	{
		return isCodecConfig;
	}
	
	public void setCodecConfig(boolean isCodecConfig)
	{
		this.isCodecConfig = isCodecConfig;
	}
	
	public boolean isKey()
	{
		return isKey;
	}
	
	public void setKey(boolean isKey)
	{
		this.isKey = isKey;
	}
	
	public int getDuration()
	{
		return duration;
	}
	
	public int getDataLen()
	{
		return dataLen;
	}
	
	public void setDataLen(int dataLen)
	{
		this.dataLen = dataLen;
	}

	public IMediaCodecInfo getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(IMediaCodecInfo codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	public AMFPacket getMetaDataPacket()
	{
		return metaDataPacket;
	}

	public void setMetaDataPacket(AMFPacket metaDataPacket)
	{
		this.metaDataPacket = metaDataPacket;
	}

	public static AMFPacket getLastPacket(DvrPacketHolder holder)
	{
		if(holder.isGroup())
		{
			List<DvrPacketHolder> subList = holder.getHolders();
			
			// Follows the last child down through nested groups until a single-packet holder is
			// reached.
			return getLastPacket(subList.get(subList.size()-1));
		}
		
		return holder.getPacket();
	}
	
	public static AMFPacket getFirstPacket(DvrPacketHolder holder)
	{
		if(holder.isGroup())
		{
			return getFirstPacket(holder.getHolders().get(0));
		}
		
		return holder.getPacket();
	}
	
	public String toString()
	{
		String def = isKey ? "KEY, " : "";
		String codecInfo = String.format("(%s %s)", def, isCodecConfig ? "isCodec" : "");
		// Any type other than 8 or 9 is labelled D.
		String tstr = type == 8 ? "A" : (type == 9 ? "V" : "D");
		
		return String.format("[DvrPacketHolder %s rt=%d pt=%d dur=%d %s codec=%d numPackets=%d dataLen=%d pkt=%s]", tstr, realTime, this.packetTimecode, duration, codecInfo, codec, packetCount, dataLen, packet);
	}
}
