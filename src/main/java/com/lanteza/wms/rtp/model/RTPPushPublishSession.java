package com.lanteza.wms.rtp.model;

/**
 * A stream pushed out over RTP by RTPUtils.startRTPPull: its session and the SDP that describes
 * it.
 */
public class RTPPushPublishSession
{
	private RTPSession rtpSession = null;
	/**
	 * Null until set, like the session.
	 */
	private String sdpData = null;

	public RTPSession getRTPSession()
	{
		return rtpSession;
	}

	public void setRTPSession(RTPSession rtpSession)
	{
		this.rtpSession = rtpSession;
	}

	public String getSDPData()
	{
		return sdpData;
	}

	public void setSDPData(String sdpData)
	{
		this.sdpData = sdpData;
	}
}
