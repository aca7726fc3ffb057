/*
 * Acquires media caster stream items for a set of repeater stream names on behalf of an HTTP
 * streamer session, and releases them again. Both operations synchronize on the repeaterStreams
 * field. Acquiring runs at most once per instance because of the locked flag. The media caster
 * name comes from the stream type definition, with application stream properties able to override
 * it. The acquisitions and releases run under the write lock of the application's media caster
 * stream map, and logging happens after that lock is dropped. Unlocking leaves the flag set and
 * the item list intact, so a later lock call on the same instance does nothing.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides a utility class for locking media caster streams from an HTTP streamer session.
 */
public class HTTPStreamerMediaCasterStreamLock
{
	/**
	 * Monitor object guarding locking and unlocking of the repeater streams.
	 */
	protected List<String> repeaterStreams = new ArrayList<String>();
	
	/**
	 * The list of locked media caster streams.
	 */
	protected List<MediaCasterStreamItem> repeaterStreamItems = new ArrayList<MediaCasterStreamItem>();
	
	/**
	 * Whether the streams are locked or not.
	 */
	protected boolean repeaterStreamsLocked = false;
	
	/**
	 * Wraps the single name in a one-element list and passes the other arguments on in the same
	 * positions.
	 */
	public void lockRepeaterStreams(String repeaterStream, IApplicationInstance appInstance, String streamName, String streamTypeStr, String httpProviderStr)
	{
		// This local list shadows the field of the same name; the monitor used by the list
		// overload is still the field.
		List<String> repeaterStreams = new ArrayList<String>();
		repeaterStreams.add(repeaterStream);
		this.lockRepeaterStreams(repeaterStreams, appInstance, streamName, streamTypeStr, httpProviderStr);
	}
	
	/**
	 * Acquires the media caster streams for the given stream names, once per instance.
	 * 
	 * @param repeaterStreams the stream names to be locked
	 * @param appInstance the application instance object
	 * @param streamName the stream name for the repeater locks
	 * @param providerStr the provider string passed to the repeater locks
	 * @param streamTypeStr the stream type
	 */
	public void lockRepeaterStreams(List<String> repeaterStreams, IApplicationInstance appInstance, String streamName, String providerStr, String streamTypeStr)
	{
		synchronized (this.repeaterStreams)
		{
			if (!repeaterStreamsLocked)
			{
				// The flag is set before any work, so a missing media caster definition or a
				// failed acquire still blocks later attempts on this instance.
				repeaterStreamsLocked = true;
				
				IVHost vhost = appInstance.getVHost();
				StreamItem sourceStreamDef = vhost.getStreamTypes().getStreamDef(streamTypeStr);
				
				String defaultMediaCasterDef = FileChunk.split(25 * 17, "");
				// Same resolution order as the application context: a property on the stream type
				// definition with a built-in default, then an override from the application's
				// stream properties.
				String repeaterMediaCasterStr = sourceStreamDef.getProperties().getPropertyStr(Base64.insert("", 912 / 234), defaultMediaCasterDef);
				repeaterMediaCasterStr = appInstance.getStreamProperties().getPropertyStr(Base64.insert("", 61 + 103), repeaterMediaCasterStr);
				MediaCasterStreamMap repeaterMediaCasterStreams = appInstance.getMediaCasterStreams();
	
				MediaCasterItem repeaterMediaCaster = vhost.getMediaCasterList().getMediaCasterDef(repeaterMediaCasterStr);
				// With no matching definition, a warning is logged and nothing is acquired.
				if (repeaterMediaCaster == null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).warn(FileChunk.split(33 * 49, "") + repeaterMediaCasterStr);
				}
				else
				{
	
					WMSReadWriteLock rwl = repeaterMediaCasterStreams.getLock();
					// Held across all acquires so the shared media caster stream map does not
					// change during them. It is released in finally even when an acquire throws.
					rwl.writeLock().lock();
					try
					{
						for(String repeaterStream : repeaterStreams)
						{
							// Each name is mapped before it is acquired. Null results are not
							// recorded, so only real items are released later.
							MediaCasterStreamItem repeaterStreamItem = repeaterMediaCasterStreams.acquire(MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, repeaterStream), streamName, providerStr, repeaterMediaCaster);
							if (repeaterStreamItem!=null)
								this.repeaterStreamItems.add(repeaterStreamItem);
						}
					}
					catch(Exception e)
					{
						// An exception ends the loop. Items already acquired stay in the list and
						// are released by unlock.
						WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.insert("", 63 - -31) + e.toString());
					}
					finally
					{
						rwl.writeLock().unlock();
					}								
				
					// Logged outside the write lock, one line per requested name, whether or not
					// its acquire returned an item.
					for(String repeaterStream : repeaterStreams)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(Base64.insert("", 110 - 66) + streamName + "" + providerStr + "" + repeaterMediaCasterStr + Base64.insert("", 60 + 109) + repeaterStream);
					}
				}
			}
		}
	}

	/**
	 * Does anything only when a lock happened, items were acquired, and an application instance is
	 * given. Each item is released under the media caster map's write lock.
	 */
	public void unlockRepeaterStreams(IApplicationInstance appInstance)
	{
		synchronized (repeaterStreams)
		{
			if (repeaterStreamsLocked)
			{
				if (repeaterStreamItems.size() > 0 && appInstance != null)
				{
					List<String> streamNames = new ArrayList<String>();

					WMSReadWriteLock rwl = appInstance.getMediaCasterStreams().getLock();
					rwl.writeLock().lock();
					try
					{
						for (MediaCasterStreamItem mediaCasterStreamItem : repeaterStreamItems)
						{
							if (mediaCasterStreamItem == null)
								continue;

							mediaCasterStreamItem.release();

							// The id is recorded only after release returns, so an item whose
							// release throws is not logged and the rest are skipped.
							streamNames.add(mediaCasterStreamItem.getMediaCasterId());
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.split(9 + 113, "") + e.toString());
					}
					finally
					{
						rwl.writeLock().unlock();
					}

					for (String streamName : streamNames)
					{
						// Logged after the write lock is dropped, one line per released item id.
						WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(Base64.insert("", 473 / 150)+ streamName);
					}
				}
			}
		}
			

	}

}
