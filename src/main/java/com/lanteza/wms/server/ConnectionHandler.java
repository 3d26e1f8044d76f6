package com.lanteza.wms.server;

import com.lanteza.wms.http.HTTPRequestAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPRequestAdapter;
import com.lanteza.wms.vhost.VHost;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

/**
 * MINA handler of a listener. On the host port the first byte of a connection picks its protocol:
 * 0x03 is an RTMP handshake, anything else is HTTP. On the RTSP port every connection is RTSP.
 */
public class ConnectionHandler extends IoHandlerAdapter
{
	public static final String ADAPTER_ATTR = "connectionAdapter";

	protected VHost vhost = null;
	protected boolean isRTSP = false;

	/**
	 * isRTSP: a handler of the RTSP port, where every connection is RTSP.
	 */
	public ConnectionHandler(VHost vhost, boolean isRTSP)
	{
		this.vhost = vhost;
		this.isRTSP = isRTSP;
	}

	/**
	 * Called once per connection. On the RTSP port firstByte is ignored; on the host port only
	 * 0x03 selects RTMP, and every other first byte, such as 'G' of GET, selects HTTP.
	 */
	protected IConnectionAdapter createAdapter(IoSession session, byte firstByte)
	{
		if (isRTSP)
			return new RTSPRequestAdapter(vhost);
		if (firstByte == 0x03)
			return new RTMPRequestAdapter(vhost);
		return new HTTPRequestAdapter(vhost);
	}

	public void messageReceived(IoSession session, Object message) throws Exception
	{
		ByteBuffer buffer = (ByteBuffer)message;
		byte[] data = new byte[buffer.remaining()];
		buffer.get(data);
		// An empty chunk returns before the adapter is chosen, so data[0] below always exists.
		if (data.length == 0)
			return;

		// The adapter is chosen from the first non-empty chunk and stays in the session, so later
		// bytes never switch protocol.
		IConnectionAdapter adapter = (IConnectionAdapter)session.getAttribute(ADAPTER_ATTR);
		if (adapter == null)
		{
			adapter = createAdapter(session, data[0]);
			session.setAttribute(ADAPTER_ATTR, adapter);
		}
		adapter.handleBytes(session, data);
	}

	public void sessionClosed(IoSession session) throws Exception
	{
		// A connection closed before any bytes arrived has no adapter, so there is nothing to
		// tell.
		IConnectionAdapter adapter = (IConnectionAdapter)session.getAttribute(ADAPTER_ATTR);
		if (adapter != null)
			adapter.handleClose(session);
	}

	public void exceptionCaught(IoSession session, Throwable cause) throws Exception
	{
		WMSLoggerFactory.getLogger(ConnectionHandler.class).error("ConnectionHandler.exceptionCaught["+session.getRemoteAddress()+"]: "+cause.toString(), cause);
		// Any exception from the chain ends the connection after it is logged.
		session.close();
	}
}
