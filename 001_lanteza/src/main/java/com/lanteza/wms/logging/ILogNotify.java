/*
 * Callback that receives a log event's level, category, stream, event, description, instance id
 * and extra data.
 */
package com.lanteza.wms.logging;

import com.lanteza.wms.stream.IMediaStream;

import org.apache.log4j.Level;

public interface ILogNotify
{
	public void onLog(Level level, String category, IMediaStream stream, String event, String eventDesc, int appInstanceId, String extraData);
}
