/*
 * Records one live stream for DVR playback. Each chunk is written as a file into a container
 * grouped by time, and a manifest indexes the chunks by packet type, time and index. Old chunks
 * are deleted as the window moves. init must run before anything else: it reads settings from the
 * owning store, builds the file system, manifest writer, packet converter, time controller,
 * chunker and the subclass manifest, then deals with files left from an earlier run. storeChunks
 * converts packet holders, writes each chunk, adds its manifest entry and advances the current
 * time, which can trigger a purge. Chunk writes, reads and after-time purges lock on this
 * instance, and the owning store is notified before and after each add, purge and storage
 * initialization.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.io.DvrChunkReaderUtils;
import com.lanteza.wms.dvr.io.DvrChunkWriterUtils;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.DvrManifestWriterFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;

/**
 * Subclasses supply only the manifest and the packet converter. Storage setup, chunk naming, time
 * tracking and purging all happen here.
 */
public abstract class DvrStreamStoreBase implements IDvrStreamStore {
   /**
    * CLASS selects the logger and CLASSNAME prefixes the log messages. Both are fixed to this base
    * class, even when a subclass is running.
    */
   private final static Class<DvrStreamStoreBase> CLASS = DvrStreamStoreBase.class;
   private final static String CLASSNAME = "DvrStreamStoreBase";
   
   /**
    * The owning store supplies properties, the application instance and the base path, and it
    * receives every pre and post notification. Several methods dereference it without a null
    * check.
    */
   protected DvrStoreBase dvrStore;
   
   protected String streamName;
   /**
    * Both values are reassigned from properties during init. The setters also forward them to the
    * time controller once it exists.
    */
   protected int dvrWindowSizeSeconds = IDvrStore.DVR_WINDOW_DURATION_UNLIMITED;
   protected int purgeFrequencySeconds = IDvrStore.DEFAULT_PURGE_FREQUENCY_SECONDS;
   
   /**
    * These four are built in init and stay null until then. Storing, reading or purging before
    * init throws NullPointerException.
    */
   protected IDvrManifest manifest;
   protected IDvrPacketConverter packetConverter;
   protected DvrTimeController timeController;
   protected DvrArtifactChunker chunker;
   
   /**
    * It is consulted only by managePreviousStorage during init, so replacing it with the setter
    * has an effect only before init.
    */
   protected IDvrPersistentStorageHandler persistentStorageHandler = new DefaultDvrPersistentStorageHandler();
   /**
    * It decides what happens to files already present for this stream when the store starts.
    */
   protected String dvrStorageStrategy = IDvrStore.DVR_STORAGE_STRATEGY_DELETE;
   
   /**
    * The chunker receives this value once, in init, to decide which container each chunk time
    * falls into.
    */
   protected int chunkGroupingSeconds = IDvrStore.DEFAULT_CHUNK_GROUPING_SECONDS;
   
   /**
    * These are class names for the pluggable IO pieces, passed by name to the factories.
    */
   protected String chunkReaderClass = IDvrStore.DEFAULT_CHUNK_READER_CLASS;
   protected String chunkWriterClass = IDvrStore.DEFAULT_CHUNK_WRITER_CLASS;
   protected String dvrFileSystemClass = IDvrStore.DEFAULT_FILE_SYSTEM_CLASS;
   protected String manifestPersisterClass = IDvrStore.DEFAULT_MANIFEST_PERSISTER_CLASS;
   /**
    * Both copy manifestPersisterClass as it is at construction. initProperties later reassigns
    * them from the text writer and reader keys.
    */
   protected String manifestWriterClass = manifestPersisterClass;
   protected String manifestReaderClass = manifestPersisterClass;

   /**
    * Both are created in initializeStorageSystem. The purge path uses manifestWriter, so it needs
    * that method to have run.
    */
   protected IDvrFileSystem fileSystem;
   protected IDvrManifestPersister manifestWriter;
   /**
    * Holds this stream's own copy of the settings, filled from the owning store's properties in
    * initProperties.
    */
   protected WMSProperties properties = new WMSProperties();
   
   /**
    * Makes initializeStorageSystem run its body only once per instance.
    */
   private boolean storageSystemInitialized;
   
   /**
    * Set when the storage location already existed at initialization. init acts on it once and
    * clears it.
    */
   private boolean needToHandlePreviousStorage = false;
   
   private static final boolean debugDvrContents = false;
   private static final boolean debugRetrievals = false;
   private static final boolean debugAddRemoves = false;

   // /////////////////////////////////////////////////////////////////
   // Default Constructor
   // /////////////////////////////////////////////////////////////////
   /**
    * Base implementation of a stream store. 
    * {@link DvrStoreBase} implementation should use this class template to go 
    * through the required flow.
    * @param store
    */
   public DvrStreamStoreBase(DvrStoreBase store, String streamName) {
      // The constructor only keeps references. No IO happens until init.
      this.dvrStore = store;
      this.streamName = streamName;
   }

