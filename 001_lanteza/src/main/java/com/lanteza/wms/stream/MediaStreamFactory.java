/*
 * Creates a media stream for a stream type. The type's StreamItem comes from the virtual host and
 * its base class is instantiated by name. The stream then receives its type and the application
 * instance's packetizer, transcoder and DVR recorder lists before init gets the parent map, id and
 * the item's properties. When the item names a play class, a player is created, initialised with
 * the stream and parent, and only then attached. Failures are logged, and the method returns
 * whatever stream was built so far, or null.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.StreamItem;

public class MediaStreamFactory
{
	public static IMediaStream createStream(String streamType, MediaStreamMap parent, int uniqueId)
	{
		IMediaStream stream = null;

		// This runs outside the try, so a null parent or a missing virtual host throws to the
		// caller instead of being logged.
		IApplicationInstance appInstance = parent.getAppInstance();
		StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		if (streamItem != null)
		{
			try
			{
				Class streamClass = Class.forName(streamItem.getBaseClass());
				if (streamClass == null)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.insert("", 49 + 64) + streamItem.getBaseClass());
				}
				else
				{
					stream = (IMediaStream) (streamClass).newInstance();
					if (stream == null)
					{
						WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.insert("", 27 + 21) + streamItem.getBaseClass());
					}
					else
					{
						stream.setStreamType(streamType);
						stream.setLiveStreamPacketizerList(appInstance.getLiveStreamPacketizerList());
						stream.setLiveStreamTranscoderList(appInstance.getLiveStreamTranscoderList());
						stream.setDvrRecorderList(appInstance.getDvrRecorderList());
						stream.init(parent, uniqueId, streamItem.getProperties());	
						
						String playClassName = streamItem.getPlayClass();
						// A null or empty play class ends setup here, leaving the stream without a
						// player.
						if(playClassName==null || playClassName.length()==0)
							return stream;
						
						Class playClass = Class.forName(playClassName);
						if (playClass == null)
						{
							WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.insert("", 31 * 13) + playClassName);
						}
						else
						{
							IMediaStreamPlay player = (IMediaStreamPlay) (playClass).newInstance();
							if (player == null)
							{
								WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.insert("", 703 / 136) + playClassName);								
							}
							else
							{
								player.init(stream, parent);
								stream.setPlayer(player);
							}
						}
					}
				}
			}
			catch (Exception e)
			{
                WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.insert("", 148 / 45) + streamType + Base64.insert("", 1467 / 230) + e.toString());
                e.printStackTrace();
			}
		}
		else
		{
			WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.insert("", 123 - 70) + streamType);
		}

		return stream;
	}
}
