package com.lanteza.wms.mediacaster.rtp;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

/**
 * The MINA handler of an RTSP pull connection: hands its events to the worker, each received
 * buffer as a copy of its own.
 */
public class RTPSessionDescriptionDataProviderBasicRTSPHandler extends IoHandlerAdapter
{
	private RTPSessionDescriptionDataProviderBasicRTSPWorker worker = null;

	public RTPSessionDescriptionDataProviderBasicRTSPHandler(RTPSessionDescriptionDataProviderBasicRTSPWorker worker)
	{
		this.worker = worker;
	}

	/**
	 * MINA completes the connect future only after this returns, and the worker holds its own
	 * lock in doConnect until the future completes: so onOpen (which takes that lock) runs on a
	 * thread of its own.
	 */
	public void sessionOpened(final IoSession session) throws Exception
	{
		Thread opener = new Thread("RTSPPullOpen")
		{
			public void run()
			{
				worker.onOpen(session);
			}
		};
		// A daemon thread, so an open still in progress does not keep the JVM running.
		opener.setDaemon(true);
		opener.start();
	}

	public void sessionClosed(IoSession session) throws Exception
	{
		worker.onClose(session);
	}

	public void messageReceived(IoSession session, Object message) throws Exception
	{
		ByteBuffer buffer = (ByteBuffer)message;
		// The worker gets a buffer of its own, independent of the one MINA passed in, holding just
		// the remaining bytes.
		byte[] data = new byte[buffer.remaining()];
		buffer.get(data);
		worker.onMessage(session, ByteBuffer.wrap(data));
	}

	public void sessionIdle(IoSession session, IdleStatus status) throws Exception
	{
		worker.onIdle(session);
	}
}
