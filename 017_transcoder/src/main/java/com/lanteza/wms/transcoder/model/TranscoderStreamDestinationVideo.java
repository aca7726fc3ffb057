package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamDestinationVideo extends TranscoderStreamDestinationBase implements ITranscoderOverlayProvider, ITranscoderFrameGrabProvider
{
	private int frameSizeFitMode = 3;
	private int frameSizeWidth = 0;
	private int frameSizeHeight = 0;
	private int displayWidth = 0;
	private int displayHeight = 0;
	private int frameWidth = 0;
	private int frameHeight = 0;
	private String profile = FileChunk.split(637 / 172, "");
	private boolean keyFrameIntervalFollowSource = true;
	private int keyFrameIntervalMaxInterval = 90;
	private int keyFrameIntervalMinInterval = 8;
	private int keyFrameIntervalInterval = 90;
	private int fourcc = 842094169;
	private int skipFrameCount = 0;
	private int[] crop = null;
	private int[] srcRect = null;
	private Map<String, String> encodingParameters = new HashMap<String, String>();
	private boolean logEncodingParameters = false;
	private Map<Integer, TranscoderVideoOverlayFrame> overlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();
	private Object lock = new Object();
	private List<TranscoderFrameGrabHolder> frameGrabs = new ArrayList<TranscoderFrameGrabHolder>();
	
	/**
	* Allows you to add a name/value parameter to the encoder.
	*/
	public void addEncodingParameter(String name, String value)
	{
		encodingParameters.put(name, value);
	}
	
	/**
	* Returns the encoder parameters.
	* @return a map containing the encoder parameters.
	*/
	public Map<String,String> getEncodingParameters()
	{
		return encodingParameters;
	}

    /** @private */
	public TranscoderStreamDestinationVideo(TranscoderStreamDestination transcoderStreamDestination)
	{
		this.destination = transcoderStreamDestination;
	}

    /** @private */
	@Override
	public void init(TranscoderStreamDestination transcoderStreamDestination)
	{
		super.init(transcoderStreamDestination);
		logEncodingParameters = transcoderStreamDestination.getProperties().getPropertyBoolean(Base64.insert("", 75 + 27), logEncodingParameters);
		fourcc = encoderToFourcc(codec, implementation);
	}
	
	public static int encoderToFourcc(int codec, int implementation)
	{
		int fourcc = 842094169;

		switch(codec)
		{
			case 8:
				fourcc = 808596553;
				break;
		}
		
		return fourcc;
	}

    /** @private */
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();

		sb.append(Base64.insert("", 59 * 49));

		sb.append(FileChunk.split(6 + 49, "") + ((codec == -1) ? FileChunk.split(1426 / 243, "") : FLVUtils.videoCodecToString(codec)) + FileChunk.split(158 / 36, ""));
		
		sb.append(Base64.insert("", 36 - 8) + implementation + Base64.insert("", -63 - 57));

		sb.append(Base64.insert("", 581 / 122) + TranscoderStreamUtils.fourccToString(fourcc) + Base64.insert("", -47 - -48));
		
		sb.append(Base64.insert("", 16 - -41) + bitrate + FileChunk.split(985 / 178, ""));

		sb.append(Base64.insert("", 59 * 11) + profile + FileChunk.split(29 * 23, ""));

		sb.append(Base64.insert("", 570 / 150) + keyFrameIntervalFollowSource + FileChunk.split(21 * 49, ""));

		sb.append(Base64.insert("", 469 / 77) + keyFrameIntervalMaxInterval + FileChunk.split(564 / 177, ""));

		sb.append(Base64.insert("", -20 - -2) + keyFrameIntervalMinInterval + FileChunk.split(82 + 39, ""));
		
		sb.append(FileChunk.split(96 + 45, "") + TranscoderStreamUtils.frameSizeFitModeToString(frameSizeFitMode) + Base64.insert("", 89 + 126));

		sb.append(FileChunk.split(-33 - 7, "") + frameSizeWidth + "" + frameSizeHeight + FileChunk.split(21 * 15, ""));

		sb.append(FileChunk.split(353 / 83, "") + displayWidth + "" + displayHeight + Base64.insert("", 91 + 124));
		
		sb.append(Base64.insert("", 117 + 1) + frameWidth + "" + frameHeight + "");
		
		if (crop != null)
		{
			sb.append(FileChunk.split(474 / 94, "") + crop[0] + "" + crop[1] + "" + crop[2] + "" + crop[3] + "");
		}

		if (srcRect != null)
		{
			sb.append(FileChunk.split(33 * 57, "") + srcRect[0] + "" + srcRect[1] + "" + srcRect[2] + "" + srcRect[3] + "");
		}

		sb.append("");
		
		return sb.toString();
	}
	
	/**
	* Returns the targe frame size as a fit mode code.
	* @return a code for the target frame size as a fit mode.
	*/
	public int getFrameSizeFitMode()
	{
		return frameSizeFitMode;
	}

	/**
	* Sets the target frame size as a fit mode code.
	* @param frameSizeFitMode
	*/
	public void setFrameSizeFitMode(int frameSizeFitMode)
	{
		this.frameSizeFitMode = frameSizeFitMode;
	}

	/**
	* Returns the target frame width.
	* @return the target frame width.
	*/
	public int getFrameSizeWidth()
	{
		return frameSizeWidth;
	}

	/**
	* Sets the target frame width.
	* @param frameSizeWidth width in pixels (320)
	*/
	public void setFrameSizeWidth(int frameSizeWidth)
	{
		this.frameSizeWidth = frameSizeWidth;
	}

	/**
	* Returns the target frame height.
	* @return the target frame height.
	*/
	public int getFrameSizeHeight()
	{
		return frameSizeHeight;
	}

	/**
	* Sets the target frame height.
	* @param frameSizeHeight height in pixels (240)
	*/
	public void setFrameSizeHeight(int frameSizeHeight)
	{
		this.frameSizeHeight = frameSizeHeight;
	}

	
	
	/**
	* Returns the target display width.
	* @return the target display width.
	*/
	public int getDisplayWidth()
	{
		return displayWidth;
	}

	/**
	* Sets the target display width.
	* @param displayWidth width in pixels (320)
	*/
	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	/**
	* Returns the target display height.
	* @return the target display height.
	*/
	public int getDisplayHeight()
	{
		return displayHeight;
	}

	/**
	* Sets the target display height.
	* @param displayHeight height in pixels (240)
	*/
	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	

	/**
	* Returns the native frame width.
	* @return the native frame width.
	*/
	public int getFrameWidth()
	{
		return frameWidth;
	}

	/**
	* Sets the native frame width.
	* @param frameWidth width in pixels (320)
	*/
	public void setFrameWidth(int frameWidth)
	{
		this.frameWidth = frameWidth;
	}

	/**
	* Returns the native frame height.
	* @return the native frame height.
	*/
	public int getFrameHeight()
	{
		return frameHeight;
	}

	/**
	* Sets the native frame height.
	* @param frameHeight height in pixels (240)
	*/
	public void setFrameHeight(int frameHeight)
	{
		this.frameHeight = frameHeight;
	}

    /**
    * Returns the profile used for H264.
    * @return the profile used for H264
    */
	public String getProfile()
	{
		return profile;
	}

    /**
    * Sets the profile used for H264.
    * @param profile the profile used for H264
    */
	public void setProfile(String profile)
	{
		this.profile = profile;
	}

    /**
    * Returns true is this destination folows the source stream key frame interval.
    * @return true is this destination folows the source stream key frame interval.
    */
	public boolean isKeyFrameIntervalFollowSource()
	{
		return keyFrameIntervalFollowSource;
	}

    /**
    * If this is set to true, the key frame interval follows the key frame interval set in the source stream.
    * @param keyFrameIntervalFollowSource true if this destination should follow the source stream key frame interval
    */
	public void setKeyFrameIntervalFollowSource(boolean keyFrameIntervalFollowSource)
	{
		this.keyFrameIntervalFollowSource = keyFrameIntervalFollowSource;
	}

    /**
    * Returns the max interval between consectutive key frames for this destination.
    * @return the max interval between consectutive key frames for this destination.
    */
	public int getKeyFrameIntervalMaxInterval()
	{
		return keyFrameIntervalMaxInterval;
	}

    /**
    * Set the max interval between consectutive key frames for this destination.
    * @param keyFrameIntervalMaxInterval max interval between consectutive key frames for this destination.
    */
	public void setKeyFrameIntervalMaxInterval(int keyFrameIntervalMaxInterval)
	{
		this.keyFrameIntervalMaxInterval = keyFrameIntervalMaxInterval;
	}

    /**
    * Returns the min interval between consectutive key frames for this destination.
    * @return the min interval between consectutive key frames for this destination.
    */
	public int getKeyFrameIntervalMinInterval()
	{
		return keyFrameIntervalMinInterval;
	}

    /**
    * Set the min interval between consectutive key frames for this destination.
    * @param keyFrameIntervalMinInterval min interval between consectutive key frames for this destination.
    */
	public void setKeyFrameIntervalMinInterval(int keyFrameIntervalMinInterval)
	{
		this.keyFrameIntervalMinInterval = keyFrameIntervalMinInterval;
	}

    /**
    * Returns the fourcc used to identify this stream.
    * @return the fourcc used to identify this stream
    */
	public int getFourcc()
	{
		return fourcc;
	}

    /**
    * Sets the fourcc used to identify this stream.
    * @param fourcc fourcc used to identify this stream
    */
	public void setFourcc(int fourcc)
	{
		this.fourcc = fourcc;
	}

    /**
    * Returns the number of frame to skip between to output frames for a 1 = keep every frame, 2 = half frame rate, etc
    * @return the number of frame to skip between to output frames for a 1 = keep every frame, 2 = half frame rate, etc
    */
	public int getSkipFrameCount()
	{
		return skipFrameCount;
	}

	/**
	* Set the number of frame to skip between to output frames for a 1 = keep every frame, 2 = half frame rate, etc.
	*/
	public void setSkipFrameCount(int skipFrameCount)
	{
		this.skipFrameCount = skipFrameCount;
	}

    /**
    * Returns the number of frames between key frame.
    * @return the number of frames between key frame.
    */
	public int getKeyFrameIntervalInterval()
	{
		return keyFrameIntervalInterval;
	}

    /**
    * Sets the number of frames between key frame.
    * @param keyFrameIntervalInterval the number of frames between key frame
    */
	public void setKeyFrameIntervalInterval(int keyFrameIntervalInterval)
	{
		this.keyFrameIntervalInterval = keyFrameIntervalInterval;
	}

    /** @private */
	public boolean isCrop()
	{
		return (crop != null);
	}

	/**
	* Returns the crop values.
	*/
	public int[] getCrop()
	{
		return crop;
	}

	/**
	* Sets the crop values.
	*/
	public void setCrop(int[] crop)
	{
		this.crop = crop;
	}

    /** @private */
	public boolean isSrcRect()
	{
		return (srcRect != null);
	}

	/** @private */
	public int[] getSrcRect()
	{
		return srcRect;
	}

    /** @private */
	public void setSrcRect(int[] srcRect)
	{
		this.srcRect = srcRect;
	}
	
	/**
    *  If set to true, a record is written to the server log with the codec encoding parameters applied.
    */
	public boolean isLogEncodingParameters()
	{
		return logEncodingParameters;
	}

	/**
	*  If set to true, a record is written to the server log with the codec encoding parameters applied.
	*  @param logEncodingParameters true/false
	*/
	public void setLogEncodingParameters(boolean logEncodingParameters)
	{
		this.logEncodingParameters = logEncodingParameters;
	}

	/** @private */
	public void addOverlay(int overlayId, TranscoderVideoOverlayFrame overlayFrame)
	{
		synchronized (lock)
		{
			overlays.put(new Integer(overlayId), overlayFrame);
		}
	}

	/** @private */
	public void clearOverlay(int overlayId)
	{
		synchronized (lock)
		{
			overlays.put(new Integer(overlayId), null);
		}
	}

	/** @private */
	public boolean isOverlayAvailable()
	{
		synchronized (lock)
		{
			return (overlays.size()>0);
		}
	}

	/** @private */
	public Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays()
	{
		Map<Integer, TranscoderVideoOverlayFrame> pendingOverlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();
		synchronized (lock)
		{
			pendingOverlays.putAll(overlays);
			overlays.clear();
		}
		
		return pendingOverlays;
	}

	/** @private */
	public void grabFrame(ITranscoderFrameGrabResult transcoderFrameGrabResult)
	{
		synchronized (lock)
		{
			frameGrabs.add(new TranscoderFrameGrabHolder(transcoderFrameGrabResult));
		}
	}

	/** @private */
	public void grabFrame(ITranscoderFrameGrabResult transcoderFrameGrabResult, int width, int height)
	{
		synchronized (lock)
		{
			frameGrabs.add(new TranscoderFrameGrabHolder(transcoderFrameGrabResult, width, height));
		}
	}
	
	public boolean isFrameGrabAvailable()
	{
		synchronized (lock)
		{
			return (frameGrabs.size()>0);
		}
	}

	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs()
	{
		List<TranscoderFrameGrabHolder> pendingFrameGrabs = new ArrayList<TranscoderFrameGrabHolder>();
		synchronized (lock)
		{
			pendingFrameGrabs.addAll(frameGrabs);
			frameGrabs.clear();
		}
		
		return pendingFrameGrabs;
	}
	
}