   // /////////////////////////////////////////////////////////////////
   // Implemented interface items 
   // /////////////////////////////////////////////////////////////////
   @Override
   public void init() {
      // Properties must come first, because the storage classes, the grouping seconds and the
      // strategy used below are read from them.
      initProperties();
      // This dereferences dvrStore and its application instance, so the owning store must be set
      // by now.
      initializeStorageSystem(); //sets fileSystem
      packetConverter = initPacketConverter();
      timeController = new DvrTimeController(this);
      // The chunker gets the grouping value just read from properties. A later
      // setChunkGroupingSeconds does not reach it.
      chunker = new DvrArtifactChunker(this,chunkGroupingSeconds);
      manifest = initManifest();
      
      // Previous storage is handled only after every component exists, so the handler receives a
      // fully built store.
      if(needToHandlePreviousStorage == true) {
         managePreviousStorage();
         needToHandlePreviousStorage = false;
      }
      
      if(!fileSystem.doesFileSystemExist()) { // When managing previous storage, this may have already been created.
         if(!fileSystem.createFileSystem()) {
            String msg = String.format("%s.initializeStorageSystem: Unable to create file system %s",DvrStreamStoreBase.CLASSNAME,fileSystem);
            WMSLoggerFactory.getLogger(DvrStreamStoreBase.CLASS).error(msg);
         }
      }
      
      // The manifest is initialized last, once the file system is in place and any previous store
      // has been handled.
      manifest.initialize();
   }
      
   /**
    * The strategy string chooses the action. Both versioning strategies back the old store up,
    * append reloads it, and an unknown value only logs a warning and leaves the old files as they
    * are.
    */
   protected void managePreviousStorage() {
      if(IDvrStore.DVR_STORAGE_STRATEGY_VERSION_BY_NUMBER.equals(dvrStorageStrategy)
            || IDvrStore.DVR_STORAGE_STRATEGY_VERSION_BY_DATE.equals(dvrStorageStrategy)) {
            persistentStorageHandler.backupPreviousStore(dvrStorageStrategy,fileSystem,this);
      } else if(IDvrStore.DVR_STORAGE_STRATEGY_DELETE.equals(dvrStorageStrategy)) {
         if(persistentStorageHandler.deletePreviousStore(this,fileSystem) == false) {
            // Deletion failed, so keep the previous store as a numbered backup instead.
            persistentStorageHandler.backupPreviousStore(IDvrStore.DVR_STORAGE_STRATEGY_VERSION_BY_NUMBER,fileSystem,this);
         }
      } else if(IDvrStore.DVR_STORAGE_STRATEGY_APPEND.equals(dvrStorageStrategy)) {
         // If the reload fails, the stream still starts. The failure is only logged.
         if(persistentStorageHandler.reloadPreviousStore(this, fileSystem) == false) {
            WMSLoggerFactory.getLogger(DvrStreamStoreBase.CLASS).warn(String.format("%s.managePreviousStorage: Unable to reload previous persistent storage from fileSystem='%s'.",DvrStreamStoreBase.CLASSNAME,fileSystem));
         }
      } else {
         WMSLoggerFactory.getLogger(DvrStreamStoreBase.CLASS).warn(String.format("%s.managePreviousStorage: Unknown persistent storage strategy '%s'.",DvrStreamStoreBase.CLASSNAME,dvrStorageStrategy));
      }      
   }
   
   
   /**
    * Implementation classes should create/init and return a manifest.
    * The returned manifest should not be null.
    */
   abstract protected IDvrManifest initManifest();
   
   /**
    * Implementation classes should create/init and return a packet converter.  
    * This packet converter will create the chunks that are stored.
    * The returned converter should not be null.
    */
   abstract protected IDvrPacketConverter initPacketConverter();
   
   /**
    * Delegates straight to the manifest, without taking this instance's lock.
    */
   @Override
   public long calculateClosestTime(int packetType, long reqTime){
      return manifest.calculateClosestTime(packetType, reqTime);      
   }
   
   
   @Override
   public void storeChunks(int videoDuration, DvrPacketHolder videoHolder, 
                           int audioDuration, DvrPacketHolder audioHolder,
                           int dataDuration, DvrPacketHolder dataHolder) {
      // -1 works as "no entry yet". For example, a video entry starting at 10000 and no audio
      // entry give 10000.
      long maxTime = -1;
      // Holding the lock keeps the index fetch and the adds from interleaving with other writers,
      // with readers and with purgeChunksAfterTime.
      synchronized(this) {
         // Video, audio and data from one call all get this same index, so one index identifies
         // one time slice across channels.
         final int nextIndex = manifest.getNextIndex();
         if(videoHolder != null) {
            final DvrManifestEntry vEntry = storeVideoChunk(nextIndex, videoDuration, videoHolder);
            maxTime = calcLatestDvrTime(maxTime,vEntry);
         }
         if(audioHolder != null) {
            final DvrManifestEntry aEntry = storeAudioChunk(nextIndex, audioDuration, audioHolder);
            maxTime = calcLatestDvrTime(maxTime,aEntry);
         }
         // Data has no duration of its own here: it borrows the video duration, else the audio
         // one, and keeps dataDuration only when neither has a positive duration.
         if(dataHolder != null) {
            if(videoHolder != null && videoDuration > 0) {
               dataDuration = videoDuration;              // Set Data duration based on A/V duration
            } else if(audioHolder != null && audioDuration > 0) {
               dataDuration = audioDuration;              
            }
            final DvrManifestEntry dEntry = storeDataChunk(nextIndex, dataDuration, dataHolder);
            maxTime = calcLatestDvrTime(maxTime,dEntry);
         }
         // After adding all the chunks, update the current time.
         changeCurrentTime(maxTime);
      }
   }
   
   
   /**
    * Example: maxTime 10000 with a null entry gives -1 for the entry, so 10000 is kept. An entry
    * starting at 12000 would replace it.
    */
   private long calcLatestDvrTime(final long maxTime, final DvrManifestEntry manifestEntry){
      final long entryTime = (manifestEntry != null ? manifestEntry.getStartTimecode() : -1);
      return (entryTime > maxTime ? entryTime : maxTime);
   }
   
   
   
