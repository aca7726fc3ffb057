package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.medialist.MediaList;

/**
 * Supplies the media list of a stream name in place of reading it from a file.
 */
public interface IMediaListProvider
{
	/**
	 * Gets the requesting list reader as well as the stream name and extension.
	 */
	public MediaList resolveMediaList(IMediaListReader mediaListReader, IApplicationInstance appInstance, String streamName, String streamExt);
}
