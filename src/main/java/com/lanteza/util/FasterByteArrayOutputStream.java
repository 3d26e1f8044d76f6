package com.lanteza.util;

import com.lanteza.wms.request.IRTMPEncrypt;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * Collects written bytes in a list of blocks rather than one growing array. Caller arrays passed
 * with reference=true are kept by reference, not copied.
 */
public class FasterByteArrayOutputStream extends IFasterByteArrayOutputStream implements IFasterByteArrayWriteReference, IFasterByteArrayDynamicStreaming
{
	protected List<BufferHolder> buffers = new ArrayList<BufferHolder>();
	/**
	 * setBlockSize sets this and firstBlockSize to the same value.
	 */
	protected int blockSize = 4096 * 4;
	protected int firstBlockSize = 4000;

	/**
	 * Total bytes across all blocks, including referenced slices.
	 */
	protected int count = 0;
	protected ByteBuffer currBuffer = null;
	protected byte[] currBytes = null;
	/**
	 * Write position in currBuffer. Array writes do not move the buffer's own position, so it is
	 * copied back before any read or block switch.
	 */
	protected int currPos = 0;
	protected int currLimit = 0;
	
	private byte[] tmpWorkBuffer = new byte[3];
	private List<ByteBuffer> beforeBlocks = null;
	private List<ByteBuffer> afterBlocks = null;

	private boolean doLogCount = true;
	
	private void logCount()
	{
	}	
	
	/**
	 * An owned block's fill level is its position. For a referenced block, only offset and len
	 * mark the slice.
	 */
	class BufferHolder
	{
		ByteBuffer buffer = null;
		boolean reference = false;
		int offset = 0;
		int len = 0;
		
		public BufferHolder(ByteBuffer buffer)
		{
			this.buffer = buffer;
		}
		public BufferHolder(ByteBuffer buffer,boolean reference,int offset,int len)
		{
			this.buffer = buffer;
			this.reference = reference;
			this.offset = offset;
			this.len = len;
		}
	}
	
	/**
	 * Constructs a new, empty <code>FasterByteArrayOutputStream</code>.
	 */
	public FasterByteArrayOutputStream()
	{
		this(32 * 1024);
	}

	/**
	 * Constructs a new, empty <code>FasterByteArrayOutputStream</code>.
	 * 
	 * @param size
	 *            ignored; buffers are allocated on demand.
	 */
	public FasterByteArrayOutputStream(int size)
	{
	}

	private ByteBuffer addBuffer(boolean isFirstBuffer)
	{
		ByteBuffer buffer = ByteBuffer.allocate(isFirstBuffer?this.firstBlockSize:this.blockSize,false);
		buffers.add(new BufferHolder(buffer));
		return buffer;
	}

	/**
	 * Saves the fill level of the outgoing block before replacing it.
	 */
	private void nextBuffer(boolean isFirstBuffer)
	{
		if(currBuffer != null)
		{
			currBuffer.position(currPos);
		}
			
		currBuffer = addBuffer(isFirstBuffer);
		currBytes = null;
		try
		{
			// Falls back to ByteBuffer.put when the buffer has no accessible backing array.
			currBytes = currBuffer.array();
		}
		catch(Exception e)
		{}
		
		currPos = 0;
		currLimit = currBuffer.limit();
	}
	
	/**
	 * A block that received no bytes is removed and released, so no empty block stays between data
	 * blocks.
	 */
	private void closeCurrentBuffer()
	{
		if(currBuffer != null)
		{
			if(currPos > 0)
			{
				currBuffer.position(currPos);
			}
			else
			{
				BufferHolder bufh = buffers.remove(buffers.size()-1);
				ByteBuffer buffer = bufh.buffer;
				buffer.release();
			}

			currBuffer = null;
			currBytes = null;
			currPos = 0;
			currLimit = 0;
		}
	}
	
	public synchronized void write(byte b[], int off, int len, boolean reference)
	{
		if(!reference)
		{
			write(b, off, len);
			return;
		}

		// The open block is closed so the referenced slice stays in write order. The next plain
		// write then starts a new block of firstBlockSize.
		closeCurrentBuffer();
		ByteBuffer buffer = ByteBuffer.wrap(b,off,len);
		buffer.position(off+len);

		count += len;
		logCount();
		buffers.add(new BufferHolder(buffer,reference,off,len));
	}

