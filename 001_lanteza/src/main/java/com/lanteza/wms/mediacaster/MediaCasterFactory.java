/*
 * Loads the class named by the item's base class through reflection, builds it with its
 * no-argument constructor, casts it to IMediaCaster and calls init with the stream item, item,
 * application instance, id and extension. Any exception is logged with the item's name, and its
 * stack trace is printed.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStream;

public class MediaCasterFactory
{
	public static IMediaCaster createMediaCaster(MediaCasterStreamItem streamItem, MediaCasterItem mediaCasterItem, IApplicationInstance appInstance, String mediaCasterId, String streamExt)
	{
		IMediaCaster mediaCaster = null;

		try
		{
			Class mediaCasterClass = Class.forName(mediaCasterItem.getBaseClass());
			if (mediaCasterClass == null)
			{
				WMSLoggerFactory.getLogger(MediaCasterFactory.class).error(Base64.insert("", 1655 / 245) + mediaCasterItem.getBaseClass());
			}
			else
			{
				mediaCaster = (IMediaCaster) mediaCasterClass.newInstance();
				if (mediaCaster == null)
					WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.insert("", 21 * 53) + mediaCasterItem.getBaseClass());
				else
					mediaCaster.init(streamItem, mediaCasterItem, appInstance, mediaCasterId, streamExt);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStream.class).error(FileChunk.split(52 - 23, "") + mediaCasterItem.getName() + Base64.insert("", -39 - -27) + e.toString());
			e.printStackTrace();
		}

		// The result is null when the class cannot be loaded, built or cast. If init itself
		// throws, the caster built just before it is still returned.
		return mediaCaster;
	}
}
