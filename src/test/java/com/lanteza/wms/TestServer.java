/*
 * Runs the server in the test's own process from a temporary install folder. start copies conf and
 * applications from the working directory, picks two free ports, and writes them plus any caller
 * replacements into conf/VHost.xml before starting. hostPort is static and is read later by
 * httpGet.
 */
package com.lanteza.wms;

import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/**
 * Starts the server in-process on an install folder copied from the repository, with free ports.
 */
public class TestServer
{
	public static File installDir = null;
	public static int hostPort = 0;
	public static int rtspPort = 0;

	/**
	 * replacements are pairs of texts to replace in conf/VHost.xml.
	 */
	public static IVHost start(String... replacements) throws Exception
	{
		installDir = Files.createTempDirectory("wms").toFile();
		copy(new File("conf").toPath(), new File(installDir, "conf").toPath());
		copy(new File("applications").toPath(), new File(installDir, "applications").toPath());
		hostPort = freePort();
		rtspPort = freePort();
		Path vhostXml = new File(installDir, "conf/VHost.xml").toPath();
		// Plain text replacement, so every Port element holding 1935 or 554 gets the new value.
		String config = new String(Files.readAllBytes(vhostXml)).replace("<Port>1935</Port>", "<Port>"+hostPort+"</Port>").replace("<Port>554</Port>", "<Port>"+rtspPort+"</Port>");
		// Pairs are applied in order after the ports; an odd last entry is ignored.
		for (int i = 0; i + 1 < replacements.length; i += 2)
			config = config.replace(replacements[i], replacements[i + 1]);
		Files.write(vhostXml, config.getBytes());
		return Server.startServer(installDir.getAbsolutePath());
	}

	public static IVHost vhost()
	{
		// Returns the already running default host, or null before start.
		return VHostSingleton.getInstance(IVHost.VHOST_DEFAULT);
	}

	public static void stop()
	{
		Server.stopServer();
	}

	public static int freePort() throws IOException
	{
		// Binding to port 0 lets the system pick a free port, which closing the socket releases
		// for the server.
		try (ServerSocket socket = new ServerSocket(0))
		{
			return socket.getLocalPort();
		}
	}

	private static void copy(Path from, Path to) throws IOException
	{
		if (!Files.exists(from))
			return;
		// walk yields each directory before its contents, and Files.copy of a directory creates an
		// empty one, so each file's parent exists when the file is copied.
		try (Stream<Path> paths = Files.walk(from))
		{
			for (Path path : (Iterable<Path>)paths::iterator)
				Files.copy(path, to.resolve(from.relativize(path).toString()), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/**
	 * Sends one HTTP/1.0 GET to the host port and returns the whole answer.
	 */
	public static String httpGet(String path) throws IOException
	{
		try (Socket socket = new Socket("127.0.0.1", hostPort))
		{
			OutputStream out = socket.getOutputStream();
			out.write(("GET "+path+" HTTP/1.0\r\n\r\n").getBytes());
			InputStream in = socket.getInputStream();
			// HTTP/1.0 ends with the server closing, which ends readAllBytes; ISO-8859-1 maps each
			// byte to one char, so headers and body come back byte for byte.
			return new String(in.readAllBytes(), "ISO-8859-1");
		}
	}
}
