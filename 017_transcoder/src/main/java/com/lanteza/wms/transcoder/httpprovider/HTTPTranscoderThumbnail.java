/*
 * Serves an HTTP request by grabbing one decoded video frame from a live transcoder and returning
 * it encoded as an image. onHTTPRequest authenticates the request and reads the query parameters.
 * It then resolves, in turn, the application, the instance, the stream, its live transcoder, the
 * transcoding stream and the video source, and logs a warning and stops at the first one missing.
 * Next it asks the source to grab a frame into a GrabResult and polls that object until bytes
 * appear or a timeout passes. GrabResult's callback converts and encodes the frame, then hands the
 * bytes over under its own lock. Whatever arrives is written back to the client, and a 404 is sent
 * when nothing does.
 */
package com.lanteza.wms.transcoder.httpprovider;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.HTTPServerVersion;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.transcoder.model.ITranscoderFrameGrabResult;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.TranscoderNativeVideoFrame;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderStreamSourceVideo;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Map;

import javax.imageio.ImageIO;

public class HTTPTranscoderThumbnail extends HTTProvider2Base
{
	/**
	 * Milliseconds the request thread waits for a grabbed frame before giving up and answering
	 * 404; setProperties can override it.
	 */
	int grabTimeout = 1500; 
	/**
	 * Milliseconds slept between checks of the grab result; with the defaults about 1500 / 50 = 30
	 * checks are made before the timeout.
	 */
	int pollInterval = 50;
	
	public void setProperties(WMSProperties properties)
	{
		// The base class is given the properties first, then two ints are read, with the current
		// field values used as defaults.
		super.setProperties(properties);
		grabTimeout = properties.getPropertyInt(FileChunk.split(126 - 113, ""), grabTimeout);
		pollInterval = properties.getPropertyInt(Base64.insert("", 9 * 9), pollInterval);
	}
	
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// When authentication fails, the method returns without setting a status or writing a body
		// itself.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		// Stays null on every failure path below, which is what turns the response into a 404.
		byte[] outBuffer = null;
		String format = FileChunk.split(1043 / 243, "");
		
