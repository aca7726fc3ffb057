/*
 * Adds to a media reader the calls that build Smooth Streaming fragments from a stored file.
 * indexEntry takes an index entry, and each get and create call also takes one and returns an
 * RTPPacketFragmentList for a single audio or video fragment. The version numbers, the audio and
 * video flags and the HTTP streamer session are plain properties that an implementation keeps
 * between these calls.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingPendingFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;
import com.lanteza.wms.stream.IMediaReader;

/**
 * A media reader that can index a stored file into Smooth Streaming fragments and build one fragment.
 */
public interface IMediaReaderSmoothStreamer extends IMediaReader
{
	public void indexEntry(HTTPStreamerSmoothStreamerIndexEntry baseEntry);
	public RTPPacketFragmentList getAudioFragment(HTTPStreamerSmoothStreamerIndexEntry baseEntry, long chunkSeconds);
	public RTPPacketFragmentList getVideoFragment(HTTPStreamerSmoothStreamerIndexEntry baseEntry, long chunkSeconds);
	/**
	 * Unlike the get calls, which take a chunk length in seconds, the create calls take a pending
	 * fragment that has already been gathered, its PlayReady sample data, the last timecode and
	 * the fragment id to build from.
	 */
	public RTPPacketFragmentList createVideoFragment(HTTPStreamerSmoothStreamerIndexEntry baseEntry, SmoothStreamingPendingFragment pendingFragment, PlayReadySampleData playReadySampleData, long lastTimecode, long fragId);
	public RTPPacketFragmentList createAudioFragment(HTTPStreamerSmoothStreamerIndexEntry baseEntry, SmoothStreamingPendingFragment pendingFragment, PlayReadySampleData playReadySampleData, long lastTimecode, long fragId);
	public int getSmoothStreamingMediaMajorVersion();
	public void setSmoothStreamingMediaMajorVersion(int smoothStreamingMediaMajorVersion);
	public int getSmoothStreamingMediaMinorVersion();
	public void setSmoothStreamingMediaMinorVersion(int smoothStreamingMediaMinorVersion);
	public boolean isSmoothVideo();
	public void setSmoothVideo(boolean isSmoothVideo);
	public boolean isSmoothAudio();
	public void setSmoothAudio(boolean isSmoothAudio);
	public IHTTPStreamerSession getHttpStreamerSession();
	public void setHttpStreamerSession(IHTTPStreamerSession httpStreamerSession);
}
