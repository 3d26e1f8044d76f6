package com.lanteza.wms.application;

import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.stream.MediaStreamBase;

/**
 * Counts an application instance's connections. There is no licence to check against: while
 * none is loaded every new connection is refused and the validation bytes stay as they are.
 */
public class ConnectionCounter
{
	private int current = 0;

	/**
	 * True only while MediaStreamBase.sinfo holds an entry. The holder and validationBytes are not
	 * read, so an empty sinfo refuses every new connection.
	 */
	public synchronized boolean validateNewConnection(ConnectionHolder holder, byte[] validationBytes)
	{
		return !MediaStreamBase.sinfo.isEmpty();
	}

	public synchronized void acceptConnection(ConnectionHolder holder, byte[] key)
	{
		// A holder that is already counted adds nothing, so accepting it twice still counts one
		// connection.
		if (holder.isCounted())
			return;
		holder.setCounted(true);
		current++;
	}

	public synchronized void rejectConnection(ConnectionHolder holder, int reason, byte[] key)
	{
	}

	public synchronized void removeConnection(ConnectionHolder holder)
	{
		// Only a counted holder is subtracted, so a second removal leaves current unchanged.
		if (!holder.isCounted())
			return;
		holder.setCounted(false);
		current--;
	}
}
