package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.model.DvrStoreItem;

import java.util.List;

/**
 * DvrStore defines the methods a DVR storage implementation must implement for the application and associated classes to use it.
 * 
 *
 */
public interface IDvrStore
{
    static final public String PROPKEY_DVR_PATH = "dvrPath";

    static final public String PROPKEY_DVR_CHUNK_GROUPING_SECONDS = "dvrChunkGroupingSeconds";
    /**
     * Default chunk grouping in seconds, 600 being ten minutes.
     */
    static final public int DEFAULT_CHUNK_GROUPING_SECONDS = 600;

    static final public String PROPKEY_DVR_WINDOW_DURATION = "dvrWindowDuration";
    /**
     * A window of 0 means chunks are never purged by time.
     */
    static final public int DVR_WINDOW_DURATION_UNLIMITED = 0;

    static final public String PROPKEY_DVR_MINIMUM_AVAILABLE_CHUNKS = "dvrMinimumAvailableChunks";
    /**
     * Also the floor: DvrStoreBase raises any smaller configured value to this one.
     */
    static final public int DEFAULT_DVR_MINIMUM_AVAILABLE_CHUNKS = 3;

    static final public String PROPKEY_DVR_STORAGE_STRATEGY = "dvrStorageStrategy";
    /**
     * Names accepted for the dvrStorageStrategy property.
     */
    static final public String DVR_STORAGE_STRATEGY_DELETE = "delete";
    static final public String DVR_STORAGE_STRATEGY_VERSION_BY_NUMBER = "versionByNumber";
    static final public String DVR_STORAGE_STRATEGY_VERSION_BY_DATE = "versionByDate";
    static final public String DVR_STORAGE_STRATEGY_APPEND = "append";

    /**
     * Default implementation classes are named as strings, each with a property key that lets
     * configuration name another class.
     */
    static final public String DEFAULT_CHUNK_READER_CLASS = "com.lanteza.wms.dvr.impl.io.DvrFileChunkReader";
    static final public String PROPKEY_DVR_CHUNK_READER_CLASS = "dvrChunkReaderClass";

    static final public String DEFAULT_CHUNK_WRITER_CLASS = "com.lanteza.wms.dvr.impl.io.DvrFileChunkWriter";
    static final public String PROPKEY_DVR_CHUNK_WRITER_CLASS = "dvrChunkWriterClass";

    static final public String DEFAULT_FILE_SYSTEM_CLASS = "com.lanteza.wms.dvr.impl.io.DvrDefaultFileSystem";
    static final public String PROPKEY_DVR_FILE_SYSTEM_CLASS = "dvrFileSystemClass";

    static final public String DEFAULT_MANIFEST_PERSISTER_CLASS = "com.lanteza.wms.dvr.impl.DvrManifestPersister";
    static final public String PROPKEY_DVR_MANIFEST_PERSISTER_CLASS = "dvrManifestPersisterClass";

    static final public String DEFAULT_TEXT_WRITER_CLASS = "com.lanteza.wms.dvr.impl.io.DvrTextFileWriter";
    static final public String PROPKEY_DVR_TEXT_WRITER_CLASS = "dvrTextWriterClass";

    static final public String DEFAULT_TEXT_READER_CLASS = "com.lanteza.wms.dvr.impl.io.DvrTextFileReader";
    static final public String PROPKEY_DVR_TEXT_READER_CLASS = "dvrTextReaderClass";

    /**
     * Store name used when none is configured.
     */
    static final public String DVR_DEFAULT_STORE = "dvrfilestorage";

    // Metadata purge parameters
    static final public int DEFAULT_PURGE_FREQUENCY_SECONDS = 10;
    static final public String PROPKEY_DVR_PURGE_FREQUENCY_SECONDS = "dvrPurgeFrequencySeconds";

    static final public int MINIMUM_LOOKAHEAD_CHUNKS = 3;

    /**
     * Create the store, give it a name and attach it to an application
     *
     * @param storeName store name
     * @param applicationInstance the app instance
     * @param dvrStoreItem store configuration item
     */
    public void init(String storeName, IApplicationInstance applicationInstance, DvrStoreItem dvrStoreItem);

