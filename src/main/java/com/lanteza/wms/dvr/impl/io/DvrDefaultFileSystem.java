/*
 * Maps a stream's storage onto java.io.File folders: root is basePath/streamContainer, and every
 * relative path resolves under root. moveFileSystem and doesStreamContainerExist resolve against
 * basePath instead. Most failures come back as false from java.io.File; read and write throw
 * IOException.
 */
package com.lanteza.wms.dvr.impl.io;

import com.lanteza.util.RegularExpressionFilenameFilter;
import com.lanteza.wms.dvr.io.IDvrFileSystem;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * A DVR stream's storage in a folder: basePath/streamContainer, with a subfolder a chunk group.
 */
public class DvrDefaultFileSystem implements IDvrFileSystem
{
	private String basePath = null;
	private String streamContainer = null;
	private File root = null;

	public void init(String basePath, String streamContainer)
	{
		this.basePath = basePath;
		this.streamContainer = streamContainer;
		// moveFileSystem leaves root and streamContainer unchanged, so later calls on this object
		// still resolve under the old name.
		this.root = new File(basePath, streamContainer);
	}

	public String getStreamContainer()
	{
		return streamContainer;
	}

	public boolean doesFileSystemExist()
	{
		return root.isDirectory();
	}

	public boolean createFileSystem()
	{
		// mkdirs returns false when the folder already exists.
		return root.mkdirs();
	}

	public boolean deleteFileSystem()
	{
		deleteTree(root);
		// deleteTree ignores the failures of single deletes; success means only that root is gone
		// afterwards.
		return !root.exists();
	}

	/**
	 * Children go first because File.delete removes only empty folders. listFiles gives null for a
	 * plain file, which ends the recursion.
	 */
	private void deleteTree(File file)
	{
		File[] files = file.listFiles();
		for (int i = 0; files != null && i < files.length; i++)
			deleteTree(files[i]);
		file.delete();
	}

	public boolean moveFileSystem(String streamContainer) throws IOException
	{
		return root.renameTo(new File(basePath, streamContainer));
	}

	public boolean doesStreamContainerExist(String streamContainer)
	{
		return new File(basePath, streamContainer).exists();
	}

	public boolean createContainer(String path)
	{
		return new File(root, path).mkdirs();
	}

	public boolean exists(String path)
	{
		return new File(root, path).exists();
	}

	public boolean delete(String path)
	{
		return new File(root, path).delete();
	}

	public long getSize(String path)
	{
		// File.length is 0 for a missing file.
		return path == null ? 0 : new File(root, path).length();
	}

	public byte[] read(String path) throws IOException
	{
		return Files.readAllBytes(new File(root, path).toPath());
	}

	public void write(String path, byte[] data) throws IOException
	{
		// Creates or truncates the file; its container must already exist.
		Files.write(new File(root, path).toPath(), data);
	}

	public List<String> listFiles(String regex)
	{
		List<String> paths = new ArrayList<String>();
		// Only one level is searched. With regex ".*\.txt", root/g1/a.txt gives "g1/a.txt", but
		// root/manifest.txt is never listed.
		File[] containers = root.listFiles(File::isDirectory);
		for (int i = 0; containers != null && i < containers.length; i++)
		{
			for (String name : containers[i].list(new RegularExpressionFilenameFilter(regex)))
				paths.add(containers[i].getName()+separator+name);
		}
		return paths;
	}

	@Override
	public String toString()
	{
		return root.getPath();
	}
}
