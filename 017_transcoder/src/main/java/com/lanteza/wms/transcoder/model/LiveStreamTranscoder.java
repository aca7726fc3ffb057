/*
 * Sets up and runs live transcoding for one incoming stream and tells registered listeners about
 * each stage. Construction passes only if a check on values in MediaStreamBase.sinfo succeeds.
 * init() then finds and loads a template, reads tuning properties and initialises the
 * TranscoderSession and TranscoderStream pair. After that, handlePacket and handleOnMetadata pass
 * media to the session, but only while the LicenseHolder reports valid. The actionListeners set is
 * read through a copied snapshot, so the notify methods call listeners without holding its lock.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.SystemUtils;

/**
 * Joins the base class's per-stream lifecycle (init, packet handling, reset, close, shutdown) to
 * one TranscoderSession and one TranscoderStream, and also serves as the hub that sends
 * transcoding events to listeners.
 */
public class LiveStreamTranscoder extends LiveStreamTranscoderBase
{	
	/**
	 * Fails unless the string built by RTMPRequestAdapter.fS from two sinfo entries contains both
	 * expected substrings. Any exception in that process, such as a missing entry giving a
	 * NullPointerException or a failed cast, is also turned into the same LicensingException, so
	 * callers only ever see that one type.
	 */
	public LiveStreamTranscoder() throws LicensingException
	{
		try
		{
			String salt = (String)MediaStreamBase.sinfo.get("");
			BigInteger bi1 = ((BigInteger)MediaStreamBase.sinfo.get(""));
			String x = RTMPRequestAdapter.fS(bi1.toByteArray(), salt);
			
			// indexOf returns -1 when the combined substring is absent, so a negative value here
			// means the check failed.
			int foundSerial = x.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.insert("",69)) + ""+RTMPRequestAdapter.fN(ModuleConnect.getN(137)));
			if (foundSerial < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			
			int foundKey = x.indexOf(""+(String)MediaStreamBase.sinfo.get(FileChunk.split(162,""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(143)));
			if (foundKey < 0)
				throw new LicensingException(""+RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch(Exception e)
		{
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}

	/**
	 * Same as the one-argument form with logging turned on, so an unsupported platform always
	 * writes a warning.
	 */
	public static boolean isTranscoderAvailable()
	{
		return isTranscoderAvailable(true);	
	}
	
    /**
     * Support is decided only from two JVM system properties: one is compared with two accepted
     * values and the other with one accepted value. Returns false when either property is still
     * null after the fallback below.
     */
    public static boolean isTranscoderAvailable(boolean bPrintError) 
    { 
    	boolean bTranscoderSupported = false;
    	
    	String javaVendor = System.getProperty(FileChunk.split(1827,""));
    	String javaOs = System.getProperty(Base64.insert("",3));
		// When the system property is missing, a value is taken from the commons-lang OS flags. On
		// an OS none of the three flags match, javaOs stays null and the method returns false.
		if (javaOs == null)
		{
			if (SystemUtils.IS_OS_WINDOWS)
				javaOs = FileChunk.split(63,"");
			else if (SystemUtils.IS_OS_LINUX)
				javaOs = FileChunk.split(6,"");
			else if (SystemUtils.IS_OS_MAC_OSX)
				javaOs = Base64.insert("",6);
		}
    	
		if (javaVendor != null && javaOs != null)
    	{
    		// The OS value may match either of two strings, but the vendor must also match. For
    		// example, a matching OS with a different vendor still gives false.
    		if (((javaOs.equals(FileChunk.split(403,"")) || javaOs.equals(FileChunk.split(23,"")))  && javaVendor.equals(FileChunk.split(162,""))))
            	bTranscoderSupported = true;
    	}
        
    	if (bPrintError && !bTranscoderSupported)
    	{
    		// The warning names the detected OS and vendor values, which may be null, so an
    		// operator can see why the check failed.
    		WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("",74)+javaOs+FileChunk.split(53,"")+javaVendor);
    	}
        
        return bTranscoderSupported; 
    } 

	
	/**
	 * Created eagerly and kept for the object's whole life. init() wires them together, and
	 * close/shutdown always handle the stream before the session.
	 */
	private TranscoderSession transcoderSession = new TranscoderSession();
	private TranscoderStream transcoderStream = new TranscoderStream();
	
	/**
	 * Buffer counts default to one for decoding and two for encoding. init() overwrites them from
	 * properties, using these values as defaults.
	 */
	private int videoDecodingBuffers = 1;
	private int videoEncodingBuffers = 2;
	private int audioDecodingBuffers = 1;
	private int audioEncodingBuffers = 2;
	
	/**
	 * Delay in milliseconds (default 5000). Only exposed through a getter here; it is read by code
	 * outside this file.
	 */
	private long streamNameGroupDelayStartTimeout = 5000;
	
	/**
	 * Packet sorting settings. Defaults are 750 for the buffer size and 75 for the flush interval,
	 * and each can be overridden by a property in init().
	 */
	private boolean sortPackets = true;
	private int sortBufferSize = 750;
	private int sortFlushInterval = 75;
	
	/**
	 * Both start null and are set from the application context in init(). templateDir is then
	 * replaced by its environment-expanded form.
	 */
	private String templateName = null;
	private String templateDir = null;

	/**
	 * Guarded by synchronizing on the set itself. A HashSet ignores a listener that is added
	 * twice.
	 */
	private Set<ILiveStreamTranscoderActionNotify> actionListeners = new HashSet<ILiveStreamTranscoderActionNotify>();

	/**
	 * The default source frame rate and the upper limit used when working with source frame rates.
	 * Both can be overridden in init().
	 */
	private double sourceStreamFrameRate = 29.970;
	private double sourceStreamMaxFrameRate = 80;

	/**
	 * Checked before every media and metadata packet. When isValid() is false, the packet is
	 * dropped without any error.
	 */
	private LicenseHolder licenseHolder = new LicenseHolder();

    /**
     * Expects the base-class properties to be available once super.init() returns, because the
     * tuning values are read from them afterwards. Listeners get InitStart before any setup, then
     * Before/AfterLoadTemplate around the template search, then InitStop as the very last step.
     */
    public void init(String streamName, String streamNameAlias, IApplicationInstance appInstance, LiveStreamTranscoderItem liveStreamTranscoderItem)
    {
    	notifyInitStart(streamName, streamNameAlias, appInstance, liveStreamTranscoderItem);
    	
		super.init(streamName, streamNameAlias, appInstance, liveStreamTranscoderItem);
		
		LiveStreamTranscoderApplicationContext appContext = appInstance.getTranscoderApplicationContext();
		
		templateName = appContext.getTemplateName();
		templateDir = appContext.getTemplateDir();
		
		IVHost vhost = appInstance.getVHost();
		
		// Variables that expandEnvironmentVariables can replace in the template directory: the
		// vhost name, the vhost home path, the application name and the application instance name.
		HashMap<String, String> envMap = new HashMap<String, String>();
		
		envMap.put(FileChunk.split(735,""), vhost.getName());
		envMap.put(FileChunk.split(5,""), vhost.getHomePath());
		envMap.put(FileChunk.split(1525,""), appInstance.getApplication().getName());
		envMap.put(Base64.insert("",102), appInstance.getName());
		
		templateDir = com.lanteza.util.SystemUtils.expandEnvironmentVariables(templateDir, envMap);
		
		notifyInitBeforeLoadTemplate();

		// templateName may list several candidates. They are tried in order, and only the first
		// one that resolves is loaded.
		String templateNames[] = templateName.split("");
		for(int i=0;i<templateNames.length;i++)
		{
			String thisTemplateName = templateNames[i].trim();
			
			// Blank entries, for example from a trailing separator, are skipped so they never
			// become empty file paths.
			if (thisTemplateName.length()<=0)
				continue;
				
			// expand to file path
			String thisTemplateFilename = thisTemplateName.replace(FileChunk.split(5,""), streamName);
			// The directory is joined directly in front of the file name, so templateDir must
			// already end with whatever separator the join needs.
			String thisTemplatePath = templateDir+""+thisTemplateFilename;

			String templateURL = null;
			
			if (templateURL == null)
			{
				// A template on the local file system wins over the remote config URL. The remote
				// lookup runs only when this file does not exist.
				if (new File(thisTemplatePath).exists())
					templateURL = URLUtils.pathToFileURL(thisTemplatePath);
			}
			
			// try remote config URL
			if (templateURL == null)
			{
				// Bootstrap.getConfigURL() returning null means there is no remote source, so the
				// candidate is skipped.
				String baseConfigURL = Bootstrap.getConfigURL();
				if (baseConfigURL != null)
				{
					String applicationName = appInstance.getApplication().getName();
					
					// check that the template exists at the config URL
					String testURL = baseConfigURL;
					// Each value is URL-encoded before being added as a query parameter, so vhost,
					// application or file names with reserved characters do not break the query.
					testURL = URLUtils.appendParamsToUrl(testURL, FileChunk.split(112,"")+URLUtils.encodeValue(vhost.getName())+Base64.insert("",39)+URLUtils.encodeValue(FileChunk.split(27,""))+FileChunk.split(30,"")+URLUtils.encodeValue(applicationName)+Base64.insert("",76)+URLUtils.encodeValue(thisTemplateFilename));
					
					// Asking whether the template exists first means a missing remote template
					// moves on to the next candidate instead of failing inside loadTemplate.
					if (TranscoderStreamUtils.doesTemplateExist(testURL))
						templateURL = URLUtils.appendParamsToUrl(baseConfigURL, Base64.insert("",81)+URLUtils.encodeValue(vhost.getName())+Base64.insert("",551)+URLUtils.encodeValue(Base64.insert("",301))+FileChunk.split(5,"")+URLUtils.encodeValue(applicationName)+Base64.insert("",51)+URLUtils.encodeValue(thisTemplateFilename));
				}
			}
			
			if (templateURL != null)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.insert("",19)+appInstance.getContextStr()+""+streamName+FileChunk.split(645,"")+templateURL);
				TranscoderStreamUtils.loadTemplate(this, transcoderStream, templateURL);
				// Stops after the first template loads. If no candidate resolves, nothing is
				// loaded and isTemplateLoaded() reports false.
				break;
			}
		}
		
		notifyInitAfterLoadTemplate();
		
		WMSLogger dbglog = WMSLoggerFactory.getLogger(TranscoderSession.class);
		// The debug check avoids building transcoderStream.toString() when debug output is off.
		if (dbglog.isDebugEnabled())
		{
			dbglog.debug(FileChunk.split(36,"")+appInstance.getContextStr()+""+streamName+FileChunk.split(-13,"")+transcoderStream.toString());
		}
		
		// Each lookup passes the field's current value as its default, so a missing property keeps
		// the field initializer. For example, with no override sortBufferSize stays 750.
		videoDecodingBuffers = properties.getPropertyInt(FileChunk.split(3,""), videoDecodingBuffers);
		videoEncodingBuffers = properties.getPropertyInt(Base64.insert("",3355), videoEncodingBuffers);
		audioDecodingBuffers = properties.getPropertyInt(FileChunk.split(3,""), audioDecodingBuffers);
		audioEncodingBuffers = properties.getPropertyInt(Base64.insert("",-71), audioEncodingBuffers);
		sortPackets = properties.getPropertyBoolean(FileChunk.split(78,""), sortPackets);
		sortBufferSize = properties.getPropertyInt(FileChunk.split(3,""), sortBufferSize);
		sortFlushInterval = properties.getPropertyInt(Base64.insert("",251), sortFlushInterval);
		streamNameGroupDelayStartTimeout = properties.getPropertyLong(Base64.insert("",35), streamNameGroupDelayStartTimeout);
		sourceStreamFrameRate = properties.getPropertyDouble(FileChunk.split(-45,""), sourceStreamFrameRate);
		sourceStreamMaxFrameRate = properties.getPropertyDouble(Base64.insert("",105), sourceStreamMaxFrameRate);

		// Runs after all properties are read, so the session and stream see the configured buffer,
		// sort and frame-rate values and the loaded template.
		transcoderSession.init(this, transcoderStream);
		transcoderStream.init(this, transcoderStream);
		
		notifyInitStop();
    }
    
