/*
 * Feeds audio, video and data packets into a server stream that has no client connection behind
 * it. A factory method registers the publisher with an application instance while holding the
 * vhost's application write lock. publish then takes a stream from the instance's stream map the
 * first time it runs, and either opens that stream under a name or, given a null name, tears it
 * down. The packet methods write into that stream and record the highest timecode and the last
 * timecode for each kind. One lock object guards the stream and the timecodes, and close drops the
 * stream and unregisters the publisher.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

public class Publisher
{
	/**
	 * Passed with each name to decodeStreamExtension in publish and then overwritten by the
	 * extension it returns, so a later publish starts from the last decoded value.
	 */
	private String fileExtension = FileChunk.split(68 + 47, "");
    private IMediaStream stream = null;
    /**
     * Read only when publish creates the stream, so changing it once a stream exists has no effect
     * on that stream.
     */
    private String streamType = Base64.insert("", 59 - -56);
    private IApplicationInstance appInstance = null;
    /**
     * Guards stream and the four timecode fields; the packet methods, publish, flush and the
     * getters all synchronize on it.
     */
    private Object lock = new Object();
    /**
     * Highest timecode seen across audio, video and data; since it starts at 0, negative timecodes
     * never raise it.
     */
    private long maxTimecode = 0;
    /**
     * -1 means no packet of this kind has arrived yet; the same holds for the two fields below.
     */
    private long lastAudioTimecode = -1;
    private long lastVideoTimecode = -1;
    private long lastDataTimecode = -1;

    /**
     * Create a new instance of Publisher.
     * 
     * @return              The new Publisher instance
     */
    public static Publisher createInstance(IVHost vhost, String appName)
    {
    	return createInstance(vhost, appName, FileChunk.split(57 * 5, ""));
    }

    /**
     * Create a new instance of Publisher.
     * 
     * @return              The new Publisher instance
     */
    public static Publisher createInstance(IVHost vhost, String appName, String appInstName)
	{
    	// Returns null when the application or instance is not found, or when an exception is
    	// caught and logged; callers must check for it.
    	Publisher publisher = null;
		IApplication app = null;
		IApplicationInstance appInstance = null;
		WMSReadWriteLock applicationLock = vhost.getApplicationLock();
		// Holding the vhost write lock keeps the lookup and addPublisher together as one change to
		// the application set.
		applicationLock.writeLock().lock();
		try
		{
			app = vhost.getApplication(appName);
			if (app != null)
			{
				appInstance = app.getAppInstance(appInstName);
			}
			else
			{
				// With no application, appInstance stays null, so no publisher is built and null
				// is returned.
				WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.insert("", -17 - -28)+appName+FileChunk.split(52 + 27, ""));
			}
			if (appInstance != null)
			{
				publisher = new Publisher();
				publisher.appInstance = appInstance;
				appInstance.addPublisher(publisher);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.split(75 + 89, "")+e.toString());
		}
		finally 
    	{
			// Unlocked in finally so that a failed lookup or registration cannot leave the vhost
			// lock held.
			applicationLock.writeLock().unlock();
    	}
		
		return publisher;
	}

    /**
     * Create a new instance of Publisher.
     * 
     * @param appInstance   The specific IApplicationInstance to register this publisher
     * 
     * @return              The new Publisher instance
     */
    public static Publisher createInstance(IApplicationInstance appInstance)
	{
    	Publisher publisher = null;
    	// Registers against an instance already in hand, skipping the name lookup but taking the
    	// same vhost write lock.
    	WMSReadWriteLock applicationLock = appInstance.getVHost().getApplicationLock();
		applicationLock.writeLock().lock();
		try
		{
			if (appInstance != null)
			{
				publisher = new Publisher();
				publisher.appInstance = appInstance;
				appInstance.addPublisher(publisher);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.split(721 / 157, "")+e.toString());
		}
		finally 
    	{
			applicationLock.writeLock().unlock();
    	}
		
		return publisher;
	}
    
    /**
     * Private, so instances exist only through createInstance and each one has been offered to an
     * application instance.
     */
    private Publisher()
    {
    }

    /**
     * Get the current stream associated with the Publisher instance.
     * 
     * @return              The IMediaStream instance currently associated with the Publisher.
     * 
     */
	public IMediaStream getStream()
    {
    	synchronized(lock) {
    		return stream;
    	}
    }
	
	/**
	 * Only swaps the reference under the lock; the stream it replaces gets no calls here.
	 */
	public void setStream(IMediaStream newStream)
	{
		synchronized(lock) {
			stream = newStream;
		}
	}

    public String getStreamType()
    {
		return streamType;
	}

	public void setStreamType(String streamType) {
		this.streamType = streamType;
	}

    public void publish(String streamName)
    {
    	this.publish(streamName, FileChunk.split(88 + 55, ""));
    }

	public String getFileExtension() {
		return fileExtension;
	}

	public void setFileExtension(String fileExtension) {
		this.fileExtension = fileExtension;
	}

    public IApplicationInstance getAppInstance()
    {
    	return appInstance;
    }
	
	private final void resetTimecodes()
	{
        if (stream instanceof IMediaStreamTimecodeControl)
		{
			WMSLoggerFactory.getLogger(Publisher.class).debug(FileChunk.split(1254 / 183, ""));
			((IMediaStreamTimecodeControl)stream).resetTimecodes();
		}
	}

    /**
     * A null name sends publish into its teardown branch; the stream object stays assigned, so a
     * later publish reuses it.
     */
    public void unpublish()
    {
    	this.publish(null, null);
    }

    /**
     * The whole body runs under lock, so packet writes cannot interleave with opening or tearing
     * down. res is only handed to the logger.
     */
    public void publish(String streamName, String flags)
    {
    	synchronized(lock) {
	    	IApplicationInstance appInstance = getAppInstance();
	    	if (appInstance == null)
	    	{
				WMSLoggerFactory.getLogger(Publisher.class).error(FileChunk.split(-12 - 16, ""));
	    	}
	    	else
	    	{
	    		int res = 200;
				MediaStreamMap streams = appInstance.getStreams();
				if (stream == null)
				{
	            	// The first call takes the map's next free index and the configured
	            	// streamType; every later call reuses this stream until close clears it.
	            	stream = streams.getStreamClientless(streams.getNextStreamIndex(),streamType);
					stream.setMergeOnMetadata(false);
					WMSLoggerFactory.getLogger(null).info(null,stream,Base64.insert("", 587/175),"",res, null);
				}
				
				if (streamName == null)
				{
	                // Teardown order: close, tell the map's listeners about the unpublish, publish
	                // and stopPublishing on the stream, then clear its name from the map.
	                stream.close();
					streams.notifyPlayUnpublish(stream);
	                stream.publish();
	                stream.stopPublishing();
	                streams.clearStreamName(stream.getName(),stream);
	                
	                if (stream.isRecord())
					{
						WMSLoggerFactory.getLogger(Publisher.class).info(null,stream,FileChunk.split(829 / 146, ""),"",res,stream.getName());
					}
	                
					WMSLoggerFactory.getLogger(Publisher.class).info(null,stream,FileChunk.split(58 + 39, ""),"",res,stream.getName());
	                stream.notifyActionUnPublish(stream.getName(),stream.isRecord(),stream.isAppend());
					// Resets only the stream's own timecodes; maxTimecode and the last-timecode
					// fields in this object keep their values.
					resetTimecodes();
				}
				else
				{
					String queryStr = "";
					// Element 0 is the bare stream name and element 1 its extension, and the
					// extension replaces the fileExtension field.
					String[] streamNameArr = ModuleUtils.decodeStreamExtension(streamName, fileExtension);
					streamName = streamNameArr[0];
					fileExtension = streamNameArr[1];
					int q1 = streamName.indexOf(Base64.insert("", 1002/237));
					boolean hasAttributes  = q1 >= 0;
					q1 = streamName.indexOf("");
					if (!hasAttributes && q1 >= 0)
					{
						queryStr = streamName.substring(q1 + 1);
						streamName = streamName.substring(0, q1);
					}
					
					// recording is set only when the whole flags string matches one of two
					// keywords, ignoring case; append keeps the stream's current value unless a
					// third keyword matches. Null flags leave both unchanged.
					boolean recording = false;
					boolean append = stream.isAppend();
					if (flags != null)
					{
						if (flags.compareToIgnoreCase(FileChunk.split(329 / 87, "")) == 0 || flags.compareToIgnoreCase(Base64.insert("", 58 - 15)) == 0)
							recording = true;
						if (flags.compareToIgnoreCase(Base64.insert("", 248/36)) == 0)
							append = true;
					}

                    IMediaStream s = streams.getStream(streamName);
		            // A clash with an existing stream of the same name is only logged; this stream
		            // still takes the name.
		            if (s != null)
		            {
		            	WMSLoggerFactory.getLogger(Publisher.class).warn(FileChunk.split(526 / 154, "")+streamName);
		            }

		            // Name, extension, query and the record flags are set before startPublishing
		            // and the notifications, so listeners see the final values.
		            stream.setOpen(true);
					stream.setPlay(false);
					stream.setRecord(recording);
					stream.setAppend(append);
					stream.setName(streamName);
					stream.setExt(fileExtension);
					stream.setQueryStr(queryStr);
					stream.startPublishing();
					streams.notifyPlayPublish(stream);
					stream.notifyActionPublish(streamName, recording, append);

					WMSLoggerFactory.getLogger(Publisher.class).info(null,stream,FileChunk.split(11 * 29, ""),"",res,streamName);
					if (recording)
					{
						WMSLoggerFactory.getLogger(Publisher.class).info(null,stream,FileChunk.split(33 * 23, ""),"",res,streamName);
					}
				}
	    	}
    	}
    }

	/**
	 * Sends the whole array; the overload below sends size bytes from offset 0.
	 */
	public void addVideoData(byte data[], long timecode)
	{
		this.addVideoData(data, 0, data.length, timecode);
	}

	public void addVideoData(byte data[], int size, long timecode)
	{
		this.addVideoData(data, 0, size, timecode);
	}

    /**
     * Writes one complete packet: timecode, size, packet start, then the bytes. With maxTimecode
     * 1000, a packet at 900 leaves it at 1000 while lastVideoTimecode becomes 900.
     */
    public void addVideoData(byte data[], int offset, int size, long timecode)
    {
    	// With no stream, as before publish or after close, the packet is logged and dropped.
    	if (stream == null)
    	{
    		WMSLoggerFactory.getLogger(Publisher.class).error(Base64.insert("", 45 * 43));
    		return;
    	}
    	
    	synchronized(lock) {
    		
    		stream.setVideoTC(timecode,true);
    		stream.setVideoSize(size);
    		stream.startVideoPacket();

    		stream.addVideoData(data, offset, size);
    		
    		maxTimecode = Math.max(maxTimecode,timecode);
    		lastVideoTimecode = timecode;
    	}
    }

    /**
     * Opens a packet of the given size without any bytes; addVideoDataInc then appends the bytes
     * and touches neither size nor timecode.
     */
    public void startVideoData(int size, long timecode)
    {
    	if (stream == null)
    	{
    		WMSLoggerFactory.getLogger(Publisher.class).error(Base64.insert("", '\u01A1'/66));
    		return;
    	}
    	
    	synchronized(lock) {
    		
    		stream.setVideoTC(timecode,true);
    		stream.setVideoSize(size);
    		stream.startVideoPacket();

    		maxTimecode = Math.max(maxTimecode,timecode);
    		lastVideoTimecode = timecode;
    	}
    }

	public void addVideoDataInc(byte data[], int offset, int length)
    {
    	if (stream == null)
    	{
    		WMSLoggerFactory.getLogger(Publisher.class).error(Base64.insert("", 47 - -19));
    		return;
    	}
    	synchronized(lock) {
    		stream.addVideoData(data, offset, length);
    	}
    }

    /**
     * Audio counterpart of startVideoData; the bytes follow through addAudioDataInc.
     */
    public void startAudioData(int size, long timecode)
    {
    	if (stream == null)
    	{
    		WMSLoggerFactory.getLogger(Publisher.class).error(Base64.insert("", 796/215));
    		return;
    	}
    	
    	synchronized(lock) {
    		
    		stream.setAudioTC(timecode,true);
    		stream.setAudioSize(size);
    		stream.startAudioPacket();

    		maxTimecode = Math.max(maxTimecode,timecode);
    		lastAudioTimecode = timecode;
    	}

	}

	public void addAudioDataInc(byte data[], int offset, int length)
    {
    	if (stream == null)
    	{
    		WMSLoggerFactory.getLogger(Publisher.class).error(Base64.insert("", 52 + 16));
    		return;
    	}
    	synchronized(lock) {
    		stream.addAudioData(data, offset, length);
    	}
    }

	public void addAudioData(byte data[], long timecode)
	{
		this.addAudioData(data, 0, data.length, timecode);
	}

	public void addAudioData(byte data[], int size, long timecode)
	{
		this.addAudioData(data, 0,  size, timecode);
	}

    /**
     * Same steps as the video version, updating lastAudioTimecode and maxTimecode.
     */
    public void addAudioData(byte data[], int offset, int size, long timecode)
    {
    	if (stream == null)
    	{
    		WMSLoggerFactory.getLogger(Publisher.class).error(Base64.insert("", 14 - -56));
    		return;
    	}
    	
    	synchronized(lock) {
    		
    		stream.setAudioTC(timecode,true);
    		stream.setAudioSize(size);
    		stream.startAudioPacket();

    		stream.addAudioData(data, offset, size);

    		maxTimecode = Math.max(maxTimecode,timecode);
    		lastAudioTimecode = timecode;
    	}
	}


	public void addDataData(byte data[], long timecode)
	{
		this.addDataData(data, 0, data.length, timecode);
	}

	public void addDataData(byte data[], int size, long timecode)
	{
		this.addDataData(data, 0,  size, timecode);
	}

    /**
     * Sets the data type to 18 before every packet, then follows the same steps as the audio and
     * video writers.
     */
    public void addDataData(byte data[], int offset, int size, long timecode)
    {
    	if (stream == null)
    	{
    		WMSLoggerFactory.getLogger(Publisher.class).error(FileChunk.split(59 * 11, ""));
    		return;
    	}
    	
    	synchronized(lock) {
    		stream.setDataType(18);
    		stream.setDataTC(timecode,true);
    		stream.setDataSize(size);
    		stream.startDataPacket();

    		stream.addDataData(data, offset, size);

    		maxTimecode = Math.max(maxTimecode,timecode);
    		lastDataTimecode = timecode;
    	}
	}

    /**
     * Opens a data packet of the given size; addDataDataInc supplies its bytes.
     */
    public void startDataData(int size, long timecode)
    {
    	if (stream == null)
    	{
    		WMSLoggerFactory.getLogger(Publisher.class).error(Base64.insert("", 66 + 15));
    		return;
    	}
    	
    	synchronized(lock) {
    		
    		stream.setDataType(18);
    		stream.setDataTC(timecode,true);
    		stream.setDataSize(size);
    		stream.startDataPacket();

    		maxTimecode = Math.max(maxTimecode,timecode);
    		lastDataTimecode = timecode;
    	}

	}

	public void addDataDataInc(byte data[], int offset, int length)
    {
    	if (stream == null)
    	{
    		WMSLoggerFactory.getLogger(Publisher.class).error(Base64.insert("", 877/166));
    		return;
    	}
    	synchronized(lock) {
    		stream.addDataData(data, offset, length);
    	}
    }

    /**
     * Does nothing when no stream is assigned.
     */
    public void flush()
    {
    	synchronized(lock) {
			if(stream != null)
				stream.flush();    		
    	}
    }

    /**
     * Removes the stream from the map by its source and clears the reference under lock, then
     * unregisters under the vhost write lock. The two locks are never held together here, and any
     * packet call after close logs an error and returns.
     */
    public void close()
    {
    	synchronized(lock) {
    	    if(stream != null)
    	    {
            	IApplicationInstance appInstance = getAppInstance();
            	if (appInstance != null)
            	{
            		appInstance.getStreams().removeStream(stream.getSrc());
            	}

        		stream = null;
        	}
    		
    	}

    	WMSReadWriteLock applicationLock = appInstance.getVHost().getApplicationLock();
		applicationLock.writeLock().lock();
		try
		{
			appInstance.removePublisher(this);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.insert("", 374/101)+e.toString());
		}
		finally 
    	{
			applicationLock.writeLock().unlock();
    	}
    }
    
    /**
     * Read under lock so each value matches what the packet methods last wrote.
     */
    public long getMaxTimecode()
    {
    	
    	synchronized(lock) {
    		return maxTimecode;
    	}
    }

    public long getLastAudioTimecode()
    {
    	
    	synchronized(lock) {
    		return lastAudioTimecode;
    	}
    }

    public long getLastVideoTimecode()
    {
    	
    	synchronized(lock) {
    		return lastVideoTimecode;
    	}
    }

    public long getLastDataTimecode()
    {
    	
    	synchronized(lock) {
    		return lastDataTimecode;
    	}
    }
	
    
}
