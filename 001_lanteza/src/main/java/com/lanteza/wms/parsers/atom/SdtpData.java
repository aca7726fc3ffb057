/*
 * Holds the per-sample dependency bytes of an sdtp box and renders them for logs.
 */
package com.lanteza.wms.parsers.atom;

/**
 * Sample dependency types (sdtp): one byte for each sample.
 */
public class SdtpData
{
	public byte[] data = null;

	public SdtpData(byte[] data)
	{
		this.data = data;
	}

	@Override
	public String toString()
	{
		StringBuffer ret = new StringBuffer();
		ret.append("sdtp: count:" + (data == null ? 0 : data.length) + " [");
		if (data != null)
		{
			for (int i = 0; i < data.length; i++)
			{
				if (i > 0)
					ret.append(",");
				// Masked so values print from 0 to 255; the byte -16 prints as 240.
				ret.append(data[i] & 0xff);
			}
		}
		ret.append("]");
		return ret.toString();
	}
}
