package com.lanteza.wms.stream;

/**
 * A read position inside a media file, as kept by a media reader.
 */
public interface IMediaReaderStreamPosition
{
	/**
	 * isValid tells whether this position can be used.
	 */
	public boolean isValid();
}
