/*
 * Lazily created singleton that caches one map file object per absolute path and creates each
 * entry on its first request. The instance creation and the cache lookups share one static lock,
 * so two threads asking for the same path get the same object.
 */
package com.lanteza.wms.drm.module.buydrm;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds one BuyDRMStreamNameMapFile per map file path, shared by every application instance.
 */
public class BuyDRMStreamNameMapFiles
{
	private static final Object lock = new Object();
	private static BuyDRMStreamNameMapFiles instance = null;
	private static String nameDelimeter = "";

	private Map<String, BuyDRMStreamNameMapFile> mapFiles = new HashMap<String, BuyDRMStreamNameMapFile>();

	public static BuyDRMStreamNameMapFiles getInstance()
	{
		synchronized (lock)
		{
			if (instance == null)
				instance = new BuyDRMStreamNameMapFiles();
			return instance;
		}
	}

	public static String getNameDelimeter()
	{
		return nameDelimeter;
	}

	public static void setNameDelimeter(String nameDelimeter)
	{
		BuyDRMStreamNameMapFiles.nameDelimeter = nameDelimeter;
	}

	public BuyDRMStreamNameMapFile getMapFile(File file)
	{
		// The absolute path is the key, so a relative and an absolute name of one file share an
		// entry, while two distinct paths to one file, such as through a link, do not.
		String path = file.getAbsolutePath();
		synchronized (lock)
		{
			BuyDRMStreamNameMapFile mapFile = mapFiles.get(path);
			if (mapFile == null)
			{
				mapFile = new BuyDRMStreamNameMapFile(file);
				mapFiles.put(path, mapFile);
			}
			return mapFile;
		}
	}
}
