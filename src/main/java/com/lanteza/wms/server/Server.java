/*
 * startServer configures log4j from conf/log4j.properties when that file exists, switches MINA to
 * heap buffers from the simple allocator, logs the release, and obtains the default virtual host
 * from VHostSingleton. stopServer shuts VHostSingleton down. main uses the first argument as the
 * install folder, or "." when there is none. It exits with status 1 when the start throws.
 */
package com.lanteza.wms.server;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;

import org.apache.log4j.PropertyConfigurator;
import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.SimpleByteBufferAllocator;

/**
 * The server start: logging, the default virtual host and its listeners, and a shutdown hook
 * that stops them.
 */
public class Server
{
	/**
	 * Starts the default virtual host of the install folder installDir.
	 */
	public static IVHost startServer(String installDir) throws Exception
	{
		File log4jConfig = new File(installDir, "conf/log4j.properties");
		if (log4jConfig.exists())
			PropertyConfigurator.configure(log4jConfig.getAbsolutePath());

		// These are set before the host is obtained, so every buffer its listeners allocate later
		// follows these settings.
		ByteBuffer.setUseDirectBuffers(false);
		ByteBuffer.setAllocator(new SimpleByteBufferAllocator());

		WMSLoggerFactory.getLogger(Server.class).info("Server.startServer: version: "+ReleaseInfo.getVersion()+" build"+ReleaseInfo.getBuildNumber()+" "+ReleaseInfo.getBuildDate());
		return VHostSingleton.getInstance(IVHost.VHOST_DEFAULT, installDir);
	}

	public static void stopServer()
	{
		VHostSingleton.shutdown();
		WMSLoggerFactory.getLogger(Server.class).info("Server.stopServer: stopped");
	}

	public static void main(String[] args) throws Exception
	{
		try
		{
			startServer(args.length > 0 ? args[0] : ".");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.main: could not start: "+e.toString());
			System.exit(1);
		}
		// The hook is registered only after a successful start, because a failed start has already
		// called System.exit.
		Runtime.getRuntime().addShutdownHook(new Thread("ServerShutdown")
		{
			public void run()
			{
				stopServer();
			}
		});
	}
}
