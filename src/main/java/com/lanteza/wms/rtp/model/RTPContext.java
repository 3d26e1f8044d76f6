package com.lanteza.wms.rtp.model;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerList;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.VHost;

import java.io.File;
import java.net.DatagramSocket;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The RTP state of a virtual host: sessions, the streams announced without a session, the UDP
 * port pairs of the configured range, the depacketizers of conf/RTP.xml and the UDP transport.
 */
public class RTPContext
{
	private VHost vhost = null;
	private RTPSessions sessions = new RTPSessions();
	/**
	 * Keyed by stream name; caching a second stream with the same name replaces the first.
	 */
	private Map<String, RTPStream> streamCache = new HashMap<String, RTPStream>();
	private RTPDePacketizerList dePacketizerList = new RTPDePacketizerList();
	private Set<Integer> usedPorts = new HashSet<Integer>();
	private int portMin = 6970;
	private int portMax = 9999;
	private int nextPort = 6970;
	private UDPTransportManager udpTransportManager = new UDPTransportManager();
	private RTPUDPTransportMina udpTransport = new RTPUDPTransportMina();
	private RTPUDPDatagramConfig datagramConfig = new RTPUDPDatagramConfig();

	/**
	 * portRange is "min-max"; port pairs start at even ports inside it.
	 */
	public RTPContext(VHost vhost, String portRange)
	{
		this.vhost = vhost;
		// portRange must contain "-", or range[1] throws.
		String[] range = portRange.split("-");
		portMin = Integer.parseInt(range[0].trim());
		portMax = Integer.parseInt(range[1].trim());
		// RTP ports must be even: "6971-9999" starts pairs at 6972.
		if (portMin % 2 != 0)
			portMin++;
		nextPort = portMin;
		udpTransport.init(this, vhost.getName());
		File rtpConfig = new File(vhost.getHomePath(), "conf/RTP.xml");
		if (rtpConfig.exists())
			RTPUtils.loadConfigFile(this, rtpConfig.getAbsolutePath());
		else
			WMSLoggerFactory.getLogger(RTPContext.class).warn("RTPContext: missing "+rtpConfig);
	}

	public VHost getVHost()
	{
		return vhost;
	}

	public RTPSessions getSessions()
	{
		return sessions;
	}

	public synchronized void cacheRTPStream(RTPStream rtpStream)
	{
		streamCache.put(rtpStream.getName(), rtpStream);
	}

	public synchronized RTPStream uncacheRTPStream(String name)
	{
		return streamCache.remove(name);
	}

	public RTPDePacketizerList getDePacketizerList()
	{
		return dePacketizerList;
	}

	/**
	 * The configured depacketizer for a track: its name (without a "[n]" suffix) is the track's
	 * SDP encoding name, and its class can handle the track. Null when there is none.
	 */
	public String getDePacketizerName(RTPTrack rtpTrack)
	{
		for (RTPDePacketizerItem item : dePacketizerList.getItems())
		{
			// Of items with the same encoding name, the first in configuration order that can
			// handle the track wins.
			String name = item.getName().replaceAll("\\\\[\\\\d+\\\\]$", "");
			if (name.equalsIgnoreCase(rtpTrack.getSampleType()) && item.getInstance() != null && item.getInstance().canHandle(rtpTrack))
				return item.getName();
		}
		return null;
	}

	/**
	 * Reserves the next free pair of ports (even RTP port, odd RTCP port) of the range, or -1.
	 */
	public synchronized int acquireUDPPortPair()
	{
		// Each slot is tried at most once per call. Example: 6970-6975 gives 3 pairs: 6970, 6972,
		// 6974.
		int count = (portMax - portMin) / 2 + 1;
		for (int i = 0; i < count; i++)
		{
			int port = nextPort;
			nextPort += 2;
			// Wraps when the next pair's RTCP port would pass portMax: after 6974, 6976 + 1 >
			// 6975, so it goes back to 6970.
			if (nextPort + 1 > portMax)
				nextPort = portMin;
			if (reservePair(port))
				return port;
		}
		WMSLoggerFactory.getLogger(RTPContext.class).error("RTPContext.acquireUDPPortPair: no free port pair in "+portMin+"-"+portMax);
		return -1;
	}

	/**
	 * Reserves the pair starting at port, or returns -1 when it is taken.
	 */
	public synchronized int acquireUDPPortPair(int port)
	{
		return reservePair(port) ? port : -1;
	}

	private boolean reservePair(int port)
	{
		// Checks both this context's own reservations and whether the system can bind each port
		// now.
		if (usedPorts.contains(port) || usedPorts.contains(port + 1) || !isFree(port) || !isFree(port + 1))
			return false;
		usedPorts.add(port);
		usedPorts.add(port + 1);
		return true;
	}

	private static boolean isFree(int port)
	{
		// Binding a socket and closing it at once tests the port; any error counts as taken.
		try (DatagramSocket socket = new DatagramSocket(port))
		{
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * Frees the pair that starts at port (an odd port frees only itself).
	 */
	public synchronized void releaseUDPPortPair(int port)
	{
		usedPorts.remove(port);
		if (port % 2 == 0)
			usedPorts.remove(port + 1);
	}

	public UDPTransportManager getUDPTransportManager()
	{
		return udpTransportManager;
	}

	public RTPUDPTransportMina getUDPTransport()
	{
		return udpTransport;
	}

	public RTPUDPDatagramConfig getDatagramConfig()
	{
		return datagramConfig;
	}

	public void shutdown()
	{
		udpTransport.unbindAll();
	}
}
