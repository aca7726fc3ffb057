/*
 * Serves one on-demand media file as a sequence of chunks, with optional encryption. init binds a
 * disconnected stream to the session and reads the encryption settings. open picks a media reader
 * by extension and keeps it only if it implements IMediaReaderCupertino. indexFile has that reader
 * index the file, settles the encryption info and hands it to every index item. fillChunk then has
 * the reader write each chunk and encrypts it, so calls run in the order init, open, indexFile,
 * fillChunk, and close releases the reader.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.Iterator;

public class HTTPStreamerCupertinoIndexFile extends HTTPStreamerCupertinoIndexBase
{
	/**
	 * Set by open only when the factory's reader implements IMediaReaderCupertino. While null,
	 * fillChunk and indexFile skip all reader work.
	 */
	private IMediaReaderCupertino mediaReader = null;
	/**
	 * When non-null and module encryption is off, indexFile generates a key and builds the key URI
	 * from this prefix.
	 */
	private String encUrlPrefix = null;
	private String encKeyUrl = null;
	/**
	 * Two pairs of ID3 frames, one for audio chunks and one for the others. They go to the reader
	 * as chunk header and footer, and their sizes feed getID3Bitrate.
	 */
	private ID3Frames id3Header = new ID3Frames();
	private ID3Frames id3Footer = new ID3Frames();
	private ID3Frames id3HeaderAudio = new ID3Frames();
	private ID3Frames id3FooterAudio = new ID3Frames();
	/**
	 * When true, encryption info comes from the application module callbacks instead of the URL
	 * prefix or the default lookup.
	 */
	private boolean modEncryptionEnabled = false;
	/**
	 * Kept from init so indexFile can put the URL-encoded session id into the generated key URI.
	 */
	private String sessionId = null;
	
	public HTTPStreamerCupertinoIndexFile()
	{
		super();
	}

	@Override
	public void fillChunk(IHTTPStreamerCupertinoIndexItem fileItem, LiveStreamPacketizerCupertinoChunk chunk, boolean isAudio)
	{
		((HTTPStreamerApplicationContextCupertinoStreamer)this.appContext).notifyVODListenerOnFillChunkStart(this, fileItem, chunk, isAudio);
		
		// The isAudio flag picks which header/footer pair the reader writes into this chunk.
		ID3Frames id3Frames = isAudio?this.id3HeaderAudio:this.id3Header;
		ID3Frames id3EndFrames = isAudio?this.id3FooterAudio:this.id3Footer;
		if (mediaReader != null)
		{
			this.mediaReader.fillChunk((HTTPStreamerApplicationContextCupertinoStreamer)this.appContext, this, fileItem, chunk, isAudio, id3Frames, id3EndFrames);
		}
		// Encryption runs only after the reader has filled the chunk, because it works on the
		// filled payload. The module callback, passed the chunk index and 3, is called before it
		// and can change encInfo.
		CupertinoEncInfo encInfo = fileItem.getEncInfo();
		if (encInfo != null)
		{
			if (modEncryptionEnabled)
			{
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)this.httpStreamerSession, this, encInfo, chunk.getChunkIndex(), 3);
			}
			LiveStreamPacketizerCupertinoUtils.encryptChunk(chunk, encInfo);
		}		
		
		((HTTPStreamerApplicationContextCupertinoStreamer)this.appContext).notifyVODListenerOnFillChunkEnd(this, fileItem, chunk, isAudio);
	}
	
	@Override
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String sessionId, String streamExt, String streamName, long chunkDurationMode, long chunkDurationTarget)
	{
		super.init(appContext, httpSession, sessionId, streamExt, streamName, chunkDurationMode, chunkDurationTarget);
		
		MediaStreamMap streams = this.appInstance.getStreams();
		// The disconnected stream is not fed by a live source. open later reaches the app instance
		// and the vhost's reader list through this stream's stream map.
		this.stream = new MediaStreamDisconnected();
		this.stream.init(streams, 0, new WMSProperties());
		this.stream.setName(streamName, null, streamExt, null, 0.0, -1.0, 1);
		this.stream.setHTTPStreamerSession(httpSession);
		this.sessionId = sessionId;
		
		
		WMSProperties vhostProps = appContext.getProperties();
		WMSProperties appProps   = appInstance.getProperties();

		// Each setting is read from the vhost first, then from the application with the vhost
		// value as default, so an application setting overrides the vhost. With neither set, the
		// value stays null or false.
		this.encUrlPrefix = vhostProps.getPropertyStr(FileChunk.split(122 + 65, ""), this.encUrlPrefix);
		this.encUrlPrefix = appProps.getPropertyStr(Base64.insert("", -41 - 32), this.encUrlPrefix);

		this.encKeyUrl = vhostProps.getPropertyStr(Base64.insert("", -40 - -8), this.encKeyUrl);
		this.encKeyUrl = appProps.getPropertyStr(FileChunk.split(37 - 50, ""), this.encKeyUrl);

		this.modEncryptionEnabled = vhostProps.getPropertyBoolean(Base64.insert("", 118 / 38), this.modEncryptionEnabled);
		this.modEncryptionEnabled = appProps.getPropertyBoolean(FileChunk.split(-47 - 5, ""), this.modEncryptionEnabled);

	}
	
	public void indexFile(IHTTPStreamerSession httpSession)
	{
		// The reader indexes the file; the items iterated below are then given their encryption
		// info.
		if (mediaReader != null)
			mediaReader.indexFile(this);
		
		String streamFullPath = ""+appInstance.getApplication().getName()+""+appInstance.getName()+""+this.streamName;

		// Key sources in priority order: the module callback (marked 1), a generated key when a
		// URL prefix is set, otherwise LiveStreamPacketizerCupertinoUtils.getEncInfo.
		if (this.modEncryptionEnabled)
		{
			CupertinoEncInfo encInfo = new CupertinoEncInfo();
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)httpSession, this, encInfo, -1, 1);			
			// An invalid result from the module is dropped, leaving this.encInfo as it was.
			if (encInfo.isValid())
			{
				this.encInfo = encInfo;
			}
		}
		else if (this.encUrlPrefix != null)
		{		
			byte[] encKey = null;
			// A null key from the vhost context means this branch sets no encryption info.
			encKey = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
			if (encKey != null)
			{
				// httpSession may be null; the module is told of the new key only when a session
				// exists.
				if (httpSession != null)
				{
					appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateVOD((HTTPStreamerSessionCupertino)httpSession,  encKey);
				}
			
				String encUrlPrefixFixed = this.encUrlPrefix;
				
				if (!encUrlPrefixFixed.endsWith(""))
					encUrlPrefixFixed += "";
			
				// The key URI is the prefix, then the application name, the instance name, the
				// URL-encoded session id and a fixed suffix.
				String keyUri = encUrlPrefixFixed + appInstance.getApplication().getName() + "" + appInstance.getName() +"" +HTTPStreamerUtils.urlEncode(this.sessionId) + FileChunk.split(640 / 147, "");
			
				// The info holds the key as a hex string, the raw key bytes and the key URI, and
				// is flagged internal.
				this.encInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(encKey), encKey, keyUri);
				this.encInfo.setInternal(true);
			
			}
		}
		else
		{
			this.encInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
		}			
		
		if (this.encInfo != null)
		{
			if (this.encInfo.getEncKey() != null)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.insert("", 7 * 5)+streamFullPath+Base64.insert("", 681 / 160)+this.encInfo.getEncKey().substring(28));
			}
			if (this.encInfo.getEncUrl() != null)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.insert("", 31 + 53)+streamFullPath+FileChunk.split(61 + 125, "")+this.encInfo.getEncUrl());
			}
		}
		Iterator<IHTTPStreamerCupertinoIndexItem> iterator = items.iterator();
		
		// cindex numbers the items from 1 for the module callback (marked 2). encInfo carries
		// forward between items: if the module returns valid X for item 1, nothing valid for 2 and
		// valid Y for 3, the items get X, X and Y. Before any valid result they get the file-level
		// info.
		long cindex = 0;
		CupertinoEncInfo encInfo = this.encInfo;
		while(iterator.hasNext())
		{
			IHTTPStreamerCupertinoIndexItem fileItem = iterator.next();
			
			if (this.modEncryptionEnabled)
			{
				// The clone keeps module edits from touching the file-level encInfo.
				CupertinoEncInfo encInfoTS = this.encInfo != null ? this.encInfo.clone() : new CupertinoEncInfo();
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)httpSession, this, encInfoTS, ++cindex, 2);
				if (encInfoTS.isValid())
				{
					if (!encInfoTS.equals(encInfo))
					{
						encInfo = encInfoTS;
					}
				}
			}

			fileItem.setEncInfo(encInfo);
		}
		
	}

	@Override
	public void close()
	{
		// Reader errors are logged, not thrown. Nulling the field makes a second close skip the
		// reader.
		super.close();
		
		try
		{
			if (this.mediaReader != null)
			{
				this.mediaReader.close();
				this.mediaReader = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(Base64.insert("", 204 / 62)+e.toString());
		}
	}
	
	@Override
	public void open()
	{
		super.open();

		// A reader left over from an earlier open is released through close() before a new one is
		// made.
		if (this.mediaReader != null)
			close();
		
		this.mediaReader = null;

		try
		{
			// The reader is chosen by an extension formed from streamExt plus a fixed suffix, out
			// of the vhost's registered readers.
			String srcExt = this.streamExt + FileChunk.split(57 * 53, "");
			IMediaReader reader = MediaReaderFactory.getInstance(this.stream.getStreams().getAppInstance(), this.stream.getStreams().getVHost().getMediaReaders(), srcExt);
			
			if (reader != null)
			{
				IApplicationInstance appInstance = this.stream.getStreams().getAppInstance();
				String srcDirPath = appInstance.getStreamStoragePath();
				
				reader.init(appInstance, this.stream, srcExt, srcDirPath, this.streamName);
				reader.open(srcDirPath, this.streamName);
				
				// A reader without the Cupertino interface is closed and logged, so mediaReader
				// stays null.
				if (reader instanceof IMediaReaderCupertino)
				{
					this.mediaReader = (IMediaReaderCupertino)reader;
				}
				else
				{
					reader.close();
					WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(FileChunk.split(31 * 31, "") + this.streamExt + ""+ this.streamName);
				}
			}
		}
		catch (Exception e)
		{
			// Any failure while opening is logged and leaves mediaReader null.
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(FileChunk.split(126 + 3, "")+e.toString());
		}
	}
	
	@Override
	public int getID3Bitrate(boolean useAudioBitrate)
	{
		// Adds header and footer sizes as bits per second over one chunk, treating
		// chunkDurationTarget as milliseconds. For example, 100 and 60 bytes with a 10000 target
		// give 800000/10000 + 480000/10000 = 80 + 48 = 128. The long arithmetic avoids int
		// overflow, and a target of zero or less returns 0.
		int bps = 0;
		ID3Frames ID3Frames = (useAudioBitrate?this.id3HeaderAudio:this.id3Header);
		ID3Frames ID3FramesFooter = (useAudioBitrate?this.id3FooterAudio:this.id3Footer);
		
		if (this.chunkDurationTarget > 0)
		{
			bps += (int)(ID3Frames.getSize() * 8L * 1000L / this.chunkDurationTarget);
			bps += (int)(ID3FramesFooter.getSize() * 8L * 1000L / this.chunkDurationTarget);
		}
		
		return bps; 
	}

	/**
	 * Null before open, after close, or when open found no suitable reader.
	 */
	public IMediaReaderCupertino getMediaReader()
	{
		return this.mediaReader;
	}
	
	@Override
	public ID3Frames getID3FramesHeader()
	{
		return id3Header;
	}
	
	@Override
	public ID3Frames getID3FramesFooter()
	{
		return id3Footer;
	}
	
	@Override
	public ID3Frames getID3FramesHeaderAudio()
	{
		return id3HeaderAudio;
	}
	
	@Override
	public ID3Frames getID3FramesFooterAudio()
	{
		return id3FooterAudio;
	}
	
}
