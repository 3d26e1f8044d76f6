/*
 * Runs on its own thread: run joins the SAP multicast group, blocks in receive and passes each
 * datagram to handlePacket, which parses the SAP header and stores the SDP text in the
 * announcements map under a key built from the source address and the hash. quit clears the
 * running flag and closes the socket, which ends the blocking receive with an exception. The map
 * is guarded by synchronizing on it.
 */
package com.lanteza.wms.rtp.module;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.HashMap;
import java.util.Map;

/**
 * Listens for SAP announcements (RFC 2974) on 224.2.127.254:9875 and keeps the latest SDP of each
 * announced session (by originating source and message id hash), logging each new, changed or
 * removed announcement.
 */
public class RTPSAPListener extends Thread
{
	public static final String SAP_GROUP = "224.2.127.254";
	public static final int SAP_PORT = 9875;

	private volatile boolean running = true;
	private MulticastSocket socket = null;
	private Map<String, String> announcements = new HashMap<String, String>();

	public RTPSAPListener()
	{
		super("RTPSAPListener");
	}

	public void run()
	{
		try
		{
			socket = new MulticastSocket(SAP_PORT);
			socket.joinGroup(InetAddress.getByName(SAP_GROUP));
			WMSLoggerFactory.getLogger(RTPSAPListener.class).info("RTPSAPListener.run: listening on "+SAP_GROUP+":"+SAP_PORT);
			// One buffer, large enough for any UDP datagram, is reused; handlePacket turns the
			// payload into a String before the next receive overwrites it.
			byte[] buf = new byte[65536];
			while (running)
			{
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				socket.receive(packet);
				// The packet's offset and length limit parsing to the bytes actually received.
				handlePacket(packet.getData(), packet.getOffset(), packet.getLength());
			}
		}
		catch (Exception e)
		{
			// After quit the closed socket makes receive throw; that exception is expected and is
			// not logged.
			if (running)
				WMSLoggerFactory.getLogger(RTPSAPListener.class).error("RTPSAPListener.run: "+e.toString());
		}
		finally
		{
			if (socket != null)
				socket.close();
		}
	}

	/**
	 * Reads one SAP packet: header, originating source, authentication data, the optional
	 * payload type, then the SDP.
	 */
	void handlePacket(byte[] buf, int offset, int len)
	{
		// The top three bits of the first byte are the SAP version, and only version 1 is read; 8
		// bytes is the smallest header plus an IPv4 source, e.g. a first byte of 0x20 is version 1
		// with no flags.
		if (len < 8 || ((buf[offset] >> 5) & 0x07) != 1)
			return;
		// Flag bits of the first byte: 0x10 IPv6 source, 0x04 deletion, 0x02 encrypted, 0x01
		// compressed.
		boolean isIPv6 = (buf[offset] & 0x10) != 0;
		boolean isDeletion = (buf[offset] & 0x04) != 0;
		boolean isEncrypted = (buf[offset] & 0x02) != 0;
		boolean isCompressed = (buf[offset] & 0x01) != 0;
		// The authentication length counts 32-bit words, so a value of 2 skips 8 bytes.
		int authLen = (buf[offset + 1] & 0xff) * 4;
		int hash = ((buf[offset + 2] & 0xff) << 8) | (buf[offset + 3] & 0xff);
		int sourceLen = isIPv6 ? 16 : 4;
		int pos = offset + 4 + sourceLen + authLen;
		// The payload must start inside the datagram, and encrypted or compressed payloads are
		// skipped because they cannot be read as text.
		if (pos > offset + len || isEncrypted || isCompressed)
			return;

		StringBuffer source = new StringBuffer();
		for (int i = 0; i < sourceLen; i++)
			source.append((i > 0 ? "." : "")+(buf[offset + 4 + i] & 0xff));
		String key = source+"/"+hash;

		String payload = new String(buf, pos, offset + len - pos, java.nio.charset.StandardCharsets.UTF_8);
		if (!payload.startsWith("v=0"))
		{
			// a payload type ("application/sdp") ends at a NUL byte
			int nul = payload.indexOf('\0');
			payload = nul >= 0 ? payload.substring(nul + 1) : payload;
		}

		synchronized (announcements)
		{
			if (isDeletion)
			{
				// A deletion is logged only when the key was known; a new or changed SDP is
				// logged, a repeated identical one is not.
				if (announcements.remove(key) != null)
					WMSLoggerFactory.getLogger(RTPSAPListener.class).info("RTPSAPListener: removed announcement "+key);
			}
			else if (!payload.equals(announcements.put(key, payload)))
				WMSLoggerFactory.getLogger(RTPSAPListener.class).info("RTPSAPListener: announcement "+key+":\n"+payload);
		}
	}

	public void quit()
	{
		// The flag is cleared before the socket is closed so run's catch sees running as false.
		running = false;
		if (socket != null)
			socket.close();
	}
}
