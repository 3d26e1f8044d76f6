package com.lanteza.wms.vhost;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Map;

public class VHostSingleton
{
	/**
	 * Guarded by the class lock. Every method that reads or changes it is static synchronized.
	 */
	private static Map<String, VHost> vhosts = new HashMap<String, VHost>();

	/**
	 * Returns the running virtual host of that name, or null.
	 */
	public static synchronized IVHost getInstance(String vhostName)
	{
		return vhosts.get(vhostName);
	}

	/**
	 * Returns the virtual host of that name, creating and starting it from
	 * homePath/conf/VHost.xml on first use.
	 */
	public static synchronized IVHost getInstance(String vhostName, String homePath) throws Exception
	{
		VHost vhost = vhosts.get(vhostName);
		if (vhost == null)
		{
			// The host goes into the map only after start() returns. If the constructor or start()
			// throws, nothing is stored and the next call tries again.
			vhost = new VHost(vhostName, homePath);
			vhost.start();
			vhosts.put(vhostName, vhost);
		}
		return vhost;
	}

	/**
	 * A client sent connect to a virtual host.
	 */
	public static void notifyVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params)
	{
		WMSLoggerFactory.getLogger(VHostSingleton.class).debug("notifyVHostClientConnect["+vhost.getName()+"]: client "+client.getClientId());
	}

	public static synchronized void shutdown()
	{
		// Each host is shut down and the map is emptied, so a later getInstance(name, homePath)
		// builds and starts a new host.
		for (VHost vhost : vhosts.values())
			vhost.shutdown();
		vhosts.clear();
	}
}
