package com.lanteza.util;

import java.net.InetAddress;

/**
 * Network address helpers.
 */
public class NetworkUtils
{
	/**
	 * True for an IPv4 address in 224.0.0.0/4 or an IPv6 address in ff00::/8. Literal addresses
	 * are read without a name lookup; IPv6 may be written in brackets. A host name is resolved; a
	 * null, empty, unresolvable or malformed string gives false.
	 */
	public static boolean isAddressMulticast(String address)
	{
		if (address == null)
			return false;
		String host = address.trim();
		// Brackets are stripped only as a pair, as in [ff02::1].
		if (host.startsWith("[") && host.endsWith("]"))
			host = host.substring(1, host.length() - 1);
		if (host.length() == 0)
			return false;

		int[] ipv4 = parseIPv4(host);
		if (ipv4 != null)
			return (ipv4[0] & 0xf0) == 0xe0;

		boolean isLiteralV6 = host.indexOf(':') >= 0;
		if (!isLiteralV6 && host.matches("[0-9.]+"))
			return false; // numeric but not a valid dotted quad

		try
		{
			// For a host name this does a DNS lookup and can block.
			InetAddress inetAddress = InetAddress.getByName(host);
			return inetAddress.isMulticastAddress();
		}
		catch (Exception e)
		{
			return false;
		}
	}

	private static int[] parseIPv4(String host)
	{
		// Limit -1 keeps trailing empty parts, so "1.2.3." gives four parts with an empty last one
		// and is rejected.
		String[] parts = host.split("\\.", -1);
		if (parts.length != 4)
			return null;
		int[] ret = new int[4];
		for (int i = 0; i < 4; i++)
		{
			String part = parts[i];
			// At most three digits keeps parseInt in range. Leading zeros are accepted, so 010
			// reads as 10.
			if (part.length() == 0 || part.length() > 3)
				return null;
			for (int c = 0; c < part.length(); c++)
			{
				if (!Character.isDigit(part.charAt(c)))
					return null;
			}
			ret[i] = Integer.parseInt(part);
			if (ret[i] > 255)
				return null;
		}
		return ret;
	}
}
