/*
 * Keeps a table of callbacks waiting for replies to calls sent on a connection, keyed by an
 * increasing integer index. add stores a callback under the current index and hands that index
 * back so it can be sent with the call. handleResult reads the index echoed in element 1 of the
 * reply, removes the matching entry and invokes it. The counter and the map are shared state,
 * guarded by the object's monitor in add and handleResult.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Map;

public class NetConnectionCallResults
{
	
	public static final int RESULTINDEX_SERVER2CLIENT = 120781448;
	public static final int RESULTINDEX_CLIENT2SERVER = 1;
	
	private Map pendingResults = new HashMap();
	private int resultIndex = RESULTINDEX_SERVER2CLIENT;

	public NetConnectionCallResults()
	{
    	initResultIndex(RESULTINDEX_SERVER2CLIENT);
	}
	
	public NetConnectionCallResults(int resultIndex)
	{
    	initResultIndex(resultIndex);
	}

    private final void initResultIndex(int initValue) {
    	resultIndex = initValue;
	}
    

	/**
	 * Returns the index before incrementing: with the counter at 1, the first call stores and
	 * returns 1 and leaves the counter at 2. An entry already under the same index is overwritten.
	 */
	public synchronized int add(INetConnectionCallResult result)
	{
		Integer idx = new Integer(resultIndex);

		pendingResults.put(idx, result);

		resultIndex++;

		WMSLoggerFactory.getLogger(NetConnectionCallResults.class).debug(Base64.insert("", 351 / 74) + idx);
		
		return idx;
	}
	
	public void handleResult(INetConnection conn, RequestFunction function, AMFDataList resultData)
	{
		INetConnectionCallResult result = null;
		synchronized (this)
		{
	    	// The index arrives as an AMF number, so it is read as a Double and truncated to int;
	    	// a value of another type there throws ClassCastException.
	    	Integer idx = new Integer(((Double)resultData.get(1).getValue()).intValue());
	    	
			result = (INetConnectionCallResult)pendingResults.get(idx);
		    if (result != null)
		    {
		    	pendingResults.remove(idx);
		    	WMSLoggerFactory.getLogger(NetConnectionCallResults.class).debug(Base64.insert("", 94 + 50) + conn.getNetConnectionId() + Base64.insert("", 920 / 144) + idx);
		    }
		    else
		    	WMSLoggerFactory.getLogger(NetConnectionCallResults.class).error(FileChunk.split(-54 - -34, "") + conn.getNetConnectionId() + FileChunk.split(63 * 15, "") + idx);
		}
	    // The callback runs after the lock is released, so a long onResult does not hold up other
	    // add or handleResult callers; an unknown index only logs an error.
	    if (result != null)
	    {
    		result.onResult(conn, function, resultData);
	    }
	}

	public int getResultIndex()
	{
		return resultIndex;
	}

	/**
	 * Not synchronized, unlike add; changing the counter changes the index the next add hands out.
	 */
	public void setResultIndex(int resultIndex)
	{
		this.resultIndex = resultIndex;
	}
	
}
