/*
 * Loads the named class by reflection, so it needs a public no-argument constructor, then calls
 * init with the file system and stream store. Any failure is logged and gives null: a missing
 * class, a class that is not an IDvrManifestPersister, or an init that throws. Callers must check
 * for null.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Creates the manifest persister of a DVR stream from its class name (dvrManifestPersisterClass).
 */
public class DvrManifestWriterFactory
{
	public static IDvrManifestPersister createInstance(IApplicationInstance appInstance, String className, IDvrFileSystem fileSystem, IDvrStreamStore streamStore)
	{
		try
		{
			IDvrManifestPersister persister = (IDvrManifestPersister)Class.forName(className).getDeclaredConstructor().newInstance();
			persister.init(fileSystem, streamStore);
			return persister;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrManifestWriterFactory.class).error("DvrManifestWriterFactory.createInstance["+appInstance.getContextStr()+"]: "+className+": "+e.toString());
		}
		return null;
	}
}
