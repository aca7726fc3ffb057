package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.io.IDvrFileSystem;

/**
 * Where a chunk of a DVR store is stored: its container, its artifact name in the container and its size.
 */
public class DvrChunkArtifact
{
	public String container;
	public String artifact;
	public int size;

	public DvrChunkArtifact(String container, String artifact, int size)
	{
		this.container = container;
		this.artifact = artifact;
		this.size = size;
	}

	/**
	 * @return the artifact's path in the store's file system
	 */
	public String getPath()
	{
		// A null or empty container leaves the bare artifact name as the path, with no leading
		// separator.
		if (container == null || container.length() == 0)
			return artifact;
		return container + IDvrFileSystem.separator + artifact;
	}

	@Override
	public String toString()
	{
		return "DvrChunkArtifact[" + getPath() + " size:" + size + "]";
	}
}
