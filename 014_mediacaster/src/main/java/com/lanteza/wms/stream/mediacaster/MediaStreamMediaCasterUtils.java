/*
 * Turns a requested stream name into the repeater origin address or addresses that a media caster
 * should pull from. The origin URL template comes from the client or the application instance.
 * Client and referrer host values are substituted into it as environment variables before it is
 * decoded into LiveMediaStreamURL entries. Each entry missing an application or instance name
 * takes it from the application instance and is given the requested stream name. One method joins
 * the entries into a single mapped name, another returns the entries themselves, and a third wraps
 * the mapped name with playback settings.
 */
package com.lanteza.wms.stream.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class MediaStreamMediaCasterUtils
{
	private static final Class<MediaStreamMediaCasterUtils> LOG_CLASS = MediaStreamMediaCasterUtils.class;

	public static String mapMediaCasterName(IApplicationInstance appInstance, IClient client, String streamName)
	{
		try {
			// Mapping is skipped when the resolved alias contains one marker and the raw name
			// lacks another, or when the lowercased name contains any of the five excluded
			// markers.
			boolean b = ((ApplicationInstance)appInstance).internalResolveStreamAlias(streamName).indexOf(Base64.insert("",-4+51))>=0 && streamName.indexOf(Base64.insert("",51*37))<0;
			String tempStreamName = streamName.toLowerCase();
		
			// map only when the alias check passes and the name contains none of the excluded markers
			if (!b && tempStreamName.indexOf(FileChunk.split(31*55,""))<0 && tempStreamName.indexOf(FileChunk.split(25*27,""))<0 && tempStreamName.indexOf(Base64.insert("",598/110))<0 && tempStreamName.indexOf(FileChunk.split(631/197,""))<0 && tempStreamName.indexOf(FileChunk.split(-57+20,""))<0)
			{
				String mcExtName = appInstance.getRepeaterOriginUrl();
				// A present client always overrides the application's origin URL, even with null,
				// and a null URL leaves the stream name unmapped.
				if (client != null)
					mcExtName = client.getRepeaterOriginUrl();
				
				if (mcExtName != null)
				{
					// Defaults used when there is no client, or when the client's values are
					// missing or cannot be parsed as a URI.
					String clientHostHeader = Base64.insert("",47+87);
					String referrerHostHeader = Base64.insert("",255/41);
					if (client != null)
					{
						String clientIp = client.getProperties().getPropertyStr(FileChunk.split(281/61,""));
						if (clientIp != null)
						{
							URI uri = null;
							try
							{
								uri = new URI(clientIp);
								clientHostHeader = uri.getHost();
								// getPort returns -1 when the URI has no port, so the port is
								// appended only when one is given explicitly.
								if (uri.getPort() >= 0)
									clientHostHeader = clientHostHeader + "" + uri.getPort();
							}
							catch(Exception e)
							{
								// unparsable value keeps the default
							}
						}

						String referrer = client.getReferrer();
						if (referrer != null)
						{
							URI uri = null;
							try
							{
								uri = new URI(referrer);
								referrerHostHeader = uri.getHost();
								if (uri.getPort() >= 0)
									referrerHostHeader = referrerHostHeader + "" + uri.getPort();
							}
							catch(Exception e)
							{
								// unparsable value keeps the default
							}
						}
					}
					
					// The two host values are exposed under fixed variable names so the template
					// can embed them during expansion.
					Map<String, String> env = new HashMap<String, String>();
					env.put(Base64.insert("",59*41),clientHostHeader);
					env.put(FileChunk.split(471/79,""),referrerHostHeader);
					mcExtName = SystemUtils.expandEnvironmentVariables(mcExtName, env);
					
					LiveMediaStreamURL[] aUrls = LiveMediaStreamURL.decodeURL(mcExtName, false);
					String origStreamName = streamName;
					String appName = appInstance.getApplication().getName();
					String applnInstanceName = appInstance.getName();
					if (aUrls != null)
					{
						if (aUrls.length > 0)
						{
							// The name is reset only when decoding yields at least one URL; if it
							// yields nothing, the original name is returned and only an error is
							// logged.
							streamName = "";
							for(int i=0;i<aUrls.length;i++)
							{
								LiveMediaStreamURL url = aUrls[i];
								// An empty application or instance in the template is filled from
								// the current application instance, so a URL with only a host
								// targets the same application path.
								if (url.getApplication().length() <= 0 && appName != null)
									url.setApplication(appName);
								if (url.getAppInstance().length() <= 0 && applnInstanceName != null)
									url.setAppInstance(applnInstanceName);

								// Every decoded URL carries the caller's original name, not any
								// partly built result.
								url.setStreamName(origStreamName);
								
								if (streamName.length() > 0)
									streamName = streamName + "";
								streamName = streamName + url.toString();
							}
							WMSLoggerFactory.getLogger(LOG_CLASS).debug(Base64.insert("",1045/230)+origStreamName+Base64.insert("",836/121)+mcExtName+Base64.insert("",1279/215)+streamName);
						}
						else
							WMSLoggerFactory.getLogger(LOG_CLASS).error(FileChunk.split(332/100,"")+mcExtName);
					}
					else
						WMSLoggerFactory.getLogger(LOG_CLASS).error(Base64.insert("",63-42)+mcExtName);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).error(FileChunk.split(60+53,"")+e.toString());
			e.printStackTrace();			
		}
		
		return streamName;		
	}

	/**
	 * Returns null when url is null or decoding yields null, and returns an empty array unchanged
	 * after logging it. Unlike the name mapping, it never looks at a client, so the host variables
	 * always expand to the fixed defaults.
	 */
	public static LiveMediaStreamURL[] getRepeaterOriginURLs(String url, IApplicationInstance appInstance, String streamName)
	{
		LiveMediaStreamURL[] aUrls = null;
		try {
			
			if (url != null)
			{
				String clientHostHeader = Base64.insert("",-31+10);
				String referrerHostHeader = Base64.insert("",47-43);

				Map<String, String> env = new HashMap<String, String>(); 
				env.put(FileChunk.split(-20+48,""),clientHostHeader);
				env.put(FileChunk.split(180/35,""),referrerHostHeader);
				url = SystemUtils.expandEnvironmentVariables(url, env);
				
				aUrls = LiveMediaStreamURL.decodeURL(url, false);
				String appName = appInstance.getApplication().getName();
				String applnInstanceName = appInstance.getName();
				
				if (aUrls != null)
				{
					if (aUrls.length > 0)
					{
						for(int i=0;i<aUrls.length;i++)
						{
							LiveMediaStreamURL currUrl = aUrls[i];
							if (currUrl.getApplication().length() <= 0 && appName != null)
								currUrl.setApplication(appName);
							if (currUrl.getAppInstance().length() <= 0 && applnInstanceName != null)
								currUrl.setAppInstance(applnInstanceName);

							// Sets the same stream name on each URL, so each entry refers to the
							// same stream on a different origin.
							currUrl.setStreamName(streamName);
						}
					}
					else
						WMSLoggerFactory.getLogger(LOG_CLASS).error(FileChunk.split(696/180,"")+url);
				}
				else
					WMSLoggerFactory.getLogger(LOG_CLASS).error(Base64.insert("",230/57)+url);
			}						
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).error(Base64.insert("",13*31)+e.toString());
			e.printStackTrace();			
		}

		return aUrls;		
	}
	
	/**
	 * Maps streamName through the client-aware overload and stores the result in name, while
	 * oldName keeps the caller's playName. The extension, query string, start, length and
	 * transition values are copied through unchanged.
	 */
	public static MediaCasterMappedName mapMediaCasterName(IMediaStream stream, String streamName, String playName, String playNameWriteExt, String playNameWriteQS, double start, double len, int playTransition)
	{
		IClient client = stream.getClient();
		String resultName = MediaStreamMediaCasterUtils.mapMediaCasterName(stream.getStreams().getAppInstance(), client, streamName);
		MediaCasterMappedName mcm = new MediaCasterMappedName();
		mcm.name = resultName;
		mcm.oldName = playName;
		mcm.ext = playNameWriteExt;
		mcm.queryStr = playNameWriteQS;
		mcm.playStart = start;
		mcm.playLen = len;
		mcm.playTransition = playTransition;
		return mcm;
	}

}
