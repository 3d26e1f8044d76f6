package com.lanteza.wms.dvr.io;

import com.lanteza.wms.dvr.DvrManifestChannelsGroup;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;

/**
 * Writes the manifests of a DVR stream, as java.util.Properties text: the main manifest of the
 * stream (chunkGrouping, stream) and an individual manifest a chunk entry (type, index, start,
 * stop, container, name, size), and deletes the individual manifests of purged entries.
 */
public interface IDvrManifestPersister
{
	/**
	 * The main manifest, in the stream container.
	 */
	public static final String MAIN_MANIFEST = "manifest.txt";

	/**
	 * An entry's individual manifest is its chunk file's path with this suffix.
	 */
	public static final String INDIVIDUAL_MANIFEST_SUFFIX = ".txt";

	/**
	 * Called once by the factory, before any manifest is written.
	 */
	public void init(IDvrFileSystem fileSystem, IDvrStreamStore streamStore);

	public void writeMainManifest();

	public void writeIndividualManifest(DvrManifestEntry entry);

	/**
	 * The main manifest is left in place.
	 */
	public void purgeIndividualManifests(DvrManifestChannelsGroup entries);
}