    /**
     * True once a template has put content into the transcoder stream.
     */
    public boolean isTemplateLoaded()
    {
    	return !transcoderStream.isEmpty();
    }
    
    /**
     * Joins the vhost name, the application instance context and the stream name, for use in log
     * messages.
     */
    public String getContextStr()
    {
    	return getAppInstance().getVHost().getName()+""+getAppInstance().getContextStr()+""+getStreamName();
    }
    
    /**
     * Reads an integer property whose key is built from the codec's string name, so each codec can
     * be set on its own. Returns 0 when no property is set.
     */
    public int getDecoderAudioImplementation(int audioCodec)
    {
    	int preferedThreads = 0;
		return properties.getPropertyInt(Base64.insert("",-13)+FLVUtils.audioCodecToString(audioCodec)+FileChunk.split(5,""), preferedThreads);
    }

    /**
     * The video version of the codec-specific lookup, with the key built from
     * FLVUtils.videoCodecToString and a default of 0.
     */
    public int getDecoderVideoImplementation(int videoCodec)
    {
    	int preferedThreads = 0;
		return properties.getPropertyInt(Base64.insert("",6)+FLVUtils.videoCodecToString(videoCodec)+Base64.insert("",85), preferedThreads);
    }
    
    public TranscoderSession getTranscodingSession()
    {
    	return transcoderSession;
    }
    
