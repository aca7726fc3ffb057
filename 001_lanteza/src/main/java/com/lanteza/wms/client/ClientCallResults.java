/*
 * Tracks calls sent to a client that await a reply. add stores the callback under the next id and
 * returns that id. handleResult takes the id from the reply, removes the callback and runs it, so
 * each callback runs at most once. The callback runs after the lock is released, so client code
 * does not hold it.
 */
package com.lanteza.wms.client;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleCallResult;
import com.lanteza.wms.netconnection.NetConnectionCallResults;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Map;

/**
 * The calls made to a client that wait for its result, by call id.
 */
public class ClientCallResults
{
	private Map<Integer, IModuleCallResult> pendingResults = new HashMap<Integer, IModuleCallResult>();
	/**
	 * Ids start at NetConnectionCallResults.RESULTINDEX_SERVER2CLIENT and grow by one per add;
	 * setResultIndex moves the next id.
	 */
	private int resultIndex = NetConnectionCallResults.RESULTINDEX_SERVER2CLIENT;

	public synchronized int add(IModuleCallResult result)
	{
		Integer idx = new Integer(resultIndex);
		pendingResults.put(idx, result);
		resultIndex++;
		return idx.intValue();
	}

	/**
	 * Hands a result message (method name, call id, ...) to the one who made the call.
	 */
	public void handleResult(IClient client, RequestFunction function, AMFDataList resultData)
	{
		IModuleCallResult result = null;
		Integer idx = null;
		synchronized (this)
		{
			// The id is the reply's second item, after the method name: a reply of "_result", 3.0,
			// ... looks up id 3. A reply with one item or a non-numeric id finds no callback and
			// is only logged.
			AMFData idData = resultData.size() > 1 ? resultData.get(1) : null;
			if (idData != null && idData.getValue() instanceof Number)
			{
				idx = new Integer(((Number)idData.getValue()).intValue());
				result = pendingResults.remove(idx);
			}
		}
		if (result != null)
			result.onResult(client, function, resultData);
		else
			WMSLoggerFactory.getLogger(ClientCallResults.class).debug("ClientCallResults.handleResult: no call waits for result: " + idx);
	}

	public synchronized void setResultIndex(int resultIndex)
	{
		this.resultIndex = resultIndex;
	}
}
