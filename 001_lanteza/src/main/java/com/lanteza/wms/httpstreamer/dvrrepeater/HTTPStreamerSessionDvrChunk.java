/*
 * Session for DVR chunk requests that fixes connection type 6, session protocol 4 and a timeout of
 * 20000 at construction. It otherwise defers to the base session, and adds one global log value
 * whenever logging values are updated.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class HTTPStreamerSessionDvrChunk extends HTTPStreamerSessionBase
{
	private static final Class<HTTPStreamerSessionDvrChunk> logClass = HTTPStreamerSessionDvrChunk.class;
	
	public HTTPStreamerSessionDvrChunk()
	{
		super();
		this.connectionHolder.setConnectionType(6);
		this.setSessionProtocol(4);
		this.setSessionTimeout(20*1000);
	}
	
	@Override
	public void shutdown()
	{
		super.shutdown();
	}
	
	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		
		// This value is put after the base values on every update.
		WMSLoggerFactory.putGlobalLogValue(FileChunk.split(122+86, ""), "");
	}
	
	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}	
}