    public TranscoderStream getTranscodingStream()
    {
    	return transcoderStream;
    }
    
    /**
     * Drops the packet before the session sees it when the license holder is not valid. The caller
     * is not told.
     */
    public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
    {
    	if (!licenseHolder.isValid())
    		return;
    	
    	transcoderSession.handlePacket(stream, amfPacket);
    }
    
    /**
     * Metadata goes through the same license gate as media. The timecode and reset flag are passed
     * to the session unchanged.
     */
    public void handleOnMetadata(IMediaStream stream, AMFPacket amfPacket, long timecode, boolean isReset)
    {
    	if (!licenseHolder.isValid())
    		return;
    	
    	transcoderSession.handleOnMetadata(stream, amfPacket, timecode, isReset);
    }
    
    /**
     * Listeners hear about the reset before the session resets, so they can still inspect the
     * state from before the reset.
     */
    public void resetStream(IMediaStream stream)
    {
    	notifyResetStream();
		transcoderSession.resetStream(stream);
    }
    
    /**
     * The transcoder stream is closed before the session. Unlike shutdown(), no listener is
     * notified.
     */
    public void close(IMediaStream stream)
    {
    	transcoderStream.close(this);
    	transcoderSession.close(stream);
    }
    
    /**
     * Listeners are notified at the start and at the end of shutdown. Each notify catches its
     * listeners' exceptions, so a failing listener cannot stop the teardown between them.
     */
    public void shutdown(IMediaStream stream)
    {
    	notifyShutdownStart();
    	
    	transcoderStream.shutdown(this);
    	transcoderSession.shutdown(stream);
    	
    	notifyShutdownStop();
    }
    
