/*
 * Read access to a request's headers by name.
 */
package com.lanteza.wms.http;

public interface IHTTPRequest
{
	public String getHeader(String name);
}
