/*
 * Gathers fragments in the order they are added; getFragments returns the backing list itself, so
 * changes made through it alter this object.
 */
package com.lanteza.wms.rtp.depacketizer;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of packet fragments.
 */
public class RTPPacketFragmentList
{
	private List<RTPPacketFragment> fragments = new ArrayList<RTPPacketFragment>();

	public void addPacketFragment(RTPPacketFragment fragment)
	{
		fragments.add(fragment);
	}

	public List<RTPPacketFragment> getFragments()
	{
		return fragments;
	}
}
