/*
 * Defines the lifecycle of a live stream packetizer. It is initialized with stream and packetizer
 * names, an application instance and a configuration item, receives start, reset and packet calls
 * from the source stream, is touched to record activity and is shut down when done. Flags choose
 * which audio, video and data packets it handles.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamPacketizer
{
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem);

	public void shutdown();

	public boolean isActive();

	public WMSProperties getProperties();

	public long getRepeaterLastSequence();

	public int getLiveStreamPacketizerId();
	public void setLiveStreamPacketizerId(int id);
	
	/**
	 * In LiveStreamPacketizerBase, handlePacket, startStream and resetStream queue events that are
	 * run later on a pool thread.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket);

	public void startStream(IMediaStream stream);

	public void resetStream(IMediaStream stream);

	/**
	 * LiveStreamPacketizerBase stores this time as the last stream update that its timeout check
	 * measures from.
	 */
	public void touch(long lastUpdate);
	
	public boolean isRepeaterEdge();
	
	public void setRepeaterEdge(boolean isRepeaterEdge);
	
	public boolean isPacketizeAudio();

	public void setPacketizeAudio(boolean packetizeAudio);

	public boolean isPacketizeVideo();

	public void setPacketizeVideo(boolean packetizeVideo);
	
	public boolean isPacketizeData();

	public void setPacketizeData(boolean packetizeData);
	
	public IMediaStream getStartStream();
	
	public IApplicationInstance getApplicationInstance();
	

}
