/*
 * A string-keyed map of configuration values with typed readers that fall back to a default when a
 * key is missing or cannot be read.
 */
package com.lanteza.wms.application;

import java.util.HashMap;

/**
 * Configuration property bag. Values keep the type they were set with; the typed getters also
 * accept their value written as a string.
 */
public class WMSProperties extends HashMap<String, Object>
{
	private static final long serialVersionUID = 1L;

	/**
	 * Storing a null value is allowed, and the getters then treat that key like a missing one.
	 */
	public void setProperty(String name, Object value)
	{
		put(name, value);
	}

	public String getPropertyStr(String name)
	{
		return getPropertyStr(name, null);
	}

	public String getPropertyStr(String name, String defaultValue)
	{
		Object value = get(name);
		return value == null ? defaultValue : value.toString();
	}

	public int getPropertyInt(String name, int defaultValue)
	{
		Object value = get(name);
		// A Number is narrowed with intValue, so 2.9 gives 2 and a Long beyond int range wraps
		// around; a string is trimmed and parsed, so " 42 " gives 42 while "4x" or "2.9" gives the
		// default.
		if (value instanceof Number)
			return ((Number)value).intValue();
		try
		{
			return value == null ? defaultValue : Integer.parseInt(value.toString().trim());
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	public boolean getPropertyBoolean(String name, boolean defaultValue)
	{
		Object value = get(name);
		if (value instanceof Boolean)
			return ((Boolean)value).booleanValue();
		// Boolean.parseBoolean ignores case and returns false for anything but "true", so a value
		// of "yes" gives false rather than the default.
		return value == null ? defaultValue : Boolean.parseBoolean(value.toString().trim());
	}
}
