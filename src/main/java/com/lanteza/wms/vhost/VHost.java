/*
 * The constructor parses conf/VHost.xml under the home path and loads the VHost property list;
 * nothing else starts until start is called. start creates the handler pool, which bind places in
 * each listener's filter chain. It then creates the idle workers, configures the two policy file
 * handlers, creates the RTP context, and finally binds the host port and the RTSP port on one
 * acceptor. shutdown stops the applications first, then the acceptor, the RTP context, the idle
 * workers and the pool. Applications are created on demand by getApplication and kept by name
 * until shutdown.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrPlayerAdapter;
import com.lanteza.wms.dvr.IDvrStore;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.HTTPClientAccessPolicyHandler;
import com.lanteza.wms.http.HTTPCrossdomainHandler;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.rtp.RTPSessionDescriptionDataProviderBasicRTSPConnection;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtsp.WriteListenerFilter;
import com.lanteza.wms.server.ConnectionHandler;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.util.IdleWorkers;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import edu.emory.mathcs.backport.java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A virtual host: its configuration from conf/VHost.xml, its handler pool, its idle workers and
 * its listeners.
 */
public class VHost implements IVHost
{
	private String name = null;
	private String homePath = null;
	private Document config = null;
	private XPath xpath = XMLUtils.newXPathFactory().newXPath();
	private WMSProperties properties = new WMSProperties();
	private ExecutorService handlerThreadPool = null;
	private IdleWorkers idleWorkers = null;
	private SocketAcceptor acceptor = null;
	private RTPContext rtpContext = null;
	private HTTPCrossdomainHandler crossdomainHandler = new HTTPCrossdomainHandler();
	private HTTPClientAccessPolicyHandler clientAccessPolicyHandler = new HTTPClientAccessPolicyHandler();
	private ReentrantReadWriteLock applicationLock = new ReentrantReadWriteLock();
	/**
	 * Guarded by its own monitor in getApplication and shutdown.
	 */
	private Map<String, Application> applications = new HashMap<String, Application>();

