package com.lanteza.wms.parsers.atom;

/**
 * The fragment time box: the fragment's start time in 100 ns units.
 */
public class UUIDDurationData
{
	/**
	 * Read from 4 bytes (box version 0) or 8 bytes (version 1).
	 */
	public long startTime = 0;
}
