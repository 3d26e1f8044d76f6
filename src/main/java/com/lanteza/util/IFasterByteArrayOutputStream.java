package com.lanteza.util;

import java.io.OutputStream;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * An OutputStream whose written bytes can be read back as one array, one MINA buffer, or a list of
 * buffers.
 */
public abstract class IFasterByteArrayOutputStream extends OutputStream
{
	public abstract void write(byte[] buffer, int offset, int length);

	public abstract int size();

	public abstract void reset();

	public abstract byte[] toByteArray();

	public abstract ByteBuffer toByteBuffer();

	public abstract List<ByteBuffer> getBuffers();
}
