package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrManifestBase;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;

/**
 * The manifest of a DVR stream store that writes itself through the store's manifest persister:
 * the main manifest when initialized, an individual manifest for each entry added.
 */
public class DvrManifest extends DvrManifestBase
{
	private IDvrStreamStore streamStore = null;

	public DvrManifest(IDvrStreamStore streamStore)
	{
		this.streamStore = streamStore;
	}

	@Override
	public void initialize()
	{
		streamStore.getManifestWriter().writeMainManifest();
	}

	@Override
	public void addToManifest(DvrManifestEntry entry)
	{
		// The base manifest takes every entry; only an entry with a chunk artifact gets an
		// individual manifest, as that file is named after the artifact's path.
		super.addToManifest(entry);
		if (entry != null && entry.getDvrArtifact() != null)
			streamStore.getManifestWriter().writeIndividualManifest(entry);
	}
}
