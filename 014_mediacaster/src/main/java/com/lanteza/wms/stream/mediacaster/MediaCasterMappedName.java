package com.lanteza.wms.stream.mediacaster;

/**
 * A play request whose stream name has been mapped to the name of a media caster stream.
 */
public class MediaCasterMappedName
{
	public String name = null;
	public String oldName = null;
	public String ext = null;
	public String queryStr = null;
	public double playStart = 0.0;
	/**
	 * The fields are public and filled in by the caller; playLen defaults to -1.
	 */
	public double playLen = -1.0;
	public int playTransition = 0;
}
