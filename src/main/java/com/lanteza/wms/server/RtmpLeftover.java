package com.lanteza.wms.server;

/**
 * Bytes of a stream read but not yet used: a buffer, an offset and a length.
 */
public class RtmpLeftover
{
	/**
	 * The unread bytes run from buffer[offset] to buffer[offset+len-1].
	 */
	public byte[] buffer = null;
	public int offset = 0;
	public int len = 0;
}
