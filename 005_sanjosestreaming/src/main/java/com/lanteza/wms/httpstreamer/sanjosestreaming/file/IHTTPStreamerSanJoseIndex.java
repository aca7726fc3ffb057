package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;

import java.util.List;

/**
 * The index of a San Jose stream: its renditions (stream names and bitrates), their bootstrap
 * (abst) data, the manifest, and the fragments of a stored file.
 */
public interface IHTTPStreamerSanJoseIndex
{
	/**
	 * Called first, with the request. The no-argument init comes later, before the index is read.
	 */
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String pathStr, String streamExt, String streamName, long playStart, long playDuration);
	public void init();
	public void open();
	public void close();
	public void indexFile(IHTTPStreamerSession httpSession);
	public IHTTPStreamerApplicationContext getApplicationContext();
	public IHTTPStreamerSession getHttpStreamerSession();
	public long getPlayStart();
	public long getPlayDuration();
	public List<String> getStreamNames();
	public List<Long> getBitrates();
	/**
	 * bitrateStr is the bitrate as decimal text. The result is null when no rendition has that
	 * bitrate.
	 */
	public String bitrateStrToStreamName(String bitrateStr);
	public byte[] getABSTData(String bitrateStr);
	public String getPlaylistStr();
	public LiveStreamPacketizerSanJoseChunk getChunk(int bitrateIDX, long pos);
}