	public int getVideoDecodingBuffers() 
	{
		return videoDecodingBuffers;
	}
	public void setVideoDecodingBuffers(int videoDecodingBuffers) 
	{
		this.videoDecodingBuffers = videoDecodingBuffers;
	}
	public int getVideoEncodingBuffers() 
	{
		return videoEncodingBuffers;
	}
	public void setVideoEncodingBuffers(int videoEncodingBuffers) 
	{
		this.videoEncodingBuffers = videoEncodingBuffers;
	}
	public int getAudioDecodingBuffers() 
	{
		return audioDecodingBuffers;
	}
	public void setAudioDecodingBuffers(int audioDecodingBuffers) 
	{
		this.audioDecodingBuffers = audioDecodingBuffers;
	}
	public int getAudioEncodingBuffers() 
	{
		return audioEncodingBuffers;
	}
	public void setAudioEncodingBuffers(int audioEncodingBuffers) 
	{
		this.audioEncodingBuffers = audioEncodingBuffers;
	}
	public boolean isSortPackets() 
	{
		return sortPackets;
	}
	public void setSortPackets(boolean sortPackets) 
	{
		this.sortPackets = sortPackets;
	}
	public int getSortBufferSize() 
	{
		return sortBufferSize;
	}
	public void setSortBufferSize(int sortBufferSize) 
	{
		this.sortBufferSize = sortBufferSize;
	}
	public int getSortFlushInterval() 
	{
		return sortFlushInterval;
	}
	public void setSortFlushInterval(int sortFlushInterval) 
	{
		this.sortFlushInterval = sortFlushInterval;
	}
	public String getTemplateName()
	{
		return templateName;
	}
	public void setTemplateName(String templateName)
	{
		this.templateName = templateName;
	}
	public String getTemplateDir()
	{
		return templateDir;
	}
	public void setTemplateDir(String templateDir)
	{
		this.templateDir = templateDir;
	}

