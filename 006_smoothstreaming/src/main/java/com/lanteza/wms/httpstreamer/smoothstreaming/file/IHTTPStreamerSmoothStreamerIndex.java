/*
 * Declares what the Smooth Streaming code asks of an index. That covers setup from a session,
 * context, extension, name and play range, then indexing, opening and closing. It also covers the
 * manifest and title text, the entries found, fragments by type, track and timecode, and the
 * PlayReady key info with its audio and video encryptors.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.util.List;
import java.util.Set;

/**
 * The fragment index of a stored file or playlist streamed by Smooth Streaming.
 */
public interface IHTTPStreamerSmoothStreamerIndex
{
	public List<String> getStreamNames();
	public void init(IHTTPStreamerSession httpSession, IHTTPStreamerApplicationContext appContext, String streamExt, String streamName, long playStart, long playDuration);
	public void indexFile();
	public Set<HTTPStreamerSmoothStreamerIndexEntry> getAllEntries();
	public void close();
	public void open();
	public String getPlaylistStr();
	public String getTitleStr();
	public void setTitleStr(String titleStr);
	public RTPPacketFragmentList getFragment(int ftype, int strackIndex, long timecode, boolean end);
	public IHTTPStreamerSession getHttpStreamerSession();
	public String getStreamName();
	public PlayReadyKeyInfo getPlayReadyKeyInfo();
	public PlayReadyEncryptor getPlayReadyEncryptorAudio();
	public PlayReadyEncryptor getPlayReadyEncryptorVideo();
	/**
	 * A get and set pair for the video start timecode the index holds.
	 */
	public long getIndexVideoStartTimecode();
	public void setIndexVideoStartTimecode(long indexVideoStartTimecode);
}
