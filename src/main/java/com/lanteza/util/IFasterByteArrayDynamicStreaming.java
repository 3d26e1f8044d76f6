package com.lanteza.util;

import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * Supplies two lists of MINA buffers, returned by getBeforeBlocks and getAfterBlocks.
 */
public interface IFasterByteArrayDynamicStreaming
{
	public List<ByteBuffer> getBeforeBlocks();

	public List<ByteBuffer> getAfterBlocks();
}
