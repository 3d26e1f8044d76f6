/*
 * The totals only grow. Each increment adds a byte count and a message count under the object
 * lock, so concurrent callers lose no updates.
 */
package com.lanteza.wms.stream;

/**
 * Byte and message counts in and out.
 */
public class IOPerformanceCounter
{
	private long bytesIn = 0;
	private long bytesOut = 0;
	private long messagesIn = 0;
	private long messagesOut = 0;

	public synchronized void incrementMessagesIn(int bytes, int count)
	{
		bytesIn += bytes;
		messagesIn += count;
	}

	public synchronized void incrementMessagesOut(int bytes, int count)
	{
		bytesOut += bytes;
		messagesOut += count;
	}
}
