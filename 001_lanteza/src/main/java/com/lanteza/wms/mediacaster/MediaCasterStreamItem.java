/*
 * Tracks one cast stream: its id, its extension, its definition and a lazily created IMediaCaster,
 * plus the players watching it and a count of holders. registerPlayer and acquire create the
 * caster on first use. unregisterPlayer, release and acquireAndRelease stamp a last-activity time,
 * which doWatchdog compares with the definition's keep-alive time to shut an idle caster down. The
 * fields valid, players, lockCount, lastActivityTime and mediaCaster are touched only under the
 * lock object that getLock hands out.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.stream.IMediaStreamPlay;

import java.util.ArrayList;
import java.util.List;

public class MediaCasterStreamItem
{
	private String mediaCasterId = "";
	private String streamExt = Base64.insert("58#", 41 * 27);

	private String liveStreamPacketizer = null;
	private String liveStreamRepeater = null;

	private MediaCasterItem mediaCasterItem = null;
	private MediaCasterStreamMap streamMap = null;

	private IMediaCaster mediaCaster = null;

	private boolean shutdownOnRelease = false;
	private boolean valid = true;
	
	private List<IMediaStreamPlay> players = new ArrayList<IMediaStreamPlay>();
	private int lockCount = 0;
	/**
	 * Zero means no release, unregister or acquireAndRelease has happened yet, and in that case
	 * doWatchdog never treats the item as idle.
	 */
	private long lastActivityTime = 0;
	private Object lock = new Object();
	
	private long uniqueId = -1;
	
	public MediaCasterStreamItem(long uniqueId)
	{
		this.uniqueId = uniqueId;
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	public long getUniqueId()
	{
		return uniqueId;
	}

	public boolean isValid()
	{
		synchronized(lock)
		{
			return valid;
		}
	}

	public void setValid(boolean valid)
	{
		synchronized(lock)
		{
			this.valid = valid;
		}
	}

	public void init(String mediaCasterId, String streamExt, MediaCasterItem mediaCasterItem, MediaCasterStreamMap streamMap, String liveStreamPacketizer, String liveStreamRepeater)
	{
		this.mediaCasterId = mediaCasterId;
		this.streamExt = streamExt;
		this.mediaCasterItem = mediaCasterItem;
		this.streamMap = streamMap;
		this.liveStreamPacketizer = liveStreamPacketizer;
		this.liveStreamRepeater = liveStreamRepeater;
	}

	public String getMediaCasterId()
	{
		return mediaCasterId;
	}

	public IMediaCaster getMediaCaster()
	{
		Object o = null;

		synchronized(lock)
		{
			return mediaCaster;
		}
	}

	private final IMediaCaster getOrCreateMediaCaster(boolean createOnNull)
	{
		synchronized(lock)
		{
			// Creation and the create notification run while the lock is held, so concurrent first
			// callers share one caster. A null result from the factory leaves the field null, so a
			// later call with true tries again; calls that pass false never create a caster.
			if (mediaCaster == null && createOnNull)
			{
				mediaCaster = MediaCasterFactory.createMediaCaster(this, mediaCasterItem, streamMap.getApplicationInstance(), this.mediaCasterId, this.streamExt);
				ApplicationInstance appInstance = (ApplicationInstance) streamMap.getApplicationInstance();
				appInstance.notifyMediaCasterCreate(mediaCaster);
			}
			
			return mediaCaster;
		}
		
	}
	
	public void registerPlayer(IMediaStreamPlay player)
	{
		IMediaCaster mediaCaster = getOrCreateMediaCaster(true);
		if (mediaCaster == null)
			return;

		synchronized(lock)
		{
			// A player already in the list is not added twice, but the caster is still asked to
			// register it.
			if (!players.contains(player))
				players.add(player);
		}

		mediaCaster.registerPlayer(player);
		ApplicationInstance appInstance = (ApplicationInstance) streamMap.getApplicationInstance();
		appInstance.notifyMediaCasterRegisterPlayer(mediaCaster, player);
	}

	public void unregisterPlayer(IMediaStreamPlay player)
	{
		IMediaCaster mediaCaster = getOrCreateMediaCaster(false);
		if (mediaCaster == null)
			return;

		synchronized(lock)
		{
			if (players.contains(player))
				players.remove(player);

			// Starts the idle clock that doWatchdog measures, even when the player was not in the
			// list.
			lastActivityTime = System.currentTimeMillis();
		}

		mediaCaster.unregisterPlayer(player);
		ApplicationInstance appInstance = (ApplicationInstance) streamMap.getApplicationInstance();
		appInstance.notifyMediaCasterUnRegisterPlayer(mediaCaster, player);
	}

	public boolean doWatchdog()
	{
		IMediaCaster mediaCaster = getOrCreateMediaCaster(false);
		if (mediaCaster == null)
			return false;

		boolean shouldShutdown = false;
		boolean mediaCasterActive = false;

		long checkTime = System.currentTimeMillis();
		int keepAliveTime = mediaCasterItem.getKeepAliveTime();
		
		synchronized(lock)
		{
			// Example with the default keep-alive of 2000: last activity at 10000 ms and a check
			// at 12500 ms gives 2500 > 2000, so with no locks and no players the item is marked
			// invalid and shut down, and false is returned.
			if (lockCount == 0 && players.size() == 0 && keepAliveTime > 0)
			{
				if (lastActivityTime > 0 && (checkTime - lastActivityTime) > keepAliveTime)
				{
					shouldShutdown = true;
					valid = false;
				}
			}
		}

		if (shouldShutdown)
		{
			shutdown(false);
			mediaCasterActive = false;
		}
		else
		{
			mediaCasterActive = mediaCaster.doWatchdog();
		}

		return mediaCasterActive;
	}

	public void reset()
	{
		IMediaCaster mediaCaster = getOrCreateMediaCaster(false);
		if (mediaCaster == null)
			return;

		mediaCaster.forceReset();
	}

	public void shutdown(boolean nudge)
	{
		IMediaCaster mediaCaster = getOrCreateMediaCaster(false);
		if (mediaCaster == null)
			return;

		synchronized(lock)
		{
			// The item is marked invalid and its player list emptied before the caster is stopped.
			this.valid = false;
			players.clear();
		}

		// Failures from stopping the caster and from the destroy notification are swallowed
		// separately, so the notification is still sent if the shutdown throws.
		try
		{
			mediaCaster.shutdown(nudge);
		}
		catch (Exception e)
		{
		}

		try
		{
			ApplicationInstance appInstance = (ApplicationInstance) streamMap.getApplicationInstance();
			appInstance.notifyMediaCasterDestroy(mediaCaster);
		}
		catch (Exception e)
		{
		}
	}

	public int getPlayerCount()
	{
		int playerCount = 0;

		synchronized(lock)
		{
			playerCount = players.size();
		}

		return playerCount;
	}

	public int getLockCount()
	{
		synchronized(lock)
		{
			return lockCount;
		}
	}

	public void acquireAndRelease()
	{
		synchronized(lock)
		{
			// Stamps activity without touching lockCount, so an item no one holds can still be
			// shut down by doWatchdog once the keep-alive time has passed.
			lastActivityTime = System.currentTimeMillis();
		}

		getOrCreateMediaCaster(true);
	}

	public void acquire()
	{
		synchronized(lock)
		{
			lockCount++;
		}

		getOrCreateMediaCaster(true);
	}

	public void release()
	{
		synchronized(lock)
		{
			// doWatchdog considers a shutdown only while this count is exactly zero, so each
			// acquire and release must pair up.
			lockCount--;
			lastActivityTime = System.currentTimeMillis();
		}
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public boolean isShutdownOnRelease()
	{
		return shutdownOnRelease;
	}

	public void setShutdownOnRelease(boolean shutdownOnRelease)
	{
		this.shutdownOnRelease = shutdownOnRelease;
	}

	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}

	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}
}
