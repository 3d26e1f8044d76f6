/*
 * Writes one stream's manifests as java.util.Properties text through the file system handed to
 * init, so init must run before any other call. The main manifest holds the stream name and chunk
 * grouping. Each individual manifest holds one entry's timing, index, type and chunk file
 * location, and is stored next to that chunk file. A write failure is only logged, so callers
 * never learn of it. Purging deletes each entry's individual manifest, then tries to delete its
 * chunk group container.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrManifestChannelsGroup;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Properties;

/**
 * Writes the manifests of a DVR stream into its file system, as java.util.Properties text.
 */
public class DvrManifestPersister implements IDvrManifestPersister
{
	private IDvrFileSystem fileSystem = null;
	private IDvrStreamStore streamStore = null;

	public void init(IDvrFileSystem fileSystem, IDvrStreamStore streamStore)
	{
		this.fileSystem = fileSystem;
		this.streamStore = streamStore;
	}

	public void writeMainManifest()
	{
		Properties props = new Properties();
		props.setProperty("stream", streamStore.getStreamName());
		// DvrManifestReader reads chunkGrouping back with Integer.parseInt and ignores stream, so
		// this value must stay a plain integer string.
		props.setProperty("chunkGrouping", String.valueOf(streamStore.getChunker().getChunkGroupDuration()));
		write(MAIN_MANIFEST, props);
	}

	public void writeIndividualManifest(DvrManifestEntry entry)
	{
		// The entry and its artifact must be non-null; DvrManifest.addToManifest calls this only
		// when both are set.
		DvrChunkArtifact artifact = entry.getDvrArtifact();
		Properties props = new Properties();
		// These keys must match the ones DvrManifestReader parses: type, index and size as int,
		// start and stop as long, container and name as text.
		props.setProperty("type", String.valueOf(entry.getType()));
		props.setProperty("index", String.valueOf(entry.getIndex()));
		props.setProperty("start", String.valueOf(entry.getStartTimecode()));
		props.setProperty("stop", String.valueOf(entry.getStopTimecode()));
		props.setProperty("container", artifact.getContainer());
		props.setProperty("name", artifact.getName());
		props.setProperty("size", String.valueOf(artifact.size));
		// If an artifact's path is "g/c", its manifest is "g/c.txt"; the reader finds it by that
		// suffix inside chunk group containers.
		write(artifact.getPath()+INDIVIDUAL_MANIFEST_SUFFIX, props);
	}

	private void write(String path, Properties props)
	{
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Properties.store also writes the comment line and a date line.
			props.store(out, "DVR manifest");
			fileSystem.write(path, out.toByteArray());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrManifestPersister.class).error("DvrManifestPersister.write["+fileSystem+"]: "+path+": "+e.toString());
		}
	}

	/**
	 * Deletes the entries' individual manifests, and their chunk group containers once empty.
	 */
	public void purgeIndividualManifests(DvrManifestChannelsGroup entries)
	{
		for (List<DvrManifestEntry> list : List.of(entries.vEntries, entries.aEntries, entries.dEntries, entries.mEntries))
		{
			for (DvrManifestEntry entry : list)
			{
				fileSystem.delete(entry.getDvrArtifact().getPath()+INDIVIDUAL_MANIFEST_SUFFIX);
				// Return values are ignored. A container that still holds files is not removed, so
				// asking for each entry lets it go only once it is empty.
				fileSystem.delete(entry.getDvrArtifact().getContainer());
			}
		}
	}
}