    /**
     * Remove and destroy the stream by name
     *
     * @param streamName name of the stream to remove
     */
    abstract void removeStream(String streamName);

    /**
     * Shut down the store and all its streams
     */
    abstract void shutdown();

    /**
     * Get the application instance associated with this store
     *
     * @return assigned application instance
     */
    abstract public IApplicationInstance getAppInstance();

    /**
     * Retrieve the stream store properties for this store instance
     *
     * @return collection of stream store properties
     */
    abstract public WMSProperties getProperties();

    /**
     * Get the store name for this instance
     *
     * @return String name of the store
     */
    abstract public String getDvrStoreName();
    
    
    /**
     * Set the size of the storage window.
     * 
     * @param dvrStorageWindowSeconds the size of the window in seconds, 0 for unlimited.
     */
    abstract public void setDvrStorageWindowSeconds(int dvrStorageWindowSeconds);
    
    /**
     * Size of the storage window in seconds
     * 
     * @return
     */
    abstract public int getDvrStorageWindowSeconds();
    
    /**
     * Get the minimum number of available chunks.
     * @return
     */
    abstract public int getMinimumAvailableChunks();
    
    /**
     * Base directory under which the DVR files of this store are kept; set from dvrPath or a
     * default during init.
     */
    abstract public String getDvrBasePath();
    
    abstract public void setDvrBasePath(String dvrBasePath);

    /**
     * Add DVRStore event listener
     * @param listener
     */
    abstract public void addDvrStoreListener(IDvrStoreListener listener);

    /**
     * Remove DVRStore event listener
     * @param listener
     */
    abstract public void removeDvrStoreListener(IDvrStoreListener listener);

    
    /**
     * With lazyCreate false this returns null for an unknown stream; with true it may still return
     * null if creation fails.
     */
    abstract public IDvrStreamStore getStreamStore(String streamName, boolean lazyCreate);
    
    /**
     * Retrieve the chunk at the given time.
     *
     * @param streamName name of the stream
     * @param packetType channel of the chunk (packet type)
     * @param dvrTime DVR time of request
     * @return DvrChunk
     */
    abstract public DvrChunk getDvrChunkAtTime(String streamName, int packetType, long dvrTime);

    /**
     * Retrieve the chunk of the given channel with the given index.
     *
     * @param streamName name of the stream
     * @param packetType channel of the chunk (packet type)
     * @param index of the chunk
     * @return the chunk if one exists else null
     */
    abstract public DvrChunk getDvrChunkByIndex(String streamName, int packetType, int index);
    
    /**
     * Get the manifest entry of the given channel with the given index of a {@link IDvrStore store}
     *
     * @param streamName name of the stream
     * @param packetType channel of the entry (packet type)
     * @param index of the entry
     * @return manifest entry for the specified index else null
     */
    abstract public DvrManifestEntry getDvrEntryByIndex(String streamName, int packetType, int index);

    /**
     * Get the manifest entries at the given time of a {@link IDvrStore store}.
     *
     * @param streamName name of the stream
     * @param packetType channel of the entries (packet type)
     * @param dvrTime DVR time of request
     * @param numSegments number of segments requested
     * @return manifest entries, may be null or empty
     */
    abstract public List<DvrManifestEntry> getDvrEntriesAtTime(String streamName, int packetType, long dvrTime, int numSegments);
    
    /**
     * Store the chunks of the given stream.
     *
     * @param streamName name of the stream
     * @param videoDuration duration of the video chunk
     * @param videoHolder
     * @param audioDuration duration of the audio chunk
     * @param audioHolder
     * @param dataDuration duration of the data chunk
     * @param dataHolder
     */
    abstract public void storeChunks(String streamName, int videoDuration, DvrPacketHolder videoHolder, int audioDuration, 
                                     DvrPacketHolder audioHolder, int dataDuration, DvrPacketHolder dataHolder);
    
    /**
     * @param currentTime
     * @param streamName
     * @param packet
     */
    abstract public void storeOnMetadata(long currentTime, String streamName, AMFPacket packet);
}
