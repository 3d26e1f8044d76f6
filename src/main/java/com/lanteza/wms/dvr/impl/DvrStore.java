package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrStoreBase;
import com.lanteza.wms.dvr.IDvrStreamStore;

/**
 * The default DVR store: each stream's chunks and manifests in files under the store's base path
 * (dvrPath, or the application's stream storage folder plus /dvrStorage).
 */
public class DvrStore extends DvrStoreBase
{
	/**
	 * Each stream name gets its own file-backed stream store.
	 */
	@Override
	protected IDvrStreamStore createStreamStore(String streamName)
	{
		return new DvrStreamStore(this, streamName);
	}
}
