/*
 * Holds one depacketizer entry as configured: identity strings, a property set and the live
 * instance used to test tracks.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.application.WMSProperties;

/**
 * A configured depacketizer: its name (the SDP encoding name it serves), class, description,
 * properties and the instance that answers canHandle.
 */
public class RTPDePacketizerItem
{
	private String name = null;
	private String className = null;
	private String description = null;
	/**
	 * Starts empty and is never replaced; getProperties returns this same object, so callers fill
	 * it in place.
	 */
	private WMSProperties properties = new WMSProperties();
	/**
	 * Stays null until setInstance is called; RTPContext.getDePacketizerName skips items that have
	 * no instance.
	 */
	private IRTPDePacketizer instance = null;

	public RTPDePacketizerItem(String name, String className)
	{
		this.name = name;
		this.className = className;
	}

	public String getName()
	{
		return name;
	}

	public String getClassName()
	{
		return className;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public IRTPDePacketizer getInstance()
	{
		return instance;
	}

	public void setInstance(IRTPDePacketizer instance)
	{
		this.instance = instance;
	}

	public String toString()
	{
		return "RTPDePacketizerItem[name:"+name+" class:"+className+" description:"+description+" properties:"+properties+"]";
	}
}
