/*
 * Adapts the shared response type for RTSP: the constructor switches its protocol to RTSP/1.0 and
 * sets minimal headers, and the reason phrase is kept in this class.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.wms.server.RtmpResponseMessage;

/**
 * An RTSP response: RTSP/1.0, 200 OK unless set otherwise, with CSeq and Session headers.
 */
public class RTSPResponseMessage extends RtmpResponseMessage
{
	private String responseMessage = "OK";

	public RTSPResponseMessage()
	{
		super("");
		setProtocolStr("RTSP/1.0");
		initHeadersMinimal();
	}

	public String getResponseMessage()
	{
		return responseMessage;
	}

	public void setResponseMessage(String responseMessage)
	{
		this.responseMessage = responseMessage;
	}

	public void setCSeq(int cseq)
	{
		setHeader("CSeq", String.valueOf(cseq));
	}

	public void setSession(String sessionId)
	{
		// Without an id no Session header is set.
		if (sessionId != null)
			setHeader("Session", sessionId);
	}
}
