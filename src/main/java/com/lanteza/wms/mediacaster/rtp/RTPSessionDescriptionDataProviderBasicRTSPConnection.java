/*
 * Opens outgoing TCP connections for RTSP pulls through one process-wide instance that wraps a
 * single MINA SocketConnector. The connect method builds a per-call config, blocks the calling
 * thread until the attempt finishes, and returns the new IoSession. It returns null when the
 * connection fails, after logging the host and port; events on the session go to the given
 * handler.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandler;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

/**
 * The shared TCP connector of RTSP pulls (MINA SocketConnector, with its own threads).
 */
public class RTPSessionDescriptionDataProviderBasicRTSPConnection
{
	private static RTPSessionDescriptionDataProviderBasicRTSPConnection instance = new RTPSessionDescriptionDataProviderBasicRTSPConnection();

	/**
	 * A single connector serves every connect call made through the shared instance.
	 */
	private SocketConnector connector = new SocketConnector();

	public static RTPSessionDescriptionDataProviderBasicRTSPConnection getInstance()
	{
		return instance;
	}

	/**
	 * Connects to host:port (from bindIp when it is set) within timeoutSeconds; null on failure.
	 */
	public IoSession connect(IoHandler handler, String host, int port, int timeoutSeconds, String bindIp)
	{
		SocketConnectorConfig config = new SocketConnectorConfig();
		// The MINA 1.x connector config takes this timeout in seconds.
		config.setConnectTimeout(timeoutSeconds);
		// Port 0 lets the operating system choose the local port; with no bindIp, the system also
		// picks the local address.
		InetSocketAddress localAddress = bindIp == null ? null : new InetSocketAddress(bindIp, 0);
		ConnectFuture future = connector.connect(new InetSocketAddress(host, port), localAddress, handler, config);
		// Blocks the caller until the connection either succeeds or fails, including by timeout.
		future.join();
		if (!future.isConnected())
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPConnection.class).error("RTPSessionDescriptionDataProviderBasicRTSPConnection.connect: cannot connect to "+host+":"+port);
			return null;
		}
		return future.getSession();
	}
}
