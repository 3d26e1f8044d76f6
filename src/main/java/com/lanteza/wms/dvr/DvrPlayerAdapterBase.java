/*
 * Shared logic for DVR player adapters: picking a start time clamped to the store's storage window
 * and snapped on the type 9 channel, and checking whether the type 9 entries from a given time
 * make a playlist ready or empty.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;

import java.util.List;

public abstract class DvrPlayerAdapterBase implements IDvrPlayerAdapter
{
	private final static Class<DvrPlayerAdapterCupertino> CLASS = DvrPlayerAdapterCupertino.class;
	private final static String CLASSNAME = "DvrPlayerAdapterBase";
	private final static boolean debug = false;
	
	protected long determineDvrStartTime(long desiredStartTime, IDvrStreamStore streamStore)
	{
		int windowSeconds = streamStore.getDvrStorageWindowSeconds();
		
		// Clamp the start time to the DVR storage window
		if(windowSeconds > 0)
		{
			// The current time is converted to seconds to match windowSeconds. The earliest allowed
			// start is that time minus the window, floored at 0. For example, now=100000 ms with a
			// 30 s window gives 70.
			long currentSeconds = streamStore.getTimeController().getCurrentTime()/1000;
			long earliestStart = currentSeconds - windowSeconds;
			
			if(earliestStart < 0)
				earliestStart = 0;
		
			if(desiredStartTime < earliestStart)
				desiredStartTime = earliestStart;
		}
		
		// desiredStartTime is in seconds and is multiplied to milliseconds before the store finds
		// the closest time on channel 9; with no window set it passes through unclamped.
		return streamStore.calculateClosestTime(9, desiredStartTime*1000);
	}
	
	
	public boolean isPlaylistReady(String appName, IApplicationInstance appInstance, String dvrStoreName, String streamName, long time)
	{
		if(appName == null || appInstance == null || dvrStoreName == null || streamName == null)
			return false;
		
		IDvrStore dvrStore = appInstance.getStreams().getDvrStore(dvrStoreName, false);
		
		return isPlaylistReady(dvrStore, streamName, time);
	}
	
	private boolean isPlaylistReady(IDvrStore dvrStore, String streamName, long time)
	{
		if(dvrStore == null || streamName == null)
		{
			return true;
		}

		IDvrStreamStore streamStore = dvrStore.getStreamStore(streamName, false);
		if(streamStore == null)
			return true;
		
		List<DvrManifestEntry> chunks = streamStore.getManifest().getDvrEntriesAtTime(9, time);
		// Ready needs strictly more entries than the minimum: with a minimum of 3, four entries
		// pass and three do not.
		if (chunks.size() > dvrStore.getMinimumAvailableChunks())
			return true;
		
		return false;
	}
	
	
	public boolean isPlaylistEmpty(String appName, IApplicationInstance appInstance, String dvrStoreName, String streamName, long time)
	{
		// Any missing argument makes the playlist count as empty.
		if(appName == null || appInstance == null || dvrStoreName == null || streamName == null)
			return true;
		
		IDvrStore dvrStore = appInstance.getStreams().getDvrStore(dvrStoreName, false);
		
		return isPlaylistEmpty(dvrStore, streamName, time);
	}
	
	private boolean isPlaylistEmpty(IDvrStore dvrStore, String streamName, long time)
	{
		if(dvrStore == null || streamName == null)
			return true;

		IDvrStreamStore streamStore = dvrStore.getStreamStore(streamName, false);
		if(streamStore == null)
			return true;
		
		// Only channel 9 entries from time onward are checked; the audio and data channels are not
		// looked at.
		List<DvrManifestEntry> chunks = streamStore.getManifest().getDvrEntriesAtTime(9, time);
		if (chunks.isEmpty())
			return true;

		return false;
	}
}
