package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * DvrStoreBase holds the DVR configuration properties of a store and creates, tracks and removes the IDvrStreamStore instances of its streams.
 *
 */
public abstract class DvrStoreBase implements IDvrStore
{
    final static String CLASSNAME = "DvrStoreBase";
    private final static Class<DvrStoreBase> CLASS = DvrStoreBase.class;
    private IApplicationInstance appInstance;
    private DvrStoreItem dvrStoreItem;
    protected String storeName;
    protected WMSProperties properties = new WMSProperties();
    protected int dvrWindowSeconds = DVR_WINDOW_DURATION_UNLIMITED;                     // unlimited window by default.
    protected int dvrMinimumAvailableChunks = DEFAULT_DVR_MINIMUM_AVAILABLE_CHUNKS;
    protected Map<String, IDvrStreamStore> streams = new HashMap<String, IDvrStreamStore>();
    private List<IDvrStoreListener> dvrStoreListeners = new ArrayList<IDvrStoreListener>();
    protected String dvrBaseDirectory = "";

    /**
     * Implement this function to create a IDvrStreamStore
     * @param streamName name of the stream
     * @return stream store
     */
    abstract protected IDvrStreamStore createStreamStore(String streamName);

    /**
     * Initializes the DVR store and associated properties.
     *
     * @param store name of the store
     * @param appInstance application
     * @param dvrStoreItem store configuration item
     */
    @Override
    public void init(String store, IApplicationInstance appInstance, DvrStoreItem dvrStoreItem)
    {
        WMSLoggerFactory.getLogger(CLASS).info("DvrStoreBase.init() store=" + store + " app=" + appInstance + " item=" + dvrStoreItem);
        this.storeName = store;
        this.appInstance = appInstance;
        this.dvrStoreItem = dvrStoreItem;

        initProperties();
    }

    /**
     * Initializes the DVR storage properties from the store item and the application instance
     */
    protected void initProperties()
    {
        WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);

        // Properties are layered: store item values go in first, then the application instance's
        // DVR store properties overwrite any key the two share.
        properties.putAll(dvrStoreItem.getProperties());
        properties.putAll(appInstance.getDvrStoreProperties());
        logger.info("DvrStoreBase.initProperties properties: " + properties);

        String dvrBasePath = properties.getPropertyStr(PROPKEY_DVR_PATH, "");

        // If the base directory string is empty, set it to a standard default by concatenating the stream storage path and 'dvrStorage'
        if (dvrBasePath.equals(""))
        {
            // An empty or missing dvrPath falls back to the stream storage directory; for example
            // a storage dir of "content" gives "content/dvrStorage".
            dvrBasePath = appInstance.getStreamStorageDir() + "/" + "dvrStorage";
        }
        this.setDvrBasePath(dvrBasePath);
        logger.info(String.format("%s.initProperties dvrBasePath=%s", CLASSNAME, dvrBasePath));

        // A missing dvrWindowDuration reads as 0, which equals DVR_WINDOW_DURATION_UNLIMITED, so
        // the field initializer value is replaced here on every init.
        this.dvrWindowSeconds = properties.getPropertyInt(PROPKEY_DVR_WINDOW_DURATION, DVR_WINDOW_DURATION_UNLIMITED);
        logger.info(String.format("%s.initProperties dvrWindowSizeSeconds=%d", CLASSNAME, this.dvrWindowSeconds));

