package com.lanteza.wms.dvr.io.manifest;

/**
 * The main manifest of a stored DVR stream.
 */
public class DvrManifestHolder
{
	/**
	 * Seconds of DVR time per chunk group.
	 */
	public int chunkGrouping = 0;
}
