package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.io.IDvrFileSystem;

/**
 * A stored chunk file: its container (chunk group), name and size in bytes.
 */
public class DvrChunkArtifact
{
	public long size = 0;
	private String container = null;
	private String name = null;

	/**
	 * The size parameter is an int, so a size given here is under 2 GiB, although the field is a
	 * long.
	 */
	public DvrChunkArtifact(String container, String name, int size)
	{
		this.container = container;
		this.name = name;
		this.size = size;
	}

	public String getContainer()
	{
		return container;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * The path in the stream's file system: container/name.
	 */
	public String getPath()
	{
		return container+IDvrFileSystem.separator+name;
	}

	@Override
	public String toString()
	{
		return getPath()+" ("+size+")";
	}
}
