package com.lanteza.wms.module;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.response.ResponseFunction;

/**
 * Base of server modules.
 */
public class ModuleBase
{
	public static WMSLogger getLogger()
	{
		return WMSLoggerFactory.getLogger(ModuleBase.class);
	}

	/**
	 * Queues a _result for the call's transaction id (params[1]) with data as its value.
	 */
	public void sendResult(IClient client, AMFDataList params, AMFData data)
	{
		ResponseFunction response = new ResponseFunction((Client)client);
		// params[1] is the call's transaction id, which the _result echoes. It must decode as a
		// Double, or the cast throws.
		response.createDefaultMessage("_result", ((Double)params.get(1).getValue()).doubleValue());
		response.addBody(data);
		((Client)client).getRespFunctions().add(response);
	}
}
