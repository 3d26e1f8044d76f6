/*
 * Tracks which MINA sessions are open for each source URL in one static map. Both methods
 * synchronize on the class, so they can be called from any thread.
 */
package com.lanteza.wms.mediacaster.rtp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;

/**
 * The open RTSP pull connections by source URL.
 */
public class RTPSessionDescriptionDataProviderBasicRTSPSingleton
{
	/**
	 * A URL's entry exists only while its list is non-empty.
	 */
	private static Map<String, List<IoSession>> sessions = new HashMap<String, List<IoSession>>();

	public static synchronized void addSession(String url, IoSession session)
	{
		List<IoSession> list = sessions.get(url);
		if (list == null)
		{
			list = new ArrayList<IoSession>();
			sessions.put(url, list);
		}
		// Adding the same session twice lists it twice, and each removeSession call removes one
		// occurrence.
		list.add(session);
	}

	public static synchronized void removeSession(String url, IoSession session)
	{
		List<IoSession> list = sessions.get(url);
		if (list != null)
		{
			list.remove(session);
			// Dropping the empty list keeps the map from holding URLs that have no sessions.
			if (list.isEmpty())
				sessions.remove(url);
		}
	}
}
