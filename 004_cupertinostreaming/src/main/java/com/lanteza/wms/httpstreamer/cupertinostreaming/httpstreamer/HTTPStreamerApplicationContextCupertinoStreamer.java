/*
 * Holds the per-application settings for this HTTP streamer, together with a registry of VOD
 * action listeners. init reads each setting from the application properties, keeps the field's
 * initial value when a property is absent, and then derives calculatePlaylistBitrates from the two
 * calculated-bitrate flags. The listener set is guarded by synchronizing on the set itself. Each
 * notify method works on a snapshot of the set and calls the listeners after the lock is released.
 * Every listener call is wrapped in its own try/catch, so an exception is logged and the remaining
 * listeners are still called.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HTTPStreamerApplicationContextCupertinoStreamer extends HTTPStreamerApplicationContextBase
{
	/**
	 * Starting value for extXVersion, kept when init finds no matching property.
	 */
	public static final int EXTXVERSIONDEFAULT = 2;

	private boolean autoCreateMultibitratePlaylist = false;
	private boolean useCalculatedVideoBitrate = true;
	private boolean useCalculatedAudioBitrate = true;
	private boolean calculatePlaylistBitrates = true;
	private boolean calculateCodecs = true;
	private boolean calculateResolution = true;
	private boolean relativePlaylistPlaylists = true;
	private int extXVersion = EXTXVERSIONDEFAULT;

	/**
	 * The bitrate defaults below apply until init or a setter replaces them.
	 */
	private int defaultVideoBitrate = 250000;
	private int defaultAudioBitrate = 64000;
	private int maxCalulatedAudioBitrate = 0;
	private int maxCalulatedVideoBitrate = 0;
	/**
	 * Initial value 110, which a property in init can override.
	 */
	private int bitrateAdjustmentFactor = 110;
	/**
	 * Stays null unless a property or setPlaylistHostDomain provides a value.
	 */
	private String playlistHostDomain = null;
	private String playlistHostProtocol = Base64.insert("", 35*23);
	
	/**
	 * Held in a HashSet, so a listener added twice is stored once, and a single removal takes it
	 * out.
	 */
	private Set<IHTTPStreamerCupertinoVODActionNotify > vodActionNotifiers = new HashSet<IHTTPStreamerCupertinoVODActionNotify>();
	
	/**
	 * super.init runs first, and every setting is then read from getProperties(), with the current
	 * field value passed as the fallback.
	 */
	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem model)
	{
		super.init(appInstance, model);
		
		WMSProperties appProperties = getProperties();
		
		defaultVideoBitrate = appProperties.getPropertyInt(FileChunk.split(59+91, ""), defaultVideoBitrate);
		maxCalulatedVideoBitrate = appProperties.getPropertyInt(FileChunk.split((-47)-(-48), ""), maxCalulatedVideoBitrate);
		
		defaultAudioBitrate = appProperties.getPropertyInt(FileChunk.split(47-32, ""), defaultAudioBitrate);
		maxCalulatedAudioBitrate = appProperties.getPropertyInt(FileChunk.split(41*63, ""), maxCalulatedAudioBitrate);
		bitrateAdjustmentFactor = appProperties.getPropertyInt(FileChunk.split(-31-(-18), ""), bitrateAdjustmentFactor);
		
		autoCreateMultibitratePlaylist = appProperties.getPropertyBoolean(FileChunk.split(50+105, ""), autoCreateMultibitratePlaylist);
		useCalculatedVideoBitrate = appProperties.getPropertyBoolean(FileChunk.split(80-39, ""), useCalculatedVideoBitrate);
		useCalculatedAudioBitrate = appProperties.getPropertyBoolean(Base64.insert("", 596/159), useCalculatedAudioBitrate);
		relativePlaylistPlaylists = appProperties.getPropertyBoolean(Base64.insert("", 44+32), relativePlaylistPlaylists);
		calculateCodecs = appProperties.getPropertyBoolean(Base64.insert("", -45-(-41)), calculateCodecs);
		calculateResolution = appProperties.getPropertyBoolean(Base64.insert("", -15-(-2)), calculateResolution);
		playlistHostDomain = appProperties.getPropertyStr(Base64.insert("", 858/194), playlistHostDomain);
		playlistHostProtocol = appProperties.getPropertyStr(Base64.insert("", 648/96), playlistHostProtocol);
		
		extXVersion = appProperties.getPropertyInt(FileChunk.split(78-4, ""), extXVersion);
		
		// Computed after both flags are read, so no property is read for this field itself. It is
		// true when either flag is true; for example, video false with audio true gives true.
		calculatePlaylistBitrates = useCalculatedVideoBitrate || useCalculatedAudioBitrate;	
	}

    // vod action notifier
    
	public void addVODActionListener(IHTTPStreamerCupertinoVODActionNotify listener)
	{
		// HashSet is not thread-safe, so adds and removes lock on the set, as the snapshot copy
		// does.
		synchronized(vodActionNotifiers)
		{
			vodActionNotifiers.add(listener);
		}
	}
	
	public boolean removeVODActionListener(IHTTPStreamerCupertinoVODActionNotify listener)
	{
		synchronized(vodActionNotifiers)
		{
			return vodActionNotifiers.remove(listener);
		}
	}
	
	/**
	 * Returns null rather than an empty list when there are no listeners, which is why every
	 * caller checks for null. The copy also allows listeners to register or unregister during a
	 * callback without changing the list being iterated.
	 */
	private final List<IHTTPStreamerCupertinoVODActionNotify> copyVODActionListeners()
	{
		List<IHTTPStreamerCupertinoVODActionNotify> _vodActionNotifiers = null;
		synchronized(this.vodActionNotifiers)
		{
			if (vodActionNotifiers.size() > 0)
			{
				_vodActionNotifiers = new ArrayList<IHTTPStreamerCupertinoVODActionNotify>(this.vodActionNotifiers);
			}
		}
		return _vodActionNotifiers;
	}
	
	/**
	 * Passes every argument unchanged to each listener's onCreate, in the iteration order of the
	 * HashSet.
	 */
	public void notifyVODListenerOnCreate(IHTTPStreamerCupertinoIndex httpStreamerChunkIndex, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession session, String playlistPrefix, String tierName, String requestedTier)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> _vodActionNotifiers = copyVODActionListeners();
		if (_vodActionNotifiers != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify listener : _vodActionNotifiers)
			{
				try
				{
					listener.onCreate(httpStreamerChunkIndex, appContext, session, playlistPrefix, tierName, requestedTier);
				}
				catch(Exception e)
				{
					// Only the exception's toString is logged; the stack trace is not logged, and
					// the loop moves on to the next listener.
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(FileChunk.split(-65-(-63), "") + e.toString());
				}
			}
		}
		return;
	}
	
	/**
	 * Sends the same six arguments as the onCreate notification, but to onInit.
	 */
	public void notifyVODListenerOnInit(IHTTPStreamerCupertinoIndex httpStreamerChunkIndex, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession session, String playlistPrefix, String tierName, String requestedTier)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> _vodActionNotifiers = copyVODActionListeners();
		if (_vodActionNotifiers != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify listener : _vodActionNotifiers)
			{
				try
				{
					listener.onInit(httpStreamerChunkIndex, appContext, session, playlistPrefix, tierName, requestedTier);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(FileChunk.split(64+115, "") + e.toString());
				}
			}
		}
		return;
	}

	/**
	 * Calls onOpen on every listener in the snapshot, using the same snapshot-and-catch pattern.
	 */
	public void notifyVODListenerOnOpen(IHTTPStreamerCupertinoIndex httpStreamerChunkIndex, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession session, String playlistPrefix, String tierName, String requestedTier)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> _vodActionNotifiers = copyVODActionListeners();
		if (_vodActionNotifiers != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify listener : _vodActionNotifiers)
			{
				try
				{
					listener.onOpen(httpStreamerChunkIndex, appContext, session, playlistPrefix, tierName, requestedTier);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.insert("", 17*57) + e.toString());
				}
			}
		}
		return;
	}

	/**
	 * Calls onIndex on every listener with the index, context, session and playlist naming
	 * arguments.
	 */
	public void notifyVODListenerOnIndex(IHTTPStreamerCupertinoIndex httpStreamerChunkIndex, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession session, String playlistPrefix, String tierName, String requestedTier)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> _vodActionNotifiers = copyVODActionListeners();
		if (_vodActionNotifiers != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify listener : _vodActionNotifiers)
			{
				try
				{
					listener.onIndex(httpStreamerChunkIndex, appContext, session, playlistPrefix, tierName, requestedTier);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.insert("", 44+80) + e.toString());
				}
			}
		}
		return;
	}

	/**
	 * Reports the start of a chunk fill; isReset is passed through unchanged for listeners to
	 * interpret.
	 */
	public void notifyVODListenerOnFillChunkStart(IHTTPStreamerCupertinoIndex httpStreamerChunkIndex, IHTTPStreamerCupertinoIndexItem httpStreamerIndexChunk, LiveStreamPacketizerCupertinoChunk liveStreamPacketizerCupertinoChunk, boolean isReset)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> _vodActionNotifiers = copyVODActionListeners();
		if (_vodActionNotifiers != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify listener : _vodActionNotifiers)
			{
				try
				{
					listener.onFillChunkStart(httpStreamerChunkIndex, httpStreamerIndexChunk, liveStreamPacketizerCupertinoChunk, isReset);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(FileChunk.split(29*19, "") + e.toString());
				}
			}
		}		
		return;
	}
	
	/**
	 * The counterpart of the chunk-start notification, called with the same four arguments.
	 */
	public void notifyVODListenerOnFillChunkEnd(IHTTPStreamerCupertinoIndex httpStreamerChunkIndex, IHTTPStreamerCupertinoIndexItem httpStreamerIndexChunk, LiveStreamPacketizerCupertinoChunk liveStreamPacketizerCupertinoChunk, boolean isReset)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> _vodActionNotifiers = copyVODActionListeners();
		if (_vodActionNotifiers != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify listener : _vodActionNotifiers)
			{
				try
				{
					listener.onFillChunkEnd(httpStreamerChunkIndex, httpStreamerIndexChunk, liveStreamPacketizerCupertinoChunk, isReset);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(FileChunk.split(1128/224, "") + e.toString());
				}
			}
		}		
		
		return;
	}
	
	/**
	 * Sends each data packet, together with the last ID3 frames, only to listeners that also
	 * implement IHTTPStreamerCupertinoVODActionNotify2; the other listeners are skipped without
	 * error.
	 */
	public void notifyVODListenerOnFillChunkDataPacket(IHTTPStreamerCupertinoIndex httpStreamerChunkIndex, IHTTPStreamerCupertinoIndexItem httpStreamerIndexChunk, LiveStreamPacketizerCupertinoChunk liveStreamPacketizerCupertinoChunk, boolean isReset, AMFPacket dataPacket, ID3Frames lastFrames)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> _vodActionNotifiers = copyVODActionListeners();
		if (_vodActionNotifiers != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify listener : _vodActionNotifiers)
			{
				try
				{
 					// Registration takes the base interface, so the extended callback is found
 					// with a runtime type check.
 					if (listener instanceof IHTTPStreamerCupertinoVODActionNotify2)
					{
 						((IHTTPStreamerCupertinoVODActionNotify2)listener).onFillChunkDataPacket(httpStreamerChunkIndex, httpStreamerIndexChunk, liveStreamPacketizerCupertinoChunk, isReset, dataPacket, lastFrames);
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(FileChunk.split(47-(-55), "") + e.toString());
				}
			}
		}
		return;
	}
	
	/**
	 * Takes only the index, unlike the other notifications.
	 */
	public void notifyVODListenerOnDestroy(IHTTPStreamerCupertinoIndex httpStreamerChunkIndex)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> _vodActionNotifiers = copyVODActionListeners();
		if (_vodActionNotifiers != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify listener : _vodActionNotifiers)
			{
				try
				{
					listener.onDestroy(httpStreamerChunkIndex);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.insert("", 123-101) + e.toString());
				}
			}
		}		
		return;
	}

    // getters, setters
    
	public boolean isAutoCreateMultibitratePlaylist()
	{
		return autoCreateMultibitratePlaylist;
	}

	public void setAutoCreateMultibitratePlaylist(boolean autoCreateMultibitratePlaylist)
	{
		this.autoCreateMultibitratePlaylist = autoCreateMultibitratePlaylist;
	}

	public boolean isUseCalculatedVideoBitrate()
	{
		return useCalculatedVideoBitrate;
	}

	public void setUseCalculatedVideoBitrate(boolean useCalculatedVideoBitrate)
	{
		this.useCalculatedVideoBitrate = useCalculatedVideoBitrate;
	}

	public boolean isUseCalculatedAudioBitrate()
	{
		return useCalculatedAudioBitrate;
	}

	public void setUseCalculatedAudioBitrate(boolean useCalculatedAudioBitrate)
	{
		this.useCalculatedAudioBitrate = useCalculatedAudioBitrate;
	}

	public boolean isCalculatePlaylistBitrates()
	{
		return calculatePlaylistBitrates;
	}

	/**
	 * Overrides the value derived in init; a later call to init recomputes it from the two
	 * calculated-bitrate flags.
	 */
	public void setCalculatePlaylistBitrates(boolean calculatePlaylistBitrates)
	{
		this.calculatePlaylistBitrates = calculatePlaylistBitrates;
	}

	public int getDefaultVideoBitrate()
	{
		return defaultVideoBitrate;
	}

	public void setDefaultVideoBitrate(int defaultVideoBitrate)
	{
		this.defaultVideoBitrate = defaultVideoBitrate;
	}

	public int getDefaultAudioBitrate()
	{
		return defaultAudioBitrate;
	}

	public void setDefaultAudioBitrate(int defaultAudioBitrate)
	{
		this.defaultAudioBitrate = defaultAudioBitrate;
	}

	public int getMaxCalulatedAudioBitrate()
	{
		return maxCalulatedAudioBitrate;
	}

	public void setMaxCalulatedAudioBitrate(int maxCalulatedAudioBitrate)
	{
		this.maxCalulatedAudioBitrate = maxCalulatedAudioBitrate;
	}

	public int getMaxCalulatedVideoBitrate()
	{
		return maxCalulatedVideoBitrate;
	}

	public void setMaxCalulatedVideoBitrate(int maxCalulatedVideoBitrate)
	{
		this.maxCalulatedVideoBitrate = maxCalulatedVideoBitrate;
	}

	public int getBitrateAdjustmentFactor()
	{
		return bitrateAdjustmentFactor;
	}

	/**
	 * The new value is stored as given, with no range check.
	 */
	public void setBitrateAdjustmentFactor(int bitrateAdjustmentFactor)
	{
		this.bitrateAdjustmentFactor = bitrateAdjustmentFactor;
	}
	
	public String getPlaylistHostDomain()
	{
		return playlistHostDomain;
	}
	
	/**
	 * A null value is allowed, and it is also the initial state.
	 */
	public void setPlaylistHostDomain(String playlistHostDomain)
	{
		this.playlistHostDomain = playlistHostDomain;
	}
	
	public boolean isCalculateCodecs()
	{
		return calculateCodecs;
	}
	
	public void setCalculateCodecs(boolean calculateCodecs)
	{
		this.calculateCodecs = calculateCodecs;
	}
	
	public boolean isCalculateResolution()
	{
		return calculateResolution;
	}
	
	public void setCalculateResolution(boolean calculateResolution)
	{
		this.calculateResolution = calculateResolution;
	}
	
	public boolean isRelativePlaylistPlaylists()
	{
		return relativePlaylistPlaylists;
	}
	
	public void setRelativePlaylistPlaylists(boolean relativePlaylistPlaylists)
	{
		this.relativePlaylistPlaylists = relativePlaylistPlaylists;
	}
	
	public String getPlaylistHostProtocol()
	{
		return playlistHostProtocol;
	}
	
	public void setPlaylistHostProtocol(String playlistHostProtocol)
	{
		this.playlistHostProtocol = playlistHostProtocol;
	}
	
	public int getExtXVersion()
	{
		return extXVersion;
	}
	
	/**
	 * The value is stored without validation; init replaces it again from properties, with the
	 * current value as the fallback.
	 */
	public void setExtXVersion(int extXVersion)
	{
		this.extXVersion = extXVersion;
	}
}
