package com.lanteza.wms.rtp.model;

/**
 * Write accounting of one interleaved response: its packets and the bytes not yet sent.
 */
public class RTPResponseTracker
{
	/**
	 * Every method holds the tracker's lock, so counts changed on one thread are seen whole on
	 * another.
	 */
	private int packetCount = 0;
	private long remaining = 0;
	private long sendTime = -1;
	private long completeTime = -1;

	public synchronized void incPacketCount()
	{
		packetCount++;
	}

	public synchronized void decPacketCount()
	{
		packetCount--;
	}

	public synchronized int getPacketCount()
	{
		return packetCount;
	}

	/**
	 * Adds bytes to send and returns the bytes not yet sent.
	 */
	public synchronized long incTotalSize(int size)
	{
		// The new total is returned: 1000 bytes pending plus a 500-byte packet gives 1500.
		remaining += size;
		return remaining;
	}

	public synchronized void decRemainingSize(long size)
	{
		remaining -= size;
	}

	public synchronized long getRemaining()
	{
		return remaining;
	}

	public synchronized void setSendTime(long sendTime)
	{
		this.sendTime = sendTime;
	}

	public synchronized void setCompleteTime(long completeTime)
	{
		this.completeTime = completeTime;
	}
}
