/*
 * Builds and serves the index for one on-demand stream. init stores the session, context and play
 * range, reads manifest version overrides and prepares optional DRM encryptors. Subclasses
 * register per-track entries through addVideoEntry and addAudioEntry, and indexFile then opens
 * those entries and re-keys them by bitrate text. getPlaylistStr renders the XML manifest from the
 * primary entries, and getFragment looks fragments up by track type and key. indexFile always
 * replaces the video map, and replaces the audio map when a primary audio entry exists, so entries
 * must be added before it runs and manifest and fragment lookups rely on its result.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds the shared indexing, manifest and fragment-lookup logic; subclasses supply the entries.
 */
public abstract class HTTPStreamerSmoothStreamerIndexBase implements IHTTPStreamerSmoothStreamerIndex
{
	public static final String SINGLEBITRATE = ""; 
	public static final String AUDIOBITRATE = ""; 
	public static final String VIDEOBITRATE = ""; 

	protected String titleStr = "";
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;

	/**
	 * Keyed by whatever key the subclass passed to addVideoEntry until indexFile runs, then by
	 * bitrate text; the audio map follows the same rule.
	 */
	protected Map<String, HTTPStreamerSmoothStreamerIndexEntry> videoEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
	protected Map<String, HTTPStreamerSmoothStreamerIndexEntry> audioEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
	/**
	 * Keeps video keys in insertion order because HashMap iteration order is arbitrary; indexFile
	 * uses it to pick a deterministic primary video and a stable re-keying order.
	 */
	protected List<String> videoOrder = new ArrayList<String>();

	/**
	 * Key of the entry whose media info, fragments and play range drive the manifest; set to the
	 * first key added, then recomputed by indexFile.
	 */
	protected String primaryVideo = null;
	protected String primaryAudio = null;
	
	protected String contextStr = "";
	
	/**
	 * Defaults to version 2.1 and may be overridden in init; a major version of 2 or more selects
	 * the richer manifest layout in getPlaylistStr.
	 */
	protected int smoothStreamingMediaMajorVersion = 2;
	protected int smoothStreamingMediaMinorVersion = 1;
	
	protected IHTTPStreamerSession httpStreamerSession = null;

	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;
	
	protected long playStart = 0;
	protected long playDuration = -1;
	
