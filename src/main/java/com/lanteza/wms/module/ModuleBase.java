package com.lanteza.wms.module;

import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Base of server modules.
 */
public class ModuleBase
{
	public static WMSLogger getLogger()
	{
		return WMSLoggerFactory.getLogger(ModuleBase.class);
	}
}
