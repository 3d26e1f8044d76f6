package com.lanteza.util;

public interface IFasterByteArrayWriteReference
{
	/**
	 * Writes len bytes of b starting at off. reference is a flag passed to the implementation.
	 */
	public void write(byte b[], int off, int len, boolean reference);
}
