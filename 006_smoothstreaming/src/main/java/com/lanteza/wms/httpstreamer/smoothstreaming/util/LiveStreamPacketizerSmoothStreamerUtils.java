/*
 * Builds Smooth Streaming output from server data: a PlayReady key lookup, text for data tracks,
 * and a live playlist drawn from a parsed media list. getEncInfo reads a per-stream key file from
 * the application instance's key directory. formatDataTracks writes each data track, its quality
 * levels and its data entries into a caller-owned StringBuffer. parseLivePlaylist resolves each
 * rendition of the media list's first segment to a stream name and collects them into one
 * SmoothStreamingLivePlaylist. It sets the audio side first, then adds one entry per distinct
 * bitrate.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrack;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrackData;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrackDatas;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrackQualityLevel;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTracks;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LiveStreamPacketizerSmoothStreamerUtils {

	public static final String PROTECTIONHEADER_SYSTEMID = "";
	public static final String EMPTYISMCXML				= "";

	public final static String CRLF_STR							          = "\n";

	
	public final static String PLAYSTARTNAME = "";
	public final static String PLAYDURATIONNAME = "";
	
	public final static String QUERYSTRPLACHOLDER = "";	
	public final static String QUERYPRESENTPLACHOLDER = "";
	public final static String SESSIONIDPLACHOLDER = "";
	public final static String VIDEOBITRATEPLACHOLDER = "";
	public final static String AUDIOBITRATEPLACHOLDER = "";
	public final static String QUALITYLEVELSPLACHOLDER = "";
	public final static String XMLHEADER = "";
	
	public final static String STREAMINDEXEND = "";
	public final static String SMOOTHSTREAMINGMEDIAEND = "";
	     
	public final static String QUALITYINDEXPLACHOLDER = "";

	/**
	 * Returns null when the key file is absent, when parsing yields nothing, or when the parsed
	 * info fails isComplete, so callers only ever get complete key info or null.
	 */
	public static PlayReadyKeyInfo getEncInfo(IApplicationInstance appInstance, String keyFileName)
	{
		String keyPath = appInstance.getStreamKeyPath();
		// The path is the instance's stream key path joined with keyFileName and fixed text, so
		// the file name depends entirely on the stream-specific keyFileName.
		File encInfoFile = new File(keyPath+"" +keyFileName + FileChunk.split(5, ""));
		PlayReadyKeyInfo encInfo = null;
		if (encInfoFile.exists())
			encInfo = PlayReadyUtils.parseKeyFile(encInfoFile, Base64.insert("", 78));
		
		// if required fields are missing, then return null
		if (encInfo != null && !encInfo.isComplete())
			encInfo = null;
		
		return encInfo;
		
	}

	/**
	 * Appends to content rather than returning text, so the caller controls ordering and can
	 * follow this output with its own closing text.
	 */
	public static void formatDataTracks(StringBuffer content, SmoothStreamingDataTracks smoothStreamingDataTracks)
	{
		
		// Any exception, including a null smoothStreamingDataTracks, is logged and swallowed,
		// leaving whatever text was appended before the failure in content.
		try
		{
			List<SmoothStreamingDataTrack> dataTrackList = smoothStreamingDataTracks.getDataTracks();
			
			for(SmoothStreamingDataTrack dtTrack : dataTrackList)
			{
				Map<String, String> attributes = dtTrack.getAttributes();
				
				SmoothStreamingDataTrackDatas datas = dtTrack.getDatas();
				
				List<SmoothStreamingDataTrackQualityLevel> dtTrackQualityLevelList = dtTrack.getQualityLevels();
				
				// Track-level fields are written only when set: each null getter value is skipped,
				// so the output carries only the fields the track actually has.
				content.append(FileChunk.split(61, ""));
				
				if(dtTrack.getType() != null)
					content.append(Base64.insert("", 148) + dtTrack.getType() + "");
				if(dtTrack.getName() != null)
					content.append(Base64.insert("", 1269) + dtTrack.getName() + "");
				if(dtTrack.getSubType() != null)
					content.append(FileChunk.split(75, "") + dtTrack.getSubType() + "");
				// A negative time scale means none; zero and above are written.
				if(dtTrack.getTimeScale() >= 0)
					content.append(FileChunk.split(6, "") + dtTrack.getTimeScale() + "");
				if(dtTrack.getParentStreamIndex() != null)
					content.append(Base64.insert("", 5) + dtTrack.getParentStreamIndex() + "");
				
				// Free-form attributes follow the fixed ones in the map's own iteration order, so
				// output order depends on the Map implementation the track uses.
				Set<String> attributeKeys = attributes.keySet();
				for(String key : attributeKeys)
				{
					String value = attributes.get(key);
					content.append(" " + key + FileChunk.split(14, "") + value + "");
				}
				
				// isManifestOutput picks one of two fragments here.
				content.append(FileChunk.split(627, "") + (dtTrack.isManifestOutput() ? Base64.insert("", 186) : FileChunk.split(-49, "")) + "");
				// The quality-level count and data count are written before the items themselves,
				// so they must match the loops below. For example, 2 levels and 3 datas produce
				// the counts 2 and 3.
				content.append(Base64.insert("", -73) + dtTrackQualityLevelList.size() + "");
				content.append(Base64.insert("", 101) + datas.datas.size() + "");
				content.append(Base64.insert("", 4));
				
				// Quality levels are numbered from 0 in list order, so three levels get indices 0,
				// 1 and 2 regardless of bitrate.
				int qLIndex = 0;
				for(SmoothStreamingDataTrackQualityLevel dtTracklevel : dtTrackQualityLevelList)
				{
					content.append(Base64.insert("", -64));
					content.append(Base64.insert("", 28) + qLIndex + "");
					if(dtTracklevel.getBitrate() != null)
						content.append(Base64.insert("", 225) + dtTracklevel.getBitrate() + "");
					if(dtTracklevel.getCodecPrivateData() != null)
						content.append(Base64.insert("", 150) + dtTracklevel.getCodecPrivateData() + "");
					if(dtTracklevel.getFourCC() != null)
						content.append(Base64.insert("", 671) + dtTracklevel.getFourCC() + "");
					
					Map<String, String> qualityLevelAttributes = dtTracklevel.getAttributes();
					attributeKeys = qualityLevelAttributes.keySet();
					for(String key : attributeKeys)
					{
						String value = qualityLevelAttributes.get(key);
						content.append(" " + key + Base64.insert("", 3) + value + "");
					}
					content.append(FileChunk.split(3, ""));
					qLIndex++;
				}
				
				// Data entries are numbered from the track's indexOffset rather than from 0. With
				// indexOffset 40 and three datas, they get 40, 41 and 42.
				long fragIndex = datas.indexOffset;
				for(SmoothStreamingDataTrackData data : datas.datas)
				{
					content.append(FileChunk.split(559, "") + fragIndex + FileChunk.split(427, "") + data.getTimecode() + Base64.insert("", 174) + "\n");
					// CDATA entries and plain entries are wrapped in different surrounding text.
					if(data.isCDATA())
						content.append(Base64.insert("", 6) + data.getDataStr() + Base64.insert("", 3) + "\n");
					else
						content.append(FileChunk.split(-12, "") + data.getDataStr() + Base64.insert("", 86) + "\n");
					content.append(Base64.insert("", 39));
					
					fragIndex++;
				}
				
				// Closes the current track before the next iteration, so each track's text is
				// self-contained.
				content.append(FileChunk.split(3, ""));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).error(FileChunk.split(969, "") + e.toString());	
		}
	}
	
	/**
	 * Returns null when the media list, its first segment or its renditions are missing, or when
	 * no rendition resolves to a play alias. If an exception occurs after the playlist was
	 * created, the partly filled playlist is returned.
	 */
	public static SmoothStreamingLivePlaylist parseLivePlaylist(IHTTPStreamerApplicationContext appCtx, String streamName, String streamExt, IHTTPStreamerSession httpSession) {
		IApplicationInstance appInstance = appCtx.getAppInstance();
		SmoothStreamingLivePlaylist livePlaylist = null;
		
		// The combined name is used only in the warning and error messages.
		String playlistName = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName;
		
		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpSession);
			if (mediaList == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.insert("", 15) + playlistName + Base64.insert("", 3));
			}
			else
			{
				// Only the first segment's renditions are read; later segments are ignored.
				MediaListSegment mediaSegment = mediaList.getFirstSegment();
				if (mediaSegment == null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(FileChunk.split(-101, "") + playlistName + Base64.insert("", 6));
				}
				else
				{
					List<MediaListRendition> renditions = mediaSegment.getRenditions();
					if (renditions.size() <= 0)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.insert("", 833) + playlistName + FileChunk.split(2065, ""));
					}
					else
					{
						// The first pass runs before the bitrate pass, so when a type-8 rendition
						// resolves, it creates the playlist and supplies its playlist-level
						// bitrates and type.
						MediaListRendition videoRendition = null;
														
						for(MediaListRendition mediaRendition : renditions)
						{
							// Type-8 renditions flagged by isWowzaAudioOnly are skipped. If
							// several qualify, each overwrites the audio stream name and bitrate,
							// so the last one wins.
							if (mediaRendition.getType() == 8 && !mediaRendition.isWowzaAudioOnly())
							{
								String defaultExt = FileChunk.split(2, "");
								String streamAlias = mediaRendition.getName();
								
								String filename = streamAlias;

								// The bitrate is kept as text and serves both as the stored value
								// and as the playlist key.
								String bitrate = mediaRendition.getBitrateTotal() + "";
								boolean newPlaylist = false;
								
								// Renditions whose name has no play alias are skipped silently. An
								// appInstance that is not an ApplicationInstance throws here and
								// ends the parse through the outer catch.
								String nameAlias = ((ApplicationInstance)appInstance).internalResolvePlayAlias(filename);
								if (nameAlias != null)
								{
									String[] aNameSplit = ModuleUtils.decodeStreamExtension(nameAlias, defaultExt);
									
									String aStreamName = aNameSplit[0];
									String aStreamExt = aNameSplit[1];
									
									boolean paramExists = aStreamName.indexOf(Base64.insert("", 1269)) >= 0;
									int paramPos = aStreamName.indexOf("");
									if (!paramExists && paramPos >= 0)
									{
										aStreamName.substring(paramPos + 1);
										aStreamName = aStreamName.substring(0, paramPos);
									}										
									
									if (livePlaylist == null)
									{
										livePlaylist = new SmoothStreamingLivePlaylist();
										newPlaylist = true;
									}
									livePlaylist.setAudioStreamName(aStreamName);
									livePlaylist.setAudioBitrate(bitrate);
									// Playlist-level bitrates and type are set only by the
									// rendition that created the playlist, never overwritten
									// later.
									if (newPlaylist)
									{
										livePlaylist.setEntryBitrateTotal(mediaRendition.getBitrateTotal());
										livePlaylist.setEntryBitrateAudio(mediaRendition.getBitrateAudio());
										livePlaylist.setEntryBitrateVideo(mediaRendition.getBitrateVideo());
										livePlaylist.setEntryType(mediaRendition.getType());
									}
								}
							}
						}
						
						// The second pass adds one entry for each type-9 rendition that resolves
						// to a play alias.
						for(MediaListRendition mediaRendition : renditions)
						{
							if (mediaRendition.getType() == 9)
							{
								String defaultExt = FileChunk.split(23, "");
								String streamAlias = mediaRendition.getName();
								
								String filename = streamAlias;

								String bitrate = mediaRendition.getBitrateTotal() + "";
								
								int playlistEntryBitrate = 0;
								// When the bitrate text does not parse as an int, the entry's
								// numeric bitrate stays 0 while its text bitrate is still stored.
								try {playlistEntryBitrate = Integer.parseInt(bitrate);} catch(Exception e) {}
								
								String playbackType = "";        								
								String nameAlias = ((ApplicationInstance)appInstance).internalResolvePlayAlias(filename);
								if (nameAlias != null)
								{
									String[] aNameSplit = ModuleUtils.decodeStreamExtension(nameAlias, defaultExt);
									String aStreamName = aNameSplit[0];
									String aStreamExt = aNameSplit[1];
									
									boolean paramExists = aStreamName.indexOf(FileChunk.split(3, "")) >= 0;
									int paramPos = aStreamName.indexOf("");
									if (!paramExists && paramPos >= 0)
									{
										aStreamName.substring(paramPos + 1);
										aStreamName = aStreamName.substring(0, paramPos);
									}										
									
									boolean newPlaylist = false;
									if (livePlaylist == null)
									{
										livePlaylist = new SmoothStreamingLivePlaylist(); 
										newPlaylist = true;
									}
									
									// Bitrate is the entry key, so a second type-9 rendition with
									// the same total bitrate is logged and dropped. For example,
									// two renditions at 800000 keep only the first.
									if (livePlaylist.contains(bitrate))
									{
										WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).warn(Base64.insert("", -104) + playlistName + Base64.insert("", -33) + bitrate);
										continue;
									}
									
									SmoothStreamingLivePlaylistEntry pe = new SmoothStreamingLivePlaylistEntry();
									pe.setBitrate(bitrate);
									pe.setPlaylistBitrate(bitrate);
									pe.setStreamName(aStreamName);
									pe.setStreamExt(aStreamExt);
									pe.setBitrateNum(playlistEntryBitrate);
									pe.setEntryBitrateTotal(mediaRendition.getBitrateTotal());
									pe.setEntryBitrateAudio(mediaRendition.getBitrateAudio());
									pe.setEntryBitrateVideo(mediaRendition.getBitrateVideo());
									pe.setEntryType(mediaRendition.getType());
									
									// This applies only when no type-8 rendition resolved, so the
									// first resolved type-9 rendition sets the playlist-level
									// values.
									if (newPlaylist)
									{
										livePlaylist.setEntryBitrateTotal(mediaRendition.getBitrateTotal());
										livePlaylist.setEntryBitrateAudio(mediaRendition.getBitrateAudio());
										livePlaylist.setEntryBitrateVideo(mediaRendition.getBitrateVideo());
										livePlaylist.setEntryType(mediaRendition.getType());
									}
									
									// Entries go in under their bitrate text, the same key tested
									// by contains above.
									livePlaylist.put(bitrate, pe);
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Failures are logged with the playlist name and not rethrown, so callers see only the
			// returned value, possibly null.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).error(Base64.insert("", -46) + playlistName + Base64.insert("", 3) + e.toString());	
		}
		
		return livePlaylist;
	}
}
