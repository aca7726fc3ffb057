/*
 * Holds one audio or video source of a Smooth Streaming index: its stream name and extension,
 * bitrate labels and figures, media info, fragment lists, DRM media info and play window, mostly
 * as plain fields with getters and setters. open wraps the name in a disconnected stream, asks
 * MediaReaderFactory for a reader named from the extension plus a fixed suffix, and, if that
 * reader implements IMediaReaderSmoothStreamer, configures it and registers this entry with it.
 * The fragment getters delegate to that reader and can trim an 8-byte header, so they return null
 * until open has set the reader. close releases the reader, after which isOpen reports false
 * again.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.List;

public class HTTPStreamerSmoothStreamerIndexEntry
{
	protected boolean isVideo = false;
	protected boolean isAudio = false;

	protected String streamName = null;
	protected String streamExt = null;
	protected String bitrate = null;
	protected String playlistBitrate = null;
	protected int entryBitrateAudio = 0;
	protected int entryBitrateVideo = 0;
	protected int entryBitrateTotal = 0;
	/**
	 * Defaults to 9, the value the playlist index compares rendition types against in its video
	 * pass.
	 */
	protected int entryType = 9;

	protected SmoothStreamingMediaInfoVideo mediaInfoVideo = new SmoothStreamingMediaInfoVideo();
	protected SmoothStreamingMediaInfoAudio mediaInfoAudio = new SmoothStreamingMediaInfoAudio();

	protected List<SmoothStreamerIndexBaseFrag> videoFrags = null;
	protected List<SmoothStreamerIndexBaseFrag> audioFrags = null;

	protected IMediaReader baseReader = null;
	protected IMediaStream stream = null;

	protected IMediaReaderSmoothStreamer mediaReader = null;
	
	protected int index = 0;

	protected PlayReadyMediaInfo playReadyMediaInfo = null;
	
	protected IHTTPStreamerSmoothStreamerIndex streamerIndex = null;

	protected long playStart = 0;
	/**
	 * Stays -1 until a caller sets a duration; indexes copy their own or the rendition's value in
	 * here.
	 */
	protected long playDuration = -1;

	public HTTPStreamerSmoothStreamerIndexEntry(String streamName, String streamExt, String bitrate)
	{
		this.streamName = streamName;
		this.streamExt = streamExt;
		this.bitrate = bitrate;
	}

	/**
	 * Returns false whenever this entry's own name or extension is null, so two entries with null
	 * names never match; otherwise both fields must be equal. indexEntry must not be null, or this
	 * throws.
	 */
	public boolean isSameFile(HTTPStreamerSmoothStreamerIndexEntry indexEntry)
	{
		if (streamName == null)
			return false;

		if (streamExt == null)
			return false;

		return streamName.equals(indexEntry.streamName) && streamExt.equals(indexEntry.streamExt);
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(String bitrate)
	{
		this.bitrate = bitrate;
	}

	public boolean isVideo()
	{
		return isVideo;
	}

	public void setVideo(boolean isVideo)
	{
		this.isVideo = isVideo;
	}

	public boolean isAudio()
	{
		return isAudio;
	}

	public void setAudio(boolean isAudio)
	{
		this.isAudio = isAudio;
	}

	public IMediaReaderSmoothStreamer getMediaReader()
	{
		return mediaReader;
	}

	public void setMediaReader(IMediaReaderSmoothStreamer mediaReader)
	{
		this.mediaReader = mediaReader;
	}

	public List<SmoothStreamerIndexBaseFrag> getVideoFrags()
	{
		return videoFrags;
	}

	public void setVideoFrags(List<SmoothStreamerIndexBaseFrag> videoFrags)
	{
		this.videoFrags = videoFrags;
	}

	public List<SmoothStreamerIndexBaseFrag> getAudioFrags()
	{
		return audioFrags;
	}

	public void setAudioFrags(List<SmoothStreamerIndexBaseFrag> audioFrags)
	{
		this.audioFrags = audioFrags;
	}

	/**
	 * The reader's own close exception is swallowed so that both references are still cleared;
	 * calling close again is harmless because baseReader is then null.
	 */
	public void close()
	{
		try
		{			
			if(baseReader != null)
			{
				try
				{
					baseReader.close();						
				}
				catch(Exception e){}			
			}
			// Clearing mediaReader makes isOpen false and makes the fragment getters return null
			// from now on.
			baseReader = null;
			mediaReader = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).error(FileChunk.split(116, "") + e.toString());
			e.printStackTrace();
		}
	}

	public boolean isOpen()
	{
		return mediaReader != null;
	}

	/**
	 * Nothing is returned; callers check isOpen afterwards. Any exception is logged and printed,
	 * and leaves the fields as far as they had been set when it was thrown.
	 */
	public void open(IHTTPStreamerSession httpSession, IApplicationInstance appInstance, int smoothStreamingMajorVersion, int smoothStreamingMinorVersion)
	{
		try
		{
			String streamName = getStreamName();
			String streamExt = getStreamExt();

			// get the path to media
			MediaStreamMap streams = appInstance.getStreams();
			
			// The disconnected stream only carries the name, extension and HTTP session into the
			// reader; it is built fresh on every open.
			stream = new MediaStreamDisconnected();
			
			stream.init(streams, 0, new WMSProperties());
			stream.setName(streamName, null, streamExt, null, 0, -1, 1);
			stream.setHTTPStreamerSession(httpSession);
			

			// The reader type is chosen by the file extension followed by a fixed suffix, so each
			// extension maps to its own reader.
			String mediaReaderName = streamExt + Base64.insert("", -72);

			// get an instance of the mediareader class
			baseReader = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(), stream.getStreams().getVHost().getMediaReaders(), mediaReaderName);
			// instanceof is already false for null; a reader of another type stays in baseReader,
			// so close still closes it, but mediaReader stays null.
			if (baseReader != null && baseReader instanceof IMediaReaderSmoothStreamer)
			{
				String streamStorageDir = appInstance.getStreamStoragePath();

				// Both fields point to the same object: close works through baseReader, while
				// isOpen and the fragment getters work through mediaReader.
				IMediaReaderSmoothStreamer newMediaReader = mediaReader = (IMediaReaderSmoothStreamer) baseReader;

				// The track flags, protocol version and session are set on the reader before init
				// and open are called.
				newMediaReader.setSmoothVideo(isVideo);
				newMediaReader.setSmoothAudio(isAudio);
				newMediaReader.setSmoothStreamingMediaMajorVersion(smoothStreamingMajorVersion);
				newMediaReader.setSmoothStreamingMediaMinorVersion(smoothStreamingMinorVersion);
				newMediaReader.setHttpStreamerSession(httpSession);

				newMediaReader.init(appInstance, stream, mediaReaderName, streamStorageDir, streamName);
				newMediaReader.open(streamStorageDir, streamName);
				
				// Hands this entry to the reader, which later receives it again as the first
				// argument of getAudioFragment and getVideoFragment.
				newMediaReader.indexEntry(this);
			}
			// Without a suitable reader the entry is marked as carrying neither audio nor video.
			if (mediaReader == null)
			{
				setVideo(false);
				setAudio(false);
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).error(Base64.insert("", 67) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Returns a new list that shares the fragments' buffers. The first fragment is moved 8 bytes
	 * forward; for example offset 100 and length 500 become offset 108 and length 492. A first
	 * fragment of 8 bytes or less is dropped entirely, later fragments are copied unchanged, and
	 * an empty list gives an empty list. pl must not be null.
	 */
	private RTPPacketFragmentList stripPacketHeader(RTPPacketFragmentList pl)
	{
        RTPPacketFragmentList fList = new RTPPacketFragmentList();
        List<RTPPacketFragment> fl = pl.getFragments();
        if (fl.size() > 0)
        {
            RTPPacketFragment fragment = fl.get(0);
            if (fragment.getLen() > 8)
            {
            	fList.addPacketFragment(new RTPPacketFragment(fragment.getBuffer(), fragment.getOffset() + 8, fragment.getLen() - 8));            	
        	}
            for (int i = 1; i < fl.size(); i++)
            	fList.addPacketFragment(fl.get(i));
        }

        return fList;
	}

	/**
	 * Returns null while no reader is set. With stripMoofMdat true the reader's list goes through
	 * stripPacketHeader, which removes the 8 bytes only from the first fragment.
	 */
	public RTPPacketFragmentList getAudioFragment(long timecode, boolean stripMoofMdat)
	{
		RTPPacketFragmentList pl = null;
		if (mediaReader != null)
		{
			pl = mediaReader.getAudioFragment(this, timecode);
			if (stripMoofMdat)
				pl = stripPacketHeader(pl);
		}

		return pl;
	}

	/**
	 * Same as getAudioFragment but asks the reader for the video fragment at the given timecode.
	 */
	public RTPPacketFragmentList getVideoFragment(long timecode, boolean stripMoofMdat)
	{
		RTPPacketFragmentList pl = null;
		if (mediaReader != null)
		{
			pl = mediaReader.getVideoFragment(this, timecode);			
			if (stripMoofMdat)
				pl = stripPacketHeader(pl);
		}

		return pl;
	}

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public String getPlaylistBitrate()
	{
		return playlistBitrate;
	}

	/**
	 * An empty string is stored as null, so callers only have to test for null.
	 */
	public void setPlaylistBitrate(String playlistBitrate)
	{
		if(playlistBitrate!=null && playlistBitrate.length()==0)
			playlistBitrate = null;
		this.playlistBitrate = playlistBitrate;
	}

	public PlayReadyMediaInfo getPlayReadyMediaInfo()
	{
		return playReadyMediaInfo;
	}

	public void setPlayReadyMediaInfo(PlayReadyMediaInfo playReadyMediaInfo)
	{
		this.playReadyMediaInfo = playReadyMediaInfo;
	}

	public IHTTPStreamerSmoothStreamerIndex getStreamerIndex()
	{
		return streamerIndex;
	}

	public void setStreamerIndex(IHTTPStreamerSmoothStreamerIndex streamerIndex)
	{
		this.streamerIndex = streamerIndex;
	}

	public int getEntryBitrateAudio()
	{
		return entryBitrateAudio;
	}

	public void setEntryBitrateAudio(int entryBitrateAudio)
	{
		this.entryBitrateAudio = entryBitrateAudio;
	}

	public int getEntryBitrateVideo()
	{
		return entryBitrateVideo;
	}

	public void setEntryBitrateVideo(int entryBitrateVideo)
	{
		this.entryBitrateVideo = entryBitrateVideo;
	}

	public int getEntryBitrateTotal()
	{
		return entryBitrateTotal;
	}

	public void setEntryBitrateTotal(int entryBitrateTotal)
	{
		this.entryBitrateTotal = entryBitrateTotal;
	}

	public int getEntryType()
	{
		return entryType;
	}

	public void setEntryType(int entryType)
	{
		this.entryType = entryType;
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

}
