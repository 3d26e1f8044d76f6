package com.lanteza.wms.parsers.atom;

/**
 * One sample of a trun box: duration, size and composition time offset (ctts), in the track's
 * timescale.
 */
public class TrunDataRecord
{
	/**
	 * Each field stays 0 when the trun flags leave it out.
	 */
	public int duration = 0;
	public int size = 0;
	public int ctts = 0;
}
