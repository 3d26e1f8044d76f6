package com.lanteza.wms.util;

import java.util.HashMap;
import java.util.Map;

public class AuthenticationUtils
{
	/**
	 * Parses the parameters of a WWW-Authenticate or Authorization value (after the scheme), such
	 * as realm="cam", nonce="ab,c", qop=auth: names become lower case keys, quoted values lose
	 * their quotes and may hold commas.
	 */
	public static Map<String, String> parseAuthenticationValues(String value)
	{
		// An empty value gives an empty map.
		Map<String, String> values = new HashMap<String, String>();
		int pos = 0;
		int len = value.length();
		while (pos < len)
		{
			// Skips commas and whitespace before each name.
			while (pos < len && (value.charAt(pos) == ',' || Character.isWhitespace(value.charAt(pos))))
				pos++;
			int eq = value.indexOf('=', pos);
			// Text without '=' ends the parse, and the pairs read so far are returned.
			if (eq < 0)
				break;
			String name = value.substring(pos, eq).trim().toLowerCase();
			pos = eq + 1;
			while (pos < len && Character.isWhitespace(value.charAt(pos)))
				pos++;
			StringBuffer item = new StringBuffer();
			if (pos < len && value.charAt(pos) == '"')
			{
				pos++;
				while (pos < len && value.charAt(pos) != '"')
				{
					// A backslash makes the next character literal, so \" inside quotes does not
					// end the value.
					if (value.charAt(pos) == '\\' && pos + 1 < len)
						pos++;
					item.append(value.charAt(pos++));
				}
				// Steps past the closing quote; an unterminated quoted value runs to the end of
				// the text.
				pos++;
			}
			else
			{
				while (pos < len && value.charAt(pos) != ',')
					item.append(value.charAt(pos++));
			}
			// A repeated name keeps its last value.
			values.put(name, item.toString().trim());
		}
		return values;
	}
}
