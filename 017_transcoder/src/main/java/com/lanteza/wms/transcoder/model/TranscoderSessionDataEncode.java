package com.lanteza.wms.transcoder.model;

/**
 * The data encode of one destination in a transcoder session (the lock of its worker).
 */
public class TranscoderSessionDataEncode
{
	private Object lock = new Object();

	public Object getLock()
	{
		return lock;
	}

	/**
	 * Methods lock on the object set at the moment of the call, so set it before the encode is
	 * shared.
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}
}
