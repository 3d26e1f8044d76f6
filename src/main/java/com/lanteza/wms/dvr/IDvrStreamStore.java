package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;

import java.util.List;

/**
 * The DVR storage of one stream: its chunks, manifest, time controller and file system. Types are
 * the channels (9 video, 8 audio, 18 data, 0 onMetadata); times are milliseconds of DVR time.
 */
public interface IDvrStreamStore
{
	public void init();

	public IApplicationInstance getAppInstance();

	public String getStreamName();

	public WMSProperties getProperties();

	/**
	 * Stores the chunks of one index: video, audio and data, each with its duration in
	 * milliseconds; a null holder is left out.
	 */
	public void storeChunks(int videoDuration, DvrPacketHolder videoHolder, int audioDuration, DvrPacketHolder audioHolder, int dataDuration, DvrPacketHolder dataHolder);

	/**
	 * metaTimecode is the onMetadata packet's timecode; DvrChunkCreator does not write it into the
	 * chunk.
	 */
	public void storeOnMetadata(long metaTimecode, AMFPacket metaPacket);

	public long calculateClosestTime(int type, long time);

	public DvrChunk getDvrChunkAtTime(int type, long dvrTime);

	public DvrChunk getDvrChunkByIndex(int type, int index);

	public DvrManifestEntry getDvrEntryByIndex(int type, int index);

	public List<DvrManifestEntry> getDvrEntriesAtTime(int type, long dvrTime, int count);

	/**
	 * dvrTime is in milliseconds, while the window, purge frequency and chunk grouping below are
	 * set in seconds.
	 */
	public void purgeChunksBeforeTime(long dvrTime);

	public IDvrManifest getManifest();

	public IDvrTimeController getTimeController();

	public IDvrChunker getChunker();

	public IDvrFileSystem getFileSystem();

	public IDvrManifestPersister getManifestWriter();

	public IDvrPersistentStorageHandler getPersistentStorageHandler();

	public void setPersistentStorageHandler(IDvrPersistentStorageHandler persistentStorageHandler);

	public long getTotalChunksSize();

	public int getDvrStorageWindowSeconds();

	public void setDvrStorageWindowSeconds(int dvrStorageWindowSeconds);

	public int getPurgeFrequencySeconds();

	public void setPurgeFrequencySeconds(int purgeFrequencySeconds);

	public int getChunkGroupingSeconds();

	/**
	 * DvrArtifactChunker treats a value of 0 or less as its 600-second default.
	 */
	public void setChunkGroupingSeconds(int chunkGroupingSeconds);
}
