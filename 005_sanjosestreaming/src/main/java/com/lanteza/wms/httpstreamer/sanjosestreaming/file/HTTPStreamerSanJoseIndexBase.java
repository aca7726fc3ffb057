package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.ModuleUtils;

/**
 * What the San Jose indexes (stored file and live) share: the request they were made for (the
 * application, session, stream name and extension, and the played range) and name helpers.
 */
public abstract class HTTPStreamerSanJoseIndexBase implements IHTTPStreamerSanJoseIndex
{
	/**
	 * A bootstrap (abst) box already written into a manifest: its id there and its Base64 text.
	 */
	public static class ABSTCacheItem
	{
		public int index = 0;
		public String encoded = null;

		public ABSTCacheItem(int index, String encoded)
		{
			this.index = index;
			this.encoded = encoded;
		}
	}

	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
	protected IMediaStream stream = null;
	protected String pathStr = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected long playStart = 0;
	/**
	 * -1 means play to the end; only a positive duration cuts the range.
	 */
	protected long playDuration = -1;

	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String pathStr, String streamExt, String streamName, long playStart, long playDuration)
	{
		this.appContext = appContext;
		// appContext must not be null here.
		this.appInstance = appContext.getAppInstance();
		this.httpStreamerSession = httpSession;
		this.pathStr = pathStr;
		this.streamExt = streamExt;
		this.streamName = streamName;
		this.playStart = playStart;
		this.playDuration = playDuration;
	}

	/**
	 * Late setup before the index is read; a stored file's index needs none.
	 */
	public void init()
	{
	}

	public void open()
	{
	}

	public void close()
	{
	}

	public IHTTPStreamerApplicationContext getApplicationContext()
	{
		return appContext;
	}

	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	/**
	 * The stream name a client asks for, with the play alias resolved and the extension prefix
	 * and query string taken off.
	 */
	protected String adjustStreamName(String streamName)
	{
		// The cast requires the app instance to be an ApplicationInstance. A null result is
		// returned as it is, with nothing taken off.
		String streamNameNoAlias = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, httpStreamerSession);
		if (streamNameNoAlias != null)
		{
			String[] outputStreamNameAndExt = ModuleUtils.decodeStreamExtension(streamNameNoAlias, streamExt);
			streamNameNoAlias = outputStreamNameAndExt[0];
			// For example, "name.mp4?start=10" becomes "name.mp4".
			int queryIndex = streamNameNoAlias.indexOf('?');
			if (queryIndex >= 0)
				streamNameNoAlias = streamNameNoAlias.substring(0, queryIndex);
		}
		return streamNameNoAlias;
	}

	/**
	 * Text made safe to put in an XML attribute or element.
	 */
	protected String xmlCleanStr(String str)
	{
		if (str == null)
			return null;

		// Null in gives null out. The buffer starts at the input length and grows when escapes
		// make the text longer.
		StringBuffer sb = new StringBuffer(str.length());
		for (int i = 0; i < str.length(); i++)
		{
			char c = str.charAt(i);
			switch (c)
			{
				case '&':
					sb.append("&amp;");
					break;
				case '<':
					sb.append("&lt;");
					break;
				case '>':
					sb.append("&gt;");
					break;
				case '"':
					sb.append("&quot;");
					break;
				case '\'':
					sb.append("&apos;");
					break;
				default:
					sb.append(c);
			}
		}
		return sb.toString();
	}
}
