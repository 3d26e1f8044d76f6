/*
 * Holds the state of one RTMP client connection: its id, virtual host, application instance, IP
 * address and negotiated settings, plus the accept or reject outcome with its description and AMF
 * objects. Each client takes the next id from a counter shared by all clients when it is
 * constructed. init joins the client to an application instance after construction. The values the
 * client reports (flashVer, uri, referrer, page URL, query string) are stored through setters, and
 * testFlashVersion compares the stored flashVer with a wanted version.
 */
package com.lanteza.wms.client;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The state of one RTMP client connection.
 */
public class Client implements IClient
{
	public static final int PROTOCOL_RTMP = 0;

	/**
	 * Shared by every client: getAndIncrement gives each new client the next id, starting at 1,
	 * even when clients are built on several threads at once.
	 */
	private static AtomicInteger nextClientId = new AtomicInteger(1);

	private int clientId = nextClientId.getAndIncrement();
	private IVHost vhost = null;
	private IApplicationInstance appInstance = null;
	private String ip = null;
	private int protocol = PROTOCOL_RTMP;
	/**
	 * Each client gets its own response functions, property bag and ConnectionHolder;
	 * ConnectionCounter sets and clears the holder's counted flag, so a client is counted at most
	 * once.
	 */
	private ResponseFunctions respFunctions = new ResponseFunctions();
	private WMSProperties properties = new WMSProperties();
	private ConnectionHolder connectionHolder = new ConnectionHolder();
	/**
	 * The chunk size for sending, in bytes, starts at the RTMP default of 128 until
	 * setSendChunkSize changes it.
	 */
	private int sendChunkSize = 128;
	/**
	 * 0 selects AMF0 until setObjectEncoding changes it.
	 */
	private int objectEncoding = 0;
	private int liveRepeaterCapabilities = 0;
	private String flashVer = null;
	private String uri = null;
	private String referrer = null;
	private String pageUrl = null;
	private String queryStr = null;
	private boolean isConnected = false;
	/**
	 * Starts true, so a client is accepted unless something calls setAcceptConnection(false).
	 */
	private boolean acceptConnection = true;
	private String acceptConnectionDescription = null;
	private AMFData acceptConnectionObj = null;
	private AMFData acceptConnectionExObj = null;
	private boolean acceptConnectionExIsRedirect = false;
	/**
	 * getAcceptConnectionAttributes returns this same map, so changes made through it land here.
	 */
	private Map<String, AMFData> acceptConnectionAttributes = new HashMap<String, AMFData>();

	public Client(IVHost vhost, String ip)
	{
		this.vhost = vhost;
		this.ip = ip;
	}

	/**
	 * Joins the client to an application instance; a null instance leaves it unjoined.
	 */
	public void init(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	/**
	 * Compares the client's flashVer (such as "WIN 9,0,124,2") with version, part by part:
	 * negative when older, 0 when equal, positive when newer. A client without a readable
	 * flashVer counts as older.
	 */
	public int testFlashVersion(int[] version)
	{
		if (flashVer == null)
			return -1;
		// The text after the first space is split on commas: "WIN 9,0,124,2" against {9,0,115}
		// compares 9=9 and 0=0, then 124>115, so the result is 1. Without a space, indexOf gives
		// -1 and the whole string is parsed.
		String[] parts = flashVer.substring(flashVer.indexOf(" ") + 1).split(",");
		try
		{
			for (int i = 0; i < version.length; i++)
			{
				// Parts beyond version.length are ignored, and missing parts count as 0, so "WIN
				// 10" against {10,0} gives 0.
				int part = i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
				if (part != version[i])
					return part < version[i] ? -1 : 1;
			}
		}
		catch (NumberFormatException e)
		{
			return -1;
		}
		return 0;
	}

	public int getClientId()
	{
		return clientId;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public String getIp()
	{
		return ip;
	}

	public int getProtocol()
	{
		return protocol;
	}

	public ResponseFunctions getRespFunctions()
	{
		return respFunctions;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public ConnectionHolder getConnectionHolder()
	{
		return connectionHolder;
	}

	public int getSendChunkSize()
	{
		return sendChunkSize;
	}

	public void setSendChunkSize(int sendChunkSize)
	{
		this.sendChunkSize = sendChunkSize;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
	}

	public void setLiveRepeaterCapabilities(int liveRepeaterCapabilities)
	{
		this.liveRepeaterCapabilities = liveRepeaterCapabilities;
	}

	public void setFlashVer(String flashVer)
	{
		this.flashVer = flashVer;
	}

	public void setUri(String uri)
	{
		this.uri = uri;
	}

	public String getReferrer()
	{
		return referrer;
	}

	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}

	public void setPageUrl(String pageUrl)
	{
		this.pageUrl = pageUrl;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public void setIsConnected(boolean isConnected)
	{
		this.isConnected = isConnected;
	}

	public boolean isAcceptConnection()
	{
		return acceptConnection;
	}

	public void setAcceptConnection(boolean acceptConnection)
	{
		this.acceptConnection = acceptConnection;
	}

	public String getAcceptConnectionDescription()
	{
		return acceptConnectionDescription;
	}

	public AMFData getAcceptConnectionObj()
	{
		return acceptConnectionObj;
	}

	public AMFData getAcceptConnectionExObj()
	{
		return acceptConnectionExObj;
	}

	public boolean isAcceptConnectionExIsRedirect()
	{
		return acceptConnectionExIsRedirect;
	}

	public Map<String, AMFData> getAcceptConnectionAttributes()
	{
		return acceptConnectionAttributes;
	}
}
