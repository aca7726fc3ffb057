/*
 * Records at connect time whether the client asked for a bandwidth check, and makes a call on the
 * client once the connection is accepted. onConnect stores the flag as a Boolean client property.
 * onConnectAccept reads a Boolean property back and calls the client only when that value is true,
 * treating a missing value as false. checkBandwidth lets the client trigger a call directly.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;

public class ModuleFLVPlayback extends ModuleBase
{
	public static final String DOBWCHECKPROP = "";

	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		boolean isDoBWCheck = false;

		try
		{
			// Only a boolean first argument sets the flag. A missing or differently typed argument
			// leaves it false, and it is still stored.
			if (params.size() > PARAM1
					&& params.get(PARAM1).getType() == AMFData.DATA_TYPE_BOOLEAN)
				isDoBWCheck = params.getBoolean(PARAM1);
		}
		catch (Exception e)
		{
			getLogger().error(Base64.insert("", 72 + 126) + e.toString());
		}

		client.getProperties().put(Base64.insert("", 18 - 61), new Boolean(isDoBWCheck));
	}

	public void onDisconnect(IClient client)
	{
	}

	public void onConnectAccept(IClient client)
	{
		boolean isDoBWCheck = false;

		try
		{
			// A property of another type makes the cast throw. That failure is logged and leaves
			// the check off.
			Boolean b = (Boolean) client.getProperties().get(Base64.insert("", 21 * 63));

			if (b != null)
				isDoBWCheck = b.booleanValue();
		}
		catch (Exception e)
		{
			getLogger().error(FileChunk.split(-21 - -4, "") + e.toString());
		}

		if (isDoBWCheck)
		{
			client.call(FileChunk.split(-13 - -40, ""));
		}
	}

	public void onConnectReject(IClient client)
	{
	}

	@SuppressWarnings("unused")
	public void checkBandwidth(IClient client, RequestFunction function, AMFDataList params)
	{
		client.call(Base64.insert("", 59 * 43));
	}

}
