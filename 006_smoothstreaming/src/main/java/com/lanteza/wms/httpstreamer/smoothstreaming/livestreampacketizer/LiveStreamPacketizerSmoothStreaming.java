/*
 * Collects live audio and video packets into Smooth Streaming fragments, keeps the recent ones for
 * playback, and rebuilds the manifest XML after each change. The packet handler drives each track
 * through the same calls: startFragment opens a pending fragment keyed by its start time,
 * addFragment…MediaPacket appends frames, endFragment sets the duration, and setFragment…Header
 * turns the pending entry into a finished fragment and triggers updateISMCXML. Every step is also
 * recorded as a repeater item, and repeaterSeq counts them across both tracks. Three locks split
 * the shared state: reapeaterItemsLock guards the repeater lists, the sequence and the PlayReady
 * key and encryptors; ismcXMLLock guards the published manifest strings and is shared with the
 * data tracks; each fragment set has its own lock for its media info and time data.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTracks;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamPacketizerSmoothStreaming extends LiveStreamPacketizerBase
{
	/**
	 * Factor between milliseconds and the units fragment durations are kept in here: updateISMCXML
	 * multiplies the manifest target by it and getPlaylistDuration divides by it, so 24000 ms
	 * becomes 240,000,000 and back.
	 */
	public static final int MILLISTOSILVERLIGHT = 10000;
	/**
	 * Finished video fragments, stored by start timecode and trimmed against the buffer settings
	 * pushed in by init; 9 is the type every video call in this class uses, and 8 plays the same
	 * role for audio.
	 */
	protected SmoothStreamingFragments videoFragments = new SmoothStreamingFragments(9);
	protected SmoothStreamingFragments audioFragments = new SmoothStreamingFragments(8);
	
	/**
	 * Fragments still being built, keyed by start time; an entry lives from startFragment until
	 * setFragment…Header removes it, and clearFragment… drops all of them.
	 */
	protected Map<Long, SmoothStreamingPendingFragment> pendingVideoFragments = new HashMap<Long, SmoothStreamingPendingFragment>();
	protected Map<Long, SmoothStreamingPendingFragment> pendingAudioFragments = new HashMap<Long, SmoothStreamingPendingFragment>();
	
    protected String xmlISMC = FileChunk.split(35 * 49, "");
    /**
     * Pieces of the last manifest build, kept so callers can assemble their own output;
     * updateISMCXML writes all of them together inside ismcXMLLock and the synchronized getters
     * read them under the same lock.
     */
    protected String xmlSmoothStreamingMedia = "";
    protected boolean xmlIsVideo = false;
    protected String xmlStreamIndexVideo = "";
    protected String xmlQualityLevelVideo = "";
    protected String xmlSamplesVideo = "";
    protected boolean xmlIsAudio = false;
    protected String xmlStreamIndexAudio = "";
    protected String xmlQualityLevelAudio = "";
    protected String xmlSamplesAudio = "";
    protected boolean xmlIsData = false;
    protected String xmlData = "";
    protected boolean xmlIsProtection = false;
    protected String xmlProtection = "";
    
    /**
     * Shared with dataTracks, so data track changes and manifest reads and writes are ordered by
     * one monitor.
     */
    protected Object ismcXMLLock = new Object();
    public Object getManifestLock()
    {
    	return ismcXMLLock;
    }
			
	/**
	 * Replaced by a fresh instance in internalResetStream, which drops any state the old handler
	 * held.
	 */
	protected SmoothStreamingPacketHandler packetHandler = new SmoothStreamingPacketHandler();
	
	/**
	 * Defaults used when no property overrides them in init.
	 */
	protected int readAheadSize = 2;
	protected int smoothStreamingMediaMajorVersion = 2;
	protected int smoothStreamingMediaMinorVersion = 1;
	/**
	 * Passed to both fragment sets in init, together with the minimum count below, to decide how
	 * many fragments they keep.
	 */
	protected int smoothBufferTargetDuration = 50000; 	 // in ms
	protected int smoothMinimumVideoFragmentDuration = 0; // in ms
	protected int smoothBufferMinFragmentCount = 4;
	/**
	 * Converted with MILLISTOSILVERLIGHT in updateISMCXML; it sets the shortest time window the
	 * manifest lists.
	 */
	protected int smoothManifestTargetDuration = 24000; // in ms
	protected int smoothManifestMinFragmentCount = 4;
	/**
	 * Together with the minimum count below, used to trim a repeater list, but only when an
	 * end-of-fragment item is added.
	 */
	protected int smoothRepeaterTargetDuration = 24000;
	protected int smoothRepeaterMinFragmentCount = 4;
	protected int smoothPlayReadyH264ClearSize = 5;
	protected int smoothFragmentTargetAudioDuration = 2000;		// in ms
	protected int smoothFragmentMaximumAudioDuration = 20000;	// in ms
	/**
	 * Post-incremented when a fragment starts, so the first fragment of each track gets id 0, and
	 * a reset does not restart the count.
	 */
	protected long nextFragmentIdVideo = 0;
	protected long nextFragmentIdAudio = 0;
	/**
	 * 0 logs every finished fragment; otherwise ids up to and including this value are logged, so
	 * the default 10 logs the 11 fragments 0 to 10.
	 */
	protected int maxChunkLogCount = 10;
	protected int packetSortTime = 0;
	
	// Asset Repeater
	protected Object reapeaterItemsLock = new Object();

	/**
	 * Bumped once for each item added to either repeater list, under reapeaterItemsLock, so it
	 * increases across audio and video together.
	 */
	protected long repeaterSeq = 0;
	protected SmoothStreamingRepeaterList repeaterListAudio = null;
	protected SmoothStreamingRepeaterList repeaterListVideo = null;
	
	// Data Track Support
	protected SmoothStreamingDataTracks dataTracks = new SmoothStreamingDataTracks(ismcXMLLock);

	// PlayReady DRM
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	/**
	 * Audio and video get separate encryptor instances built from the same key info; both are
	 * replaced or cleared together under reapeaterItemsLock.
	 */
	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;

	/**
	 * Application context string followed by the stream name; handed to both fragment sets in
	 * init.
	 */
	protected String contextStr = "";

	/**
	 * Both repeater lists get the same lock object, so adding to either list and bumping
	 * repeaterSeq happen under one monitor.
	 */
	public LiveStreamPacketizerSmoothStreaming()
	{
		repeaterListAudio = new SmoothStreamingRepeaterList(reapeaterItemsLock,8);
		repeaterListVideo = new SmoothStreamingRepeaterList(reapeaterItemsLock,9);
	}
	
	public void init(String streamName, String extension, IApplicationInstance appInstance, LiveStreamPacketizerItem packetizerItem)
	{
		super.init(streamName, extension, appInstance, packetizerItem);

		contextStr = appInstance.getContextStr() + "" + streamName;

		WMSProperties props = getProperties();
		WMSProperties appProperties = appInstance.getProperties();
		
		// Each read passes the current field as the default, so a missing property leaves the
		// value declared above.
		readAheadSize										= props.getPropertyInt(FileChunk.split(605 / 115, ""), readAheadSize);
		smoothBufferTargetDuration							= props.getPropertyInt(FileChunk.split(63 - 59, ""), smoothBufferTargetDuration);
		smoothMinimumVideoFragmentDuration					= props.getPropertyInt(FileChunk.split(-12 - 11, ""), smoothMinimumVideoFragmentDuration);
		smoothManifestTargetDuration						= props.getPropertyInt(FileChunk.split(5 * 25, ""), smoothManifestTargetDuration);
		smoothRepeaterTargetDuration					= props.getPropertyInt(Base64.insert("", 45 * 35), smoothRepeaterTargetDuration);
		smoothBufferMinFragmentCount						= props.getPropertyInt(Base64.insert("", -17 - -31), smoothBufferMinFragmentCount);
		smoothManifestMinFragmentCount						= props.getPropertyInt(Base64.insert("", 57 * 61), smoothManifestMinFragmentCount);
		smoothRepeaterMinFragmentCount						= props.getPropertyInt(FileChunk.split(52 - 44, ""), smoothRepeaterMinFragmentCount);
		smoothPlayReadyH264ClearSize						= props.getPropertyInt(FileChunk.split(82 - 3, ""), smoothPlayReadyH264ClearSize);
		smoothFragmentTargetAudioDuration					= props.getPropertyInt(FileChunk.split(33 + 67, ""), smoothFragmentTargetAudioDuration);
		smoothFragmentMaximumAudioDuration					= props.getPropertyInt(FileChunk.split(-37 - -25, ""), smoothFragmentMaximumAudioDuration);
		maxChunkLogCount									= props.getPropertyInt(FileChunk.split(31 + 68, ""), maxChunkLogCount);
		// The same field is read from a second key; when both are set, the value from this later
		// read wins. The same applies to packetSortTime below.
		maxChunkLogCount									= props.getPropertyInt(FileChunk.split(39 + 98, ""), maxChunkLogCount);
		packetSortTime										= props.getPropertyInt(FileChunk.split(609 / 131, ""), packetSortTime);
		packetSortTime										= props.getPropertyInt(Base64.insert("", 261 / 43), packetSortTime);
		
		// Both fragment sets are configured only after all property reads above, so they get the
		// final values.
		videoFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		videoFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		videoFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		videoFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		videoFragments.setContextStr(contextStr);
		
		audioFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		audioFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		audioFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		audioFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		audioFragments.setContextStr(contextStr);
 	   
   		smoothStreamingMediaMajorVersion = props.getPropertyInt(Base64.insert("", 47 * 37), smoothStreamingMediaMajorVersion);
   		smoothStreamingMediaMinorVersion = props.getPropertyInt(Base64.insert("", 57 * 55), smoothStreamingMediaMinorVersion);
   		
		// Read after the stream-level properties, so an application-level setting replaces the
		// stream value.
		smoothStreamingMediaMajorVersion = appProperties.getPropertyInt(Base64.insert("", 574 / 135), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = appProperties.getPropertyInt(FileChunk.split(21 + 98, ""), smoothStreamingMediaMinorVersion);
		
		// PlayReady Support
		PlayReadyKeyInfo keyInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);
		// With no stored key info, an empty instance is passed to the module hook so the hook can
		// fill it in.
		if (keyInfo == null)
			keyInfo = new PlayReadyKeyInfo();
		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, keyInfo);
		// Incomplete key info is discarded and setPlayReadKeyInfo is not called, so the stream
		// keeps whatever key info it already had (null on a fresh packetizer) and fragments are
		// not encrypted.
		if (!keyInfo.isComplete())
			keyInfo = null;
        if (keyInfo != null)
        	setPlayReadKeyInfo(keyInfo);
		
		// Initialized last, after settings and key info are in place, with this packetizer as its
		// target for the fragment calls.
		packetHandler.init(this);
 	}
	
	// PlayReady Support
	public void setPlayReadKeyInfo(PlayReadyKeyInfo pr)
	{
		// Key info and both encryptors change inside one lock so a reader never sees a key without
		// matching encryptors; passing null clears all three.
		synchronized(reapeaterItemsLock)
		{
			playReadyKeyInfo = pr;
			if (pr != null)
			{
				playReadyEncryptorAudio = new PlayReadyEncryptor();
				playReadyEncryptorAudio.init(pr);
				playReadyEncryptorVideo = new PlayReadyEncryptor();
				playReadyEncryptorVideo.init(pr);
			}
			else
			{
				playReadyEncryptorAudio = null;
				playReadyEncryptorVideo = null;
			}
		}
		// Logging happens outside the lock and only when a key was set.
		if (pr != null)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.split(53 * 53, "") + contextStr + Base64.insert("", 22 + 103) + PlayReadyUtils.algorithmIdToString(pr.getAlgorithmId()) + FileChunk.split(25 - -47, "") + pr.getKeyIdAsString());
		}
	}
	/**
	 * Taken under the same lock as setPlayReadKeyInfo so the returned key matches the current
	 * encryptors.
	 */
	public PlayReadyKeyInfo getPlayReadKeyInfo()
	{
		synchronized(reapeaterItemsLock)
		{
			return playReadyKeyInfo;
		}
	}	
	
	//
	//  Methods for handling packets
	// 
	public void internalStartStream(IMediaStream stream)
	{
		packetHandler.startStream(stream);
	}
	
	public void internalResetStream(IMediaStream stream)
	{
		// Resetting discards the handler, then clears both tracks; each clear rebuilds the
		// manifest and adds a clear item (repeater type 5) to its repeater list.
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(FileChunk.split(450 / 123, "") + stream.getContextStr()+ "");
		packetHandler = new SmoothStreamingPacketHandler();
		packetHandler.init(this);
		clearFragmentAudio();
		clearFragmentVideo();
	}

	public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
	{
		// One timestamp is used both for touch and for the handler, so both see the same arrival
		// time.
		long now = System.currentTimeMillis();
		touch(now);
		packetHandler.handlePacket(now, stream, packet);
	}

	//
	//  Repeater Methods
	//
	public long getRepeaterAudioLastSeqence()
	{
		return repeaterListAudio.getRepeaterLastSeqence();
	}

	public void getRepeaterAudioItems(List<SmoothStreamingRepeaterHolder> items, long clientLastSeq)
	{
		repeaterListAudio.getRepeaterItems(items, clientLastSeq);
	}
	
	public long getRepeaterVideoLastSeqence()
	{
		return repeaterListVideo.getRepeaterLastSeqence();
	}

	/**
	 * Covers both tracks; the per-track methods above ask each list for its own last sequence
	 * instead.
	 */
	public long getRepeaterLastSeqence()
	{
		synchronized (reapeaterItemsLock)
		{
			return repeaterSeq;
		}
	}

	public void getRepeaterVideoItems(List<SmoothStreamingRepeaterHolder> items, long sinceSeq)
	{
		repeaterListVideo.getRepeaterItems(items, sinceSeq);
	}

	/**
	 * Every audio repeater event comes through here; only end-of-fragment events pass trim as
	 * true, so the list is trimmed once per finished fragment rather than per packet.
	 */
	private final void addAudioRepeaterItem(SmoothStreamingRepeaterHolder holder, boolean trim)
	{
		synchronized (reapeaterItemsLock)
		{
			repeaterListAudio.addRepeaterItem(holder);
			repeaterSeq++;
			if (trim)
			{
				// Trimming keeps at least smoothRepeaterMinFragmentCount items' worth of fragments
				// and about smoothRepeaterTargetDuration, measured against the earlier of the two
				// tracks' latest start times.
				repeaterListAudio.trim(smoothRepeaterMinFragmentCount, smoothRepeaterTargetDuration, getLatestStartTimecode());
			}
		}
	}

	private final void addVideoRepeaterItem(SmoothStreamingRepeaterHolder holder, boolean trim)
	{
		synchronized (reapeaterItemsLock)
		{
			repeaterListVideo.addRepeaterItem(holder);
			repeaterSeq++;
			if (trim)
			{
				repeaterListVideo.trim(smoothRepeaterMinFragmentCount, smoothRepeaterTargetDuration, getLatestStartTimecode());
			}
		}
	}


	/**
	 * Builds the finished fragment from a pending one: timing and media info are copied, the
	 * header bytes go first, then each frame's fragment list in arrival order. The
	 * latestStartTimecode argument is computed by the caller before this fragment is added, so the
	 * trim uses the state from before the add.
	 */
	private final void addFragment(SmoothStreamingFragments fragments, SmoothStreamingPendingFragment pendingFragment, SmoothStreamingFragmentHeader header, long latestStartTimecode)
	{
		SmoothStreamingFragment fragment = new SmoothStreamingFragment();
 		
		fragment.setStartTimecode(pendingFragment.startTime);
		fragment.setStopTimecode(pendingFragment.startTime + pendingFragment.duration);
		fragment.setMediaInfoAudio(pendingFragment.mediaInfoAudio);
		fragment.setMediaInfoVideo(pendingFragment.mediaInfoVideo);
		fragment.setDuration(pendingFragment.duration);
		
 		RTPPacketFragmentList fragmentList = fragment.getFragmentList();
 		
 		// The header has to come before the frames because the fragment's bytes are sent in list
 		// order.
 		fragmentList.addPacketFragment(header.getHeaderData());
 		
		for (SmoothStreamingMediaPacket media : pendingFragment.frames)
		{
			RTPPacketFragmentList packetFragList = media.getFragmentList();

			fragmentList.addPacketFragments(packetFragList);
		}

		// Keyed by start timecode; a second fragment with the same start replaces the first only
		// if SmoothStreamingFragments keys that way, so keep start times unique.
		fragments.addFragment(fragment.getStartTimecode(), fragment);
 		fragments.trim(latestStartTimecode);

		// Every finished fragment rebuilds the whole manifest under ismcXMLLock.
		updateISMCXML();
	}

	//
	// Audio Fragments
	//
	public void clearFragmentAudio()
	{
		// Pending and finished audio fragments are dropped, the manifest is rebuilt, and a clear
		// item (repeater type 5) tells repeater readers to discard audio; no trim is done.
		pendingAudioFragments.clear();
		audioFragments.clear();

		updateISMCXML();

		SmoothStreamingRepeaterHolder holder = new SmoothStreamingRepeaterHolder();
		holder.setType(8);
		holder.setRepeaterType(5);

		addAudioRepeaterItem(holder, false);
	}
	
	/**
	 * Opens a pending audio fragment and records a start item (repeater type 1). The id is taken
	 * even if a later call with the same start time replaces this entry in the map.
	 */
	public void startFragmentAudio(long startTime)
	{
		SmoothStreamingPendingFragment pendingFragment = new SmoothStreamingPendingFragment();
		pendingFragment.startTime = startTime;
		pendingFragment.fragmentId = nextFragmentIdAudio++;

		// Boxed key; lookups work by value. A duplicate start time overwrites the earlier pending
		// entry, and its frames are lost.
		pendingAudioFragments.put(new Long(startTime), pendingFragment);

		SmoothStreamingRepeaterHolder holder = new SmoothStreamingRepeaterHolder();
		holder.setFragmentId(pendingFragment.fragmentId);
		holder.setType(8);
		holder.setRepeaterType(1);
		holder.setStartTime(startTime);

		addAudioRepeaterItem(holder, false);
	}

	/**
	 * A null packet is ignored silently; a packet for an unknown start time is only logged and
	 * never reaches a fragment or the repeater list.
	 */
	public void addFragmentAudioMediaPacket(long startTime, SmoothStreamingMediaPacket media)
	{
		if (media != null)
		{
			SmoothStreamingPendingFragment pendingFragment = pendingAudioFragments.get(new Long(startTime));
			if (pendingFragment != null)
			{
				pendingFragment.frames.add(media);

				SmoothStreamingRepeaterHolder holder = new SmoothStreamingRepeaterHolder();
				holder.setFragmentId(pendingFragment.fragmentId);
				holder.setType(8);
				holder.setRepeaterType(2);
				holder.setStartTime(startTime);
				holder.setMediaPacket(media);

				addAudioRepeaterItem(holder, false);
			}
			else
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.insert("", 108 - 67) + getContextStr() + Base64.insert("", 48 - 61) + startTime);
			}
		}
	}

	/**
	 * Gives the earlier of the two tracks' last start timecodes, ignoring a track whose value is
	 * not positive; for example audio 5000 and video 3000 give 3000, audio only gives 5000, and
	 * neither gives -1.
	 */
	private final long getLatestStartTimecode()
	{
		long aTime = audioFragments.getLastStartTimecode();
		long vTime = videoFragments.getLastStartTimecode();
		if (aTime > 0 && vTime > 0)
			return Math.min(aTime, vTime);

		if (aTime > 0)
			return aTime;

		if (vTime > 0)
			return vTime;

		return -1;
	}
	
	/**
	 * Finishes an audio fragment: the pending entry is removed, built into audioFragments, and a
	 * header item (repeater type 3) with the header and media info is recorded. endFragmentAudio
	 * must come first, because after this call the entry is gone and a later end call only logs a
	 * warning; the built fragment carries whatever duration the entry held at this point.
	 */
	public void setFragmentAudioHeader(long startTime, SmoothStreamingFragmentHeader header, SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		SmoothStreamingPendingFragment pendingFragment = pendingAudioFragments.remove(new Long(startTime));
		if (pendingFragment != null)
		{
			pendingFragment.mediaInfoAudio = mediaInfoAudio;

			addFragment(audioFragments, pendingFragment, header, getLatestStartTimecode());

			SmoothStreamingRepeaterHolder holder = new SmoothStreamingRepeaterHolder();
			holder.setFragmentId(pendingFragment.fragmentId);
			holder.setType(8);
			holder.setRepeaterType(3);
			holder.setStartTime(startTime);
			holder.setFragmentHeader(header);
			holder.setMediaInfoAudio(mediaInfoAudio);

			addAudioRepeaterItem(holder, false);

			// Log line shows the duration divided by 10000, which turns the stored units back into
			// milliseconds.
			if (maxChunkLogCount == 0 || pendingFragment.fragmentId <= maxChunkLogCount)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(FileChunk.split(30 + 1, "") + getContextStr() + FileChunk.split(-2 - 50, "") + pendingFragment.fragmentId + FileChunk.split(1094 / 216, "") + pendingFragment.frames.size() + FileChunk.split(25 * 35, "") + (pendingFragment.duration / 10000));
			}
		}
	}

	/**
	 * Sums the gaps between consecutive frame timecodes, plus the gap from the last frame to
	 * latestTime; a negative gap reuses the previous non-negative one. For timecodes 100, 140,
	 * 130, 180 and latestTime 170, the gaps are 40, 40 (the negative -10 is replaced), 50, and
	 * finally 50 (for -10 again), giving 180. With no frames the result is 0.
	 */
	public long recalculateDuration(SmoothStreamingPendingFragment pendingFragment, long latestTime)
	{
		long duration = 0;
		long prevDelta = 0;
		long prevTimecode = -1;

		for (SmoothStreamingMediaPacket media : pendingFragment.frames)
		{
			long timecode = media.getTimecode();

			if (prevTimecode >= 0)
			{
				long delta = timecode - prevTimecode;
				// prevDelta is not updated on a replaced gap, so a run of negative gaps keeps
				// reusing the last good one; if the first gap is negative, 0 is used.
				if (delta < 0)
					delta = prevDelta; // some timeline changes can cause a
										// negative offset
				else
					prevDelta = delta;
				duration += delta;
			}
			prevTimecode = timecode;
		}

		// Skipped when there were no frames, so an empty fragment never adds latestTime itself.
		if (prevTimecode >= 0)
		{
			long delta = latestTime - prevTimecode;
			if (delta < 0)
				delta = prevDelta; // some timeline changes can cause a negative
									// offset
			duration += delta;
		}

		return duration;
	}

	public void endFragmentAudio(long startTime, long endTime)
	{
		// The entry stays in the pending map after this call; only setFragmentAudioHeader removes
		// it.
		SmoothStreamingPendingFragment pendingFragment = pendingAudioFragments.get(new Long(startTime));
		if (pendingFragment != null)
		{
			// Normally end minus start; the frame-based recalculation is used only when this is
			// negative.
			pendingFragment.duration = endTime - startTime;

			// Sometime we get bad duration values, calculate it ourself
			if (pendingFragment.duration < 0)
			{
				pendingFragment.duration = recalculateDuration(pendingFragment, endTime);
			}

			SmoothStreamingRepeaterHolder holder = new SmoothStreamingRepeaterHolder();
			holder.setFragmentId(pendingFragment.fragmentId);
			holder.setType(8);
			holder.setRepeaterType(4);
			holder.setStartTime(startTime);
			holder.setEndTime(endTime);

			// The end item (repeater type 4) is the only audio event that trims the repeater list.
			addAudioRepeaterItem(holder, true);
		}
		else
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.split(442 / 78, "") + getContextStr() + Base64.insert("", 37 * 57) + startTime);
		}
	}

	//
	// Video Fragments
	//
	public void clearFragmentVideo()
	{
		// Same steps as clearFragmentAudio, applied to the video maps, the video fragment set and
		// the video repeater list.
		pendingVideoFragments.clear();
		videoFragments.clear();

		updateISMCXML();

		SmoothStreamingRepeaterHolder holder = new SmoothStreamingRepeaterHolder();
		holder.setType(9);
		holder.setRepeaterType(5);

		addVideoRepeaterItem(holder, false);
	}
	

	/**
	 * Video counterpart of startFragmentAudio, with its own id counter and pending map.
	 */
	public void startFragmentVideo(long startTime)
	{
		SmoothStreamingPendingFragment pendingFragment = new SmoothStreamingPendingFragment();
		pendingFragment.startTime = startTime;
		pendingFragment.fragmentId = nextFragmentIdVideo++;

		pendingVideoFragments.put(new Long(startTime), pendingFragment);

		SmoothStreamingRepeaterHolder holder = new SmoothStreamingRepeaterHolder();
		holder.setFragmentId(pendingFragment.fragmentId);
		holder.setType(9);
		holder.setRepeaterType(1);
		holder.setStartTime(startTime);

		addVideoRepeaterItem(holder, false);
	}
	

	/**
	 * Same rules as the audio version: null packets are ignored, and unknown start times are only
	 * logged.
	 */
	public void addFragmentVideoMediaPacket(long startTime, SmoothStreamingMediaPacket media)
	{
		if (media != null)
		{
			SmoothStreamingPendingFragment pendingFragment = pendingVideoFragments.get(new Long(startTime));
			if (pendingFragment != null)
			{
				pendingFragment.frames.add(media);

				SmoothStreamingRepeaterHolder holder = new SmoothStreamingRepeaterHolder();
				holder.setFragmentId(pendingFragment.fragmentId);
				holder.setType(9);
				holder.setRepeaterType(2);
				holder.setStartTime(startTime);
				holder.setMediaPacket(media);

				addVideoRepeaterItem(holder, false);
			}
			else
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.insert("", 77 - 30) + getContextStr() + FileChunk.split(17 * 51, "") + startTime);
			}
		}
	}

	/**
	 * Same order rules as setFragmentAudioHeader: call endFragmentVideo first, since this removes
	 * the pending entry.
	 */
	public void setFragmentVideoHeader(long startTime, SmoothStreamingFragmentHeader header, SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		SmoothStreamingPendingFragment pendingFragment = pendingVideoFragments.remove(new Long(startTime));
		if (pendingFragment != null)
		{
			pendingFragment.mediaInfoVideo = mediaInfoVideo;

			addFragment(videoFragments, pendingFragment, header, getLatestStartTimecode());

			SmoothStreamingRepeaterHolder holder = new SmoothStreamingRepeaterHolder();
			holder.setFragmentId(pendingFragment.fragmentId);
			holder.setType(9);
			holder.setRepeaterType(3);
			holder.setStartTime(startTime);
			holder.setFragmentHeader(header);
			holder.setMediaInfoVideo(mediaInfoVideo);

			addVideoRepeaterItem(holder, false);

			if (maxChunkLogCount == 0 || pendingFragment.fragmentId <= maxChunkLogCount)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(FileChunk.split(76 + 82, "") + getContextStr() + Base64.insert("", 21 + 81) + pendingFragment.fragmentId + Base64.insert("", 50 - 46) + pendingFragment.frames.size() + Base64.insert("", 17 * 21) + (pendingFragment.duration / 10000));
			}
		}
	}


	/**
	 * Video counterpart of endFragmentAudio, including the recalculation on a negative duration
	 * and the repeater trim.
	 */
	public void endFragmentVideo(long startTime, long endTime)
	{
		SmoothStreamingPendingFragment pendingFragment = pendingVideoFragments.get(new Long(startTime));
		if (pendingFragment != null)
		{
			pendingFragment.duration = endTime - startTime;

			// Sometime we get bad duration values, calculate it ourself
			if (pendingFragment.duration < 0)
			{
				pendingFragment.duration = recalculateDuration(pendingFragment, endTime);
			}

			SmoothStreamingRepeaterHolder holder = new SmoothStreamingRepeaterHolder();
			holder.setFragmentId(pendingFragment.fragmentId);
			holder.setType(9);
			holder.setRepeaterType(4);
			holder.setStartTime(startTime);
			holder.setEndTime(endTime);

			addVideoRepeaterItem(holder, true);
		}
		else
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.insert("", -43 - 7) + getContextStr() + Base64.insert("", 29 * 3) + startTime);
		}
	}


	/**
	 * Rebuilds the manifest from the current fragments. Everything is built in local buffers
	 * first, then all published fields are swapped in together inside ismcXMLLock, so readers see
	 * either the old set or the new one.
	 */
	public void updateISMCXML()
	{
		try
		{
			StringBuffer xmlStreamIndexVideo = new StringBuffer("");
			StringBuffer xmlSamplesVideo = new StringBuffer("");
			StringBuffer xmlQualityLevelVideo = new StringBuffer("");
			StringBuffer xmlStreamIndexAudio = new StringBuffer("");
			StringBuffer xmlQualityLevelAudio = new StringBuffer("");
			StringBuffer xmlSamplesAudio = new StringBuffer("");
			StringBuffer xmlData = new StringBuffer("");
			StringBuffer xmlProtection = new StringBuffer("");

			int videoSize = videoFragments.size();
			int audioSize = audioFragments.size();
			int dataSize = dataTracks.getDataTrackCount();
			
			// With no fragments in either track the method returns before the lock, and the stored
			// strings keep their last values.
			if (videoSize == 0 && audioSize == 0)
				return;
 			
			// Each array gives a track's start at [0] and stop at [1], and [2] is compared with
			// the target window; a null array means that track offers no range.
			long[] aTime = audioFragments.getStartStopTimecodes(smoothManifestMinFragmentCount);
			long[] vTime = videoFragments.getStartStopTimecodes(smoothManifestMinFragmentCount);

			// Pick the time window published in the manifest from the audio and video ranges
			long duration = smoothManifestTargetDuration * MILLISTOSILVERLIGHT;
			// The window is the manifest target or the longer span a track reports: with the 24000
			// ms default and a track reporting 300,000,000, the window is 300,000,000.
			if (aTime != null)
			{
				duration = Math.max(duration, aTime[2]);
			}
			if (vTime != null)
			{
				duration = Math.max(duration, vTime[2]);
			}
			
			// If neither track returns a range, both stay -1 and are passed as-is to getTimeInfo.
			long startTime = -1;
			long stopTime = -1;
			
			// With both tracks the window is fitted to their overlap, the later start to the
			// earlier stop.
			if (aTime != null && vTime != null)
			{
				long aStartTime = aTime[0];
				long vStartTime = vTime[0];

				long aStopTime = aTime[1];
				long vStopTime = vTime[1];
				
				long tStartTime = Math.max(aStartTime, vStartTime);
				long tStopTime = Math.min(aStopTime, vStopTime);
				long tDuration = tStopTime - tStartTime;
				// Overlap long enough: the window ends where the overlap ends. For example audio 0
				// to 300M and video 10M to 290M with a 240M window give an overlap of 280M, so the
				// window runs 50M to 290M.
				if (tDuration >= duration)
				{
					stopTime = tStopTime;
					startTime = stopTime - duration;
					// Clamping keeps the window length: it shifts to start at 0 instead of
					// shrinking.
					if (startTime < 0)
					{
						startTime = 0;
						stopTime = startTime + duration;
					}
				}
				else if (tDuration > 0)
				{
					// Short overlap: the window starts at the overlap and runs forward, but if
					// that passes the later of the two stops it is pulled back to end there, then
					// clamped at 0 as above.
					startTime = tStartTime;
					stopTime = startTime + duration;
					if (stopTime > Math.max(aTime[1], vTime[1]))
					{
						stopTime = Math.max(aTime[1], vTime[1]);
						startTime = stopTime - duration;
						if (startTime < 0)
						{
							startTime = 0;
							stopTime = startTime + duration;
						}
					}
				}
				else
				{
					// No overlap: the window ends at the later stop of the two tracks.
					stopTime = Math.max(aTime[1], vTime[1]);
					startTime = stopTime - duration;
					if (startTime < 0)
					{
						startTime = 0;
						stopTime = startTime + duration;
					}
				}
			}
			else if (aTime != null)
			{
				// Single track: the window ends at that track's stop, clamped at 0 the same way.
				stopTime = aTime[1];
				startTime = stopTime - duration;
				if (startTime < 0)
				{
					startTime = 0;
					stopTime = startTime + duration;
				}
			}
			else if (vTime != null)
			{
				stopTime = vTime[1];
				startTime = stopTime - duration;
				if (startTime < 0)
				{
					startTime = 0;
					stopTime = startTime + duration;
				}
			}
			
			// Root element text built from the major and minor version and readAheadSize set in
			// init.
			String xmlSmoothStreamingMedia = FileChunk.split(15 + 2, "") + smoothStreamingMediaMajorVersion + Base64.insert("", -11 - 22) + smoothStreamingMediaMinorVersion + FileChunk.split(863 / 183, "") + readAheadSize + FileChunk.split(392 / 65, "") + "\n";

			if (audioSize > 0)
			{
				// Held while reading media info and time data so a concurrent add or trim on
				// audioFragments does not change them mid-build.
				synchronized (audioFragments.getLock())
				{
					SmoothStreamingMediaInfoAudio mediaInfo = audioFragments.getMediaInfoAudio();

					xmlStreamIndexAudio.append(Base64.insert("", 52 - 54));

					String subtype = "";
					// The format bytes are written as hex only when present; otherwise the subtype
					// text is empty.
					if (mediaInfo.getAudioWaveFormatEx() != null)
						subtype = FileChunk.split(15 + 102, "") + BufferUtils.encodeHexString(mediaInfo.getAudioWaveFormatEx()) + "";
					String audioIndex = mediaInfo.getAudioFourCC();

					String xml2 = Base64.insert("", -63 - -25) + audioIndex + Base64.insert("", 1227 / 205) + mediaInfo.getAudioSamplingRate() + FileChunk.split(43 * 13, "") + mediaInfo.getAudioChannels() + Base64.insert("", 751 / 248)
							+ mediaInfo.getAudioBitsPerSample() + FileChunk.split(10 - 39, "") + mediaInfo.getAudioPacketSize() + Base64.insert("", 31 * 3) + mediaInfo.getAudioTag() + "" + subtype + FileChunk.split(57 * 35, "") + "\n";
					xmlQualityLevelAudio.append(xml2);

					List<long[]> timeInfo = audioFragments.getTimeInfo(startTime, stopTime, smoothManifestMinFragmentCount);
					int timeInfoSize = timeInfo.size();
					int i = 0;
					for (long[] time : timeInfo)
					{
						i++;
						String lastT = "";
						// Only the last sample entry gets an extra value, the difference of its
						// first two values; every earlier entry carries only its start time.
						if (i == timeInfoSize)
							lastT = FileChunk.split(302 / 55, "") + (time[1] - time[0]) + "";
						String xml3 = Base64.insert("", -9 - -58) + time[0] + "" + lastT + Base64.insert("", 59 - 11) + "\n";
						xmlSamplesAudio.append(xml3);
					}
				}
			}

			if (videoSize > 0)
			{
				synchronized (videoFragments.getLock())
				{
					// Same steps as the audio block, under the video fragment set's own lock.
					SmoothStreamingMediaInfoVideo mediaInfo = videoFragments.getMediaInfoVideo();

					String xml1 = FileChunk.split(-25 - 48, "") + mediaInfo.getVideoWidth() + Base64.insert("", 11 * 13) + mediaInfo.getVideoHeight() + Base64.insert("", 43 - -38) + mediaInfo.getDisplayWidth() + FileChunk.split(37 - 33, "")
							+ mediaInfo.getDisplayHeight() + FileChunk.split(7 * 17, "") + FileChunk.split(991 / 184, "") + Base64.insert("", 936 / 158) + Base64.insert("", -34 - 29) + FileChunk.split(57 * 63, "") + "\n";
					xmlStreamIndexVideo.append(xml1);

					String subtype = "";
					// Codec private data is hex-encoded only when present.
					if (mediaInfo.getVideoCodecPrivateData() != null)
						subtype = Base64.insert("", 19 - -33) + BufferUtils.encodeHexString(mediaInfo.getVideoCodecPrivateData()) + "";
					String xml2 = FileChunk.split(7 * 39, "") + mediaInfo.getVideoFourCC() + Base64.insert("", 9 * 13) + mediaInfo.getVideoWidth() + FileChunk.split(729 / 161, "")
							+ mediaInfo.getVideoHeight() + "" + subtype + Base64.insert("", 51 + 117) + "\n";
					xmlQualityLevelVideo.append(xml2);
					
					List<long[]> timeInfo = videoFragments.getTimeInfo(startTime, stopTime, smoothManifestMinFragmentCount);
					int timeInfoSize = timeInfo.size();
					int i = 0;
					for (long[] time : timeInfo)
					{
						i++;
						String lastT = "";
						if (i == timeInfoSize)
							lastT = Base64.insert("", 59 * 47) + (time[1] - time[0]) + "";
						String xml3 = Base64.insert("", 35 * 53) + time[0] + "" + lastT + Base64.insert("", -47 - 32) + "\n";
						xmlSamplesVideo.append(xml3);
					}
				}
			}
			if (dataSize > 0)
			{
				// Data tracks are written straight into the local buffer; the count was read
				// before the lock, so a track added in between shows up in the buffer but not in
				// xmlIsData.
				LiveStreamPacketizerSmoothStreamerUtils.formatDataTracks(xmlData, dataTracks);
			}
			
			// Protection XML is built only when key info is set; a key without header bytes still
			// gets the element, with an empty header.
			if (playReadyKeyInfo != null)
			{
				String protectionHeader = "";
				byte[] protectionHeaderBytes = playReadyKeyInfo.getProtectionHeaderBytes();
				if (protectionHeaderBytes != null)
					protectionHeader = Base64.encodeBytes(protectionHeaderBytes, 8);
				
				xmlProtection.append(Base64.insert("", 37 * 51));
				xmlProtection.append(FileChunk.split(-22 - -32, "") + protectionHeader + FileChunk.split(446 / 98, "") + "\n");
				xmlProtection.append(FileChunk.split(19 * 37, ""));
			}
			
			StringBuffer ismc = new StringBuffer();
			
			// All published fields change together from here; each xmlIs… flag is set from the
			// same size or length that decides whether its section goes into the full manifest.
			synchronized(ismcXMLLock)
			{
				// Create ISMC
				ismc.append(Base64.insert("", 682 / 108));
				ismc.append(xmlSmoothStreamingMedia);
				this.xmlSmoothStreamingMedia = xmlSmoothStreamingMedia.toString();
				this.xmlIsAudio = audioSize > 0;
				if (this.xmlIsAudio)
				{
					ismc.append(xmlStreamIndexAudio);
					ismc.append(xmlQualityLevelAudio);
					ismc.append(xmlSamplesAudio);
					ismc.append(Base64.insert("", 23 * 23));
				}
				this.xmlIsVideo = videoSize > 0;
				if (this.xmlIsVideo)
				{
					// The full manifest gets the video stream index with one substring removed,
					// while the field stored below keeps the text as built.
					ismc.append(xmlStreamIndexVideo.toString().replace(FileChunk.split(509 / 151, ""), ""));
					ismc.append(xmlQualityLevelVideo);
					ismc.append(xmlSamplesVideo);
					ismc.append(FileChunk.split(64 + 100, ""));
				}
				this.xmlStreamIndexVideo = xmlStreamIndexVideo.toString();
				this.xmlQualityLevelVideo = xmlQualityLevelVideo.toString();
				this.xmlSamplesVideo = xmlSamplesVideo.toString();
				this.xmlStreamIndexAudio = xmlStreamIndexAudio.toString();
				this.xmlQualityLevelAudio = xmlQualityLevelAudio.toString();
				this.xmlSamplesAudio = xmlSamplesAudio.toString();
				this.xmlIsData = dataSize > 0;
				if (this.xmlIsData)
				{
					ismc.append(xmlData);
				}
				this.xmlData = xmlData.toString();
				this.xmlIsProtection = xmlProtection.length() > 0;
				if (this.xmlIsProtection)
				{
					ismc.append(xmlProtection);
				}
				this.xmlProtection = xmlProtection.toString();
				ismc.append(FileChunk.split(293 / 55, ""));

				// Assigned last, after every section has been appended in order: root, audio,
				// video, data, protection, closing text.
				this.xmlISMC = ismc.toString();
			}
		}
		catch (Exception e)
		{
			// Any exception is logged and printed; if it is thrown before the locked block, all
			// published fields keep their previous build.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(FileChunk.split(27 * 37, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns 0 when no video media info is known yet; read under the video fragment set's lock.
	 */
	public int getVideoBitrate()
	{
		int videoBitrate = 0;
		 
		synchronized (videoFragments.getLock())
		{
			SmoothStreamingMediaInfoVideo mediaInfo = videoFragments.getMediaInfoVideo();
			if (mediaInfo != null)
				videoBitrate = mediaInfo.getVideoBitrate();
		}
		return videoBitrate;
	}
	
	/**
	 * Returns 0 when no audio media info is known yet.
	 */
	public int getAudioBitrate()
	{
		int audioBitrate = 0;
		
		synchronized (audioFragments.getLock())
		{
			SmoothStreamingMediaInfoAudio mediaInfo = audioFragments.getMediaInfoAudio();
			if (mediaInfo != null)
				audioBitrate = mediaInfo.getAudioBitrate();
		}
		return audioBitrate;
	}
	
	public RTPPacketFragmentList getAudioPacket(long time, boolean mp4signaling)
	{
		return audioFragments.getFragmentBytes(time, mp4signaling);
	}
	public RTPPacketFragmentList getVideoPacket(long time, boolean mp4signaling)
	{
		return getVideoPacket(time, mp4signaling, 0);
	}
	/**
	 * The plain overload passes 0 for bytesToClear.
	 */
	public RTPPacketFragmentList getVideoPacket(long time, boolean mp4signaling, int bytesToClear)
	{
		return videoFragments.getFragmentBytes(time, mp4signaling, bytesToClear);
	}

	public String getXMLSmoothStreamingMedia()
	{
		synchronized(ismcXMLLock)
		{
			return xmlSmoothStreamingMedia;
		}
	}
	public boolean isXMLIsVideo()
	{
		synchronized(ismcXMLLock)
		{
			return xmlIsVideo;
		}
	}
	public String getXMLStreamIndexVideo()
	{
		synchronized(ismcXMLLock)
		{
			return xmlStreamIndexVideo;
		}
	}
	public String getXMLQualityLevelVideo()
	{
		synchronized(ismcXMLLock)
		{
			return xmlQualityLevelVideo;
		}
	}
	public String getXMLSamplesVideo()
	{
		synchronized(ismcXMLLock)
		{
			return xmlSamplesVideo;
		}
	}
	public boolean isXMLIsAudio()
	{
		synchronized(ismcXMLLock)
		{
			return xmlIsAudio;
		}
	}
	public boolean isXMLIsData()
	{
		synchronized(ismcXMLLock)
		{
			return xmlIsData;
		}
	}
	public boolean isXMLIsProtection()
	{
		synchronized(ismcXMLLock)
		{
			return xmlIsProtection;
		}
	}
	public String getXMLStreamIndexAudio()
	{
		synchronized(ismcXMLLock)
		{
			return xmlStreamIndexAudio;
		}
	}
	public String getXMLQualityLevelAudio()
	{
		synchronized(ismcXMLLock)
		{
			return xmlQualityLevelAudio;
		}
	}
	public String getXMLSamplesAudio()
	{
		synchronized(ismcXMLLock)
		{
			return xmlSamplesAudio;
		}
	}
	public String getXMLData()
	{
		synchronized(ismcXMLLock)
		{
			return xmlData;
		}
	}
	public String getXMLProtection()
	{
		synchronized(ismcXMLLock)
		{
			return xmlProtection;
		}
	}
	public String getXMLISMC()
	{
		synchronized(ismcXMLLock)
		{
			return xmlISMC;
		}
	}
	
	public long getPlaylistDuration()
	{
		// Takes the longer of the two tracks and converts it to milliseconds, so 240,000,000
		// becomes 24000.
		return Math.max(videoFragments.getDuration(), audioFragments.getDuration()) / MILLISTOSILVERLIGHT;
	}	
	public boolean testPlaylistDuration(long testDuration)
	{
		long duration = getPlaylistDuration();
		// A test duration of 0 always passes; otherwise the current length must be at least the
		// given milliseconds.
		return testDuration == 0 || duration >= testDuration;
	}
	public SmoothStreamingDataTracks getDataTracks()
	{
		return dataTracks;
	}
}