	/*
	 * Writes the data and inserts a chunk header (one to three bytes) each time
	 * a chunk boundary of size chunkSize is crossed. Returns the number of bytes written.
	 */
	public synchronized int write(byte b[], int off, int len, int chunkpos, int chunkStreamId, int chunkSize)
	{
		if(currBuffer == null)
			nextBuffer(true);
		
		int bytesWritten = 0;
		int leftToWrite = len;
		
		int headerLen = 0;
		byte headerByte = 0;
		// Values from 0x40 up use a 2- or 3-byte header. For example, 0x50 gives C0 10, and 0x200
		// gives C1 C0 01 (low byte first).
		if(chunkStreamId >= 0x40)
		{
			chunkStreamId -= 0x40;
			if(chunkStreamId > 255)
			{
				headerLen = 3;
				tmpWorkBuffer[0] = (byte)(0xC0 + (headerLen-2));
				tmpWorkBuffer[1] = (byte)(0xff & chunkStreamId);
				tmpWorkBuffer[2] = (byte)(0xff & (chunkStreamId>>8));
			}
			else
			{
				headerLen = 2;
				tmpWorkBuffer[0] = (byte)(0xC0 + (headerLen-2));
				tmpWorkBuffer[1] = (byte)(0xff & chunkStreamId);
			}
		}
		else
		{
			// A value below 0x40 fits in one byte ORed with 0xC0, e.g. 5 gives 0xC5.
			headerByte = (byte)((0xff & chunkStreamId) | 0xC0);
		}
		
		do
		{
			int startChunkLen = chunkSize - (chunkpos % chunkSize);
			// A header goes only at a boundary after the start, never at chunkpos 0. With len 0
			// the loop still runs once, so a boundary chunkpos still emits a header.
			if(startChunkLen == chunkSize && chunkpos > 0)
			{
				if(headerLen > 0)
				{
					write(tmpWorkBuffer, 0, headerLen);
					bytesWritten += headerLen;
				}
				else
				{
					// A full block gets a successor before the single header byte is stored.
					if(currLimit-this.currPos == 0)
					{
						nextBuffer(false);
					}

					if(currBytes != null)
					{
						currBytes[this.currPos] = headerByte;
					}
					else
					{
						currBuffer.put(headerByte);
					}
					
					count += 1;
					logCount();
					bytesWritten += 1;
					this.currPos += 1;
				}
			}

			int writeAmt = startChunkLen > leftToWrite ? leftToWrite : startChunkLen;
			
			write(b, off, writeAmt);
			
			off += writeAmt;
			chunkpos += writeAmt;
			bytesWritten += writeAmt;
			leftToWrite -= writeAmt;

		} while (leftToWrite != 0);
		
		return bytesWritten;
	}
	
	/**
	 * Writes the complete contents of the specified byte array to this
	 * stream.
	 * 
	 * @param buffer
	 *            the buffer to be written.
	 */
	public synchronized void write(byte[] buffer)
	{
		if(buffer != null)
			write(buffer, 0, buffer.length);
	}

	/**
	 * Writes <code>length</code> bytes from the byte array <code>buffer</code>
	 * starting at position <code>offset</code> to this stream.
	 * 
	 * @param buffer
	 *            the buffer to be written.
	 * @param offset
	 *            the index of the first byte in buffer to be written.
	 * @param length
	 *            the number of bytes in buffer to be written.
	 */
	public synchronized void write(byte[] buffer, int offset, int length)
	{
		if(currBuffer == null)
			nextBuffer(true);

		int bufferOffset = 0;
		int leftToWrite = length;
		int leftDestCapacity = 0;
		do
		{
			// A full block gives writeAmt 0 here, and the loop then moves to a new block. A zero
			// length makes one empty pass.
			leftDestCapacity = currLimit-this.currPos;
			int writeAmt = leftToWrite > leftDestCapacity ? leftDestCapacity : leftToWrite;

			if(currBytes != null)
			{
				System.arraycopy(buffer, bufferOffset+offset, currBytes, this.currPos, writeAmt);
			}
			else
			{
				currBuffer.put(buffer, bufferOffset+offset, writeAmt);
			}
			
			bufferOffset += writeAmt;
			leftToWrite -= writeAmt;

			this.count += writeAmt;
			logCount();
			this.currPos += writeAmt;

			if(leftToWrite == 0)
				break;

			nextBuffer(false);

		} while (true);
	}

	/**
	 * Writes one byte to this stream.
	 * 
	 * @param oneByte
	 *            the byte to be written.
	 */
	public synchronized void write(int oneByte)
	{
		byte[] barray = new byte[1];
		barray[0] = (byte)oneByte;
		write(barray,0,1);
	}

	/**
	 * Returns the number of bytes contained in this stream.
	 * 
	 * @return the number of bytes written to this stream.
	 */
	public int size()
	{
		return count;
	}

	/**
	 * Closes this stream. This method has no effect.
	 */
	public void close() throws IOException
	{
	}

	/**
	 * Flushes this stream. It has no effect.
	 */
	public void flush() throws IOException
	{
	}

	/**
	 * Resets the internal state of this stream so the current
	 * write position is set to zero and all bytes written before have no
	 * effect.
	 */
	public synchronized void reset()
	{
		buffers.clear();
		count = 0;
		currBuffer = null;
		currBytes = null;
		currPos = 0;
		currLimit = 0;
	}

