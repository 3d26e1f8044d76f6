package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.BufferUtils;

/**
 * Smooth-style fragments.
 */
public class SmoothStreamingFragmentWriter
{
	/**
	 * The usertype of the fragment time box (tfxd) in a traf: version 1 holds the fragment's
	 * absolute start time and its duration as 64-bit values in 100 ns units.
	 */
	public static final byte[] DURATION_GUID_BYTES = BufferUtils.decodeHexString("6d1d9b0542d544e680e2141daff757b2");
}
