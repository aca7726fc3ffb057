package com.lanteza.wms.mediacaster;

/**
 * The bytes of one read from a media caster's source connection
 */
public class MediaCasterMessage
{
	private byte[] message = null;

	public byte[] getMessage()
	{
		return message;
	}

	/**
	 * The array is kept as given, not copied.
	 */
	public void setMessage(byte[] message)
	{
		this.message = message;
	}
}
