/*
 * Declares a per-file chunk index for Cupertino streaming: two init forms take the request
 * context, names and play range, addIndexItem and indexFile build the numbered items, and
 * getPlaylistStr, getChunk and fillChunk serve them. It also exposes the codec, bitrate, ID3,
 * encryption and duration data that playlists and chunks draw on.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.util.List;

/**
 * The chunk index of a stored file or playlist streamed by Cupertino HTTP streaming.
 */
public interface IHTTPStreamerCupertinoIndex
{
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String pathStr, String streamExt, String streamName, long start, long length);
	public void close();
	public void open();
	public IHTTPStreamerApplicationContext getApplicationContext();
	public List<String> getStreamNamesRaw();
	public List<String> getStreamNames();
	public List<Long> getStreamBitrates();
	/**
	 * The same isAudioOnly flag appears on getChunk, getPlaylistStr, getID3Bitrate and fillChunk.
	 */
	public LiveStreamPacketizerCupertinoChunk getChunk(String chunkFilename, boolean isAudioOnly);
	public void init();
	public String getPlaylistStr(boolean isAudioOnly);
	/**
	 * Returns an int for the added item, and getIndexItem and getIndexCount read the items back by
	 * int.
	 */
	public int addIndexItem(IHTTPStreamerCupertinoIndexItem item);
	public int getIndexCount();
	public IHTTPStreamerCupertinoIndexItem getIndexItem(int index);
	public String getTitleStr();
	public void setTitleStr(String titleStr);
	public boolean isDoEncryption();
	public CupertinoEncInfo getEncInfo();
	public String getEncURL();
	public IHTTPStreamerSession getHttpStreamerSession();
	public String getStreamName();
	public int getStreamMode();
	public void setStreamMode(int streamMode);
	public int getAudioBitrate();
	public int getID3Bitrate(boolean isAudioOnly);
	public void setAudioBitrate(int inVal);
	public int getVideoBitrate();
	public void setVideoBitrate(int inVal);
	public int getAudioCodec();
	public void setAudioCodec(int codec);
	public ID3Frames getID3FramesHeader();
	public ID3Frames getID3FramesFooter();
	/**
	 * The ID3 header and footer frames come as a general pair and an audio-only pair.
	 */
	public ID3Frames getID3FramesHeaderAudio();
	public ID3Frames getID3FramesFooterAudio();
	public MediaCodecInfoVideo getCodecInfoVideo();
	public MediaCodecInfoAudio getCodecInfoAudio();
	public String getCodecsStr();
	public String getCodecsAudioStr();
	public String getResolutionStr();
	/**
	 * Takes both an index item and the chunk to write into, so the caller needs an item from this
	 * index and a chunk object before filling.
	 */
	public void fillChunk(IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunkData, boolean isAudioOnly);
	public double getDuration();
	public void setDuration(double duration);
	public WMSProperties getProperties();
	public long getPlayStart();
	public void setPlayStart(long playStart);
	public long getPlayDuration();
	public void setPlayDuration(long playDuration);
	/**
	 * Takes the HTTP session, while the reader-side indexFile in IMediaReaderCupertino takes the
	 * index itself.
	 */
	public void indexFile(IHTTPStreamerSession httpSession);
}
