/*
 * Describes one named output of a transcoder stream and builds its MediaListRendition once that
 * output's details are known. The name is the key for both liveStream.getDestination and the
 * session's getSessionDestination, so each method looks up the same pair of destination objects
 * before it reads anything. getAudioCodec and geVideoCodec report the codec a destination will
 * carry, using the source codec when the destination passes the track through (-1). checkRediness
 * fills in the rendition's name, bitrates, codec strings and size, and reports what it could not
 * find into a shared TranscoderStreamNameGroupRediness. It sets isAllReady once nothing is
 * missing; name, the rendition getter and isAllReady are read under lock.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.medialist.MediaListRendition;

public class TranscoderStreamNameGroupMember
{
	/**
	 * Monitor guarding name, isAllReady and the rendition getter. setLock swaps it out so this
	 * object can synchronize on a monitor shared with other objects; swap it before other threads
	 * use the object.
	 */
	protected Object lock=new Object();
	protected String name="";
	protected MediaListRendition mediaListRendition=new MediaListRendition();
	/**
	 * When a flag is false, the matching codec getter returns -1 and checkRediness skips that
	 * track entirely, so the track can never set a missing flag.
	 */
	protected boolean isVideo=true;
	protected boolean isAudio=true;
	/**
	 * Latched to true by checkRediness and never reset here, so after the first complete pass
	 * later checks return at once.
	 */
	protected boolean isAllReady=false;
	
	
	public Object getLock()
	{
		return lock;
	}
	public void setLock(Object lock)
	{
		this.lock = lock;
	}
	/**
	 * Returns -1 when audio is off, when either destination lookup fails, or when the destination
	 * has no audio settings. For example, destination codec -1 with source codec 10 returns 10;
	 * destination codec 9 returns 9 whatever the source is.
	 */
	public int getAudioCodec(LiveStreamTranscoder transcoder,TranscoderStream liveStream)
	{
	 	int codecId = -1;
		if (isAudio)
		{
		    TranscoderStreamDestination transcoderStreamDestination = liveStream.getDestination(name);
			TranscoderSession transcoderSession = transcoder.getTranscodingSession();
 		    TranscoderSessionDestination transcoderSessionDestination  = transcoderSession.getSessionDestination(name);
		    if (transcoderStreamDestination != null && transcoderSessionDestination != null) 
		    {
		        TranscoderStreamDestinationAudio transcoderStreamDestinationAudio = transcoderStreamDestination.getAudio();
		        if (transcoderStreamDestinationAudio!=null)
		        {
			       	codecId = transcoderStreamDestinationAudio.getCodec();
		        	if (codecId == -1) 
		        		codecId = transcoderSession.getSourceAudioCodec();
		        }
		    }
		}
    	return codecId;
	}
	/**
	 * Same lookup and -1 passthrough fallback as getAudioCodec, but reads the video settings and
	 * getSourceVideoCodec.
	 */
	public int geVideoCodec(LiveStreamTranscoder transcoder,TranscoderStream liveStream)
	{
		int codecId=-1;
		if (isVideo)
		{
		    TranscoderStreamDestination transcoderStreamDestination = liveStream.getDestination(name);
		    
			TranscoderSession transcoderSession = transcoder.getTranscodingSession();
 		    TranscoderSessionDestination transcoderSessionDestination  = transcoderSession.getSessionDestination(name);
		    if (transcoderStreamDestination != null && transcoderSessionDestination != null) 
		    {
		    	TranscoderStreamDestinationVideo transcoderStreamDestinationVideo = transcoderStreamDestination.getVideo();
		    	if (transcoderStreamDestinationVideo!=null)
		    	{
			        codecId = transcoderStreamDestinationVideo.getCodec();
			        if (codecId==-1)
			        {
	 			        codecId = transcoderSession.getSourceVideoCodec();
			        }
		    	}
		    }
		    
		}
	   	return codecId;
	}
	/**
	 * Works out the rendition's fields from the destination settings, or from the session for
	 * passthrough tracks. Each gap is collected in local flags first, so a later track cannot
	 * clear a flag an earlier track raised. The rendition is changed in place even when the pass
	 * is incomplete, so values from earlier passes remain until they are overwritten.
	 */
	public void checkRediness(TranscoderStreamNameGroupRediness streamNameGroupRediness,LiveStreamTranscoder transcoder,TranscoderStream liveStream)
	{
		synchronized(lock) {
			// The flag is read under lock, but the work below runs without it, so two threads can
			// both do a full pass before either one sets the flag.
			if (isAllReady)
				return;
		}
		
	    TranscoderStreamDestination transcoderStreamDestination = liveStream.getDestination(name);
		TranscoderSession transcoderSession = transcoder.getTranscodingSession();
		TranscoderSessionDestination transcoderSessionDestination  = transcoderSession.getSessionDestination(name);
		
	    // If either destination is not found, nothing is reported into streamNameGroupRediness and
	    // isAllReady stays false, so the caller sees an all-clear readiness object while this
	    // member is not ready.
	    if (transcoderStreamDestination != null && transcoderSessionDestination != null) 
	    {
			boolean bBitrateMissing=false;
			boolean bVideoCodecIdMissing=false;
			boolean bAudioCodecIdMissing=false;
			boolean bSizeMissing=false;
		
	    	// The rendition name is the destination stream extension followed directly by the
	    	// destination stream name, with nothing placed between them.
	    	String encodeId=transcoderSessionDestination.getDstStreamExt()+""+transcoderSessionDestination.getDstStreamName();
	    	mediaListRendition.setName(encodeId);
		    // A disabled destination skips both track blocks, leaves every flag clear, and is
		    // marked ready with only its name set.
		    if (transcoderStreamDestination.isEnable() && isAudio)
		    {
		        TranscoderStreamDestinationAudio transcoderStreamDestinationAudio = transcoderStreamDestination.getAudio();
		        if (transcoderStreamDestinationAudio == null)
		        {
		    		bBitrateMissing=true;
		    		bAudioCodecIdMissing=true;
		        }
		        else
		        {
		        	int dstAudioCodecId = transcoderStreamDestinationAudio.getCodec();
		        	// In passthrough, the bitrate and codec come from the source as the session
		        	// sees it; the bitrate is reported missing until the session says it is
		        	// available.
		        	if (dstAudioCodecId == -1)   // passthru
					{
						if (transcoderSession.isSourceAudioBitrateAvailable())
							mediaListRendition.setBitrateAudio((int)transcoderSession.getSourceAudioBitrate());
						else
				    		bBitrateMissing=true;
						
						
						int sourceAudioCodecId = transcoderSession.getSourceAudioCodec();
						if (sourceAudioCodecId != -1)
						{
							// For source codec ids 10 and 2, the codec string needs the session's
							// parsed codec info, which may not exist yet. Other ids build a string
							// from the id alone, so they are never reported missing here.
							if (sourceAudioCodecId==10)
					        {
					        	TranscoderSessionAudio transcoderSessionAudio = transcoderSession.getSessionAudio();
					        	MediaCodecInfoAudio mai = transcoderSessionAudio.getCodecInfo();
					        	if (mai != null)
					        		mediaListRendition.setAudioCodecId(mai.toCodecsStr());
					        	else
						    		bAudioCodecIdMissing=true;
					        }
					        else if (sourceAudioCodecId==2) 
					        {
					        	TranscoderSessionAudio transcoderSessionAudio = transcoderSession.getSessionAudio();
					        	MediaCodecInfoAudio mai = transcoderSessionAudio.getCodecInfo();
					        	if (mai != null)
					        		mediaListRendition.setAudioCodecId(mai.toCodecsStr());
					        	else
						    		bAudioCodecIdMissing=true;
					        }
							else
							{
					        	MediaCodecInfoAudio mai=new MediaCodecInfoAudio();
					        	mai.setCodecId(sourceAudioCodecId);
					        	mediaListRendition.setAudioCodecId(mai.toCodecsStr());
							}
						}
						else
				    		bAudioCodecIdMissing=true;
		        	}
					else if (dstAudioCodecId == 10 || dstAudioCodecId == 9)
					{
			        	// The encoded audio path for ids 10 and 9 uses the configured bitrate and
			        	// needs the encoder's codec info for this name. A bitrate of 0 or less
			        	// counts as missing.
			        	int bitrate=transcoderStreamDestinationAudio.getBitrate();
			        	if (bitrate>0)
			        		mediaListRendition.setBitrateAudio(bitrate);
			        	else
				    		bBitrateMissing=true;
			        	
			        	MediaCodecInfoAudio mai=null;
			        	TranscoderSessionAudioEncode transcoderSessionAudioEncode = transcoderSession.getSessionAudio().getEncode(name);
			        	if (transcoderSessionAudioEncode!=null)
			        		mai=transcoderSessionAudioEncode.getCodecInfo();
			        	
			        	if (mai!=null)
			        		mediaListRendition.setAudioCodecId(mai.toCodecsStr());
			        	else
				    		bAudioCodecIdMissing=true;
					}
					else
					{
			        	// Any other encoded codec takes its string from the id alone, so only the
			        	// bitrate can be missing on this path.
			        	int bitrate=transcoderStreamDestinationAudio.getBitrate();
			        	if (bitrate>0)
			        		mediaListRendition.setBitrateAudio(bitrate);
			        	else
				    		bBitrateMissing=true;
			        	
			        	MediaCodecInfoAudio mai=new MediaCodecInfoAudio();
			        	mai.setCodecId(dstAudioCodecId);
			        	mediaListRendition.setAudioCodecId(mai.toCodecsStr());
					}
		        }
		    }
		    if (transcoderStreamDestination.isEnable() && isVideo)
		    {
		    	TranscoderStreamDestinationVideo transcoderStreamDestinationVideo = transcoderStreamDestination.getVideo();
		        // With no video settings, bitrate, codec and size are all reported missing, so the
		        // member cannot become ready.
		        if (transcoderStreamDestinationVideo == null)
		        {
		    		bBitrateMissing=true;
		    		bVideoCodecIdMissing=true;
		    		bSizeMissing=true;
		        }
		        else
		        {
		        	int dstVideoCodecId = transcoderStreamDestinationVideo.getCodec();
					if (dstVideoCodecId == -1)   // passthru
					{
						if (transcoderSession.isSourceVideoBitrateAvailable())
							mediaListRendition.setBitrateVideo((int)transcoderSession.getSourceVideoBitrate());
						else
				    		bBitrateMissing=true;
						
						int sourceVideoCodecId = transcoderSession.getSourceVideoCodec();
						if (sourceVideoCodecId != -1)
						{
					        // Only passthrough of source id 7 reads the session's codec info,
					        // which also supplies the display size. Other ids set a codec string
					        // but no size and raise no size flag.
					        if (sourceVideoCodecId==7)
					        {
					        	TranscoderSessionVideo transcoderSessionVideo = transcoderSession.getSessionVideo();
					        	MediaCodecInfoVideo mci = transcoderSessionVideo.getCodecInfo();
					        	if (mci != null)
					        	{
					        		mediaListRendition.setVideoCodecId(mci.toCodecsStr());
					        		mediaListRendition.setSize(mci.getDisplayWidth(), mci.getDisplayHeight());
					        	}
					        	else
					        	{
					        		bVideoCodecIdMissing=true;
					        		bSizeMissing=true;
					        	}
					        }
					        else
					        {
					        	MediaCodecInfoVideo mci=new MediaCodecInfoVideo();
					        	mci.setCodecId(sourceVideoCodecId);
					        	mediaListRendition.setVideoCodecId(mci.toCodecsStr());
					        }			
					     }
						else
						{
			        		bVideoCodecIdMissing=true;
				    		bSizeMissing=true;
						}
					}
					else if (dstVideoCodecId == 7 || dstVideoCodecId==8)
					{
			        	// The encoded video ids 7 and 8 take the size and codec string from the
			        	// encoder for this name. For example, a bitrate of 0 sets bBitrateMissing
			        	// even when the codec info is present.
			        	int bitrate=transcoderStreamDestinationVideo.getBitrate();
			        	if (bitrate>0)
				           mediaListRendition.setBitrateVideo(bitrate);
			        	else
				    		bBitrateMissing=true;
			        	
		        		MediaCodecInfoVideo mci=null;
			        	TranscoderSessionVideoEncode transcoderSessionVideoEncode = transcoderSession.getSessionVideo().getEncode(name);
			        	if (transcoderSessionVideoEncode!=null)
			        		mci = transcoderSessionVideoEncode.getCodecInfo();
			        	
			        	if (mci!=null)
			        	{
			        		mediaListRendition.setVideoCodecId(mci.toCodecsStr());
			        		mediaListRendition.setSize(mci.getDisplayWidth(), mci.getDisplayHeight());
			        	}
			        	else
			        	{
			        		bVideoCodecIdMissing=true;
				    		bSizeMissing=true;
			        	}
					}
					else
					{
			        	int bitrate=transcoderStreamDestinationVideo.getBitrate();
			        	if (bitrate>0)
			        		mediaListRendition.setBitrateVideo(bitrate);
			        	else
				    		bBitrateMissing=true;
			        	
			        	MediaCodecInfoVideo mci=new MediaCodecInfoVideo();
			        	mci.setCodecId(dstVideoCodecId);
			        	mediaListRendition.setVideoCodecId(mci.toCodecsStr());
					}
		        }

		    }
		    
		    // Flags are only ever set to true on the shared object, never cleared, so several
		    // members can report into one instance and any single gap remains visible.
		    if (bBitrateMissing)
		    {
		    	streamNameGroupRediness.bitrateMissing=true;
		    }
		    if (bAudioCodecIdMissing)
		    	streamNameGroupRediness.audioCodecIdMissing=true;
		    if (bVideoCodecIdMissing)
		    	streamNameGroupRediness.videoCodecIdMissing=true;
		    if (bSizeMissing)
		    	streamNameGroupRediness.sizeMissing = true;

		    // Example: audio complete but the video encoder not started yet gives
		    // bVideoCodecIdMissing and bSizeMissing true, so isAllReady stays false and the next
		    // call repeats the whole pass.
		    synchronized(lock) // BEGIN SYNC
		    {
				if (!bBitrateMissing 
					&& !bAudioCodecIdMissing 
					&& !bVideoCodecIdMissing
					&& !bSizeMissing)
					isAllReady=true;
		    } // END SYNC
		    
	    } 
	}
	/**
	 * Replaces every occurrence of a fixed token in the name with defaultName. getName() is called
	 * again here so the name is read under lock. A null name gets a fixed prefix before the
	 * replace.
	 */
	public String getName(String defaultName)
	{
		String dstName=getName();
		if (dstName==null)
			dstName=Base64.insert("", -3 - 44)+name;
		return dstName.replace(Base64.insert("", 25 * 7), defaultName);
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
	/**
	 * Returns the same instance that checkRediness changes in place, not a copy, so callers see
	 * later updates.
	 */
	public MediaListRendition getMediaListRendition()
	{
		synchronized(lock)
		{
			return mediaListRendition;
		}
	}
}
