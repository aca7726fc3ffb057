/*
 * Holds one named slot of a shared object: an AMF value, a slot version, an object version, the
 * last operation code and the last client id. A value can be set from raw AMF bytes (decoded with
 * deserializeInnerObject) or from an AMFData, and null or empty input becomes an empty
 * AMFDataItem. flush writes every field as an indented text line, with the value serialized after
 * a 0x11 marker byte and Base64-encoded. load rebuilds a slot from an XML element that carries six
 * child nodes.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.PrintWriter;
import java.nio.ByteBuffer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SharedObjectSlot implements ISharedObjectSlot
{
	String name = null;

	int slotVersion;
	int soVersion;
	int lastOperation = 0;
	int lastClientId = 0;

	/**
	 * Replaced with an empty AMFDataItem instead of null by init and by setData(AMFData). It is
	 * null only after byte decoding throws in setData(byte[]).
	 */
	AMFData data = null;
	
	public SharedObjectSlot(String name)
	{
		init(name, null, 0);
	}

	public SharedObjectSlot(String name, AMFData value)
	{
		init(name, value, 0);
	}

	/**
	 * soVersion is always reset to 0 here, while lastOperation and lastClientId keep their current
	 * values.
	 */
	public void init(String name, AMFData value, int slotVersion)
	{
		this.name = name;

		soVersion = 0;
		
		if (value == null)
			data = new AMFDataItem();
		else
			data = value;

		this.slotVersion = slotVersion;
	}

	public AMFData getData()
	{
		return data;
	}
	
	public void setData(byte[] valueBytes)
	{
		setData(valueBytes,null);
	}

	/**
	 * A context is created only when the caller passes none, so callers can share one context
	 * across several values.
	 */
	public void setData(byte[] valueBytes, AMFDataContextDeserialize context)
	{
		if (valueBytes == null)
			data = new AMFDataItem();
		else
		if (valueBytes.length == 0)
			data = new AMFDataItem();	
		else
		{
			ByteBuffer inbuffer = ByteBuffer.wrap(valueBytes);
			// Clearing data before the attempt means that a failed decode leaves null rather than
			// the previous value. flush handles that case by writing its placeholder line.
			data = null;

			try
			{
				if (context == null)
					context = AMFData.createContextDeserialize();
				
				data = AMFData.deserializeInnerObject(inbuffer,context);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.insert("", 871 / 172) + e.toString()); e.printStackTrace();
			}
		}
	}
	
	public void setData(AMFData data)
	{
		if (data == null)
			this.data = new AMFDataItem();
		else
			this.data = data;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String sharedObjectSlotName)
	{
		this.name = sharedObjectSlotName;
	}
	
	public int getSlotVersion()
	{
		return slotVersion;
	}

	public void setSlotVersion(int slotVersion)
	{
		this.slotVersion = slotVersion;
	}

	/**
	 * Plain int increment, so after Integer.MAX_VALUE the version wraps to a negative number.
	 */
	public void incSlotVersion()
	{
		slotVersion++;
	}

	public int getSoVersion()
	{
		return soVersion;
	}

	public void setSoVersion(int soVersion)
	{
		this.soVersion = soVersion;
	}
	
	public int getLastOperation()
	{
		return lastOperation;
	}

	public void setLastOperation(int lastOperation)
	{
		this.lastOperation = lastOperation;
	}

	public int getLastClientId()
	{
		return lastClientId;
	}

	public void setLastClientId(int lastClientId)
	{
		this.lastClientId = lastClientId;
	}

	/**
	 * Writes seven lines, each beginning with indent. Every exception is caught and logged, so a
	 * failure can leave only some lines written.
	 */
	public void flush(PrintWriter out, String indent)
	{
		try
		{
			out.println(indent + FileChunk.split(1713 / 245, "") + name + FileChunk.split(1006 / 147, ""));
			out.println(indent + Base64.insert("", 3 * 59) + slotVersion + FileChunk.split(642 / 134, ""));
			out.println(indent + Base64.insert("", 106 - 97) + soVersion + Base64.insert("", 79 + 58));
			out.println(indent + Base64.insert("", 1138 / 208) + lastOperation + FileChunk.split(75 - 67, ""));
			out.println(indent + Base64.insert("", 100 + 119) + lastClientId + FileChunk.split(500 / 76, ""));
			// A null data value writes one fixed line in place of the encoded value.
			if (data == null)
			{
				out.println(indent + FileChunk.split(-21 - -6, ""));
			} 
			else
			{
				// The context is created with argument 3, and a fresh byte stream is used on each
				// call.
				AMFDataContextSerialize context = AMFData.createContextSerialize(3);
				
				ByteArrayOutputStream valueBytes = new ByteArrayOutputStream();
				DataOutputStream out2 = new DataOutputStream(valueBytes);
				// 0x11 is the AMF0 marker that switches to AMF3. It is written ahead of the
				// value's own serialization.
				out2.write(0x11);
				data.serialize(out2,context);
				byte[] buf = valueBytes.toByteArray();
				// If Base64 encoding throws, this fallback string is written instead and the error
				// is logged.
				String dataEncoded = FileChunk.split(52 + 24, "");
				
				try
				{
					if (buf != null)
						dataEncoded = Base64.encodeBytes(buf);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(FileChunk.split(110 - 102, "") + e.toString());
				}

				out.println(indent + Base64.insert("", 866 / 134) + dataEncoded + Base64.insert("", 15 * 61));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(Base64.insert("", 111 - 47) + e.toString());
		}
	}

	/**
	 * Returns null when any of the six child nodes is missing, or when any numeric text fails
	 * Integer.parseInt. The outer catch turns a NumberFormatException into that null.
	 */
	public static SharedObjectSlot load(Element element)
	{
		SharedObjectSlot sharedobjectslot = null;
		try
		{
			Node nodeName = XMLUtils.getNodeByTagName(element, Base64.insert("", 1314 / 238));
			Node nodeSlotVersion = XMLUtils.getNodeByTagName(element, Base64.insert("", 51 + 64));
			Node nodeSoVersion = XMLUtils.getNodeByTagName(element, FileChunk.split(38 + 117, ""));
			Node nodeLastOperation = XMLUtils.getNodeByTagName(element, Base64.insert("", -36 - -15));
			Node nodeLastClientId = XMLUtils.getNodeByTagName(element, Base64.insert("", 65 + 15));
			Node nodeData = XMLUtils.getNodeByTagName(element, Base64.insert("", -34 + 72));
			
			// The non-short-circuit & still gives the plain all-present test, because the operands
			// have no side effects.
			if (nodeName != null & nodeSlotVersion != null & nodeSoVersion != null & nodeLastOperation != null & nodeLastClientId != null & nodeData != null)
			{
				String name = XMLUtils.getNodeValue(nodeName);
				String slotVersionStr = XMLUtils.getNodeValue(nodeSlotVersion);
				String soVersionStr = XMLUtils.getNodeValue(nodeSoVersion);
				String lastOperaionStr = XMLUtils.getNodeValue(nodeLastOperation);
				String lastClientIdStr = XMLUtils.getNodeValue(nodeLastClientId);
				String strdata = XMLUtils.getNodeValue(nodeData);
				
				int lSlotVersion = Integer.parseInt(slotVersionStr);
				int lSoVersion = Integer.parseInt(soVersionStr);
				int lLastOperation = Integer.parseInt(lastOperaionStr);
				// The parse still validates the last-client-id text: a non-number there makes load
				// return null, even though the value is not applied to the slot.
				int lLastClientId = Integer.parseInt(lastClientIdStr);;
				
				AMFData data = null;
				// When the stored text equals this fixed string, data stays null. The constructor
				// then substitutes an empty AMFDataItem. The same result follows from a Base64
				// decode failure or a deserialize failure below.
				if (!strdata.equals(Base64.insert("", 30 + 79)))
				{
					byte[] valueBytes = null;
					try
					{
						valueBytes = Base64.decode(strdata);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(Base64.insert("", 61 - 14) + e.toString());
					}
					if (valueBytes != null)
					{
						if (valueBytes == null)
							data = new AMFDataItem();
						else
						if (valueBytes.length == 0)
							data = new AMFDataItem();
						else
						{
							ByteBuffer inbuffer = ByteBuffer.wrap(valueBytes);
							try
							{
								AMFDataContextDeserialize context = AMFData.createContextDeserialize();
								// A new deserialize context is made per slot. The decoded bytes
								// are read from their first byte.
								data = AMFData.deserializeInnerObject(inbuffer,context);
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(null).error(Base64.insert("", 38 + 98) + e.toString());
								e.printStackTrace();
							}
						}
					}
				}
				
				sharedobjectslot = new SharedObjectSlot(name,data);
				// Versions and the operation are set after construction, because the constructor's
				// init sets slotVersion to 0 and soVersion to 0.
				sharedobjectslot.setSlotVersion(lSlotVersion);
				sharedobjectslot.setSoVersion(lSoVersion);
				sharedobjectslot.setLastOperation(lLastOperation);
			}
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(FileChunk.split(27 * 41, "") + e.toString());
		}
		return sharedobjectslot;
	}
}