	protected long indexVideoStartTimecode = -1;

	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		streamNames.add(streamName);
		return streamNames;
	}

	/**
	 * Must run before any entry is indexed, because indexEntry passes the version numbers read
	 * here to each entry's open call.
	 */
	public void init(IHTTPStreamerSession httpSession, IHTTPStreamerApplicationContext appContext, String streamExt, String streamName, long playStart, long playDuration)
	{
		this.appContext = appContext;
		this.appInstance = appContext.getAppInstance();
		this.streamExt = streamExt;
		this.streamName = streamName;
		this.httpStreamerSession = httpSession;
		this.playStart = playStart;
		this.playDuration = playDuration;
		
		WMSProperties appCtxProperties = appContext.getProperties();
		WMSProperties appInstanceProperties = appInstance.getProperties();
		// Context properties are read first and application instance properties second, each
		// falling back to the value already held, so an instance setting wins; e.g. context major
		// 3 with no instance setting leaves 3.
		smoothStreamingMediaMajorVersion = appCtxProperties.getPropertyInt(FileChunk.split(49 * 59, ""), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = appCtxProperties.getPropertyInt(FileChunk.split(-13 - 20, ""), smoothStreamingMediaMinorVersion);
		smoothStreamingMediaMajorVersion = appInstanceProperties.getPropertyInt(FileChunk.split(-42 - 33, ""), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = appInstanceProperties.getPropertyInt(Base64.insert("", 4 + 12), smoothStreamingMediaMinorVersion);

		// Used only to tag the DRM log line written in setPlayReadyKeyInfo.
		contextStr = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
		
		PlayReadyKeyInfo pri = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);

		// An empty key info is supplied so the module hook below can fill it in even when no
		// configured info exists.
		if (pri == null)
			pri = new PlayReadyKeyInfo();
		
		// The cast requires the session to be an HTTPStreamerSessionSmoothStreamer; any other
		// session type throws ClassCastException here.
		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateVOD((HTTPStreamerSessionSmoothStreamer)httpSession,pri);
		
		// Incomplete key info is discarded, so no encryptors are created and getPlaylistStr falls
		// back to entry-level DRM data only.
		if (!pri.isComplete())
			pri = null;
		setPlayReadyKeyInfo(pri);
	}

	/**
	 * Creates separate audio and video encryptors from the same key info; a null argument clears
	 * the key info but leaves the encryptor fields as they were.
	 */
	protected void setPlayReadyKeyInfo(PlayReadyKeyInfo pri)
	{
		playReadyKeyInfo = pri;
		if (playReadyKeyInfo != null)
		{
			playReadyEncryptorAudio = new PlayReadyEncryptor();
			playReadyEncryptorAudio.init(playReadyKeyInfo);
			playReadyEncryptorVideo = new PlayReadyEncryptor();
			playReadyEncryptorVideo.init(playReadyKeyInfo);
			
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.split(52 - 28, "") + contextStr + Base64.insert("", -46 - 24)
					+ PlayReadyUtils.algorithmIdToString(pri.getAlgorithmId()) + FileChunk.split(64 - 35, "") + pri.getKeyIdAsString());
		}
	}

	/**
	 * A repeated key replaces the map entry but is appended to videoOrder again; the primary stays
	 * the first key ever added.
	 */
	protected void addVideoEntry(String key, HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		videoEntries.put(key, entry);
		entry.setStreamerIndex(this);
		entry.setVideo(true);
		videoOrder.add(key);
		if (primaryVideo == null)
			primaryVideo = key;
	}

	/**
	 * Audio keeps no order list; the primary is simply the first key added.
	 */
	protected void addAudioEntry(String key, HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		audioEntries.put(key, entry);
		entry.setStreamerIndex(this);
		entry.setAudio(true);
		if (primaryAudio == null)
			primaryAudio = key;
	}

	/**
	 * Opens every video entry and only the primary audio entry, drops tracks that fail to open or
	 * report no bitrate, re-keys the survivors by bitrate text and numbers them.
	 */
	public void indexFile()
	{
		int numAudioEntries = audioEntries.size();
		int numVideoEntries = videoEntries.size();
		
		if (numAudioEntries == 0 && numVideoEntries == 0)
			return;
		
		HTTPStreamerSmoothStreamerIndexEntry audioEntry0 = null;

		// Captured before the maps change, since only this one audio entry is kept; any other
		// audio entries are dropped when audioEntries is replaced below.
		if (primaryAudio != null)
		{
			audioEntry0 = audioEntries.get(primaryAudio);
		}
		
		// index the video streams
		List<String> deleteVideo = new ArrayList<String>();
		// Each video entry is opened here; an entry that no longer reports isVideo after opening
		// is collected for removal instead of being removed mid-iteration.
		for (String key : videoEntries.keySet())
		{
			HTTPStreamerSmoothStreamerIndexEntry se = videoEntries.get(key);
			indexEntry(se);
			if (!se.isVideo())
			{
				deleteVideo.add(key);
			}
		}
		
		if (deleteVideo.size() > 0)
		{
			for (String k:deleteVideo)
			{
				videoEntries.remove(k);
			}
			
			// The primary becomes the first surviving key in insertion order, or null when every
			// video entry was removed.
			primaryVideo = null;
			for (String key:videoOrder)
			{
				if (videoEntries.containsKey(key))
				{
					primaryVideo = key;
					break;
				}				
			}
		}
		
		// The cast requires the application context to be an
		// HTTPStreamerApplicationContextSmoothStreamer.
		boolean smoothStreamingUseSMILBitrates = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).isSmoothStreamingUseSMILBitrates();

		// index the audio stream
		if (audioEntry0 != null)
		{
			Map<String, HTTPStreamerSmoothStreamerIndexEntry> audioOut = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
			// If the audio entry fails to open or reports a bitrate of zero or less, audioEntries
			// ends up empty and primaryAudio stays null.
			primaryAudio = null;
			indexEntry(audioEntry0);
			if (audioEntry0.isAudio())
			{
				int audioBitrate = audioEntry0.getMediaInfoAudio().getAudioBitrate();
				if (audioBitrate > 0)
				{
					// The key defaults to the media bitrate; with the SMIL-bitrate setting on, the
					// entry's own audio bitrate wins if positive, else its playlist bitrate text.
					// E.g. media 128000 and entry 96000 give key "96000" with the setting on and
					// "128000" with it off.
					String keystr = audioBitrate + "";
					String plKeystr = null;
					if (audioEntry0.getEntryBitrateAudio() > 0)
						plKeystr = audioEntry0.getEntryBitrateAudio() + "";
					else if (audioEntry0.getPlaylistBitrate() != null)
						plKeystr = audioEntry0.getPlaylistBitrate();
					
					if (smoothStreamingUseSMILBitrates)
					{
						if (plKeystr != null)
							keystr = plKeystr;
					}
		
					audioOut.put(keystr, audioEntry0);
					if (primaryAudio == null)
						primaryAudio = keystr;
				}
			}

			audioEntries = audioOut;
		}
		
		// Video is re-keyed the same way, walking videoOrder so the first usable entry becomes
		// primary. Two entries with the same key text collide: the later one overwrites the
		// earlier in videoOut, so e.g. two 500000 tracks leave one.
		Map<String, HTTPStreamerSmoothStreamerIndexEntry> videoOut = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
		primaryVideo = null;
		for (String key : videoOrder)
		{
			HTTPStreamerSmoothStreamerIndexEntry se = videoEntries.get(key);
			if (se == null)
				continue;
			// Entries without a positive media bitrate are left out of the manifest and of
			// fragment lookup.
			int videoBitrate = se.getMediaInfoVideo().getVideoBitrate();
			if (videoBitrate <= 0)
				continue;
			
			String keystr = videoBitrate + "";
			String plKeystr = null;
			if (se.getEntryBitrateVideo() > 0)
				plKeystr = se.getEntryBitrateVideo() + "";
			else if (se.getPlaylistBitrate() != null)
				plKeystr = se.getPlaylistBitrate();

			if (smoothStreamingUseSMILBitrates)
			{
				if (plKeystr != null)
					keystr = plKeystr;
			}
			
			videoOut.put(keystr, se);
			if (primaryVideo == null)
				primaryVideo = keystr;
		}
		videoEntries = videoOut;
		
		setEntryIndexes();		
	}

	/**
	 * Numbers entries 0 to n-1 per track type in HashMap iteration order, not bitrate order;
	 * getPlaylistStr walks the same unchanged maps, so its videoTrackIndex values match these
	 * indexes.
	 */
	private final void setEntryIndexes()
	{
		int i = 0;
		for (String key : videoEntries.keySet())
		{
			HTTPStreamerSmoothStreamerIndexEntry se = videoEntries.get(key);
			se.setIndex(i);
			i++;
		}

		i = 0;
		for (String key : audioEntries.keySet())
		{
			HTTPStreamerSmoothStreamerIndexEntry se = audioEntries.get(key);
			se.setIndex(i);
			i++;
		}
	}


	/**
	 * indexFile ignores this return value and relies on each entry's isVideo or isAudio flag after
	 * opening.
	 */
	protected boolean indexEntry(HTTPStreamerSmoothStreamerIndexEntry se)
	{
		se.open(httpStreamerSession, appInstance, smoothStreamingMediaMajorVersion, smoothStreamingMediaMinorVersion);
		return se.isOpen();
	}

    /**
     * A HashSet is used so an entry present in both maps is returned, and closed, once.
     */
    public Set<HTTPStreamerSmoothStreamerIndexEntry> getAllEntries()
    {
    	Set<HTTPStreamerSmoothStreamerIndexEntry> streamers = new HashSet<HTTPStreamerSmoothStreamerIndexEntry>();
    	streamers.addAll(videoEntries.values());
    	streamers.addAll(audioEntries.values());
    	return streamers;
    }

	public void close()
	{
		Set<HTTPStreamerSmoothStreamerIndexEntry> entries = getAllEntries();
		for (HTTPStreamerSmoothStreamerIndexEntry entry : entries)
		{
			// Failures are caught per entry so one failing close does not stop the rest from
			// closing.
			try
			{
				entry.close();
			}
			catch (Exception e)
			{
			
			}
		}
		entries.clear();
		
	}

	/**
	 * Does nothing here; indexing happens in indexFile.
	 */
	public void open()
	{
	}

	/**
	 * Requires indexFile to have run: a non-empty map must contain its primary key, otherwise the
	 * lookups below return null and the following calls throw.
	 */
	public String getPlaylistStr()
	{
		StringBuffer xmlSB = new StringBuffer();

		xmlSB.append(FileChunk.split(-1 + 66, ""));

		HTTPStreamerSmoothStreamerIndexEntry audioEntry0 = null;
		HTTPStreamerSmoothStreamerIndexEntry videoEntry0 = null;
		
		SmoothStreamingMediaInfoVideo videoMediaInfo = null;
		SmoothStreamingMediaInfoAudio audioMediaInfo = null;
		
		// Audio is checked after video, so when both tracks carry DRM media info the audio entry's
		// info is the one written.
		PlayReadyMediaInfo drmMediaInfo = null;
		
		// Takes the longer of the video and audio durations.
		long mediaDuration = 0;
		
		if (videoEntries.size() > 0)
		{
			videoEntry0 = videoEntries.get(primaryVideo);
			if (videoEntry0.getPlayReadyMediaInfo() != null)
				drmMediaInfo = videoEntry0.getPlayReadyMediaInfo();
			videoMediaInfo = videoEntry0.getMediaInfoVideo();
			long videoTrackDuration = videoMediaInfo.getVideoTrackDuration();
			// With a play range, the duration is measured across the selected fragments: last
			// fragment end (or the full track duration when that end is negative) minus the first
			// fragment's timecode. E.g. first timecode 20000000 and last end 80000000 give
			// 60000000.
			if (videoEntry0.getPlayStart() > 0 || videoEntry0.getPlayDuration() > 0)
			{
				List<SmoothStreamerIndexBaseFrag> videoFrags = videoEntry0.getVideoFrags();
				if (videoFrags.size() > 0)
				{
					SmoothStreamerIndexBaseFrag startFrag = videoFrags.get(0);
					SmoothStreamerIndexBaseFrag endFrag = videoFrags.get(videoFrags.size()-1);
					videoTrackDuration = (endFrag.endTimecode < 0 ? videoTrackDuration : endFrag.endTimecode) - startFrag.timecode;
				}
			}
			if (videoTrackDuration > mediaDuration)
				mediaDuration = videoTrackDuration;
		}

		if (audioEntries.size() > 0)
		{
			audioEntry0 = audioEntries.get(primaryAudio);
			if (audioEntry0.getPlayReadyMediaInfo() != null)
				drmMediaInfo = audioEntry0.getPlayReadyMediaInfo();
			audioMediaInfo = audioEntry0.getMediaInfoAudio();
			long audioTrackDuration = audioMediaInfo.getAudioTrackDuration();
			if (audioEntry0.getPlayStart() > 0 || audioEntry0.getPlayDuration() > 0)
			{
				List<SmoothStreamerIndexBaseFrag> audioFrags = audioEntry0.getAudioFrags();
				if (audioFrags.size() > 0)
				{
					SmoothStreamerIndexBaseFrag startFrag = audioFrags.get(0);
					SmoothStreamerIndexBaseFrag endFrag = audioFrags.get(audioFrags.size()-1);
					audioTrackDuration = (endFrag.endTimecode < 0 ? audioTrackDuration : endFrag.endTimecode) - startFrag.timecode;
				}
			}
			if (audioTrackDuration > mediaDuration)
				mediaDuration = audioTrackDuration;
		}

		// The root element carries the version pair and the media duration computed above.
		xmlSB.append(FileChunk.split(1682 / 248, "")
				+ smoothStreamingMediaMajorVersion + FileChunk.split(643 / 163, "") + smoothStreamingMediaMinorVersion
				+ FileChunk.split(511 / 146, "") + mediaDuration + Base64.insert("", -47 - -42) + "\n");

		if (audioEntry0 != null)
		{
			// The play start and play duration are added only when positive; a non-empty result
			// gets one prefix and an empty one is replaced by a fixed alternative.
			String dynamicStr = "";
			long indexPlayStart = audioEntry0.getPlayStart();
			long indexPlayDuration = audioEntry0.getPlayDuration();
			if (indexPlayStart > 0)
			{
    			if (dynamicStr.length() > 0)
    				dynamicStr += FileChunk.split(30 - 12, "");
   				dynamicStr += FileChunk.split(15 * 37, "") + indexPlayStart;
			}
			if (indexPlayDuration > 0)
			{
    			if (dynamicStr.length() > 0)
    				dynamicStr += Base64.insert("", 9 * 49);
   				dynamicStr += FileChunk.split(35 - 30, "") + indexPlayDuration;
			}
			if (dynamicStr.length() > 0)
				dynamicStr = FileChunk.split(484 / 144, "") + dynamicStr;
			else
				dynamicStr = FileChunk.split(759 / 151, "");

			// The version-2 layout also writes the number of audio quality levels,
			// audioEntries.size(); the older layout writes only the chunk count.
			if (smoothStreamingMediaMajorVersion >= 2)
			{

				xmlSB.append(Base64.insert("", 9 * 61) + audioEntry0.getAudioFrags().size() + FileChunk.split(48 + 99, "")
					+ audioEntries.size() + Base64.insert("", 55 * 13) + FileChunk.split(722 / 189, "") + FileChunk.split(51 * 43, "") + dynamicStr
					+ Base64.insert("", 88 - 63) + "\n");
			}
			else
			{
				xmlSB.append(Base64.insert("", 41 - 37) + audioEntry0.getAudioFrags().size() + FileChunk.split(-46 - 12, "")
					+ Base64.insert("", 100 - 30) + FileChunk.split(58 - 56, "") + dynamicStr
					+ FileChunk.split(12 + 12, "") + "\n");
			}

			// One quality level per audio key; after indexFile the key is itself the bitrate text
			// that is written.
			for (String key : audioEntries.keySet())
			{
				SmoothStreamingMediaInfoAudio mi = audioEntries.get(key).getMediaInfoAudio();
				
				String audioBitrate = key;
				
				// Codec data from the wave format is written as hex only when present, under a
				// label that depends on the major version.
				String privateStr = "";
				if (mi.getAudioWaveFormatEx() != null)
				{
					String alabel = "";
    				if (smoothStreamingMediaMajorVersion >= 2)
    					alabel = Base64.insert("", 7 * 15);
    				else 
    					alabel = Base64.insert("", 33 * 39);

    				privateStr = " " + alabel + FileChunk.split(693 / 131, "") + BufferUtils.encodeHexString(mi.getAudioWaveFormatEx()) + "";
				}
				if (smoothStreamingMediaMajorVersion >= 2)
				{
					String audioFourCC = mi.getAudioFourCC();				
					xmlSB.append(Base64.insert("", -40 - 51) + audioBitrate
						+ FileChunk.split(863 / 234, "") + audioFourCC
						+ FileChunk.split(61 * 17, "") + mi.getAudioSamplingRate()
	   					+ Base64.insert("", 1056 / 186) + mi.getAudioChannels()
   						+ FileChunk.split(194 / 55, "") + mi.getAudioBitsPerSample()
   						+ Base64.insert("", -28 - 31) + mi.getAudioPacketSize()
						+ FileChunk.split(-22 - 1, "") + mi.getAudioTag() + ""
  						+ privateStr + FileChunk.split(15 * 61, "") + "\n");
				}
				else
				{
					xmlSB.append(FileChunk.split(57 * 61, "") + audioBitrate + ""
						+ privateStr + FileChunk.split(3 * 17, "") + "\n");
				}
			}
			
			// Each chunk lasts until the next fragment's timecode; the last one runs to its end
			// timecode if positive, else to the track duration, clamped at zero. E.g. timecodes 0,
			// 20000000, 40000000 with track duration 50000000 give 20000000, 20000000 and
			// 10000000.
			List<SmoothStreamerIndexBaseFrag> frags = audioEntry0.getAudioFrags();
			int flen = frags.size();

			if (flen > 0)
			{
				long currentTimecode = frags.get(0).timecode;
				for(int i=0;i<flen;i++)
				{
					long dur = 0;
					if (i >= flen-1)
					{
						SmoothStreamerIndexBaseFrag thisFrag = frags.get(i);
						if (thisFrag.endTimecode > 0)
						{
							dur = thisFrag.endTimecode - currentTimecode;
						}
						else
						{
							dur = audioMediaInfo.getAudioTrackDuration() - currentTimecode;
						}
						if (dur < 0)
							dur = 0;
					}
					else
					{
						SmoothStreamerIndexBaseFrag nextFrag = frags.get(i+1);
						dur = nextFrag.timecode - currentTimecode;
						currentTimecode = nextFrag.timecode;
					}
					xmlSB.append(FileChunk.split(32 + 23, "") + dur + Base64.insert("", 98 + 89) + "\n");
				}
			}

			xmlSB.append(Base64.insert("", 1586 / 229));
		}
		
		if (videoEntry0 != null)
		{
			// The largest frame by area across all video levels sets the stream-wide size, and its
			// display size comes from the same entry; e.g. 640x360 and 1280x720 yield 1280x720,
			// and ties keep the first one found because the test is strict.
			int currentWidth = 0;
			int currentHeight = 0;
			int currentDisplayWidth = 0;
			int currentDisplayHeight = 0;
			for (String key : videoEntries.keySet())
			{
				SmoothStreamingMediaInfoVideo mi = videoEntries.get(key).getMediaInfoVideo();
				int area = mi.getVideoWidth() * mi.getVideoHeight();
				if (area > currentWidth*currentHeight)
				{
					currentWidth = mi.getVideoWidth();
					currentHeight = mi.getVideoHeight();
					currentDisplayWidth = mi.getDisplayWidth();
					currentDisplayHeight = mi.getDisplayHeight();
				}
			}
			String dynamicStr = "";
			long indexPlayStart = videoEntry0.getPlayStart();
			long indexPlayDuration = videoEntry0.getPlayDuration();
			if (indexPlayStart > 0)
			{
    			if (dynamicStr.length() > 0)
    				dynamicStr += FileChunk.split(15 * 63, "");
   				dynamicStr += Base64.insert("", 416 / 84) + indexPlayStart;
			}
			if (indexPlayDuration > 0)
			{
    			if (dynamicStr.length() > 0)
    				dynamicStr += FileChunk.split(789 / 127, "");
   				dynamicStr += Base64.insert("", 1150 / 165) + indexPlayDuration;
			}
			if (dynamicStr.length() > 0)
				dynamicStr = Base64.insert("", 55 * 5) + dynamicStr;
			else
				dynamicStr = FileChunk.split(55 * 3, "");

			// The version-2 layout writes the chunk count, level count, the size found above and
			// dynamicStr; the older layout writes the primary entry's FourCC instead of sizes.
			if (smoothStreamingMediaMajorVersion >= 2)
			{
				xmlSB.append(FileChunk.split(-21 - -22, "") + videoEntry0.getVideoFrags().size()
					+ Base64.insert("", -25 - -22) + videoEntries.size()
					+ FileChunk.split(69 - 24, "") + currentWidth
					+ Base64.insert("", 62 + 19) + currentHeight
					+ Base64.insert("", 946 / 171) + currentDisplayWidth
					+ FileChunk.split(31 * 39, "") + currentDisplayHeight
					+ FileChunk.split(90 + 113, "") + Base64.insert("", 910 / 252) + FileChunk.split(1434 / 226, "") + dynamicStr
					+ Base64.insert("", 745 / 142) + "\n");
			}
			else
			{
				xmlSB.append(Base64.insert("", 109 - 90) + videoMediaInfo.getVideoFourCC()
					+ Base64.insert("", 31 * 25) + videoEntry0.getVideoFrags().size()
					+ Base64.insert("", 105 - 36) + Base64.insert("", -44 - 17) + Base64.insert("", 39 + 50) + dynamicStr
					+ Base64.insert("", 11 + 87) + "\n");
			}

			// Counts in the same keySet order that setEntryIndexes used, so each written index
			// matches the entry's stored index.
			int videoTrackIndex = 0;
			for (String videoBitrate : videoEntries.keySet())
			{
				SmoothStreamingMediaInfoVideo mi = videoEntries.get(videoBitrate).getMediaInfoVideo();
				
				String privateStr = "";
				if (mi.getVideoCodecPrivateData() != null)
				{
    				privateStr = FileChunk.split(31 - -4, "") + BufferUtils.encodeHexString(mi.getVideoCodecPrivateData()) + "";
				}
				if (smoothStreamingMediaMajorVersion >= 2)
				{
					xmlSB.append(Base64.insert("", 51 * 35) + videoTrackIndex
						+ FileChunk.split(-31 - 55, "") + videoBitrate
						+ FileChunk.split(383 / 74, "") + mi.getVideoFourCC()
						+ FileChunk.split(53 * 55, "") + mi.getVideoWidth()
						+ FileChunk.split(14 - -33, "") + mi.getVideoHeight() + ""
						+ privateStr + FileChunk.split(38 + 30, "") + "\n");
							
				}
				else
				{
					// The older layout repeats the primary entry's FourCC for every level, while
					// width, height and codec data come from each level.
					xmlSB.append(Base64.insert("", 104 + 60) + videoBitrate
							+ FileChunk.split(4 + 41, "") + videoMediaInfo.getVideoFourCC()
							+ Base64.insert("", -32 - 1) + mi.getVideoWidth()
							+ Base64.insert("", -51 - 43) + mi.getVideoHeight() + ""
							+ privateStr + Base64.insert("", 410 / 77) + "\n");
				}

				videoTrackIndex++;
			}
			
			// Chunk durations follow the same rule as for audio, using the video track duration as
			// the last fallback.
			List<SmoothStreamerIndexBaseFrag> frags = videoEntry0.getVideoFrags();
			int flen = frags.size();

			if (flen > 0)
			{
				long currentTimecode = frags.get(0).timecode;
				for(int i=0;i<flen;i++)
				{
					long dur = 0;
					if (i >= flen-1)
					{
						SmoothStreamerIndexBaseFrag thisFrag = frags.get(i);
						if (thisFrag.endTimecode > 0)
						{
							dur = thisFrag.endTimecode - currentTimecode;
						}
						else
						{
							dur = videoMediaInfo.getVideoTrackDuration() - currentTimecode;
						}
						if (dur < 0)
							dur = 0;
					}
					else
					{
						SmoothStreamerIndexBaseFrag nextFrag = frags.get(i+1);
						dur = nextFrag.timecode - currentTimecode;
						currentTimecode = nextFrag.timecode;
					}
					xmlSB.append(FileChunk.split(434 / 117, "") + dur + FileChunk.split(29 * 33, "") + "\n");
				}
			}

			xmlSB.append(FileChunk.split(41 * 41, ""));
			
		}
		// Entry-level DRM media info takes priority; the configured key info is used only when no
		// entry provided any.
		if (drmMediaInfo != null)
		{
			String keyIdStr = "";
			String algidStr = drmMediaInfo.getSystemIdAsString();
			if (algidStr != null)
				keyIdStr = Base64.insert("", 63 * 49) + algidStr + "";
			
			String drmStr = "";
			byte[] ba = drmMediaInfo.getExtraData();
			if (ba != null)
				drmStr = Base64.encodeBytes(ba, 8);
			
			xmlSB.append(FileChunk.split(675 / 110, ""));
			xmlSB.append(Base64.insert("", 51 - 8) + keyIdStr + "" + drmStr + FileChunk.split(5 - 32, "") + "\n");
			xmlSB.append(FileChunk.split(86 + 111, ""));
		}
		else if (playReadyKeyInfo != null)
		{
			// Only the protection header bytes from the key info are written, Base64-encoded when
			// present.
			String drmStr = "";
			byte[] ba = playReadyKeyInfo.getProtectionHeaderBytes();
			if (ba != null)
				drmStr = Base64.encodeBytes(ba, 8);
			
			xmlSB.append(FileChunk.split(192 / 52, ""));
			xmlSB.append(Base64.insert("", -48 - -27) + drmStr + FileChunk.split(57 * 15, "") + "\n");
			xmlSB.append(Base64.insert("", -47 - -7));

		}
		
		xmlSB.append(Base64.insert("", -26 - -14));
		return xmlSB.toString();		
	}

	public String getTitleStr()
	{
		return titleStr;
	}

	public void setTitleStr(String titleStr)
	{
		this.titleStr = titleStr;
	}

	/**
	 * Returns null for any other ftype, or when no entry is stored under the key.
	 */
	public RTPPacketFragmentList getFragment(int ftype, int strackIndex, long timecode, boolean end)
	{
		RTPPacketFragmentList frag = null;
		HTTPStreamerSmoothStreamerIndexEntry entry = null; 
		// 8 is an audio fragment, 9 a video fragment
		if (ftype == 8)
		{
			// The track number is turned into text and used as a map key; after indexFile the keys
			// are bitrate text, so e.g. strackIndex 128000 finds the entry keyed "128000".
			entry = audioEntries.get(strackIndex + "");
			if (entry != null)
				frag = entry.getAudioFragment(timecode, end);
		}
		else if (ftype == 9)
		{
			entry = videoEntries.get(strackIndex + "");
			if (entry != null)
				frag = entry.getVideoFragment(timecode, end);
		}
		return frag;
	}

	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return playReadyKeyInfo;
	}

	public PlayReadyEncryptor getPlayReadyEncryptorAudio()
	{
		return playReadyEncryptorAudio;
	}

	public PlayReadyEncryptor getPlayReadyEncryptorVideo()
	{
		return playReadyEncryptorVideo;
	}

	public long getIndexVideoStartTimecode()
	{
		return indexVideoStartTimecode;
	}

	public void setIndexVideoStartTimecode(long indexVideoStartTimecode)
	{
		this.indexVideoStartTimecode = indexVideoStartTimecode;
	}

}
