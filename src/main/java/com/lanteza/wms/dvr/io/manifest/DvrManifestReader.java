/*
 * Reads the main manifest first, then every ".txt" file that the file system lists in its chunk
 * group containers. Each file is parsed into a DvrManifestEntry and added to a fresh manifest. The
 * results stay in fields, so getMainManifestInfo and getManifest hold them only after
 * loadManifestFromFileSystem has run. Before the first load, getManifest returns null.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrManifestBase;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Loads the manifests a stream store's file system holds (see IDvrManifestPersister) into a
 * manifest.
 */
public class DvrManifestReader
{
	private IDvrStreamStore streamStore = null;
	private IApplicationInstance appInstance = null;
	private DvrManifestHolder mainManifestInfo = null;
	private IDvrManifest manifest = null;

	public DvrManifestReader(IDvrStreamStore streamStore, IApplicationInstance appInstance)
	{
		this.streamStore = streamStore;
		this.appInstance = appInstance;
	}

	/**
	 * False when there is no main manifest; an individual manifest that cannot be read is left
	 * out.
	 */
	public boolean loadManifestFromFileSystem()
	{
		IDvrFileSystem fileSystem = streamStore.getFileSystem();
		String context = appInstance.getContextStr()+"/"+streamStore.getStreamName();
		try
		{
			Properties main = load(fileSystem, IDvrManifestPersister.MAIN_MANIFEST);
			mainManifestInfo = new DvrManifestHolder();
			// A missing chunkGrouping reads as 0; a non-integer value makes the whole load return
			// false.
			mainManifestInfo.chunkGrouping = Integer.parseInt(main.getProperty("chunkGrouping", "0"));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrManifestReader.class).warn("DvrManifestReader.loadManifestFromFileSystem["+context+"]: "+e.toString());
			return false;
		}

		// A plain DvrManifestBase is used rather than DvrManifest, whose addToManifest would write
		// each entry's individual manifest again.
		manifest = new DvrManifestBase()
		{
		};
		// The regex escapes the dot, so it matches names ending in ".txt". The main manifest sits
		// in the stream container itself, not in a chunk group container, so it is not among these
		// files.
		for (String path : fileSystem.listFiles(".*\\"+IDvrManifestPersister.INDIVIDUAL_MANIFEST_SUFFIX))
		{
			try
			{
				Properties entry = load(fileSystem, path);
				// A missing numeric key gives null to parseInt, and the resulting exception skips
				// only this entry.
				DvrChunkArtifact artifact = new DvrChunkArtifact(entry.getProperty("container"), entry.getProperty("name"), Integer.parseInt(entry.getProperty("size")));
				// The DvrManifestEntry constructor takes its arguments in the order start, stop,
				// index, type.
				manifest.addToManifest(new DvrManifestEntry(artifact, Long.parseLong(entry.getProperty("start")), Long.parseLong(entry.getProperty("stop")), Integer.parseInt(entry.getProperty("index")), Integer.parseInt(entry.getProperty("type"))));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(DvrManifestReader.class).warn("DvrManifestReader.loadManifestFromFileSystem["+context+"]: "+path+": "+e.toString());
			}
		}
		return true;
	}

	private Properties load(IDvrFileSystem fileSystem, String path) throws IOException
	{
		Properties props = new Properties();
		props.load(new ByteArrayInputStream(fileSystem.read(path)));
		return props;
	}

	public DvrManifestHolder getMainManifestInfo()
	{
		return mainManifestInfo;
	}

	public IDvrManifest getManifest()
	{
		return manifest;
	}
}
