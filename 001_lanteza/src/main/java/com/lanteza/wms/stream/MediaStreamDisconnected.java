package com.lanteza.wms.stream;

/**
 * Stream without a client or a connection, used to open media with a media reader
 * (for example to read its duration or to index it). It plays nothing and is never
 * entered in the stream map by name.
 */
public class MediaStreamDisconnected extends MediaStream
{
	public MediaStreamDisconnected()
	{
		isPlay = true;
	}

	/**
	 * publish and trim do nothing, since this stream has no connection.
	 */
	public void publish()
	{
	}

	public void trim()
	{
	}
}
