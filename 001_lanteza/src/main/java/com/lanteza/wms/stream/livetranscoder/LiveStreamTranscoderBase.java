/*
 * Stores the stream name, transcoder name, application instance and transcoder definition given to
 * init, and builds one property set from the definition and the application instance for
 * subclasses to read. The setters replace single fields but do not rebuild the properties.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;

/**
 * Base of the live stream transcoders: keeps the stream, the transcoder definition and
 * the properties taken from the definition and the application instance.
 */
public abstract class LiveStreamTranscoderBase implements ILiveStreamTranscoder
{
	protected String streamName = null;
	protected String transcoderName = null;
	protected IApplicationInstance appInstance = null;
	protected LiveStreamTranscoderItem liveStreamTranscoderItem = null;
	/**
	 * Made with the object and filled by init; getProperties returns this same instance, so
	 * changes made through it are seen here.
	 */
	protected WMSProperties properties = new WMSProperties();

	public void init(String streamName, String transcoderName, IApplicationInstance appInstance, LiveStreamTranscoderItem liveStreamTranscoderItem)
	{
		this.streamName = streamName;
		this.transcoderName = transcoderName;
		this.appInstance = appInstance;
		this.liveStreamTranscoderItem = liveStreamTranscoderItem;

		// The definition's properties are copied in first and the instance's transcoder properties
		// second, so if cloneProperties overwrites keys the instance values win. A null source is
		// skipped, and a second init adds to the set without clearing it.
		if (liveStreamTranscoderItem != null)
			WMSProperties.cloneProperties(liveStreamTranscoderItem.getProperties(), properties);
		if (appInstance != null)
			WMSProperties.cloneProperties(appInstance.getTranscoderProperties(), properties);
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getTranscoderName()
	{
		return transcoderName;
	}

	public void setTranscoderName(String transcoderName)
	{
		this.transcoderName = transcoderName;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public LiveStreamTranscoderItem getLiveStreamTranscoderItem()
	{
		return liveStreamTranscoderItem;
	}

	public void setLiveStreamTranscoderItem(LiveStreamTranscoderItem liveStreamTranscoderItem)
	{
		this.liveStreamTranscoderItem = liveStreamTranscoderItem;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
}
