package com.lanteza.wms.rtp.model;

/**
 * The outcome of an RTSP or RTP operation: a response code (200 OK until something fails) and
 * its message.
 */
public class RTPRequestStatus
{
	private int responseCode = 200;
	private String responseMessage = "OK";

	/**
	 * Any 2xx code counts as good, not only 200.
	 */
	public boolean isGood()
	{
		return responseCode >= 200 && responseCode < 300;
	}

	public int getResponseCode()
	{
		return responseCode;
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}

	public String getResponseMessage()
	{
		return responseMessage;
	}

	public void setResponseMessage(String responseMessage)
	{
		this.responseMessage = responseMessage;
	}
}
