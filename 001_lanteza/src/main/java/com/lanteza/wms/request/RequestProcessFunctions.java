/*
 * Dispatches complete request functions by message type and skips any still partial. Data messages
 * (18, 15) go to the live stream owning their source id, and shared-object messages (19, 16) go to
 * RequestProcessSO. For commands (20, 17) the first AMF item is the method name, which picks the
 * connect module, the call-result handler or the application's module functions. Any other type is
 * logged with a dump of its bytes.
 */
package com.lanteza.wms.request;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;

public class RequestProcessFunctions
{
	/**
	 * The list may be the one filled by processNextRequest; partial entries are skipped either
	 * way.
	 */
	public static void processFunctions(IVHost vhost, IClient client, List<RequestFunction> requestFunctions)
	{
		IApplicationInstance appInstance = client.getAppInstance();
		MediaStreamMap map = null;
		if (appInstance != null)
		{
			map = appInstance.getStreams();
		}
		for (RequestFunction f : requestFunctions)
		{
			if (f.isPartial())
				continue;
			if ((f.getType() == 18) || (f.getType() == 15))
			{
				int src = f.getSrc();
				if (src > 0)
				{
					IMediaStream liveStream = map.getStream(client, src);
					if (liveStream != null)
					{
						liveStream.handleCallback(f);
					}
				}
			}
			else
			{
				if ((f.getType() == 19) || (f.getType() == 16))
				{
					RequestProcessSO.execute(vhost, client, f);
				}
				else
				{
					if ((f.getType() == 20) || (f.getType() == 17))
					{
						AMFDataList rcvList = f.getMessage();
						if (rcvList != null)
						{
							AMFData methodData = rcvList.get(0);

							WMSLoggerFactory.getLogger(RequestProcessData.class).debug(FileChunk.split(-12 - 46, "") + methodData);
							// Only a string-typed first item (type 2) is treated as a method name;
							// any other command is ignored.
							if (methodData.getType() == 2)
							{
								String methodName = (String) methodData.getValue();
								// One name routes to the connect module, and two others route to
								// the client's pending call results.
								if (methodName.equals(Base64.insert("", -52 - -56)))
								{
									ModuleConnect.connect(vhost, client, f, rcvList);
								}
								else if ((methodName.equals(Base64.insert("", 425 / 127))) || (methodName.equals(Base64.insert("", 13 * 31))))
								{
									((Client) client).getCallResults().handleResult(client, f, rcvList);
								}
								else if ((appInstance != null) && (client.isConnected()))
								{
									// Other methods run only when the client is connected to an
									// application instance. Component handlers are tried first,
									// then plain module methods, and then the onCall fallback if
									// enabled; otherwise a warning is logged.
									ModuleFunctions modFunctions = appInstance.getModFunctions();
									boolean handled = false;

									if ((!handled) && (methodName.indexOf("") >= 0) && (modFunctions.invokeComponent(methodName, client, f, rcvList)))
									{
										handled = true;
									}

									if ((!handled) && (modFunctions.invoke(methodName, client, f, rcvList)))
									{
										handled = true;
									}

									if (!handled)
									{
										if (modFunctions.isOnCall())
										{
											modFunctions.onCall(methodName, client, f, rcvList);
										}
										else
										{
											WMSLoggerFactory.getLogger(RequestProcessData.class).warn(FileChunk.split(25 * 29, "") + methodName);
										}
									}
								}
							}
						}
					}
					else
					{
						// Reached for any type not matched above; the message's raw bytes are
						// logged.
						WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.split(860 / 229, "") + DebugUtils.formatBytes(f.getData()) + "\n");
					}
				}
			}
		}
	}
}