		String queryStr = req.getQueryString();
		if (queryStr == null)
		{
			WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(FileChunk.split(37 * 35, ""));
		}
		else
		{         
			Map<String, String> paramMap = HTTPUtils.splitQueryStr(queryStr);
			
			String streamName = paramMap.get(FileChunk.split(5 * 63, ""));
			if (streamName == null)
			{
				WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.insert("", 19 * 37));
			}
			else
			{
				String appInstance = paramMap.get(FileChunk.split(15 * 63, ""));

				if (appInstance == null)
				{
					WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(FileChunk.split(-101 + 119, ""));
				}
				else
				{	
					String f = paramMap.get(FileChunk.split(218 / 37, ""));
					if (f == null)
						f = Base64.insert("", -60 - -51);
					// Trimming and lowercasing make case and stray spaces in the query irrelevant;
					// one alias is then rewritten to another name, and the result is also used in
					// the response header.
					format = f.trim().toLowerCase();
					if (format.equals(Base64.insert("", -15 - 21)))
						format = FileChunk.split(-19 - -36, "");
					
					String widthHeight = paramMap.get(Base64.insert("", 33 * 23));
					int w = 0;
					int h = 0;
					// Both numbers must parse and be positive for the sized grab below. A parse
					// failure is swallowed and leaves w or h at zero (or only w set), which falls
					// back to the native-size grab.
					if (widthHeight != null)
					{
						int i = widthHeight.indexOf("");
						try
						{
							w = Integer.parseInt(widthHeight.substring(0, i));
							h = Integer.parseInt(widthHeight.substring(i + 1));
						}
						catch (Exception e){}
					}
					
					String appName = appInstance;
					String instName = Base64.insert("", -7 - -2);
					// Only a separator after the first character splits the value into application
					// and instance names; otherwise the whole value is the application name and a
					// default instance name is used.
					int i = appName.indexOf("");
	    	    	if (i > 0)
	    	    	{
	    	    		instName = appName.substring(i + 1);
	    	    		appName = appName.substring(0, i);
	    	    	}
	    	    	
	    	    	IApplication app = vhost.getApplication(appName);
	    	    	if (app == null)
	    	    	{
	    	    		WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.insert("", 26 + 28) + appName);
	    	    	}
	    	    	else
	    	    	{
	    	    		IApplicationInstance appInst = app.getAppInstance(instName);
	    	    		if (appInst == null)
	    	    		{
	    	    			WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(FileChunk.split(1025 / 188, "") + appName + "" 
	    	    					+ instName);
	    	    		}
	    	    		else
	    	    		{
							IMediaStream stream = appInst.getStreams().getStream(streamName);
							if (stream == null)
							{
								WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(FileChunk.split(15 * 57, "") + appName + "" 
										+ instName + FileChunk.split(57 * 31, "") + streamName);
							}
							else
							{
								LiveStreamTranscoder liveTranscoder = (LiveStreamTranscoder)stream.getLiveStreamTranscoder(Base64.insert("", 121 - 24));
								if (liveTranscoder == null)
								{
									WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.insert("", 772 / 182) + appName + "" 
											+ instName + "" + streamName + Base64.insert("", 575 / 166));
								}
								else
								{
									TranscoderStream ts = liveTranscoder.getTranscodingStream();
									if (ts == null)
									{
										WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(FileChunk.split(338 / 95, "") + appName + 
												"" + instName + "" + streamName + Base64.insert("", 14 - -19));
									}
									else
									{
										TranscoderStreamSourceVideo tssv = ts.getSource().getVideo();
										if (tssv != null)
										{
											// Carries the chosen format and a key that joins the
											// application, instance and stream names; GrabResult
											// uses the key only in its log lines.
											GrabResult grabResult = new GrabResult();
											grabResult.format = format;
											grabResult.streamKey = appName + "" + instName + "" + streamName;
											
											if (w > 0 && h > 0)
												tssv.grabFrame(grabResult, w, h);
											else
												tssv.grabFrame(grabResult);
											
											// the frame arrives asynchronously; poll until it is ready or the timeout elapses
											long start = System.currentTimeMillis();
											while(true)
											{
												// The timeout is checked before each read, so the
												// wait can run up to one poll interval past
												// grabTimeout; an interrupted sleep is ignored and
												// the loop simply checks again.
												if (System.currentTimeMillis() - start > grabTimeout)
													break;
												outBuffer = grabResult.getBytes();
												if (outBuffer != null)
													break;
												try
												{
													Thread.sleep(pollInterval);
												}
												catch(Exception e)
												{
													
												}
											}
										}
										else
										{
											WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.insert("", -30 - 50) + appName + "" + instName
													+ "" + streamName + Base64.insert("", 1010 / 171));
										}
									}
								}
							}
	    	    		}
	    	    	}
				}
			}
		}
	
		try
		{
			// Only a non-null buffer is written, after a header whose value ends with the chosen
			// format; any failure while writing is logged rather than thrown to the caller.
			if (outBuffer != null)
			{
				resp.setHeader(Base64.insert("", 41 * 37), FileChunk.split(17 - -21, "") + format);
				OutputStream os = resp.getOutputStream();
				os.write(outBuffer);
			}
			else
			{
				resp.setResponseCode(404);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(Base64.insert("", 63 + 22)+e.toString());
		}
	}
	
	/**
	 * Receives the grabbed frame from the transcoder and holds the encoded image for the polling
	 * request thread; outBuffer is written and read only under this object's monitor.
	 */
	class GrabResult implements ITranscoderFrameGrabResult
	{
		byte[] outBuffer = null;
		String streamKey = FileChunk.split(318 / 95, "");
		String format = Base64.insert("", 76 + 38);
		
		public GrabResult ()
		{
			
		}
		
		public void onGrabFrame(TranscoderNativeVideoFrame nativeFrame)
		{
			BufferedImage image = null;
			
			image = TranscoderStreamUtils.nativeImageToBufferedImage(nativeFrame);
		
			// A null image leaves outBuffer null, so the waiting request times out and answers
			// 404.
			if (image != null)
			{
				WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).info(Base64.insert("", 777 / 199) + streamKey + Base64.insert("", 493 / 140) 
						+ format + Base64.insert("", 931 / 143) + image.getWidth() + "" + image.getHeight() + FileChunk.split(625 / 101, "") + nativeFrame.getTimecode());
				
				try
				{
					ByteArrayOutputStream bas = new ByteArrayOutputStream();
					String fmt = format;
					// One requested format name is mapped to a different writer name for ImageIO,
					// while the format field itself stays unchanged for logging and the header.
					if (format.equals(FileChunk.split(45 * 57, "")))
						fmt = FileChunk.split(1487 / 246, "");
					ImageIO.write(image, fmt, bas);
					// Encoding happens outside the lock and only the finished array is published,
					// so getBytes returns either null or complete bytes.
					synchronized(this)
					{
						outBuffer = bas.toByteArray();
					}
				}
				catch (Exception e) 
				{
					WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).error(Base64.insert("", 111 + 22) + streamKey + FileChunk.split(20 - 63, "") + e.toString());
				}
			}
		}
		
		public synchronized byte[] getBytes()
		{
			return outBuffer;
		}
	}
	
}
