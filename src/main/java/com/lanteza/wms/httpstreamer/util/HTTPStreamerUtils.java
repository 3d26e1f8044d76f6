package com.lanteza.wms.httpstreamer.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class HTTPStreamerUtils
{
	/**
	 * Reads an encryption key file: one "name: value" (or "name=value") a line, names in lower
	 * case; empty lines and lines starting with # are skipped. A file that cannot be read gives an
	 * empty map.
	 */
	public static Map<String, String> parseEncryptionKeyFile(File keyFile)
	{
		Map<String, String> values = new HashMap<String, String>();
		try
		{
			for (String line : Files.readAllLines(keyFile.toPath()))
			{
				line = line.trim();
				// The separator is whichever of ':' and '=' comes first, so "key: a=b" gives the
				// value "a=b" and "iv=0x01:02" gives "0x01:02".
				int pos = line.indexOf(":") >= 0 && (line.indexOf("=") < 0 || line.indexOf(":") < line.indexOf("=")) ? line.indexOf(":") : line.indexOf("=");
				// pos is -1 when a line has neither separator and 0 when the name is empty; both
				// kinds of line are skipped.
				if (line.length() == 0 || line.startsWith("#") || pos <= 0)
					continue;
				// If a name appears twice, the later line wins.
				values.put(line.substring(0, pos).trim().toLowerCase(), line.substring(pos + 1).trim());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error("HTTPStreamerUtils.parseEncryptionKeyFile["+keyFile+"]: "+e.toString());
		}
		return values;
	}

	/**
	 * A key file value as bytes: hex after a "0x" prefix, else base64; null when it is neither.
	 */
	public static byte[] keyFileStrToBytes(String value)
	{
		try
		{
			// "0X" is also taken as hex, since the test runs on the lower-cased value.
			if (value.toLowerCase().startsWith("0x"))
				return BufferUtils.decodeHexString(value.substring(2));
			return Base64.decode(value);
		}
		catch (Exception e)
		{
			// A null value also ends up here and gives null.
			return null;
		}
	}
}