	/**
	 * Returns the contents of this stream as an array of byte.
	 * 
	 * @return the byte array of the contents written to this stream.
	 */
	public synchronized byte[] toByteArray()
	{
		// Owned blocks are read up to their position, so the open block's position is synced
		// first.
		byte[] data = new byte[this.count];
		if(currBuffer != null)
		{
			currBuffer.position(currPos);
		}
		
		int pos = 0;
		Iterator<BufferHolder> i = buffers.iterator();
		while(i.hasNext())
		{
			BufferHolder holder = i.next();
			
			ByteBuffer buffer = holder.buffer;
			if(!holder.reference)
			{
				int buflen = buffer.position();
				System.arraycopy(buffer.array(), 0, data, pos, buflen);
				pos += buflen;
			}
			else
			{
				int buflen = holder.len;
				System.arraycopy(buffer.array(), holder.offset, data, pos, buflen);
				pos += buflen;
			}
		}
		
		return data;
	}

	/**
	 * Returns the contents of this stream as a ByteBuffer.
	 * 
	 * @return a flipped ByteBuffer with the contents written to this stream.
	 */
	public synchronized ByteBuffer toByteBuffer()
	{
		ByteBuffer data = ByteBuffer.allocate(count);
		if(currBuffer != null)
		{
			currBuffer.position(currPos);
		}

		Iterator<BufferHolder> i = buffers.iterator();
		while(i.hasNext())
		{
			BufferHolder holder = i.next();
			
			ByteBuffer buffer = holder.buffer;
			if(holder.reference)
			{
				int buflen = holder.len;
				data.put(buffer.array(), holder.offset, buflen);
			}
			else
			{
				int buflen = buffer.position();
				data.put(buffer.array(), 0, buflen);
			}
		}
		
		data.flip();
		
		return data;
	}

	/**
	 * Always returns an empty string; use {@link #toString(String)} to
	 * decode the contents.
	 */
	public String toString()
	{
		return "";
	}

	/**
	 * Cannot use default string encoding.
	 * 
	 * @param enc
	 *            the name of the character encoding.
	 * @return the contents of this stream converted to a string.
	 * @throws UnsupportedEncodingException
	 */
	public String toString(String enc) throws UnsupportedEncodingException
	{
		return new String(toByteArray(), enc);
	}
	
	public synchronized int getBlockSize()
	{
		return blockSize;
	}

	/**
	 * Also applies to the first block, which otherwise defaults to 4000 bytes.
	 */
	public synchronized void setBlockSize(int blockSize)
	{
		this.blockSize = blockSize;
		this.firstBlockSize = blockSize;
	}

	/**
	 * Flipping leaves each owned block readable from 0 up to its fill level.
	 */
	public synchronized List<ByteBuffer> getBuffers()
	{
		if(currBuffer != null)
		{
			currBuffer.position(currPos);
		}

		ArrayList<ByteBuffer> buflist = new ArrayList<ByteBuffer>();
		Iterator<BufferHolder> i = buffers.iterator();
		while(i.hasNext())
		{
			BufferHolder holder = i.next();
			
			if(holder.reference)
			{
				holder.buffer.position(holder.offset);
				holder.buffer.limit(holder.offset+holder.len);
			}
			else
			{
				holder.buffer.flip();
			}
			
			buflist.add(holder.buffer);
		}

		return buflist;
	}
	
	/**
	 * Referenced slices are encrypted into new owned blocks, leaving the caller's array unchanged.
	 * skipFirstByte applies only to the first block.
	 */
	public void encrypt(IRTMPEncrypt encrypt,boolean skipFirstByte)
	{
		if(currBuffer != null)
		{
			currBuffer.position(currPos);
		}

		Iterator<BufferHolder> i = buffers.iterator();
		while(i.hasNext())
		{
			BufferHolder holder = i.next();
			ByteBuffer buffer = holder.buffer;
			
			if(holder.reference)
			{
				ByteBuffer encBuffer = ByteBuffer.allocate(holder.len,false);
				encrypt.encrypt(buffer.array(), holder.offset, encBuffer.array(), 0, holder.len);
				encBuffer.position(holder.len);
				holder.buffer = encBuffer;
				holder.reference = false;
			}
			else
			{
				int off = 0;
				if(skipFirstByte)
					off = 1;
				
				int encLen = buffer.position()-off;
				if(encLen > 0)
				{
					encrypt.encrypt(buffer.array(), off, encLen);
				}
			}
			
			skipFirstByte = false;
		}
	}

	public void addBeforeBlock(byte before[])
	{
		if(beforeBlocks == null)
			beforeBlocks = new ArrayList<ByteBuffer>();
		
		ByteBuffer b = ByteBuffer.wrap(before);
		beforeBlocks.add(b);
	}

	public void addAfterBlock(byte after[])
	{
		if(afterBlocks == null)
			afterBlocks = new ArrayList<ByteBuffer>();
	
		ByteBuffer b = ByteBuffer.wrap(after);
		afterBlocks.add(b);
	}

	public List<ByteBuffer> getBeforeBlocks()
	{
		return beforeBlocks;
	}

	public List<ByteBuffer> getAfterBlocks()
	{
		return afterBlocks;
	}
		
	public static final String DATEFORMAT = "EEE, dd MMM yyyy HH:mm:ss"; 
}
