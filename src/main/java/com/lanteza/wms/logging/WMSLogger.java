package com.lanteza.wms.logging;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;

/**
 * Logger facade over log4j; the six-argument info form writes an access-log line whose field
 * names come from WMSLoggerIDs.
 */
public class WMSLogger
{
	private Logger logger = null;
	private String contextStr = null;

	/**
	 * Access-log lines from this logger carry no ctx field.
	 */
	public WMSLogger(Logger logger)
	{
		this.logger = logger;
	}

	/**
	 * A logger whose access-log lines carry the application instance context.
	 */
	public WMSLogger(Logger logger, String contextStr)
	{
		this.logger = logger;
		this.contextStr = contextStr;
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

	/**
	 * An access-log line: category, event, status, the context and the stream name and client IP
	 * that the caller put into the log4j MDC, and a comment.
	 */
	public void info(Object context, Object session, String category, String event, int status, String comment)
	{
		StringBuffer line = new StringBuffer();
		line.append(WMSLoggerIDs.FD_x_category+"="+category+" "+WMSLoggerIDs.FD_x_event+"="+event+" "+WMSLoggerIDs.FD_x_status+"="+status);
		// A server-level logger (null context) leaves the ctx field out.
		if (contextStr != null)
			line.append(" "+WMSLoggerIDs.FD_x_ctx+"="+contextStr);
		// log4j MDC values belong to each thread, so only fields that the logging thread set
		// appear here; fields it did not set are left out.
		for (String field : new String[]{WMSLoggerIDs.FD_x_sname, WMSLoggerIDs.FD_c_ip})
		{
			if (MDC.get(field) != null)
				line.append(" "+field+"="+MDC.get(field));
		}
		// The comment is always the last field, so spaces inside it cannot be taken for the start
		// of another field.
		line.append(" "+WMSLoggerIDs.FD_x_comment+"="+comment);
		logger.info(line.toString());
	}
}
