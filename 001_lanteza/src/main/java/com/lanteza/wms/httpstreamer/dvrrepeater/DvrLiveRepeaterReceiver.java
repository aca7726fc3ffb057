/*
 * Turns video packets that carry serialized DVR repeater messages back into calls on the local DVR
 * stream manager. Video bytes from each call are gathered in videoBuffer until videoLength is
 * reached; the full buffer is then decoded as a DvrRepeaterHolder and applied by message type
 * (initial manifest, added entries, purged ranges, state change, reset, or recreating the
 * packetizer). Audio and data bytes are only counted and then dropped. init must run first,
 * because it sets the stream, resolved name and packetizer id that the other methods use. The
 * first video call rebuilds the packetizer as a repeater edge.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class DvrLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<DvrLiveRepeaterReceiver> logClass = DvrLiveRepeaterReceiver.class;
	
	private IMediaStream stream = null;
	private byte[] videoBuffer = null;
	private String streamName = null;
	private String packetizerId = null;
	private IApplicationInstance appInstance = null;
	private boolean needsRepeaterSetup = true;
	private boolean reportErrors = true;
	
	public DvrLiveRepeaterReceiver()
	{}

	@Override
	public void init(IMediaStream stream)
	{
		super.init(stream);
		
		// Keeps the raw stream name as a fallback, then tries to replace it with a name decoded
		// from the media caster id string.
		this.stream = stream;
        this.appInstance = stream.getStreams().getAppInstance();
		this.streamName = stream.getName();
		String decodedName = MediaCasterItem.parseIdString(streamName).getName();
		// If the decoded name contains the separator, it is taken as a stream URL. The name is
		// replaced only when URL decoding gives a non-null result; otherwise the raw stream name
		// stays.
		int seperatorIdx = decodedName.indexOf(Base64.insert("", 31 + 51));
		if (seperatorIdx >= 0)
		{
			String newStreamName = LiveMediaStreamURL.decodeURLToStreamName(decodedName);
			if (newStreamName != null)
				this.streamName = newStreamName;
		}
		else
		{
			this.streamName = decodedName;
		}
		
		this.packetizerId = this.stream.getLiveStreamPacketizer();
	}	

	@Override
	public void close()
	{
		super.close();
		// Removes the packetizer that was registered under the resolved name and id, so the same
		// key must still be in place at close.
		stream.getStreams().removeLiveStreamPacketizer(streamName, packetizerId);
	}
	
	private final void setupRepeaterEdge()
	{
		MediaStreamMap streams = stream.getStreams();
		// Holding the packetizer lock makes the remove-then-recreate pair atomic for other code
		// that locks it. The third argument of true asks for a new packetizer to be created, which
		// is then marked as a repeater edge.
		synchronized(streams.getLiveStreamPacketizerLock())
		{
			streams.removeLiveStreamPacketizer(streamName, packetizerId);
			ILiveStreamPacketizer destPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerId, true);
			destPacketizer.setRepeaterEdge(true);
		}			
	}
	
	/**
	 * Returns how many bytes are still needed to complete the current packet; for example, a
	 * length of 1000 with 600 already counted returns 400.
	 */
	public int getAudioMissing(int audioLength)
	{
		return audioLength - super.audioLevel;
	}

	public int getDataMissing(int dataLength)
	{
		return dataLength - super.dataLevel;
	}
	
	public int getVideoMissing(int videoLength)
	{
		return videoLength - super.videoLevel;
	}
	
	public void addAudioData(byte[] buffer, int offset, int sizeInBytes, int audioLength, long presentationTime)
	{
		// Only counts the bytes. Once the count reaches the packet length it wraps to zero, so 300
		// then 700 bytes against a length of 1000 ends at 0.
		super.audioLevel += sizeInBytes;
		if (super.audioLevel >= audioLength)
			super.audioLevel = 0;
	}
	
	public void addDataData(byte[] buffer, int offset, int sizeInBytes, int dataLength, long presentationTime)
	{
		super.dataLevel += sizeInBytes;
		if (super.dataLevel >= dataLength)
			super.dataLevel = 0;
	}
	
	/**
	 * The buffer is sized by the videoLength of the first packet after a reset, and later calls
	 * for the same packet reuse it.
	 */
	private final void allocateVideoBuffer(int videoLength)
	{
		if (videoBuffer == null)
		{
			videoBuffer = new byte[videoLength];
			super.videoLevel = 0;
		}
	}
	
	public void addVideoData(byte[] buffer, int offset, int sizeInBytes, int videoLength, long presentationTime)
	{
		
		// Done once per receiver, on the first video packet, not in init.
		if (needsRepeaterSetup)
		{
			setupRepeaterEdge();
			needsRepeaterSetup = false;
		}
		
		allocateVideoBuffer(videoLength);

		try
		{
			// If the packet overruns the buffer, the copy fails and only an error is logged; the
			// level is still advanced below.
			System.arraycopy(buffer, offset, videoBuffer, super.videoLevel, sizeInBytes);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.split(59*57, ""), FileChunk.split(504/91, ""), getContextStr(), e.toString()));
		}
		
		super.videoLevel += sizeInBytes;

		try
		{
			// Decoding starts only after the whole packet has arrived.
			if (super.videoLevel >= videoLength && videoBuffer != null)
			{
				MediaStreamMap streams = stream.getStreams();
				ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerId,true);
				if (liveStreamPacketizer != null)
				{
					
					if (liveStreamPacketizer instanceof DvrStreamManagerBase)
					{
						IDvrStreamManager dvrStreamManager = (DvrStreamManagerBase)liveStreamPacketizer;
						dvrStreamManager.touch(System.currentTimeMillis());
						String encryptionKey = dvrStreamManager.getEncryptionRepeaterSharedSecret();
						// An encrypted payload cannot be decoded without the shared secret.
						// reportErrors makes this error, and the decode error below, appear at
						// most once for the life of the receiver.
						boolean isEncrypted = DvrRepeaterHolder.sniffForEncryption(videoBuffer, 0, videoBuffer.length);
						if (isEncrypted && StringUtils.isEmpty(encryptionKey))
						{
							if (reportErrors)
							{
								WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", 49*41), FileChunk.split(39*7, ""), getContextStr(), FileChunk.split(3+44, "")));
								reportErrors = false;
							}
						}
						else
						{
							
							DvrRepeaterHolder repeaterInfo = DvrRepeaterHolder.deserialize(videoBuffer, 0, videoBuffer.length, encryptionKey);
														
							// A null result means decoding failed. It is reported only when a key
							// was set, so a bad payload with no key is silent.
							if (repeaterInfo == null)
							{
								if (reportErrors && !StringUtils.isEmpty(encryptionKey))
								{
									WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", 483/126), FileChunk.split(49-45, ""), getContextStr(), FileChunk.split(61*3, "")));
									reportErrors = false;
								}
							}
							else
							{
								String versionedStreamName = repeaterInfo.getVersionedStreamName();
								
								// Message types not listed here are ignored.
								switch (repeaterInfo.getRepeaterType())					
								{
									case 4:
										dvrStreamManager.initialManifest(versionedStreamName, repeaterInfo.getManifest());
										break;
									case 5:
										dvrStreamManager.addManifestEntries(versionedStreamName, repeaterInfo.getManifestEntries());
										break;
									case 6:
										dvrStreamManager.purgeManifestEntries(versionedStreamName, repeaterInfo.getEntryRanges());
										break;
									case 7:
										dvrStreamManager.stateChange(versionedStreamName, repeaterInfo.getState());
										break;
									case 3:
										dvrStreamManager.resetStream();
										break;
									case 100:
										// Only a message equal to the fixed string recreates the
										// packetizer; any other type-100 message does nothing.
										if (repeaterInfo.getRepeaterMessage().equals(Base64.insert("", 983/180)))
										{
											// recreate the packetizer as a repeater edge
											synchronized(streams.getLiveStreamPacketizerLock())
											{
												streams.removeLiveStreamPacketizer(this.streamName, this.packetizerId);
												ILiveStreamPacketizer destPacketizer = streams.getLiveStreamPacketizer(this.streamName, this.packetizerId, true);
												destPacketizer.setRepeaterEdge(true);
												
												@SuppressWarnings("unused")
												IDvrStreamManager destStreamManager = (IDvrStreamManager)destPacketizer;
											}			
										}
										
										break;
								}
							}
																						
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.split(101+43, "") + e.toString());
			e.printStackTrace();
		}
		
		// Runs even after an exception, so the next packet always starts with a fresh buffer at
		// level zero.
		if (super.videoLevel >= videoLength)
		{
			super.videoLevel = 0;
			videoBuffer = null;
		}
	}

	
	/**
	 * Builds a log prefix from the application, instance and stream names. Without an app instance
	 * it uses a fixed prefix plus the stream name.
	 */
	public String getContextStr()
	{
        String context;
        if (appInstance != null)
            context = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
        else
            context = Base64.insert("", 41*57) + streamName;
        return context;
	}
}
