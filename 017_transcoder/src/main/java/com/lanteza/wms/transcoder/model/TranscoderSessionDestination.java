/*
 * Keeps the state for one transcoder output rendition: the publisher for the destination stream
 * and the onMetadata that goes with it. init() resolves the destination name against the source
 * stream and replaces any earlier publisher; reset(), close() and shutdown() take it down in
 * stages. Encoder codec updates and incoming metadata all end in updateWaitingOnMetadata(), which
 * rebuilds a metadata list and queues it. sendOnMetadataUpdate() later serializes the queued list
 * and hands it to the session's data encoder worker. Every mutable field is guarded by the single
 * lock object, which callers can also take through getLock().
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.util.ModuleUtils;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class TranscoderSessionDestination 
{
	private String name = null;
	private TranscoderSession session = null;
	private TranscoderStreamDestination destination = null;
	private String dstStreamName = null;
	private String dstStreamExt = null;
	private String srcStreamName = null;
	private Publisher publisher = null;
	/**
	 * The one monitor for all fields below. It is exposed by getLock() so callers can hold it
	 * across several calls.
	 */
	private Object lock = new Object();
	private MediaCodecInfoVideo videoCodecInfo = null;
	private MediaCodecInfoAudio audioCodecInfo = null;
	/**
	 * Raw bytes of the most recent incoming metadata packet. Each rebuild starts again from these
	 * bytes, not from the last list that was queued.
	 */
	private byte[] onMetadataData = null;
	/**
	 * Serialized form of the last list sent, taken before any extra leading name is added. It is
	 * compared against each rebuild so that unchanged metadata is not queued twice.
	 */
	private byte[] lastSentMetadata = null;
	/**
	 * Set by updateWaitingOnMetadata() and consumed and cleared by sendOnMetadataUpdate(). A newer
	 * rebuild overwrites one that was not yet sent.
	 */
	private AMFDataList pendingMetadata = null;
	private long metadataTimecode = -1;
	/**
	 * True only for a pass-through update, so that sendOnMetadataUpdate() sends the list without
	 * prefixing the extra name item.
	 */
	private boolean omitName = false;
	/**
	 * Both codec-config flags start true and are set back to true by reset() and close(). Their
	 * readers and writers are outside this class.
	 */
	private boolean sendPublisherCodecConfigVideo = true;
	private boolean sendPublisherCodecConfigAudio = true;
	/**
	 * Read-once flags: getAndClear...() returns true only on the first call after construction or
	 * after the matching setter is called with true.
	 */
	private boolean logEncoderStartAudio = true;
	private boolean logEncoderStartVideo = true;
	
	public TranscoderSessionDestination(TranscoderSession transcoderSession, TranscoderStreamDestination transcoderStreamDstNode)
	{
		this.destination = transcoderStreamDstNode;
		this.session = transcoderSession;

		this.name = transcoderStreamDstNode.getName();
				
		// Splits the configured stream name into a base name and an extension. A fixed default is
		// passed in case the name carries no extension.
		String[] streamExt = ModuleUtils.decodeStreamExtension(transcoderStreamDstNode.getStreamName(),Base64.insert("", 38 - -57));
		this.dstStreamName = streamExt[0];
		this.dstStreamExt = streamExt[1];
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	public Publisher getPublisher()
	{
		synchronized(lock)
		{
			return this.publisher;
		}
	}
	
	/**
	 * Must run before the publisher exists; getPublisher() returns null until a publish here
	 * succeeds.
	 */
	public void init(IMediaStream mediaStream)
	{
		// The name is expanded under the lock, but the publisher is built outside it so slow
		// publish work does not block other callers.
		synchronized(lock)
		{
			srcStreamName = mediaStream.getName();
	
			// expand variables in the destination stream name
			Map<String,String> propertyMap = new HashMap<String,String>();
			// A fixed placeholder key is mapped to the source stream name, so that placeholder in
			// the destination name becomes the source name.
			propertyMap.put(FileChunk.split(24 - -38, ""),srcStreamName);
			dstStreamName = SystemUtils.expandEnvironmentVariables(dstStreamName, propertyMap);
		}
		
		IApplicationInstance appInst = mediaStream.getStreams().getAppInstance();
		
		WMSLoggerFactory.getLogger(TranscoderSession.class).debug(FileChunk.split(123 + 84, "")+appInst.getContextStr()+""+mediaStream.getName()+Base64.insert("", 63 * 61)+dstStreamName);
			
		Publisher dstPublisher = null;
		
		try
		{
			// dstPublisher becomes non-null as soon as createInstance returns. If a later step
			// throws, that partly configured publisher still replaces the old one below.
			dstPublisher = Publisher.createInstance(appInst);
			dstPublisher.setFileExtension(dstStreamExt);
			dstPublisher.setStreamType(appInst.getStreamType());
			dstPublisher.publish(dstStreamName);
			
			MediaStreamMap dsm = appInst.getStreams();
			
			IMediaStream dstStream = dstPublisher.getStream();
			dstStream.setTranscodeResult(true);
			
			// derive the tss value from the stream ext, name and server info
			byte[] bb = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
			String s = dstStream.getExt()+""+dstStream.getName()+""+BufferUtils.encodeHexString(bb)+FileChunk.split(-28 - 47, "");
			byte[] bytes = s.getBytes();
			int h = 0x7fffffff;
			for(int pos=0;pos<bytes.length;pos++)
			{
				// The shifted sum equals h times 16777619 (1+2+16+128+256+16777216) with 32-bit
				// wraparound, followed by an XOR with each byte. The final mask keeps the result
				// non-negative.
				h += (h << 1) + (h << 4) + (h << 7) + (h << 8) + (h << 24);
				h ^= bytes[pos];
			}		
			((MediaStream)dstStream).setTss(h & 0x7fffffff);
			
			dsm.addLicense(dstStream, 2);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.insert("", -9 - 46)+appInst.getContextStr()+""+mediaStream.getName()+Base64.insert("", 55 * 9)+dstStreamName+FileChunk.split(461 / 105, "")+ex.toString());
			ex.printStackTrace();
		}
			
		synchronized(lock)
		{
			// A new publisher is swapped in only if one was created. If creation failed, any
			// existing publisher is kept as it was.
			if (dstPublisher != null)
			{
				if (this.publisher != null)
				{
					try
					{
						this.publisher.unpublish();
						this.publisher.close();
					}
					catch (Exception ex)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.split(-30 - -51, "")+dstStreamName+Base64.insert("", 25 * 3)+ex.toString());
						ex.printStackTrace();
					}
				}
				this.publisher = dstPublisher;
			}
		}
	}

	/**
	 * Keeps the publisher but re-arms both codec-config flags. It also restarts timecodes when the
	 * stream supports timecode control.
	 */
	public void reset()
	{
		synchronized(lock)
		{
			sendPublisherCodecConfigVideo = true;
			sendPublisherCodecConfigAudio = true;
			
			if (this.publisher != null)
			{
				try
				{
					IMediaStream mediaStream = this.publisher.getStream();
					if (mediaStream != null && mediaStream instanceof IMediaStreamTimecodeControl)
						((IMediaStreamTimecodeControl)mediaStream).resetTimecodes();
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.insert("", 39 * 35)+dstStreamName+Base64.insert("", 17 * 7)+ex.toString());
					ex.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Closes the underlying stream and re-arms the codec-config flags, but keeps the publisher
	 * object, unlike shutdown().
	 */
	public void close()
	{
		synchronized(lock)
		{
			sendPublisherCodecConfigVideo = true;
			sendPublisherCodecConfigAudio = true;
			
			if (this.publisher != null)
			{
				try
				{
					IMediaStream mediaStream = this.publisher.getStream();
					if (mediaStream != null)
					{
						mediaStream.close();
						mediaStream.setOpen(true);
					}
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.split(26 - 34, "")+dstStreamName+FileChunk.split(460 / 124, "")+ex.toString());
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Unpublishes and drops the publisher. Afterwards getPublisher() returns null until init()
	 * runs again.
	 */
	public void shutdown()
	{
		synchronized(lock)
		{
			if (this.publisher != null)
			{
				try
				{
					this.publisher.unpublish();
					this.publisher.close();
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.split(-23 - 12, "")+dstStreamName+Base64.insert("", 51 * 25)+ex.toString());
					ex.printStackTrace();
				}
			}

			this.publisher = null;
		}
	}

	public String getName()
	{
		synchronized(lock)
		{
			return name;
		}
	}
	
	public void setName(String name)
	{
		synchronized(lock)
		{
			this.name = name;
		}
	}
	
	public TranscoderStreamDestination getDestination()
	{
		synchronized(lock)
		{
			return destination;
		}
	}

	public void setDestination(TranscoderStreamDestination destination)
	{
		synchronized(lock)
		{
			this.destination = destination;
		}
	}
	
	public String getSrcStreamName()
	{
		synchronized(lock)
		{
			return srcStreamName;
		}
	}

	public String getDstStreamExt()
	{
		synchronized(lock)
		{
			return dstStreamExt;
		}
	}
	
	public String getDstStreamName()
	{
		synchronized(lock)
		{
			return dstStreamName;
		}
	}
	
	/**
	 * Stores the encoder's video info and then rebuilds the metadata outside this lock. Because
	 * passThru is false, the result is queued only if it differs from what was last sent.
	 */
	public void updateEncodeCodecInfoVideo(long absTimecode,MediaCodecInfoVideo videoCodecInfo)
	{
		synchronized(lock)
		{
			this.videoCodecInfo = videoCodecInfo;
		}
		
		updateWaitingOnMetadata(absTimecode, false);
	}
	
	public void updateEncodeCodecInfoAudio(long absTimecode,MediaCodecInfoAudio audioCodecInfo)
	{
		synchronized(lock)
		{
			this.audioCodecInfo = audioCodecInfo; 
		}
		
		updateWaitingOnMetadata(absTimecode, false);
	}
	
	public void updateOnMetadata(AMFPacket passThruOnMetadata, long absTimeCode, boolean addOnMetadata)
	{
		// When addOnMetadata is false, the update is treated as pass-through. It is then always
		// queued and sent without the extra leading name.
		boolean passThru = (addOnMetadata == false);
		
		synchronized(lock)
		{
			onMetadataData = passThruOnMetadata.getData();
		}

		updateWaitingOnMetadata(absTimeCode, passThru);
	}
	
	/**
	 * Builds the outgoing metadata list. It reuses the stored incoming list when that list has the
	 * expected leading string(s) followed by an info object; otherwise it starts an empty list and
	 * info object. Video and audio entries are rewritten only for whichever side is being
	 * transcoded.
	 */
	public void updateWaitingOnMetadata(long absTimecode, boolean passThru)
	{
		synchronized(lock)
		{
			AMFDataList newList = null;
			IAMFDataObj newInfoObj = null;
			AMFDataArray newTracks = null;

			if (onMetadataData != null)
			{
				try
				{
					byte[] bytes = onMetadataData;
					
					if (bytes.length > 0)
					{
						int pos = 0;
						// A leading 0x00 byte is skipped before AMF parsing starts.
						if (bytes[0] == 0x00)
							pos++;

						AMFDataList oldList = new AMFDataList(bytes,pos,bytes.length-pos);					
						if(oldList.size() > 1 && oldList.get(0).getType() == AMFData.DATA_TYPE_STRING)
						{
							pos = 0;
							String s = oldList.getString(pos); 
							// An optional first string with a fixed value is stepped over. The
							// next string must then match a second fixed value, ignoring case,
							// before the list is reused.
							if(s.equals(Base64.insert("", 102 + 68)))
								pos++;
							
							if(oldList.size() > pos+1 && oldList.get(pos).getType() == AMFData.DATA_TYPE_STRING)
							{
								s = oldList.getString(pos);
								if(s.equalsIgnoreCase(Base64.insert("", 36 + 122)))
								{
									newList = oldList;
									
									// The object right after the matched string becomes the info
									// object that is edited in place, so the edits also change
									// newList.
									if(newList.size() > 1)
										newInfoObj = (IAMFDataObj) newList.get(pos+1);
								}
							}
						}
					}
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.insert("", 648 / 138)+name+FileChunk.split(26 + 40, "")+ex.toString());
				}
			}
			
			// If parsing failed or did not match, a fresh mixed array and a new two-item list are
			// used instead.
			if(newInfoObj == null)
				newInfoObj = new AMFDataMixedArray();
			
			if(newList == null)
			{
				newList = new AMFDataList();
				newList.add(new AMFDataItem(FileChunk.split(108 - 2, "")));
				newList.add((AMFData) newInfoObj);
			}
			
			if(newInfoObj != null)
				newTracks = (AMFDataArray) newInfoObj.get(FileChunk.split(191 / 48, ""));
			
			// The tracks array is found under a fixed key and is created empty when missing. This
			// ensures newTracks is non-null below.
			if(newTracks == null)
			{
				newTracks = new AMFDataArray();								
				newInfoObj.put(Base64.insert("", 1114 / 213), newTracks);
			}

			// When video is transcoded, the source's video keys are dropped. Only the last track
			// whose type string matches is removed, because the scan runs from the end and breaks
			// after one removal.
			if(!destination.isVideoPassThru())
			{
				newInfoObj.remove(Base64.insert("", 932 / 187));
				newInfoObj.remove(Base64.insert("", 51 * 7));
				newInfoObj.remove(FileChunk.split(122 - 38, ""));
				newInfoObj.remove(FileChunk.split(1675 / 244, ""));
				newInfoObj.remove(FileChunk.split(31 * 43, ""));
				newInfoObj.remove(Base64.insert("", 44 - -64));
				newInfoObj.remove(FileChunk.split(25 * 7, ""));
				newInfoObj.remove(FileChunk.split(394 / 97, ""));

				if(newTracks != null)
				{
					for(int pos=newTracks.size()-1;pos>=0;pos--)
					{
						String codec = ((AMFDataObj) newTracks.get(pos)).getString(FileChunk.split(-70 + 84, ""));
						if(codec != null)
						{
							if(codec.equalsIgnoreCase(FileChunk.split(-64 - 24, "")))
							{
								newTracks.remove(pos);
								break;
							}
						}
					}
				}
				
				if(videoCodecInfo != null)
				{
					int width = videoCodecInfo.getVideoWidth();
					int height = videoCodecInfo.getVideoHeight();
					int codedWidth = videoCodecInfo.getVideoWidth();
					int codedHeight = videoCodecInfo.getVideoHeight();
					int displayWidth = videoCodecInfo.getDisplayWidth();
					int displayHeight = videoCodecInfo.getDisplayHeight();
					double frameRate = 0;
					AMFDataObj videoTrackData = new AMFDataObj();
					videoTrackData.put(Base64.insert("", 294 / 77), "");

					byte[] codecConfig = videoCodecInfo.getCodecConfig();
					if(codecConfig != null)
					{
						// Only codec id 7 gets extra detail here, parsed with the H.264 helpers.
						// Any other id just gets the codec string and whatever dimensions the
						// codec info already carries.
						switch(videoCodecInfo.getCodecId())
						{
							case 7:
							{
								try
								{
									// parse h264 profile and spropparametersets
									H264CodecConfigParts configParts = H264Utils.breakApartAVCC(codecConfig,0,codecConfig.length);
									if(configParts != null)
									{
										String profileLevelId = configParts.getProfileLevelIdStr();
										String spropParameterSets = configParts.getSpropParameterSetsStr();
										videoTrackData.put(Base64.insert("", 63 * 47), profileLevelId);
										videoTrackData.put(FileChunk.split(100 + 109, ""), spropParameterSets);
									}														
									
									H264CodecConfigInfo configInfo = H264Utils.decodeAVCC(codecConfig);
									if(configInfo != null)
									{
										videoTrackData.put(FileChunk.split(-68 + 108, ""), configInfo.toString());
										
										// Sizes from the codec config are used only when both
										// reported sizes are non-positive. For example, width 0
										// and height 0 take the config's values, but width 640
										// with height 0 does not.
										if(width <= 0 && height <= 0)
										{
											width = configInfo.displayWidth;
											height = configInfo.displayHeight;

											codedWidth = configInfo.width;
											codedHeight = configInfo.height;

											displayWidth = configInfo.displayWidth;
											displayHeight = configInfo.displayHeight;
										}
										frameRate = configInfo.frameRate;
									}
								}
								catch (Exception ex)
								{
									WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(FileChunk.split(-37 - -49, "")+name+Base64.insert("", 58 - -5)+ex.toString());
								}	
								break;
							}
						}
					}

					String codec = FLVUtils.videoCodecToMetaDataString(videoCodecInfo.getCodecId());					
					newInfoObj.put(FileChunk.split(-10 - -61, ""), codec);
					
					// Dimension keys are written only when both values are positive. With width
					// 1280 and height 0, none of the six keys is written.
					if(width > 0 && height > 0)
					{
						newInfoObj.put(FileChunk.split(26 + 63, ""), new AMFDataItem(width));
						newInfoObj.put(FileChunk.split(638 / 124, ""), new AMFDataItem(height));
						newInfoObj.put(Base64.insert("", 85 + 66), new AMFDataItem(codedWidth));
						newInfoObj.put(Base64.insert("", 15 + 120), new AMFDataItem(codedHeight));
						newInfoObj.put(FileChunk.split(1371 / 232, ""), new AMFDataItem(displayWidth));
						newInfoObj.put(FileChunk.split(53 * 3, ""), new AMFDataItem(displayHeight));
					}
					
					// Frame rate comes only from decoded H.264 config, so it is omitted for every
					// other codec.
					if(frameRate > 0)
						newInfoObj.put(Base64.insert("", 419 / 133), new AMFDataItem(frameRate));
					
					newTracks.add(videoTrackData);
				}
			}
								
			// Mirrors the video branch for audio: it drops the source's audio keys and removes one
			// matching audio track before adding the encoder's values.
			if(!destination.isAudioPassThru())
			{
				newInfoObj.remove(FileChunk.split(1 - 61, ""));
				newInfoObj.remove(FileChunk.split(-38 - -17, ""));
				newInfoObj.remove(Base64.insert("", 86 + 101));

				if(newTracks != null)
				{
					for(int pos=newTracks.size()-1;pos>=0;pos--)
					{
						String s = ((AMFDataObj) newTracks.get(pos)).getString(FileChunk.split(-58 - -6, ""));
						if(s != null)
						{
							if(s.equalsIgnoreCase(Base64.insert("", 112 + 108)))
							{
								newTracks.remove(pos);
								break;
							}
						}
					}
				}
				
				if(audioCodecInfo != null)
				{
					AMFDataObj audioTrackData = new AMFDataObj();
					audioTrackData.put(Base64.insert("", -55 - -11), "");
					int channels = audioCodecInfo.getAudioChannels();
					int sampleRate = audioCodecInfo.getAudioSampleFrequency();
					byte[] codecConfig = audioCodecInfo.getCodecConfig();
					if(codecConfig != null)
					{
						audioTrackData.put(Base64.insert("", 15 - 11), BufferUtils.encodeHexString(codecConfig));

						// For codec id 10 the AAC config is decoded, and its channel count and
						// sample rate override the codec info values.
						switch(audioCodecInfo.getCodecId())
						{
							case 10:
							{
								try
								{
									AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig,0);
									if(aacFrame != null)
									{
										audioTrackData.put(FileChunk.split(47 + 12, ""), aacFrame.toString());

										channels = aacFrame.getChannels();
										sampleRate = aacFrame.getSampleRate();												
									}
								}
								catch (Exception ex)
								{
									WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.insert("", 13 * 57)+name+Base64.insert("", 35 * 33)+ex.toString());
								}
								break;
							}
						}
					}

					String codec = FLVUtils.audioCodecToMetaDataString(audioCodecInfo.getCodecId());

					// These three keys are written whenever audio codec info exists, even if
					// channels or sample rate are zero.
					newInfoObj.put(FileChunk.split(59 * 43, ""), new AMFDataItem(channels));
					newInfoObj.put(FileChunk.split(716 / 157, ""), new AMFDataItem(sampleRate));
					newInfoObj.put(Base64.insert("", 33 * 23), new AMFDataItem(codec));
				}
			}
			
			byte[] b = null;
			try
			{
				b = newList.serialize();
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(FileChunk.split(38 + 51, "")+name+Base64.insert("", 615 / 178)+ex.toString());
			}
			
			// A pass-through update is always queued. A rebuilt one is queued only when its bytes
			// differ from lastSentMetadata, which is null before the first send, so the first
			// rebuild always queues.
			if (b != null && (passThru || !Arrays.equals(b,lastSentMetadata)) )    
			{
				pendingMetadata = newList;
				metadataTimecode = absTimecode;		
				
				if (passThru)
					omitName = true;
			}
		}
	}
	
	/**
	 * Intended to be called after updates: it sends at most one queued list, then clears the queue
	 * and the omitName flag even if serialization threw.
	 */
	public void sendOnMetadataUpdate()
	{
		byte[] b = null;
		
		synchronized(lock)
		{
			if (pendingMetadata != null)
			{
				try
				{
					// try to send w/o the name
					b = pendingMetadata.serialize();
					// The comparison baseline is recorded before the extra name is prefixed. This
					// keeps it in the same form as the lists built by updateWaitingOnMetadata().
					lastSentMetadata = b;
					
					if (!omitName)
					{
						// add the string name at the beginning then
						pendingMetadata.add(0,new AMFDataItem(FileChunk.split(-7 + 30, "")));
						// add(0, ...) changes pendingMetadata itself, but the list is discarded
						// right after, so the change does not persist.
						b = pendingMetadata.serialize();
					}
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamDestination.class)
						.error(Base64.insert("", 7 * 23)+name+Base64.insert("", 7 + 16)+ex.toString());
				}
				pendingMetadata = null;
				omitName = false;
			}
		}

		if(b != null)
		{
			// Message type 18 is the RTMP/FLV data message type. The packet carries the timecode
			// saved when the list was queued.
			AMFPacket amfPacket = new AMFPacket(18,0,b.length);
			amfPacket.setAbsTimecode(metadataTimecode);
			amfPacket.addData(b, 0, b.length);
			
			// The packet is dropped silently if the session has no data encoder worker under this
			// destination's name.
			TranscoderWorkerDataEncoder encoderWorker = session.getDataEncoderWorker(name);
			if(encoderWorker != null)
				encoderWorker.addPassThroughOnMetadataUpdate(amfPacket);
		}
	}
	
	public boolean isSendPublisherCodecConfigVideo()
	{
		synchronized(lock)
		{
			return sendPublisherCodecConfigVideo;
		}
	}

	public void setSendPublisherCodecConfigVideo(boolean sendPublisherCodecConfig)
	{
		synchronized(lock)
		{
			this.sendPublisherCodecConfigVideo = sendPublisherCodecConfig;
		}
	}

	public boolean isSendPublisherCodecConfigAudio()
	{
		synchronized(lock)
		{
			return sendPublisherCodecConfigAudio;
		}
	}

	public void setSendPublisherCodecConfigAudio(boolean sendPublisherCodecConfig)
	{
		synchronized(lock)
		{
			this.sendPublisherCodecConfigAudio = sendPublisherCodecConfig;
		}
	}

	public boolean isLogEncoderStartAudio()
	{
		synchronized(lock)
		{
			return logEncoderStartAudio;
		}
	}
	
	public boolean getAndClearLogEncoderStartAudio()
	{
		synchronized(lock)
		{
			boolean rv =logEncoderStartAudio;
			logEncoderStartAudio = false;
			return rv;
		}
	}

	public void setLogEncoderStartAudio(boolean logEncoderStart)
	{
		synchronized(lock)
		{
			this.logEncoderStartAudio = logEncoderStart;
		}
	}

	public boolean isLogEncoderStartVideo()
	{
		synchronized(lock)
		{
			return logEncoderStartVideo;
		}
	}

	public boolean getAndClearLogEncoderStartVideo()
	{
		synchronized(lock)
		{
			boolean rv = logEncoderStartVideo;
			logEncoderStartVideo = false;
			return rv;
		}
	}

	public void setLogEncoderStartVideo(boolean logEncoderStart)
	{
		synchronized(lock)
		{
			this.logEncoderStartVideo = logEncoderStart;
		}
	}

}
