/*
 * Holds raw bytes as an AMF3 byte array and writes them. In AMF0 output it first writes the switch
 * marker 17 and sets encoding 3, which starts new AMF3 tables, then sets encoding 0 again after
 * the value.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

/**
 * An AMF3 ByteArray. Written inside AMF0 data it is preceded by the switch to AMF3.
 */
public class AMFDataByteArray extends AMFData
{
	private byte[] data = null;

	public AMFDataByteArray(byte[] data)
	{
		super();
		type = DATA_TYPE_AMF3_BYTEARRAY;
		// A null argument becomes an empty array, so toString and serialize never see null.
		this.data = data == null ? new byte[0] : data;
	}

	public Object getValue()
	{
		return data;
	}

	public void serialize(DataOutputStream out, AMFDataContextSerialize context)
	{
		try
		{
			boolean amf0 = context.isAMF0();
			if (amf0)
			{
				out.write(17);
				context.setObjectEncoding(3);
			}

			out.write(12);
			int idx = context.getObjectReference(this);
			if (idx >= 0)
				AMF3Utils.serializeInt(out, idx << 1);
			else
			{
				// The low bit 1 marks inline bytes, so 5 bytes give the header (5<<1)|1 = 11. A
				// repeat of the same instance is written as index<<1 instead.
				AMF3Utils.serializeInt(out, (data.length << 1) | 1);
				out.write(data);
			}

			if (amf0)
				context.setObjectEncoding(0);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataByteArray.class).error("AMFDataByteArray.serialize: " + e.toString());
		}
	}

	public String toString()
	{
		return "ByteArray[" + data.length + "]";
	}
}
