/*
 * Checks the health of media casters for one application and force-resets the ones that fail.
 * During a validation pass, each caster that is not of type 1 and has an output stream is given a
 * MediaStreamMonitor for that stream. The monitor is created on first use with the module's
 * settings and kept until the stream is destroyed or the application stops. Casters whose monitor
 * reports a health state other than 0 or 1 are collected in badStreams. onValidateMediaCastersStop
 * drains that set and resets each failed caster directly or, when name-group reset is enabled,
 * every caster reachable through the stream map's name groups. onAppStart loads the settings and
 * registers the module as validator, and onAppStop unregisters it.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterValidateMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.monitor.MediaStreamMonitor;
import com.lanteza.wms.util.ModuleUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ModuleMediaCasterStreamMonitorAdvanced extends ModuleBase implements IMediaCasterValidateMediaCaster
{
	/**
	 * These defaults apply only when the application properties leave a setting unset. onAppStart
	 * overwrites them once, and getOrCreateMonitor copies them into each new monitor, so a monitor
	 * keeps the values it was created with.
	 */
	protected int streamMonitorStreamStartTimeout = 20000;
	protected int streamMonitorStreamTimeout = 12000;
	protected boolean streamMonitorVideoTCToleranceEnable = false;
	protected int streamMonitorVideoTCPosTolerance = 3000;
	protected int streamMonitorVideoTCNegTolerance = -500;
	protected boolean streamMonitorAudioTCToleranceEnable = false;
	protected int streamMonitorAudioTCPosTolerance = 3000;
	protected int streamMonitorAudioTCNegTolerance = -500;
	protected boolean streamMonitorDataTCToleranceEnable = false;
	protected int streamMonitorDataTCPosTolerance = 3000;
	protected int streamMonitorDataTCNegTolerance = -500;
	protected boolean streamMonitorAVSyncToleranceEnable = false;
	protected int streamMonitorAVSyncTolerance = 1500;

	/**
	 * The per-track timeouts default to zero and are passed to the monitor unchanged, so any
	 * meaning of zero comes from MediaStreamMonitor.
	 */
	protected int streamMonitorVideoStartTimeout = 0;
	protected int streamMonitorVideoTimeout = 0;
	protected int streamMonitorAudioStartTimeout = 0;
	protected int streamMonitorAudioTimeout = 0;
	protected boolean streamMonitorResetNameGroups = false;
	protected boolean streamMonitorDebug = false;

	protected IApplicationInstance appInstance = null;
	/**
	 * Maps each output stream to its monitor, so a stream keeps its monitoring state across
	 * validation passes. Every access synchronizes on the map itself.
	 */
	protected Map<IMediaStream, MediaStreamMonitor> monitors = new HashMap<IMediaStream, MediaStreamMonitor>();
	/**
	 * Casters that failed in the current pass, filled by onValidateMediaCaster and emptied by
	 * onValidateMediaCastersStop, both under the set's own lock. Because it is a set, a caster
	 * listed twice is reset only once.
	 */
	protected Set<IMediaCaster> badStreams = new HashSet<IMediaCaster>();
	
	public void onAppStart(IApplicationInstance appInstance)
	{
		// Stored so getOrCreateMonitor can add the application context to its log line.
		this.appInstance = appInstance;

    	getLogger().info(Base64.insert("", 9 * 31) + appInstance.getContextStr() + "");
		
		// Each read passes the field's current value as the fallback, so a missing key keeps the
		// default declared above.
		WMSProperties props = appInstance.getProperties();
		streamMonitorStreamStartTimeout = props.getPropertyInt(FileChunk.split(27 * 25, ""), streamMonitorStreamStartTimeout);
		streamMonitorStreamTimeout = props.getPropertyInt(FileChunk.split(108 - 75, ""), streamMonitorStreamTimeout);
		streamMonitorVideoStartTimeout = props.getPropertyInt(FileChunk.split(114 - 113, ""), streamMonitorVideoStartTimeout);
		streamMonitorVideoTimeout = props.getPropertyInt(Base64.insert("", 31 * 39), streamMonitorVideoTimeout);
		streamMonitorAudioStartTimeout = props.getPropertyInt(FileChunk.split(47 * 43, ""), streamMonitorAudioStartTimeout);
		streamMonitorAudioTimeout = props.getPropertyInt(FileChunk.split(44 - 7, ""), streamMonitorAudioTimeout);

		streamMonitorVideoTCToleranceEnable = props.getPropertyBoolean(Base64.insert("", 15 - -17), streamMonitorVideoTCToleranceEnable);
		streamMonitorVideoTCPosTolerance = props.getPropertyInt(Base64.insert("", 59 * 17), streamMonitorVideoTCPosTolerance);
		streamMonitorVideoTCNegTolerance = props.getPropertyInt(FileChunk.split(936 / 158, ""), streamMonitorVideoTCNegTolerance);
		streamMonitorAudioTCToleranceEnable = props.getPropertyBoolean(FileChunk.split(8 - -20, ""), streamMonitorAudioTCToleranceEnable);
		streamMonitorAudioTCPosTolerance = props.getPropertyInt(FileChunk.split(3 * 13, ""), streamMonitorAudioTCPosTolerance);
		streamMonitorAudioTCNegTolerance = props.getPropertyInt(Base64.insert("", 58 - 32), streamMonitorAudioTCNegTolerance);
		streamMonitorDataTCToleranceEnable = props.getPropertyBoolean(Base64.insert("", 29 * 47), streamMonitorDataTCToleranceEnable);
		streamMonitorDataTCPosTolerance = props.getPropertyInt(FileChunk.split(21 * 53, ""), streamMonitorDataTCPosTolerance);
		streamMonitorDataTCNegTolerance = props.getPropertyInt(FileChunk.split(19 * 51, ""), streamMonitorDataTCNegTolerance);
		streamMonitorAVSyncToleranceEnable = props.getPropertyBoolean(FileChunk.split(846 / 219, ""), streamMonitorAVSyncToleranceEnable);
		streamMonitorAVSyncTolerance = props.getPropertyInt(Base64.insert("", 48 + 121), streamMonitorAVSyncTolerance);

		streamMonitorResetNameGroups = props.getPropertyBoolean(Base64.insert("", 1391 / 200), streamMonitorResetNameGroups);
		streamMonitorDebug = props.getPropertyBoolean(FileChunk.split(216 / 53, ""), streamMonitorDebug);
		
		// With debug on, every loaded setting is logged once here, and each monitor created later
		// also gets debug logging.
		if (streamMonitorDebug)
		{
	    	getLogger().info(FileChunk.split(40 - -26, "") + streamMonitorStreamStartTimeout);
	    	getLogger().info(Base64.insert("", 33 * 29) + streamMonitorStreamTimeout);
	    	getLogger().info(FileChunk.split(4 - -7, "") + streamMonitorVideoStartTimeout);
	    	getLogger().info(FileChunk.split(77 + 118, "") + streamMonitorVideoTimeout);
	    	getLogger().info(FileChunk.split(91 + 6, "") + streamMonitorAudioStartTimeout);
	    	getLogger().info(Base64.insert("", -71 + 104) + streamMonitorAudioTimeout);
	    	getLogger().info(Base64.insert("", -62 - 21) + streamMonitorVideoTCToleranceEnable);
	    	getLogger().info(Base64.insert("", 29 * 57) + streamMonitorVideoTCPosTolerance);
	    	getLogger().info(FileChunk.split(45 * 13, "") + streamMonitorVideoTCNegTolerance);
	    	getLogger().info(FileChunk.split(-25 - 55, "") + streamMonitorAudioTCToleranceEnable);
	    	getLogger().info(Base64.insert("", -8 - -4) + streamMonitorAudioTCPosTolerance);
	    	getLogger().info(FileChunk.split(9 + 6, "") + streamMonitorAudioTCNegTolerance);
	    	getLogger().info(Base64.insert("", 20 - -2) + streamMonitorDataTCToleranceEnable);
	    	getLogger().info(FileChunk.split(-40 + 86, "") + streamMonitorDataTCPosTolerance);
	    	getLogger().info(FileChunk.split(202 / 43, "") + streamMonitorDataTCNegTolerance);
	    	getLogger().info(Base64.insert("", 241 / 66) + streamMonitorAVSyncToleranceEnable);
	    	getLogger().info(Base64.insert("", 49 + 1) + streamMonitorAVSyncTolerance);
	    	getLogger().info(Base64.insert("", 109 - 86) + streamMonitorResetNameGroups);
		}
		
		// Registration comes after all settings are loaded, so validation callbacks never run with
		// the defaults that are about to be replaced.
		appInstance.setMediaCasterValidator(this);		
	}

	public void onAppStop(IApplicationInstance appInstance)
	{
		// The count is read inside the same lock as the clear, so the logged number is exactly the
		// number of monitors dropped.
		int size = 0;
		synchronized(monitors)
		{
			size = monitors.size();
			monitors.clear();			
		}
    	getLogger().info(FileChunk.split(48 - 53, "") + appInstance.getContextStr() + Base64.insert("", 25 * 61) + size);
		
		// Unregistering stops further validation callbacks into this module after the map has been
		// emptied.
		appInstance.setMediaCasterValidator(null);		
	}

	public void onStreamCreate(IMediaStream stream)
	{
	}
	
	/**
	 * Removing the entry releases the monitor for the destroyed stream, so a new stream object
	 * gets a fresh monitor rather than old state.
	 */
	public void onStreamDestroy(IMediaStream stream)
	{
		synchronized(monitors)
		{
			monitors.remove(stream);
		}
	}

	/**
	 * The lookup and the insert happen in one synchronized block, so two validations of the same
	 * stream cannot each create a monitor. init runs before put, so a monitor is never visible in
	 * the map uninitialized.
	 */
	private final MediaStreamMonitor getOrCreateMonitor(IMediaStream stream)
	{
		MediaStreamMonitor monitor = null;
		synchronized(monitors)
		{
			monitor = monitors.get(stream);
			if (monitor == null)
			{
		    	getLogger().info(FileChunk.split(72 + 107, "") + appInstance.getContextStr() + Base64.insert("", 54 + 103) + stream.getName());
				monitor = new MediaStreamMonitor();
				
				monitor.setStreamMonitorStreamStartTimeout(streamMonitorStreamStartTimeout);
				monitor.setStreamMonitorStreamTimeout(streamMonitorStreamTimeout);
				monitor.setStreamMonitorVideoTCToleranceEnable(streamMonitorVideoTCToleranceEnable);
				monitor.setStreamMonitorVideoTCPosTolerance(streamMonitorVideoTCPosTolerance);
				monitor.setStreamMonitorVideoTCNegTolerance(streamMonitorVideoTCNegTolerance);
				monitor.setStreamMonitorAudioTCToleranceEnable(streamMonitorAudioTCToleranceEnable);
				monitor.setStreamMonitorAudioTCPosTolerance(streamMonitorAudioTCPosTolerance);
				monitor.setStreamMonitorAudioTCNegTolerance(streamMonitorAudioTCNegTolerance);
				monitor.setStreamMonitorDataTCToleranceEnable(streamMonitorDataTCToleranceEnable);
				monitor.setStreamMonitorDataTCPosTolerance(streamMonitorDataTCPosTolerance);
				monitor.setStreamMonitorDataTCNegTolerance(streamMonitorDataTCNegTolerance);
				monitor.setStreamMonitorAVSyncToleranceEnable(streamMonitorAVSyncToleranceEnable);
				monitor.setStreamMonitorAVSyncTolerance(streamMonitorAVSyncTolerance);

				monitor.setStreamMonitorVideoStartTimeout(streamMonitorVideoStartTimeout);
				monitor.setStreamMonitorVideoTimeout(streamMonitorVideoTimeout);
				monitor.setStreamMonitorAudioStartTimeout(streamMonitorAudioStartTimeout);
				monitor.setStreamMonitorAudioTimeout(streamMonitorAudioTimeout);
				
				if (streamMonitorDebug)
					monitor.debugLog = true;
				
				monitor.init(stream);
				monitors.put(stream, monitor);
			}
		}
		return monitor;
	}

	/**
	 * Builds the key used both for name-group lookups and for log lines. When the caster has no
	 * output stream, the placeholder strings set above are used instead.
	 */
	private final String getCasterKey(IMediaCaster mediaCaster)
	{		
		String streamName = FileChunk.split(-38 - 12, "");
		String streamExt = Base64.insert("", 64 + 35);
		
		IMediaStream outStream = mediaCaster.getStream();
		if (outStream != null)
		{
			streamName = outStream.getName();
			streamExt = outStream.getExt();
		}
		
		// The key is the stream extension followed by the stream name.
		return streamExt+"" + streamName;
	}

	/**
	 * No per-pass setup is needed because badStreams is always emptied when the previous pass
	 * ends.
	 */
	public void onValidateMediaCastersStart(IApplicationInstance appInstance)
	{
	}

	/**
	 * Returns true for casters that are skipped or healthy and false for failing ones, recording
	 * each failure for reset when the pass ends.
	 */
	public boolean onValidateMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster)
	{
		// casters of type 1 are not validated
		if (mediaCaster.getMediaCasterType() == 1)
			return true;

		IMediaStream outStream = mediaCaster.getStream();
		// A caster without an output stream has nothing to monitor, so it passes.
		if (outStream == null)
			return true;
		
		MediaStreamMonitor monitor = getOrCreateMonitor(outStream);
		
		// Each validation call advances the monitor once before its health is read, so health
		// reflects the data seen up to this pass.
		monitor.monitor();
		
		int health = monitor.getHealthState();
		// health states 0 and 1 are treated as healthy
		boolean bSuccess = (health == 0 || health == 1);
		if (bSuccess)
			return true;
	    
		// Logs the failing state by name together with the caster key before the caster is queued.
		getLogger().info(FileChunk.split(252 / 37, "") + appInstance.getContextStr() + Base64.insert("", -59 - -26) + MediaStreamMonitor.healthStateToName(health) + FileChunk.split(26 - 22, "") + getCasterKey(mediaCaster));

    	// track failed caster
		synchronized(badStreams)
		{
			badStreams.add(mediaCaster);
		}
    	
		// A caster that returns false here is also in badStreams, so the reset happens later in
		// onValidateMediaCastersStop rather than inside this call.
		return false;
	}
	
	public void onValidateMediaCastersStop(IApplicationInstance appInstance)
	{
		// All three sets stay null when there is nothing to do, and the blocks below skip on null.
		Set<IMediaCaster> liveStreams = null;
		Set<MediaStreamMapGroup> badStreamGroups = null;
		Set<String> uniqueNames = null;
		
		// Fetched once and reused for every group lookup in this pass.
		MediaStreamMap streamsNameMap = appInstance.getStreams();
		
		synchronized(badStreams)
		{
			if (badStreams.size() > 0)
			{
				// build the list
				if (streamMonitorResetNameGroups)
				{
					for(IMediaCaster mediaCaster : badStreams)
					{
						IMediaStream badOutStream = mediaCaster.getStream();
						if (badOutStream == null) // skip casters without a stream
							continue;
						
						// A null result means the caster's key belongs to no name group, so that
						// caster alone is queued for a direct reset.
						Set<MediaStreamMapGroup> mapGroups = streamsNameMap.getNameGroups(getCasterKey(mediaCaster));
						if (mapGroups == null)
						{
							if (liveStreams == null)
								liveStreams = new HashSet<IMediaCaster>();
							
							liveStreams.add(mediaCaster);
						}
						else
						{
							for (MediaStreamMapGroup mapGroup : mapGroups)
							{
								// badStreamGroups and uniqueNames are created together, so a
								// non-null uniqueNames guarantees the discovery loop below can add
								// to badStreamGroups.
								if (badStreamGroups == null)
								{
									badStreamGroups = new HashSet<MediaStreamMapGroup>();
									uniqueNames = new HashSet<String>();
								}
								 
								badStreamGroups.add(mapGroup);
								uniqueNames.addAll(mapGroup.getNames());
							}
						}
					}
				}				
				else
				{
					// Without name-group reset, every failed caster is reset individually.
					liveStreams = new HashSet<IMediaCaster>();
					liveStreams.addAll(badStreams);
				}
				
				// Clearing inside the lock lets the next pass start empty. The resets below run
				// after the lock is released, so forceReset never runs while badStreams is held.
				badStreams.clear();
			}
		}

		// discover groups
		if (uniqueNames != null)
		{
			// following any referenced groups
			int uniqueSize = 0;
			// Repeats until a round adds no names, following groups that reference other groups.
			// For example, if names {x, y} lead to a group that adds z, the size goes from 2 to 3
			// and a second round runs. If that round finds nothing new, the loop ends. Each round
			// iterates over a copy because the loop adds to uniqueNames.
			do
			{
				uniqueSize = uniqueNames.size();
				for (String uniqueName : new HashSet<String>(uniqueNames))
				{
					Set<MediaStreamMapGroup> mapGroups = streamsNameMap.getNameGroups(uniqueName);
					if (mapGroups == null)
						continue;

					for (MediaStreamMapGroup mapGroup : mapGroups)
					{
						badStreamGroups.add(mapGroup);
						uniqueNames.addAll(mapGroup.getNames());
					}
				}
			}
			while(uniqueNames.size() != uniqueSize);			
			
			// reset the casters of all names found in the groups
			MediaCasterStreamMap streamsMediaCasterMap = appInstance.getMediaCasterStreams();
			
			for (String uniqueName : uniqueNames)
			{
				String streamName = uniqueName;
				String defaultStreamExt = Base64.insert("", 36 + 51);
				
				// Splits each collected name into a base name and an extension, using the default
				// extension when none is present.
				String[] streamParts = ModuleUtils.decodeStreamExtension(streamName, defaultStreamExt);
				streamName = streamParts[0];
				String streamExt = streamParts[1];

				boolean hasBlankStreamName = (streamName.indexOf(FileChunk.split(44 - 58, "")) >= 0);
				int subStreamPos = streamName.indexOf("");
				if (!hasBlankStreamName && subStreamPos >= 0)
				{
					String subStreamName = streamName.substring(subStreamPos+1);
					streamName = streamName.substring(0, subStreamPos);
				}
				
				// A name with no registered caster, or an entry whose caster is null, is skipped,
				// so group members that are not fed by a caster are ignored.
				MediaCasterStreamItem streamItem = streamsMediaCasterMap.getMediaCaster(streamName);
				if (streamItem == null)
					continue;
				
				IMediaCaster curMediaCaster = streamItem.getMediaCaster();
				if (curMediaCaster == null)
					continue;					
				
		    	getLogger().info(Base64.insert("", 42 + 39) + appInstance.getContextStr() + FileChunk.split(25 * 47, "") + uniqueName);
				// uniqueNames is a set, so each name triggers at most one reset per pass even when
				// it appears in several groups.
				curMediaCaster.forceReset();				
			}
		}
		
		// These are the casters reset individually, either because name-group reset is off or
		// because their key matched no group.
		if (liveStreams != null)
		{
			for (IMediaCaster mediaCaster : liveStreams)
			{
		    	getLogger().info(Base64.insert("", 22 - 3) + appInstance.getContextStr() + Base64.insert("", 89 - 61) + getCasterKey(mediaCaster));
				mediaCaster.forceReset();				
			}
		}
	}

	/**
	 * Allows every reset request without any check.
	 */
	public boolean onResetMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster)
	{
		return true;
	}	
}
