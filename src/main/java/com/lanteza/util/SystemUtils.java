package com.lanteza.util;

import java.security.Security;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Process-wide defaults and setup helpers.
 */
public class SystemUtils
{
	/**
	 * Public and mutable, so a change applies to every later reader.
	 */
	public static Locale defaultLocale = Locale.US;
	public static TimeZone defaultTimeZone = TimeZone.getTimeZone("GMT");

	/**
	 * Registers the Bouncy Castle security provider ("BC") once.
	 */
	public static synchronized void addBouncyCastleSecurityProvider()
	{
		// Synchronized so two threads cannot both see the provider missing and add it twice.
		if (Security.getProvider("BC") == null)
			Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
	}

	/**
	 * Replaces each ${name} with its value from vars, then from the Java system properties, then
	 * from the process environment; an unknown name is left as it is.
	 */
	public static String expandEnvironmentVariables(String value, Map<String, String> vars)
	{
		if (value == null)
			return null;

		StringBuffer ret = new StringBuffer();
		int pos = 0;
		while (true)
		{
			int start = value.indexOf("${", pos);
			// A ${ without a closing } ends the scan, and the rest is copied as is.
			int end = start < 0 ? -1 : value.indexOf("}", start);
			if (end < 0)
			{
				ret.append(value.substring(pos));
				break;
			}

			// Names do not nest: in ${a${b}} the name is a${b, and the last } stays as text.
			String name = value.substring(start + 2, end);
			String replacement = vars == null ? null : vars.get(name);
			if (replacement == null)
				replacement = System.getProperty(name);
			if (replacement == null)
				replacement = System.getenv(name);
			ret.append(value.substring(pos, start));
			ret.append(replacement == null ? value.substring(start, end + 1) : replacement);
			// The replacement is not scanned again, so a value containing ${x} stays literal.
			pos = end + 1;
		}
		return ret.toString();
	}
}
