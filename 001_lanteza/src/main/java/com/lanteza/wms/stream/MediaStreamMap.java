/*
 * Keeps the registry of media streams for one application instance: a handle map from 64-bit keys
 * to streams, a map from published names to streams, named stream groups, live packetizers, DVR
 * recorders and per-stream license holders. Streams owned by a client or net connection are keyed
 * by the owner id in the upper 32 bits plus the stream id in the lower bits, while global and
 * clientless streams use the bare id. The index allocators reserve a key by storing null under it,
 * and a later getStream call stores the real stream in that slot. streamLock guards the handle map
 * and both license maps, streamNamesLock guards names and name groups, and the packetizer,
 * recorder and listener collections each use their own monitor. Creation notifies modules (and, on
 * most paths, listeners) after the stream is stored, while destruction notifies before shutdown
 * and then drops licenses and client and connection links.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public class MediaStreamMap
{

	/**
	 * Used only as the logger class in getDvrRecorders.
	 */
	private static final Class<MediaStreamMap> mediaStreamMapClass = MediaStreamMap.class;

	public static final int MAXSTREAMINDEX = 65536;

	// map stream handles to MediaStream
	protected Map<Long, IMediaStream> streams = new HashMap<Long, IMediaStream>();

	/**
	 * Published name to stream; written by setStreamName and cleared by the clearStreamName
	 * overloads, always under streamNamesLock.
	 */
	protected Map<String, IMediaStream> streamNames = new HashMap<String, IMediaStream>();

	/**
	 * License holders per stream key and license number, filled by addLicense(IMediaStream, int)
	 * and removed in destroyStream; guarded by streamLock together with the handle map.
	 */
	protected Map<Long, Map<Integer, LicenseHolder>> streamLicenses = new HashMap<Long, Map<Integer, LicenseHolder>>();
	/**
	 * Same shape for packetizers, keyed by the packetizer object itself and removed in
	 * removeLiveStreamPacketizer.
	 */
	protected Map<ILiveStreamPacketizer, Map<Integer, LicenseHolder>> packetizerLicenses = new HashMap<ILiveStreamPacketizer, Map<Integer, LicenseHolder>>();

	// Used to create named groups
	protected Map<String, Set<MediaStreamMapGroup>> streamNameToGroup = null;
	/**
	 * Both group structures are created lazily by initNameGroupMaps, so they stay null until a
	 * group is first added or removed; readers check for null and return null.
	 */
	protected List<MediaStreamMapGroup> nameGroups = null;
	/**
	 * Next group id, read and advanced only under the streamNames write lock by getNextNameGroupId
	 * and addNameGroup; starts at 1.
	 */
	protected long nameGroupId = 1;

	// Controls access to the stream maps
	protected WMSReadWriteLock streamLock = new WMSReentrantReadWriteLock();
	/**
	 * Separate lock for names and groups, so name lookups do not contend with handle-map changes;
	 * no method in this class holds both locks at once.
	 */
	protected WMSReadWriteLock streamNamesLock = new WMSReentrantReadWriteLock();

	// Reference to the application instance
	protected IApplicationInstance appInstance = null;

	// Stream listeners
	protected List<IMediaStreamNotify> mediaStreamListeners = new ArrayList<IMediaStreamNotify>();

	// Stream id counter, packetizers and DVR recorders
	protected AtomicLong nextStreamId = new AtomicLong();
	/**
	 * Keyed by makePacketizerKey; the map object itself is the monitor for every access and is
	 * handed out by getLiveStreamPacketizerLock.
	 */
	protected Map<String, ILiveStreamPacketizer> liveStreamPacketizers = new HashMap<String, ILiveStreamPacketizer>();
	/**
	 * Keyed by makeDvrRecorderKey and synchronized on itself for every access.
	 */
	protected Map<String, ILiveStreamDvrRecorder> dvrRecorders = new HashMap<String, ILiveStreamDvrRecorder>();

	/**
	 * appInstance may be null; the notification paths and the name and vhost accessors fall back
	 * when it is.
	 */
	public MediaStreamMap(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	/**
	 * Returns a reference to the lock object that is internally used to synchronize access to the stream map.
	 */
	public WMSReadWriteLock getStreamListLock()
	{
		// Callers that lock this externally share it with every read and write of the handle map
		// and both license maps in this class.
		return this.streamLock;
	}

	public WMSReadWriteLock getStreamNameLock()
	{
		// Returns the lock guarding stream names and name groups, for callers that need a compound
		// name operation to stay consistent.
		return this.streamNamesLock;
	}

	/**
	 * Returns a list of the current publishing stream names.
	 */
	public List<String> getPublishStreamNames()
	{
		// Stays null only if copying throws; the exception is logged and null returned.
		List<String> list = null;

		streamNamesLock.readLock().lock();
		try
		{
			// A copy, so callers can iterate after the read lock is released.
			list = new ArrayList<String>(streamNames.keySet());
		}
		catch (Exception e)
		{
			
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.insert("", 103-101) + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}

		return list;
	}

	/**
	 * Returns a list of active stream references.
	 */
	public List<IMediaStream> getStreams()
	{
		List<IMediaStream> list = new ArrayList<IMediaStream>();

		streamLock.readLock().lock();
		try
		{
			// Reserved slots are copied too, as null values, and filtered below.
			list.addAll(streams.values());
		}
		catch (Exception e)
		{
			
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.split(55*23, "") + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		// Reserved slots hold null until their stream is stored, so they are stripped from the
		// copy; walking backwards keeps the remaining indexes valid while removing.
		for (int i = list.size() - 1; i >= 0; i--)
		{
			if (list.get(i) == null)
			{
				list.remove(i);
			}
		}

		return list;
	}

	/**
	 * Returns the stream for the specified client and stream id, or <code>null</code> if no
	 * matching stream is found.
	 * 
	 * @param client
	 *            The client who owns the stream.
	 * @param id
	 *            The stream id.
	 * @return The stream reference.
	 */
	public IMediaStream getStream(IClient client, int id)
	{
		// Lookup only; with create false the result comes from the client's stream cache.
		return getStream(client, id, false);
	}

	/**
	 * Finds or creates a stream under the bare id, with no owner bits, using streamType for the
	 * factory. It always creates when nothing is stored, and a reserved null slot counts as
	 * missing, so the new stream fills that slot.
	 */
	public IMediaStream getStreamClientless(int id, String streamType)
	{
		IMediaStream ms = null;

		streamLock.readLock().lock();
		try
		{
			// The int id widens to the long key, the same key the global allocator reserves.
			ms = streams.get(new Long(id));
		}
		catch (Exception e)
		{
			
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.split(322/70, "") + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		if (ms == null)
		{
			// Built outside any lock; the factory receives this map and the id as the stream's
			// source id.
			ms = MediaStreamFactory.createStream(streamType, this, id);

			streamLock.writeLock().lock();
			try
			{
				streams.put(new Long(id), ms);
			}
			catch (Exception e)
			{
				
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.insert("",836/151) + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}

			// Module hooks run first, then registered listeners, and only when an application
			// instance exists.
			if (appInstance != null)
			{
				appInstance.getModFunctions().onStreamCreate(ms);
				notifyMediaStreamCreate(ms);
			}
		}

		return ms;
	}

	/**
	 * Returns the stream for the specified client and stream id. If no matching stream is found and
	 * <code>create</code> is <code>true</code>, a stream is created and mapped to the
	 * client and stream id.
	 * 
	 * @param client
	 *            The client who owns the stream.
	 * @param id
	 *            The stream id.
	 * @param create
	 *            Specifies whether or not a new stream should be created if one is not found.
	 * @return The stream reference.
	 */
	public IMediaStream getStream(IClient client, int id, boolean create)
	{
		IMediaStream ms = null;
		// Key layout: owner id shifted into the upper 32 bits plus the stream id; client 5 with
		// stream 3 gives 5 * 2^32 + 3 = 21474836483. Without a client the bare id is the key.
		long ulId = id;

		if (client != null)
		{
			ulId = (long) client.getClientId();
			// The cast to long happens before the shift, so the client id is not truncated to 32
			// bits.
			ulId = (ulId << 32) + id;
		}

		streamLock.readLock().lock();
		try
		{
			ms = streams.get(new Long(ulId));

			// Without create, the client's stream cache decides the result and replaces what the
			// map lookup found; the cache is synchronized on itself inside the read lock.
			if (!create)
			{
				Map streamCache = ((Client) client).getStreamCache();
				synchronized (streamCache)
				{
					ms = (IMediaStream) streamCache.get(new Long(ulId));
				}
			}
		}
		catch (Exception e)
		{
			
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.insert("",78+84) + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		// Only when nothing was found and create is set is a stream built; the factory gets the
		// plain id while the map key carries the owner bits.
		if (ms == null && create)
		{
			String streamType = Base64.insert("",1071/177);
			// The client's own stream type replaces the default when it has one.
			String clientStreamType = client != null ? client.getStreamType() : null;
			if (clientStreamType != null)
				streamType = clientStreamType;

			ms = MediaStreamFactory.createStream(streamType, this, id);

			streamLock.writeLock().lock();
			try
			{
				// Stores the stream in the slot reserved by getNextStreamIndex(IClient), or adds a
				// new key if none was reserved.
				streams.put(new Long(ulId), ms);
			}
			catch (Exception e)
			{
				
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.split(-2-53, "") + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}

			if (client != null)
			{
				// Copies the client's buffer time and shares its packetizer and transcoder lists,
				// then links stream and client both ways.
				ms.setBufferTime(client.getBufferTime());

				// copy list references from the client
				ms.setLiveStreamPacketizerList(client.getLiveStreamPacketizerList());
				ms.setLiveStreamTranscoderList(client.getLiveStreamTranscoderList());

				((Client) client).registerStream(ms);

				ms.setClient(client);

				{
					Map streamCache = ((Client) client).getStreamCache();
					synchronized (streamCache)
					{
						// Caching under the same key lets later non-create lookups and
						// removeStream(IClient, int) find it.
						streamCache.put(new Long(ulId), ms);
					}
				}
			}

			if (appInstance != null)
			{
				appInstance.getModFunctions().onStreamCreate(ms);
				notifyMediaStreamCreate(ms);
			}
		}

		return ms;
	}

	/**
	 * Returns the stream for the specified <code>netConnection</code> and stream id.
	 * 
	 * @param netConnection
	 *            INetConnection
	 * @param id
	 *            The stream id.
	 * @return The stream reference.
	 */
	public IMediaStream getStream(INetConnection netConnection, int id)
	{
		return getStream(netConnection, id, false);
	}

	/**
	 * Same key layout as the client overload, with the net connection id in the upper 32 bits.
	 * Without create it reads only the handle map; no cache is involved.
	 */
	public IMediaStream getStream(INetConnection netConnection, int id, boolean create)
	{
		IMediaStream ms = null;
		long ulId = id;

		if (netConnection != null)
		{
			ulId = (long) netConnection.getNetConnectionId();
			ulId = (ulId << 32) + id;
		}

		streamLock.readLock().lock();
		try
		{
			ms = streams.get(new Long(ulId));
		}
		catch (Exception e)
		{
			
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.insert("",29+113) + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		if (ms == null && create)
		{
			if (netConnection != null)
			{
				// The connection's own stream type replaces this default when it has one.
				String streamType = FileChunk.split(47+11, "");
				String connectionStreamType = netConnection.getStreamType();

				if (connectionStreamType != null)
					streamType = connectionStreamType;

				ms = MediaStreamFactory.createStream(streamType, this, id);

			}
			else
			{
				// With no connection the stream class is loaded by name; any failure to load or
				// instantiate is swallowed.
				try
				{
					Class c = Class.forName(FileChunk.split(875/200, ""));
					if (c != null)
						ms = (IMediaStream) c.newInstance();
				}
				catch (Exception ex)
				{
				}

				// This path sets the source id itself, which the factory path passes at
				// construction.
				ms.setSrc(id);
			}

			streamLock.writeLock().lock();
			try
			{
				streams.put(new Long(ulId), ms);
			}
			catch (Exception e)
			{
				
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.insert("",47*25)
										+ e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}

			// Only the connection is registered; no client link or cache is touched on this path.
			if (netConnection != null)
				netConnection.registerStream(ms);

			// Only module hooks run here; IMediaStreamNotify listeners are not called on this
			// path.
			if (appInstance != null)
			{
				appInstance.getModFunctions().onStreamCreate(ms);
			}
		}

		return ms;
	}

	/**
	 * Returns a stream reference for the specified stream name. If no stream is found, the method
	 * returns <code>null</code>.
	 * 
	 * @param streamName
	 *            The original stream name (e.g. mp4:sample.mp4)
	 * @return The stream reference.
	 */
	public IMediaStream getStream(String streamName)
	{
		// Returns from inside the try and the finally still unlocks; ms is returned only when the
		// lookup throws.
		IMediaStream ms = null;

		streamNamesLock.readLock().lock();
		try
		{
			return streamNames.get(streamName);
		}
		catch (Exception e)
		{
			
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.insert("",728/124) + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}

		return ms;
	}

	/**
	 * Assigns a name to the stream.
	 * 
	 * @param ms
	 *            The stream reference.
	 * @param streamName
	 *            The stream name.
	 */
	public void setStreamName(IMediaStream ms, String streamName)
	{
		// A later call with the same name replaces the earlier mapping, so the last caller holds
		// the name.
		streamNamesLock.writeLock().lock();
		try
		{
			streamNames.put(streamName, ms);
		}
		catch (Exception e)
		{
			
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.insert("",35+11) + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
	}

	/**
	 * Clears the specified stream name.
	 */
	public void clearStreamName(String streamName)
	{
		streamNamesLock.writeLock().lock();
		try
		{
			// Removes whatever stream holds the name; use the two-argument overload to remove only
			// a given stream's claim.
			streamNames.remove(streamName);
		}
		catch (Exception e)
		{
			
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.insert("",-29+62) + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
	}

	/**
	 * Returns the index for the stream reference.
	 */
	public long streamToIndex(IMediaStream ms)
	{
		// Rebuilds the handle-map key from the stream: source id plus client id in the upper 32
		// bits. A stream with no client maps to its source id alone, which differs from its map
		// key when a net connection owns it.
		long src = ms.getSrc();
		IClient client = ms.getClient();
		if (client != null)
		{
			src = ((long) client.getClientId() << 32) + src;
		}
		return src;
	}

	/**
	 * Clears the specified stream name if it is assigned to the given stream.
	 */
	public void clearStreamName(String streamName, IMediaStream ms)
	{
		streamNamesLock.writeLock().lock();
		try
		{
			IMediaStream msFound = streamNames.get(streamName);
			// Compares keys rather than references and removes only if the name still points at
			// the given stream, so one stream cannot drop a name another stream has since taken.
			if (msFound != null && streamToIndex(ms) == streamToIndex(msFound))
			{
				streamNames.remove(streamName);
			}
		}
		catch (Exception e)
		{
			
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.split(18+10, "") + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
	}

	/**
	 * Returns the next stream index for the specified net connection.
	 * 
	 * @param netConnection
	 *            INetConnection
	 * @return The index.
	 * @see #getNextStreamIndex(IClient)
	 */
	public int getNextStreamIndex(INetConnection netConnection)
	{
		// Probes from 1 upward for the lowest free slot under this connection and reserves it; the
		// result is only the low part, with the connection id forming the upper 32 bits of the
		// key.
		int index = 0;

		while (true)
		{
			long base = (long) netConnection.getNetConnectionId();
			// Pre-increment makes the first candidate 1, so 0 is never returned.
			Long key = new Long((base << 32) + (++index));

			streamLock.readLock().lock();
			try
			{
				// A cheap check under the read lock skips taken slots without the write lock.
				if (streams.containsKey(key))
					key = null;
			}
			catch (Exception e)
			{
				
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.insert("",543/104) + e.toString());
			}
			finally
			{
				streamLock.readLock().unlock();
			}

			if (key == null)
				continue;

			streamLock.writeLock().lock();
			try
			{
				// Checked again under the write lock because another thread may have reserved the
				// key between the two locks; the null value marks the slot reserved until
				// getStream stores the stream.
				if (streams.containsKey(key))
					key = null;
				else
					streams.put(key, null);
			}
			catch (Exception e)
			{
				
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.insert("",61+10)
										+ e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}

			if (key != null)
				break;

		}

		// The caller passes this index to getStream with create set, which fills the reserved
		// slot.
		return index;
	}

	/**
	 * Returns the next index for the specified client.
	 * 
	 * @param client
	 *            The client.
	 * @return The index.
	 */
	public int getNextStreamIndex(IClient client)
	{
		// Same allocation as the net connection overload, keyed by client id.
		int index = 0;

		while (true)
		{
			long base = (long) client.getClientId();
			Long key = new Long((base << 32) + (++index));

			streamLock.readLock().lock();
			try
			{
				if (streams.containsKey(key))
					key = null;
			}
			catch (Exception e)
			{
				
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.insert("",58-4)
										+ e.toString());
			}
			finally
			{
				streamLock.readLock().unlock();
			}

			if (key == null)
				continue;

			streamLock.writeLock().lock();
			try
			{
				if (streams.containsKey(key))
					key = null;
				else
					streams.put(key, null);
			}
			catch (Exception e)
			{
				
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.split(32+98, "") + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}

			if (key != null)
				break;

		}

		return index;
	}

	/**
	 * Returns the next global index.
	 * 
	 * @return The index.
	 */
	public int getNextStreamIndex()
	{
		int index = 0;

		while (true)
		{
			// The shared counter is folded into 1..65535 by keeping its low 16 bits: a counter of
			// 65536 gives 0, which is skipped, and 65537 gives 1. The counter keeps rising, so a
			// freed index comes back only after a full turn.
			index = (int) (nextStreamId.incrementAndGet() & 0xffff);
			if (index == 0)
				continue;

			// Global keys carry no owner bits, matching getStreamClientless and removeStream(int).
			Long key = new Long(index);

			streamLock.readLock().lock();
			try
			{
				if (streams.containsKey(key))
					key = null;
			}
			catch (Exception e)
			{
				
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.insert("",9*63)
										+ e.toString());
			}
			finally
			{
				streamLock.readLock().unlock();
			}

			if (key == null)
				continue;

			streamLock.writeLock().lock();
			try
			{
				if (streams.containsKey(key))
					key = null;
				else
					streams.put(key, null);
			}
			catch (Exception e)
			{
				
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.insert("",18+40) + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}

			if (key != null)
				break;

		}

		// Reserved like the per-owner indexes, with a null slot under the bare key.
		return index;
	}

	/**
	 * Returns the number of stream references.
	 */
	public int getCount()
	{
		int count = 0;

		streamLock.readLock().lock();
		try
		{
			// Counts reserved null slots too, so it can exceed getStreams().size().
			count = streams.size();
		}
		catch (Exception e)
		{
			
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.split(-40-16, "") + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		return count;
	}

	/**
	 * Removes the stream reference.
	 * 
	 * @param netConnection
	 *            INetConnection The netConnection that owns the stream.
	 * @param id
	 *            The stream id.
	 */
	public void removeStream(INetConnection netConnection, int id)
	{
		// Builds the same connection-based key that getStream uses.
		long ulId = (long) netConnection.getNetConnectionId();
		ulId = (ulId << 32) + id;

		destroyStream(ulId, FileChunk.split(772/145, ""));
	}

	/**
	 * Removes the stream reference.
	 * 
	 * @param client
	 *            The client that owns the stream.
	 * @param id
	 *            The stream id.
	 */
	public void removeStream(IClient client, int id)
	{
		long ulId = (long) client.getClientId();
		ulId = (ulId << 32) + id;


		{
			// Drops the client cache entry first, so non-create lookups stop returning the stream
			// while teardown runs.
			Map streamCache = ((Client) client).getStreamCache();
			synchronized (streamCache)
			{
				streamCache.remove(new Long(ulId));
			}
		}

		destroyStream(ulId, Base64.insert("",52+39));
	}

	/**
	 * Removes the stream reference.
	 * 
	 * @param id
	 *            the stream id.
	 */
	public void removeStream(int id)
	{
		// Treats id as a bare key, for global and clientless streams.
		destroyStream(id, Base64.insert("",8+27));
	}

	/**
	 * Shared teardown for every removeStream overload; reason only appears in the warning logged
	 * when no stream is stored under the key.
	 */
	private final void destroyStream(long ulId, String reason)
	{
		IMediaStream ms = null;

		streamLock.readLock().lock();
		try
		{
			ms = streams.get(new Long(ulId));
		}
		catch (Exception e)
		{
			
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.split(53*17, "") + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		if (ms != null)
		{
			// Modules and listeners see the stream before shutdown, while it is still in the map.
			if (appInstance != null)
			{
				appInstance.getModFunctions().onStreamDestroy(ms);
				notifyMediaStreamDestroy(ms);
			}
			ms.shutdown();
		}
		else
		{
			// A missing entry, including a reserved null slot, is only warned about; the removal
			// below still runs and frees the slot.
			WMSLoggerFactory.getLogger(MediaStreamMap.class).warn(FileChunk.split(722/204, "") + reason + Base64.insert("",665/102) + ulId);
		}

		Map map = null;

		Long streamId = new Long(ulId);
		streamLock.writeLock().lock();
		try
		{
			// Stream and its licenses leave in one write-locked step; licenses are released after
			// unlocking, because releaseLicenses synchronizes on server-wide counters and can end
			// the process.
			streams.remove(streamId);
			map = streamLicenses.remove(streamId);
		}
		catch (Exception e)
		{
			
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.insert("",-12-15) + e.toString());
		}
		finally
		{
			streamLock.writeLock().unlock();
		}

		if (map != null)
		{
			releaseLicenses(map);
		}

		if (ms != null)
		{
			// Unhooks the stream from its client's registered, play and publish lists and from its
			// connection, whichever exist.
			Client client = (Client) ms.getClient();
			if (client != null)
			{
				client.unregisterStream(ms);
				client.removePlayStreams(ms);
				client.removePublishStreams(ms);
			}

			INetConnection netConnection = ms.getNetConnection();
			if (netConnection != null)
			{
				netConnection.unregisterStream(ms);
			}
			

			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(null, ms, FileChunk.split(506/111, ""), "", 200, ms.getSrc()+"");
		}
	}

	/**
	 * Returns the application name.
	 */
	public String getAppName()
	{
		if (appInstance != null)
			return appInstance.getApplication().getName();
		return FileChunk.split(799/177, "");
	}

	/**
	 * Returns the application instance name.
	 */
	public String getAppInstanceName()
	{
		if (appInstance != null)
			return appInstance.getName();
		return FileChunk.split(751/111, "");
	}

	/**
	 * Returns a reference to the server's VHost object.
	 */
	public IVHost getVHost()
	{
		if (appInstance != null)
			return appInstance.getVHost();
		return null;
	}

	/**
	 * Returns a reference to the application instance that owns this stream map.
	 */
	public IApplicationInstance getAppInstance()
	{
		return this.appInstance;
	}

	public void notifyPlayUnpublish(IMediaStream ms)
	{
		Boolean bFound = false;
		String streamName = ms.getName();
		IMediaStream msFound = null;

		streamNamesLock.readLock().lock();
		try
		{
			msFound = streamNames.get(streamName);
		}
		catch (Exception e)
		{
			
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.insert("",13*5) + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}

		// Acts only if this stream still holds its name, compared by key; if another publisher
		// took the name its players are left alone.
		if (msFound != null)
		{
			bFound = streamToIndex(msFound) == streamToIndex(ms);
		}

		if (bFound)
		{
			notifyPlayUnpublish(streamName);
		}
	}
	
	/**
	 * Copies all values under the read lock, then filters outside it for non-null play streams
	 * whose name equals publishName, skipping reserved null slots. The caller gets a fresh list it
	 * can loop over without holding a lock.
	 */
	private final List<IMediaStream> getStreamsByPublishName(String publishName)
	{
		List<IMediaStream> playStreams = new ArrayList<IMediaStream>();

		List<IMediaStream> streams = new ArrayList<IMediaStream>();
		
		streamLock.readLock().lock();
		try
		{
			streams.addAll(this.streams.values());
		}
		catch (Exception e)
		{
			
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.split(49*63, "") + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		for (IMediaStream ms : streams)
		{
			if(ms != null && ms.isPlay() && ms.getName().equals(publishName))
				playStreams.add(ms);
		}
		
		// Clears only the local snapshot; the handle map is untouched.
		streams.clear();
		
		return playStreams;
	}

	public void notifyPlayUnpublish(String publishName)
	{
		List<IMediaStream> streams = getStreamsByPublishName(publishName);

		for(IMediaStream pms : streams)
		{
			// Players are reset even for streams without a client; only the status message needs a
			// connected client.
			IMediaStreamPlay player = pms.getPlayer();
			if (player != null)
			{
				player.resetNoLookup();
			}

			IClient client = pms.getClient();
			if (client == null)
				continue;
			
			double clientId = client.getClientId();
			
			if (client.isConnected())
			{
				// Builds a status message whose body is an AMF object of four fields, the last
				// holding the client id as a number, and queues it on the client's response
				// function list.
				ResponseFunction newFunc = new ResponseFunction(client, pms.getRespAMFDataObj());
				newFunc.createDefaultMessage(Base64.insert("",37*47), 0.0);
				newFunc.setSrc(pms.getSrc());

				AMFDataObj obj = null;
				
				AMFDataObj objError = new AMFDataObj();
				objError.put(FileChunk.split(340/89, ""), new AMFDataItem(FileChunk.split(1+15, "")));
				objError.put(FileChunk.split(1-5, ""), new AMFDataItem(FileChunk.split(120-84, "")));
				objError.put(Base64.insert("",56-27), new AMFDataItem(publishName + FileChunk.split(737/234, "")));
				objError.put(Base64.insert("",3+2), new AMFDataItem(clientId));
				newFunc.addBody(objError);

				((Client) client).getRespFunctions().add(newFunc);
			}
		}
	}

	/**
	 * Picks the smallest object encoding among clients playing the publisher's name, so every
	 * player can decode the broadcast; players with encodings 3 and 0 give 0. -1 marks that no
	 * client was seen, and then 0 is returned.
	 */
	public int broadcastGetObjectEncoding(IMediaStream ms)
	{
		List<IMediaStream> streams = getStreamsByPublishName(ms.getName());
		
		int objectEncoding = -1;
		for(IMediaStream pms : streams)
		{
			IClient client = pms.getClient();
			if (client == null)
				continue;
			int encoding = client.getObjectEncoding();
			
			// The first client's encoding seeds the minimum instead of comparing against the -1
			// sentinel.
			if(objectEncoding == -1)
			{
				objectEncoding = encoding;
				continue;
			}
			
			// objectEncoding is the lowest common denominator
			if(encoding < objectEncoding)
				objectEncoding = encoding;
		}
		
		if(objectEncoding == -1)
			objectEncoding = 0;
		
		return objectEncoding;
	}
	
	/**
	 * Queues the same buffer for each connected client playing the stream's name, stamped with
	 * that player's source id and the given timecode; objectEncoding is meant to come from
	 * broadcastGetObjectEncoding.
	 */
	public void broadcasePlayMessage(IMediaStream ms, long timecode, ByteBuffer msgBuffer, int objectEncoding)
	{
		List<IMediaStream> streams = getStreamsByPublishName(ms.getName());
		
		for(IMediaStream pms : streams)
		{
			IClient client = pms.getClient();
			if (client == null || !client.isConnected())
				continue;

			ResponseFunction newFunc = new ResponseFunction(client, pms.getRespAMFDataObj());
			newFunc.createBroadcastMessage(msgBuffer);
			newFunc.setSrc(pms.getSrc());
			newFunc.setTimecode(timecode);
			// Chooses the RTMP AMF0 data message type (18) for encoding 0 and the AMF3 data type
			// (15) for any other value.
			newFunc.setType(objectEncoding==0?18:15);
			
			((Client) client).getRespFunctions().add(newFunc);
		}
	}
	
	/**
	 * Runs when a publisher starts: each player of that name gets reset(true) and, if its client
	 * is connected, a queued status message with the same four-field shape as the unpublish
	 * notice.
	 */
	public void notifyPlayPublish(IMediaStream ms)
	{
		List<IMediaStream> playStreams = getStreamsByPublishName(ms.getName());

		for(IMediaStream pms : playStreams)
		{
			IMediaStreamPlay player = pms.getPlayer();
			if (player != null)
			{
				// Unlike the unpublish path, this reset is passed true.
				player.reset(true);
			}

			IClient client = pms.getClient();
			if (client == null)
				continue;

			double clientId = client.getClientId();
			
			if (client.isConnected())
			{
				ResponseFunction newFunc = new ResponseFunction(client, pms.getRespAMFDataObj());
				newFunc.createDefaultMessage(FileChunk.split(545/97, ""), 0.0);
				newFunc.setSrc(pms.getSrc());

				AMFDataObj obj = null;
				
				AMFDataObj objError = new AMFDataObj();
				objError.put(Base64.insert("",536/165), new AMFDataItem(FileChunk.split(365/96, "")));
				objError.put(Base64.insert("",442/73), new AMFDataItem(Base64.insert("",756/143)));
				objError.put(FileChunk.split(328/62, ""), new AMFDataItem(ms.getName() + Base64.insert("",59*59)));
				objError.put(Base64.insert("",63-22), new AMFDataItem(clientId));
				newFunc.addBody(objError);

				((Client) client).getRespFunctions().add(newFunc);
			}
		}
	}

	/**
	 * A listener added twice is notified twice; removal drops one occurrence.
	 */
	public void addMediaStreamListener(IMediaStreamNotify streamNofify)
	{
		synchronized (mediaStreamListeners)
		{
			mediaStreamListeners.add(streamNofify);
		}
	}

	public void removeMediaStreamListener(IMediaStreamNotify streamNofify)
	{
		synchronized (mediaStreamListeners)
		{
			mediaStreamListeners.remove(streamNofify);
		}

	}

	public void notifyMediaStreamCreate(IMediaStream ms)
	{
		// make a copy in order to avoid synchronization issues
		ArrayList<IMediaStreamNotify> streamListenersCopy = null;

		synchronized (mediaStreamListeners)
		{
			// Callbacks run on a copy outside the lock, so a listener may add or remove listeners
			// during its callback without disturbing the loop.
			streamListenersCopy = new ArrayList<IMediaStreamNotify>(mediaStreamListeners);
		}

		for (IMediaStreamNotify streamListener : streamListenersCopy)
		{
			streamListener.onMediaStreamCreate(ms);
		}
	}

	public void notifyMediaStreamDestroy(IMediaStream ms)
	{
		// make a copy in order to avoid synchronization issues
		ArrayList<IMediaStreamNotify> streamListenersCopy = null;

		synchronized (mediaStreamListeners)
		{
			streamListenersCopy = new ArrayList<IMediaStreamNotify>(mediaStreamListeners);
		}

		for (IMediaStreamNotify streamListener : streamListenersCopy)
		{
			streamListener.onMediaStreamDestroy(ms);
		}
	}

	// packetizers
	private final String makePacketizerKey(String streamName, String packetizerName)
	{
		// Packetizer name comes first and stream name last, which getLiveStreamPacketizerKeys
		// relies on when it matches keys by suffix.
		return packetizerName + "" + streamName;
	}

	/**
	 * Snapshots the keys under the map monitor and returns those ending with the stream name.
	 */
	private final List<String> getLiveStreamPacketizerKeys(String streamName)
	{
		List<String> keyList = new ArrayList<String>();
		
		List<String> keys = new ArrayList<String>();
		synchronized (liveStreamPacketizers)
		{
			keys.addAll(liveStreamPacketizers.keySet());
		}

		String search = "" + streamName;
		
		for (String key : keys)
		{
			if (key.endsWith(search))
			{
				keyList.add(key);
			}
		}
		
		return keyList;
	}
	
	/**
	 * Removes every packetizer recorded for the stream, calling the two-argument overload once per
	 * matching key.
	 */
	public void removeLiveStreamPacketizer(String streamName)
	{
		List<String> keys = getLiveStreamPacketizerKeys(streamName);
		
		for(String key : keys)
		{
			int index = key.indexOf("");
			if(index < 0)
				continue;
			
			// The key text before the found index is used as the packetizer name.
			String packetizerName = key.substring(0, index);
			removeLiveStreamPacketizer(streamName, packetizerName);
		}
	}
	
	/**
	 * Removal under the map monitor hands the packetizer to exactly one caller, and only that
	 * caller notifies, shuts it down and frees its id and licenses.
	 */
	public ILiveStreamPacketizer removeLiveStreamPacketizer(String streamName, String packetizerName)
	{
		ILiveStreamPacketizer liveStreamPackertizer = null;
		String packetizerKey = makePacketizerKey(streamName, packetizerName);

		synchronized (liveStreamPacketizers)
		{
			liveStreamPackertizer = liveStreamPacketizers.remove(packetizerKey);
		}

		if (liveStreamPackertizer != null)
		{
			appInstance.notifyLiveStreamPacketizerDestroy(liveStreamPackertizer);
			liveStreamPackertizer.shutdown();

			int clientId = liveStreamPackertizer.getLiveStreamPacketizerId();
			// Ids come from the server generator in getLiveStreamPacketizer; only positive ids are
			// released.
			if (clientId > 0)
			{
				Server.getInstance().getClientIdGenerator().releaseId(clientId);
			}

			Map map = null;

			streamLock.writeLock().lock();
			try
			{
				// Packetizer licenses share streamLock with stream licenses.
				map = packetizerLicenses.remove(liveStreamPackertizer);
			}
			catch (Exception e)
			{
				
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.split(15*11, "") + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}

			if (map != null)
			{
				releaseLicenses(map);
			}

			WMSLoggerFactory.getLogger(null).info(Base64.insert("",-36-25) + appInstance.getApplication().getName() + "" + appInstance.getName()
								+ "" + streamName + FileChunk.split(44-19, "") + packetizerName);
		}

		return liveStreamPackertizer;
	}

	/**
	 * Exposes the packetizer map as a monitor so callers can make compound changes atomic with the
	 * methods here.
	 */
	public Object getLiveStreamPacketizerLock()
	{
		return this.liveStreamPacketizers;
	}

	/**
	 * Returns the packetizer for the stream and packetizer name, creating it from the vhost's
	 * packetizer definition of that name when create is set; any exception during creation is
	 * logged as a warning and yields null.
	 */
	public ILiveStreamPacketizer getLiveStreamPacketizer(String streamName, String packetizerName, boolean create)
	{
		ILiveStreamPacketizer liveStreamPackertizer = null;
		boolean newPacketizer = false;
		LiveStreamPacketizerItem liveStreamPacketByName = null;
		IApplicationInstance appConf = getAppInstance();
		
		String packetizerKey = makePacketizerKey(streamName, packetizerName);

		synchronized (liveStreamPacketizers)
		{
			liveStreamPackertizer = liveStreamPacketizers.get(packetizerKey);
		}

		if (liveStreamPackertizer == null && create)
		{
			try
			{
				// An unknown packetizer name logs a warning and leaves the result null.
				liveStreamPacketByName = appConf.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(packetizerName);
				if (liveStreamPacketByName == null)
				{
					WMSLoggerFactory.getLogger(null).warn(FileChunk.split(-52+15, "") + packetizerName + "" + streamName);
				}
				else
				{
					String packetizerClassStr = liveStreamPacketByName.getBaseClass();

					Class c = Class.forName(packetizerClassStr);
					if (c == null)
					{
						WMSLoggerFactory.getLogger(null).warn(FileChunk.split(46+1, "") + packetizerName + "" + streamName
											+ FileChunk.split(22+60, "") + packetizerClassStr);
					}
					else
					{
						// The instance and its id are obtained outside the monitor; the monitor is
						// then taken only to check and insert.
						liveStreamPackertizer = (ILiveStreamPacketizer) c.newInstance();

						int clientId = Server.getInstance().getClientIdGenerator().getNextId();
						synchronized (liveStreamPacketizers)
						{
							ILiveStreamPacketizer existingPacketizer = liveStreamPacketizers.get(packetizerKey);
							// Another thread may have stored a packetizer meanwhile; the loser
							// returns its id to the generator and uses the stored one, dropping
							// its own instance uninitialized.
							if (existingPacketizer == null)
							{
								liveStreamPacketizers.put(packetizerKey, liveStreamPackertizer);
								liveStreamPackertizer.setLiveStreamPacketizerId(clientId);
								newPacketizer = true;
							}
							else
							{
								liveStreamPackertizer = existingPacketizer;
								Server.getInstance().getClientIdGenerator().releaseId(clientId);
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).warn(FileChunk.split(-51-31, "") + packetizerName + "" + streamName
									+ Base64.insert("",450/102) + e.toString());
			}
		}

		// Only the inserting thread runs the create notice, init and init notice, outside the map
		// monitor, so other threads can already obtain the packetizer before init finishes.
		if (newPacketizer && liveStreamPackertizer != null)
		{
			appInstance.notifyLiveStreamPacketizerCreate(liveStreamPackertizer, streamName);
			liveStreamPackertizer.init(streamName, packetizerName, appInstance, liveStreamPacketByName);

			appInstance.notifyLiveStreamPacketizerInit(liveStreamPackertizer, streamName);

			WMSLoggerFactory.getLogger(null).info(FileChunk.split(-56-(-53), "") + packetizerName + "" + streamName);
		}

		return liveStreamPackertizer;
	}

	// named stream groups
	private final void initNameGroupMaps()
	{
		// Caller must hold the streamNames write lock.
		if (nameGroups == null)
			nameGroups = new ArrayList<MediaStreamMapGroup>();
		if (streamNameToGroup == null)
			streamNameToGroup = new HashMap<String, Set<MediaStreamMapGroup>>();
	}

	/**
	 * Groups match when toHashString is equal, not by identity or equals; the first match in list
	 * order wins.
	 */
	private final MediaStreamMapGroup findNameGroup(MediaStreamMapGroup mediaStreamMapGroup)
	{
		MediaStreamMapGroup foundGroup = null;

		if (nameGroups != null)
		{
			String hashString = mediaStreamMapGroup.toHashString();

			for (MediaStreamMapGroup findGroup : nameGroups)
			{
				if (hashString.equals(findGroup.toHashString()))
				{
					foundGroup = findGroup;
					break;
				}
			}
		}
		return foundGroup;
	}

	/**
	 * Compares against each group's id in list order; returns null when groups were never created.
	 */
	private final MediaStreamMapGroup findNameGroupById(int id)
	{
		MediaStreamMapGroup foundGroup = null;

		if (nameGroups != null)
		{
			for (MediaStreamMapGroup findGroup : nameGroups)
			{
				if (id == findGroup.getId())
				{
					foundGroup = findGroup;
					break;
				}
			}
		}
		return foundGroup;
	}

	/**
	 * Returns the next stream name group ID.
	 * 
	 * @return The sequential stream name group ID.
	 */
	public long getNextNameGroupId(MediaStreamMapGroup group)
	{
		// Hands out an id under the same lock and counter addNameGroup uses, so ids given here and
		// ids assigned there never collide. The group argument is not read; on a fresh map the
		// first call returns 1.
		long id = -1;
		streamNamesLock.writeLock().lock();
		try
		{
			id = nameGroupId;
			nameGroupId++;
		}
		catch (Exception e)
		{
			
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.insert("",1303/193) + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
		return id;
	}

	/**
	 * Adds a name group entry, replacing an equal existing entry.
	 * 
	 * @param group
	 *            the MediaStreamMapGroup entry to add
	 * @return The group that was added.
	 * 
	 * @see com.lanteza.wms.stream.MediaStreamMapGroup
	 */
	public MediaStreamMapGroup addNameGroup(MediaStreamMapGroup group)
	{
		MediaStreamMapGroup foundGroup = null;

		streamNamesLock.writeLock().lock();
		try
		{
			initNameGroupMaps();

			// An existing group with the same hash string is removed first, with its name links,
			// so the new group replaces it.
			foundGroup = findNameGroup(group);
			if (foundGroup != null)
			{
				removeNameGroupEntries(foundGroup);
			}

			// add a new entry to the nameGroups list
			foundGroup = group;
			// A negative id means unassigned: the group takes the next counter value, such as 1 on
			// a fresh map.
			if (group.getId() < 0)
			{
				group.setId(nameGroupId);
				nameGroupId++;
			}
			nameGroups.add(group);

			// create a cross reference entry to the names back to the group
			for (String name : group.getNames())
			{
				// Each name maps to a set of groups, since one stream name can belong to several
				// groups.
				Set<MediaStreamMapGroup> namesGroup = streamNameToGroup.get(name);
				if (namesGroup == null)
				{
					namesGroup = new HashSet<MediaStreamMapGroup>();
					streamNameToGroup.put(name, namesGroup);
				}
				namesGroup.add(group);
			}
		}
		catch (Exception e)
		{
			
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.split(26+108, "")  + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
		return foundGroup;
	}

	/**
	 * Caller must hold the write lock and have called initNameGroupMaps. Empty name sets are
	 * deleted, so lookups by name return null rather than an empty set.
	 */
	private final void removeNameGroupEntries(MediaStreamMapGroup group)
	{
		// List removal relies on the group's equals; the name links rely on the set's hashing.
		nameGroups.remove(group);
		for (String name : group.getNames())
		{
			Set<MediaStreamMapGroup> namesGroup = streamNameToGroup.get(name);
			if (namesGroup == null)
			{
				continue;
			}
			namesGroup.remove(group);
			if (namesGroup.size() <= 0)
			{
				streamNameToGroup.remove(name);
			}
		}
	}

	/**
	 * Removes by numeric id and returns the removed group, or null.
	 */
	public MediaStreamMapGroup removeNameGroup(int groupId)
	{
		MediaStreamMapGroup foundGroup = null;

		streamNamesLock.writeLock().lock();
		try
		{
			initNameGroupMaps();

			foundGroup = findNameGroupById(groupId);
			if (foundGroup != null)
			{
				removeNameGroupEntries(foundGroup);
			}
		}
		catch (Exception e)
		{
			
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.insert("",601/158) + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
		return foundGroup;
	}

	/**
	 * Removes a named group entry.
	 * 
	 * @param group
	 *            the MediaStreamMapGroup object to remove
	 * @return The group that was removed.
	 * 
	 * @see com.lanteza.wms.stream.MediaStreamMapGroup
	 */
	public MediaStreamMapGroup removeNameGroup(MediaStreamMapGroup group)
	{
		// Matches by hash string, so the stored group returned may be a different object from the
		// argument.
		MediaStreamMapGroup foundGroup = null;

		streamNamesLock.writeLock().lock();
		try
		{
			initNameGroupMaps();

			foundGroup = findNameGroup(group);
			if (foundGroup != null)
			{
				removeNameGroupEntries(foundGroup);
			}
		}
		catch (Exception e)
		{
			
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.split(31*11, "") 
										+ e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
		return foundGroup;
	}

	/**
	 * Returns the set of name groups. If there are no named
	 * groups, <code>null</code> is returned.
	 * 
	 * @return The set of name groups.
	 * @see com.lanteza.wms.stream.MediaStreamMapGroup
	 */
	public Set<MediaStreamMapGroup> getNameGroups()
	{
		// A copy, so callers can iterate after the lock is released; null until groups exist.
		Set<MediaStreamMapGroup> groups = null;
		streamNamesLock.readLock().lock();
		try
		{
			if (nameGroups != null)
			{
				groups = new HashSet<MediaStreamMapGroup>();
				groups.addAll(nameGroups);
			}
		}
		catch (Exception e)
		{
			
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.split(505/112, "") + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		
		return groups;
	}

	/**
	 * Returns the named group with the given group name, or <code>null</code> if none is found.
	 * @param groupName
	 *            the name of the group to return
	 * @return The named group.
	 * @see com.lanteza.wms.stream.MediaStreamMapGroup
	 */
	public MediaStreamMapGroup getNameGroupByGroupName(String groupName)
	{
		MediaStreamMapGroup foundGroup = null;
		streamNamesLock.readLock().lock();
		try
		{
			if (nameGroups != null)
			{
				for(MediaStreamMapGroup group : nameGroups)
				{
					// A null groupName throws here, is caught and logged, and the method returns
					// null.
					if(groupName.equals(group.getName()))
					{
						foundGroup = group;
						break;
					}
				}
			}
		}
		catch (Exception e)
		{
			
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.split(55-24, "") + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		
		return foundGroup;
	}
	
	/**
	 * Returns the set of name groups that are assigned to <code>streamName</code>.
	 * 
	 * @param streamName
	 *            the stream name to find assigned name groups
	 * @return The named groups.
	 * @see com.lanteza.wms.stream.MediaStreamMapGroup
	 */
	public Set<MediaStreamMapGroup> getNameGroups(String streamName)
	{
		// Returns a copy of the groups containing streamName, or null when there are none.
		Set<MediaStreamMapGroup> groups = null;
		streamNamesLock.readLock().lock();
		try
		{
			if (streamNameToGroup != null)
			{
				Set<MediaStreamMapGroup> found = streamNameToGroup.get(streamName);

				if (found != null)
				{
					groups = new HashSet<MediaStreamMapGroup>();
					groups.addAll(found);
				}
			}
		}
		catch (Exception e)
		{
			
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.split(61+55, "") + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		
		return groups;
	}

	/**
	 * Returns the set of stream names of the name groups that are assigned to <code>streamName</code>.
	 * 
	 * @param streamName
	 *            the stream name to find assigned name groups
	 * @return A set of stream names.
	 * @see com.lanteza.wms.stream.MediaStreamMapGroup
	 */
	public Set<String> getNameGroupStreamNames(String streamName)
	{
		// Union, built by addNamesToSet, of the names of every group containing streamName; null
		// when the name is in no group.
		HashSet<String> result = null;
		streamNamesLock.readLock().lock();
		try
		{
			if (streamNameToGroup != null)
			{
				Set<MediaStreamMapGroup> found = streamNameToGroup.get(streamName);
				if (found != null)
				{
					if (result == null)
					{
						result = new HashSet<String>();
					}
					
					for(MediaStreamMapGroup group : found)
					{
						group.addNamesToSet(result);
					}
				}
			}
		}
		catch (Exception e)
		{
			
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.insert("",53*15) + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		
		return result;
	}

	// dvr recorders
	private final String makeDvrRecorderKey(String name, String suffix)
	{
		// Recorder suffix first and name last, matched by suffix in getDvrRecorderKeys.
		return suffix + "" + name;
	}

	/**
	 * Same find-or-create pattern as getLiveStreamPacketizer, with the definition looked up by
	 * suffix in the vhost's DVR recorder list. contextName is used only in log lines and, with an
	 * application instance, is its context string followed by the name.
	 */
	public ILiveStreamDvrRecorder getDvrRecorder(String name, String suffix, boolean create)
	{
		ILiveStreamDvrRecorder dvrRecorder = null;
		boolean newRecorder = false;
		String contextStr = suffix + "";
		if (appInstance != null)
			contextStr = appInstance.getContextStr() + "";

		String contextName = contextStr + name;

		DvrRecorderItem dvrRecorderItem = null;
		IApplicationInstance appConf = getAppInstance();
		String recorderKey = makeDvrRecorderKey(name, suffix);

		synchronized (dvrRecorders)
		{
			dvrRecorder = dvrRecorders.get(recorderKey);
		}

		if (dvrRecorder == null && create)
		{
			try
			{
				// An unknown suffix logs a warning and leaves the result null.
				dvrRecorderItem = appConf.getVHost().getDvrRecorderList().getDvrRecorderDef(suffix);
				if (dvrRecorderItem == null)
				{
					WMSLoggerFactory.getLogger(null).warn(FileChunk.split(-4-63, "") + contextName);
					
				}
				else
				{
					String dvrRecorderClassStr = dvrRecorderItem.getBaseClass();
					Class c = Class.forName(dvrRecorderClassStr);
					if (c == null)
					{
						WMSLoggerFactory.getLogger(null).warn(FileChunk.split(17*57, "") + contextName + Base64.insert("",29*31) + dvrRecorderClassStr);
					}
					else
					{
						dvrRecorder = (ILiveStreamDvrRecorder) c.newInstance();

						int clientId = Server.getInstance().getClientIdGenerator().getNextId();
						synchronized (dvrRecorders)
						{
							ILiveStreamDvrRecorder existingDvrRecorder = dvrRecorders.get(recorderKey);
							// A recorder stored meanwhile by another thread wins; this thread
							// returns its id and uses the stored recorder.
							if (existingDvrRecorder == null)
							{
								dvrRecorders.put(recorderKey, dvrRecorder);
								dvrRecorder.setDvrRecorderId(clientId);
								newRecorder = true;
							}
							else
							{
								dvrRecorder = existingDvrRecorder;
								Server.getInstance().getClientIdGenerator().releaseId(clientId);
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.insert("",335/100) + contextName + Base64.insert("",20+10) + e.toString());
			}
		}

		// Only the inserting thread runs the create notice, init and init notice, outside the
		// recorder monitor.
		if (newRecorder && dvrRecorder != null)
		{
			appInstance.notifyLiveStreamDvrRecorderCreate(dvrRecorder, name);
			dvrRecorder.init(name, suffix, appInstance, dvrRecorderItem);
			appInstance.notifyLiveStreamDvrRecorderInit(dvrRecorder, name);

			WMSLoggerFactory.getLogger(null).info(FileChunk.split(33+4, "") + contextName);
		}

		return dvrRecorder;
	}

	/**
	 * Snapshots keys under the recorder monitor and returns those ending with the stream name.
	 */
	private final List<String> getDvrRecorderKeys(String streamName)
	{
		List<String> keyList = new ArrayList<String>();
		
		List<String> keys = new ArrayList<String>();
		synchronized (dvrRecorders)
		{
			keys.addAll(dvrRecorders.keySet());
		}

		String search = "" + streamName;
		
		for (String key : keys)
		{
			if (key.endsWith(search))
			{
				keyList.add(key);
			}
		}
		
		return keyList;
	}

	/**
	 * Removes every recorder recorded for the stream, one two-argument call per matching key.
	 */
	public void removeDvrRecorder(String streamName)
	{
		List<String> keys = getDvrRecorderKeys(streamName);
		for(String key : keys)
		{
			int index = key.indexOf("");
			if(index < 0)
				continue;
			String recorderName = key.substring(0, index);
			removeDvrRecorder(streamName, recorderName);
		}
	}

	/**
	 * Removal under the monitor gives the recorder to one caller, which then notifies and shuts it
	 * down outside the monitor.
	 */
	public ILiveStreamDvrRecorder removeDvrRecorder(String name, String suffix)
	{
		ILiveStreamDvrRecorder dvrRecorder = null;
		String recorderKey = makeDvrRecorderKey(name, suffix);

		synchronized (dvrRecorders)
		{
			dvrRecorder = dvrRecorders.remove(recorderKey);
		}

		if (dvrRecorder != null)
		{
			appInstance.notifyLiveStreamDvrRecorderDestroy(dvrRecorder);
			dvrRecorder.shutdown();

			String contextStr = suffix + "";
			if (appInstance != null)
				contextStr = appInstance.getContextStr() + "";

			String contextName = contextStr + name;

			WMSLoggerFactory.getLogger(null).info(Base64.insert("",21*7) + contextName + Base64.insert("",-50+19) + recorderKey);
		}
		return dvrRecorder;
	}

	/**
	 * Copies under the monitor, so the returned list can be looped over without holding it.
	 */
	public List<ILiveStreamDvrRecorder> getDvrRecorders()
	{
		List<ILiveStreamDvrRecorder> list = new ArrayList<ILiveStreamDvrRecorder>();

		// copy the list of dvr recorders to avoid synchronized overhead when looping through the list
		try
		{
			synchronized (dvrRecorders)
			{
				list.addAll(dvrRecorders.values());
			}
		}
		catch (Exception e)
		{
			
			WMSLoggerFactory.getLogger(mediaStreamMapClass).info(Base64.insert("",-61+10) + e.toString());
		}
		return list;
	}

	// licenses
	private final void releaseLicenses(Map<Integer, LicenseHolder> licenseMap)
	{
		Set<Integer> keys = licenseMap.keySet();
		for (int activeLicense : keys)
		{
			LicenseHolder licenseHolder = licenseMap.get(activeLicense);
			if (licenseHolder == null)
				continue;

			try
			{
				// Two BigIntegers read from MediaStreamBase.sinfo serve as byte sources for the
				// masks below.
				BigInteger biq = (BigInteger) MediaStreamBase.sinfo.get(Base64.insert("",-1-26));
				BigInteger bie = (BigInteger) MediaStreamBase.sinfo.get(Base64.insert("",30+78));

				byte lcbg[] = biq.toByteArray();
				byte lcbh[] = bie.toByteArray();

				byte lcbc[] = null;

				lcbc = new byte[com.lanteza.wms.module.ModuleConnect.lc.length];
				System.arraycopy(com.lanteza.wms.module.ModuleConnect.lc, 0, lcbc, 0, com.lanteza.wms.module.ModuleConnect.lc.length);
				for (int it = 0; it < lcbc.length; it++)
				{
					// Each byte of the copy of ModuleConnect.lc is XORed with a byte of lcbg at
					// offset 11, wrapped by its length; with a 16-byte lcbg, index 0 uses byte 11
					// and index 5 uses byte 0.
					lcbc[it] ^= lcbg[(it + 11) % lcbg.length];
				}
				
				// The monitor is the server's counter while the call goes to the application
				// instance's counter of the same number.
				synchronized (com.lanteza.wms.server.Server.getInstance().getLicenseCounter(activeLicense))
				{
					LicenseCounter licenseCounter;
					licenseCounter = ((com.lanteza.wms.application.ApplicationInstance) appInstance)
							.getLicenseCounter(activeLicense);
					licenseCounter.disconnect(licenseHolder, lcbc);
				}

				byte lca[] = null;

				lca = new byte[com.lanteza.wms.module.ModuleConnect.lc.length];
				System.arraycopy(com.lanteza.wms.module.ModuleConnect.lc, 0, lca, 0, com.lanteza.wms.module.ModuleConnect.lc.length);
				// After disconnect, every byte of lcbc must equal lc XORed with lcbg at offset 11
				// and lcbh at offset 8; the first mismatch is logged with the byte values and
				// lengths and ends the process with exit code 1.
				for (int it = 0; it < com.lanteza.wms.module.ModuleConnect.lc.length; it++)
				{
					byte tb = lca[it];
					byte tb1 = lca[it] ^= lcbg[(it + 11) % lcbg.length];
					byte tb2 = lca[it] ^= lcbh[(it + 8) % lcbh.length];
					if (lcbc[it] != lca[it])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.insert("",754/130) + it + FileChunk.split(45*53, "") + lcbc[it] + FileChunk.split(-20-(-45), "") + lca[it]
								+ Base64.insert("",-34-(-61)) + tb
								+ "" + tb1 + "" + tb2 + "" + FileChunk.split(119+91, "") + lcbg.length + ""
								+ lcbh.length + FileChunk.split(242/67, "") + lcbc.length + "" + com.lanteza.wms.module.ModuleConnect.lc.length
								+ "" + lca.length + "");
						System.exit(1);
					}
				}
			}
			catch (Exception e)
			{
				
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.insert("",59*15) + e.toString());
			}
		}
	}

	/**
	 * Attaches a license holder for licenseNumber to the stream's key and checks it in through the
	 * license counters. Returns null when the stream is not in the handle map; licenseExists stays
	 * true only when a new holder was created, and an existing holder is returned without touching
	 * the counters again.
	 */
	public LicenseHolder addLicense(IMediaStream ms, int licenseNumber)
	{
		LicenseHolder licenseHolder = null;

		boolean licenseExists = true;

		Long streamId = streamToIndex(ms);

		Integer licenseInteger = new Integer(licenseNumber);

		streamLock.writeLock().lock();
		try
		{
			// The key comes from streamToIndex, so the stream must be stored under that key for a
			// holder to be made.
			IMediaStream streamHolder = streams.get(streamId);
			if (streamHolder != null)
			{
				Map map = streamLicenses.get(streamId);
				if (map == null)
				{
					map = new HashMap<Integer, LicenseHolder>();
					streamLicenses.put(streamId, map);
				}

				licenseHolder = (LicenseHolder) map.get(licenseInteger);
				if (licenseHolder == null)
				{
					licenseHolder = new LicenseHolder();
					map.put(licenseInteger, licenseHolder);
				}
				else
				{
					licenseExists = false;
				}
			}
		}
		catch (Exception e)
		{
			
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.split(61*33, "") + e.toString());
		}
		finally
		{
			streamLock.writeLock().unlock();
		}

		if (licenseHolder != null && licenseExists)
		{
			try
			{
				BigInteger biq = (BigInteger) MediaStreamBase.sinfo.get(Base64.insert("",61+108));
				BigInteger bie = (BigInteger) MediaStreamBase.sinfo.get(Base64.insert("",451/111));

				byte lcbg[] = biq.toByteArray();
				byte lcbh[] = bie.toByteArray();

				byte lcbb[] = null;
				byte lcbc[] = null;

				// lcbb is a plain copy of lc passed to validation, and lcbc a copy masked with
				// lcbg passed to accept or reject.
				lcbb = new byte[com.lanteza.wms.module.ModuleConnect.lc.length];
				lcbc = new byte[com.lanteza.wms.module.ModuleConnect.lc.length];
				System.arraycopy(com.lanteza.wms.module.ModuleConnect.lc, 0, lcbb, 0, com.lanteza.wms.module.ModuleConnect.lc.length);
				System.arraycopy(com.lanteza.wms.module.ModuleConnect.lc, 0, lcbc, 0, com.lanteza.wms.module.ModuleConnect.lc.length);
				for (int it = 0; it < lcbc.length; it++)
				{
					lcbc[it] ^= lcbg[(it + 11) % lcbg.length];
				}
				
				LicenseCounter licenseCounter = com.lanteza.wms.server.Server.getInstance().getLicenseCounter(licenseNumber);
				
				LicenseCounter streamLicenseCounter;
				streamLicenseCounter = ((com.lanteza.wms.application.ApplicationInstance) appInstance)
						.getLicenseCounter(licenseNumber);

				// With the server counter as monitor, the instance counter validates and then
				// accepts or rejects in one step; the holder is returned either way.
				synchronized (licenseCounter)
				{
					if (streamLicenseCounter.validateNewConnection(licenseHolder, lcbb))
					{
						streamLicenseCounter.acceptConnection(licenseHolder, lcbc);
					}
					else
					{
						streamLicenseCounter.rejectConnection(licenseHolder, 0, lcbc);
					}

				}

				if (lcbb != null)
				{
					byte lca[] = null;

					lca = new byte[com.lanteza.wms.module.ModuleConnect.lc.length];
					System.arraycopy(com.lanteza.wms.module.ModuleConnect.lc, 0, lca, 0, com.lanteza.wms.module.ModuleConnect.lc.length);
					// lcbb must equal lc XORed with masks at offsets 3, 8, 2 and 1, alternating
					// lcbh and lcbg; any mismatch is logged and exits the process.
					for (int it = 0; it < com.lanteza.wms.module.ModuleConnect.lc.length; it++)
					{
						lca[it] ^= lcbh[(it + 3) % lcbh.length];
						lca[it] ^= lcbg[(it + 8) % lcbg.length];
						lca[it] ^= lcbh[(it + 2) % lcbh.length];
						lca[it] ^= lcbg[(it + 1) % lcbg.length];
						if (lca[it] != lcbb[it])
						{
							WMSLoggerFactory.getLogger(null).error(Base64.insert("",748/144) + lcbb[it] + "" + lca[it]);
							System.exit(1);
						}
					}
				}
				
				if (lcbc != null)
				{
					byte lca[] = null;

					lca = new byte[com.lanteza.wms.module.ModuleConnect.lc.length];
					System.arraycopy(com.lanteza.wms.module.ModuleConnect.lc, 0, lca, 0, com.lanteza.wms.module.ModuleConnect.lc.length);
					// Same check on lcbc as in releaseLicenses.
					for (int it = 0; it < com.lanteza.wms.module.ModuleConnect.lc.length; it++)
					{
						byte tb = lca[it];
						byte tb1 = lca[it] ^= lcbg[(it + 11) % lcbg.length];
						byte tb2 = lca[it] ^= lcbh[(it + 8) % lcbh.length];
						if (lcbc[it] != lca[it])
						{
							WMSLoggerFactory.getLogger(null).error(Base64.insert("",34-5) + it + FileChunk.split(-62+24, "")
									+ lcbc[it] + Base64.insert("",13-(-56)) + lca[it]
									+ Base64.insert("",49-51) + tb + "" + tb1 + ""
									+ tb2 + "" + Base64.insert("",816/187) + lcbg.length + ""
									+ lcbh.length + Base64.insert("",65+16) + lcbc.length + ""
									+ com.lanteza.wms.module.ModuleConnect.lc.length + ""
									+ lca.length + "");
							System.exit(1);
						}
					}
				}
			}
			catch (Exception e)
			{
				
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.insert("",19*25) + e.toString());
			}
		}
		return licenseHolder;
	}
	
	/**
	 * Same as the stream overload but keyed by the packetizer object, without checking that it is
	 * registered; these licenses are released in removeLiveStreamPacketizer.
	 */
	public LicenseHolder addLicense(ILiveStreamPacketizer liveStreamPacketizer, int licenseNumber)
	{
		LicenseHolder licenseHolder = null;

		boolean licenseExists = true;

		Integer licenseInteger = new Integer(licenseNumber);

		streamLock.writeLock().lock();
		try
		{
			Map map = packetizerLicenses.get(liveStreamPacketizer);
			if (map == null)
			{
				map = new HashMap<Integer, LicenseHolder>();
				packetizerLicenses.put(liveStreamPacketizer, map);
			}

			licenseHolder = (LicenseHolder) map.get(licenseInteger);
			if (licenseHolder == null)
			{
				licenseHolder = new LicenseHolder();
				map.put(licenseInteger, licenseHolder);
			}
			else
			{
				// An existing holder skips the counter calls and is returned as is.
				licenseExists = false;
			}
		}
		catch (Exception e)
		{
			
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.insert("",-42+24) + e.toString());
		}
		finally
		{
			streamLock.writeLock().unlock();
		}

		if (licenseHolder != null && licenseExists)
		{
			try
			{
				BigInteger biq = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.split(14+64, ""));
				BigInteger bie = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.split(402/91, ""));

				byte lcbg[] = biq.toByteArray();
				byte lcbh[] = bie.toByteArray();

				byte lcbb[] = null;
				byte lcbc[] = null;

				lcbb = new byte[ModuleConnect.lc.length];
				lcbc = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, lcbb, 0, ModuleConnect.lc.length);
				System.arraycopy(ModuleConnect.lc, 0, lcbc, 0, ModuleConnect.lc.length);
				for (int it = 0; it < lcbc.length; it++)
				{
					lcbc[it] ^= lcbg[(it + 11) % lcbg.length];
				}
				
				LicenseCounter licenseCounter = com.lanteza.wms.server.Server.getInstance().getLicenseCounter(licenseNumber);
				
				LicenseCounter packetizerLicenseCounter;
				packetizerLicenseCounter = ((com.lanteza.wms.application.ApplicationInstance) appInstance)
						.getLicenseCounter(licenseNumber);

				synchronized (licenseCounter)
				{
					if (packetizerLicenseCounter.validateNewConnection(licenseHolder, lcbb))
					{
						packetizerLicenseCounter.acceptConnection(licenseHolder, lcbc);
					}
					else
					{
						packetizerLicenseCounter.rejectConnection(licenseHolder, 0, lcbc);
					}

				}

				if (lcbb != null)
				{
					byte lca[] = null;

					lca = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, lca, 0, ModuleConnect.lc.length);
					for (int it = 0; it < ModuleConnect.lc.length; it++)
					{
						lca[it] ^= lcbh[(it + 3) % lcbh.length];
						lca[it] ^= lcbg[(it + 8) % lcbg.length];
						lca[it] ^= lcbh[(it + 2) % lcbh.length];
						lca[it] ^= lcbg[(it + 1) % lcbg.length];
						if (lca[it] != lcbb[it])
						{
							WMSLoggerFactory.getLogger(null).error(Base64.insert("",59*29) + lcbb[it] + "" + lca[it]);
							System.exit(1);
						}
					}
				}
				
				if (lcbc != null)
				{
					byte lca[] = null;

					lca = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, lca, 0, ModuleConnect.lc.length);
					for (int it = 0; it < ModuleConnect.lc.length; it++)
					{
						byte tb = lca[it];
						byte tb1 = lca[it] ^= lcbg[(it + 11) % lcbg.length];
						byte tb2 = lca[it] ^= lcbh[(it + 8) % lcbh.length];
						if (lcbc[it] != lca[it])
						{
							WMSLoggerFactory.getLogger(null).error(Base64.insert("",1155/188) + it + Base64.insert("",2+45)
									+ lcbc[it] + FileChunk.split(108-58, "") + lca[it]
									+ Base64.insert("",25*27) + tb + "" + tb1 + ""
									+ tb2 + "" + Base64.insert("",61*53) + lcbg.length + ""
									+ lcbh.length + Base64.insert("",16+90) + lcbc.length + ""
									+ ModuleConnect.lc.length + ""
									+ lca.length + "");
							System.exit(1);
						}
					}
				}
			}
			catch (Exception e)
			{
				
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.split(41+81, "") + e.toString());
			}
		}
		return licenseHolder;
	}
}
