package com.lanteza.wms.request;

/**
 * RTMP stream cipher applied to outgoing bytes, in place or into another array.
 */
public interface IRTMPEncrypt
{
	/**
	 * Replaces len bytes of buf from off with their encrypted form.
	 */
	public void encrypt(byte[] buf, int off, int len);

	/**
	 * Reads len bytes of src from srcOff and writes the result into dest from destOff.
	 */
	public void encrypt(byte[] src, int srcOff, byte[] dest, int destOff, int len);
}
