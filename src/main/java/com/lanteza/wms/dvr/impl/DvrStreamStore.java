package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrStoreBase;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrPacketConverter;

/**
 * The DVR storage of one stream in files: fragmented MP4 chunks and text manifests.
 */
public class DvrStreamStore extends DvrStreamStoreBase
{
	public DvrStreamStore(DvrStoreBase store, String streamName)
	{
		super(store, streamName);
	}

	@Override
	protected IDvrManifest initManifest()
	{
		// The manifest keeps this store and reaches its manifest writer on initialize and on each
		// entry added.
		return new DvrManifest(this);
	}

	@Override
	protected IDvrPacketConverter initPacketConverter()
	{
		return new DvrChunkCreator();
	}
}
