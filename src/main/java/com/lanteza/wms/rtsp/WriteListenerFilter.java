/*
 * Sits in a MINA filter chain; each write looks up the listener stored under WRITELISTENER, which
 * RTSPRequestAdapter sets to the RTP session's write listener, and reports to it before passing
 * the write on.
 */
package com.lanteza.wms.rtsp;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.IoFilterAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.IWriteListener;

/**
 * Tells the connection's write listener (the session attribute WRITELISTENER) when a write is
 * queued and when it has been sent.
 */
public class WriteListenerFilter extends IoFilterAdapter
{
	public static final String WRITELISTENER = "writeListener";

	public void filterWrite(NextFilter nextFilter, IoSession session, IoFilter.WriteRequest writeRequest) throws Exception
	{
		IWriteListener listener = (IWriteListener)session.getAttribute(WRITELISTENER);
		if (listener != null)
			listener.onQueueWriteRequest(writeRequest);
		// The write is passed on whether or not a listener is present.
		nextFilter.filterWrite(session, writeRequest);
	}

	public void messageSent(NextFilter nextFilter, IoSession session, Object message) throws Exception
	{
		IWriteListener listener = (IWriteListener)session.getAttribute(WRITELISTENER);
		if (listener != null)
		{
			// The sent message is wrapped in a new write request, not the queued one; a ByteBuffer
			// reports its limit as the bytes written, any other message 0.
			IoFilter.WriteRequest req = new IoFilter.WriteRequest(message);
			listener.onWriteWriteRequest(req, message instanceof ByteBuffer ? ((ByteBuffer)message).limit() : 0);
			listener.onCompleteWriteRequest(req);
		}
		nextFilter.messageSent(session, message);
	}
}
