package com.lanteza.wms.dvr;

import java.util.List;
import java.util.Map;

/**
 * The manifest of a DVR stream: the chunk entries of each channel (9 video, 8 audio, 18 data,
 * 0 onMetadata) by index and by start time, in milliseconds of DVR time.
 */
public interface IDvrManifest
{
	public void initialize();

	public void addToManifest(DvrManifestEntry entry);

	public void importManifest(IDvrManifest manifestToImport, boolean rebuild);

	public long calculateClosestTime(int type, long time);

	public DvrManifestEntry getDvrEntryAtTime(int type, long time);

	public DvrManifestEntry getDvrEntryByIndex(int type, int index);

	/**
	 * The entries of the channel starting at or after time.
	 */
	public List<DvrManifestEntry> getDvrEntriesAtTime(int type, long time);

	/**
	 * This is like the method above, but returns at most maxEntries entries.
	 */
	public List<DvrManifestEntry> getDvrEntriesAtTime(int type, long time, int maxEntries);

	/**
	 * Both of these split their entries by channel, with onMetadata entries in mEntries.
	 */
	public DvrManifestChannelsGroup getDvrEntriesStartingAfterTime(long time);

	public DvrManifestChannelsGroup getEntriesToPurge(long time);

	public void purgeChunks(DvrManifestChannelsGroup entries);

	/**
	 * A copy of the channel's entries by index.
	 */
	public Map<Integer, DvrManifestEntry> getIndexMap(int type);

	/**
	 * The DVR time at which the channel's next chunk starts.
	 */
	public long getDvrTime(int type);

	public int getNextIndex();

	public int getNextMetadataIndex();

	public long getTotalChunksSize();
}
