/*
 * Builds a recorder from its definition by loading the named class reflectively and calling its
 * no-argument constructor, then notifies the application instance before and after init. Any
 * failure is logged, and the method returns whatever instance was assigned, null when construction
 * failed.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class LiveStreamDvrRecorderFactory
{
	public static ILiveStreamDvrRecorder createInstance(IMediaStream stream, DvrRecorderItem dvrRecorderItem)
	{
		ILiveStreamDvrRecorder recorderInstance = null;
		
		try
		{
			String streamName = stream.getName();
			String recorderName = dvrRecorderItem.getName();
			String className = dvrRecorderItem.getBaseClass();
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();        
			Class<?> myClass = Class.forName(className);
			if(myClass == null)
			{
				WMSLoggerFactory.getLogger(null).warn(Base64.insert("", -33 - 15)+className);
			}
			else
			{
				// A constructor that throws, such as the base recorder's license check, lands in
				// the catch and null is returned.
				recorderInstance = (ILiveStreamDvrRecorder)myClass.newInstance();
				if(recorderInstance == null)
				{
					WMSLoggerFactory.getLogger(null).warn(FileChunk.split(318/46, "")+className);
				}
				else
				{
					appInstance.notifyLiveStreamDvrRecorderCreate(recorderInstance, streamName);
					
					// If init throws, the instance already assigned is still returned after the
					// error is logged.
					recorderInstance.init(streamName, recorderName, appInstance, dvrRecorderItem);
					
					appInstance.notifyLiveStreamDvrRecorderInit(recorderInstance, streamName);
				}
			}        
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.insert("", 51*5)+e.toString());
		}
		
		return recorderInstance;
	}

}