   /**
    * The steps are: skip an empty or null holder, reject a duration of zero or less, take the
    * start time from the manifest for the holder's type, convert, then add. Every failure returns
    * null and does not stop the other channels.
    */
   protected DvrManifestEntry storeAudioChunk(int nextIndex, final int duration, final DvrPacketHolder holder) {
      final String methodName = "storeAudioChunk";
      DvrChunk chunk = null;
      DvrManifestEntry entry = null;
      
      if(holder != null && holder.getPacketCount() > 0) {
         if(duration <= 0) {
            final String msg = String.format("%s.%s: Duration must be positive.  Duration=%d.",DvrStreamStoreBase.CLASSNAME,methodName,duration);
            WMSLoggerFactory.getLogger(DvrStreamStoreBase.CLASS).error(msg);
            return null;
         }
         
         // The manifest gives each packet type its own DVR time. A negative value rejects the
         // chunk before anything is written.
         final long time = manifest.getDvrTime(holder.getType());
         if(time < 0) {
            final String msg = String.format("%s.%s: Time must be positive.  dvrTime=%d.",DvrStreamStoreBase.CLASSNAME,methodName,time);
            WMSLoggerFactory.getLogger(DvrStreamStoreBase.CLASS).error(msg);
            return null;
         }
         // Without a converter the chunk stays null and is logged as a conversion failure.
         if(packetConverter != null) {
            chunk = packetConverter.createDvrAudioChunk(time, duration, holder);
         }
         if(chunk != null) {
            entry = addChunk(holder.getType(), time, duration, nextIndex, chunk);
         } else {
            String msg = String.format("%s.%s: chunk conversion failure for %s/pet=%d/dur=%d.",DvrStreamStoreBase.CLASSNAME,methodName,streamName,time,duration);
            WMSLoggerFactory.getLogger(DvrStreamStoreBase.CLASS).warn(msg);
         }
      } else {
         String msg = String.format("%s.%s: empty or null DvrPacketHolder for %s/dur=%d.",DvrStreamStoreBase.CLASSNAME,methodName,streamName,duration);
         WMSLoggerFactory.getLogger(DvrStreamStoreBase.CLASS).warn(msg);
      }
      return entry;
   }
   
   
   /**
    * Identical to storeAudioChunk except for the converter call, so changes to the checks should
    * be made in both.
    */
   protected DvrManifestEntry storeVideoChunk(int nextIndex, final int duration, final DvrPacketHolder holder) {
      final String methodName = "storeVideoChunk";
      DvrChunk chunk = null;
      DvrManifestEntry entry = null;
      
      if(holder != null && holder.getPacketCount() > 0) {
         if(duration <= 0) {
            final String msg = String.format("%s.%s: Duration must be positive.  Duration=%d.",DvrStreamStoreBase.CLASSNAME,methodName,duration);
            WMSLoggerFactory.getLogger(DvrStreamStoreBase.CLASS).error(msg);
            return null;
         }

         final long time = manifest.getDvrTime(holder.getType());
         if(time < 0) {
            final String msg = String.format("%s.%s: Time must be positive.  dvrTime=%d.",DvrStreamStoreBase.CLASSNAME,methodName,time);
            WMSLoggerFactory.getLogger(DvrStreamStoreBase.CLASS).error(msg);
            return null;
         }
         if(packetConverter != null) {
            chunk = packetConverter.createDvrVideoChunk(time, duration, holder);
         }
         if(chunk != null) {
            entry = addChunk(holder.getType(), time, duration, nextIndex, chunk);
         } else {
            String msg = String.format("%s.%s: chunk conversion failure for %s/pet=%d/dur=%d.",DvrStreamStoreBase.CLASSNAME,methodName,streamName,time,duration);
            WMSLoggerFactory.getLogger(DvrStreamStoreBase.CLASS).warn(msg);
         }
      } else {
         String msg = String.format("%s.%s: empty or null DvrPacketHolder for %s/dur=%d.",DvrStreamStoreBase.CLASSNAME,methodName,streamName,duration);
         WMSLoggerFactory.getLogger(DvrStreamStoreBase.CLASS).warn(msg);
      }
      
      return entry;
   }
   
   
   /**
    * Unlike audio and video, a duration of 0 is accepted here. A data-only call with dataDuration
    * 0 stores an entry whose end equals its start.
    */
   protected DvrManifestEntry storeDataChunk(int nextIndex, final int duration, final DvrPacketHolder holder) {
      final String methodName = "storeDataChunk";
      DvrChunk chunk = null;
      DvrManifestEntry entry = null;

      if(holder != null && holder.getPacketCount() > 0) {
         
         // Only a negative duration is rejected.
         if(duration < 0) {
            final String msg = String.format("%s.%s: Duration must be positive.  Duration=%d.",DvrStreamStoreBase.CLASSNAME,methodName,duration);
            WMSLoggerFactory.getLogger(DvrStreamStoreBase.CLASS).error(msg);
            return null;
         }
         
         final long time = manifest.getDvrTime(holder.getType());
         if(time < 0) {
            final String msg = String.format("%s.%s: Time must be positive.  dvrTime=%d.",DvrStreamStoreBase.CLASSNAME,methodName,time);
            WMSLoggerFactory.getLogger(DvrStreamStoreBase.CLASS).error(msg);
            return null;
         }
         
         if(packetConverter != null) {
            chunk = packetConverter.createDvrDataChunk(time, duration, holder);
         }
         if(chunk != null) {
            entry = addChunk(holder.getType(), time, duration, nextIndex, chunk);
         } else {
            String msg = String.format("%s.%s: chunk conversion failure for %s/pet=%d/dur=%d.",DvrStreamStoreBase.CLASSNAME,methodName,streamName,time,duration);
            WMSLoggerFactory.getLogger(DvrStreamStoreBase.CLASS).warn(msg);
         }
      } else {
         String msg = String.format("%s.%s: empty or null DvrPacketHolder for %s/dur=%d.",DvrStreamStoreBase.CLASSNAME,methodName,streamName,duration);
         WMSLoggerFactory.getLogger(DvrStreamStoreBase.CLASS).warn(msg);
      }
      
      return entry;
   }
   
   
   /**
    * Metadata uses its own index sequence from the manifest, not the shared index from
    * storeChunks. It is stored as type 0 with equal start and end.
    */
   @Override
   public void storeOnMetadata(final long metaTimecode, final AMFPacket metaPacket) {
      
      final String methodName = "storeOnMetadata";
      DvrChunk chunk = null;

      if(metaPacket==null){
         String msg = String.format("%s.%s: null metaPacket for %s/pet=%d.",DvrStreamStoreBase.CLASSNAME,methodName,streamName,metaTimecode);
         WMSLoggerFactory.getLogger(DvrStreamStoreBase.CLASS).warn(msg);
         return;
      }
      
      // Metadata is timed against the video channel.
      final long dvrTime = manifest.getDvrTime(9);
      if(dvrTime < 0) {
         final String msg = String.format("%s.%s: Time must be positive.  dvrTime=%d.",DvrStreamStoreBase.CLASSNAME,methodName,dvrTime);
         WMSLoggerFactory.getLogger(DvrStreamStoreBase.CLASS).error(msg);
         return;
      }
      
      if(packetConverter != null) {
         chunk = packetConverter.createDvrOnMetadataChunk(dvrTime, metaTimecode, metaPacket);
      }
      if(chunk != null) {
         // A failure to write the artifact is not reported back to the caller. In that case no
         // entry is added.
         addOnMetadataChunk(dvrTime, manifest.getNextMetadataIndex(), chunk);
      } else {
         String msg = String.format("%s.%s: chunk conversion failure for %s/pet=%d.",DvrStreamStoreBase.CLASSNAME,methodName,streamName,metaTimecode);
         WMSLoggerFactory.getLogger(DvrStreamStoreBase.CLASS).warn(msg);
      }
   }