	public VHost(String name, String homePath) throws Exception
	{
		this.name = name;
		// The home path is made absolute once here, against the working directory at construction
		// time, and later file lookups reuse it.
		this.homePath = new File(homePath).getAbsolutePath();
		// A missing or unparsable VHost.xml makes the constructor throw, so no host object exists
		// without a configuration.
		this.config = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(this.homePath, "conf/VHost.xml"));
		NodeList propNodes = (NodeList)xpath.evaluate("/Root/VHost/Properties/Property", config, XPathConstants.NODESET);
		XMLUtils.loadConfigProperties(propNodes, properties);
	}

	/**
	 * Reads a value of conf/VHost.xml by its path below /Root/VHost, or defaultValue when it is
	 * missing or empty.
	 */
	public String getConfigValue(String path, String defaultValue)
	{
		try
		{
			// An XPath that matches nothing yields an empty string, so a missing value and a blank
			// value both fall back to the default.
			String value = xpath.evaluate("/Root/VHost/"+path, config).trim();
			if (value.length() > 0)
				return value;
		}
		catch (Exception e)
		{
			// Only an invalid expression lands here; it is logged as a warning and the default is
			// returned.
			WMSLoggerFactory.getLogger(VHost.class).warn("VHost.getConfigValue["+path+"]: "+e.toString());
		}
		return defaultValue;
	}

	public int getConfigInt(String path, int defaultValue)
	{
		// The default passes through as text, so 16 becomes "16" and parses back. A non-numeric
		// configured value throws NumberFormatException out of start.
		return Integer.parseInt(getConfigValue(path, String.valueOf(defaultValue)));
	}

	public void start() throws Exception
	{
		final AtomicInteger threadCount = new AtomicInteger();
		// Core and maximum sizes are equal, so the pool is fixed at poolSize threads. The queue is
		// unbounded, so extra events wait rather than being rejected, and the 60 second keep-alive
		// only matters beyond the core size.
		int poolSize = getConfigInt("HandlerThreadPool/PoolSize", 16);
		handlerThreadPool = new ThreadPoolExecutor(poolSize, poolSize, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadFactory()
		{
			public Thread newThread(Runnable r)
			{
				// Thread numbers count up from 1 per host, for example VHostWorker-<name>-1, then
				// -2.
				return new VHostWorkerThread(r, "VHostWorker-"+name+"-"+threadCount.incrementAndGet());
			}
		});

		// Idle workers start before any listener is bound, so they are already running when the
		// first connection arrives.
		idleWorkers = new IdleWorkers(getConfigInt("IdleWorkers/CheckFrequency", 50));
		idleWorkers.start();

		crossdomainHandler.setVHost(this);
		crossdomainHandler.setProperties(properties);
		// A VHost property overrides each handler's built-in read frequency.
		crossdomainHandler.setReadFrequency(properties.getPropertyInt("crossDomainReadFrequency", HTTPCrossdomainHandler.CROSSDOMAIN_READ_FREQUENCY));
		clientAccessPolicyHandler.setVHost(this);
		clientAccessPolicyHandler.setProperties(properties);
		clientAccessPolicyHandler.setReadFrequency(properties.getPropertyInt("clientAccessPolicyReadFrequency", HTTPClientAccessPolicyHandler.CLIENTACCESSPOLICY_READ_FREQUENCY));

		// The UDP port range text is handed over unparsed; parsing it is up to RTPContext.
		rtpContext = new RTPContext(this, getConfigValue("RTP/UDPPortRange", "6970-9999"));

		acceptor = new SocketAcceptor();
		int hostPort = getConfigInt("HostPort/Port", 1935);
		// The host port defaults to 1935 and gets a handler created with false, so each
		// connection's protocol is chosen from its first byte.
		bind(acceptor, getConfigValue("HostPort/IpAddress", "*"), hostPort, new ConnectionHandler(this, false));
		WMSLoggerFactory.getLogger(VHost.class).info("VHost.start["+name+"]: host port listening: "+hostPort);
		int rtspPort = getConfigInt("RTSPPort/Port", 554);
		// The same acceptor takes a second binding; this handler treats every connection as RTSP.
		// The port defaults to 554.
		bind(acceptor, getConfigValue("RTSPPort/IpAddress", "*"), rtspPort, new ConnectionHandler(this, true));
		WMSLoggerFactory.getLogger(VHost.class).info("VHost.start["+name+"]: RTSP port listening: "+rtspPort);
	}

	private void bind(SocketAcceptor socketAcceptor, String ipAddress, int port, ConnectionHandler handler) throws Exception
	{
		SocketAcceptorConfig acceptorConfig = new SocketAcceptorConfig();
		// SO_REUSEADDR lets the port be bound again while old connections are still closing.
		acceptorConfig.setReuseAddress(true);
		// With MANUAL, MINA adds no executor of its own, so the executor filter below is the only
		// hand-off from the I/O thread.
		acceptorConfig.setThreadModel(ThreadModel.MANUAL);
		// The executor filter is added first, so the write listener filter and the handler both
		// run on handlerThreadPool threads.
		acceptorConfig.getFilterChain().addLast("executor", new ExecutorFilter(new ExecutorExecutor(handlerThreadPool)));
		acceptorConfig.getFilterChain().addLast("writeListener", new WriteListenerFilter());
		// "*" binds the wildcard address on every interface; any other value binds only that
		// address.
		InetSocketAddress address = ipAddress.equals("*") ? new InetSocketAddress(port) : new InetSocketAddress(ipAddress, port);
		socketAcceptor.bind(address, handler, acceptorConfig);
	}

	public void shutdown()
	{
		List<Application> apps = null;
		// The map is copied and emptied under its lock, and each application is shut down after
		// the lock is released.
		synchronized (applications)
		{
			apps = new ArrayList<Application>(applications.values());
			applications.clear();
		}
		for (Application app : apps)
			app.shutdown();

		// The null checks let shutdown run even when start never ran or failed part way.
		if (acceptor != null)
			acceptor.unbindAll();
		if (rtpContext != null)
			rtpContext.shutdown();
		if (idleWorkers != null)
			idleWorkers.stop();
		if (handlerThreadPool != null)
			handlerThreadPool.shutdownNow();
	}

	/**
	 * The host's HTTP provider: the policy files, else 404.
	 */
	public void handleHTTPRequest(IHTTPRequest req, RtmpResponseMessage resp)
	{
		boolean handled = false;
		String query = req.getHeader("query");
		// The first matching handler wins: crossdomain, then client access policy, then DVR. For
		// DVR, the query is wrapped in '&' so the parameter must start a parameter, at the front
		// or right after an '&'. For example, "&x=1&" plus QUERY_PARAM_DVR plus "&" matches, while
		// the same name inside another value does not. Any text may follow the name.
		if (crossdomainHandler.isCrossdomainRequest(this, req))
			handled = crossdomainHandler.handleCrossdomainRequest(this, req, resp);
		else if (clientAccessPolicyHandler.isClientAccessPolicyRequest(this, req))
			handled = clientAccessPolicyHandler.handleClientAccessPolicyRequest(this, req, resp);
		else if (query != null && ("&"+query+"&").indexOf("&"+IDvrPlayerAdapter.QUERY_PARAM_DVR) >= 0)
			handled = handleDvrRequest(req.getHeader("context"), query, resp);

		// This 404 covers both a request no handler matched and a DVR request that found no
		// content.
		if (!handled)
		{
			resp.initHeadersHTTP();
			resp.setResponseCode(RtmpResponseMessage.HTTP_STATUS_NOT_FOUND);
			resp.appendBody("404 Not Found\n");
		}
	}

	public IApplication getApplication(String name)
	{
		// Null or empty names, and names with no folder, return null before the lock is taken, so
		// no map entry is created for them.
		if (name == null || name.length() == 0 || !new File(homePath, "applications/"+name).isDirectory())
			return null;

		synchronized (applications)
		{
			Application app = applications.get(name);
			// Each name gets one Application. Later calls return the same object until shutdown
			// clears the map.
			if (app == null)
			{
				app = new Application(this, name);
				applications.put(name, app);
			}
			return app;
		}
	}

	public ReentrantReadWriteLock getApplicationLock()
	{
		return applicationLock;
	}

	/**
	 * DVR playback over HTTP: /APP/STREAM/playlist.m3u8?DVR (with time=SECONDS, and delta for a
	 * delta playlist) and the segments it lists, /APP/STREAM/media_N.ts?DVR. A playlist that is
	 * not ready yet answers 503; what does not exist answers 404.
	 */
	private boolean handleDvrRequest(String path, String query, RtmpResponseMessage resp)
	{
		// The leading "/" yields an empty first part. "/app/stream/playlist.m3u8" therefore splits
		// into "", "app", "stream", "playlist.m3u8" (length 4), and any other shape falls through
		// to 404.
		String[] parts = path.split("/");
		IApplication app = parts.length == 4 ? getApplication(parts[1]) : null;
		if (app == null)
			return false;
		IApplicationInstance appInstance = app.getAppInstance("");
		String streamName = parts[2];
		String file = parts[3];
		long time = 0;
		boolean isDelta = false;
		for (String param : query.split("&"))
		{
			// Only QUERY_PARAM_TIME followed by '=' and digits sets the time; for example "=30"
			// gives 30. Other forms leave 0, and more digits than a long holds throw
			// NumberFormatException.
			if (param.matches(IDvrPlayerAdapter.QUERY_PARAM_TIME+"=\\d+"))
				time = Long.parseLong(param.substring(IDvrPlayerAdapter.QUERY_PARAM_TIME.length() + 1));
			// The delta flag is set by any parameter that starts with QUERY_PARAM_DELTA, whatever
			// follows it.
			isDelta |= param.startsWith(IDvrPlayerAdapter.QUERY_PARAM_DELTA);
		}

		DvrPlayerAdapterCupertino adapter = new DvrPlayerAdapterCupertino();
		byte[] content = null;
		// This is the playlist type; it is replaced below only for a segment.
		String contentType = "application/vnd.apple.mpegurl";
		if (file.endsWith(".m3u8"))
		{
			// The readiness check takes milliseconds, while the playlist calls below take seconds:
			// a time of 30 is checked as 30000.
			if (!adapter.isPlaylistReady(app.getName(), appInstance, IDvrStore.DVR_DEFAULT_STORE, streamName, time * 1000))
			{
				resp.initHeadersHTTP();
				resp.setResponseCode(503);
				resp.appendBody("DVR playlist not ready\n");
				return true;
			}
			content = isDelta ? adapter.getDeltaPlaylist(IDvrStore.DVR_DEFAULT_STORE, appInstance, streamName, file, time) : adapter.getAbsolutePlaylist(IDvrStore.DVR_DEFAULT_STORE, appInstance, streamName, file, time);
		}
		else if (file.matches(DvrPlayerAdapterCupertino.SEGMENT_PREFIX+"\\d+\\"+DvrPlayerAdapterCupertino.SEGMENT_SUFFIX))
		{
			// The number between the prefix and the suffix picks the segment, so media_12.ts asks
			// for segment 12.
			content = adapter.getSegment(IDvrStore.DVR_DEFAULT_STORE, appInstance, streamName, Integer.parseInt(file.substring(DvrPlayerAdapterCupertino.SEGMENT_PREFIX.length(), file.length() - DvrPlayerAdapterCupertino.SEGMENT_SUFFIX.length())));
			contentType = "video/MP2T";
		}
		// An unknown file name, or an adapter that returns nothing, yields false, so the caller
		// answers 404.
		if (content == null)
			return false;
		resp.setHeader("Content-Type", contentType);
		resp.appendBody(content);
		return true;
	}

	public IFasterByteArrayOutputStream getOutputStream()
	{
		// Each call returns a new, separate stream.
		return new FasterByteArrayOutputStream();
	}

	public String getName()
	{
		return name;
	}

	public String getHomePath()
	{
		return homePath;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public ExecutorService getHandlerThreadPool()
	{
		return handlerThreadPool;
	}

	public IdleWorkers getIdleWorkers()
	{
		return idleWorkers;
	}

	public RTPContext getRTPContext()
	{
		return rtpContext;
	}

	/**
	 * The connector of streams pulled from sources.
	 */
	public RTPSessionDescriptionDataProviderBasicRTSPConnection getMediaCasterConnection()
	{
		// This delegates to the static getInstance, so the result does not depend on this host's
		// state.
		return RTPSessionDescriptionDataProviderBasicRTSPConnection.getInstance();
	}
}
