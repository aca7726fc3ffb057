/*
 * Contract for one HTTP streaming protocol handler of a virtual host. It carries its definition
 * item, properties and id, and says which files it handles. It reports whether an application
 * instance serves live, repeater or DVR repeater streams. It resolves requested names into
 * HTTPStreamerStreamNameParts, keeps an IHTTPStreamerApplicationContext per instance, and answers
 * requests on an IoSession through service or serviceMsg.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.IoSession;

/**
 * An HTTP streamer of a virtual host: it serves the HTTP requests of its protocol.
 */
public interface IHTTPStreamerAdapter
{
	public WMSProperties getProperties();
	public void setProperties(WMSProperties properties);
	public HTTPStreamerItem getHTTPStreamerItem();
	public void setHTTPStreamerItem(HTTPStreamerItem httpStreamerItem);
	public IVHost getVHost();
	public void setVHost(IVHost vhost);
	public void init();
	public String getAdapterName();
	public String getID();
	public void setID(String ID);
	public boolean isDvrRepeater(IApplicationInstance appInstance);
	public boolean isLive(IApplicationInstance appInstance);
	public boolean isRepeater(IApplicationInstance appInstance);
	public boolean canHandle(String fileName);
	public int getIdleFrequency();
	public String getRepeaterName(IApplicationInstance appInstance, String originalStreamName);
	public String extractResolvedName(IApplicationInstance appInstance, String streamName);
	/**
	 * The second overload adds a loadOnDemand flag to this same lookup.
	 */
	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String applicationName, String applicationInstanceName, String context);
	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String applicationName, String applicationInstanceName, String context, boolean loadOnDemand);
	public void shutdownSession(IApplicationInstance appInstance, IHTTPStreamerSession httpSession);
	/**
	 * Returns the original name, extension, resolved name and repeater name for the given session
	 * and application instance.
	 */
	public HTTPStreamerStreamNameParts resolveStreamName(IHTTPStreamerSession httpSession, IApplicationInstance appInstance, boolean isPathInfoStreamManager, String streamName);
	public String getHTTPDate();
	public String getStreamDomainStr(IApplicationInstance appInstance, String pathInfo);
	public void setThreadContext(IApplicationInstance appInstance);
	public void service(IoSession session, RtmpRequestMessage req, RtmpResponseMessage resp);
	/**
	 * Unlike service, this takes the current time from the caller along with the session and the
	 * request and response messages.
	 */
	public void serviceMsg(long currentTime, IoSession session, RtmpRequestMessage req, RtmpResponseMessage resp);
}