   /**
    * The chunk is written under a container chosen from its time, the file size is measured, and
    * the artifact is returned. The result is null if the container cannot be created or the write
    * throws.
    */
   protected DvrChunkArtifact createChunkArtifact(final int type, final long time, final DvrChunk chunk){
      
      // Chunks whose times fall into the same grouping period share one container. The container
      // is created on first use.
      String groupIdentifier = chunker.determineChunkGroupIdentifier(time);
      if(!fileSystem.exists(groupIdentifier)) {
         if(!fileSystem.createContainer(groupIdentifier)){
            String msg = String.format("%s.createChunkArtifact: Unable to create directory %s",DvrStreamStoreBase.CLASSNAME,groupIdentifier);
            WMSLoggerFactory.getLogger(DvrStreamStoreBase.CLASS).error(msg);
            return null;
         }
      }
      
      String filename = determineArtifactName(type, time, chunk);
      // The path is container, separator, then file name. The file name depends only on type and
      // time.
      String chunkPath = groupIdentifier+IDvrFileSystem.separator+filename;
      
      // Two chunks with the same type and time map to the same path, so a new write replaces the
      // old file. A failed delete is logged, and the write is still attempted.
      if(fileSystem.exists(chunkPath)) {
         if(fileSystem.delete(chunkPath) == false) {
            WMSLoggerFactory.getLogger(DvrStreamStoreBase.CLASS).warn("Failed to delete " + chunkPath);
         }
      }
      
      try{
         DvrChunkWriterUtils.persistChunk(this, getAppInstance(), chunkPath, chunk);
      } catch (Exception e) {
         WMSLoggerFactory.getLogger(DvrStreamStoreBase.CLASS).error("Error creating DVR file "+chunkPath,e);
         // On a write failure there is no artifact, as when the container cannot be created.
         return null;
      }
      
      // The size is measured after writing and narrowed to int for the artifact.
      long fileSize = fileSystem.getSize(chunkPath);
      return new DvrChunkArtifact(groupIdentifier, filename, (int)fileSize);
   }

