package com.lanteza.wms.transcoder.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The data side of a transcoder session: the data encodes of the destinations and the lock their
 * workers share.
 */
public class TranscoderSessionData
{
	private Object lock = new Object();

	private Map<String, TranscoderSessionDataEncode> encodes = new LinkedHashMap<String, TranscoderSessionDataEncode>();

	public Object getLock()
	{
		return lock;
	}

	public TranscoderSessionDataEncode addEncodeSession(String name)
	{
		synchronized(lock)
		{
			TranscoderSessionDataEncode encode = new TranscoderSessionDataEncode();
			// A repeated name replaces the earlier encode; iteration follows insertion order.
			encodes.put(name, encode);
			return encode;
		}
	}

	public TranscoderSessionDataEncode getEncode(String name)
	{
		synchronized(lock)
		{
			// Null when no encode has that name.
			return encodes.get(name);
		}
	}
}
