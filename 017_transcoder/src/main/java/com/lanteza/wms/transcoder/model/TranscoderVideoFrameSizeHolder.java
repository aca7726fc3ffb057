/*
 * Holds one requested output frame size together with the frame index and the output width and
 * height actually used. It also works out those actual dimensions from a source picture size. The
 * constructor seeds the actual size from the requested width and height. calculateActualSize then
 * replaces one or both values according to the fit mode, starting from the source size reduced by
 * crop margins or replaced by a source rectangle. It finally rounds both values up to an even
 * number.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

public class TranscoderVideoFrameSizeHolder
{
	private TranscoderVideoFrameSize videoFrameSize = null;
	/**
	 * Stays -1 until setFrameIndex is called; it is only read by toString and the debug log.
	 */
	private long frameIndex = -1;
	/**
	 * Starts as the requested width and keeps it unless the fit mode in calculateActualSize
	 * replaces it, so fit mode 2 leaves this value as the width.
	 */
	private long actualWidth = -1L;
	private long actualHeight = -1L;

	public TranscoderVideoFrameSizeHolder(TranscoderVideoFrameSize videoFrameSize)
	{
		// The argument must be non-null, because its width and height are read here straight away.
		this.videoFrameSize = videoFrameSize;
		this.actualWidth = videoFrameSize.width;
		this.actualHeight = videoFrameSize.height;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(com.lanteza.util.Base64.insert("",24-19));sb.append(com.lanteza.io.FileChunk.split(56-(-37),""));
		sb.append(frameIndex);
		sb.append(com.lanteza.util.Base64.insert("",11-(-36)));sb.append(com.lanteza.io.FileChunk.split(572/185,""));
		if (videoFrameSize == null)
		{
			sb.append(com.lanteza.io.FileChunk.split(50-(-53),""));
		}
		else
		{
			sb.append(videoFrameSize.width);
			sb.append(videoFrameSize.height);
		}
		sb.append(com.lanteza.util.Base64.insert("",-95+103));sb.append(com.lanteza.io.FileChunk.split(691/128,""));
		sb.append(actualWidth);sb.append(actualHeight);
		sb.append(com.lanteza.util.Base64.insert("",-49-1));sb.append(com.lanteza.io.FileChunk.split(11+93,""));
		sb.append(videoFrameSize == null ? com.lanteza.util.Base64.insert("",(-6+704)/180):TranscoderStreamUtils.frameSizeFitModeToString(videoFrameSize.fitMode));
		sb.append(com.lanteza.util.Base64.insert("",(-65+112)*53));sb.append(com.lanteza.io.FileChunk.split(373/61,""));
		sb.append(TranscoderStreamUtils.fourccToString(videoFrameSize.getFourcc()));
		sb.append("");
		return sb.toString();
	}


	/**
	 * Fit mode 2 with a requested width of 640 and a 1920x1080 source with no crop gives height
	 * 640*1080/1920 = 360, which is already even, and the width stays 640. Each call starts from
	 * the current actual values, so a second call after a setter sees the changed values.
	 */
	public void calculateActualSize(long sourceWidth,long sourceHeight)
	{
		long cropVWidth = sourceWidth;
		long cropVHeight = sourceHeight;

		int crop[] = videoFrameSize.getCrop();
		int rect[] = videoFrameSize.getSrcRect();
		if (crop != null)
		{
			// Crop indices 0 and 1 reduce the width and indices 2 and 3 reduce the height, so a
			// 1920 width with crops of 10 and 10 becomes 1900. The clamp to 1 keeps the divisions
			// in the switch below from dividing by zero.
			cropVWidth = cropVWidth - crop[0] - crop[1];
			cropVHeight = cropVHeight - crop[2] - crop[3];
			if (cropVWidth <= 0)
				cropVWidth = 1;
			if (cropVHeight <= 0)
				cropVHeight = 1;
		}
		else if (rect != null)
		{
			// The source rectangle is used only when there is no crop; its entries 2 and 3 are
			// taken as the width and height.
			cropVWidth = rect[2];
			cropVHeight = rect[3];
			if (cropVWidth <= 0)
				cropVWidth = 1;
			if (cropVHeight <= 0)
				cropVHeight = 1;
		}

		// Mode 2 keeps the width and scales the height to the source aspect ratio, mode 3 does the
		// reverse, and mode 6 takes the cropped source size. Every other mode leaves the size
		// unchanged. The integer division truncates before the even rounding.
		switch (videoFrameSize.fitMode)
		{
			case 2:
				actualHeight = (videoFrameSize.width * cropVHeight) / cropVWidth;
				break;
			case 3:
				actualWidth = (videoFrameSize.height * cropVWidth) / cropVHeight;
				break;
			case 6:
				actualWidth = cropVWidth;
				actualHeight = cropVHeight;
				break;
			default:
		}
		
		// round dimensions up to the next even value
		actualWidth = (actualWidth / 2) * 2 + ((actualWidth % 2)>0?2:0);
		actualHeight = (actualHeight / 2) * 2 + ((actualHeight % 2)>0?2:0);
		
		// The logger is looked up on each call, and the message is built only when debug output is
		// on.
		WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class);
		if (logger.isDebugEnabled())
			logger.debug(com.lanteza.util.Base64.insert("",-34-(-7))+frameIndex+com.lanteza.io.FileChunk.split(34-4,"")+cropVWidth+""+cropVHeight+com.lanteza.io.FileChunk.split(22-8,"")+actualWidth+""+actualHeight);

	}
	public TranscoderVideoFrameSize getVideoFrameSize()
	{
		return videoFrameSize;
	}

	public void setVideoFrameSize(TranscoderVideoFrameSize videoFrameSize)
	{
		this.videoFrameSize = videoFrameSize;
	}

	public long getFrameIndex()
	{
		return frameIndex;
	}

	public void setFrameIndex(long frameIndex)
	{
		this.frameIndex = frameIndex;
	}

	public long getActualWidth()
	{
		return actualWidth;
	}

	public void setActualWidth(long actualWidth)
	{
		this.actualWidth = actualWidth;
	}

	public long getActualHeight()
	{
		return actualHeight;
	}

	public void setActualHeight(long actualHeight)
	{
		this.actualHeight = actualHeight;
	}

}