   /** 
    * This method determines the file name of the persisted chunk.
    * @return The name of the persisted chunk file 
    */
   private String determineArtifactName(final int type, final long time, final DvrChunk chunk) {
      
      // Splits milliseconds into hours, minutes, seconds and milliseconds. Example: 3723456 gives
      // hour 1, min 2, sec 3 (3723456 mod 60000 = 3456) and msec 456, so video becomes
      // V-0001_02_03_456.ismv. Hours are not capped at 24.
      long hour = time / (60 * 60 * 1000);
      long temp = time % (60 * 60 * 1000);
      long min = temp / (60 * 1000);
      temp = time % (60 * 1000);
      long sec = temp / 1000;
      long msec = time % 1000;

      final String ret;
      // 18 maps to D, 9 to V, 8 to A and 0 to M. Any other type is also named as data.
      switch(type) {
         case 18:
            ret = String.format("D-%04d_%02d_%02d_%03d.ismd", hour, min, sec, msec);
            break;
         case 9:
            ret = String.format("V-%04d_%02d_%02d_%03d.ismv", hour, min, sec, msec);
            break;
         case 8:
            ret = String.format("A-%04d_%02d_%02d_%03d.isma", hour, min, sec, msec);
            break;
         case 0:
            ret = String.format("M-%04d_%02d_%02d_%03d.ismm", hour, min, sec, msec);
            break;
         default:
            ret = String.format("D-%04d_%02d_%02d_%03d.ismd", hour, min, sec, msec);
      }
      return ret;
   }




   @Override
   public DvrChunk getDvrChunkAtTime(int packetType, long dvrTime) {
      DvrChunk chunk = null;
      // The manifest lookup and the file read both happen under the lock, so a concurrent
      // purgeChunksAfterTime cannot remove the file between the two steps.
      synchronized(this){
         DvrManifestEntry manifestEntry = manifest.getDvrEntryAtTime(packetType, dvrTime);
         chunk = retrieveDvrChunkByEntry(manifestEntry);
      }
      return chunk;
   }

   @Override
   public DvrChunk getDvrChunkByIndex(int packetType, int index) {
      DvrChunk chunk = null;
      synchronized(this){
         DvrManifestEntry manifestEntry = manifest.getDvrEntryByIndex(packetType, index);
         chunk = retrieveDvrChunkByEntry(manifestEntry);
      }
      return chunk;
   }

   /**
    * A missing entry gives a null chunk. The file is located through the artifact path recorded
    * when the chunk was stored.
    */
   protected DvrChunk retrieveDvrChunkByEntry(DvrManifestEntry manifestEntry) {
      DvrChunk chunk = null;      
      if(manifestEntry != null) {
         DvrChunkArtifact artifact = manifestEntry.getDvrArtifact();
         chunk = DvrChunkReaderUtils.retrieveChunk(this, getAppInstance(), artifact.getPath());
      }
      
      return chunk;
   }

   /**
    * Returns the manifest entry only, without reading the chunk file and without taking the lock.
    */
   @Override
   public DvrManifestEntry getDvrEntryByIndex(int packetType, int index) {
      return manifest.getDvrEntryByIndex(packetType, index);
   }

   @Override
   public List<DvrManifestEntry> getDvrEntriesAtTime(int packetType, final long dvrTime, final int count) {
      List<DvrManifestEntry> entries = null;
      // The lock keeps the list from being read while storeChunks or purgeChunksAfterTime is
      // changing the manifest.
      synchronized(this) {
         entries = manifest.getDvrEntriesAtTime(packetType, dvrTime, count);
      }
      return entries;
   }
   
