package com.lanteza.wms.dvr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * The DvrChannelManifest acts as a container/holder for all of the metadata
 * entries of DvrChunks that are stored in the DVR stream file system.
 * 
 *
 */
public class DvrChannelManifest 
{
	
	private static final String CLASSNAME = "DvrChannelManifest";
	
	/**
	 * Set by every put, so it follows the most recently added entry, not the latest stop time.
	 */
	private long dvrTime = 0; 						// stop timecode of the last DVR chunk entered into this set
	private int type;
	/**
	 * Counts only entries that have an artifact; entries without one add and remove nothing.
	 */
	private long runningSize = 0;					// total size of all chunks added/removed
	
	/**
	 * Both maps hold the same entries, keyed by start timecode and by index; put and remove must
	 * keep them in step.
	 */
	private final TreeMap<Long, DvrManifestEntry> timeMap = new TreeMap<Long, DvrManifestEntry>();
	private final TreeMap<Integer, DvrManifestEntry> indexMap = new TreeMap<Integer, DvrManifestEntry>();
	
	public DvrChannelManifest(int type)
	{
		this.type = type;
	}
	
	/**
	 * Updates the Manifest data with a DvrChunk
	 * @param entry	entry for DVR chunk 
	 */
	public void addToManifest(DvrManifestEntry entry)
	{
		long startTimecode = entry.getStartTimecode();
    	// An entry that reuses an existing index or start time replaces the older one in that map,
    	// but runningSize still grows by the new size.
    	put(entry.getIndex(), startTimecode, entry);
    	incrementRunningSize(entry);
	}

	private synchronized void incrementRunningSize(DvrManifestEntry entry)
	{
		if (entry != null)
		{
			DvrChunkArtifact dvrArtifact = entry.getDvrArtifact();
			if (dvrArtifact != null)
				runningSize += dvrArtifact.size; 
		}
		
	}
	
	private void decrementRunningSize(DvrManifestEntry entry)
	{
		if (entry != null)
		{
			DvrChunkArtifact dvrArtifact = entry.getDvrArtifact();
			if (dvrArtifact != null)
				runningSize -= dvrArtifact.size; 
		}
	}
	
	
	public long getChunksSize()
	{
		return runningSize;
	}
	
	
	/**
	 * Retrieves the internal timemap
	 * CALL SYNCHRONIZED!
	 * 
	 * @return map of entries
	 */
	public Map<Long, DvrManifestEntry> getTimeMap()
	{
		// The view is live, not a copy, so iterating it without holding this object's lock can
		// race with put and remove.
		return Collections.unmodifiableMap(timeMap);
	}
	
	
	/**
	 * Retrieves the internal indexmap
	 * CALL SYNCHRONIZED!
	 * 
	 * @return map of entries
	 */
	public Map<Integer, DvrManifestEntry> getIndexMap()
	{
		return Collections.unmodifiableMap(indexMap);
	}
	
 
	private void put(Integer index, Long startTime, DvrManifestEntry entry)
	{
		synchronized(this)
		{
			indexMap.put(index, entry);
			timeMap.put(startTime, entry);
			
			dvrTime = entry.getStopTimecode();
		}
	}
	
	public DvrManifestEntry getDvrEntryAtTime(long startTimecode)
	{
		DvrManifestEntry result = null;
		
		synchronized(this)
		{
			result = timeMap.get(startTimecode);
		}
		
		return result;
	}
	
	public DvrManifestEntry getDvrEntryByIndex(int index)
	{
		DvrManifestEntry result = null;
		
		synchronized(this)
		{
			result = indexMap.get(index);
		}
		
		return result;
	}
	
	
	/**
	 * Retrieves the manifest entry that begins on or before the provided time.
	 * 
	 * @param startTime
	 * @param isInclusive if true, the entry will be returned if the startTime param matches the exact timecode of an entry
	 * @return entry for chunk of video
	 */
	public DvrManifestEntry getDvrEntryStartingBeforeTime(long startTime, boolean isInclusive)
	{
		DvrManifestEntry result = null;
		
		synchronized(this)
		{
			// With isInclusive, an entry starting exactly at startTime is the last one of the head.
			SortedMap<Long, DvrManifestEntry> targetMap = getTimeMapHeadCopy(startTime, isInclusive);
			if (!targetMap.isEmpty())
			{
				long lastKey = targetMap.lastKey();
				result = targetMap.get(lastKey);
			}
		}
		
		return result;
	}
	


