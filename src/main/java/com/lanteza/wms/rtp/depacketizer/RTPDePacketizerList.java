/*
 * Keeps depacketizer items keyed by name, and each method locks on the list.
 */
package com.lanteza.wms.rtp.depacketizer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The configured depacketizers by name, in configuration order.
 */
public class RTPDePacketizerList
{
	/**
	 * A LinkedHashMap keeps insertion order; putting an existing name replaces its item but keeps
	 * its first position.
	 */
	private Map<String, RTPDePacketizerItem> items = new LinkedHashMap<String, RTPDePacketizerItem>();

	public synchronized boolean exists(String name)
	{
		return items.containsKey(name);
	}

	public synchronized RTPDePacketizerItem getDePacketizerItem(String name)
	{
		return name == null ? null : items.get(name);
	}

	public synchronized void put(String name, RTPDePacketizerItem item)
	{
		items.put(name, item);
	}

	public synchronized List<RTPDePacketizerItem> getItems()
	{
		// Returns a copy, so callers can iterate without the lock while others put.
		return new ArrayList<RTPDePacketizerItem>(items.values());
	}
}