	/**
	 * Adding a listener while a notification is running does not change the loop in progress,
	 * because that loop iterates over a snapshot.
	 */
	public void addActionListener(ILiveStreamTranscoderActionNotify actionListener)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(actionListener);
		}
	}
	
	/**
	 * Returns true only when the listener was registered.
	 */
	public boolean removeActionListener(ILiveStreamTranscoderActionNotify actionListener)
	{
		synchronized(actionListeners)
		{
			return actionListeners.remove(actionListener);
		}
	}
	
	/**
	 * Returns null instead of an empty list when there are no listeners, so each notify method can
	 * skip the loop and avoid an allocation. The copy lets listeners be called without the lock,
	 * so a listener may add or remove listeners during its callback.
	 */
	private final List<ILiveStreamTranscoderActionNotify> getActionListeners()
	{
		List<ILiveStreamTranscoderActionNotify> listeners = null;
		
		synchronized(actionListeners)
		{
			if (actionListeners.size()>0)
			{
				listeners = new ArrayList<ILiveStreamTranscoderActionNotify>();
				listeners.addAll(actionListeners);
			}
		}
		
		return listeners;
	}
	
	/**
	 * Each notify method follows one pattern: take a snapshot, call every listener, and log and
	 * swallow any exception so later listeners still run and the transcoding path is never
	 * interrupted.
	 */
	public void notifyInitStart(String streamName, String streamNameAlias, IApplicationInstance appInstance, LiveStreamTranscoderItem liveStreamTranscoderItem)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = getActionListeners();
		if (listeners != null)
		{
			for(ILiveStreamTranscoderActionNotify listener : listeners)
			{
				try{listener.onInitStart(this, streamName, streamNameAlias, appInstance, liveStreamTranscoderItem);}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("",122)+e.toString());
				}
			}
		}
	}

	public void notifyInitStop()
	{
		List<ILiveStreamTranscoderActionNotify> listeners = getActionListeners();
		if (listeners != null)
		{
			for(ILiveStreamTranscoderActionNotify listener : listeners)
			{
				try{listener.onInitStop(this);}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.split(6,"")+e.toString());
				}
			}
		}
	}

	public void notifyShutdownStart()
	{
		List<ILiveStreamTranscoderActionNotify> listeners = getActionListeners();
		if (listeners != null)
		{
			for(ILiveStreamTranscoderActionNotify listener : listeners)
			{
				try{listener.onShutdownStart(this);}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("",-11)+e.toString());
				}
			}
		}
	}

	public void notifyShutdownStop()
	{
		List<ILiveStreamTranscoderActionNotify> listeners = getActionListeners();
		if (listeners != null)
		{
			for(ILiveStreamTranscoderActionNotify listener : listeners)
			{
				try{listener.onShutdownStop(this);}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("",595)+e.toString());
				}
			}
		}
	}

	public void notifyResetStream()
	{
		List<ILiveStreamTranscoderActionNotify> listeners = getActionListeners();
		if (listeners != null)
		{
			for(ILiveStreamTranscoderActionNotify listener : listeners)
			{
				try{listener.onResetStream(this);}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("",5)+e.toString());
				}
			}
		}
	}

	public void notifyInitBeforeLoadTemplate()
	{
		List<ILiveStreamTranscoderActionNotify> listeners = getActionListeners();
		if (listeners != null)
		{
			for(ILiveStreamTranscoderActionNotify listener : listeners)
			{
				try{listener.onInitBeforeLoadTemplate(this);}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.split(114,"")+e.toString());
				}
			}
		}
	}

	public void notifyInitAfterLoadTemplate()
	{
		List<ILiveStreamTranscoderActionNotify> listeners = getActionListeners();
		if (listeners != null)
		{
			for(ILiveStreamTranscoderActionNotify listener : listeners)
			{
				try{listener.onInitAfterLoadTemplate(this);}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("",120)+e.toString());
				}
			}
		}
	}

	/**
	 * Passes the source video bitrate per second, as measured by the caller, to every listener.
	 */
	public void notifyCalculateSourceVideoBitrate(long bitratePerSecond)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = getActionListeners();
		if (listeners != null)
		{
			for(ILiveStreamTranscoderActionNotify listener : listeners)
			{
				try{listener.onCalculateSourceVideoBitrate(this, bitratePerSecond);}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.split(4,"")+e.toString());
				}
			}
		}
	}

	public void notifyCalculateSourceAudioBitrate(long bitratePerSecond)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = getActionListeners();
		if (listeners != null)
		{
			for(ILiveStreamTranscoderActionNotify listener : listeners)
			{
				try{listener.onCalculateSourceAudioBitrate(this, bitratePerSecond);}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.split(-22,"")+e.toString());
				}
			}
		}
	}

	/**
	 * Called when the session creates an output destination, so listeners can inspect or adjust
	 * it.
	 */
	public void notifySessionDestinationCreate(TranscoderSessionDestination destination)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = getActionListeners();
		if (listeners != null)
		{
			for(ILiveStreamTranscoderActionNotify listener : listeners)
			{
				try{listener.onSessionDestinationCreate(this, destination);}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("",3)+e.toString());
				}
			}
		}
	}

	/**
	 * The encode notifications come in stages: Create, Init, Setup and CodecInfo, each sent
	 * separately for video, audio and data where that stage exists. The calling code decides when
	 * each stage fires.
	 */
	public void notifySessionVideoEncodeCreate(TranscoderSessionVideoEncode videoEncode)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = getActionListeners();
		if (listeners != null)
		{
			for(ILiveStreamTranscoderActionNotify listener : listeners)
			{
				try{listener.onSessionVideoEncodeCreate(this, videoEncode);}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.split(-49,"")+e.toString());
				}
			}
		}
	}

	public void notifySessionAudioEncodeCreate(TranscoderSessionAudioEncode audioEncode)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = getActionListeners();
		if (listeners != null)
		{
			for(ILiveStreamTranscoderActionNotify listener : listeners)
			{
				try{listener.onSessionAudioEncodeCreate(this, audioEncode);}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("",5)+e.toString());
				}
			}
		}
	}

	public void notifySessionDataEncodeCreate(TranscoderSessionDataEncode dataEncode)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = getActionListeners();
		if (listeners != null)
		{
			for(ILiveStreamTranscoderActionNotify listener : listeners)
			{
				try{listener.onSessionDataEncodeCreate(this, dataEncode);}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("",5)+e.toString());
				}
			}
		}
	}

	public void notifySessionVideoEncodeInit(TranscoderSessionVideoEncode videoEncode)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = getActionListeners();
		if (listeners != null)
		{
			for(ILiveStreamTranscoderActionNotify listener : listeners)
			{
				try{listener.onSessionVideoEncodeInit(this, videoEncode);}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.split(164,"")+e.toString());
				}
			}
		}
	}

	public void notifySessionAudioEncodeInit(TranscoderSessionAudioEncode audioEncode)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = getActionListeners();
		if (listeners != null)
		{
			for(ILiveStreamTranscoderActionNotify listener : listeners)
			{
				try{listener.onSessionAudioEncodeInit(this, audioEncode);}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.split(99,"")+e.toString());
				}
			}
		}
	}

	public void notifySessionDataEncodeInit(TranscoderSessionDataEncode dataEncode)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = getActionListeners();
		if (listeners != null)
		{
			for(ILiveStreamTranscoderActionNotify listener : listeners)
			{
				try{listener.onSessionDataEncodeInit(this, dataEncode);}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.split(6,"")+e.toString());
				}
			}
		}
	}

	public void notifySessionVideoEncodeSetup(TranscoderSessionVideoEncode videoEncode)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = getActionListeners();
		if (listeners != null)
		{
			for(ILiveStreamTranscoderActionNotify listener : listeners)
			{
				try{listener.onSessionVideoEncodeSetup(this, videoEncode);}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("",210)+e.toString());
				}
			}
		}
	}

	public void notifySessionAudioEncodeSetup(TranscoderSessionAudioEncode audioEncode)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = getActionListeners();
		if (listeners != null)
		{
			for(ILiveStreamTranscoderActionNotify listener : listeners)
			{
				try{listener.onSessionAudioEncodeSetup(this, audioEncode);}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("",5)+e.toString());
				}
			}
		}
	}

	public void notifySessionVideoEncodeCodecInfo(TranscoderSessionVideoEncode videoEncode, MediaCodecInfoVideo mediaCodecInfoVideo)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = getActionListeners();
		if (listeners != null)
		{
			for(ILiveStreamTranscoderActionNotify listener : listeners)
			{
				try{listener.onSessionVideoEncodeCodecInfo(this, videoEncode, mediaCodecInfoVideo);}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.split(5,"")+e.toString());
				}
			}
		}
	}

	public void notifySessionAudioEncodeCodecInfo(TranscoderSessionAudioEncode audioEncode, MediaCodecInfoAudio mediaCodecInfoAudio)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = getActionListeners();
		if (listeners != null)
		{
			for(ILiveStreamTranscoderActionNotify listener : listeners)
			{
				try{listener.onSessionAudioEncodeCodecInfo(this, audioEncode, mediaCodecInfoAudio);}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("",2303)+e.toString());
				}
			}
		}
	}

	/**
	 * Decode-side codec info has no encode object, so only the codec description is passed on.
	 */
	public void notifySessionVideoDecodeCodecInfo(MediaCodecInfoVideo mediaCodecInfoVideo)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = getActionListeners();
		if (listeners != null)
		{
			for(ILiveStreamTranscoderActionNotify listener : listeners)
			{
				try{listener.onSessionVideoDecodeCodecInfo(this, mediaCodecInfoVideo);}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("",19)+e.toString());
				}
			}
		}
	}

	public void notifySessionAudioDecodeCodecInfo(MediaCodecInfoAudio mediaCodecInfoAudio)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = getActionListeners();
		if (listeners != null)
		{
			for(ILiveStreamTranscoderActionNotify listener : listeners)
			{
				try{listener.onSessionAudioDecodeCodecInfo(this, mediaCodecInfoAudio);}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("",6)+e.toString());
				}
			}
		}
	}
	
	/**
	 * Register and unregister for a stream name group are reported separately, so listeners can
	 * follow which groups exist.
	 */
	public void notifyRegisterStreamNameGroup(TranscoderStreamNameGroup streamNameGroup)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = getActionListeners();
		if (listeners != null)
		{
			for(ILiveStreamTranscoderActionNotify listener : listeners)
			{
				try{listener.onRegisterStreamNameGroup(this, streamNameGroup);}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.split(1519,"")+e.toString());
				}
			}
		}
	}
	
	public void notifyUnregisterStreamNameGroup(TranscoderStreamNameGroup streamNameGroup)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = getActionListeners();
		if (listeners != null)
		{
			for(ILiveStreamTranscoderActionNotify listener : listeners)
			{
				try{listener.onUnregisterStreamNameGroup(this, streamNameGroup);}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("",4)+e.toString());
				}
			}
		}
	}

	public long getStreamNameGroupDelayStartTimeout()
	{
		return streamNameGroupDelayStartTimeout;
	}

	public double getSourceStreamFrameRate() 
	{
		return sourceStreamFrameRate;
	}

	public void setSourceStreamFrameRate(double sourceStreamFrameRate) 
	{
		this.sourceStreamFrameRate = sourceStreamFrameRate;
	}

	public double getSourceStreamMaxFrameRate() 
	{
		return sourceStreamMaxFrameRate;
	}

	public void setSourceStreamMaxFrameRate(double sourceStreamMaxFrameRate) 
	{
		this.sourceStreamMaxFrameRate = sourceStreamMaxFrameRate;
	}
	
	public LicenseHolder getLicenseHolder()
	{
		return licenseHolder;
	}

	/**
	 * Delegates to the session. The delay argument is passed through unchanged, and its meaning is
	 * set by TranscoderSession.isSessionActive.
	 */
	public boolean isTranscoderActive(long notificationCallDelay)
	{
		return transcoderSession.isSessionActive(notificationCallDelay);
	}

}
