package com.lanteza.wms.http;

import java.util.HashMap;
import java.util.Map;

/**
 * A parsed HTTP request. Header names are kept lower case; the request path is the "context"
 * header, the query string the "query" header.
 */
public class HTTPRequestMessage implements IHTTPRequest
{
	private String method = null;
	private String protocol = null;
	private Map<String, String> headers = new HashMap<String, String>();
	private byte[] body = null;

	/**
	 * Parses the header block (request line and headers, without the blank line).
	 */
	public HTTPRequestMessage(String headerBlock)
	{
		// Both CRLF and bare LF end a line.
		String[] lines = headerBlock.split("\r\n|\n");
		String[] requestLine = lines[0].trim().split(" ");
		method = requestLine[0];
		// A request line with only a method gives path / and protocol HTTP/1.0.
		String uri = requestLine.length > 1 ? requestLine[1] : "/";
		protocol = requestLine.length > 2 ? requestLine[2] : "HTTP/1.0";

		int queryPos = uri.indexOf("?");
		headers.put("context", queryPos >= 0 ? uri.substring(0, queryPos) : uri);
		// Without a ? there is no query entry, so getHeader("query") gives null.
		if (queryPos >= 0)
			headers.put("query", uri.substring(queryPos + 1));

		for (int i = 1; i < lines.length; i++)
		{
			int pos = lines[i].indexOf(":");
			// Names are lower-cased and values trimmed; a repeated header keeps its last value; a
			// line with no colon, or one first, is skipped.
			if (pos > 0)
				headers.put(lines[i].substring(0, pos).trim().toLowerCase(), lines[i].substring(pos + 1).trim());
		}
	}

	public String getHeader(String name)
	{
		return headers.get(name.toLowerCase());
	}

	public String getMethod()
	{
		return method;
	}

	public String getProtocol()
	{
		return protocol;
	}

	public byte[] getBody()
	{
		return body;
	}

	public void setBody(byte[] body)
	{
		this.body = body;
	}

	/**
	 * The connection ends after the response for HTTP/1.0 without keep-alive and for
	 * "Connection: close".
	 */
	public boolean isKeepAlive()
	{
		String connection = getHeader("connection");
		if (connection != null)
			return !connection.equalsIgnoreCase("close");
		// Without a Connection header only HTTP/1.0 closes; any value but close keeps the
		// connection, even on HTTP/1.0.
		return !protocol.equals("HTTP/1.0");
	}
}
