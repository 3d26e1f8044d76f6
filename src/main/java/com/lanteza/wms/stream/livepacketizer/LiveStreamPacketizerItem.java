/*
 * The constructor fixes the name, class name and repeater flag. The properties object starts empty
 * and is filled through getProperties, since no setter replaces it.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.application.WMSProperties;

/**
 * A configured live stream packetizer: name, class, repeater flag and properties.
 */
public class LiveStreamPacketizerItem
{
	private String name = null;
	private String className = null;
	private boolean repeater = false;
	private WMSProperties properties = new WMSProperties();

	public LiveStreamPacketizerItem(String name, String className, boolean repeater)
	{
		this.name = name;
		this.className = className;
		this.repeater = repeater;
	}

	public String getName()
	{
		return name;
	}

	public String getClassName()
	{
		return className;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public boolean isRepeater()
	{
		return repeater;
	}
}
