/*
 * Holds a DVR store's name, class name and properties; the properties start empty and are filled
 * through the returned object.
 */
package com.lanteza.wms.dvr.model;

import com.lanteza.wms.application.WMSProperties;

/**
 * The configuration of a DVR store: its name, class and properties.
 */
public class DvrStoreItem
{
	private String name = null;
	private String className = null;
	private WMSProperties properties = new WMSProperties();

	public DvrStoreItem(String name, String className)
	{
		this.name = name;
		this.className = className;
	}

	public String getClassName()
	{
		return className;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public String toString()
	{
		return "[DvrStoreItem "+name+" "+className+" "+properties+"]";
	}
}
