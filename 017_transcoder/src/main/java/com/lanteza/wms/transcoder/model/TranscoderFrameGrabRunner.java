/*
 * Wraps a grabbed native frame and the holder's grab result in a Runnable so the result callback
 * runs as a separate task.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.VHostUtils;

public class TranscoderFrameGrabRunner implements Runnable
{
	private TranscoderFrameGrabHolder	holder		= null;
	private TranscoderNativeVideoFrame	nativeFrame	= null;

	public TranscoderFrameGrabRunner(TranscoderFrameGrabHolder holder, TranscoderNativeVideoFrame nativeFrame)
	{
		this.holder = holder;
		this.nativeFrame = nativeFrame;
	}

	public void run()
	{
		// Does nothing when there is no frame or no result on the holder; exceptions from the
		// callback are logged so they do not escape run.
		if (nativeFrame != null && holder.grabResult != null)
		{
			try
			{
				holder.grabResult.onGrabFrame(nativeFrame);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", 49 * 17) + e.toString());
			}
		}
	}
}
