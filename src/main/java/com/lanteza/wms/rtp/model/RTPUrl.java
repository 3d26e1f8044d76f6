package com.lanteza.wms.rtp.model;

import com.lanteza.wms.application.IApplicationInstance;

/**
 * A parsed rtsp://host[:port]/app[/instance]/stream[?query] URL. A stream name that is itself a
 * URL (live/rtsp://camera/cam) is kept whole.
 */
public class RTPUrl
{
	private String url = null;
	private String host = null;
	private String appName = "";
	private String appInstanceName = IApplicationInstance.DEFAULT_APPINSTANCE_NAME;
	private String streamName = "";
	private String queryStr = null;

	public RTPUrl(String url)
	{
		// the query of a URL stream name stays with that name
		int outer = url.indexOf("://");
		boolean isUrlStream = outer >= 0 && url.indexOf("://", outer + 3) >= 0;
		String rest = url;
		int qpos = rest.indexOf("?");
		if (qpos >= 0 && !isUrlStream)
		{
			queryStr = rest.substring(qpos + 1);
			rest = rest.substring(0, qpos);
		}
		this.url = rest;

		// Without a scheme, the first path part is taken as host[:port].
		if (outer >= 0)
			rest = rest.substring(outer + 3);
		int pos = rest.indexOf("/");
		String hostPort = pos >= 0 ? rest.substring(0, pos) : rest;
		rest = pos >= 0 ? rest.substring(pos + 1) : "";
		// The port is dropped and only the host is kept.
		host = hostPort.indexOf(":") >= 0 ? hostPort.substring(0, hostPort.indexOf(":")) : hostPort;

		pos = rest.indexOf("/");
		appName = pos >= 0 ? rest.substring(0, pos) : rest;
		rest = pos >= 0 ? rest.substring(pos + 1) : "";

		int schemePos = rest.indexOf("://");
		if (schemePos >= 0)
		{
			// a URL stream name: what comes before its scheme is the instance
			int start = schemePos;
			while (start > 0 && rest.charAt(start - 1) != '/')
				start--;
			if (start > 1)
				appInstanceName = rest.substring(0, start - 1);
			streamName = rest.substring(start);
		}
		else
		{
			// app/stream or app/instance/stream
			pos = rest.indexOf("/");
			// An instance is taken only when at least two slashes remain. So "cam" keeps the
			// default instance, and "inst/a/b" gives instance inst and stream "a/b".
			if (pos >= 0 && rest.indexOf("/", pos + 1) >= 0)
			{
				appInstanceName = rest.substring(0, pos);
				rest = rest.substring(pos + 1);
			}
			streamName = rest;
		}
	}

	/**
	 * The URL without its query: the key of a stream between ANNOUNCE and SETUP.
	 */
	public String getUrlId()
	{
		return url;
	}

	public String getHost()
	{
		return host;
	}

	public String getAppName()
	{
		return appName;
	}

	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public String getQueryStr()
	{
		return queryStr;
	}
}
