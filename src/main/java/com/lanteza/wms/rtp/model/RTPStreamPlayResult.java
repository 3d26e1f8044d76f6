package com.lanteza.wms.rtp.model;

/**
 * What play or record applied: the range and the RTP-Info header value.
 */
public class RTPStreamPlayResult
{
	private String rtpInfo = null;
	private double rangeStart = -1;
	private double rangeStop = -1;

	/**
	 * Holds the values as given; nothing is checked or derived here.
	 */
	public RTPStreamPlayResult(String rtpInfo, double rangeStart, double rangeStop)
	{
		this.rtpInfo = rtpInfo;
		this.rangeStart = rangeStart;
		this.rangeStop = rangeStop;
	}

	public String getRTPInfo()
	{
		return rtpInfo;
	}

	public double getRangeStart()
	{
		return rangeStart;
	}

	public double getRangeStop()
	{
		return rangeStop;
	}
}
