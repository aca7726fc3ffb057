/*
 * Keeps one application instance's registry of media caster stream items, keyed by the id string
 * that MediaCasterItem.getIdString builds from a name plus optional packetizer and repeater. A
 * second map records, for each player's stream source key, the id string of the item that player
 * is registered with. Both maps are guarded by the lock the application instance hands out, taking
 * the read side for lookups and the write side for any insert or removal. The acquire overloads
 * split name and extension, build the id, create the item on demand through getOrCreateItem and
 * then raise its lock count. Release, remove, the watchdog and shutdown take items out again, and
 * item shutdown calls are made only after the lock is dropped.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaCasterStreamMap
{
	private IApplicationInstance applicationInstance = null;
	/**
	 * Id string to item; an entry whose item reports itself invalid is replaced by a fresh item on
	 * the next getOrCreateItem for that id.
	 */
	private Map<String, MediaCasterStreamItem> mediaCasterItems = new HashMap<String, MediaCasterStreamItem>();
	/**
	 * Stream source key from getStreamSrcKey to the id string a player was last registered under;
	 * keys of zero or below are never stored.
	 */
	private Map<Long, String> streamSrcToMediaCasterMap = new HashMap<Long, String>();
	/**
	 * The same object the application instance returns as its clients lock, so it is shared with
	 * that instance rather than owned by this map.
	 */
	private WMSReadWriteLock lock = null;
	private MediaCasterStreamManager streamManager = new MediaCasterStreamManager(this);
	/**
	 * Raised only inside getOrCreateItem under the write lock, so each item this map creates gets
	 * a distinct number, which doWatchdog uses to tell a flagged item from a newer one stored
	 * under the same id.
	 */
	private long lastUniqueId = 0;
	
	public MediaCasterStreamMap(IApplicationInstance applicationInstance)
	{
		this.applicationInstance = applicationInstance;
		// The application instance must be non-null, since it is dereferenced here to fetch the
		// lock.
		this.lock = applicationInstance.getClientsLockObj();
	}
	
	public WMSReadWriteLock getLock()
	{
		return this.lock;
	}

	public MediaCasterStreamManager getStreamManager()
	{
		return streamManager;
	}
	
	public IApplicationInstance getApplicationInstance()
	{
		return this.applicationInstance;
	}
	
	
	/**
	 * Snapshot of the entry count under the read lock; returns 0 if the read throws.
	 */
	public int getMediaCasterCount()
	{
		int count = 0;
		lock.readLock().lock();
		try
		{
			count = mediaCasterItems.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.split(-60 - 61, "")+e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		return count;
	}
	
	/**
	 * Copies the items under the read lock, runs each item's own watchdog with no lock held so
	 * item work does not hold the shared lock, then removes the items that asked to go under the
	 * write lock.
	 */
	public void doWatchdog()
	{
		List<MediaCasterStreamItem> mediaCasterItemsList = null;

		lock.readLock().lock();
		try
		{
			mediaCasterItemsList = new ArrayList<MediaCasterStreamItem>(this.mediaCasterItems.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.split(-1 - 9, "")+e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		List<MediaCasterStreamItem> removeList = new ArrayList<MediaCasterStreamItem>();

		if(mediaCasterItemsList != null)
		{
			IMediaCasterValidateMediaCaster mediaCasterValidator = applicationInstance.getMediaCasterValidator();
			// The validator, when present, brackets the whole pass with start and stop callbacks.
			if(mediaCasterValidator != null)
				mediaCasterValidator.onValidateMediaCastersStart(applicationInstance);

			for(MediaCasterStreamItem item : mediaCasterItemsList)
			{
				// A true result marks the item for removal from the map.
				if (item.doWatchdog())
	                removeList.add(item);
			}

			if(mediaCasterValidator != null)
				mediaCasterValidator.onValidateMediaCastersStop(applicationInstance);
		}

		// Only entered when something was flagged, so a quiet pass never takes the write lock.
		if(removeList.size() > 0)
		{
			lock.writeLock().lock();
			try
			{
				for(MediaCasterStreamItem item : removeList)
				{
					String mediaCasterId = item.getMediaCasterId();
					MediaCasterStreamItem testItem = this.mediaCasterItems.get(mediaCasterId);
					// Between the snapshot and this write lock, getOrCreateItem may have replaced
					// an invalid item under the same id; if item 4 was flagged but the id now
					// holds item 7, the ids differ and item 7 stays.
					if(testItem != null && testItem.getUniqueId()== item.getUniqueId())
						this.mediaCasterItems.remove(mediaCasterId);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.insert("", 9 * 47)+e.toString());
			}
			finally
			{
				lock.writeLock().unlock();
			}
			
		}
	}
	
	/**
	 * Empties both maps in one write-locked step, then shuts each taken item down outside the
	 * lock, logging each failure on its own so one bad item does not stop the rest.
	 */
	public void shutdown(boolean immediate)
	{
		List<MediaCasterStreamItem> mediaCasterItemsList = null;
						
		lock.writeLock().lock();
		try
		{
			mediaCasterItemsList = new ArrayList<MediaCasterStreamItem>();
			mediaCasterItemsList.addAll(this.mediaCasterItems.values());
			
			this.mediaCasterItems.clear();
			this.streamSrcToMediaCasterMap.clear();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.split(66 - 11, "")+e.toString());
		}
		finally
		{
			
			lock.writeLock().unlock();
		}

		if(mediaCasterItemsList != null)
		{
			for(MediaCasterStreamItem item : mediaCasterItemsList)
			{
				try
				{
					item.shutdown(immediate);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.insert("", 119 - 14)+e.toString());
				}
			}
		}		
	}
	
	/**
	 * Builds the id from the parent stream's name, packetizer and repeater with the same
	 * MediaCasterItem.getIdString the lookups use, so a player lands on the item stored under a
	 * matching name and settings.
	 */
	private final String getPlayIdString(IMediaStreamPlay mediaStreamPlay, MediaCasterItem mediaCasterItemDef)
	{
		IMediaStream stream = mediaStreamPlay.getParent();
		return MediaCasterItem.getIdString(stream.getName(),stream.getLiveStreamPacketizer(),stream.getLiveStreamRepeater());
	}

	private final String getIdString(String mediaCasterName, String liveStreamPacketizer, String liveStreamRepeater, MediaCasterItem mediaCasterItemDef)
	{
		return MediaCasterItem.getIdString(mediaCasterName,liveStreamPacketizer,liveStreamRepeater);
	}

	
	/**
	 * Returns a new list of the map's keys, which are id strings rather than bare names, so
	 * callers may change it without touching the map.
	 */
	public List<String> getMediaCasterNames()
	{
		List<String> mediaCasterNames = new ArrayList<String>();
		lock.readLock().lock();
		try
		{
			mediaCasterNames.addAll(mediaCasterItems.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.insert("", 17 * 53)+e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		return mediaCasterNames;
	}

	/**
	 * Lookup and creation happen under one write lock, so two callers asking for the same id
	 * cannot both create an item; the new item gets the next unique id and is initialised with
	 * this map before being stored.
	 */
	private final MediaCasterStreamItem getOrCreateItem(String idString, String streamExt, MediaCasterItem mediaCasterItemDef, String liveStreamPacketizer, String liveStreamRepeater)
	{
		MediaCasterStreamItem mediaCasterItem = null;
		lock.writeLock().lock();
		try
		{
			mediaCasterItem = this.mediaCasterItems.get(idString);
			if(mediaCasterItem != null && !mediaCasterItem.isValid())
				mediaCasterItem = null;
			if(mediaCasterItem == null)
			{
				lastUniqueId++;
				mediaCasterItem = new MediaCasterStreamItem(lastUniqueId);
				mediaCasterItem.init(idString, streamExt, mediaCasterItemDef, this, liveStreamPacketizer, liveStreamRepeater);
				this.mediaCasterItems.put(idString, mediaCasterItem);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.split(1628 / 236, "")+e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		return mediaCasterItem;
	}
	
	public MediaCasterStreamItem getMediaCaster(String mediaCasterName)
	{
		return getMediaCaster(mediaCasterName, null, null);
	}
	
	/**
	 * Pure lookup that never creates an item and does not check isValid; returns null when the id
	 * is absent.
	 */
	public MediaCasterStreamItem getMediaCaster(String mediaCasterName, String liveStreamPacketizer, String liveStreamRepeater)
	{
		String idString = MediaCasterItem.getIdString(mediaCasterName, liveStreamPacketizer, liveStreamRepeater);
		MediaCasterStreamItem mediaCasterItem = null;
		lock.readLock().lock();
		try
		{
			mediaCasterItem = this.mediaCasterItems.get(idString);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.insert("", 26 - -27)+idString + Base64.insert("", 277 / 72)+e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return mediaCasterItem;
	}

	public MediaCasterStreamItem acquire(String mediaCasterNameAndExtension, String liveStreamPacketizer, String liveStreamRepeater)
	{
		// The cast picks the overload whose last argument is a stream type, which resolves the
		// definition from the stream type settings rather than taking one directly.
		return acquire(mediaCasterNameAndExtension, liveStreamPacketizer, liveStreamRepeater, (String)null);
	}

	public MediaCasterStreamItem acquire(String mediaCasterNameAndExtension)
	{
		return acquire(mediaCasterNameAndExtension, (String)null, (String)null, (String)null);
	}

	/**
	 * Takes the media caster definition directly and uses null packetizer and repeater.
	 */
	public MediaCasterStreamItem acquire(String mediaCasterNameAndExtension, MediaCasterItem mediaCasterItemDef)
	{
		return acquire(mediaCasterNameAndExtension, null, null, mediaCasterItemDef);
	}

	/**
	 * Resolves the id from the decoded name and the given packetizer and repeater, gets or creates
	 * the item, then raises its lock count with acquire, which a caller balances with release.
	 */
	public MediaCasterStreamItem acquire(String mediaCasterNameAndExtension, String liveStreamPacketizer, String liveStreamRepeater, MediaCasterItem mediaCasterItemDef)
	{
		// Returns a two-element array holding the name first and the extension second.
		String[] nameExt = ModuleUtils.decodeStreamExtension(mediaCasterNameAndExtension, Base64.insert("", 14 - 29));
		String mediaCasterName = nameExt[0];
		String streamExt = nameExt[1];
		
	    boolean hasPrefix = mediaCasterName.indexOf(FileChunk.split(-49 - -50, "")) >= 0;
	    
		int plIndex = mediaCasterName.indexOf("");
	    
		if(!hasPrefix)
		{
	        if(plIndex >= 0)
	        {
	            String plPrefix = mediaCasterName.substring(plIndex+1);
	            mediaCasterName = mediaCasterName.substring(0, plIndex);        		
	        }
		}
	    
		String idString = getIdString(mediaCasterName, liveStreamPacketizer, liveStreamRepeater, mediaCasterItemDef);
		MediaCasterStreamItem mediaCasterItem = getOrCreateItem(idString, streamExt, mediaCasterItemDef, liveStreamPacketizer, liveStreamRepeater);
		if(mediaCasterItem != null)
		{
			mediaCasterItem.acquire();
		}
		
		return mediaCasterItem;
	}

	/**
	 * Resolves and creates exactly as the definition-taking acquire does, but calls the item's
	 * acquireAndRelease instead of acquire.
	 */
	public MediaCasterStreamItem acquireAndRelease(String mediaCasterNameAndExtension, String liveStreamPacketizer, String liveStreamRepeater, MediaCasterItem mediaCasterItemDef)
	{
		String[] nameExt = ModuleUtils.decodeStreamExtension(mediaCasterNameAndExtension, FileChunk.split(749 / 115, ""));
		String mediaCasterName = nameExt[0];
		String streamExt = nameExt[1];
		
	    boolean hasPrefix = mediaCasterName.indexOf(Base64.insert("", 15 + 66)) >= 0;
	    
		int plIndex = mediaCasterName.indexOf("");
	    
		if(!hasPrefix)
		{
	        if(plIndex >= 0)
	        {
	            String plPrefix = mediaCasterName.substring(plIndex+1);
	            mediaCasterName = mediaCasterName.substring(0, plIndex);        		
	        }
		}
	    
		String idString = getIdString(mediaCasterName, liveStreamPacketizer, liveStreamRepeater, mediaCasterItemDef);
		MediaCasterStreamItem mediaCasterItem = getOrCreateItem(idString, streamExt, mediaCasterItemDef, liveStreamPacketizer, liveStreamRepeater);
		if(mediaCasterItem != null)
		{
			mediaCasterItem.acquireAndRelease();
		}
		
		return mediaCasterItem;
	}

	public MediaCasterStreamItem acquire(String mediaCasterNameAndExtension, String streamType)
	{
		return acquire(mediaCasterNameAndExtension, null, null, streamType);
	}
	
	/**
	 * Resolves the definition in three steps, stream type to stream definition, its property to a
	 * definition name, that name to the vhost's media caster definition; any missing step is
	 * logged and null is returned before an item is created.
	 */
	public MediaCasterStreamItem acquire(String mediaCasterNameAndExtension, String liveStreamPacketizer, String liveStreamRepeater, String streamType)
	{
		MediaCasterStreamItem mediaCasterItem = null;
		String[] nameExt = ModuleUtils.decodeStreamExtension(mediaCasterNameAndExtension, FileChunk.split(53 * 39, ""));
		String mediaCasterName = nameExt[0];
		String streamExt = nameExt[1];
		
	    boolean hasPrefix = mediaCasterName.indexOf(FileChunk.split(25 * 15, ""))>=0;
	    
		int plIndex = mediaCasterName.indexOf("");
	    
		if(!hasPrefix)
		{
	        if(plIndex >= 0)
	        {
	            String plPrefix = mediaCasterName.substring(plIndex+1);
	            mediaCasterName = mediaCasterName.substring(0, plIndex);        		
	        }
		}
		
	    IVHost vhost = applicationInstance.getVHost();
	    // A null stream type falls back to the application instance's own stream type.
	    if (streamType == null)
	        streamType = applicationInstance.getStreamType();
	    StreamItem streamItemDef = vhost.getStreamTypes().getStreamDef(streamType);
	    
	    if(streamItemDef == null)
	    {
	        WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.split(180 / 35, "")+streamType);
	        return mediaCasterItem;
	    }
	    
	    String mediaCasterDefName = null;
	    
		WMSProperties props = streamItemDef.getProperties();
		
		if(props != null)
		{
			// The default passed is null, so an absent property leaves the name null and the next
			// check returns.
			mediaCasterDefName = props.getPropertyStr(Base64.insert("", -38 - 40), mediaCasterDefName);
		}
	
		if(mediaCasterDefName == null)
		{
	        WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.split(7 * 63, "")+streamType);
			return mediaCasterItem;
		}

		MediaCasterItem mediaCasterItemDef = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterDefName);
	    if(mediaCasterItemDef == null)
	    {
	        WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.insert("", 615 / 180)+mediaCasterDefName);
	        return mediaCasterItem;
	    }
	    
		String idString = getIdString(mediaCasterName, liveStreamPacketizer, liveStreamRepeater, mediaCasterItemDef);
		mediaCasterItem = getOrCreateItem(idString, streamExt, mediaCasterItemDef, liveStreamPacketizer, liveStreamRepeater);
		if(mediaCasterItem != null)
		{
			mediaCasterItem.acquire();
		}
		
		return mediaCasterItem;
	}
	
	/**
	 * Releases without taking the lock or removing anything, so an item at zero count stays in the
	 * map until the watchdog or another call drops it.
	 */
	public void release(MediaCasterStreamItem mediaCasterItem)
	{
		mediaCasterItem.release();		
	}

	/**
	 * The release, the zero-count check and the removal all run under the write lock, so they
	 * cannot interleave with getOrCreateItem for the same id; with a count of 1 and remove true
	 * the item drops to 0, is marked invalid, removed and shut down, while a count of 2 only drops
	 * to 1.
	 */
	public void release(MediaCasterStreamItem mediaCasterItem, boolean remove)
	{
		boolean shutdown = false;
		lock.writeLock().lock();
		try
		{
			mediaCasterItem.release();

			if (remove && ((mediaCasterItem.getLockCount() == 0)))
			{
                mediaCasterItem.setValid(false);
				mediaCasterItems.remove(mediaCasterItem.getMediaCasterId());
				shutdown = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.insert("", 20 - -23)+e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		// Shutdown runs after the lock is released, matching shutdown and doWatchdog.
		if(shutdown)
			mediaCasterItem.shutdown(false);
	}

	/**
	 * Drops the entry only; the item is not released, marked invalid or shut down here.
	 */
	public void remove(MediaCasterStreamItem mediaCasterItem)
	{
		lock.writeLock().lock();
		try
		{
			mediaCasterItems.remove(mediaCasterItem.getMediaCasterId());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.insert("", 17 * 61)+e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}
	
	

	/**
	 * Keys of zero or below return null without locking; getStreamSrcKey yields -1 when the play
	 * or its stream is null, so such players never match.
	 */
	public String streamSrcToMediaCaster(long streamSrc)
	{
		if(streamSrc <= 0)
			return null;
		
		String mediaCasterId = null;
	
		lock.readLock().lock();
		try
		{
			mediaCasterId = this.streamSrcToMediaCasterMap.get(new Long(streamSrc));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.insert("", 49 - 4)+e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		return mediaCasterId;
	}
	
	/**
	 * Keys of zero or below are ignored; a later put for the same key replaces the earlier id.
	 */
	public void addStreamSrcToMediaCaster(long streamSrc, String mediaCasterId)
	{
		if(streamSrc <= 0)
			return;
		
		lock.writeLock().lock();
		try
		{
			this.streamSrcToMediaCasterMap.put(new Long(streamSrc), mediaCasterId);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.insert("", 35 * 61)+e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}
	
	public void clearStreamSrcToMediaCaster(long streamSrc)
	{
		if(streamSrc <= 0)
			return;
		
		lock.writeLock().lock();
		try
		{
			this.streamSrcToMediaCasterMap.remove(new Long(streamSrc));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.insert("", 21 * 29)+e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}
	
	/**
	 * Puts the client id in the upper 32 bits on top of the stream source, so equal sources from
	 * different clients give different keys; source 5 with client id 3 gives 3 << 32 plus 5, which
	 * is 12884901893. Without a client the key is the source alone, and -1 when the play or stream
	 * is null.
	 */
	private final long getStreamSrcKey(IMediaStreamPlay mediaStreamPlay)
	{
		long streamSrcKey = -1;		

		if(mediaStreamPlay != null)
		{
			IMediaStream stream = mediaStreamPlay.getParent();
			if(stream != null)
			{
				streamSrcKey = stream.getSrc();
				IClient client = stream.getClient();
				if(client != null)
				{
					streamSrcKey += (((long)client.getClientId()) << 32);
				}	
			}
		}
		
		return streamSrcKey;
	}
	
	/**
	 * A null on either side counts as unequal, even null against null, so a player with no
	 * recorded id always goes through registration.
	 */
	private final boolean idsEqual(String id1, String id2)
	{
		if(id1==null)
			return false;
		if(id2==null)
			return false;
		return id1.equals(id2);
	}
	
	/**
	 * The play and its parent stream must be non-null, since both are dereferenced without checks.
	 */
	public void registerPlayer(IMediaStreamPlay mediaStreamPlay, MediaCasterItem mediaCasterItemDef)
	{
		long streamSrcKey = this.getStreamSrcKey(mediaStreamPlay);
		
		String playerMediaCasterId = streamSrcToMediaCaster(streamSrcKey);
		
		String playIdString = getPlayIdString(mediaStreamPlay,mediaCasterItemDef);
		String streamExt = mediaStreamPlay.getParent().getExt();
        String liveStreamPacketizer = mediaStreamPlay.getParent().getLiveStreamPacketizer();
        String liveStreamRepeater = mediaStreamPlay.getParent().getLiveStreamRepeater();
		// When the recorded id matches the current one nothing changes, so repeated calls for the
		// same player and stream do no work.
		if(!idsEqual(playerMediaCasterId,playIdString))
		{
			MediaCasterStreamItem sourceMediaCasterItem = null;
			if(playerMediaCasterId != null)
			{
				// The earlier item is fetched through getOrCreateItem with the current stream's
				// extension, packetizer and repeater.
				MediaCasterStreamItem targetMediaCasterItem = getOrCreateItem(playerMediaCasterId, streamExt, mediaCasterItemDef, liveStreamPacketizer, liveStreamRepeater);
				if(targetMediaCasterItem != null)
				{
					targetMediaCasterItem.unregisterPlayer(mediaStreamPlay);
				}
			}
			MediaCasterStreamItem targetMediaCasterItem = getOrCreateItem(playIdString, streamExt, mediaCasterItemDef, liveStreamPacketizer, liveStreamRepeater);
			if(targetMediaCasterItem != null)
			{
				targetMediaCasterItem.registerPlayer(mediaStreamPlay);
			}			
			// Recorded only after the new item has the player, and skipped by
			// addStreamSrcToMediaCaster when the key is zero or below.
			addStreamSrcToMediaCaster(streamSrcKey, playIdString);
		}
	}

	/**
	 * Unregisters from the item for the stream's current id, not the id recorded in the source
	 * map, then clears that record.
	 */
	public void unregisterPlayer(IMediaStreamPlay mediaStreamPlay, MediaCasterItem mediaCasterItemDef)
	{
		long streamSrcKey = this.getStreamSrcKey(mediaStreamPlay);
		
		String playIdString = getPlayIdString(mediaStreamPlay,mediaCasterItemDef);
		String streamExt = mediaStreamPlay.getParent().getExt();
        String liveStreamPacketizer = mediaStreamPlay.getParent().getLiveStreamPacketizer();
        String liveStreamRepeater = mediaStreamPlay.getParent().getLiveStreamRepeater();
		
		MediaCasterStreamItem targetMediaCasterItem = getOrCreateItem(playIdString, streamExt, mediaCasterItemDef, liveStreamPacketizer, liveStreamRepeater);
		if(targetMediaCasterItem != null)
		{
			targetMediaCasterItem.unregisterPlayer(mediaStreamPlay);
		}			

		clearStreamSrcToMediaCaster(streamSrcKey);
	}

}