   /**
    * Adds the specified chunk to the store manifests.
    * <p>
    *  This method may be overridden to augment with new content types.
    */
   protected DvrManifestEntry addChunk(final int packetType, final long dvrTime, final int duration, final int index, final DvrChunk chunk){
      // The pre and post notifications bracket every attempt, including ones where the artifact
      // could not be created.
      dvrStore.preNotifyChunkAdded(this);
      DvrChunkArtifact artifact = createChunkArtifact(packetType,dvrTime,chunk);
      // The end time is start plus duration. Example: start 10000 and duration 2000 gives end
      // 12000. A chunk that could not be stored gets no entry.
      DvrManifestEntry entry = null;
      if(artifact != null) {
         entry = new DvrManifestEntry(artifact,dvrTime,dvrTime+duration,index,packetType);
         manifest.addToManifest(entry);
      }
      
      dvrStore.postNotifyChunkAdded(this);
      
      return entry;
   }
   /**
    * Adds metadata entry to the store manifests.
    * @param dvrTime   time used to convert the onMetadata packets (internally converted DvrTime)
    * @param dvrIndex  index of the entry in the manifest
    * @param chunk     metadata chunk comprised of only onMetadata packets
    */
   protected void addOnMetadataChunk(final long dvrTime, final int dvrIndex, final DvrChunk chunk){
      // Metadata is written as type 0, so its file name takes the M prefix. Its entry has zero
      // length.
      dvrStore.preNotifyChunkAdded(this);
      DvrChunkArtifact artifact = createChunkArtifact(0,dvrTime,chunk);
      if(artifact != null) {
         DvrManifestEntry entry = new DvrManifestEntry(artifact,dvrTime,dvrTime,dvrIndex,0);
         manifest.addToManifest(entry);
      }
      dvrStore.postNotifyChunkAdded(this);
   }

   /**
    * Changes the current time for the stream using the internal time controller.
    * Checks purge times and updates if time is increasing.
    * <p>
    * If time is increasing, the controller will be checked to see if
    * purge should be called.
    * @param dvrTime
    */
   protected void changeCurrentTime(long dvrTime) {
      // Example: with current time 20000, a new time of 18000 is logged and ignored, while 20000
      // itself is accepted. The purge check runs only when the time is accepted.
      long currTime = this.timeController.getCurrentTime();
      if(dvrTime < currTime) {
         String msg = String.format("Current DVR time tried to move backwards.  Ignored new time.  Old time=%d.  New time=%d.",currTime,dvrTime);
         WMSLoggerFactory.getLogger(CLASS).warn(msg);
         return;
      }
      this.timeController.setCurrentDvrTime(dvrTime);
      // The controller decides from its window and frequency settings whether a purge is due, and
      // also supplies the cutoff.
      if(this.timeController.shouldPurge()) {
         // Purge anything before or equal to the next purge timecode.
         purgeChunksBeforeTime(this.timeController.getNextPurgeTime());
         // The purge time is recorded as the new current time, not as the cutoff, so the next
         // check counts from now.
         this.timeController.setLastPurgeTime(dvrTime);
      }
   }
   

   
   // /////////////////////////////////////////////////////////////////
   // Event-related implementation 
   // /////////////////////////////////////////////////////////////////
   @Override
   public void purgeChunksBeforeTime(long dvrTime) {
      // Entries leave the manifest before their files are deleted, so lookups stop finding a chunk
      // before its file disappears. This method takes no lock of its own; inside storeChunks it
      // runs under the caller's lock.
      DvrManifestChannelsGroup entries = manifest.getEntriesToPurge(dvrTime);
      manifest.purgeChunks(entries);
      
      purgeDvrArtifacts(entries);
   }
   
   public void purgeChunksAfterTime(long dvrTime) {
      
      DvrManifestChannelsGroup entries;
      // Only the manifest update is locked. File deletion happens after the lock is released, so
      // readers wait only for the manifest change.
      synchronized(this){
         entries = manifest.getDvrEntriesStartingAfterTime(dvrTime);
         manifest.purgeChunks(entries);
      }

      purgeDvrArtifacts(entries); // Does the IO work
   }
   
   /**
    * The four channel lists are handled in turn: video, audio, data, then metadata. After that,
    * the manifest writer removes the per-entry manifests for the whole group.
    */
   protected void purgeDvrArtifacts(DvrManifestChannelsGroup entryGroup){
      
      purgeDvrArtifacts(entryGroup.vEntries);
      purgeDvrArtifacts(entryGroup.aEntries);
      purgeDvrArtifacts(entryGroup.dEntries);
      purgeDvrArtifacts(entryGroup.mEntries);
      manifestWriter.purgeIndividualManifests(entryGroup);
   }
   
   /**
    * A null or empty list does nothing. Otherwise each entry's file is deleted by its artifact
    * path.
    */
   protected void purgeDvrArtifacts(List<DvrManifestEntry> entries) {
      
      if(entries == null || entries.isEmpty()) {
         return;
      }
      
      for(DvrManifestEntry manifestEntry : entries) {
         DvrChunkArtifact artifact = manifestEntry.getDvrArtifact();
         
         // The delete result is ignored, so a file that cannot be removed stays on disk while its
         // entry is already gone from the manifest. The store's listeners hear of each purge.
         dvrStore.preNotifyChunkPurged(this, manifestEntry);
         fileSystem.delete(artifact.getPath());
         dvrStore.postNotifyChunkPurged(this, manifestEntry);
         
      }
   }
   
   
   
