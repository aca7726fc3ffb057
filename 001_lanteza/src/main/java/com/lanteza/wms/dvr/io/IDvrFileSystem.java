/*
 * Declares operations on the storage behind a DVR store, which init sets up with a base path and a
 * stream container. The operations check, create, delete or move the whole store, and list, test,
 * rename, delete and size containers and the artifacts inside them. The overloads of delete and
 * exists take either an artifact name alone or a container plus an artifact name.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;

/**
 * The storage of a DVR store: a folder of containers that hold chunk and manifest artifacts.
 */
public interface IDvrFileSystem
{
	public static final String separator = "/";

	public void init(IApplicationInstance appInstance, String basePath, String streamContainer);

	public String getStreamContainer();

	public boolean doesFileSystemExist();

	public boolean createFileSystem();

	public boolean deleteFileSystem();

	public boolean moveFileSystem(String newPath);

	public boolean delete(String streamFileName);

	public boolean delete(String streamContainer, String streamFileName);

	public String[] listContainerArtifacts(String streamContainer);

	public String[] listContainers();

	public boolean createContainer(String streamContainer);

	public boolean rename(String oldPath, String newPath);

	public boolean exists(String streamContainer);

	public boolean exists(String streamContainer, String streamFileName);

	public boolean doesStreamContainerExist(String streamContainer);

	public String getAbsolutePath(String streamFileName);

	public String getBasePath();

	public long getSize(String streamFile);
}
