package com.lanteza.wms.logging;

import org.apache.log4j.Logger;

public class WMSLoggerFactory
{
	public static final String DEFAULT_LOGGER = "com.lanteza.wms";

	public static WMSLogger getLogger(Class cls)
	{
		return new WMSLogger(Logger.getLogger(cls == null ? DEFAULT_LOGGER : cls.getName()));
	}
}