	/**
	 * Retrieves the set of manifest entries that begin on or after the provided time.
	 * 
	 * @param startTime return manifest entries with a start time >= this param value
	 * @return list of matching entries
	 */
	public List<DvrManifestEntry> getDvrEntriesStartingAtTime(long startTime)
	{
		List<DvrManifestEntry> result = new ArrayList<DvrManifestEntry>();
		
		synchronized(this)
		{
			SortedMap<Long, DvrManifestEntry> targetMap = getTimeMapTailCopy(startTime, true);
			result.addAll(targetMap.values());
		}
		
		return result;
	}
	


	/**
	 * Retrieves the set of manifest entries that begin after the provided time.
	 * 
	 * @param startTime return manifest entries with a start time > this param value
	 * @return list of matching entries
	 */
	public List<DvrManifestEntry> getDvrEntriesStartingAfterTime(long startTime)
	{
		List<DvrManifestEntry> result = new ArrayList<DvrManifestEntry>();
		
		synchronized(this)
		{
		    SortedMap<Long, DvrManifestEntry> targetMap = getTimeMapTailCopy(startTime, false);
		    // Redundant after an exclusive tail copy, but harmless.
		    targetMap.remove(startTime);
			result.addAll(targetMap.values());
		}
		
		return result;
	}
	
	

	public List<DvrManifestEntry> getDvrEntriesStartingAtTime(long startTime, int maxChunks)
	{
		List<DvrManifestEntry> result = new ArrayList<DvrManifestEntry>();
		
		synchronized(this)
		{
			// The lock is reentrant, so the nested synchronized call is allowed.
			List<DvrManifestEntry> allEntries = getDvrEntriesStartingAtTime(startTime);
		    try
		    {
		    	// subList is a view of a private list, so the result stays valid; maxChunks below
		    	// zero throws and gives an empty list.
		    	result = allEntries.subList(0, Math.min(allEntries.size(), maxChunks));
		    }
		    catch (IndexOutOfBoundsException e)
		    {
		        e.printStackTrace();
		    }
		}
		
		return result;
	}

	

	/**
	 * Retrieves the set of manifest entries that end before the provided time.
	 * 
	 * @param endTime return manifest entries with a start time < this param value
	 * @return list of matching entries
	 */
	public List<DvrManifestEntry> getDvrEntriesEndingBeforeTime(long endTime)
	{
		List<DvrManifestEntry> result = new ArrayList<DvrManifestEntry>();
		
		synchronized(this)
		{
		    SortedMap<Long, DvrManifestEntry> targetMap = getTimeMapEndingBeforeTime(endTime);
			result.addAll(targetMap.values());
		}
		
		return result;
	}

	
	public SortedMap<Long, DvrManifestEntry> getTimeMapEndingBeforeTime(long endTime)
	{
		SortedMap<Long, DvrManifestEntry> result = null;
		
		synchronized(this)
		{
			result = getTimeMapHeadCopy(endTime, false);
		}

		// Runs outside the lock; this is safe because result is a private copy.
		if (!result.isEmpty())
		{
		    long lastKey = result.lastKey();
		    DvrManifestEntry lastEntry = result.get(lastKey);
		    long stopTime = lastEntry.getStopTimecode();
		    // Only the last entry can overlap endTime, since earlier ones start before it; for
		    // endTime 100, an entry starting at 90 and stopping at 100 is dropped.
		    if (stopTime >= endTime)
		        result.remove(lastKey);
		}
		
		return result;
	}
	

	public SortedMap<Integer, DvrManifestEntry> getIndexMapEndingBeforeTime(long endTime)
	{
		SortedMap<Integer, DvrManifestEntry> indexMapResult = new TreeMap<Integer, DvrManifestEntry>();
		
	    // exclude any chunks that have a stop time > than the input endTime
	    // these are not ideal candidates for deletion
		synchronized(this)
		{
			SortedMap<Long, DvrManifestEntry> timeMapEndingBeforeTime = getTimeMapEndingBeforeTime(endTime);
			for (DvrManifestEntry entry: timeMapEndingBeforeTime.values() )
			{
				indexMapResult.put( entry.getIndex(), entry );
			}
		}
		
		return indexMapResult;
	}
	
	
	protected void remove(List<DvrManifestEntry> entries)
	{
		synchronized(this)
		{
			// A null or empty list changes nothing.
			if (entries == null || entries.isEmpty())
				return;
			
			for (DvrManifestEntry entry: entries )
				remove(entry);
		}
	}