   /**
    * Logs every manifest entry of each of the four types, starting from time 0, with a header per
    * type.
    */
   private void logDvrContents() {
      
      WMSLogger logger =WMSLoggerFactory.getLogger(DvrStreamStoreBase.class);
      
      String header = "Video:";            
      logger.info(header);
      
      List<DvrManifestEntry> entries = manifest.getDvrEntriesAtTime(9, 0L);
      for(DvrManifestEntry entry : entries) {
         logger.info(entry.toString());
      }
      
      header = "Audio:";            
      logger.info(header);

      entries = manifest.getDvrEntriesAtTime(8, 0L);
      
      for(DvrManifestEntry entry : entries) {
         logger.info(entry.toString());
      }
   
      header = "Data:";            
      logger.info(header);
   
      entries = manifest.getDvrEntriesAtTime(18, 0L);
      
      for(DvrManifestEntry entry : entries) {
         logger.info(entry.toString());
      }

      header = "Meta:";            
      logger.info(header);
      
      entries = manifest.getDvrEntriesAtTime(0, 0L);
      
      for(DvrManifestEntry entry : entries) {
         logger.info(entry.toString());
      }

   }
   
   
   // /////////////////////////////////////////////////////////////////
   // Changeable configuration items
   // /////////////////////////////////////////////////////////////////
   /**
    * Called during {@link #init()} to initialize properties
    * from the store to the live stream.  Implementations should override 
    * to allow properties specific to the subclass store type.
    * <p>
    *  Subclasses should call super.initProperties() to get the common values.
    */
   protected void initProperties(){
      // Subclass overrides should call this first, because it fills the shared properties and the
      // fields that init uses next.
      WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
      if(dvrStore!=null){
         logger.info(CLASSNAME+".initProperties DVR Store props:"+dvrStore.getProperties());
         // The store's properties are merged into this stream's set. Without a store, only the
         // stream's own properties and the defaults apply.
         properties.putAll(dvrStore.getProperties());
      }
      // If the key is absent, the strategy becomes version-by-number, replacing the delete value
      // the field started with.
      this.dvrStorageStrategy = properties.getPropertyStr(IDvrStore.PROPKEY_DVR_STORAGE_STRATEGY,IDvrStore.DVR_STORAGE_STRATEGY_VERSION_BY_NUMBER);
      this.dvrWindowSizeSeconds = properties.getPropertyInt(IDvrStore.PROPKEY_DVR_WINDOW_DURATION,IDvrStore.DVR_WINDOW_DURATION_UNLIMITED);
      this.chunkGroupingSeconds = properties.getPropertyInt(IDvrStore.PROPKEY_DVR_CHUNK_GROUPING_SECONDS,IDvrStore.DEFAULT_CHUNK_GROUPING_SECONDS);
      this.purgeFrequencySeconds = properties.getPropertyInt(IDvrStore.PROPKEY_DVR_PURGE_FREQUENCY_SECONDS,IDvrStore.DEFAULT_PURGE_FREQUENCY_SECONDS);
      this.chunkReaderClass = properties.getPropertyStr(IDvrStore.PROPKEY_DVR_CHUNK_READER_CLASS,IDvrStore.DEFAULT_CHUNK_READER_CLASS);
      this.chunkWriterClass = properties.getPropertyStr(IDvrStore.PROPKEY_DVR_CHUNK_WRITER_CLASS,IDvrStore.DEFAULT_CHUNK_WRITER_CLASS);
      this.dvrFileSystemClass = properties.getPropertyStr(IDvrStore.PROPKEY_DVR_FILE_SYSTEM_CLASS,IDvrStore.DEFAULT_FILE_SYSTEM_CLASS);
      this.manifestPersisterClass = properties.getPropertyStr(IDvrStore.PROPKEY_DVR_MANIFEST_PERSISTER_CLASS,IDvrStore.DEFAULT_MANIFEST_PERSISTER_CLASS);
      // The manifest writer and reader names come from the text writer and reader keys, not from
      // the persister key.
      this.manifestWriterClass = properties.getPropertyStr(IDvrStore.PROPKEY_DVR_TEXT_WRITER_CLASS,IDvrStore.DEFAULT_TEXT_WRITER_CLASS);
      this.manifestReaderClass = properties.getPropertyStr(IDvrStore.PROPKEY_DVR_TEXT_READER_CLASS,IDvrStore.DEFAULT_TEXT_READER_CLASS);
      
      logger.info(String.format("%s.initProperties chunkReaderClass=%s",CLASSNAME,this.chunkReaderClass));
      logger.info(String.format("%s.initProperties chunkWriterClass=%s",CLASSNAME,this.chunkWriterClass));
      logger.info(String.format("%s.initProperties dvrFileSystemClass=%s",CLASSNAME,this.dvrFileSystemClass));
      logger.info(String.format("%s.initProperties manifestPersisterClass=%s",CLASSNAME,this.manifestPersisterClass));
   }
   
