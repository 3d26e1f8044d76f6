/*
 * Loads the named class by reflection, so it needs a public no-argument constructor, then calls
 * init with the base path and container. Any failure is logged and gives null: a missing class, a
 * class that is not an IDvrFileSystem, or an init that throws. Callers must check for null.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Creates the file system of a DVR stream from its class name (dvrFileSystemClass).
 */
public class DvrFileSystemFactory
{
	public static IDvrFileSystem createInstance(IApplicationInstance appInstance, String className, IDvrStreamStore streamStore, String basePath, String streamContainer)
	{
		try
		{
			IDvrFileSystem fileSystem = (IDvrFileSystem)Class.forName(className).getDeclaredConstructor().newInstance();
			fileSystem.init(basePath, streamContainer);
			return fileSystem;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrFileSystemFactory.class).error("DvrFileSystemFactory.createInstance["+appInstance.getContextStr()+"]: "+className+": "+e.toString());
		}
		return null;
	}
}
