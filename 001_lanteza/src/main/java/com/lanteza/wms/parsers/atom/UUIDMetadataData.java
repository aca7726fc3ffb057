package com.lanteza.wms.parsers.atom;

/**
 * Metadata box: the metadata bytes it carries.
 */
public class UUIDMetadataData
{
	public byte[] data = null;

	public UUIDMetadataData(byte[] data)
	{
		this.data = data;
	}

	@Override
	public String toString()
	{
		// Prints only the byte count; null data prints 0.
		return "uuid(metadata): size:" + (data == null ? 0 : data.length);
	}
}
