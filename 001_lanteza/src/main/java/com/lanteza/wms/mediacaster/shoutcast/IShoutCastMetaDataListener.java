package com.lanteza.wms.mediacaster.shoutcast;

/**
 * A ShoutCast source whose header and in-stream metadata can be listened to
 */
public interface IShoutCastMetaDataListener
{
	/**
	 * Listeners hear of header data, metadata and encode info through IShoutCastMetaDataNotify.
	 */
	public void addMetaDataListener(IShoutCastMetaDataNotify listener);
	public boolean removeMetaDataListener(IShoutCastMetaDataNotify listener);
}