   /**
    * Allows the stream store to intercept creation of the storage system.
    * This method is called once per store at startup time.
    */
   protected void initializeStorageSystem(){
      
      // Later calls do nothing, so the file system and manifest writer are created only once per
      // instance.
      if(storageSystemInitialized == false) {
         dvrStore.preNotifyStorageInitialized(this);
         
         IApplicationInstance appInstance = this.dvrStore.getAppInstance(); 
         
         // The stream's storage sits under the application instance's context, in a location named
         // after the stream.
         String storageContext = appInstance.getContextStr() + IDvrFileSystem.separator + this.streamName;
   
         // The factories build the file system and manifest writer from the class names read in
         // initProperties, so initProperties must run first.
         fileSystem = DvrFileSystemFactory.createInstance(appInstance, this.dvrFileSystemClass, this, this.dvrStore.getDvrBasePath(), storageContext);
         manifestWriter = DvrManifestWriterFactory.createInstance(appInstance, this.manifestPersisterClass, fileSystem, this);
   
         // Existing storage means an earlier run left files behind. init then applies the storage
         // strategy to them.
         if(fileSystem.doesFileSystemExist()) {
            needToHandlePreviousStorage = true; 
         }
         
         if(!fileSystem.doesFileSystemExist()) {
            if(!fileSystem.createFileSystem()) {
               String msg = String.format("%s.initializeStorageSystem: Unable to create file system %s",DvrStreamStoreBase.CLASSNAME,fileSystem);
               WMSLoggerFactory.getLogger(DvrStreamStoreBase.CLASS).error(msg);
            }
         }
         
         dvrStore.postNotifyStorageInitialized(this);
         // The flag is set only after the post notification, at the end of the first run.
         storageSystemInitialized = true;
      }
   }
   
   @Override
   public IDvrPersistentStorageHandler getPersistentStorageHandler() {
      return persistentStorageHandler;
   }

   @Override
   public void setPersistentStorageHandler(IDvrPersistentStorageHandler persistentStorageHandler) {
      // Setting a handler after init has no effect on this instance, because previous storage is
      // handled only during init.
      this.persistentStorageHandler = persistentStorageHandler;
   }
   
   @Override
   public String getStreamName(){
      return this.streamName;
   }
   @Override
   public int getDvrStorageWindowSeconds() {
      return this.dvrWindowSizeSeconds;
   }
   @Override
   public void setDvrStorageWindowSeconds(int dvrWindowSecs) {
      // Before init the time controller is null and only the field changes. init then overwrites
      // the field from properties.
      this.dvrWindowSizeSeconds = dvrWindowSecs;
      if(timeController != null) {
         timeController.setDvrStorageWindowSeconds(dvrWindowSizeSeconds);
      }
   }
   @Override
   public int getPurgeFrequencySeconds() {
      return purgeFrequencySeconds;
   }
   @Override
   public void setPurgeFrequencySeconds(int purgeFreqSecs) {
      // Same as the window setter: before init the value is replaced by initProperties, and
      // afterwards it is forwarded to the controller.
      this.purgeFrequencySeconds = purgeFreqSecs;
      if(timeController != null) {
         timeController.setPurgeFrequencySeconds(purgeFrequencySeconds);
      }
   }
   @Override
   public IDvrTimeController getTimeController(){
      return this.timeController;
   }
   @Override
   public IDvrChunker getChunker(){
      return this.chunker;
   }
   @Override
   public IDvrFileSystem getFileSystem() {
      return this.fileSystem;
   }
   @Override
   public long getTotalChunksSize() {
      // The total comes from the manifest's entries, not from scanning the file system.
      return manifest.getTotalChunksSize();
   }
   @Override
   public IDvrManifestPersister getManifestWriter() {
      return this.manifestWriter;
   }
   @Override
   public WMSProperties getProperties() {
      return this.properties;
   }
   @Override
   public int getChunkGroupingSeconds() {
      return this.chunkGroupingSeconds;
   }
   @Override
   public void setChunkGroupingSeconds(int chunkGroupingSecs) {
      // Only the field changes. A chunker built in init keeps the value it was given then.
      this.chunkGroupingSeconds = chunkGroupingSecs;
   }

   @Override
   public IApplicationInstance getAppInstance() {
      // Always read through the owning store, so it needs dvrStore to be set.
      return this.dvrStore.getAppInstance();
   }

   @Override
   public IDvrManifest getManifest() { 
      return manifest;
   }
   
   @Override
   public String toString(){
      // Shows the stream name and the merged properties, not the storage path.
      return String.format("[%s store=%s props=%s]",CLASSNAME,streamName,properties);
   }
}