        // The number of available chunks may not go below the default minimum.
        this.dvrMinimumAvailableChunks = properties.getPropertyInt(PROPKEY_DVR_MINIMUM_AVAILABLE_CHUNKS, DEFAULT_DVR_MINIMUM_AVAILABLE_CHUNKS);
        // Values below DEFAULT_DVR_MINIMUM_AVAILABLE_CHUNKS are clamped up rather than rejected;
        // configuring 1 yields 3 and logs a warning.
        if (this.dvrMinimumAvailableChunks < IDvrStore.DEFAULT_DVR_MINIMUM_AVAILABLE_CHUNKS)
        {
            logger.warn(String.format("%s.initProperties Attempt to set dvrMinimumAvailableChunks to %d.  Resetting to minimum of %d.", CLASSNAME, this.dvrMinimumAvailableChunks, IDvrStore.DEFAULT_DVR_MINIMUM_AVAILABLE_CHUNKS));
            this.dvrMinimumAvailableChunks = IDvrStore.DEFAULT_DVR_MINIMUM_AVAILABLE_CHUNKS;
        }
        logger.info(String.format("%s.initProperties dvrMinimumAvailableChunks=%d", CLASSNAME, this.dvrMinimumAvailableChunks));
    }

    /**
     * Convenience function for use when constructing context specific object names. Returns the {@link IApplicationInstance#getContextStr() app instance context} if available or "noAppContext"
     * @return string representation of app instance context
     */
    public String getAppContextString()
    {
        String appContext = null;
        if (appInstance != null)
        {
            appContext = appInstance.getContextStr();
        }
        // An empty context string is treated the same as null, so callers building object names
        // always get a non-empty value.
        if (appContext == null || "".equals(appContext))
        {
            appContext = "noAppContext";
        }
        return appContext;
    }

    /**
     * Shut down the store and all its streams
     */
    @Override
    public void shutdown()
    {
        WMSLoggerFactory.getLogger(CLASS).info("DvrStoreBase.shutdown()");

        // This null check cannot fail as the field is initialized at construction, yet the
        // synchronized block below would throw if it ever did.
        if (streams != null)
        {
            // iterate over a copy, removeStream modifies the map
            for (String streamName : new ArrayList<String>(streams.keySet()))
            {
                // Each removal notifies the application instance before the entry leaves the map.
                removeStream(streamName);
            }
        }
        synchronized (streams)
        {
            streams.clear();
        }
        // The application instance must be set by init before shutdown, otherwise this line
        // throws.
        appInstance.notifyDvrStoreDestroy(this);
    }

    /**
     * Get and optionally create a stream store for the given stream name.
     * @param streamName name of the stream to get (and possibly create)
     * @param create create the stream it if it does not exist. null may be returned.
     * @return stream store, may return null if create is false
     */
    @Override
    public IDvrStreamStore getStreamStore(String streamName, boolean create)
    {
        boolean isNew = false;
        IDvrStreamStore streamStore = null;
        IApplicationInstance appInstance = this.getAppInstance();

        // The lookup and the later insert are separate locked sections, so two threads asking for
        // the same new stream can both create a store; the insert keeps the one already in the
        // map, and the other is dropped before its init.
        synchronized (streams)
        {
            streamStore = streams.get(streamName);
        }
        if (streamStore == null && create)
        {
            try
            {
                // isNew is set before creation so that a null returned by createStreamStore skips
                // the init step below without a second flag.
                isNew = true;
                streamStore = this.createStreamStore(streamName);

                synchronized (streams)
                {
                    // A null result from createStreamStore is still put into the map, so later
                    // lookups return null for that name until it is removed.
                    IDvrStreamStore existing = streams.get(streamName);
                    if (existing != null)
                    {
                        streamStore = existing;
                        isNew = false;
                    }
                    else
                        streams.put(streamName, streamStore);
                }
            }
            catch (Exception ex)
            {
                WMSLoggerFactory.getLogger(null).warn("DvrStoreBase.getStreamStore: Error instantiating IDvrStreamStore[" + streamName + "]: " + ex.toString());
            }
        }
        // init and the creation notice run outside the lock, so other threads may already see the
        // store in the map before init has been called.
        if (isNew && streamStore != null)
        {
            streamStore.init();
            appInstance.notifyDvrStreamStoreInit(this, streamStore, streamName);
            WMSLoggerFactory.getLogger(null).info("DvrStoreBase.getStreamStore: Create dvr stream store: " + streamStore);
        }
        return streamStore;
    }

    /**
     * Remove and destroy the stream by name
     *
     * @param streamName name of the stream to remove
     */
    @Override
    public void removeStream(String streamName)
    {
        WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);

        logger.info("DvrStoreBase.removeStream() this:" + this + " stream=" + streamName);
        IDvrStreamStore streamStore = null;
        // The store is read under the lock but the destroy notice runs unlocked, so listeners of
        // that notice must not rely on the map still holding or lacking the entry.
        synchronized (streams)
        {
            streamStore = streams.get(streamName);
        }
        // Removing an unknown name only warns and returns; it is not an error.
        if (streamStore == null)
        {
            logger.warn("DvrStoreBase.removeStream() stream " + streamName + " does not exist in this DVR.");
            return;
        }
        else
        {
            // Notification happens before the entry is removed, so a listener can still find the
            // store through getStreamStore during the callback.
            this.getAppInstance().notifyDvrStreamStoreDestroy(this, streamStore, streamName);
        }
        synchronized (streams)
        {
            streams.remove(streamName);
        }
    }

    /**
     * Pass the chunks to the stream store of the given stream, creating the stream store if needed.
     *
     * @param streamName name of the stream
     * @param videoDuration duration of the video chunk
     * @param videoHolder
     * @param audioDuration duration of the audio chunk
     * @param audioHolder
     * @param dataDuration duration of the data chunk
     * @param dataHolder
     */
    @Override
    public void storeChunks(String streamName, int videoDuration, DvrPacketHolder videoHolder, int audioDuration, DvrPacketHolder audioHolder, int dataDuration, DvrPacketHolder dataHolder)
    {
        // Writing chunks creates the stream store on first use; this is the usual path that brings
        // a stream store into existence.
        IDvrStreamStore streamStore = getStreamStore(streamName, true);
        if (streamStore != null)
        {
            streamStore.storeChunks(videoDuration, videoHolder, audioDuration, audioHolder, dataDuration, dataHolder);
        }
        else
        {
            WMSLoggerFactory.getLogger(CLASS).warn(String.format("%s.%s: streamStore '%s' not found.", CLASSNAME, "storeChunks", streamName));
        }
    }

    /**
     * Pass an onMetadata packet to the stream store of the given stream, creating the stream store if needed.
     *
     * @param currentTime time in the stream
     * @param streamName stream
     * @param packet metadata packet, ignored if null
     */
    @Override
    public void storeOnMetadata(long currentTime, String streamName, AMFPacket packet)
    {
        // A null packet is dropped with a warning and never creates a stream store.
        if (packet != null)
        {
            IDvrStreamStore streamStore = getStreamStore(streamName, true);
            if (streamStore != null)
            {
                streamStore.storeOnMetadata(currentTime, packet);
            }
            else
            {
                WMSLoggerFactory.getLogger(CLASS).warn(String.format("%s.%s: streamStore '%s' not found.", CLASSNAME, "storeOnMetadata", streamName));
            }
        }
        else
        {
            // currentTime is a long, matching the %d conversion.
            WMSLoggerFactory.getLogger(CLASS).warn(String.format("%s.%s: empty or null DvrPacketHolder for %s/pet=%d.", CLASSNAME, "storeOnMetadata", streamName, currentTime));
        }
    }

    /**
     *
     * @param streamName name of the stream
     * @param packetType channel of the chunk (packet type)
     * @param dvrTime DVR time of request
     * @return DvrChunk
     */
    @Override
    public DvrChunk getDvrChunkAtTime(String streamName, int packetType, long dvrTime)
    {
        DvrChunk dvrChunk = null;

        // Reads also pass create=true, so a request for a stream that was never written creates an
        // empty stream store for it.
        IDvrStreamStore streamStore = getStreamStore(streamName, true);
        if (streamStore == null)
        {
            WMSLoggerFactory.getLogger(CLASS).warn(String.format("%s.%s: streamStore '%s' not found.", CLASSNAME, "getDvrChunkAtTime", streamName));
        }
        else
        {
            dvrChunk = streamStore.getDvrChunkAtTime(packetType, dvrTime);
        }
        // A missing chunk is logged whether the stream store was missing or simply had no chunk at
        // that time.
        if (dvrChunk == null)
        {
            WMSLoggerFactory.getLogger(CLASS).warn(String.format("%s.%s: no chunk found for %s/%d/t=%d.", CLASSNAME, "getDvrChunkAtTime", streamName, packetType, dvrTime));
        }
        return dvrChunk;
    }

    /**
     *
     * @param streamName name of the stream
     * @param packetType channel of the chunk (packet type)
     * @param index index of the chunk
     * @return chunk, or null if none found
     */
    @Override
    public DvrChunk getDvrChunkByIndex(String streamName, int packetType, int index)
    {
        DvrChunk dvrChunk = null;

        IDvrStreamStore streamStore = getStreamStore(streamName, true);
        if (streamStore == null)
        {
            WMSLoggerFactory.getLogger(CLASS).warn(String.format("%s.%s: streamStore '%s' not found.", CLASSNAME, "getDvrChunkByIndex", streamName));
        }
        else
        {
            dvrChunk = streamStore.getDvrChunkByIndex(packetType, index);
        }
        if (dvrChunk == null)
        {
            WMSLoggerFactory.getLogger(CLASS).warn(String.format("%s.%s: no chunk found for %s/%d/i=%d.", CLASSNAME, "getDvrChunkByIndex", streamName, packetType, index));
        }
        return dvrChunk;
    }

    /**
     * Get the manifest entry of the given channel with the given index of a {@link IDvrStore store}
     *
     * @param streamName name of the stream
     * @param packetType channel of the entry (packet type)
     * @param index index of the entry
     * @return manifest entry for the specified index else null
     */
    @Override
    public DvrManifestEntry getDvrEntryByIndex(String streamName, int packetType, int index)
    {
        DvrManifestEntry dvrEntry = null;

        IDvrStreamStore streamStore = getStreamStore(streamName, true);
        if (streamStore == null)
        {
            WMSLoggerFactory.getLogger(CLASS).warn(String.format("%s.%s: streamStore '%s' not found.", CLASSNAME, "getDvrEntryByIndex", streamName));
        }
        else
        {
            dvrEntry = streamStore.getDvrEntryByIndex(packetType, index);
        }
        if (dvrEntry == null)
        {
            WMSLoggerFactory.getLogger(CLASS).warn(String.format("%s.%s: no record found for %s/%d/i=%d.", CLASSNAME, "getDvrEntryByIndex", streamName, packetType, index));
        }
        return dvrEntry;
    }

    /**
     * Get the manifest entries at the given time from the stream store of the given stream.
     *
     * @param streamName name of the stream
     * @param packetType channel of the entries (packet type)
     * @param dvrTime DVR time of request
     * @param numSegments number of segments requested
     * @return manifest entries, may be null or empty
     */
    @Override
    public List<DvrManifestEntry> getDvrEntriesAtTime(String streamName, int packetType, long dvrTime, int numSegments)
    {
        List<DvrManifestEntry> dvrEntries = null;

        IDvrStreamStore streamStore = getStreamStore(streamName, true);
        if (streamStore == null)
        {
            WMSLoggerFactory.getLogger(CLASS).warn(String.format("%s.%s: streamStore '%s' not found.", CLASSNAME, "getDvrEntriesAtTime", streamName));
        }
        else
        {
            dvrEntries = streamStore.getDvrEntriesAtTime(packetType, dvrTime, numSegments);
        }
        // Both null and an empty list are logged as no records; the value is returned unchanged
        // either way.
        if (dvrEntries == null || dvrEntries.isEmpty())
        {
            WMSLoggerFactory.getLogger(CLASS).warn(String.format("%s.%s: no records found for %s/%d/t=%d.", CLASSNAME, "getDvrEntriesAtTime", streamName, packetType, dvrTime));
        }
        return dvrEntries;
    }

    /**
     * Add DVR store listener
     * @param listener
     */
    @Override
    public void addDvrStoreListener(IDvrStoreListener listener)
    {
        synchronized (dvrStoreListeners)
        {
            dvrStoreListeners.add(listener);
        }
    }

    /**
     * Remove DVR store listener
     * @param listener
     */
    @Override
    public void removeDvrStoreListener(IDvrStoreListener listener)
    {
        synchronized (dvrStoreListeners)
        {
            dvrStoreListeners.remove(listener);
        }
    }

    /**
     * Notify when a {@link DvrChunk chunk} is about to be added in a {@link IDvrStreamStore stream}
     * @param streamStore
     */
    void preNotifyChunkAdded(IDvrStreamStore streamStore)
    {
        // Listeners are copied under the lock and called outside it, so a listener may add or
        // remove listeners during its callback without a ConcurrentModificationException.
        ArrayList<IDvrStoreListener> listeners = null;
        synchronized (dvrStoreListeners)
        {
            listeners = new ArrayList<IDvrStoreListener>(dvrStoreListeners);
        }
        for (IDvrStoreListener listener : listeners)
        {
            listener.preChunkAdded(this, streamStore);
        }
    }

    /**
     * Notify when a {@link DvrChunk chunk} has been added to a {@link IDvrStreamStore stream}
     * @param streamStore
     */
    void postNotifyChunkAdded(IDvrStreamStore streamStore)
    {
        ArrayList<IDvrStoreListener> listeners = null;
        synchronized (dvrStoreListeners)
        {
            listeners = new ArrayList<IDvrStoreListener>(dvrStoreListeners);
        }
        for (IDvrStoreListener listener : listeners)
        {
            listener.postChunkAdded(this, streamStore);
        }
    }

    /**
     * Notify when a {@link DvrChunk chunk} is about to be deleted in a {@link IDvrStreamStore stream}
     * @param streamStore containing the chunk
     * @param entry describes the chunk
     */
    void preNotifyChunkPurged(IDvrStreamStore streamStore, DvrManifestEntry entry)
    {
        ArrayList<IDvrStoreListener> listeners = null;
        synchronized (dvrStoreListeners)
        {
            listeners = new ArrayList<IDvrStoreListener>(dvrStoreListeners);
        }
        for (IDvrStoreListener listener : listeners)
        {
            listener.preChunkPurged(this, streamStore, entry);
        }
    }

    /**
     * Notify when a {@link DvrChunk chunk} has been deleted from a {@link IDvrStreamStore stream}
     * @param streamStore containing the chunk
     * @param entry describes the chunk
     */
    void postNotifyChunkPurged(IDvrStreamStore streamStore, DvrManifestEntry entry)
    {
        ArrayList<IDvrStoreListener> listeners = null;
        synchronized (dvrStoreListeners)
        {
            listeners = new ArrayList<IDvrStoreListener>(dvrStoreListeners);
        }
        for (IDvrStoreListener listener : listeners)
        {
            listener.postChunkPurged(this, streamStore, entry);
        }
    }

    /**
     * Notify before the storage of a stream store is initialized.
     * @param streamStore stream store
     */
    void preNotifyStorageInitialized(IDvrStreamStore streamStore)
    {
        ArrayList<IDvrStoreListener> listeners = null;
        synchronized (dvrStoreListeners)
        {
            listeners = new ArrayList<IDvrStoreListener>(dvrStoreListeners);
        }
        for (IDvrStoreListener listener : listeners)
        {
            listener.preStreamStorageInitialized(this, streamStore);
        }
    }

    /**
     * Notify after the storage of a stream store is initialized.
     * @param streamStore
     */
    void postNotifyStorageInitialized(IDvrStreamStore streamStore)
    {
        ArrayList<IDvrStoreListener> listeners = null;
        synchronized (dvrStoreListeners)
        {
            listeners = new ArrayList<IDvrStoreListener>(dvrStoreListeners);
        }
        for (IDvrStoreListener listener : listeners)
        {
            listener.postStreamStorageInitialized(this, streamStore);
        }
    }

    /**
     * Get the application instance associated with this store
     *
     * @return assigned application instance
     */
    @Override
    public IApplicationInstance getAppInstance()
    {
        return this.appInstance;
    }

    /**
     * Retrieve the stream store properties for this store instance
     *
     * @return collection of stream store properties
     */
    public WMSProperties getProperties()
    {
        return properties;
    }

    // Getters and Setters
    /**
     * Property setter/initializer for configured {@link #getDvrStorageWindowSeconds sliding window size}. 0 means unlimited size.
     *
     * @param newWindowSize of a IDvrStorage window
     */
    @Override
    public void setDvrStorageWindowSeconds(int newWindowSize)
    {
        // No clamping is done here; a negative value is stored as given.
        this.dvrWindowSeconds = newWindowSize;
    }

    /**
     * Property getter for configured {@link #setDvrStorageWindowSeconds sliding window size}.
     *
     * @return size of a IDvrStorage window
     */
    @Override
    public int getDvrStorageWindowSeconds()
    {
        return this.dvrWindowSeconds;
    }

    /**
     * Surface method for the field dvrMinimumAvailableChunks.
     * @return number of available chunks
     */
    @Override
    public int getMinimumAvailableChunks()
    {
        return this.dvrMinimumAvailableChunks;
    }

    /**
     * @return the dvrBaseDirectory
     */
    @Override
    public String getDvrBasePath()
    {
        return dvrBaseDirectory;
    }

    /**
     * @param dvrBasePath the dvrBaseDirectory to set
     */
    @Override
    public void setDvrBasePath(String dvrBasePath)
    {
        // The path is stored verbatim; initProperties uses this setter so subclasses overriding it
        // also see the configured path.
        this.dvrBaseDirectory = dvrBasePath;
    }

    @Override
    public String getDvrStoreName()
    {
        return storeName;
    }

    /**
     * Simple description for external logger output
     */
    @Override
    public String toString()
    {
        return String.format("[%s store=%s props=%s]", CLASSNAME, storeName, properties);
    }
}
