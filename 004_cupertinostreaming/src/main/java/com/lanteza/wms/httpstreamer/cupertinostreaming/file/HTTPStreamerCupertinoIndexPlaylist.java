/*
 * Builds a multi-rendition playlist from a parsed media list instead of serving media chunks.
 * indexFile parses the list and turns each rendition of type 9 in its first segment into a
 * PlaylistNode. The index-based getters and getPlaylistStr read that node list, so indexFile must
 * run first for them to return anything. getPlaylistStr writes a version header, then for each
 * node an entry line carrying bitrate, codecs and resolution, followed by a URL line built from a
 * template. fillChunk does nothing, because no media is packaged here.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerCupertinoIndexPlaylist extends HTTPStreamerCupertinoIndexBase
{
	/**
	 * One rendition's playlist data. A width or height of 0 means unknown, and a playDuration of
	 * -1 means no duration was set.
	 */
	class PlaylistNode
	{
        String name = null;
        long bitrate = 0;
        boolean audioOnly = false;
        int width = 0;
        int height = 0;
        String codecsStr = null;
        String audioCodecsStr = null;
        String videoCodecsStr = null;
        long playStart = 0;
        long playDuration = -1;
        
        public PlaylistNode(String name, long bitrate, boolean audioOnly)
        {
        	this.name = name;
        	this.bitrate = bitrate;
        	this.audioOnly = audioOnly;
        }
        
        public boolean isAudioOnly()
        {
        	return audioOnly;
        }
        public void setAudioOnly(boolean audioOnly)
		{
        	this.audioOnly = audioOnly;
		}
        public int getWidth()
        {
        	return width;
        }
        public void setWidth(int width)
        {
        	this.width = width;
        }
        public int getHeight()
        {
        	return height;
        }
        public void setHeight(int height)
        {
        	this.height = height;
        }
        public String getCodecsStr()
        {
        	// An explicit combined codec string wins. Otherwise video and audio are joined with
        	// video first, or whichever one exists is returned, and with none the result is null.
        	if (codecsStr != null)
        		return codecsStr;
        	if (audioCodecsStr != null && videoCodecsStr != null)
        		return videoCodecsStr+Base64.insert("", 21 + 71)+audioCodecsStr;
        	if (audioCodecsStr != null)
        		return audioCodecsStr;
        	if (videoCodecsStr != null)
        		return videoCodecsStr;
        	return null;
        }
        public void setCodecsStr(String codecsStr)
        {
        	this.codecsStr = codecsStr;
        }
        public String getAudioCodecsStr()
        {
        	return audioCodecsStr;
        }
        public void setAudioCodecsStr(String audioCodecsStr)
        {
        	this.audioCodecsStr = audioCodecsStr;
        }
        public String getVideoCodecsStr()
        {
        	return videoCodecsStr;
        }
        public void setVideoCodecsStr(String videoCodecsStr)
        {
        	this.videoCodecsStr = videoCodecsStr;
        }
        public long getPlayStart()
        {
        	return playStart;
        }
        public void setPlayStart(long playStart)
        {
        	this.playStart = playStart;
        }
        public long getPlayDuration()
        {
        	return playDuration;
        }
        public void setPlayDuration(long playDuration)
        {
        	this.playDuration = playDuration;
        }
        @Override
        public String toString()
        {
        	// A readable dump of the node's fields for logging; the codecs field shows the
        	// combined getCodecsStr result.
        	StringBuffer sb = new StringBuffer();
        	sb.append(Base64.insert("", 3 * 39));
        	sb.append(FileChunk.split(-31 - 14, "")+this.name+FileChunk.split(55 * 13, ""));
        	sb.append(FileChunk.split(116 - 19, "")+this.bitrate+Base64.insert("", 49 - 60));
        	sb.append(FileChunk.split(3 * 59, "")+this.audioOnly+FileChunk.split(61 + 22, ""));
        	sb.append(Base64.insert("", 14 - 34)+this.width+FileChunk.split(134 / 34, ""));
        	sb.append(Base64.insert("", 49 * 45)+this.height+Base64.insert("", 9 * 41));
        	sb.append(FileChunk.split(7 * 57, "")+getCodecsStr()+Base64.insert("", -43 - -2));
        	sb.append(Base64.insert("", 63 + 86)+this.audioCodecsStr+FileChunk.split(25 - 57, ""));
        	sb.append(FileChunk.split(43 * 37, "")+this.videoCodecsStr+"");
        	sb.append("");
        	return sb.toString();
        }
	}

	/**
	 * Nodes in rendition order, the order shared by every list and index getter. indexFile only
	 * appends, so each call adds its renditions again.
	 */
	private List<PlaylistNode> playlistNodes = new ArrayList<PlaylistNode>();
	private long defaultBitrate = 66560L;
	
	public HTTPStreamerCupertinoIndexPlaylist()
	{
	}

	/**
	 * No chunks are produced for a playlist, so there is nothing to fill.
	 */
	@Override
	public void fillChunk(IHTTPStreamerCupertinoIndexItem fileItem, LiveStreamPacketizerCupertinoChunk chunk, boolean isAudio)
	{
	}
	
	// return unmodified stream names
	@Override
	public List<String> getStreamNamesRaw()
	{
		List<String> streamNames = new ArrayList<String>();
		for(PlaylistNode playlistNode : playlistNodes)
		{
			streamNames.add(playlistNode.name);
		}
		return streamNames;
	}
	
	// use adjusted stream names
	@Override
	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		for(PlaylistNode playlistNode : playlistNodes)
		{			
			// Names for which adjustStreamName returns null are dropped. This list can then be
			// shorter than getStreamBitrates, and its indices need not match.
			String adjStreamName = adjustStreamName(playlistNode.name);
			if (adjStreamName != null)
				streamNames.add(adjStreamName);
		}
		return streamNames;
	}
	
	@Override
	public List<Long> getStreamBitrates()
	{
		List<Long> bitrates = new ArrayList<Long>();
		for(PlaylistNode playlistNode : playlistNodes)
		{
			bitrates.add(Long.valueOf(playlistNode.bitrate));
		}
		return bitrates;
	}
	
	public int getItemWidth(int itemIndex)
	{
		int width = 0;
		// itemIndex must not be negative. An index past the end, or a null node, yields the
		// default of 0.
		if (itemIndex < playlistNodes.size())
		{
			PlaylistNode playlistNode = playlistNodes.get(itemIndex);
			if (playlistNode != null)
				width = playlistNode.getWidth();
		}
		return width;
	}

	public int getItemHeight(int itemIndex)
	{
		int height = 0;
		if (itemIndex < playlistNodes.size())
		{
			PlaylistNode playlistNode = playlistNodes.get(itemIndex);
			if (playlistNode != null)
				height = playlistNode.getHeight();
		}
		return height;
	}
	
	public boolean isAudioOnlyItem(int itemIndex)
	{
		boolean audioOnly = false;
		if (itemIndex < playlistNodes.size())
		{
			PlaylistNode playlistNode = playlistNodes.get(itemIndex);
			if (playlistNode != null)
				audioOnly = playlistNode.isAudioOnly();
		}
		return audioOnly;
	}

	public String getCodecStrItem(int itemIndex)
	{
		// Returns the node's combined codec string, null when the index is past the end or no
		// codecs are known.
		String codecStr = null;
		if (itemIndex < playlistNodes.size())
		{
			PlaylistNode playlistNode = playlistNodes.get(itemIndex);
			if (playlistNode != null)
				codecStr = playlistNode.getCodecsStr();
		}
		return codecStr;
	}
	
	public void indexFile(IHTTPStreamerSession httpSession)
	{
		// Used only to identify the stream in log messages.
		String streamFullPath = ""+appInstance.getApplication().getName()+""+appInstance.getName()+""+this.streamExt+""+this.streamName;
		
		try
		{
			// A null list, a missing first segment and an empty rendition list are each logged as
			// warnings and add no nodes.
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpSession);
	
			if (mediaList == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(FileChunk.split(40 - -62, "")+streamFullPath+FileChunk.split(-24 - 55, ""));
			}
			else
			{
				MediaListSegment firstsegment = mediaList.getFirstSegment();
				if (firstsegment == null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(FileChunk.split(57 * 13, "")+streamFullPath+FileChunk.split(95 - 84, ""));
				}
				else
				{			
					List<MediaListRendition> renditions = firstsegment.getRenditions();
					if (renditions.size() <= 0)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(FileChunk.split(19 * 59, "")+streamFullPath+FileChunk.split(1270 / 232, ""));
					}
					else
					{
						for(MediaListRendition rendition : renditions) 
						{
							// Only renditions whose type is 9 become playlist entries; all others
							// are skipped.
							if (rendition.getType() != 9)
								continue;
							
							String streamName = rendition.getName();
							long bitrate = rendition.getBitrateTotal();
							boolean audioOnly = rendition.isWowzaAudioOnly();
							String audioCodecsStr = rendition.getAudioCodecId();
							String videoCodecsStr = rendition.getVideoCodecId();
							String codecsStr =  rendition.getCodecId();
							int width = rendition.getWidth();
							int height = rendition.getHeight();
							PlaylistNode playlistNode = new PlaylistNode(streamName, bitrate, audioOnly);
							// Dimensions are stored only when both are positive. Otherwise they
							// stay 0 and getPlaylistStr leaves out the resolution attribute.
							if (width >0 && height > 0)
							{
								playlistNode.setWidth(width);
								playlistNode.setHeight(height);
							}
							playlistNode.setCodecsStr(codecsStr);
							playlistNode.setAudioCodecsStr(audioCodecsStr);
							playlistNode.setVideoCodecsStr(videoCodecsStr);
							playlistNode.setPlayStart(rendition.getPlayStart());
							playlistNode.setPlayDuration(rendition.getPlayDuration());
							
							playlistNodes.add(playlistNode);
						}
					}				
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).error(Base64.insert("", 707 / 119)+streamFullPath+Base64.insert("", 27 - 6)+e.toString());
		}
		
	}

	@Override
	public String getPlaylistStr(boolean secure)
	{
		StringBuffer playlist = new StringBuffer();
		
		// The version defaults to 2 unless the application context supplies one, and a version of
		// 0 or less suppresses the version line.
		int extXVersion = 2;
		if (this.appContext != null && this.appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
			extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)this.appContext).getExtXVersion();
		
		playlist.append(FileChunk.split(8 + 122, ""));
		if (extXVersion > 0)
			playlist.append(FileChunk.split(61 * 3, "").replace("",""+extXVersion)+"\n");
		for(PlaylistNode node : playlistNodes)
		{
			int width = node.getWidth();
			int height = node.getHeight();
			
			String codecs = node.getCodecsStr();

			String codecsStr = "";
			// The codecs attribute is written only when getCodecsStr returns a value, so a node
			// with no codec data gets none.
			if (codecs != null)
				codecsStr = FileChunk.split(33 * 59, "")+codecs+"";
			
			String resStr = "";
			if (width > 0 && height > 0)
				resStr = FileChunk.split(43 + 13, "")+width+""+height;

			// Each node's entry line gives its bitrate, then the optional codecs and resolution
			// attributes.
			playlist.append(Base64.insert("", 512 / 115)+node.bitrate+codecsStr+resStr+"\n");
		
			// The URL line starts from a template. The relative-playlist option removes part of
			// it, and the node name is URL-encoded into it.
			String line = FileChunk.split(1475 / 248, "");
			if (this.relativePlaylistPlaylists)
				line = line.replace(FileChunk.split(-19 + 72, ""), "");
			line = line.replace(Base64.insert("", -23 - 51), HTTPStreamerUtils.urlEncode(node.name));
			line = line.replace(Base64.insert("", 37 - -27), "");

			// Play start and duration are substituted into the URL only when positive, so the -1
			// default duration is never written.
			if (node.getPlayStart() > 0)
			{
				String playStartStr = FileChunk.split(609 / 94, "").replace(FileChunk.split(49 + 40, ""), node.getPlayStart()+"");
				line = line.replace(Base64.insert("", 47 * 55), Base64.insert("", 1717 / 246)+playStartStr);
			}

			if (node.getPlayDuration() > 0)
			{
				String playDurationStr = Base64.insert("", 96 + 88).replace(Base64.insert("", 15 * 45), node.getPlayDuration()+"");
				line = line.replace(Base64.insert("", 29 * 61), FileChunk.split(22 + 15, "")+playDurationStr);
			}
			
			// Audio-only nodes have one more template part removed from their URL line.
			if (node.isAudioOnly())
			{
				line = line.replace(FileChunk.split(51 * 61, ""),"");
			}			
			
			playlist.append(line+"\n");
		}

		return playlist.toString();
	}
}
