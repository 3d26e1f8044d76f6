/*
 * Holds fixed release metadata: a build timestamp, a build number, a version string and a project
 * name, each returned unchanged by a static getter.
 */
package com.lanteza.wms.server;

import java.util.Date;

public class ReleaseInfo
{
	private static Date buildDate = new Date(1317425442652L);

	private static String version = "2.2.4.05";

	private static String project = "Wowza Media Server";

	final public static Date getBuildDate()
	{
		return buildDate;
	}

	final public static int getBuildNumber()
	{
		return 27606;
	}

	final public static String getVersion()
	{
		return version;
	}

	final public static String getProject()
	{
		return project;
	}
}
