package com.lanteza.wms.logging;

import com.lanteza.wms.application.IApplicationInstance;

import org.apache.log4j.Logger;

public class WMSLoggerFactory
{
	public static final String DEFAULT_LOGGER = "com.lanteza.wms";
	public static final String ACCESS_LOGGER = "com.lanteza.wms.access";

	public static WMSLogger getLogger(Class cls)
	{
		// A null class gives the com.lanteza.wms logger.
		return new WMSLogger(Logger.getLogger(cls == null ? DEFAULT_LOGGER : cls.getName()));
	}

	/**
	 * The access logger of an application instance (or of the server for null).
	 */
	public static WMSLogger getLoggerObj(IApplicationInstance appInstance)
	{
		// Each call makes a new wrapper around the one shared access logger; only the context
		// string differs between them.
		return new WMSLogger(Logger.getLogger(ACCESS_LOGGER), appInstance == null ? null : appInstance.getContextStr());
	}
}
