/*
 * Serves a cross-domain policy XML document over HTTP for a virtual host. The document is read
 * from a file and cached in memory. Callers test a request with isClientAccessPolicyRequest, then
 * call handleClientAccessPolicyRequest, which re-reads the file once the cache is older than
 * readFrequency milliseconds and writes it as text/xml. Placeholders in the file path are expanded
 * once against the vhost, so setVHost and setProperties belong before the first request.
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

public class HTTPClientAccessPolicyHandler
{
	public static final int CLIENTACCESSPOLICY_READ_FREQUENCY = 10000;

	private IVHost vhost = null;
	private String clientAccessPolicyPath = "${com.lanteza.wms.context.VHostConfigHome}/conf/clientaccesspolicy.xml";
	private boolean clientAccessPolicyResolved = false;
	/**
	 * -1 means never read; it advances only after a read attempt on an existing file.
	 */
	private long lastClientAccessPolicyRead = -1;
	private String clientAccessPolicyStr = null;
	private int readFrequency = CLIENTACCESSPOLICY_READ_FREQUENCY;


	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	/**
	 * Expands the path on the first call made while a vhost is set, then reuses the stored result,
	 * so a path set later through setProperties is used unexpanded. With no vhost, the raw path is
	 * returned and expansion waits.
	 */
	public File getClientAccessPolicyFile()
	{
		if (!clientAccessPolicyResolved && vhost != null)
		{
			Map<String, String> environmentVars = new HashMap<String, String>();
			environmentVars.put("com.lanteza.wms.context.VHost", vhost.getName());
			environmentVars.put("com.lanteza.wms.context.VHostConfigHome", vhost.getHomePath());

			clientAccessPolicyPath = SystemUtils.expandEnvironmentVariables(clientAccessPolicyPath, environmentVars);

			clientAccessPolicyResolved = true;
		}

		return new File(clientAccessPolicyPath);
	}

	public void setProperties(WMSProperties props)
	{
		if (props != null)
		{
			clientAccessPolicyPath = props.getPropertyStr("ClientAccessPolicyPath", clientAccessPolicyPath);
		}
	}

	/**
	 * Substring match on the context header, so /app/clientaccesspolicy.xml matches; a missing
	 * header is treated as empty and never matches.
	 */
	public boolean isClientAccessPolicyRequest(IVHost vhost, IHTTPRequest req)
	{
		String contextStr = req.getHeader("context");
		if (contextStr == null)
			contextStr = "";

		return (contextStr.indexOf("clientaccesspolicy.xml") >= 0);
	}

	public boolean handleClientAccessPolicyRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		long curTime = System.currentTimeMillis();

		// Re-read when nothing is cached or more than readFrequency ms have passed since the last
		// read. For example, with 10000 ms, after a read at t=0, a request at t=10000 uses the
		// cache and one at t=10001 reads again.
		if (clientAccessPolicyStr == null || (curTime - lastClientAccessPolicyRead) > readFrequency)
		{
			File f = getClientAccessPolicyFile();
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

					clientAccessPolicyStr = out.toString();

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

				// If the file is missing this stays unchanged, so with the initial -1 every
				// request checks the file again.
				lastClientAccessPolicyRead = curTime;
			}
		}

		// No policy file could be read: fall back to an empty policy
		if (clientAccessPolicyStr == null)
		{
			clientAccessPolicyStr = "";
			clientAccessPolicyStr += "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
			clientAccessPolicyStr += "<access-policy>";
			clientAccessPolicyStr += "</access-policy>";
		}

		// Empty only when an existing file had no lines: the caller gets false and nothing is
		// written. A failed write is logged but still returns true.
		if (clientAccessPolicyStr.length() == 0)
			return false;

		try
		{
			resp.setHeader("Content-Type", "text/xml");
			resp.setHeader("Cache-Control", "no-cache");
			resp.setHeader("Connection", "Keep-Alive");
			resp.getOutputStream().write(clientAccessPolicyStr.getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPClientAccessPolicyHandler.class).error("HTTPClientAccessPolicyHandler.handleClientAccessPolicyRequest: " + e.toString());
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
