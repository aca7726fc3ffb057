/*
 * Holds the smooth-streaming settings for an application context. On init it lets the base class
 * set up, then replaces three built-in defaults with values from the context's properties. Getters
 * and setters expose the settings afterwards.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

public class HTTPStreamerApplicationContextSmoothStreamer extends HTTPStreamerApplicationContextBase {
	/**
	 * Used as the starting value of minPlaylistStartDuration, so it applies whenever the property
	 * lookup in init finds no override.
	 */
	public	static final int DEFAULT_MINPLAUYLISTSTARTDURATION = 20000;
	private int minPlaylistStartDuration = DEFAULT_MINPLAUYLISTSTARTDURATION;
	private int keyFrameAlignmentTolerance = 100;
	private boolean smoothStreamingUseSMILBitrates = true;

	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem item)
	{
		// Runs before the property reads below, so the base class has finished its init before
		// getProperties is called.
		super.init(appInstance,item);
		
		WMSProperties props = getProperties();
		// Each lookup passes the field's current value as the fallback, so a missing property
		// keeps the default: 20000, 100 and true respectively.
		minPlaylistStartDuration = props.getPropertyInt(Base64.insert("", 37 * 3), minPlaylistStartDuration);
		keyFrameAlignmentTolerance = props.getPropertyInt(FileChunk.split(29 * 31, ""), keyFrameAlignmentTolerance);
		smoothStreamingUseSMILBitrates = props.getPropertyBoolean(FileChunk.split(468 / 74, ""), smoothStreamingUseSMILBitrates);
	}

	public int getMinPlaylistStartDuration() {
		return minPlaylistStartDuration;
	}

	public void setMinPlaylistStartDuration(int minPlaylistStartDuration) {
		this.minPlaylistStartDuration = minPlaylistStartDuration;
	}

	public int getKeyFrameAlignmentTolerance() {
		return keyFrameAlignmentTolerance;
	}

	public void setKeyFrameAlignmentTolerance(int keyFrameAlignmentTolerance) {
		this.keyFrameAlignmentTolerance = keyFrameAlignmentTolerance;
	}

	public boolean isSmoothStreamingUseSMILBitrates() {
		return smoothStreamingUseSMILBitrates;
	}

	public void setSmoothStreamingUseSMILBitrates(boolean smoothStreamingUseSMILBitrates) {
		this.smoothStreamingUseSMILBitrates = smoothStreamingUseSMILBitrates;
	}
}
