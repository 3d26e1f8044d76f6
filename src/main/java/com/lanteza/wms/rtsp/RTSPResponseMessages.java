package com.lanteza.wms.rtsp;

import java.util.ArrayList;
import java.util.List;

/**
 * The responses to one request, and whether the connection closes after them.
 */
public class RTSPResponseMessages
{
	private List<RTSPResponseMessage> messages = new ArrayList<RTSPResponseMessage>();
	/**
	 * When set, the connection closes after these responses are written, and RTSPRequestAdapter
	 * stops reading.
	 */
	private boolean isDidClose = false;

	public void addMessage(RTSPResponseMessage message)
	{
		messages.add(message);
	}

	public List<RTSPResponseMessage> getMessages()
	{
		// Returns the list itself, so adding to it changes what is written.
		return messages;
	}

	public boolean isDidClose()
	{
		return isDidClose;
	}

	public void setIsDidClose(boolean isDidClose)
	{
		this.isDidClose = isDidClose;
	}
}
