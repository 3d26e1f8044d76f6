/*
 * Acts on a DVR store left by an earlier run in one of three ways. Reloading reads a manifest
 * through a DvrManifestReader bound to the current stream store, imports it into that store's
 * manifest and passes the stored chunk grouping to the chunker. Deleting and backing up work on
 * the old file system object. Backup first builds a free target container name, date-stamped or
 * numbered depending on the strategy type, and then moves the old store there. Each operation
 * reports success as a boolean and logs failures.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.dvr.io.manifest.DvrManifestReader;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Handles a DVR store found from an earlier run: reloading its manifest into the current stream
 * store, deleting it, or moving it aside under a versioned name.
 */
public class DefaultDvrPersistentStorageHandler implements IDvrPersistentStorageHandler {

    /**
     * Loggers are looked up by this class; CLASSNAME only prefixes the log messages.
     */
    private static final Class<DefaultDvrPersistentStorageHandler> CLASS = DefaultDvrPersistentStorageHandler.class;
    private static final String CLASSNAME = "DefaultDvrPersistentStorageHandler";



    @Override
    public boolean reloadPreviousStore(IDvrStreamStore streamStore, IDvrFileSystem oldFileSystem) {

        boolean result = false;

        final WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
        logger.info(CLASSNAME + ".reloadPreviousStore:" + oldFileSystem);

        // The reader works from the stream store's own file system, not from oldFileSystem, which
        // is only logged here.
        final DvrManifestReader manifestReader = new DvrManifestReader(streamStore, streamStore.getAppInstance());
        // Returns false, leaving the stream store's manifest and chunker untouched, when no
        // manifest could be loaded.
        if (manifestReader.loadManifestFromFileSystem()) {

            // update the stream store with the active manifest object
            final IDvrManifest activeManifest = manifestReader.getManifest();

            // retrieve the manifest config information
            final DvrManifestHolder mainManifestInfo = manifestReader.getMainManifestInfo();

            // update the dvr manifest object
            IDvrManifest targetManifest = streamStore.getManifest();
            // Entries are imported into the manifest object the stream store already holds, so the
            // store keeps that same manifest instance.
            targetManifest.importManifest(activeManifest, false);

            // update the chunking config information in the Chunker
            streamStore.getChunker().setChunkGroupDuration(mainManifestInfo.chunkGrouping);

            // Set only after both the import and the chunker update return without throwing.
            result = true;
        }

        return result;
    }


    @Override
    public boolean deletePreviousStore(IDvrStreamStore streamStore, IDvrFileSystem oldFileSystem) {

        // delete the old store
        WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
        logger.info(CLASSNAME + ".deletePreviousStore file system:" + oldFileSystem);
        // A failed delete is logged as a warning and passed back through the return value; no
        // retry is made.
        boolean deleteSuccess = oldFileSystem.deleteFileSystem();
        if (!deleteSuccess) {
            logger.warn(CLASSNAME + ".deletePreviousStore unable to delete old store.  Filesystem:" + oldFileSystem);
        }

        return deleteSuccess;
    }


    @Override
    public boolean backupPreviousStore(String type, IDvrFileSystem oldFileSystem, IDvrStreamStore streamStore) {
        WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
        boolean success = false;

        // The name is built outside the try, so an exception from the existence checks reaches the
        // caller instead of the catch below.
        String targetStreamContainer = generateVersionedDirectoryName(oldFileSystem.getStreamContainer(), type, oldFileSystem);
        try {
            logger.info(String.format("%s.versionDvrStreamStore from '%s' to '%s'.", CLASSNAME, oldFileSystem.getStreamContainer(), targetStreamContainer));
            success = oldFileSystem.moveFileSystem(targetStreamContainer);
            if (!success) {
                logger.warn(String.format("%s.backupPreviousStore unable to move old store to %s.", CLASSNAME, targetStreamContainer));
            }
        } catch (Exception fileEx) {
            // Any exception from the move is logged and leaves success false.
            logger.error(String.format("Error while versioning DVR folder from '%s' to '%s'.", oldFileSystem.getStreamContainer(), targetStreamContainer), fileEx);
        }

        return success;
    }





    /**
     * Only a type equal to the by-date constant selects date stamps; any other value, including
     * null, falls back to numbering.
     */
    protected String generateVersionedDirectoryName(String originalStreamContainer, String type, IDvrFileSystem fileSystem) {
        String targetName = "";
        if (IDvrStore.DVR_STORAGE_STRATEGY_VERSION_BY_DATE.equals(type)) {
            targetName = generateVersionedDirectoryNameByDate(originalStreamContainer, fileSystem);
        }
        else {
            targetName = generateVersionedDirectoryNameByNumber(originalStreamContainer, fileSystem);
        }

        return targetName;
    }



    /**
     * Tries the suffixes _1, _2 and so on until the file system reports no container of that name.
     * The bare name is never checked. For example, if rec_1 exists, the loop tries rec_1, then
     * rec_2, and returns rec_2. The loop has no upper bound.
     */
    protected String generateVersionedDirectoryNameByNumber(String originalRecordingDir, IDvrFileSystem fileSystem) {

        int count = 1;
        String targetName;

        do {
            // The post-increment makes the first candidate end in _1.
            targetName = String.format("%s_%d", originalRecordingDir, count++);
        }
        while(fileSystem.doesStreamContainerExist(targetName));


        return targetName;
    }



    protected String generateVersionedDirectoryNameByDate(String originalRecordingDir, IDvrFileSystem fileSystem) {
        String targetName = String.format("%s_%s", originalRecordingDir, generateDateString());
        // The stamp only has minute resolution, so two backups in the same minute would collide;
        // the second one gets a number appended after the stamp, as in <container>_<stamp>_1.
        if (fileSystem.doesStreamContainerExist(targetName)) {

            targetName = generateVersionedDirectoryNameByNumber(targetName, fileSystem);

        }

        return targetName;
    }


    private String generateDateString() {
        // A new formatter is made on each call because SimpleDateFormat instances are not
        // thread-safe; the time uses the JVM's default time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd_HH_mm");
        Date currDate = new Date();
        return format.format(currDate);
    }

}
