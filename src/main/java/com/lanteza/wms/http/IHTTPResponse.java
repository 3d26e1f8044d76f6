/*
 * Response headers set by name, plus an output stream.
 */
package com.lanteza.wms.http;

import java.io.OutputStream;

public interface IHTTPResponse
{
	public void setHeader(String name, String value);

	public OutputStream getOutputStream();
}
