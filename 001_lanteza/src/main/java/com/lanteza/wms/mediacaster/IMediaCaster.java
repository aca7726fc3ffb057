/*
 * Declares a media caster. init sets it up with a stream item, a definition, an application
 * instance, an id and a stream extension. Players register and unregister with it, and it is told
 * when network sessions open and close. It exposes its vhost, its stream and its properties, and
 * it can be shut down, force reset or checked through the watchdog call.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.IoSession;

public interface IMediaCaster
{
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String mediaCasterId, String streamExt);
	/**
	 * The boolean chooses between an immediate shutdown and a normal one.
	 */
	public void shutdown(boolean immediate);
	public void forceReset();
	public boolean doWatchdog();
	public void registerPlayer(IMediaStreamPlay player);
	public void unregisterPlayer(IMediaStreamPlay player);
	public void sessionOpened(IoSession session);
	public void sessionClosed(IoSession session);
	public IVHost getVHost();
	public IApplicationInstance getAppInstance();
	public String getMediaCasterId();
	public int getMediaCasterType();
	public MediaCasterItem getMediaCasterDef();
	public MediaCasterStreamItem getMediaCasterStreamItem();
	public IMediaStream getStream();
	public void setStream(IMediaStream stream);
	public String getStreamExt();
	public int getIdleTimeout();
	public WMSProperties getProperties();
}
