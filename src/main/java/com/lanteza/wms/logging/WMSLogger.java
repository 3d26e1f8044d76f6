package com.lanteza.wms.logging;

import org.apache.log4j.Logger;

/**
 * Logger facade over log4j; the six-argument info form writes an access-log line whose field
 * names come from WMSLoggerIDs.
 */
public class WMSLogger
{
	private Logger logger = null;

	public WMSLogger(Logger logger)
	{
		this.logger = logger;
	}

	public boolean isDebugEnabled()
	{
		return logger.isDebugEnabled();
	}

	public void debug(String msg)
	{
		logger.debug(msg);
	}

	public void info(String msg)
	{
		logger.info(msg);
	}

	public void warn(String msg)
	{
		logger.warn(msg);
	}

	public void error(String msg)
	{
		logger.error(msg);
	}

	public void error(String msg, Throwable t)
	{
		logger.error(msg, t);
	}

	public void info(Object context, Object session, String category, String event, int status, String comment)
	{
		logger.info(WMSLoggerIDs.FD_x_category+"="+category+" "+WMSLoggerIDs.FD_x_event+"="+event+" "+WMSLoggerIDs.FD_x_status+"="+status+" "+WMSLoggerIDs.FD_x_comment+"="+comment);
	}
}
