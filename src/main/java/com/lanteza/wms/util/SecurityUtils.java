package com.lanteza.wms.util;

import java.net.URI;

public class SecurityUtils
{
	/**
	 * True when the host of the referrer (the client's swfUrl) or the client's IP address is one
	 * of allowDomains or below one of them; "*" allows every client.
	 */
	public static boolean checkReferrer(String referrer, String ip, String[] allowDomains)
	{
		String host = null;
		try
		{
			// A referrer that does not parse as a URI leaves host null, so only "*" or the IP can
			// match.
			host = referrer == null ? null : new URI(referrer).getHost();
		}
		catch (Exception e)
		{
		}

		for (String domain : allowDomains)
		{
			domain = domain.trim().toLowerCase();
			if (domain.length() == 0)
				continue;
			if (domain.equals("*") || domain.equals(ip))
				return true;
			// The suffix match needs the dot, so badexample.com does not pass for example.com.
			if (host != null && (host.toLowerCase().equals(domain) || host.toLowerCase().endsWith("."+domain)))
				return true;
		}
		return false;
	}
}
