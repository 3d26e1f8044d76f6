package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.io.IDvrFileSystem;

/**
 * What a stream store does with the storage left from an earlier recording: reload it, move it
 * aside, or delete it.
 */
public interface IDvrPersistentStorageHandler
{
	/**
	 * oldFileSystem is the storage left from the earlier recording; streamStore is the store
	 * taking over from it.
	 */
	public boolean reloadPreviousStore(IDvrStreamStore streamStore, IDvrFileSystem oldFileSystem);

	public boolean deletePreviousStore(IDvrStreamStore streamStore, IDvrFileSystem oldFileSystem);

	/**
	 * @param type dvrStorageStrategy versionByNumber or versionByDate
	 */
	public boolean backupPreviousStore(String type, IDvrFileSystem oldFileSystem, IDvrStreamStore streamStore);
}
