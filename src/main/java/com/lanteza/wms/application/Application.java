package com.lanteza.wms.application;

import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A configured application: the folder applications/[name] with its configuration
 * conf/[name]/Application.xml. It holds the running instances by name.
 */
public class Application implements IApplication
{
	private String name = null;
	private IVHost vhost = null;
	private Map<String, ApplicationInstance> appInstances = new HashMap<String, ApplicationInstance>();

	public Application(IVHost vhost, String name)
	{
		this.vhost = vhost;
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public File getConfigFile()
	{
		// Resolved against the vhost home path; for the name live this is
		// [home]/conf/live/Application.xml.
		return new File(vhost.getHomePath(), "conf/"+name+"/Application.xml");
	}

	/**
	 * Returns the instance of that name ("" means _definst_), creating and starting it on first
	 * use.
	 */
	public synchronized IApplicationInstance getAppInstance(String instName)
	{
		// null and "" both map to the default instance name.
		if (instName == null || instName.length() == 0)
			instName = IApplicationInstance.DEFAULT_APPINSTANCE_NAME;

		ApplicationInstance appInstance = appInstances.get(instName);
		if (appInstance == null)
		{
			appInstance = new ApplicationInstance(this, instName);
			// The instance is stored before startup, and all of this runs under the lock. Other
			// threads wait until startup finishes, and a nested call from startup on the same
			// thread finds the instance.
			appInstances.put(instName, appInstance);
			appInstance.startup();
		}
		return appInstance;
	}

	public synchronized void shutdown()
	{
		// Snapshot and clear first, so instances are shut down from the copy. A later
		// getAppInstance creates a new instance.
		List<ApplicationInstance> instances = new ArrayList<ApplicationInstance>(appInstances.values());
		appInstances.clear();
		for (ApplicationInstance appInstance : instances)
			appInstance.shutdown();
	}
}
