/*
 * Builds the state of one application instance from Application.xml: the constructor parses the
 * file once and fills the property sets and the packetizer list, and startup() then loads the
 * configured modules and sends them onAppStart. Every lookup evaluates an XPath expression under
 * /Root/Application against the parsed document and returns the caller's default when the document
 * or node is missing. The instance also tracks its clients and connection counter, and on shutdown
 * stops its streams before sending onAppStop. Application creates the instance and calls startup()
 * right after construction.
 */
package com.lanteza.wms.application;

import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.dvr.IDvrStore;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.impl.DvrStore;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A running instance of an application: its configuration from Application.xml, its modules and
 * their events.
 */
public class ApplicationInstance implements IApplicationInstance
{
	private Application application = null;
	private String name = null;
	private ModuleFunctions modFunctions = new ModuleFunctions();
	private Document config = null;
	/**
	 * Created once per instance and reused for every query, including those made by
	 * getDvrStoreItem and getConfigValue long after construction.
	 */
	private XPath xpath = XMLUtils.newXPathFactory().newXPath();
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * Guarded by its own monitor rather than the instance lock used for configuration lookups.
	 */
	private List<Client> clients = new ArrayList<Client>();
	private MediaStreamMap streams = new MediaStreamMap(this);
	private WMSProperties streamProperties = new WMSProperties();
	private WMSProperties liveStreamPacketizerProperties = new WMSProperties();
	private WMSProperties rtpProperties = new WMSProperties();
	private WMSProperties mediaCasterProperties = new WMSProperties();
	private WMSProperties dvrStoreProperties = new WMSProperties();
	private List<LiveStreamPacketizerItem> liveStreamPacketizerItems = new ArrayList<LiveStreamPacketizerItem>();

	public ApplicationInstance(Application application, String name)
	{
		this.application = application;
		this.name = name;
		try
		{
			// When the file is absent or fails to parse, config stays null and every later lookup
			// falls back to its default; the instance still starts.
			if (application.getConfigFile().exists())
				config = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(application.getConfigFile());
			else
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn("ApplicationInstance["+getContextStr()+"]: missing "+application.getConfigFile());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error("ApplicationInstance["+getContextStr()+"]: "+application.getConfigFile()+": "+e.toString());
		}
		// The property sets and then the packetizer list are filled here, so all of them are in
		// place before startup() adds modules.
		loadProperties("Streams/Properties", streamProperties);
		loadProperties("LiveStreamPacketizers/Properties", liveStreamPacketizerProperties);
		loadProperties("RTP/Properties", rtpProperties);
		loadProperties("MediaCaster/Properties", mediaCasterProperties);
		loadProperties("DVR/Properties", dvrStoreProperties);
		loadLiveStreamPacketizerItems();
	}

