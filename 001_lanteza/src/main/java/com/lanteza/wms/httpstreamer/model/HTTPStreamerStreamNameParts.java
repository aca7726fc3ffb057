package com.lanteza.wms.httpstreamer.model;

/**
 * A requested stream name taken apart: the name as asked for, its extension, the name it
 * resolves to and, for a repeater, the name of the stream on the origin.
 */
public class HTTPStreamerStreamNameParts
{
	public String originalName = null;
	public String streamExt = null;
	public String resolvedName = null;
	/**
	 * Stays null unless the stream is served as a repeater.
	 */
	public String repeaterName = null;
}
