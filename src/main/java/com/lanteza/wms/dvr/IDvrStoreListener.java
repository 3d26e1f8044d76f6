/*
 * Declares callbacks that run before and after a chunk is added, a manifest entry is purged and a
 * stream's storage is initialized.
 */
package com.lanteza.wms.dvr;

/**
 * Observer of a DVR store: chunks added and purged, stream storage initialized.
 */
public interface IDvrStoreListener
{
	public void preChunkAdded(IDvrStore dvrStore, IDvrStreamStore streamStore);

	public void postChunkAdded(IDvrStore dvrStore, IDvrStreamStore streamStore);

	/**
	 * Only the purge callbacks receive the manifest entry involved; the other callbacks get just
	 * the store and the stream store.
	 */
	public void preChunkPurged(IDvrStore dvrStore, IDvrStreamStore streamStore, DvrManifestEntry entry);

	public void postChunkPurged(IDvrStore dvrStore, IDvrStreamStore streamStore, DvrManifestEntry entry);

	public void preStreamStorageInitialized(IDvrStore dvrStore, IDvrStreamStore streamStore);

	public void postStreamStorageInitialized(IDvrStore dvrStore, IDvrStreamStore streamStore);
}
