package com.lanteza.wms.client;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.vhost.IVHost;

/**
 * An RTMP client connection as modules see it.
 */
public interface IClient
{
	/**
	 * Client takes its ids from a shared counter starting at 1.
	 */
	public int getClientId();

	public IVHost getVHost();

	public IApplicationInstance getAppInstance();
}
