package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamTranscoder {
	/**
	 * Called by LiveStreamTranscoder subsystem whenever a Live Stream Transcoder is 
	 * loaded and initialized
	 */
	void init(String streamName, String transcoderName, IApplicationInstance appInstance, LiveStreamTranscoderItem liveStreamTranscoderItem);
	
	/**
	 * Called whenever an AMFPacket is received
	 */
	void handlePacket(IMediaStream stream, AMFPacket amfPacket);	
	
	/**
	 * Called whenever an onMetadata AMFPacket is received
	 */
	void handleOnMetadata(IMediaStream stream, AMFPacket amfPacket, long timecode, boolean usedMetaForTrack);
	
	/**
	 * Called by the MediaStream when the stream is reset.
	 */
	void resetStream(IMediaStream stream);

	/**
	 * Called by MediaStream subsystem whenever a Live Stream Transcoder is 
	 * shutdown
	 */
	void close(IMediaStream stream);
	
	/**
	 * Called when the MediaStream is being shutdown
	 */
	void shutdown(IMediaStream stream);

	String getStreamName();

	void setStreamName(String streamName);
    
	String getTranscoderName();

	void setTranscoderName(String transcoderName);

	IApplicationInstance getAppInstance();

	void setAppInstance(IApplicationInstance appInstance);

	LiveStreamTranscoderItem getLiveStreamTranscoderItem();

	void setLiveStreamTranscoderItem(LiveStreamTranscoderItem liveStreamTranscoderItem);
	
	/**
	 * Returns the transcoder properties.
	 * 
	 * @return a WMSProperties object that contains the transcoder properties
	 * 
	 * @see com.lanteza.wms.application.WMSProperties
	 */
	WMSProperties getProperties();

	/**
	 * Returns the LicenseHolder for this transcoder.
	 * @return the LicenseHolder
	 * 
	 * @see com.lanteza.wms.client.LicenseHolder
	 */
	LicenseHolder getLicenseHolder();
	
	/**
	 * Returns true if this transcoder is in use and false if it is not.
	 * 
	 * @param idleTimeOutMillis Indicates how many idle milliseconds indicates that a transcoder is idle.
	 * @return True if the transcoder is active or false if it is not.
	 */
	boolean isTranscoderActive(long idleTimeOutMillis);

	/**
	 * @return Returns true if the transcoder template has been loaded.
	 */
	boolean isTemplateLoaded();

	String getContextStr();
	
}
