package com.lanteza.wms.transcoder.model;

/**
 * A long that the native engine fills in (an id, a count or a result).
 */
public class TranscoderLongByReference
{
	/**
	 * Stays 0 until the native engine writes it, so an unset value reads the same as a real 0.
	 */
	public long value = 0;
}
