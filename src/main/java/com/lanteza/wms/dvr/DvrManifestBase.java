/*
 * Keeps four per-channel manifests keyed by the type codes 0, 8, 9 and 18, and routes each add,
 * lookup and purge to the matching one through getManifestChannel, so an unknown type falls back
 * to a neutral result instead of failing. Imports and purges of the three chunk channels go
 * through pruneMapsBasedOnCommonIndices, so only indices that line up across video and audio are
 * kept, while metadata entries are handled on their own. Two counters, chunkIndex and metaIndex,
 * hand out the next indices, and importManifest moves them past the imported entries so later
 * numbering continues from there. Purges first gather a DvrManifestChannelsGroup of entries, then
 * remove each list from its own channel.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.SetUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public abstract class DvrManifestBase implements IDvrManifest
{
	private final static Class<DvrManifestBase> CLASS = DvrManifestBase.class;
	private final static String CLASSNAME = "DvrManifestBase";
	private final static boolean debug = false;

	protected DvrChannelManifest audioManifest = new DvrChannelManifest(8);
	protected DvrChannelManifest videoManifest = new DvrChannelManifest(9);
	protected DvrChannelManifest dataManifest  = new DvrChannelManifest(18);
	protected DvrChannelManifest onMetadataManifest  = new DvrChannelManifest(0);
	
	/**
	 * Next value handed out by getNextMetadataIndex; starts at 0 on a new object and is moved past
	 * the imported metadata by importManifest.
	 */
	private int metaIndex;
	/**
	 * Next value handed out by getNextIndex; starts at 0 and is moved past the last common
	 * imported index by importManifest.
	 */
	private int chunkIndex;
	
	public DvrManifestBase()
	{		
	}

	public void initialize()
	{
	}
	
	public void addToManifest(DvrManifestEntry entry)
	{
		internalAddToManifest(entry);
	}
	
	protected void internalAddToManifest(DvrManifestEntry entry)
	{
		if(entry == null)
			return;
		
		// An entry whose type maps to no channel is dropped without notice.
		DvrChannelManifest manifest = getManifestChannel(entry.getType());
		
		if(manifest != null)
		{
			manifest.addToManifest(entry);
		}
	}
	
	public void importManifest(IDvrManifest manifestToImport, boolean rebuild)
	{
		// Filter out inconsistent data
		Map<Integer, DvrManifestEntry> toImportAmap = manifestToImport.getIndexMap(8);
		Map<Integer, DvrManifestEntry> toImportVmap = manifestToImport.getIndexMap(9);
		Map<Integer, DvrManifestEntry> toImportDmap  = manifestToImport.getIndexMap(18);
		// The three maps are pruned in place, so the loop below sees only surviving indices; a map
		// with no entry at an index yields null, which internalAddToManifest ignores.
		SortedSet<Integer> ids = pruneMapsBasedOnCommonIndices(toImportVmap, toImportAmap, toImportDmap);
		
		// ids is a SortedSet, so groups are added in ascending index order, video first, then
		// audio, then data.
		for(Integer index : ids)
		{
			internalAddToManifest(toImportVmap.get(index));
			internalAddToManifest(toImportAmap.get(index));
			internalAddToManifest(toImportDmap.get(index));
		}
		
		// On Meta should be virtually no orphans....
		Map<Integer, DvrManifestEntry> toImportOMap  = manifestToImport.getIndexMap(0);
		// Metadata entries are not pruned against the other channels and are added as they come.
		Collection<DvrManifestEntry> oVals = toImportOMap.values();
		
		int maxOmIdx = 0;
		for(DvrManifestEntry dme : oVals)
		{
			this.internalAddToManifest(dme);
			
			// After the loop this holds the index of the last entry visited, and metaIndex is set
			// one past it.
			maxOmIdx = dme.getIndex();
		}
		
		// For example imported ids {3, 4, 7} set chunkIndex to 8, so getNextIndex continues at 8;
		// with no ids the counter is left unchanged.
		if(!ids.isEmpty())
			chunkIndex = ids.last() + 1;
		
		if(!oVals.isEmpty())
			metaIndex = maxOmIdx + 1;
		
		// Time adjustments. IF we have data..
		if(!toImportVmap.isEmpty())
		{
			// All three channels are moved to one shared time, 40 past the latest of them: audio
			// 1000, video 1200 and data 900 give 1240 on each. This runs only if video entries
			// survived pruning.
			long newTime = Math.max(Math.max(audioManifest.getDvrTime(), videoManifest.getDvrTime()), dataManifest.getDvrTime())+40;
			audioManifest.setDvrTime(newTime);
			videoManifest.setDvrTime(newTime);
			dataManifest.setDvrTime(newTime);
		}
	}
	
	
	public long getChunksSize(int type)
	{
		DvrChannelManifest manifest = getManifestChannel(type);
		
		if(manifest != null)
			return manifest.getChunksSize();
		
		// -1 marks an unknown type, apart from any real size.
		return -1;
	}
	
	public long getTotalChunksSize()
	{
		return videoManifest.getChunksSize()+audioManifest.getChunksSize()+dataManifest.getChunksSize()+onMetadataManifest.getChunksSize();
	}
	
	public DvrChannelManifest getManifestChannel(int type)
	{
		switch(type)
		{
		case 0:
			return onMetadataManifest;
		case 8:
			return audioManifest;
		case 9:
			return videoManifest;
		case 18:
			return dataManifest;
		}
		
		// Any other type gives null; each caller below picks its own fallback for that case.
		return null;
	}

	public long calculateClosestTime(int type, long time)
	{
		DvrChannelManifest manifest = getManifestChannel(type);
		
		if(manifest != null)
			return manifest.calculateClosestTime(time);
		
		// An unknown type returns the requested time unchanged.
		return time;
	}
	
	public DvrManifestEntry getDvrEntryAtTime(int type, long time)
	{
		DvrChannelManifest manifest = getManifestChannel(type);

		if(manifest != null)
			return manifest.getDvrEntryAtTime(time);
	
		return null;
	}
	
	public DvrManifestEntry getDvrEntryByIndex(int type, int index)
	{
		DvrChannelManifest manifest = getManifestChannel(type);
		
		if(manifest != null)
			return manifest.getDvrEntryByIndex(index);

		System.out.println("No channel for type="+type+" !!");
		return null;
	}

	public List<DvrManifestEntry> getDvrEntriesAtTime(int type, long time)
	{
		DvrChannelManifest manifest = getManifestChannel(type);

		if(manifest != null)
			return manifest.getDvrEntriesStartingAtTime(time);

		// An unknown type gives a new empty list, so callers can iterate without a null check.
		return new ArrayList<DvrManifestEntry>();
	}
	
	public List<DvrManifestEntry> getDvrEntriesAtTime(int type, long time, int maxEntries)
	{
		DvrChannelManifest manifest = getManifestChannel(type);
		
		if(manifest != null)
			return manifest.getDvrEntriesStartingAtTime(time, maxEntries);

		return new ArrayList<DvrManifestEntry>();
	}
	
	
	public DvrManifestEntry getMetadataEntryForTime(long time)
	{
		DvrChannelManifest manifest = getManifestChannel(0);
		
		if(manifest != null)
			return manifest.getDvrEntryStartingBeforeTime(time,true);
		
		return null;
	}

	public long getDvrTime(int type)
	{
		DvrChannelManifest manifest = getManifestChannel(type);

		if(manifest != null)
			return manifest.getDvrTime();
		
		return 0;
	}
	
	public int getLastIndex(int type)
	{
		DvrChannelManifest manifest = getManifestChannel(type);
		
		if(manifest != null)
			return manifest.getLastIndex();
		
		return 0;
	}

	public void purgeChunksBeforeTime(long time)
	{
		// A time of 0 or below purges nothing.
		if (time <=0)
			return;

		purgeChunks(getEntriesToPurge(time));
	}
	
	private void tossOutInvalidEntries(Set<Integer> validIds, Map<Integer, DvrManifestEntry> entries)
	{
		if(entries == null || entries.isEmpty() || validIds == null || validIds.isEmpty())
			return;
		
		// Keys are copied to an array first, so removing from the map does not change the key set
		// being iterated, which would throw ConcurrentModificationException.
		Integer set[] = entries.keySet().toArray(new Integer[entries.size()]);
		
		for(Integer id : set)
		{
			if(!validIds.contains(id))
				entries.remove(id);
		}
	}
	
	public Map<Long, DvrManifestEntry> getTimeMap(int type)
	{
		// A new TreeMap sorted by time is returned; changing it does not change the channel's own
		// map, though the entries are the same objects.
		Map<Long, DvrManifestEntry> timeToEntry = new TreeMap<Long, DvrManifestEntry>();
		
		DvrChannelManifest manifest = getManifestChannel(type);
		
		if(manifest != null)
		{
			timeToEntry.putAll(manifest.getTimeMap());
		}
		
		return timeToEntry;
	}
	
	public Map<Integer, DvrManifestEntry> getIndexMap(int type)
	{
		Map<Integer, DvrManifestEntry> indexMap = new TreeMap<Integer, DvrManifestEntry>();
		
		DvrChannelManifest manifest = getManifestChannel(type);

		if(manifest != null)
		{
			indexMap.putAll(manifest.getIndexMap());
		}

		return indexMap;
	}
	
	public DvrManifestChannelsGroup getEntriesToPurge(long time)
    {
    	DvrManifestChannelsGroup holder = new DvrManifestChannelsGroup();
    	
        // Each map holds that channel's entries ending before time; they are pruned together so
        // only groups whose indices line up across channels are purged.
        SortedMap<Integer, DvrManifestEntry> vbefore = videoManifest.getIndexMapEndingBeforeTime(time);
        SortedMap<Integer, DvrManifestEntry> abefore = audioManifest.getIndexMapEndingBeforeTime(time);
        SortedMap<Integer, DvrManifestEntry> dbefore  = dataManifest.getIndexMapEndingBeforeTime(time);
        
        // Remove orphaned Ai's / V's / D's
        pruneMapsBasedOnCommonIndices(vbefore, abefore, dbefore);
        
        // New lists are filled from the pruned maps, so each list is in ascending index order.
        holder.aEntries = new ArrayList<DvrManifestEntry>();
        holder.vEntries = new ArrayList<DvrManifestEntry>();
        holder.dEntries = new ArrayList<DvrManifestEntry>();
        
        holder.aEntries.addAll(abefore.values());
        holder.vEntries.addAll(vbefore.values());
        holder.dEntries.addAll(dbefore.values());
        
        // Keeps the last onMetadata entry before time
        holder.mEntries = getOnMetadataEntriesBeforeTime(time);
    
        return holder;
    }
	
	/**
	 * Works on the maps in place and returns the surviving indices. If both video and audio exist,
	 * the survivors are their intersection, and an empty one empties all three maps. Otherwise the
	 * survivors are whichever of the two is non-empty, and data only filters, it never adds. If
	 * video and audio are both empty, ids is empty, and tossOutInvalidEntries then leaves data as
	 * it was.
	 */
	protected SortedSet<Integer> pruneMapsBasedOnCommonIndices(Map<Integer, DvrManifestEntry> vEntries,
			                                  Map<Integer, DvrManifestEntry> aEntries,
			                                  Map<Integer, DvrManifestEntry> dEntries)
	{
        // Emptiness is captured before any clearing, so the later calls use the original flags;
        // after a clear they return at once because the maps are empty.
        boolean hasA = !aEntries.isEmpty();
        boolean hasV = !vEntries.isEmpty();
        boolean hasD = !dEntries.isEmpty();
        
        SortedSet<Integer> ids = new TreeSet<Integer>();
        
        Set<Integer> vks = vEntries.keySet();
        Set<Integer> aks = aEntries.keySet();
        
        if(hasV && hasA)
        {
        	ids.addAll(SetUtils.intersection(vks, aks));
        	// No common index: no whole group, so none of the entries is kept.
        	if(ids.isEmpty())
        	{
        		vEntries.clear();
        		aEntries.clear();
        		dEntries.clear();
        	}
        }
        else if(hasA)
        	ids.addAll(aks);
        else if(hasV)
        	ids.addAll(vks);
        
        // Remove orphaned Ai's / V's
        if(hasV)
        	tossOutInvalidEntries(ids, vEntries);
        
        if(hasA)
        	tossOutInvalidEntries(ids, aEntries);
        
        if(hasD)
        	tossOutInvalidEntries(ids, dEntries);
        
        return ids;
	}

	public DvrManifestChannelsGroup getDvrEntriesEndingBeforeTime(long time)
	{
		DvrManifestChannelsGroup holder = new DvrManifestChannelsGroup();
	
        // Unlike getEntriesToPurge, no cross-channel pruning is done here, so entries without a
        // partner on another channel are returned too.
        holder.vEntries = videoManifest.getDvrEntriesEndingBeforeTime(time);
        holder.aEntries = audioManifest.getDvrEntriesEndingBeforeTime(time);
        holder.dEntries = dataManifest.getDvrEntriesEndingBeforeTime(time);
        
        holder.mEntries = getOnMetadataEntriesBeforeTime(time);
        return holder;
	}
	
	public DvrManifestChannelsGroup getDvrEntriesStartingAfterTime(long time)
	{
		DvrManifestChannelsGroup holder = new DvrManifestChannelsGroup();

		holder.vEntries = videoManifest.getDvrEntriesStartingAfterTime(time);
		holder.aEntries = audioManifest.getDvrEntriesStartingAfterTime(time);
		holder.dEntries = dataManifest.getDvrEntriesStartingAfterTime(time);
		// Every metadata entry starting after time is included, unlike the before-time path, which
		// holds one back.
		holder.mEntries = onMetadataManifest.getDvrEntriesStartingAfterTime(time);
		
		return holder;
	}
	
	public DvrManifestChannelsGroup getDvrEntriesStartingAtTime(long time)
	{
		DvrManifestChannelsGroup holder = new DvrManifestChannelsGroup();				

		holder.vEntries = videoManifest.getDvrEntriesStartingAtTime(time);
		holder.aEntries = audioManifest.getDvrEntriesStartingAtTime(time);
		holder.dEntries = dataManifest.getDvrEntriesStartingAtTime(time);
		holder.mEntries = onMetadataManifest.getDvrEntriesStartingAtTime(time);
		
		return holder;
	}
	
	public void purgeChunksAfterTime(long time)
	{
		if (time <=0)
			return;
		
		// Everything starting after time goes, metadata included.
		purgeChunks(getDvrEntriesStartingAfterTime(time));
	}
	
	public void purgeChunks(DvrManifestChannelsGroup allEntries)
	{
		purgeInMemoryManifest(allEntries);
	}
	
	private void purgeInMemoryManifest(DvrManifestChannelsGroup channelGroup)
	{
		// Each channel removes only its own list, so the four removals do not depend on each
		// other.
		videoManifest.remove(channelGroup.vEntries);
		audioManifest.remove(channelGroup.aEntries);
		dataManifest.remove(channelGroup.dEntries);
		onMetadataManifest.remove(channelGroup.mEntries);
	}
	
	/**
	 * Drops the last element of the list of metadata entries ending before time, so that entry is
	 * left out of purges: three entries leave two to purge, and a single entry leaves none.
	 */
	private List<DvrManifestEntry> getOnMetadataEntriesBeforeTime(long time)
	{
		List<DvrManifestEntry> onMetadata = onMetadataManifest.getDvrEntriesEndingBeforeTime(time);
		
		int size = onMetadata.size();

		if(onMetadata != null && size > 0)
		{
			onMetadata.remove(size-1);
		}
		
		return onMetadata;
	}
	
	public int getNextMetadataIndex()
	{
		// Returns the current value and then advances it, so a new object hands out 0, 1, 2 in
		// turn.
		int result = metaIndex;
		metaIndex++;
		return result;
	}
	
	public int getNextIndex()
	{
		int result = chunkIndex;
		chunkIndex++;
		return result;
	}
}
