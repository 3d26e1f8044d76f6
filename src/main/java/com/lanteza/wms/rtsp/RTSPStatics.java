/*
 * Writes a code and reason phrase into a request status; the one-argument form takes the phrase
 * HTTPUtils gives for the code.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.rtp.model.RTPRequestStatus;

/**
 * RTSP status helpers.
 */
public class RTSPStatics
{
	public static void setStatus(RTPRequestStatus status, int code)
	{
		setStatus(status, code, HTTPUtils.statusCodeToStr(code));
	}

	public static void setStatus(RTPRequestStatus status, int code, String message)
	{
		status.setResponseCode(code);
		status.setResponseMessage(message);
	}
}
