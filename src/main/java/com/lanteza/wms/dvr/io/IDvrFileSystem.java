package com.lanteza.wms.dvr.io;

import java.io.IOException;
import java.util.List;

/**
 * The storage of one DVR stream: the stream container (under the store's base path) holding the
 * chunk group containers and their files. Paths are relative to the stream container and use
 * separator.
 */
public interface IDvrFileSystem
{
	/**
	 * Paths use / on every platform; java.io.File accepts it on Windows as well.
	 */
	public static final String separator = "/";

	public void init(String basePath, String streamContainer);

	/**
	 * The stream container's name relative to the base path, e.g. live/_definst_/myStream.
	 */
	public String getStreamContainer();

	public boolean doesFileSystemExist();

	public boolean createFileSystem();

	public boolean deleteFileSystem();

	/**
	 * Renames the stream container to another name relative to the base path.
	 */
	public boolean moveFileSystem(String streamContainer) throws IOException;

	/**
	 * True when a container of that name exists relative to the base path.
	 */
	public boolean doesStreamContainerExist(String streamContainer);

	public boolean createContainer(String path);

	public boolean exists(String path);

	/**
	 * Deletes a file or an empty container.
	 */
	public boolean delete(String path);

	/**
	 * The size in bytes, 0 for a missing file or a null path.
	 */
	public long getSize(String path);

	public byte[] read(String path) throws IOException;

	/**
	 * The default file system writes through Files.write, which replaces an existing file and
	 * needs its container to exist.
	 */
	public void write(String path, byte[] data) throws IOException;

	/**
	 * The paths (container/name) of the files in the chunk group containers whose name matches
	 * the regular expression.
	 */
	public List<String> listFiles(String regex);
}
