/*
 * Holds one outgoing RTSP request and renders it as wire text. The text has the request line, a
 * CSeq line, each header in the order it was first added, and a blank line. Handlers appear to
 * mark the request through flag fields such as the track id, auth-response and handled flags.
 * Clone gives a copy whose header map can change without touching the original.
 */
package com.lanteza.wms.mediacaster.rtp;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An RTSP request the pull worker sends: "command target protocol", CSeq and headers.
 */
public class RTPSessionDescriptionDataProviderBasicRTSPRequest implements Cloneable
{
	private String command = null;
	private String target = null;
	/**
	 * Goes into the request line unless setProtocol replaces it.
	 */
	private String protocol = "RTSP/1.0";
	private int cseq = 0;
	private String trackId = null;
	private boolean isAuthResponse = false;
	private boolean isHandled = false;
	/**
	 * A LinkedHashMap keeps the order in which headers were first added; replacing a value keeps
	 * that header's place.
	 */
	private Map<String, String> headers = new LinkedHashMap<String, String>();

	public String getCommand()
	{
		return command;
	}

	public void setCommand(String command)
	{
		this.command = command;
	}

	public String getTarget()
	{
		return target;
	}

	public void setTarget(String target)
	{
		this.target = target;
	}

	public String getProtocol()
	{
		return protocol;
	}

	public void setProtocol(String protocol)
	{
		this.protocol = protocol;
	}

	public void setCSeq(int cseq)
	{
		this.cseq = cseq;
	}

	public String getTrackId()
	{
		return trackId;
	}

	public void setTrackId(String trackId)
	{
		this.trackId = trackId;
	}

	public boolean isAuthResponse()
	{
		return isAuthResponse;
	}

	public void setAuthResponse(boolean isAuthResponse)
	{
		this.isAuthResponse = isAuthResponse;
	}

	public boolean isHandled()
	{
		return isHandled;
	}

	public void setHandled(boolean isHandled)
	{
		this.isHandled = isHandled;
	}

	/**
	 * Sets a header; a header of the same name is replaced.
	 */
	public void addHeader(String name, String value)
	{
		headers.put(name, value);
	}

	public byte[] getMessage()
	{
		// toString builds the text with \n line ends, and each one becomes the \r\n that RTSP
		// needs. getBytes uses the platform's default charset.
		return toString().replace("\n", "\r\n").getBytes();
	}

	public RTPSessionDescriptionDataProviderBasicRTSPRequest clone()
	{
		try
		{
			RTPSessionDescriptionDataProviderBasicRTSPRequest req = (RTPSessionDescriptionDataProviderBasicRTSPRequest)super.clone();
			// super.clone shares the map reference, so the headers are copied. The other fields
			// are strings or primitives and can be shared.
			req.headers = new LinkedHashMap<String, String>(headers);
			return req;
		}
		catch (CloneNotSupportedException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public String toString()
	{
		StringBuffer message = new StringBuffer();
		// For example, command OPTIONS, target * and CSeq 2 with no headers give "OPTIONS *
		// RTSP/1.0\nCSeq: 2\n\n". A null command or target prints as the text null.
		message.append(command+" "+target+" "+protocol+"\n");
		message.append("CSeq: "+cseq+"\n");
		for (Map.Entry<String, String> header : headers.entrySet())
			message.append(header.getKey()+": "+header.getValue()+"\n");
		// The empty line ends the header block.
		message.append("\n");
		return message.toString();
	}
}
