package com.lanteza.util;

/**
 * Base64 (RFC 4648, standard alphabet with padding) for SDP sprop-parameter-sets and the Basic
 * authorization header. Decoding skips whitespace, accepts missing padding and the URL-safe
 * alphabet, and returns null for input that is not Base64.
 */
public class Base64
{
	public static byte[] decode(String str)
	{
		if (str == null)
			return null;

		StringBuilder clean = new StringBuilder(str.length());
		for (int i = 0; i < str.length(); i++)
		{
			char c = str.charAt(i);
			if (!Character.isWhitespace(c))
				clean.append(c);
		}
		String data = clean.toString();

		try
		{
			// '-' and '_' occur only in the URL-safe alphabet, so either one selects that decoder.
			// Input that mixes both alphabets then fails, and the method returns null.
			if (data.indexOf('-') >= 0 || data.indexOf('_') >= 0)
				return java.util.Base64.getUrlDecoder().decode(data);
			return java.util.Base64.getDecoder().decode(data);
		}
		catch (IllegalArgumentException e)
		{
			return null;
		}
	}

	public static String encodeBytes(byte[] buf)
	{
		if (buf == null)
			return null;
		return java.util.Base64.getEncoder().encodeToString(buf);
	}
}
