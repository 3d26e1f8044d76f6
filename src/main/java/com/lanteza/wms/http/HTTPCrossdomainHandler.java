/*
 * Serves a crossdomain.xml policy over HTTP for a virtual host and keeps the file's text cached
 * between reads. isCrossdomainRequest picks out matching requests, and handleCrossdomainRequest
 * then refreshes the cache when it is older than readFrequency milliseconds and writes it as
 * text/xml. If no file can be read, a policy with no entries is sent. The path may hold vhost
 * placeholders, expanded on first use, so the vhost and properties must be set before that.
 */
package com.lanteza.wms.http;

import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

public class HTTPCrossdomainHandler
{
	public static final int CROSSDOMAIN_READ_FREQUENCY = 10000;

	private IVHost vhost = null;
	private String crossDomainPath = "${com.lanteza.wms.context.VHostConfigHome}/conf/crossdomain.xml";
	private boolean crossDomainResolved = false;
	/**
	 * Stays -1 until an existing file is read; while it is -1 the age test always passes.
	 */
	private long lastCrossDomainRead = -1;
	private String crossDomainStr = null;
	private int readFrequency = CROSSDOMAIN_READ_FREQUENCY;

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	/**
	 * Resolution happens once, on the first call made with a vhost set. Later calls return the
	 * stored path, even if setProperties replaced it with one holding placeholders.
	 */
	public File getCrossdomainFile()
	{
		if (!crossDomainResolved && vhost != null)
		{
			Map<String, String> environmentVars = new HashMap<String, String>();
			environmentVars.put("com.lanteza.wms.context.VHost", vhost.getName());
			environmentVars.put("com.lanteza.wms.context.VHostConfigHome", vhost.getHomePath());

			crossDomainPath = SystemUtils.expandEnvironmentVariables(crossDomainPath, environmentVars);

			crossDomainResolved = true;
		}

		return new File(crossDomainPath);
	}

	public void setProperties(WMSProperties props)
	{
		if (props != null)
		{
			// The property key here is crossDomainPath, with a lower-case first letter.
			crossDomainPath = props.getPropertyStr("crossDomainPath", crossDomainPath);
		}
	}

	/**
	 * A context header such as /vod/crossdomain.xml matches by substring; no header means no
	 * match.
	 */
	public boolean isCrossdomainRequest(IVHost vhost, IHTTPRequest req)
	{
		String contextStr = req.getHeader("context");
		if (contextStr == null)
			contextStr = "";
		return (contextStr.indexOf("crossdomain.xml") >= 0);
	}

	public boolean handleCrossdomainRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		long curTime = System.currentTimeMillis();

		// Re-read when nothing is cached or more than readFrequency ms have passed since the last
		// read. For example, with 10000 ms, after a read at t=0, a request at t=10000 uses the
		// cache and one at t=10001 reads again.
		if (crossDomainStr == null || (curTime - lastCrossDomainRead) > readFrequency)
		{
			File f = getCrossdomainFile();
			if (f.exists())
			{
				BufferedReader in = null;

				try
				{
					StringBuffer out = new StringBuffer();

					in = new BufferedReader(new FileReader(f));

					String line = null;
					while ((line = in.readLine()) != null)
						out.append(line + "\n");

					crossDomainStr = out.toString();
				}
				catch (Exception e)
				{
				}
				finally
				{
					if (in != null)
					{
						try
						{
							in.close();
						}
						catch (Exception e)
						{
						}
					}
				}

				// Not reached when the file is missing, so the check repeats on each request until
				// the file appears.
				lastCrossDomainRead = curTime;
			}
		}

		// No policy file could be read: fall back to an empty policy
		if (crossDomainStr == null)
		{
			crossDomainStr = "";
			crossDomainStr += "<?xml version=\"1.0\"?>\n";
			crossDomainStr += "<!DOCTYPE cross-domain-policy SYSTEM \"http://www.adobe.com/xml/dtds/cross-domain-policy.dtd\">\n";
			crossDomainStr += "<cross-domain-policy>\n";
			crossDomainStr += "</cross-domain-policy>\n";
		}

		// Only an existing but empty file leaves the string empty; false is returned and the
		// response is untouched. Exceptions while writing are logged, and true is still returned.
		if (crossDomainStr.length() == 0)
			return false;

		try
		{
			resp.setHeader("Content-Type", "text/xml");
			resp.setHeader("Cache-Control", "no-cache");
			resp.setHeader("Connection", "Keep-Alive");
			resp.getOutputStream().write(crossDomainStr.getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPCrossdomainHandler.class).error("HTTPCrossdomainHandler.handleCrossdomainRequest: " + e.toString());
		}

		return true;
	}
	public int getReadFrequency()
	{
		return readFrequency;
	}
	public void setReadFrequency(int readFrequency)
	{
		this.readFrequency = readFrequency;
	}
}
