/*
 * Declares one named slot of a shared object. It holds an AMFData value, which can be set from
 * decoded data or from raw bytes with an optional deserialize context. It also tracks its own
 * version, the owning object's version, the last operation and the last client id.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;

import java.io.PrintWriter;

public interface ISharedObjectSlot
{
	public void init(String name, AMFData value, int slotVersion);

	public AMFData getData();

	public void setData(byte[] valueBytes);

	public void setData(byte[] valueBytes, AMFDataContextDeserialize context);

	public void setData(AMFData data);

	public String getName();

	public void setName(String sharedObjectSlotName);

	public int getSlotVersion();

	public void setSlotVersion(int slotVersion);

	public void incSlotVersion();

	public int getSoVersion();

	public void setSoVersion(int soVersion);

	public int getLastOperation();

	public void setLastOperation(int lastOperation);

	public int getLastClientId();

	public void setLastClientId(int lastClientId);

	/**
	 * The indent string is passed in so the caller controls how deeply this slot's output is
	 * nested.
	 */
	public void flush(PrintWriter out, String indent);
}
