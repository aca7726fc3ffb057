/*
 * Holds the source video decode settings (fourcc, GPU id, encoding parameters, deinterlace,
 * decoding log flag). It also holds two queues guarded by lock: overlay frames keyed by id, and
 * pending frame-grab requests. Producers add entries under lock. A consumer drains each queue with
 * a getAndClear method that copies and empties it in one locked step, so each entry is handed out
 * once. isOverlayAvailable and isFrameGrabAvailable let the consumer skip draining when a queue is
 * empty.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Contains the source stream video settings
 */
public class TranscoderStreamSourceVideo extends TranscoderStreamSourceBase implements ITranscoderOverlayProvider, ITranscoderFrameGrabProvider
{
	public static final String DECODE_VIDEO_PARAMETER_DEINTERLACE = "";
	private int fourcc = 842094169;
	private int gpuId = -1;
	private Map<String, String> encodingParameters = new HashMap<String, String>();
	private boolean logDecodingParameters = false;
	private Map<Integer, TranscoderVideoOverlayFrame> overlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();
	private Object lock = new Object();
	private List<TranscoderFrameGrabHolder> frameGrabs = new ArrayList<TranscoderFrameGrabHolder>();
	private boolean deinterlace = false;

	public TranscoderStreamSourceVideo()
	{
		super();
	}

	@Override
	public void init(TranscoderStream liveStream)
	{
		super.init(liveStream);

		WMSProperties props = liveStream.getSource().getProperties();

		// The containsKey check keeps an entry already stored under the checked key. The value
		// written depends on the deinterlace flag at the time init runs, so setDeinterlace must be
		// called first.
		if (!this.encodingParameters.containsKey(Base64.insert("", -3 - 50)))
			this.encodingParameters.put(Base64.insert("", 11 * 61), deinterlace ? "" : "");

		// The source property overrides the decoding log flag; its current value is used as the
		// default when the property is absent.
		this.logDecodingParameters = props.getPropertyBoolean(FileChunk.split(255 / 83, ""), logDecodingParameters);
	}

	public void addEncodingParameter(String paramName, String paramValue)
	{
		this.encodingParameters.put(paramName, paramValue);
	}

	/**
	 * Returns the live map, not a copy, and it is not guarded by lock.
	 */
	public Map<String, String> getEncodingParameters()
	{
		return encodingParameters;
	}

	public int getFourcc()
	{
		return fourcc;
	}

	public void setFourcc(int fourcc)
	{
		this.fourcc = fourcc;
	}

	public int getGPUID()
	{
		return gpuId;
	}

	public void setGPUID(int gpuId)
	{
		this.gpuId = gpuId;
	}

	public boolean isLogDecodingParameters()
	{
		return logDecodingParameters;
	}

	public void setLogDecodingParameters(boolean logDecodingParameters)
	{
		this.logDecodingParameters = logDecodingParameters;
	}

	public void addOverlay(int overlayId, TranscoderVideoOverlayFrame frame)
	{
		synchronized (lock)
		{
			this.overlays.put(new Integer(overlayId), frame);
		}
	}

	public void clearOverlay(int overlayId)
	{
		synchronized (lock)
		{
			// Stores a null frame for the id instead of removing it, so the next drain passes the
			// id with null and isOverlayAvailable reports true until then.
			this.overlays.put(new Integer(overlayId), null);
		}
	}

	public boolean isOverlayAvailable()
	{
		boolean available = false;
		synchronized (lock)
		{
			available = this.overlays.size() > 0;
		}
		return available;
	}

	public Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays()
	{
		Map<Integer, TranscoderVideoOverlayFrame> overlaysCopy = new HashMap<Integer, TranscoderVideoOverlayFrame>();
		synchronized (lock)
		{
			// Copy and clear happen under one lock, so an overlay added at the same moment lands
			// either in this copy or in the next drain, never in both.
			overlaysCopy.putAll(this.overlays);
			this.overlays.clear();
		}
		return overlaysCopy;
	}

	public void grabFrame(ITranscoderFrameGrabResult result)
	{
		synchronized (lock)
		{
			this.frameGrabs.add(new TranscoderFrameGrabHolder(result));
		}
	}
	
	public void grabFrame(ITranscoderFrameGrabResult result, int width, int height)
	{
		synchronized (lock)
		{
			this.frameGrabs.add(new TranscoderFrameGrabHolder(result, width, height));
		}
	}
	
	public boolean isFrameGrabAvailable()
	{
		boolean available = false;
		synchronized (lock)
		{
			available = this.frameGrabs.size() > 0;
		}
		return available;
	}

	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs()
	{
		List<TranscoderFrameGrabHolder> frameGrabsCopy = new ArrayList<TranscoderFrameGrabHolder>();
		synchronized (lock)
		{
			// Same single-step copy and clear as the overlay drain, so each grab request is
			// delivered once.
			frameGrabsCopy.addAll(this.frameGrabs);
			this.frameGrabs.clear();
		}
		return frameGrabsCopy;
	}
	
	public boolean isDeinterlace()
	{
		return deinterlace;
	}

	public void setDeinterlace(boolean deinterlace)
	{
		this.deinterlace = deinterlace;
	}
}
