/*
 * Declares what a virtual host offers, along with shared numeric constants for license counters,
 * per-protocol connection counters, codecs, file formats and message content types. An
 * implementation is set up by init with a configuration file path and ended by shutdown. In
 * between, the other methods look up clients by int id and applications by String name, and expose
 * thread pools, counters, settings and streaming lists. Listeners, startup streams and HTTP
 * streamer adapters are registered through add or put methods and read back through matching
 * getters.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.IOScheduler;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.mediacaster.MediaCasterList;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaWriterList;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkersUtil;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.List;
import java.util.Map;
import java.util.Properties;

public interface IVHost
{
	/**
	 * Interface fields are implicitly static as well as public and final, so each constant here is
	 * a compile-time constant that the compiler copies into every class using it. Changing a value
	 * means rebuilding those classes too.
	 */
	public final String VHOST_DEFAULT = "_defaultVHost_";
	
	/**
	 * License counter indexes run without gaps from 0 to 19. LICENSECOUNTER_TOTAL, 20, is one past
	 * the last, so it works as the length of an array indexed by them. A new counter needs index
	 * 20 and TOTAL raised to 21.
	 */
	public final int LICENSECOUNTER_PUBLISHER = 0;
	public final int LICENSECOUNTER_TRANSCODE_DECODE = 1; 
	public final int LICENSECOUNTER_TRANSCODE_ENCODE = 2; 
	public final int LICENSECOUNTER_NDVR = 3;
	public final int LICENSECOUNTER_DRM_EZDRM_LIVE = 4;
	public final int LICENSECOUNTER_DRM_EZDRM_VOD = 5;
	public final int LICENSECOUNTER_DRM_VERIMATRIX_LIVE = 6;
	public final int LICENSECOUNTER_DRM_VERIMATRIX_VOD = 7;
	public final int LICENSECOUNTER_PUBLISHERTRANSCODER = 8;
	public final int LICENSECOUNTER_DRM_BUYDRM_LIVE = 9;
	public final int LICENSECOUNTER_DRM_BUYDRM_VOD = 10;
	public final int LICENSECOUNTER_TRANSCODE_DECODEPOLLING = 11;
	public final int LICENSECOUNTER_TRANSCODE_ENCODEPOLLING = 12;
	public final int LICENSECOUNTER_TRANSCODE_STREAMNAMES = 13;
	public final int LICENSECOUNTER_TRANSCODE_DECODECOUNTAUDIO = 14;
	public final int LICENSECOUNTER_TRANSCODE_DECODECOUNTVIDEO = 15;
	public final int LICENSECOUNTER_TRANSCODE_DECODECOUNTAUDIOVIDEO = 16;
	public final int LICENSECOUNTER_TRANSCODE_ENCODECOUNTAUDIO = 17;
	public final int LICENSECOUNTER_TRANSCODE_ENCODECOUNTVIDEO = 18;
	public final int LICENSECOUNTER_TRANSCODE_ENCODECOUNTAUDIOVIDEO = 19;
	public final int LICENSECOUNTER_TOTAL = 20;

	/**
	 * Same scheme for connection counters: indexes 0 to 6, one per transport kind, and
	 * COUNTER_TOTAL at 7 as their count.
	 */
	public final int COUNTER_RTMP = 0;
	public final int COUNTER_RTP = 1;
	public final int COUNTER_HTTPCUPERTINO = 2;
	public final int COUNTER_HTTPSMOOTH = 3;
	public final int COUNTER_HTTPSANJOSE = 4;
	public final int COUNTER_HTTPWEBM = 5;
	public final int COUNTER_HTTPDVRCHUNKS = 6;
	public final int COUNTER_TOTAL = 7;
	
	/**
	 * Video codec ids use -1 for unknown, then 2 to 11 without gaps; 0 and 1 are not assigned
	 * here.
	 */
	public final int CODEC_VIDEO_UNKNOWN = -1;
	public final int CODEC_VIDEO_SPARK = 2;
	public final int CODEC_VIDEO_SCREEN = 3;
	public final int CODEC_VIDEO_VP6 = 4;
	public final int CODEC_VIDEO_VP6A = 5;
	public final int CODEC_VIDEO_SCREEN2 = 6;
	public final int CODEC_VIDEO_H264 = 7;
	public final int CODEC_VIDEO_VP8 = 8;
	public final int CODEC_VIDEO_H263 = 9;
	public final int CODEC_VIDEO_MPEG4 = 10;
	public final int CODEC_VIDEO_MPEG2 = 11;
	
	/**
	 * Audio ids are not all distinct: RESERVED and VORBIS share 9, so a switch cannot have a case
	 * for both, and mapping 9 back to a name cannot tell them apart. Ids 12 to 14 are unassigned,
	 * and MP3_8 stands alone at 15.
	 */
	public final int CODEC_AUDIO_UNKNOWN = -1;
	public final int CODEC_AUDIO_PCM_BE = 0;
	public final int CODEC_AUDIO_PCM_SWF = 1;
	public final int CODEC_AUDIO_MP3 = 2;
	public final int CODEC_AUDIO_PCM_LE = 3;
	public final int CODEC_AUDIO_NELLYMOSER_16MONO = 4;
	public final int CODEC_AUDIO_NELLYMOSER_8MONO = 5;
	public final int CODEC_AUDIO_NELLYMOSER = 6;
	public final int CODEC_AUDIO_G711_ALAW = 7;
	public final int CODEC_AUDIO_G711_MULAW = 8;
	public final int CODEC_AUDIO_RESERVED = 9;
	public final int CODEC_AUDIO_VORBIS = 9;
	public final int CODEC_AUDIO_AAC = 10;
	public final int CODEC_AUDIO_SPEEX = 11;
	public final int CODEC_AUDIO_MP3_8 = 15;
	
	/**
	 * Stream codecs and file formats keep the -1-for-unknown convention; file formats start at 1,
	 * leaving 0 unassigned.
	 */
	public final int CODEC_STREAM_UNKNOWN = -1;
	public final int CODEC_STREAM_MP2T = 0;

	public final int FILEFORMAT_UNKNOWN = -1;
	public final int FILEFORMAT_FLV = 1;
	public final int FILEFORMAT_MP4 = 2;

	// message content types
	public final byte CONTENTTYPE_UKNOWN 						= 0x00;
	/**
	 * These are bytes. Each int literal fits the byte range, so Java narrows it without a cast;
	 * the cast on 0x7F changes nothing, since that is 127. A value above 0x7F would need a cast
	 * and would read back negative. DATA and DATA0, SHAREDOBJECTS and SHAREDOBJECTS0, and FUNCTION
	 * and FUNCTION0 each name one shared id, while the 3-suffixed variants use their own ids 0x0f,
	 * 0x10 and 0x11.
	 */
	public final byte CONTENTTYPE_SETCHUNKSIZE					= 0x01;
	public final byte CONTENTTYPE_WATCHDOG						= 0x03;
	public final byte CONTENTTYPE_BUFFERSIZE					= 0x04;
	public final byte CONTENTTYPE_ACKBANDWIDTH					= 0x05;
	public final byte CONTENTTYPE_SETBANDWIDTH 					= 0x06;
	public final byte CONTENTTYPE_AUDIO							= 0x08;
	public final byte CONTENTTYPE_VIDEO							= 0x09;
	public final byte CONTENTTYPE_DATA							= 0x12;
	public final byte CONTENTTYPE_DATA0							= 0x12;
	public final byte CONTENTTYPE_DATA3							= 0x0f;
	public final byte CONTENTTYPE_SHAREDOBJECTS 				= 0x13;
	public final byte CONTENTTYPE_SHAREDOBJECTS0 				= 0x13;
	public final byte CONTENTTYPE_SHAREDOBJECTS3 				= 0x10;
	public final byte CONTENTTYPE_FUNCTION						= 0x14;
	public final byte CONTENTTYPE_FUNCTION0						= 0x14;
	public final byte CONTENTTYPE_MEDIACHUNK					= 0x16;
	public final byte CONTENTTYPE_FUNCTION3						= 0x11;
	public final byte CONTENTTYPE_PLAYCALLBACK              	= (byte) 0x7F;

	public final String ACCEPTORS_ACCEPTOR = "acceptor";
	public final String ACCEPTORS_HANDLERADAPTER = "handlerAdapter";
	
	/**
	 * Both lifecycle methods return void, so a failed init or shutdown cannot be reported through
	 * a result.
	 */
	public void init(String vHostConfigFile);
	
	public void shutdown();
	
	public StreamList getStreamTypes();

	public String getProperty(String key);
	
	public int getClientTimeout();

	public int getNextNetConnectionId();
	
	/**
	 * Clients are addressed by int id here and in removeClient and killClient, while RTSP sessions
	 * are killed by a String session id instead. The second overload adds a reparent flag;
	 * reparentClient below takes the client object itself.
	 */
	public IClient getClient(int clientId);
	public IClient getClient(int clientId, boolean reparent);
	
	public void removeClient(int clientId);
	public void killClient(int clientId);
	public void killRTSPSession(String sessionID);

	/**
	 * Every application method in this interface takes the application's String name: lookup,
	 * loaded and exists checks, shutdown, creation and removal.
	 */
	public IApplication getApplication(String appName);
	public boolean isApplicationLoaded(String appName);
	
	public String getHomePath();
	
	public WMSProperties getProperties();

	/**
	 * Transport, handler and file I/O pool sizes each come as an int getter and setter pair.
	 */
	public int getCoreTransportPoolSize();
	public void setCoreTransportPoolSize(int poolSize);
	
	public int getCoreHandlerPoolSize();
	public void setCoreHandlerPoolSize(int poolSize);

	public int getFileIOPoolSize();
	public void setFileIOPoolSize(int poolSize);

	/**
	 * The setter's parameter is named seconds, while getClientTimeout returns a bare int.
	 */
	public void setClientTimeout(int seconds);
	
	public HostPortList getHostPortsList();

	/**
	 * Each of the three getters returns a ThreadPool. That class must have init called before
	 * execute does anything, and its getActiveCount and getQueueSize throw NullPointerException
	 * until then.
	 */
	@NoMBean
	public ThreadPool getThreadPool();
	
	@NoMBean
	public ThreadPool getTransportThreadPool();

	@NoMBean
	public ThreadPool getHandlerThreadPool();
	
	public String getName();

	public void setAdminInterfaceHostPort(HostPort aHostPort);

	/**
	 * @return Returns the clientCount.
	 */
	public int getClientCount();

	public int getNetConnectionProcessorCount();
	public void setNetConnectionProcessorCount(int aProcessorCount);
	
	/**
	 * Listener registration comes in add and remove pairs, one pair each for application, acceptor
	 * and idle worker notifications.
	 */
	public void addApplicationListener(IApplicationNotify listener);
	public void removeApplicationListener(IApplicationNotify listener);
	
	public void addAcceptorListener(IAcceptorNotify listener);
	public void removeAcceptorListener(IAcceptorNotify listener);

	public IOScheduler getIOScheduler();

	/**
	 * Each counter family has a no-argument getter and an int counterType overload. For I/O both
	 * return IOPerformanceCounter; for connections the overload returns ConnectionCounterSimple
	 * rather than ConnectionCounter.
	 */
	public IOPerformanceCounter getIoPerformanceCounter();

	public IOPerformanceCounter getIoPerformanceCounter(int counterType);

	public ConnectionCounter getConnectionCounter();

	public ConnectionCounterSimple getConnectionCounter(int counterType);

	/**
	 * The start date and running time come back as Strings; getTimeRunningSeconds gives the
	 * running time as a double.
	 */
	public String getDateStarted();

	public String getTimeRunning();
	public double getTimeRunningSeconds();

	public int getConnectionLimit();
	
	public MediaReaderList getMediaReaders();
	
	public MediaWriterList getMediaWriters();
	
	public Map getMp3TagMap();
	
	public void updateLoggingDuration();
	
	/**
	 * Timeouts, validation frequency, pending byte limits and buffer time are plain ints with
	 * setters; the signatures give no units.
	 */
	public int getApplicationTimeout();
	public void setApplicationTimeout(int applicationTimeout);
	public int getPingTimeout();
	public void setPingTimeout(int pingTimeout);
	public int getValidationFrequency();
	public void setValidationFrequency(int validationFrequency);
	public int getMaximumPendingWriteBytes();
	public void setMaximumPendingWriteBytes(int maximumPendingWriteBytes);
	public int getMaximumPendingReadBytes();
	public void setMaximumPendingReadBytes(int maximumPendingReadBytes);
	public int getMaximumSetBufferTime();
	public void setMaximumSetBufferTime(int maximumSetBufferTime);
	
	/**
	 * The read-write lock is handed out for callers to take themselves. Holding its write side
	 * shuts out every reader, so code that takes it should release it in a finally block.
	 */
	public WMSReadWriteLock getApplicationLock();
	
	public int getClientIdleFrequency();
	public void setClientIdleFrequency(int clientIdleFrequency);
	public int getRTPIdleFrequency();
	public void setRTPIdleFrequency(int rtpIdleFrequency);
	public int getNetConnectionIdleFrequency();
	public void setNetConnectionIdleFrequency(int netConnectionIdleFrequency);
	public int getIdleCheckFrequency();
	public void setIdleCheckFrequency(int idleCheckFrequency);

	public int getIdleWorkerCount();
	public void setIdleWorkerCount(int idleWorkerCount);
	public int getKeepAliveTimeout();
	public void setKeepAliveTimeout(int keepAliveTimeout);
	
	public void addIdleWorkerListener(IIdleWorkerNotify listener);
	public void removeIdleWorkerListener(IIdleWorkerNotify listener);
	
	public HostPortConfig getNetConnectionHostPortConfig();

	public MediaCasterSettings getMediaCasterSettings();
	public MediaCasterList getMediaCasterList();
	
	public List getApplicationNames();
	public List getApplicationFolderNames();
	public boolean applicationExists(String appName);

	public RTPContext getRTPContext();
	public HTTPStreamerContext getHTTPStreamerContext();
	public RTPUDPDatagramConfig  getRTPDatagramConfigIncoming();
	public RTPUDPDatagramConfig  getRTPDatagramConfigOutgoing();
	
	public AuthenticationList getAuthenticationList();
	
	public int getIdleMinimumWaitTime();
	public void setIdleMinimumWaitTime(int idleMinimumWaitTime);
	
	public IdleWorkersUtil getIdleWorkers();
	 
	/**
	 * Only the shutting-down state has a setter in this interface; isSuspended has none.
	 */
	public boolean isShuttingDown();
	
	public void setShuttingDown(boolean shuttingDown);
	
	public void reparentClient(IClient client);
	
	public Properties getDynamicLogProperties();
	public void setDynamicLogProperties(Properties dynamicLogProperties);

	public void shutdownApplication(String appName);
	
	public void unbindAllHostPorts(); 
	
	public void suspendAllHostPorts();
	
	public void closeHostPort(HostPort hostPort, boolean force);
	
	public boolean isSuspended();
	
	/**
	 * Touch and start each have two overloads, with and without an application instance name, and
	 * report the outcome as a boolean.
	 */
	public boolean touchApplicationInstance(String appName);
	public boolean touchApplicationInstance(String appName, String appInstance);
	public boolean startApplicationInstance(String appName);
	public boolean startApplicationInstance(String appName, String appInstance);
	
	public UDPTransportManager getUDPTransportManager();

	/** HTTPStreamer */

	public HTTPStreamerList getHTTPStreamerList();
	/**
	 * Adapters are kept under String ids: put stores one under an id, get looks it up by that id,
	 * and getHTTPStreamerAdapterIDs lists the ids.
	 */
	public IHTTPStreamerAdapter getHTTPStreamerAdapter(String adapterId);
	public void putHTTPStreamerAdapter(String adapterId, IHTTPStreamerAdapter httpStreamingAdapter);
	public List<String> getHTTPStreamerAdapterIDs();

	public LiveStreamPacketizerList getLiveStreamPacketizerList();
	public LiveStreamTranscoderList getLiveStreamTranscoderList();

	/**
	 * StartupStream entries are added one at a time and read back as a list, next to a boolean
	 * getter and setter and start and stop methods for the whole set.
	 */
	public List<StartupStream> getStartupStreams();
	public void addStartupStream(StartupStream ss);
	public boolean isStartStarupStreams();
	public void setStartStarupStreams(boolean startStartupStreams);
	public void startStartupStreams();
	public void stopStartupStreams();

	/**
	 * The load balance factor is passed as a String, not a number; create and remove both report
	 * success as a boolean.
	 */
	public boolean createApplication(String appName, String appFriendlyName, String loadBalanceFactor);
	public boolean removeApplication(String appName);
	
	/**
	 * Declared without public, which changes nothing: interface methods are implicitly public and
	 * abstract. The write takes the file data plus an old modification-date String and returns a
	 * boolean.
	 */
	String readVHostConfig(String modDate);	
	boolean writeVHostConfig(String filedata, String oldModDate);

	public DvrRecorderList getDvrRecorderList();
	public DvrStoreList getDvrStoreList();

	public int getMediaReaderContentType(String streamName);
	
}
