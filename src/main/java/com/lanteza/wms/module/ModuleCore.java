package com.lanteza.wms.module;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;

/**
 * The core module that every application lists first. It answers the RTMP connect command.
 */
public class ModuleCore extends ModuleBase
{
	/**
	 * Connects the client to its own virtual host.
	 */
	public static void connect(IClient client, RequestFunction function, AMFDataList params)
	{
		ModuleConnect.connect(client.getVHost(), client, function, params);
	}
}
