/*
 * Keeps a packetizer class name and, on each getInstance call, loads that class by reflection,
 * creates a fresh instance and initialises it.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;

public class RTPPacketizerItem 
{
	private String className = null;
	
	public RTPPacketizerItem(String className)
	{
		this.className = className;
	}
	
	/**
	 * Returns null if loading or creating fails; if init throws, the error is logged but the
	 * created object is still returned.
	 */
	public IRTPPacketizer getInstance(IApplicationInstance appInstance,RTPSession rtpSession)
	{
		IRTPPacketizer packetizer = null;
		try
		{
			Class<?> packetizerClass = Class.forName(className);
			if(packetizerClass != null)
			{
				packetizer = (IRTPPacketizer)packetizerClass.newInstance();
				packetizer.init(appInstance,rtpSession);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerItem.class).error(Base64.insert("", 116 - 87) + e.toString());
		}
		
		return packetizer;
	}

}
