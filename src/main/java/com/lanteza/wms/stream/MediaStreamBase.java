package com.lanteza.wms.stream;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of media streams. sinfo holds the loaded licence; no licence exists and nothing loads one,
 * so it stays empty.
 */
public class MediaStreamBase
{
	/**
	 * Static, so one map is shared by every stream in the JVM.
	 */
	public static final Map<String, Object> sinfo = new HashMap<String, Object>();
}