	private void remove(DvrManifestEntry entry)
	{
		synchronized(this)
		{
			int indexNumber = entry.getIndex();
			long startTime = entry.getStartTimecode();
			
			indexMap.remove(indexNumber);
			// Removal uses the entry's own keys; if another entry has since replaced it under a
			// key, that other entry is removed.
			timeMap.remove(startTime);
			
			decrementRunningSize(entry);
		}
	}
	
	
	
	public boolean isEmpty()
	{
		// Unsynchronized read, unlike the lookups above.
		return timeMap.isEmpty();
	}
	
	public long getDvrTime()
	{
		return dvrTime;
	}
	
	public void setDvrTime(long dvrTime)
	{
		this.dvrTime = dvrTime;
	}
	
	public int getLastIndex()
	{
		// 0 means no entries, so 0 cannot be told apart from a real index of 0.
		if (indexMap.isEmpty())
			return 0;
		
		return indexMap.lastKey();
	}

	
	
	
	public List<DvrManifestEntry> getDvrEntries()
	{
		synchronized(this)
		{
			return new ArrayList<DvrManifestEntry>( getIndexMap().values() );
		}
	}
	
	/**
	 * Picks the start timecode nearest to the target; on a tie it prefers the later one, for
	 * example starts 0 and 10 with target 5 give 10.
	 */
	public long calculateClosestTime(long desiredTimeAbsolute)
	{
		long result = desiredTimeAbsolute;
		synchronized(this)
		{
			if (timeMap.isEmpty())
				return result;

			long greaterThanOrEqualToTargetTime = timeMap.lastKey();
			try
			{
				// Throws when no key is >= target; the last key is then kept as the fallback.
				greaterThanOrEqualToTargetTime = timeMap.tailMap(desiredTimeAbsolute).firstKey();
			} catch(Exception e)
			{
			}

			long lessThanOrEqualToTargetTime = timeMap.firstKey();
			try
			{
				// headMap excludes the target, so an exact match is found only through the tail
				// lookup above.
				lessThanOrEqualToTargetTime = timeMap.headMap(desiredTimeAbsolute).lastKey();
			} catch(Exception e)
			{
			}

			long greaterThanDifference = Math.abs( desiredTimeAbsolute - greaterThanOrEqualToTargetTime );
			long lessThanDifference = Math.abs( desiredTimeAbsolute - lessThanOrEqualToTargetTime );

			// A zero difference means an exact match, which is always chosen.
			result = (greaterThanDifference != 0 && greaterThanDifference > lessThanDifference) ? lessThanOrEqualToTargetTime : greaterThanOrEqualToTargetTime;
		}
		
		return result;
	}
	
	
	/*
	 * Retrieve a copy of the tail of the time map 
	 */
	private SortedMap<Long, DvrManifestEntry> getTimeMapTailCopy(long startKey, boolean isInclusive)
	{
		SortedMap<Long, DvrManifestEntry> fixedTail = new TreeMap<Long, DvrManifestEntry>();
		synchronized(this)
		{
			fixedTail.putAll( timeMap.tailMap( startKey ) );
			if (!isInclusive)
				fixedTail.remove(startKey);
		}
		return fixedTail;
	}
	
	/*
	 * Retrieve a copy of the head of the time map 
	 */
	private SortedMap<Long, DvrManifestEntry> getTimeMapHeadCopy(long endKey, boolean isInclusive)
	{
		SortedMap<Long, DvrManifestEntry> fixedHead = new TreeMap<Long, DvrManifestEntry>();
		synchronized(this)
		{
			fixedHead.putAll( timeMap.headMap( endKey ));
			// The entry at endKey is added only when there is one, so the head holds no null.
			if (isInclusive && timeMap.containsKey(endKey))
				fixedHead.put( endKey, timeMap.get(endKey) );
		}
		return fixedHead;
	}
	
}
