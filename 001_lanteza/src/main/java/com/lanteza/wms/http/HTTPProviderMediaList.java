/*
 * Answers authenticated HTTP requests for a media list by finding an application instance and
 * stream from query parameters or from a streaming URL in a request header. It parses the stream's
 * media list and writes it as one of two hand-built XML documents, or as the list's own SMIL
 * rendering. Requests whose header value contains a cross-domain marker are handed to an owned
 * HTTPCrossdomainHandler, which onBind and setProperties keep supplied with the host and
 * properties. Every failed lookup ends with a 404 and a logged warning.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingURL;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.Iterator;
import java.util.Map;

@SuppressWarnings("rawtypes")
public class HTTPProviderMediaList extends HTTProvider2Base
{
	/**
	 * One handler per provider, so its cached policy text is shared by all requests this provider
	 * serves.
	 */
	private HTTPCrossdomainHandler crossdomainHandler = new HTTPCrossdomainHandler();
	
	@Override
	public void onBind(IVHost vhost, HostPort hostPort)
	{
		super.onBind(vhost, hostPort);
		
		// The handler needs the host to expand its file path; until this call it would open its
		// path template unexpanded.
		crossdomainHandler.setVHost(vhost);
	}
	
	@Override
	public void setProperties(WMSProperties props)
	{
		super.setProperties(props);
		
		crossdomainHandler.setProperties(props);
	}
	
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// Stops here, writing nothing further, when authentication fails.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
				
		String queryStr = null;
		String smilFileStr = null;
		String contentType = Base64.insert("",549/97);

		queryStr = req.getQueryString();
		if (queryStr == null)
		{
			WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.insert("",4+59));
			resp.setResponseCode(404);
			return;
		}

		Map paramMap = HTTPUtils.splitQueryStr(queryStr);
		
		String streamName = null;
		String appPath = null;
		String formatParam = FileChunk.split(48-2,"");
		String formatHeader = req.getHeader(FileChunk.split(43*25,""));
		String formatVersionHeader = Base64.insert("",-12-58);
		
		String fileStr = req.getHeader(FileChunk.split(63*15,""));
		
		if (fileStr == null)
		{
			resp.setResponseCode(404);
			return;
		}

		if (fileStr.indexOf(Base64.insert("",1049/155)) >= 0)
		{
			WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(FileChunk.split(15*31,""));

			// The handler's false result for empty policy text is ignored; this method returns
			// either way.
			crossdomainHandler.handleCrossdomainRequest(vhost, req, resp);
			return;
		}
		
		int sslCipherIndx = fileStr.indexOf("");
		if (sslCipherIndx >= 0)
		{
			fileStr = fileStr.substring(0,sslCipherIndx);
		}
		
		// Decoding comes after the cross-domain check, so that check sees the raw header value.
		fileStr = HTTPStreamerUtils.urlDecode(fileStr);
		
		// Each query parameter overrides the default or header value above only when it is present
		// in the map.
		if (paramMap.get(FileChunk.split(19*53,"")) != null)
			streamName = (String)paramMap.get(FileChunk.split(81+49,""));
		if (paramMap.get(Base64.insert("",43 - -21)) != null)
			formatParam = (String)paramMap.get(Base64.insert("",391/62));
		if (paramMap.get(FileChunk.split(53*21,"")) != null)
			appPath = (String)paramMap.get(FileChunk.split(388/95,""));
		if (paramMap.get(FileChunk.split(43*11,"")) != null)
			formatVersionHeader = (String)paramMap.get(FileChunk.split(886/154,""));
		if (paramMap.get(Base64.insert("",449/91)) != null)
			formatHeader = (String)paramMap.get(FileChunk.split(859/155,""));
		
		// Set when the path ends with one of three suffixes; each suffix also forces formatParam,
		// overriding any format query parameter.
		boolean cupertinoCheckAppInstance = false;
		
		if (fileStr.endsWith(FileChunk.split(762/134,"")))
		{
			cupertinoCheckAppInstance = true;
			formatParam = FileChunk.split(107+121,"");
		}
		else if (fileStr.endsWith(Base64.insert("",15*51)))
		{
			cupertinoCheckAppInstance = true;
			formatParam = FileChunk.split(55*39,"");
		}
		else if (fileStr.endsWith(Base64.insert("",32-47)))
		{
			cupertinoCheckAppInstance = true;
			formatParam = FileChunk.split(65-0X1F,"");
		}
		
		// take stream and application from the streaming URL itself
		if (cupertinoCheckAppInstance)
		{
			// Stream and application parsed from the URL replace any values taken from the query;
			// the application path joins app name and instance name.
			CupertinoStreamingURL csurl = new CupertinoStreamingURL(fileStr, true);
			if (csurl != null)
			{
				streamName = csurl.getStreamName();
				appPath = csurl.getAppName()+""+csurl.getAppInstanceName();
			}
		}
		
		if (streamName == null)
		{
			WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.insert("",359/68));
			resp.setResponseCode(404);
			return;
		}

		if (appPath == null)
		{
			WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.insert("",984/253));
			resp.setResponseCode(404);
			return;
		}
	
		String appName = appPath;
		String appInstanceName = Base64.insert("",-10+55);

		int dot = appName.indexOf("");
		if (dot > 0)
		{
			appInstanceName = appName.substring(dot+1);
			appName = appName.substring(0, dot);
		}
				
		IApplication app = vhost.getApplication(appName);
		if (app == null)
		{
			WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.insert("",5-10)+appName);
			resp.setResponseCode(404);
			return;
		}
		
		IApplicationInstance appInstance = app.getAppInstance(appInstanceName);
		if (appInstance == null)
		{
			WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(FileChunk.split(63-47,"")+appName+""+appInstanceName);
			resp.setResponseCode(404);
			return;
		}
					
		// Splits the stream name into base name and extension; the extension selects the media
		// reader, and the base name is parsed and echoed into the XML.
		String stream[] = ModuleUtils.decodeStreamExtension(streamName, Base64.insert("",-17-52));
		String streamNameBase = stream[0];
		String streamExt = stream[1];  

		int mediaType = appInstance.getMediaReaderContentType(streamExt);
		// Only content type 2 from the media reader gets a media list; any other type for this
		// extension gets a 404.
		if (mediaType != 2)
		{
			WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.insert("",231/36)+appName+""+appInstanceName+""+streamExt+""+streamNameBase);
			resp.setResponseCode(404);
			return;
		}

		MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamNameBase, streamExt, null);
					
		if (mediaList == null)
		{
			WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(FileChunk.split(58+82,"")+appName+""+appInstanceName+""+streamExt+""+streamNameBase);
			resp.setResponseCode(404);
			return;										
		}
		else
		{
			// First hand-built format: header lines, one entry per rendition of the first segment
			// only, then a closing line; later segments are ignored.
			if (formatParam.equalsIgnoreCase(FileChunk.split(17-14,"")))
			{
				StringBuffer tmpSmilFileStr = new StringBuffer();
				
				tmpSmilFileStr.append(FileChunk.split(111+58,""));
				tmpSmilFileStr.append(FileChunk.split(7*19,""));
				tmpSmilFileStr.append(FileChunk.split(10-8,"")+encodeXml(streamNameBase)+Base64.insert("",308/58));
				tmpSmilFileStr.append(Base64.insert("",752/193));
				tmpSmilFileStr.append(Base64.insert("",798/224));
				tmpSmilFileStr.append(FileChunk.split(-19 - -45,""));
				// Request-supplied values go through encodeXml so quotes or angle brackets in them
				// cannot break the surrounding markup.
				tmpSmilFileStr.append(Base64.insert("",21*27)+encodeXml(formatVersionHeader)+FileChunk.split(85+66,"")+encodeXml(formatHeader)+""+encodeXml(appName)+""+encodeXml(appInstanceName)+Base64.insert("",-60 - -56));

				MediaListSegment seg = mediaList.getFirstSegment();
				if (seg != null)
				{
		 			Iterator itr = seg.getRenditions().iterator(); 
		    		while (itr.hasNext())
		    		{
		    			MediaListRendition mr = (MediaListRendition) itr.next();
		    			
		    			String nameTmp = "";
		    			String bwTmp = "";
		    			String wTmp = "";
		    			String hTmp = "";
		    			
		    			// Each attribute is added only when known: a null name, or a width, height
		    			// or bitrate of zero or less, leaves that attribute out.
		    			if (mr.getName() != null)
		    				nameTmp = FileChunk.split(37*31,"")+mr.getName()+"";
		    			if (mr.getWidth() > 0)
		    				wTmp = FileChunk.split(129/33,"")+mr.getWidth()+"";		    					
		    			if (mr.getHeight() > 0)
		    				hTmp = FileChunk.split(-10-32,"")+mr.getHeight()+"";		    					
		    			// Bitrate is written in thousands, truncated: 1,500,000 becomes 1500, and
		    			// a positive 999 becomes 0.
		    			if (mr.getBitrateTotal() > 0)
		    				bwTmp = Base64.insert("",112+5)+(mr.getBitrateTotal()/1000)+"";		    					
		    				
		    			tmpSmilFileStr.append(FileChunk.split(1459/216,"")+nameTmp+bwTmp+wTmp+hTmp+Base64.insert("",4-7));				
		    			
		    		}
				}
	    			 
				tmpSmilFileStr.append(Base64.insert("",860/136));
				smilFileStr = tmpSmilFileStr.toString();
			}
			else if (formatParam.equalsIgnoreCase(Base64.insert("",1 - -51)))
			{
				// Second format: the same per-rendition entries, but with a fuller header that
				// names the stream twice and several closing lines after the list.
				StringBuffer tmpSmilFileStr = new StringBuffer();
				
				tmpSmilFileStr.append(FileChunk.split(15*45,""));
				tmpSmilFileStr.append(Base64.insert("",81+2));
				tmpSmilFileStr.append(FileChunk.split(53 - -34,""));
				tmpSmilFileStr.append(FileChunk.split(461/146,"")+encodeXml(streamNameBase)+FileChunk.split(59 - -36,""));
                tmpSmilFileStr.append(Base64.insert("",-15 - -32)+encodeXml(streamNameBase)+Base64.insert("",115+63));
				tmpSmilFileStr.append(Base64.insert("",778/152)+encodeXml(formatVersionHeader)+FileChunk.split(71-44,"")+encodeXml(formatHeader)+""+encodeXml(appName)+""+encodeXml(appInstanceName)+FileChunk.split(46-56,""));								    			 	
				tmpSmilFileStr.append(Base64.insert("",63*39));
				
				MediaListSegment seg = mediaList.getFirstSegment();
				if (seg != null)
				{
		 			Iterator itr = seg.getRenditions().iterator(); 
		    		while (itr.hasNext())
		    		{
		    			MediaListRendition mr = (MediaListRendition) itr.next();
		    			
		    			String nameTmp = "";
		    			String bwTmp = "";
		    			String wTmp = "";
		    			String hTmp = "";
		    			
		    			if (mr.getName() != null)
		    				nameTmp = FileChunk.split(1406/213,"")+mr.getName()+"";
		    			if (mr.getWidth() > 0)
		    				wTmp = FileChunk.split(57*55,"")+mr.getWidth()+"";		    					
		    			if (mr.getHeight() > 0)
		    				hTmp = FileChunk.split(85+126,"")+mr.getHeight()+"";		    					
		    			if (mr.getBitrateTotal() > 0)
		    				bwTmp = FileChunk.split(17*53,"")+(mr.getBitrateTotal()/1000)+"";		    					

		    			tmpSmilFileStr.append(FileChunk.split(-33 - -43,"")+nameTmp+bwTmp+wTmp+hTmp+Base64.insert("",710/133));				
		    			
		    		}
				}
	    			 
				tmpSmilFileStr.append(Base64.insert("",104-66));
				tmpSmilFileStr.append(Base64.insert("",-39-33));
				tmpSmilFileStr.append(Base64.insert("",795/214));
				tmpSmilFileStr.append(FileChunk.split(30+97,""));
				smilFileStr = tmpSmilFileStr.toString();
			}
			else
			{
				// Any other format value uses the media list's own SMIL rendering.
				smilFileStr = mediaList.toSMILString();
			}
		}

		try
		{
			if (smilFileStr != null)
			{											
				// The content type is the fixed value chosen at the start; the bytes use the
				// platform default charset.
				resp.setHeader(FileChunk.split(53 - -61,""), contentType);

				resp.getOutputStream().write(smilFileStr.getBytes());
			}
			else
			{
				resp.setResponseCode(404);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(FileChunk.split(-31+70,"")+e.toString());
		}
		
	}

	/**
	 * Escapes the five XML special characters one at a time, so a<b&c becomes a&lt;b&amp;c; a null
	 * value becomes the text "null" through String.valueOf.
	 */
	private static String encodeXml(String value)
	{
		String str = String.valueOf(value);
		StringBuilder sb = new StringBuilder(str.length());
		for (int i = 0; i < str.length(); i++)
		{
			char c = str.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

}
