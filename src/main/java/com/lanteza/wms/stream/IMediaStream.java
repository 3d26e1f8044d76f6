package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;

import java.util.List;

/**
 * A live stream of an application instance. A publisher writes a packet with setXTC, setXSize,
 * startXPacket and addXData until the size is reached; players read getPlayPackets().
 */
public interface IMediaStream
{
	public String getName();

	public String getContextStr();

	public IApplicationInstance getAppInstance();

	public WMSProperties getProperties();

	public IOPerformanceCounter getMediaIOPerformance();

	public void setPublishAudioCodecId(int codecId);

	public void setPublishVideoCodecId(int codecId);

	/**
	 * With isAbsolute false, timecode is added to the last finished packet's timecode.
	 */
	public void setAudioTC(long timecode, boolean isAbsolute);

	/**
	 * The byte count at which the packet is complete; set it before startAudioPacket, which sizes
	 * the buffer from it.
	 */
	public void setAudioSize(int size);

	/**
	 * Drops any partly written audio packet and begins a new one.
	 */
	public void startAudioPacket();

	public void addAudioData(byte[] buf, int offset, int len);

	public void setVideoTC(long timecode, boolean isAbsolute);

	public void setVideoSize(int size);

	public void startVideoPacket();

	public void addVideoData(byte[] buf, int offset, int len);

	/**
	 * The recent packets in sequence order.
	 */
	public List<AMFPacket> getPlayPackets();

	/**
	 * The latest audio codec config packet, or null.
	 */
	public AMFPacket getAudioCodecConfigPacket(long timecode);

	/**
	 * The latest video codec config packet, or null.
	 */
	public AMFPacket getVideoCodecConfigPacket();
}
