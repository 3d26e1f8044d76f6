package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.application.WMSProperties;

public class LiveStreamPacketizerItem
{
	private WMSProperties properties = new WMSProperties();
	private boolean repeater = false;

	public WMSProperties getProperties()
	{
		return properties;
	}

	public boolean isRepeater()
	{
		return repeater;
	}
}
