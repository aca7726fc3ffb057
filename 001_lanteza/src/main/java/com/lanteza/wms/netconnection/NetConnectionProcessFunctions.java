/*
 * Dispatches each complete function message received on a connection by its type: types 18 and 15
 * go to the media stream named by the message's source id, types 20 and 17 are routed by the
 * string in their first AMF element, and every other type is only logged. Partial messages are
 * skipped without being processed.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.Iterator;
import java.util.List;

/**
 * Processes the function messages received by a NetConnection.
 */
public class NetConnectionProcessFunctions
{
	public static void processFunctions(INetConnection ins, List<RequestFunction> functions)
	{
		MediaStreamMap streams = ins.getStreams();
		
		int netConnectionId = ins.getNetConnectionId();
		int clientId = ins.getClientId();
		int cnt=0;

		Iterator<RequestFunction> itFunctions = functions.iterator();
		while (itFunctions.hasNext())
		{
			cnt++;
			RequestFunction requestFunction = itFunctions.next();
			if (requestFunction.isPartial())
				continue;
			
			if(requestFunction.getType() == 18 || 
					requestFunction.getType() == 15)
			{
				int streamId = requestFunction.getSrc();
				// A source id of 0 or below names no stream, so these messages are dropped rather
				// than passed to the connection; an id the stream map does not resolve is dropped
				// too.
				if(streamId > 0)
				{
					IMediaStream stream = streams.getStream(ins, streamId);
					if(stream != null)
						stream.handleCallback(requestFunction);
				}
			}
			else if (requestFunction.getType() == 20 || requestFunction.getType() == 17)
			{
				AMFDataList message = requestFunction.getMessage();
				if(message != null)
				{
					// Only a first element of type 2, whose value is cast to String, is
					// dispatched; any other first element means the message is ignored without
					// logging.
					AMFData result = message.get(0);
					if(result.getType() == 2)
					{
						String functionId = (String)result.getValue();

						// Two particular names send the whole message to the connection's
						// call-results handler; every other name is treated as a call for a stream
						// or for the connection itself.
						if(functionId.equals(Base64.insert("", 1461 / 213)) || functionId.equals(Base64.insert("", 27 * 15)))
						{
							ins.getCallResults().handleResult(ins, requestFunction, message);
						}
						else
						{
							// A positive source id sends the call to that stream, or drops it if
							// the stream is unknown; an id of 0 or below hands it to the
							// connection.
							int streamId = requestFunction.getSrc();
							if(streamId > 0)
							{
								IMediaStream stream = streams.getStream(ins, streamId);
								if(stream != null)
									stream.handleCallback(requestFunction);
							}
							else
								ins.handleCallback(requestFunction);
						}
					}
				}
			}
			else
			{
				// The log line carries the connection and client ids plus a formatted dump of the
				// message's raw bytes.
				WMSLoggerFactory.getLogger(NetConnectionProcessFunctions.class).info(FileChunk.split(75 + 75, "") + netConnectionId + "" + clientId + FileChunk.split(51 - -40, "")+DebugUtils.formatBytes(requestFunction.getData())+"\n");
			}
		}
	}
}
