package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The index of a live San Jose stream: the live streams it is made of (one, or the video
 * renditions of a media list) and their bitrates. The fragments, bootstrap data and manifests of
 * live streams come from their live packetizers, not from this index.
 */
public class HTTPStreamerSanJoseLiveIndex extends HTTPStreamerSanJoseIndexBase
{
	private List<String> streamNames = new ArrayList<String>();
	private List<Long> bitrates = new ArrayList<Long>();
	/**
	 * Keys are the bitrate as decimal text, so 800000 becomes "800000". When two renditions share
	 * a bitrate, only the last name is kept.
	 */
	private Map<String, String> bitrateToStreamName = new HashMap<String, String>();

	public HTTPStreamerSanJoseLiveIndex()
	{
	}

	/**
	 * Lists the live streams: the renditions of the media list when the stream is one, else the
	 * stream itself.
	 */
	public void indexFile(IHTTPStreamerSession httpSession)
	{
		// streamNames is the lock for all three collections, and readers copy under it.
		synchronized(streamNames)
		{
			streamNames.clear();
			bitrates.clear();
			bitrateToStreamName.clear();

			// This branch reads the stream as a media list and lists its renditions.
			if (appInstance.getMediaReaderContentType(streamExt) == 2)
			{
				MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpSession);
				MediaListSegment segment = (mediaList == null) ? null : mediaList.getFirstSegment();
				if (segment == null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn("indexFile: no media list: "+streamExt+":"+streamName);
					// With no media list, the lists stay empty because they were cleared above.
					return;
				}

				for (MediaListRendition rendition : segment.getRenditions())
				{
					// Only type 9 renditions that are not audio only are listed.
					if (rendition.getType() != 9 || rendition.isWowzaAudioOnly())
						continue;

					long bitrate = rendition.getBitrateTotal();
					streamNames.add(rendition.getName());
					bitrates.add(bitrate);
					bitrateToStreamName.put(bitrate+"", rendition.getName());
				}
			}
			else
			{
				streamNames.add(streamName);
				// A single stream gets bitrate 0 and no map entry, so bitrateStrToStreamName finds
				// nothing for it.
				bitrates.add(0L);
			}
		}
	}

	public List<String> getStreamNames()
	{
		// Returns a copy, so callers can iterate it while indexFile refills the list.
		List<String> names = new ArrayList<String>();
		synchronized(streamNames)
		{
			names.addAll(streamNames);
		}
		return names;
	}

	public List<Long> getBitrates()
	{
		List<Long> list = new ArrayList<Long>();
		synchronized(streamNames)
		{
			list.addAll(bitrates);
		}
		return list;
	}

	public String bitrateStrToStreamName(String bitrateStr)
	{
		synchronized(streamNames)
		{
			return bitrateToStreamName.get(bitrateStr);
		}
	}

	public byte[] getABSTData(String bitrateStr)
	{
		return null;
	}

	public String getPlaylistStr()
	{
		return null;
	}

	public LiveStreamPacketizerSanJoseChunk getChunk(int bitrateIDX, long pos)
	{
		return null;
	}
}
