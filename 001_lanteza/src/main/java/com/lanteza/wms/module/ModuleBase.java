/*
 * Static helpers that server-side modules use to read typed arguments from a request's AMFDataList
 * and to queue replies to the calling client. Each getParam method reads one position and falls
 * back to a default or null when the list is too short or the item has another AMF type, so
 * handlers can read optional arguments without their own bounds checks. The sendResult overloads
 * and the two onStatus senders build a ResponseFunction and append it to the client's response
 * queue rather than writing it out directly. invokePrevious passes the current call on to the
 * application instance's ModuleFunctions under the method name at position 0.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

public abstract class ModuleBase
{

	//Positions of the method name and of the parameters in a request's data list.
	public static final int PARAMMETHODNAME = 0;

	/**
	 * Request arguments start at index 3. Positions 1 and 2 sit between the method name and the
	 * first argument, and sendResult reads position 1 as the transaction number.
	 */
	public static final int PARAM1 = 3;
	public static final int PARAM2 = 4;
	public static final int PARAM3 = 5;
	public static final int PARAM4 = 6;
	public static final int PARAM5 = 7;
	public static final int PARAM6 = 8;
	public static final int PARAM7 = 9;
	public static final int PARAM8 = 10;
	public static final int PARAM9 = 11;
	public static final int PARAM10 = 12;

	/**
	 * Callback positions count from 1, because getCallbackParamCount treats only the name at
	 * position 0 as coming before the arguments.
	 */
	public static final int CALLBACK_PARAM1 = 1;
	public static final int CALLBACK_PARAM2 = 2;
	public static final int CALLBACK_PARAM3 = 3;
	public static final int CALLBACK_PARAM4 = 4;
	public static final int CALLBACK_PARAM5 = 5;
	public static final int CALLBACK_PARAM6 = 6;
	public static final int CALLBACK_PARAM7 = 7;
	public static final int CALLBACK_PARAM8 = 8;
	public static final int CALLBACK_PARAM9 = 9;
	public static final int CALLBACK_PARAM10 = 10;

	/**
	 * The transition codes are not contiguous: 4 to 9 and 11 are unassigned. Compare against the
	 * named constants, not against ranges.
	 */
	public static final int PLAYTRANSITION_APPEND = 0;
	public static final int PLAYTRANSITION_RESET = 1;
	public static final int PLAYTRANSITION_APPEND_IMMEDIATE = 2;
	public static final int PLAYTRANSITION_RESET_IMMEDIATE = 3;
	public static final int PLAYTRANSITION_STOP = 10;
	public static final int PLAYTRANSITION_SWAP = 12;
	public static final int PLAYTRANSITION_SWITCH = 13;
	public static final int PLAYTRANSITION_UNKNOWN = 14;

	public static final String PLAYTRANSITIONSTR_APPEND = "";
	public static final String PLAYTRANSITIONSTR_RESET = "";
	public static final String PLAYTRANSITIONSTR_SWITCH = "";
	public static final String PLAYTRANSITIONSTR_SWAP = "";
	public static final String PLAYTRANSITIONSTR_STOP = "";
	public static final String PLAYTRANSITIONSTR_UNKNOWN = "";

	//Get the number of parameters in this callback less the name and others that are not used.
	protected static int getParamCount(AMFDataList dataList)
	{
		// Example: a request list of size 5 (the name, two slots, two arguments) gives 5 - 3 = 2.
		// A list shorter than 3 gives a negative count.
		return dataList.size() - PARAM1;
	}

	//Get the number of parameters in this callback less the name and others that are not used.
	protected static int getCallbackParamCount(AMFDataList dataList)
	{
		// A callback list holding only the name (size 1) gives 0.
		return dataList.size() - 1;
	}

	//Return an AMFDATATYPE constant.  This can then be used in determining which 'get' api should be called.
	protected static int getParamType(AMFDataList dataList, int position)
	{
		// The result is DATA_TYPE_NULL both when the position is past the end and when the list
		// holds a Java null there, so a missing argument looks the same as an explicit null.
		int amfDataType = AMFData.DATA_TYPE_NULL;
		if (dataList.size() > position)
		{
			AMFData data = dataList.get(position);
			if (data != null)
			{
				amfDataType = data.getType();
			}
		}
		return amfDataType;
	}

	protected static AMFData getParam(AMFDataList dataList, int position)
	{
		AMFData data = null;
		if (dataList.size() > position)
			data = dataList.get(position);
		return data;
	}

	protected static AMFDataMixedArray getParamMixedArray(AMFDataList dataList, int position)
	{
		AMFDataMixedArray ret = null;
		if (dataList.size() > position)
			ret = (AMFDataMixedArray) dataList.get(position);
		return ret;
	}

	protected static AMFDataObj getParamObj(AMFDataList dataList, int position)
	{
		AMFDataObj data = null;
		if (dataList.size() > position)
			data = (AMFDataObj) dataList.get(position);
		return data;
	}

	protected static String getParamString(AMFDataList dataList, int position)
	{
		return getParamString(dataList, position, null);
	}

	/**
	 * A STRING item yields its value. An AMF null item yields null even when a default was given.
	 * Any other type keeps the default. The list must hold an AMFData object at this position,
	 * because getType is called on it directly, unlike in getParamType.
	 */
	protected static String getParamString(AMFDataList dataList, int position, String defaultValue)
	{
		String string = defaultValue;
		if (dataList.size() > position)
		{
			AMFData data = dataList.get(position);
			if (data.getType() == AMFData.DATA_TYPE_STRING)
			{
				string = (String) data.getValue();
			}
			else if (data.getType() == AMFData.DATA_TYPE_NULL)
			{
				string = null;
			}
		}
		return string;
	}

	protected static java.util.Date getParamDate(AMFDataList dataList, int position)
	{
		// Only a DATE item produces a value. Any other type, or a short list, returns null.
		java.util.Date date = null;
		if (dataList.size() > position)
		{
			AMFData data = dataList.get(position);
			if (data.getType() == AMFData.DATA_TYPE_DATE)
			{
				date = (java.util.Date) data.getValue();
			}
		}
		return date;
	}

	protected static int getParamInt(AMFDataList dataList, int position)
	{
		return getParamInt(dataList, position, 0);
	}

	/**
	 * AMF numbers arrive as Double, and intValue truncates toward zero and saturates. For example,
	 * 3.9 gives 3, -3.9 gives -3, NaN gives 0, and 1.5e10 gives 2147483647. A non-number item
	 * keeps the default, and a numeric string is not parsed.
	 */
	protected static int getParamInt(AMFDataList dataList, int position, int defaultValue)
	{
		int intValue = defaultValue;
		if (dataList.size() > position)
		{
			AMFData data = dataList.get(position);
			if (data.getType() == AMFData.DATA_TYPE_NUMBER)
			{
				intValue = ((Double) data.getValue()).intValue();
			}
		}
		return intValue;
	}

	protected static double getParamDouble(AMFDataList dataList, int position)
	{
		return getParamDouble(dataList, position, 0.0);
	}

	/**
	 * Only NUMBER items are read. Strings and booleans keep the default.
	 */
	protected static double getParamDouble(AMFDataList dataList, int position, double defaultValue)
	{
		double dValue = defaultValue;
		if (dataList.size() > position)
		{
			AMFData data = dataList.get(position);
			if (data.getType() == AMFData.DATA_TYPE_NUMBER)
			{
				dValue = ((Double) data.getValue()).doubleValue();
			}
		}
		return dValue;
	}

	protected static long getParamLong(AMFDataList dataList, int position)
	{
		return getParamLong(dataList, position, 0);
	}

	/**
	 * longValue truncates the same way as getParamInt but has a wider range, so 1.5e10 comes back
	 * exactly here.
	 */
	protected static long getParamLong(AMFDataList dataList, int position, long defaultValue)
	{
		long lValue = defaultValue;
		if (dataList.size() > position)
		{
			AMFData data = dataList.get(position);
			if (data.getType() == AMFData.DATA_TYPE_NUMBER)
			{
				lValue = ((Double) data.getValue()).longValue();
			}
		}
		return lValue;
	}

	protected static boolean getParamBoolean(AMFDataList dataList, int position)
	{
		return getParamBoolean(dataList, position, false);
	}

	/**
	 * A BOOLEAN item is used directly. A STRING item is compared case-insensitively against two
	 * fixed words, and any other string gives false rather than the default. All other types keep
	 * the default.
	 */
	protected static boolean getParamBoolean(AMFDataList dataList, int position, boolean defaultValue)
	{
		boolean boolValue = defaultValue;
		if (dataList.size() > position)
		{
			AMFData data = dataList.get(position);
			if (data.getType() == AMFData.DATA_TYPE_BOOLEAN)
			{
				boolValue = ((Boolean) data.getValue()).booleanValue();
			}
			else if (data.getType() == AMFData.DATA_TYPE_STRING)
			{
				String s = (String) data.getValue();
				boolValue = s.compareToIgnoreCase(FileChunk.split(27 * 31, "")) == 0 || s.compareToIgnoreCase(FileChunk.split(119 - 20, "")) == 0;
			}
		}
		return boolValue;
	}

	protected static IApplicationInstance getAppInstance(IClient client)
	{
		return client.getAppInstance();
	}

	protected static IApplication getApplication(IClient client)
	{
		return client.getAppInstance().getApplication();
	}

	protected static boolean isSendResult(AMFDataList dataList)
	{
		// Position 1 must hold an AMF number, or the cast throws. A value of 0 or less makes this
		// false, and in that case each sendResult overload sends nothing.
		double d = (Double) dataList.get(1).getValue();
		return d > 0;
	}

	protected static IVHost getVHost(IClient client)
	{
		return client.getAppInstance().getApplication().getVHost();
	}

	/**
	 * When the transaction number is positive, builds a reply tagged with it, adds str as the only
	 * body item and queues it on the client's response functions. Returns whether a reply was
	 * queued.
	 */
	protected static boolean sendResult(IClient client, AMFDataList dataList, String str)
	{
		double d = (Double) dataList.get(1).getValue();
		if(d > 0)
		{
			ResponseFunction responseFunction = new ResponseFunction(client);
			responseFunction.createDefaultMessage(FileChunk.split(45 - 28, ""), d);
			responseFunction.addBody(new AMFDataItem(str));
			client.getRespFunctions().add(responseFunction);
			return true;
		}
		return false;
	}

	/**
	 * Same flow as the String overload, with the boolean wrapped as the body item.
	 */
	protected static boolean sendResult(IClient client, AMFDataList dataList, boolean b)
	{
		double d = (Double) dataList.get(1).getValue();
		if(d > 0)
		{
			ResponseFunction responseFunction = new ResponseFunction(client);
			responseFunction.createDefaultMessage(FileChunk.split(47 - 44, ""), d);
			responseFunction.addBody(new AMFDataItem(b));
			client.getRespFunctions().add(responseFunction);
			return true;
		}
		return false;
	}

	protected static boolean sendResult(IClient client, AMFDataList dataList, int i)
	{
		// The int is widened to double because AMF numbers are doubles, so 7 goes out as 7.0
		// through the double overload.
		return sendResult(client, dataList, (double) i);
	}

	/**
	 * The transaction number gets its own local, dTransId, so it does not clash with the parameter
	 * d, which is the value being returned.
	 */
	protected static boolean sendResult(IClient client, AMFDataList dataList, double d)
	{
		double dTransId = (Double) dataList.get(1).getValue();
		if(dTransId > 0)
		{
			ResponseFunction responseFunction = new ResponseFunction(client);
			responseFunction.createDefaultMessage(FileChunk.split(977 / 183, ""), dTransId);
			responseFunction.addBody(new AMFDataItem(d));
			client.getRespFunctions().add(responseFunction);
			return true;
		}
		return false;
	}

	/**
	 * The AMFData is added to the body as it is, so objects, arrays or null items can be returned
	 * without wrapping.
	 */
	protected static boolean sendResult(IClient client, AMFDataList dataList, AMFData data)
	{
		double d = (Double) dataList.get(1).getValue();
		if(d > 0)
		{
			ResponseFunction responseFunction = new ResponseFunction(client);
			responseFunction.createDefaultMessage(Base64.insert("", 110 + 86), d);
			responseFunction.addBody(data);
			client.getRespFunctions().add(responseFunction);
			return true;
		}
		return false;
	}

	protected static WMSLogger getLogger()
	{
		// The logger is fetched from the factory with a null argument on each call rather than
		// held in a field.
		return WMSLoggerFactory.getLogger(null);
	}

	protected static IMediaStream getStream(IClient client, RequestFunction function)
	{
		// The request's source id identifies a stream belonging to this client. An id of 0 or less
		// means no stream, and null is returned without a lookup.
		int streamid = function.getSrc();
		if (streamid > 0)
		{
			return getAppInstance(client).getStreams().getStream(client, streamid);
		}
		return null;
	}

	/**
	 * Does nothing when the client, its application instance or its ModuleFunctions is null.
	 * Otherwise it forwards the same client, function and list, and object identifies the calling
	 * module to ModuleFunctions.invokePrevious.
	 */
	protected static void invokePrevious(Object object, IClient client, RequestFunction function, AMFDataList dataList)
	{
		if (client != null)
		{
			IApplicationInstance appInstance = client.getAppInstance();
			if (appInstance != null)
			{
				ModuleFunctions functions = appInstance.getModFunctions();
				if (functions != null)
				{
					String method = dataList.getString(PARAMMETHODNAME);
					functions.invokePrevious(method, object, client, function, dataList);
				}
			}
		}
	}

	protected void invokePrevious(IClient client, RequestFunction function, AMFDataList dataList)
	{
		// The instance form passes this as the module object, so a subclass handler can forward
		// its own call in one line.
		invokePrevious((Object) this, client, function, dataList);
	}

	/**
	 * Queues a status object with four entries (a fixed first value, the given level and code, and
	 * the client id as a double) under transaction number 0. Any exception is logged and not
	 * rethrown.
	 */
	protected static void sendClientOnStatusError(IClient client, String level, String code)
	{
		try
		{
			RequestFunction requestFunction = null;
			ResponseFunction responseFunction = new ResponseFunction(client);

			responseFunction.createDefaultMessage(Base64.insert("", 364 / 121), 0);

			AMFDataObj message = null;
			message = new AMFDataObj();
			message.put(FileChunk.split(57 * 43, ""), new AMFDataItem(Base64.insert("", 748 / 134)));
			message.put(FileChunk.split(-23 - -8, ""), new AMFDataItem(level));
			message.put(FileChunk.split(55 * 57, ""), new AMFDataItem(code));
			message.put(Base64.insert("", 47 * 51), new AMFDataItem((double) client.getClientId()));
			responseFunction.addBody(message);

			client.getRespFunctions().add(responseFunction);
		}
		catch (Exception e)
		{
			getLogger().error(FileChunk.split(71 + 99, "") + e.toString());
		}
	}

	protected static void sendStreamOnStatusError(IMediaStream stream, String level, String code)
	{
		// stream.getClient() runs before the try block, so a null stream throws to the caller
		// instead of being logged.
		IClient client = stream.getClient();
		try
		{
			RequestFunction requestFunction = null;
			// Unlike sendClientOnStatusError, the reply is built with the stream's response
			// object, and setSrc(stream.getSrc()) tags it with the stream's id rather than the
			// connection's. It is still queued on the owning client's response functions.
			ResponseFunction responseFunction = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
			responseFunction.createDefaultMessage(FileChunk.split(117 + 96, ""), 0);
			responseFunction.setSrc(stream.getSrc());

			AMFDataObj message = null;
			message = new AMFDataObj();
			message.put(FileChunk.split(1045 / 178, ""), new AMFDataItem(Base64.insert("", 11 - 9)));
			message.put(FileChunk.split(1572 / 248, ""), new AMFDataItem(level));
			message.put(FileChunk.split(15 - -13, ""), new AMFDataItem(code));
			message.put(FileChunk.split(11 * 23, ""), new AMFDataItem((double) client.getClientId()));
			responseFunction.addBody(message);

			client.getRespFunctions().add(responseFunction);
		}
		catch (Exception e)
		{
			getLogger().error(FileChunk.split(51 * 13, "") + e.toString());
		}
	}

}
