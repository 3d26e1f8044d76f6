/*
 * Groups DVR manifest entries into four public lists, one per channel, which callers fill and read
 * directly.
 */
package com.lanteza.wms.dvr;

import java.util.ArrayList;
import java.util.List;

/**
 * Manifest entries by channel: video, audio, data and onMetadata.
 */
public class DvrManifestChannelsGroup
{
	/**
	 * Each list starts as an empty ArrayList.
	 */
	public List<DvrManifestEntry> vEntries = new ArrayList<DvrManifestEntry>();
	public List<DvrManifestEntry> aEntries = new ArrayList<DvrManifestEntry>();
	public List<DvrManifestEntry> dEntries = new ArrayList<DvrManifestEntry>();
	public List<DvrManifestEntry> mEntries = new ArrayList<DvrManifestEntry>();
}