	/**
	 * The packetizers named in Streams/LiveStreamPacketizers (comma separated), each defined by a
	 * LiveStreamPacketizers/LiveStreamPacketizer entry (Name, Class, Repeater, Properties).
	 */
	private void loadLiveStreamPacketizerItems()
	{
		// Names are split on commas with any surrounding whitespace; splitting the empty default
		// gives one empty name, which the check below skips.
		for (String packetizerName : getConfigValue("Streams/LiveStreamPacketizers", "").split("\\s*,\\s*"))
		{
			if (packetizerName.length() == 0)
				continue;
			// Selects the LiveStreamPacketizer whose Name child equals the listed name; if several
			// match, the text of the first one in document order is used.
			String entry = "LiveStreamPacketizers/LiveStreamPacketizer[Name='"+packetizerName+"']";
			String className = getConfigValue(entry+"/Class", null);
			if (className == null)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn("ApplicationInstance["+getContextStr()+"]: live stream packetizer not defined: "+packetizerName);
				continue;
			}
			// Repeater defaults to false; parseBoolean is true only for "true" in any letter case,
			// so any other text also gives false.
			LiveStreamPacketizerItem item = new LiveStreamPacketizerItem(packetizerName, className, Boolean.parseBoolean(getConfigValue(entry+"/Repeater", "false")));
			// The entry's own Properties go into the item, separate from the shared
			// LiveStreamPacketizers/Properties set.
			loadProperties(entry+"/Properties", item.getProperties());
			liveStreamPacketizerItems.add(item);
		}
	}

	/**
	 * Loads the Property elements of /Root/Application/[section] into props. (The XPath object
	 * serves one thread at a time.)
	 */
	protected synchronized void loadProperties(String section, WMSProperties props)
	{
		try
		{
			// A section without Property elements yields an empty node list and leaves props
			// unchanged.
			if (config != null)
				XMLUtils.loadConfigProperties((NodeList)xpath.evaluate("/Root/Application/"+section+"/Property", config, XPathConstants.NODESET), props);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error("ApplicationInstance.loadProperties["+getContextStr()+"]: "+section+": "+e.toString());
		}
	}

	/**
	 * Reads the text of /Root/Application/[path], or defaultValue when it is missing or empty.
	 */
	protected synchronized String getConfigValue(String path, String defaultValue)
	{
		try
		{
			// Evaluated as a string, the expression gives the text of the first matching node, or
			// "" when nothing matches, which the length check turns into the default.
			String value = config == null ? "" : xpath.evaluate("/Root/Application/"+path, config).trim();
			if (value.length() > 0)
				return value;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error("ApplicationInstance.getConfigValue["+getContextStr()+"]: "+path+": "+e.toString());
		}
		return defaultValue;
	}

	/**
	 * Loads the modules of Modules/Module in configuration order, then sends onAppStart.
	 */
	public void startup()
	{
		try
		{
			// Modules are added in document order.
			NodeList moduleNodes = config == null ? null : (NodeList)xpath.evaluate("/Root/Application/Modules/Module", config, XPathConstants.NODESET);
			for (int i = 0; moduleNodes != null && i < moduleNodes.getLength(); i++)
			{
				Element moduleElem = (Element)moduleNodes.item(i);
				String moduleName = XMLUtils.getNodeValue(XMLUtils.getNodeByTagName(moduleElem, "Name"));
				String moduleClass = XMLUtils.getNodeValue(XMLUtils.getNodeByTagName(moduleElem, "Class"));
				// A Module without a Class is skipped; its Name may be null when absent.
				if (moduleClass != null)
					ModuleUtils.addModuleToApp(this, moduleName, moduleClass);
			}
		}
		catch (Exception e)
		{
			// A failure here stops adding further modules but is only logged, and onAppStart still
			// goes to the modules already added.
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error("ApplicationInstance.startup["+getContextStr()+"]: "+e.toString());
		}

		WMSLoggerFactory.getLogger(ApplicationInstance.class).info("ApplicationInstance.startup["+getContextStr()+"]: app-start");
		modFunctions.onAppStart(this);
	}

	public void shutdown()
	{
		// Streams stop before the modules receive onAppStop.
		streams.shutdown();
		modFunctions.onAppStop(this);
		WMSLoggerFactory.getLogger(ApplicationInstance.class).info("ApplicationInstance.shutdown["+getContextStr()+"]: app-stop");
	}

	public MediaStreamMap getStreams()
	{
		return streams;
	}

	public WMSProperties getStreamProperties()
	{
		return streamProperties;
	}

	public WMSProperties getLiveStreamPacketizerProperties()
	{
		return liveStreamPacketizerProperties;
	}

	public WMSProperties getRTPProperties()
	{
		return rtpProperties;
	}

	public WMSProperties getMediaCasterProperties()
	{
		return mediaCasterProperties;
	}

	public WMSProperties getDvrStoreProperties()
	{
		return dvrStoreProperties;
	}

	/**
	 * The DVR store of that name as configured by its DVR/Store entry (Name, Class, Properties),
	 * or the default store class with no properties of its own.
	 */
	public DvrStoreItem getDvrStoreItem(String storeName)
	{
		String entry = "DVR/Store[Name='"+storeName+"']";
		// Each call builds a new item and repeats the lookups, so the store configuration is read
		// again rather than cached.
		DvrStoreItem item = new DvrStoreItem(storeName, getConfigValue(entry+"/Class", DvrStore.class.getName()));
		loadProperties(entry+"/Properties", item.getProperties());
		return item;
	}

	public String getStreamStorageDir()
	{
		Map<String, String> vars = new HashMap<String, String>();
		vars.put("com.lanteza.wms.context.VHostConfigHome", getVHost().getHomePath());
		// The default and any configured value may use ${com.lanteza.wms.context.VHostConfigHome};
		// with a home path of /opt/wms the default becomes /opt/wms/content. Other ${...} names
		// resolve through system properties and then the environment.
		return SystemUtils.expandEnvironmentVariables(getConfigValue("Streams/StorageDir", "${com.lanteza.wms.context.VHostConfigHome}/content"), vars);
	}

	public void notifyDvrStoreDestroy(IDvrStore dvrStore)
	{
		WMSLoggerFactory.getLogger(ApplicationInstance.class).info("ApplicationInstance.notifyDvrStoreDestroy["+getContextStr()+"]: "+dvrStore.getDvrStoreName());
	}

	public void notifyDvrStreamStoreInit(IDvrStore dvrStore, IDvrStreamStore streamStore, String streamName)
	{
		WMSLoggerFactory.getLogger(ApplicationInstance.class).info("ApplicationInstance.notifyDvrStreamStoreInit["+getContextStr()+"]: "+dvrStore.getDvrStoreName()+"/"+streamName);
	}

	public void notifyDvrStreamStoreDestroy(IDvrStore dvrStore, IDvrStreamStore streamStore, String streamName)
	{
		WMSLoggerFactory.getLogger(ApplicationInstance.class).info("ApplicationInstance.notifyDvrStreamStoreDestroy["+getContextStr()+"]: "+dvrStore.getDvrStoreName()+"/"+streamName);
	}

	/**
	 * The stream name an RTSP session plays or publishes under: the name asked for (no aliases
	 * are configured); null would refuse it.
	 */
	public String internalResolvePlayAlias(String streamName, RTPSession rtpSession)
	{
		return streamName;
	}

	public List<LiveStreamPacketizerItem> getLiveStreamPacketizerItems()
	{
		return liveStreamPacketizerItems;
	}

	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	public String[] getAllowDomains()
	{
		String allowDomains = getConfigValue("Connections/AllowDomains", null);
		// Null means the setting is absent; otherwise the value is split on commas, trimming
		// spaces around each, so "a.com, b.com" gives two entries.
		return allowDomains == null ? null : allowDomains.split("\\s*,\\s*");
	}

	public void notifyClientAccept(Client client)
	{
		synchronized (clients)
		{
			clients.add(client);
		}
	}

	public void notifyClientReject(Client client)
	{
		WMSLoggerFactory.getLogger(ApplicationInstance.class).info("ApplicationInstance.notifyClientReject["+getContextStr()+"]: client "+client.getClientId()+" rejected");
	}

	/**
	 * A client of this instance disconnected: its modules get onDisconnect and it leaves the
	 * connection count.
	 */
	public void removeClient(Client client)
	{
		synchronized (clients)
		{
			// Only the list change runs under its lock; the counter update and the onDisconnect
			// calls run outside it.
			clients.remove(client);
		}
		connectionCounter.removeConnection(client.getConnectionHolder());
		modFunctions.onDisconnect(client);
	}

	public String getName()
	{
		return name;
	}

	public String getContextStr()
	{
		// Used as the log context: application live with instance a gives "live/a".
		return application.getName()+"/"+name;
	}

	public IApplication getApplication()
	{
		return application;
	}

	public IVHost getVHost()
	{
		return application.getVHost();
	}

	public ModuleFunctions getModFunctions()
	{
		return modFunctions;
	}
}
