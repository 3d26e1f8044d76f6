package com.lanteza.wms.rtp.model;

import com.lanteza.util.NetworkUtils;

/**
 * Where an RTP push goes: one host with a stream port (MPEG-TS), or audio and video hosts and
 * ports; multicast when the host is a multicast group.
 */
public class RTPDestination
{
	private String host = null;
	private String audioHost = null;
	private String videoHost = null;
	private int streamPort = -1;
	private int audioPort = -1;
	private int videoPort = -1;
	private int ttl = 63;
	private boolean isRTPWrapped = true;

	public String getHost()
	{
		return host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	public String getAudioHost()
	{
		// Without its own host, audio goes to the main host; getVideoHost does the same for video.
		return audioHost == null ? host : audioHost;
	}

	public String getVideoHost()
	{
		return videoHost == null ? host : videoHost;
	}

	/**
	 * The SDP address type of the host: IP6 for an IPv6 address, else IP4.
	 */
	public String getHostType()
	{
		// Any colon marks an IPv6 literal, for example "::1".
		return host != null && host.indexOf(":") >= 0 ? "IP6" : "IP4";
	}

	public int getStreamPort()
	{
		return streamPort;
	}

	public void setStreamPort(int streamPort)
	{
		this.streamPort = streamPort;
	}

	public int getAudioPort()
	{
		return audioPort;
	}

	public void setAudioPort(int audioPort)
	{
		this.audioPort = audioPort;
	}

	public int getVideoPort()
	{
		return videoPort;
	}

	public void setVideoPort(int videoPort)
	{
		this.videoPort = videoPort;
	}

	public int getTTL()
	{
		return ttl;
	}

	public boolean isMulticast()
	{
		// Only the main host decides this, not the audio or video hosts.
		return host != null && NetworkUtils.isAddressMulticast(host);
	}

	/**
	 * One MPEG-TS stream to the stream port, rather than separate audio and video.
	 */
	public boolean isStream()
	{
		// The default -1 means separate audio and video ports.
		return streamPort > 0;
	}

	public boolean isRTPWrapped()
	{
		return isRTPWrapped;
	}

	public void setRTPWrapped(boolean isRTPWrapped)
	{
		this.isRTPWrapped = isRTPWrapped;
	}
}
