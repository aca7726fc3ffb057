/*
 * Abstract base for a media caster attached to an application instance. It tracks the network
 * sessions opened for it in a list whose last entry counts as the current one. It also keeps a
 * running flag whose changes are reported to the ApplicationInstance as stream start and stop, and
 * it records connect and timeout timestamps that getReconnectDelay and the timeout accessors work
 * on. init should run first, because it sets the definition, application instance and properties
 * that getIdleTimeout, setStream and the validator hooks rely on. Access to the session list is
 * serialized on lock, and the running flag on streamIsRunningLock.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.IoSession;

public abstract class MediaCaster implements IMediaCaster {
	
	/**
	 * Static, so it switches session debug logging for every caster at once.
	 */
	public static boolean debugLog = false;
	
	protected IApplicationInstance appInstance = null;
	protected String mediaCasterId = FileChunk.split(10 - -17, "");
	protected IMediaStream stream = null;
	protected String streamExt = Base64.insert("", 23 * 61);

	protected MediaCasterItem mediaCasterDef = null;
	protected MediaCasterStreamItem mediaCasterStreamItem = null;

	protected WMSProperties properties = new WMSProperties();

	/**
	 * A timestamp of -1 means the event has not happened yet; getReconnectDelay returns 0 while
	 * connectLastAttempt is -1.
	 */
	protected long connectLastAttempt = -1;
	protected long connectLastSuccess = -1;
	protected long connectLastForceReset = -1;

	protected int streamTimeout = 0;
	protected long streamMissingTime = -1;
	protected long streamLastSeq = -1;
	protected int streamTimeoutReason = 0;

	protected long streamTimeoutLastTime = -1;
	protected long streamTimeoutLastReset = -1;
	
	protected boolean streamIsRunning = false;
	protected Object streamIsRunningLock = new Object();
	/**
	 * Sessions are kept in the order they were added, and the last one is treated as current by
	 * isCurrentSession and getLastSession. The list is guarded by lock.
	 */
	protected List<IoSession> sessions = new ArrayList<IoSession>();
	protected Object lock = new Object();

	/**
	 * In milliseconds, since getReconnectDelay compares it with differences of currentTimeMillis
	 * values; init passes it as the default when reading its property.
	 */
	protected int reconnectWaitTime = 3000;

	protected int mediaCasterType = 0;


	/**
	 * Returns both missing-stream markers to -1 under lock.
	 */
	public void resetStreamTimeout() {
		synchronized(lock) {
			streamMissingTime = -1;
			streamLastSeq = -1;
		}
	}
	
	/**
	 * Builds the index, a separator string and the hash code for each session. The logging in add,
	 * remove and isCurrentSession calls it while already holding lock, which works because Java
	 * monitors are reentrant.
	 */
	public String getSessionListDebug() {
		String out = "";
		synchronized(lock) {
			int index = 0;
			for(IoSession ioSession : sessions) {
				out += ""+index+Base64.insert("", 62 + 119)+ioSession.hashCode()+" ";
				index++;
			}
		}
		return out+"";
	}
	
	
	/**
	 * Compares by reference against the most recently added session; with an empty list the result
	 * is false.
	 */
	public boolean isCurrentSession(IoSession ioSession) {
		boolean isCurrentSession = false;
		
		synchronized(lock) {
			if(sessions.size() > 0) {
				isCurrentSession = (sessions.get(sessions.size()-1) == ioSession);
				if(debugLog) {
					WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(FileChunk.split(16 - 8, "")+ioSession.hashCode()+""+getSessionListDebug());
				}
			}
		}
		
		return isCurrentSession;
	}

	public IoSession getLastSession() {
		IoSession lastSession = null;
		
		synchronized(lock) {
			if(sessions.size() > 0) {
				lastSession = sessions.get(sessions.size()-1);
			}
		}
		
		return lastSession;
	}

	/**
	 * Appends, so the new session becomes current; adding the same session twice keeps two
	 * entries.
	 */
	public void addSession(IoSession ioSession) {
		synchronized(lock) {
			sessions.add(ioSession);
			if(debugLog) {
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(FileChunk.split(17 * 43, "")+ioSession.hashCode()+""+getSessionListDebug());
			}
		}
	}

	/**
	 * Removes only the first matching entry; if the current session is removed, the one added
	 * before it becomes current.
	 */
	public void removeSession(IoSession ioSession) {
		synchronized(lock) {
			sessions.remove(ioSession);
			if(debugLog) {
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(FileChunk.split(-36 - -3, "")+ioSession.hashCode()+""+getSessionListDebug());
			}
		}
	}


	/**
	 * Properties are copied first from the caster definition and then from the application
	 * instance's caster properties into this caster's own WMSProperties, and reconnectWaitTime is
	 * then read from them with its existing value as the default. mcDef and appInstance must be
	 * non-null.
	 */
	public void init(MediaCasterStreamItem mcStreamItem, MediaCasterItem mcDef, IApplicationInstance appInstance, String mediaCasterId, String streamExt) {
		this.mediaCasterStreamItem = mcStreamItem;
		this.mediaCasterDef = mcDef;
		this.mediaCasterId = mediaCasterId;
		this.appInstance = appInstance;
		this.streamExt = streamExt;

		WMSProperties.cloneProperties(mcDef.getProperties(), this.properties);
		WMSProperties.cloneProperties(appInstance.getMediaCasterProperties(), this.properties);

		this.reconnectWaitTime = this.properties.getPropertyInt(FileChunk.split(49 + 9, ""), this.reconnectWaitTime);
		
	}
	
	/**
	 * Only a real change of state produces a notification: the flag is compared and set under
	 * streamIsRunningLock, and the start or stop callback runs after the lock is released. That
	 * callback needs appInstance to be an ApplicationInstance.
	 */
	protected void setStreamRunning(boolean streamRunning) {
		boolean notify = false;
		
		synchronized(streamIsRunningLock) {
			if(streamIsRunning != streamRunning) {
				streamIsRunning = streamRunning;
				notify = true;
			}
		}
		
		if(notify && appInstance != null) {
			if(streamRunning)
				((ApplicationInstance)appInstance).notifyMediaCasterStreamStart(this);
			else
				((ApplicationInstance)appInstance).notifyMediaCasterStreamStop(this);
		}
			
	}
	

	public IVHost getVHost() {
		if (appInstance != null)
			return appInstance.getVHost();
		return null;
	}

	public String getMediaCasterId() {
		return mediaCasterId;
	}

	public void setMediaCasterId(String mediaCasterId) {
		this.mediaCasterId = mediaCasterId;
	}

	public IMediaStream getStream() {
		return stream;
	}

	/**
	 * Also notifies the application instance, so appInstance must already be set and must be an
	 * ApplicationInstance.
	 */
	public void setStream(IMediaStream stream) {
		this.stream = stream;
		((ApplicationInstance)appInstance).notifyMediaCasterSetSourceStream(this,stream);
	}

	public IApplicationInstance getAppInstance() {
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance) {
		this.appInstance = appInstance;
	}

	public MediaCasterItem getMediaCasterDef() {
		return mediaCasterDef;
	}

	public void setMediaCasterDef(MediaCasterItem mediaCasterDef) {
		this.mediaCasterDef = mediaCasterDef;
	}

	/**
	 * Reads the definition's connection timeout, so mediaCasterDef must be set, normally by init.
	 */
	public int getIdleTimeout() {
		return this.mediaCasterDef.getConnectionTimeout();
	}

	public MediaCasterStreamItem getMediaCasterStreamItem() {
		return mediaCasterStreamItem;
	}

	/**
	 * The base version only logs a warning; subclasses can override it.
	 */
	public void forceReset() {
		WMSLoggerFactory.getLogger(MediaCaster.class).warn(FileChunk.split(-42 - 30, ""));
	}

	/**
	 * Returns false in the base class.
	 */
	public boolean doWatchdog() {
		return false;
	}

	public WMSProperties getProperties() { 
		return this.properties; 
	}

	public String getStreamExt() {
		return streamExt;
	}

	public void setStreamExt(String streamExt) {
		this.streamExt = streamExt;
	}

	public int getStreamTimeout() {
		return streamTimeout;
	}

	public void setStreamTimeout(int streamTimeout) {
		this.streamTimeout = streamTimeout;
	}

	public long getStreamMissingTime() {
		return streamMissingTime;
	}

	public void setStreamMissingTime(long streamMissingTime) {
		this.streamMissingTime = streamMissingTime;
	}

	public long getStreamLastSeq() {
		return streamLastSeq;
	}

	public void setStreamLastSeq(long streamLastSeq) {
		this.streamLastSeq = streamLastSeq;
	}

	public int getStreamTimeoutReason() {
		return streamTimeoutReason;
	}

	public void setStreamTimeoutReason(int streamTimeoutReason) {
		this.streamTimeoutReason = streamTimeoutReason;
	}

	public long getStreamTimeoutLastTime() {
		return streamTimeoutLastTime;
	}

	public void setStreamTimeoutLastTime(long streamTimeoutLastTime) {
		this.streamTimeoutLastTime = streamTimeoutLastTime;
	}

	public long getStreamTimeoutLastReset() {
		return streamTimeoutLastReset;
	}

	public void setStreamTimeoutLastReset(long streamTimeoutLastReset) {
		this.streamTimeoutLastReset = streamTimeoutLastReset;
	}

	public boolean isSession() {
		boolean isSession = false;
		
		synchronized(lock) {
			isSession = (sessions.size() > 0);
		}
		
		return isSession;
	}

	
	public boolean isStream() {
		return (stream != null);
	}

	public long getConnectLastAttempt() {
		return connectLastAttempt;
	}

	public void setConnectLastAttempt(long connectLastAttempt) {
		this.connectLastAttempt = connectLastAttempt;
	}

	public long getConnectLastSuccess() {
		return connectLastSuccess;
	}

	public void setConnectLastSuccess(long connectLastSuccess) {
		this.connectLastSuccess = connectLastSuccess;
	}

	public long getConnectLastForceReset() {
		return connectLastForceReset;
	}

	public void setConnectLastForceReset(long connectLastForceReset) {
		this.connectLastForceReset = connectLastForceReset;
	}

	public boolean isStreamIsRunning() {
		return streamIsRunning;
	}

	/**
	 * Sets the flag directly, without the lock and without the start and stop notifications that
	 * setStreamRunning sends.
	 */
	public void setStreamIsRunning(boolean streamIsRunning) {
		this.streamIsRunning = streamIsRunning;
	}

	public Object getStreamIsRunningLock() {
		return streamIsRunningLock;
	}

	public int getReconnectWaitTime() {
		return reconnectWaitTime;
	}

	
	
	public void setReconnectWaitTime(int reconnectWaitTime) {
		this.reconnectWaitTime = reconnectWaitTime;
	}

	/**
	 * Returns the milliseconds to wait before the next connect attempt. With reconnectWaitTime
	 * 3000, a last attempt at 10000 and now at 11000 give a delta of 1000 and a delay of 2000. A
	 * delta of 3000 or more, a delta of zero or less, or no attempt yet all give 0.
	 */
	protected int getReconnectDelay(long currentTimeMillis) {
		int delay = 0;
		
		if(connectLastAttempt >= 0) {
			long delta = currentTimeMillis-connectLastAttempt;
			if(delta > 0 && delta < this.reconnectWaitTime) {
				delay = (int)(this.reconnectWaitTime-delta);
			}
		}
		
		return delay;
	}
	
	public int getMediaCasterType() {
		return mediaCasterType;
	}

	public void setMediaCasterType(int mediaCasterType) {
		this.mediaCasterType = mediaCasterType;
	}

	
	/**
	 * Defaults to true when there is no application instance or no validator; otherwise the
	 * validator decides.
	 */
	protected boolean validateMediaCaster() {
		boolean validMediaCaster = true;
		
		if(appInstance != null) {
			IMediaCasterValidateMediaCaster mediaCasterValidator = appInstance.getMediaCasterValidator();
			if(mediaCasterValidator != null) {
				validMediaCaster = mediaCasterValidator.onValidateMediaCaster(appInstance, this);
			}
		}
		
		return validMediaCaster;
	}

	/**
	 * Works like validateMediaCaster, but asks the validator whether the caster may be reset.
	 */
	protected boolean resetMediaCaster() {
		boolean resetMediaCaster = true;
		
		if(appInstance != null) {
			IMediaCasterValidateMediaCaster mediaCasterValidator = appInstance.getMediaCasterValidator();
			if(mediaCasterValidator != null) {
				resetMediaCaster = mediaCasterValidator.onResetMediaCaster(appInstance, this);
			}
		}
		
		return resetMediaCaster;
	}
	
}
