package org.apache.mina.common.support;

import org.apache.mina.common.IoFilter;

/**
 * Listener of the write requests of a connection: queued, written, completed. MINA 1.0 has no
 * such listener; WriteListenerFilter calls it.
 */
public interface IWriteListener
{
	public void onQueueWriteRequest(IoFilter.WriteRequest req);

	public void onWriteWriteRequest(IoFilter.WriteRequest req, long bytesWritten);

	public void onCompleteWriteRequest(IoFilter.WriteRequest req);
}
