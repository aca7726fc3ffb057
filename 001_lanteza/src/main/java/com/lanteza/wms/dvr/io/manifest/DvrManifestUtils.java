/*
 * Holds the main manifest file name and builds a container's manifest file name by placing the
 * container name between two fixed strings.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.io.FileChunk;

public class DvrManifestUtils {
	
	private static final Class<DvrManifestUtils> logClass = DvrManifestUtils.class;

    public static final String MAIN_MANIFEST_FILENAME = "manifest.txt";
	
	public static String createContainerManifestName(String subClipName)
	{
		return FileChunk.split(430/80,"") + subClipName + FileChunk.split(61*17,"");
	}
	
}
