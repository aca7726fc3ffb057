/*
 * Wraps one stored file for San Jose streaming. open finds the reader for the file's extension and
 * keeps it only if it is an IMediaReaderSanJose; indexFile has that reader add fragment items
 * through addIndexItem, and getChunk has it fill one numbered fragment. The play range starts as
 * the owning index's and trims the reported duration. close releases the reader, and open calls it
 * first, so reopening never leaves two readers held.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * One rendition (one stored file) of a San Jose index: the file's media reader, what indexing
 * it found (duration, bitrate, mime type, metadata) and its fragments.
 */
public class HTTPStreamerSanJoseIndexItem
{
	private HTTPStreamerSanJoseIndexBase index = null;
	private String streamName = null;
	private long bitrate = 0;
	private int calculatedBitrate = 0;
	private boolean resolvePlayAlias = false;
	private long playStart = 0;
	/**
	 * -1, or any value of 0 or less, means play to the end in getTrimmedDuration.
	 */
	private long playDuration = -1;
	private long duration = 0;
	private String mimeType = null;
	private String metaData = null;
	private int width = 0;
	private int height = 0;
	/**
	 * Filled by the reader in indexFile; position i holds fragment number i+1 for getChunk.
	 */
	private List<IHTTPStreamerSanJoseIndexItem> indexItems = new ArrayList<IHTTPStreamerSanJoseIndexItem>();
	private IMediaReaderSanJose mediaReader = null;

	public HTTPStreamerSanJoseIndexItem(HTTPStreamerSanJoseIndexBase index)
	{
		this.index = index;
		this.playStart = index.getPlayStart();
		this.playDuration = index.getPlayDuration();
	}

	public HTTPStreamerSanJoseIndexBase getIndex()
	{
		return index;
	}

	/**
	 * Opens the rendition's file with the media reader for its extension; the reader must be able
	 * to make San Jose fragments.
	 */
	public void open()
	{
		close();

		IApplicationInstance appInstance = index.getApplicationContext().getAppInstance();
		String name = streamName;
		if (resolvePlayAlias)
		{
			// A null result from the alias lookup keeps the name as given.
			String resolved = ((ApplicationInstance)appInstance).internalResolvePlayAlias(name, index.getHttpStreamerSession());
			if (resolved != null)
				name = resolved;
		}

		String[] nameAndExt = ModuleUtils.decodeStreamExtension(name, index.streamExt);
		String mediaName = nameAndExt[0];
		String mediaExt = nameAndExt[1];

		// A stream with no connection gives the reader the name, extension and session it reads
		// for.
		IMediaStream stream = new MediaStreamDisconnected();
		stream.init(appInstance.getStreams(), 0, new WMSProperties());
		stream.setName(mediaName, null, mediaExt, null, 0, -1, 1);
		stream.setHTTPStreamerSession(index.getHttpStreamerSession());

		IMediaReader reader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), mediaExt);
		// With no reader, mediaReader stays null after the close above, so indexFile does nothing
		// and getChunk returns null.
		if (reader == null)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).warn("open: no media reader: "+mediaExt+":"+mediaName);
			return;
		}

		String basePath = appInstance.getStreamStoragePath();
		reader.init(appInstance, stream, mediaExt, basePath, mediaName);
		reader.open(basePath, mediaName);

		if (reader instanceof IMediaReaderSanJose)
			mediaReader = (IMediaReaderSanJose)reader;
		else
		{
			// A reader that cannot make fragments is closed at once and not kept.
			reader.close();
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).warn("open: media reader cannot make San Jose fragments: "+mediaExt+":"+mediaName);
		}
	}

	public void close()
	{
		IMediaReaderSanJose reader = mediaReader;
		// Cleared before the close call, so the field is null even if close throws.
		mediaReader = null;
		if (reader != null)
			reader.close();
	}

	/**
	 * Has the media reader index the file into fragments (once).
	 */
	public void indexFile(IHTTPStreamerSession httpSession)
	{
		// Runs only while no items exist; if the reader added none, a later call tries again.
		if (mediaReader != null && indexItems.isEmpty())
			mediaReader.indexFile(this);
	}

	public int addIndexItem(IHTTPStreamerSanJoseIndexItem indexItem)
	{
		indexItems.add(indexItem);
		// The new count is also the number of the item just added, counting from 1.
		return indexItems.size();
	}

	public int getIndexCount()
	{
		return indexItems.size();
	}

	public IHTTPStreamerSanJoseIndexItem getIndexItem(int idx)
	{
		return (idx >= 0 && idx < indexItems.size()) ? indexItems.get(idx) : null;
	}

	/**
	 * The fragment with the given number (the first is 1) as an mdat box, or null if there is none.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunk(long pos)
	{
		// Numbers start at 1, so pos 1 reads item 0; pos 0, or a pos past the count, gives null.
		IHTTPStreamerSanJoseIndexItem indexItem = getIndexItem((int)(pos-1));
		if (indexItem == null || mediaReader == null)
			return null;

		LiveStreamPacketizerSanJoseChunk chunk = new LiveStreamPacketizerSanJoseChunk((int)pos);
		mediaReader.fillChunk(indexItem, chunk);
		// The mdat header is added after fillChunk has written the fragment content.
		chunk.addMDATHeader();
		return chunk;
	}

	/**
	 * The length that is played: the file's duration cut to the played range.
	 */
	public long getTrimmedDuration()
	{
		// For duration 60000, playStart 10000 and playDuration 20000, stop is min(60000, 30000) =
		// 30000 and the result is 20000; with playDuration -1 it is 50000. A negative start counts
		// as 0, and a start past the end gives 0.
		long stop = duration;
		if (playDuration > 0)
			stop = Math.min(duration, playStart+playDuration);
		return Math.max(0, stop - Math.max(0, playStart));
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public long getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}

	public int getCalculatedBitrate()
	{
		return calculatedBitrate;
	}

	public void setCalculatedBitrate(int calculatedBitrate)
	{
		this.calculatedBitrate = calculatedBitrate;
	}

	public void setResolvePlayAlias(boolean resolvePlayAlias)
	{
		this.resolvePlayAlias = resolvePlayAlias;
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

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}

	public String getMetaData()
	{
		return metaData;
	}

	public void setMetaData(String metaData)
	{
		this.metaData = metaData;
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}
}
