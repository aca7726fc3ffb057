/*
 * Builds a depacketizer from an RTPDePacketizerItem. It merges the item's properties with the
 * application instance's, loads the item's base class by name and, when a wrapper class is
 * configured, hands the instance to the wrapper and returns the wrapper instead. The returned
 * object gets setProperties and then init, and failures are logged and give null.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.server.LicensingException;

public class RTPDePacketizerFactory
{

	public static IRTPDePacketizer createInstance(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		return createInstance(rtpContext, rtpDePacketizerItem, null);
	}
	
	public static IRTPDePacketizer createInstance(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem, IApplicationInstance appInstance)
	{
		IRTPDePacketizer depacketizer = null;
		
		try
		{
			// Item properties are added first and application-instance RTP properties second, so
			// the application instance wins on keys they share.
			WMSProperties dePacketizerProps = new WMSProperties();
			
			// copy depacketizer props
			if (rtpDePacketizerItem != null)
				dePacketizerProps.putAll(rtpDePacketizerItem.getProperties());
			
			// copy app instance props
			if (appInstance != null)
				dePacketizerProps.putAll(appInstance.getRTPProperties());
			
			IRTPDePacketizerWrapper wrapper = null;
			// If the wrapper fails to load, the error is logged, the wrapper is dropped, and the
			// unwrapped depacketizer is still built.
			String rtpDePacketizerWrapperClass = dePacketizerProps.getPropertyStr(Base64.insert("", 24 - 20));
			if (rtpDePacketizerWrapperClass != null)
			{
				try
				{
					Class rtpDePacketizerWrapperClassCls = Class.forName(rtpDePacketizerWrapperClass);
					Object rtpDePacketizerWrapperClassObj = rtpDePacketizerWrapperClassCls.newInstance();
					wrapper = (IRTPDePacketizerWrapper)rtpDePacketizerWrapperClassObj;
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(Base64.insert("", 53 * 29)+rtpDePacketizerWrapperClass+FileChunk.split(386 / 104, "")+e.toString());
					e.printStackTrace();
					wrapper = null;
				}
			}
						
			String baseClass = rtpDePacketizerItem.getBaseClass();
			
			try
			{
		    	Class cls = Class.forName(baseClass);
		    	if (cls == null)
		    		WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(FileChunk.split(74 + 41, "")+rtpDePacketizerWrapperClass+"");
		    	else
		    	{
		    		depacketizer = (IRTPDePacketizer) cls.newInstance();
		    	}
		    	
			}
			catch (Exception e)
			{
				// A LicensingException from loading or construction is not logged. In every
				// failure case the depacketizer stays null.
				if (!(e instanceof LicensingException))
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(FileChunk.split(60 - 43, "")+baseClass+Base64.insert("", 456 / 145)+e.toString());
					e.printStackTrace();
				}
			}
			

			// When a wrapper is present, only the wrapper receives setProperties and init here; it
			// holds the inner depacketizer.
			if (depacketizer != null)
			{
				IRTPDePacketizer d = depacketizer;
				if (wrapper != null)
				{
					wrapper.setDePacketizer(depacketizer);
					d = wrapper;
				}
				if (d != null)
				{
					d.setProperties(dePacketizerProps);
					d.init(rtpContext, rtpDePacketizerItem);
				}
				
				depacketizer = d;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(Base64.insert("", 74 + 110)+e.toString());
			e.printStackTrace();
		}

		return depacketizer;
	}
	
}
