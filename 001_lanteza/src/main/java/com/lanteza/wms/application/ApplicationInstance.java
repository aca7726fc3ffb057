/*
 * Keeps the run-time state of one application instance: its clients, RTP sessions, HTTP streamer
 * sessions, publishers, play streams, listener sets and the per-instance settings that streams and
 * sessions read. The constructor wires the connection and license counters, copies defaults from
 * the virtual host and then loads the configuration; init must follow to point the persistent
 * shared objects at their storage directory and load them. Clients enter through initClient and
 * leave through shutdownClient, which runs module, listener, shared-object, I/O-counter and
 * connection-counter cleanup in that order. One read/write lock, clientsLock, guards the client,
 * RTP, HTTP streamer and publisher collections together with the cumulative client total and the
 * touch time, while each listener set is guarded by its own monitor and notified from a snapshot
 * copy. I/O totals are folded into one aggregate counter and seven per-type counters when sessions
 * leave or when the update methods are called.
 */
package com.lanteza.wms.application;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IClientNotify;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterNotify;
import com.lanteza.wms.mediacaster.IMediaCasterNotify2;
import com.lanteza.wms.mediacaster.IMediaCasterValidateMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.module.ModuleList;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.sharedobject.ISharedObjectNotify;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.sharedobject.SharedObjects;
import com.lanteza.wms.stream.IMediaListProvider;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderActionNotify;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamFileMapper;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider2;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaWriterActionNotify;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamFileMapperBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livedvr.IDvrStreamManagerActionNotify;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorderActionNotify;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorderControl;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerActionNotify;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerControl;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderControl;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderNotify;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.util.MediaCasterUtils;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements the stream alias provider and the packetizer, transcoder and DVR recorder control
 * interfaces itself, so the fields holding those collaborators start out pointing at this object.
 * Its fixed answers (packetize every stream, transcode streams that are not transcode results,
 * DVR-record every stream) apply until a setter installs a replacement.
 */
public class ApplicationInstance implements IApplicationInstance, IMediaStreamNameAliasProvider, ILiveStreamPacketizerControl, ILiveStreamTranscoderControl, ILiveStreamDvrRecorderControl
{
	/**
	 * Instance name; the constructor passes it through fixName so an empty name becomes a default,
	 * but setName stores whatever it is given.
	 */
	private String													name				= "";
	/**
	 * Published and playing streams of this instance; created in the constructor with this
	 * instance as owner and also used here for DVR recorder removal and name groups.
	 */
	private MediaStreamMap 											streams				= null;
	private IApplication 											application 		= null;
	/**
	 * Default stream type from Base64.insert; initClient copies the current value into each new
	 * client, so a later setStreamType only affects clients initialised afterwards.
	 */
	private String 													streamType			= Base64.insert("",7*51);
	/**
	 * Separate property bags for the instance and for each subsystem; the getters hand out these
	 * same objects, so anything a caller puts in them is seen by every other reader.
	 */
	protected WMSProperties 										properties 			= new WMSProperties();  
	protected WMSProperties 										streamProperties	= new WMSProperties();  
	protected WMSProperties 										mediaCasterProperties = new WMSProperties();
	protected WMSProperties 										mediaReaderProperties = new WMSProperties();
	protected WMSProperties 										mediaWriterProperties = new WMSProperties();
	protected WMSProperties 										rtpProperties = new WMSProperties();
	protected WMSProperties 										liveStreamPacketizerProperties = new WMSProperties();
	protected WMSProperties 										transcoderProperties = new WMSProperties();
	protected WMSProperties 										httpStreamerProperties = new WMSProperties();
	
	/**
	 * Copied into each client by initClient; changing it afterwards does not reach clients that
	 * are already initialised.
	 */
	private boolean 												acceptConnection 	= true;
	/**
	 * Configured storage directories, stored after token expansion by their setters; an empty
	 * value makes getStreamStoragePath, getRsoStoragePath or getStreamKeyPath build and create a
	 * default directory under the application path instead.
	 */
	private String 													streamStorageDir 	= "";
	private String 													rsoStorageDir 		= "";
	private String 													streamKeyDir 		= "";
	/**
	 * Live client list; every read and write goes through clientsLock, and readers receive copies
	 * so they can iterate without holding the lock.
	 */
	private List<IClient> 											clients 			= new ArrayList<IClient> ();
	/**
	 * Cumulative count of clients, RTP sessions and HTTP streamer sessions ever added; the add
	 * methods raise it and nothing in this class lowers it, unlike the sizes of the live lists.
	 */
	private int 													clientCountTotal 	= 0;
	/**
	 * Guards clients, rtpSessions, rtpSessionsByName, all HTTP streamer session collections,
	 * publishers, clientCountTotal and lastTouchTime; getClientsLockObj exposes it so outside code
	 * can take the same lock.
	 */
	private WMSReadWriteLock 										clientsLock 		= new WMSReentrantReadWriteLock(); 
	/**
	 * Two shared object sets: the one built with true is the persistent set, whose storage
	 * directory and load happen in init, and getSharedObjects(boolean) chooses between them.
	 */
	private ISharedObjects											sharedObjects		= new SharedObjects(false);
  	private ISharedObjects 											persistentSharedObjects = new SharedObjects(true);
	/**
	 * Listener sets are plain HashSets; each add, remove and snapshot synchronizes on the set
	 * itself, and a listener added twice is kept once.
	 */
	private Set<IClientNotify>										clientListeners		= new HashSet<IClientNotify>();
	private Set<IModuleNotify>										moduleListeners		= new HashSet<IModuleNotify>();
	private Set<IMediaWriterActionNotify>							mediaWriterListeners =new HashSet<IMediaWriterActionNotify>();
	/**
	 * Aggregate I/O counter for the instance; sessions add their totals into it when they leave,
	 * and the update methods add the live sessions into it on demand.
	 */
	private IOPerformanceCounter 									ioPerformance 		= new IOPerformanceCounter();
	
	/**
	 * Per-type I/O counters indexed by session type: 0 for clients, 1 for RTP sessions, and 3, 2
	 * and 4 for HTTP streamer protocols 0, 1 and 2, as mapped in updateIOPerformance(int) and
	 * removeHTTPStreamerSession.
	 */
	private IOPerformanceCounter[] 									ioPerformanceByType = new IOPerformanceCounter[7];
	/**
	 * Snapshots taken by the previous addIOPerformance call, aggregate and per type; they start
	 * null and are replaced by a fresh clone on every call, so each call can work from what
	 * changed since the last one.
	 */
	private IOPerformanceCounter 									lastIOPerformance	= null;
	private IOPerformanceCounter[]									lastIOPerformanceByType = new IOPerformanceCounter[7];
	/**
	 * Connection counter for the instance; the constructor registers a ConnectionNotifier on it
	 * and, after loading the configuration, installs connectionValidator.
	 */
	private ConnectionCounter										connectionCounter	= new ConnectionCounter();
	/**
	 * Twenty license counters, one per license type index; the constructor creates each with its
	 * index and gives all of them the same licenseValidator.
	 */
	private LicenseCounter[] 										licenseCounters		= new LicenseCounter[20];
	  
	/**
	 * Inner validators are built during field initialisation, before the constructor body has
	 * assigned application, so they may only read owner.application when they are called later,
	 * which is what they do.
	 */
	private ILicenseValidator 										licenseValidator	= new LicenseValidator(this);
	/**
	 * Simple per-connection-type counters indexed by ConnectionHolder.getConnectionType(); the
	 * constructor fills them in the same loop as ioPerformanceByType, so both arrays must keep the
	 * same length of seven and every connection type must be below seven.
	 */
	private ConnectionCounterSimple[] 								connectionCounters = new ConnectionCounterSimple[7]; 
	private IConnectionValidator 									connectionValidator = new ConnectionValidator(this);
	/**
	 * Backs getDateStarted, getTimeRunning, getTimeRunningSeconds and updateLoggingDuration.
	 */
	private ElapsedTimer											elapsedTimer		= new ElapsedTimer();
	
	/**
	 * Connection validator handed to connectionCounter: it masks the caller's key bytes in place
	 * and then delegates to the owning application's connection validator with the masked key.
	 */
	class ConnectionValidator implements IConnectionValidator
	{
		private ApplicationInstance owner = null;

		public ConnectionValidator(ApplicationInstance owner)
		{
			super();
			this.owner = owner;
		}

		@Override
		public boolean validateConnection(ConnectionCounter counter, ConnectionHolder holder, byte[] key)
		{
			// BigInteger.toByteArray always returns at least one byte, so the modulo in the loop
			// below never divides by zero.
			byte[] keyBytes = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.split(61 - 49, ""))).toByteArray();
			// XORs the caller's array in place, starting three bytes into the mask and wrapping;
			// for a two-byte mask m the key bytes are XORed with m[1], m[0], m[1], m[0] and so on,
			// and the caller sees the changed array afterwards.
			for(int i=0;i<key.length;i++)
				key[i] ^= keyBytes[(i+3)%keyBytes.length];

			// The cast requires the owning application to be an Application; the application-level
			// validator receives the already masked key.
			return ((Application)owner.application).getConnectionValidator().validateConnection(counter, holder, key);
		}
	}

	/**
	 * License validator shared by all twenty license counters; it applies the same in-place mask
	 * scheme as ConnectionValidator, reading a different sinfo entry, before delegating to the
	 * application's license validator.
	 */
	class LicenseValidator implements ILicenseValidator
	{
		private ApplicationInstance owner = null;

		public LicenseValidator(ApplicationInstance owner)
		{
			super();
			this.owner = owner;
		}

		@Override
		public boolean validateLicense(LicenseCounter counter, LicenseHolder holder, byte[] key)
		{
			byte[] keyBytes = ((BigInteger)MediaStreamBase.sinfo.get(Base64.insert("", (27 * 13)))).toByteArray();
			for(int i=0;i<key.length;i++)
				key[i] ^= keyBytes[(i+3)%keyBytes.length];

			return ((Application)owner.application).getLicenseValidator().validateLicense(counter, holder, key);
		}
	}

	/**
	 * Listener registered on connectionCounter that mirrors accept, reject and disconnect events
	 * into the simple counter for the holder's connection type, keeping the per-type figures in
	 * step with the main counter.
	 */
	class ConnectionNotifier implements IConnectionNotify
	{
		private ApplicationInstance owner = null;
		public ConnectionNotifier(ApplicationInstance owner)
		{
			super();
			this.owner = owner;
		}

		@Override
		public void onAcceptConnection(ConnectionCounter counter, ConnectionHolder holder, Date dateConnected, long elaspedMillis)
		{
			connectionCounters[holder.getConnectionType()].incrementAccept(holder, dateConnected, elaspedMillis);
		}

		@Override
		public void onRejectConnection(ConnectionCounter counter, ConnectionHolder holder, int connectCount, Date dateConnected, long elaspedMillis)
		{
			connectionCounters[holder.getConnectionType()].incrementReject(holder, connectCount, dateConnected, elaspedMillis);
	
		}

		@Override
		public void onDisconnect(ConnectionCounter counter, ConnectionHolder holder, boolean accepted, Date dateConnected, long elaspedMillis)
		{
			connectionCounters[holder.getConnectionType()].decrement(holder, accepted, dateConnected, elaspedMillis);	
		}
	}
	
	/**
	 * Time in milliseconds of the most recent client, RTP session or HTTP streamer session
	 * removal; zero until the first one, and also settable through setClientRemoveTime.
	 */
	private long													clientRemoveTime	= 0;
	/**
	 * Two-way index of playing streams, name to streams and stream to name; both maps are guarded
	 * by synchronizing on playStreamsByName, and a stream appears under at most one name.
	 */
	private Map<String, List<IMediaStream>>							playStreamsByName	= new HashMap<String, List<IMediaStream>>();
	private Map<IMediaStream, String>								playStreamNames		= new HashMap<IMediaStream, String>();
	/**
	 * Media caster streams pulled into this instance; created in the constructor and shut down
	 * first in shutdown.
	 */
	private MediaCasterStreamMap									mediaCasterStreams	= null;
	/**
	 * Holds both plain and IMediaCasterNotify2 listeners; the connect and stream start/stop
	 * notifications reach only the listeners that implement IMediaCasterNotify2.
	 */
	private Set<IMediaCasterNotify>									mediaCasterListeners = new HashSet<IMediaCasterNotify>();
	private Set<IMediaReaderActionNotify>							mediaReaderListeners = new HashSet<IMediaReaderActionNotify>();
	private Set<ILiveStreamPacketizerActionNotify>					packetizerListeners = new HashSet<ILiveStreamPacketizerActionNotify>();
	private Set<ILiveStreamTranscoderNotify>						transcoderListeners = new HashSet<ILiveStreamTranscoderNotify>();
	/**
	 * Module function dispatcher and the loaded module list; shutdown and shutdownClient call into
	 * modFunctions, and the module notify methods walk moduleList.
	 */
	private ModuleFunctions 										modFunctions		= new ModuleFunctions();
	private ModuleList 												moduleList			= new ModuleList();
	/**
	 * Defaults of 6000, 12000 and a validation frequency of 8000; the constructor replaces these,
	 * together with pending write bytes, buffer time and RTP idle frequency, with the virtual
	 * host's values whenever a virtual host is present.
	 */
	private int														applicationTimeout	= 60*100;
	private int														pingTimeout			= 60*200;
	private int														validationFrequency	= 8000;
	private int														maximumPendingWriteBytes = 0;			// maximum # of bytes allowed to be buffered for write
	private int														maximumPendingReadBytes = 512*1024;			// maximum # of bytes allowed to be buffered for read
	private int														maximumSetBufferTime = 0;
	/**
	 * Repeater origin URL and query string, stored and returned without processing in this class.
	 */
	private String													repeaterOriginUrl	= null;
	private String													repeaterQueryString	= null;
	/**
	 * Allowed domain list; null means no list, and parseAllowDomains leaves it null when the input
	 * has no non-empty entries.
	 */
	private String[] 												allowDomains		= null;
	/**
	 * Negative by default; initClient only applies it to a client when it is positive, so zero or
	 * a negative value leaves each client's own idle frequency alone.
	 */
	private int														clientIdleFrequency	= -1;
	private int														rtpIdleFrequency	= -1;
	/**
	 * Access strings copied into each client by initClient; like the other copied settings, later
	 * changes only reach clients initialised afterwards.
	 */
	private String													streamVideoSampleAccess	= "";
	private String													streamAudioSampleAccess	= "";
	private String													streamReadAccess	= "";
	private String													streamWriteAccess	= "";
	private String													sharedObjectReadAccess	= "";
	private String													sharedObjectWriteAccess	= "";
	/**
	 * Fallback for both RTP authentication getters while the publish or play method is still null.
	 */
	private String													defaultRtpAuthenticationMethod = Base64.insert("",(41 - -41));
	private String													rtpPublishAuthenticationMethod = null;
	private String													rtpPlayAuthenticationMethod = null;
	/**
	 * RTP settings with defaults of sync method 1, an RTCP wait of 10000 and an RTSP session
	 * timeout of 90000, plain values read through their getters.
	 */
	private int														rtpAVSyncMethod		= 1;
	private int														rtpMaxRTCPWaitTime = 10*1000;
	private int														rtspSessionTimeout = 90*1000;
	private int														rtspMaximumPendingWriteBytes = 0;
	/**
	 * Live RTP sessions and their index by RTSP stream name; guarded by clientsLock, and a name
	 * whose list becomes empty is removed from the map.
	 */
	private List<RTPSession> 										rtpSessions			= new ArrayList<RTPSession> ();
	private Map<String, List<RTPSession>>							rtpSessionsByName	= new HashMap<String, List<RTPSession>>();
	/**
	 * HTTP streamer sessions are kept three ways: one flat list, a list per protocol index 0 to 4
	 * and, per protocol, a map from stream name to sessions; the constructor creates all five
	 * lists and maps.
	 */
	private List<IHTTPStreamerSession> 								httpStreamerSessions = new ArrayList<IHTTPStreamerSession> ();
	private List<IHTTPStreamerSession> 	httpStreamerSessionsByProtocol[] = new ArrayList[5];
	@SuppressWarnings("unchecked")
	private Map<String, List<IHTTPStreamerSession>> httpStreamerSessionsByProtocolAndName[] = new HashMap[5];
	/**
	 * Publishers registered with the instance, guarded by clientsLock.
	 */
	private List<Publisher>       									publishers 			= new ArrayList<Publisher>();
	/**
	 * Upper bound on the directory levels ensureDirectories walks up; zero or less turns directory
	 * creation off.
	 */
	private int														maxStorageDirDepth	= 25;
	private IMediaStreamFileMapper									streamFileMapper	= new MediaStreamFileMapperBase();
	/**
	 * Raw configured list strings, with their parsed and trimmed names kept beside them for the
	 * contains checks.
	 */
	private String 													liveStreamPacketizerList  = null;
	private String 													liveStreamTranscoderList = null;
	private List<String>											liveStreamPacketizerNames = new ArrayList<String> ();
	private List<String>											liveStreamTranscoderNames = new ArrayList<String> ();
	private String 													httpStreamerList = null;
	private List<String> 											httpStreamerNames = new ArrayList<String> ();
	/**
	 * Starts as this object, whose resolvePlayAlias and resolveStreamAlias defer to
	 * MediaCasterUtils; every internalResolve call goes through whatever provider is set here.
	 */
	private IMediaStreamNameAliasProvider 							streamNameAliasProvider = this;
	/**
	 * Cache of HTTP streamer application contexts by streamer name, filled lazily by
	 * getHTTPStreamerApplicationContext and guarded by its own monitor.
	 */
	private Map<String,IHTTPStreamerApplicationContext> httpStreamerContexts = new HashMap<String,IHTTPStreamerApplicationContext>();
	/**
	 * Transcoder and DVR contexts, both created in the constructor with this instance.
	 */
	private LiveStreamTranscoderApplicationContext					transcoderApplicationContext = null;
	private DvrApplicationContext									dvrApplicationContext = null;
	/**
	 * Null until a range is added; while null, isRTPIncomingDatagramPortValid rejects every port.
	 */
	private List<DatagramPortRange>									rtpIncomingDatagramPortRanges = null;
	
	/**
	 * Control hooks default to this object and may be replaced through the setters.
	 */
	private ILiveStreamPacketizerControl							liveStreamPacketizerControl =  this;
	private ILiveStreamTranscoderControl							liveStreamTranscoderControl =  this;
	
	/**
	 * Optional media caster validator; null unless set.
	 */
	private IMediaCasterValidateMediaCaster							mediaCasterValidator = null;
	/**
	 * Milliseconds of the last touch call, or -1 if touch has never been called; guarded by
	 * clientsLock.
	 */
	private long 													lastTouchTime = -1;
	/**
	 * Touch timeout default of 5000, stored and returned only.
	 */
	private int														applicationInstanceTouchTimeout = 5*1000;
	private String													rtspBindIpAddress = null;
	/**
	 * RTSP address settings; the bind address starts null and the others start from values
	 * produced by the string helpers.
	 */
	private String													rtspConnectionIpAddress = Base64.insert("", 63 * 47);
	private String													rtspConnectionAddressType = Base64.insert("", 3 + 20);
	private String													rtspOriginIpAddress = FileChunk.split(-26 - -5, "");
	private String													rtspOriginAddressType = Base64.insert("", 99 + 80);
	/**
	 * Copied into each client by initClient.
	 */
	private boolean													validateFMLEConnections = false;
	
	protected WMSProperties 										dvrProperties = new WMSProperties();
	
	/**
	 * DVR recorder control, configured list string and parsed names, following the same pattern as
	 * the packetizer and transcoder lists.
	 */
	private ILiveStreamDvrRecorderControl 							liveStreamDvrRecorderControl =  this;
	private String 													dvrRecorderList  = null;
	private List<String>											dvrRecorderNames = new ArrayList<String> ();
	
	/**
	 * DVR recorder and DVR stream manager listener sets, each synchronized on itself like the
	 * other listener sets.
	 */
	private Set<ILiveStreamDvrRecorderActionNotify>					dvrRecorderListeners	= new HashSet<ILiveStreamDvrRecorderActionNotify>();
	private Set<IDvrStreamManagerActionNotify>						dvrStreamManagerListeners= new HashSet<IDvrStreamManagerActionNotify>();
	
	/**
	 * Null unless setMediaListProvider installs one.
	 */
	private IMediaListProvider 										mediaListProvider = null;
	
	/**
	 * Default transport mode of 2 for media casters, returned by
	 * getMediacasterRTPRTSPRTPTransportMode.
	 */
	private int														mediacasterRTPRTSPRTPTransportMode = 2;
	
	/**
	 * Package-private constructor; the order matters, because loadConfig runs after the virtual
	 * host defaults are copied and after all counters and collections exist, and the connection
	 * validator is installed last.
	 */
	ApplicationInstance(String name, IApplication application)
	{
		super();
		// The name must not be null, since fixName reads its length.
		this.name = fixName(name);
		this.application = application;
		
		// These objects receive this while the constructor is still running; mediaCasterStreams,
		// the two contexts, the virtual host values and the configuration are not yet in place at
		// that point.
		streams = new MediaStreamMap(this);

		mediaCasterStreams = new MediaCasterStreamMap(this);
		
		transcoderApplicationContext = new LiveStreamTranscoderApplicationContext(this);
		dvrApplicationContext = new DvrApplicationContext(this);
		
		// Forwards connection events to the per-type simple counters.
		IConnectionNotify notify = new ConnectionNotifier(this);
		connectionCounter.addConnectionListener(notify);
		
		// Fills every per-protocol slot so the session methods can index them without null checks.
		for(int i=0;i<httpStreamerSessionsByProtocolAndName.length;i++)
			httpStreamerSessionsByProtocolAndName[i] = new HashMap<String, List<IHTTPStreamerSession>>();
		
		for(int i=0;i<httpStreamerSessionsByProtocol.length;i++)
			httpStreamerSessionsByProtocol[i] = new ArrayList<IHTTPStreamerSession> ();
			
		// One loop fills both arrays, relying on ioPerformanceByType and connectionCounters having
		// the same length.
		for(int i=0;i<ioPerformanceByType.length;i++)
		{
			ioPerformanceByType[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}
	
		// Each license counter is numbered by its index, so getLicenseCounter(i) returns the
		// counter created with i.
		for(int i=0;i<licenseCounters.length;i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
		}
		
		// Without a virtual host the field defaults stay in force.
		IVHost vhost = application.getVHost();
		if(vhost != null)
		{
			applicationTimeout = vhost.getApplicationTimeout();
			pingTimeout = vhost.getPingTimeout();
			validationFrequency = vhost.getValidationFrequency();		
			maximumPendingWriteBytes = vhost.getMaximumPendingWriteBytes();
			maximumSetBufferTime = vhost.getMaximumSetBufferTime();		
			rtpIdleFrequency = vhost.getRTPIdleFrequency();
		}
		
		// Runs after the virtual host values are copied, so any setting the configuration applies
		// to this instance replaces the virtual host default.
		loadConfig();
		
		// Installed only after the configuration has been loaded.
		connectionCounter.setConnectionValidator(connectionValidator);

	}

	/**
	 * Must be called after construction and before the persistent shared objects are used: it
	 * points them at the RSO storage path, which may create default directories, and then loads
	 * them.
	 */
	public void init()
	{		
		// initialize Rso storage directory
		persistentSharedObjects.setStorageDir(getRsoStoragePath());

		persistentSharedObjects.load();
	}
	
	/**
	 * Copies the instance's defaults into a new client, adds it to the live list and the
	 * cumulative total, then tells the client listeners; the listeners run after the lock is
	 * released, so they can read the client list without contending with this call.
	 */
	public void initClient(IClient client)
	{
		client.setStreamType(streamType);
		client.setAcceptConnection(acceptConnection);

		client.setStreamVideoSampleAccess(streamVideoSampleAccess);
		
		client.setStreamAudioSampleAccess(streamAudioSampleAccess);

		client.setStreamReadAccess(streamReadAccess);
		
		client.setStreamWriteAccess(streamWriteAccess);
		
		client.setSharedObjectReadAccess(sharedObjectReadAccess);
		
		client.setSharedObjectWriteAccess(sharedObjectWriteAccess);
		
		client.setLiveStreamPacketizerList(liveStreamPacketizerList);
		
		client.setLiveStreamTranscoderList(liveStreamTranscoderList);
		
		client.setValidateFMLEConnections(validateFMLEConnections);
		
		// Only a positive instance idle frequency overrides the client's own.
		if(getClientIdleFrequency() > 0)
			client.setIdleFrequency(getClientIdleFrequency());
				
		// The write lock is needed because the list and the total change together.
		clientsLock.writeLock().lock(); 
		
		try
		{
			clients.add(client);		
			clientCountTotal++;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("",(710 / 193)) + ex.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}

		// Listeners hear about the client only after it is visible through getClients and
		// getClientCount.
		notifyClientConnect(client);
	}
	
	/**
	 * Rebuilds an expected byte sequence from a copy of ModuleConnect.keyBytes masked with two
	 * sinfo values, then compares it with key byte by byte; the first mismatch logs both bytes and
	 * ends the process with exit status 1. key must be at least as long as ModuleConnect.keyBytes.
	 */
	private static void verifyIntegrity(byte[] key)
	{
		// Works on a copy so the shared ModuleConnect.keyBytes array is left unchanged.
		byte[] keyBytes = new byte[ModuleConnect.keyBytes.length];
		System.arraycopy(ModuleConnect.keyBytes, 0, keyBytes, 0, ModuleConnect.keyBytes.length);
		BigInteger bi = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.split(101 - 65, ""));
		BigInteger bi2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.insert("", (281 / 57)));
		byte[] keyBytes2 = bi.toByteArray();
		byte[] keyBytes3 = bi2.toByteArray();
		// Each expected byte is masked with the first value starting eleven bytes in and the
		// second starting eight bytes in, both wrapping modulo their lengths.
		for(int i=0;i<keyBytes.length;i++)
		{
			keyBytes[i] ^= keyBytes2[(i+11)%keyBytes2.length];
			keyBytes[i] ^= keyBytes3[(i+8)%keyBytes3.length];
			if(key[i] != keyBytes[i])
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.split(128 / 35, "") + key[i] + "" + keyBytes[i]);
				// System.exit stops the whole JVM, not only this instance.
				System.exit(1);
			}
		}
	}
	
	/**
	 * Tears a client down in a fixed order: module onDisconnect, client listeners, shared object
	 * membership, removal from the live list, folding its I/O totals into the instance counters,
	 * and the connection counter disconnect. Each stage has its own try block, so a failure in one
	 * is logged and the later stages still run.
	 */
	public void shutdownClient(IClient client)
	{
		// Modules are told first, while the client is still in the list and in its shared objects.
		try
		{
			ModuleFunctions modFunctions = getModFunctions();
			if(modFunctions != null)
				modFunctions.onDisconnect(client);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.split(53 * 5, "") + ex.toString());
		}
		
		try
		{
			notifyClientDisconnect(client);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.split(342 / 65, "") + ex.toString());
		}

		// Both the transient and the persistent shared objects drop the client.
		try
		{
			sharedObjects.removeClient(client);
			persistentSharedObjects.removeClient(client);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.split(25 * 35, "") + ex.toString());
		}

		clientsLock.writeLock().lock(); 
		try
		{
			clients.remove(client);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.split(112 + 48, "") + ex.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock(); 
		}
		
		// The cast to Client means an IClient of another class throws here; the exception is
		// logged and the teardown goes on. The client's totals go to the aggregate counter and to
		// the type 0 counter.
		try
		{
			((Client)client).addIOPerformance(ioPerformance);
			((Client)client).addIOPerformance2(ioPerformanceByType[0]);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("",(102 - 45)) + ex.toString());
		}

		try
		{		
			Object obj = null;
			
			// Prepares a masked copy of ModuleConnect.keyBytes, using one sinfo value starting
			// eleven bytes in; connectionCounter.disconnect receives this same array and
			// verifyIntegrity checks it afterwards.
			byte[] keyBytes = new byte[ModuleConnect.keyBytes.length];
			System.arraycopy(ModuleConnect.keyBytes, 0, keyBytes, 0, ModuleConnect.keyBytes.length);
			
			BigInteger bi = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.split(857 / 142, ""));
			
			byte[] keyBytes2 = bi.toByteArray();
	
			for(int i=0;i<keyBytes.length;i++)
			{
				keyBytes[i] ^= keyBytes2[(i+11)%keyBytes2.length];
			}

			// The connection counter is updated under the virtual host's application write lock,
			// the same lock disconnectAllClients holds while killing clients.
			IVHost vhost = getVHost();
			WMSReadWriteLock vhostLock = vhost.getApplicationLock();
			vhostLock.writeLock().lock();
			try
			{
				connectionCounter.disconnect(((Client)client).getConnectionHolder(), keyBytes);
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.split(-30 - 8, "") + ex.toString());
			}
			finally
			{			
				vhostLock.writeLock().unlock();
			}

			// Runs after disconnect on the same array, so anything disconnect did to the array is
			// part of what is compared.
			verifyIntegrity(keyBytes);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("",(832 / 186)) + ex.toString());
		}
		
		// Stamped even when earlier stages failed.
		clientRemoveTime = System.currentTimeMillis();
	}

	/**
	 * Kills every client of this instance through the virtual host while holding the virtual
	 * host's application write lock for the whole pass; the lock is reentrant, so a nested acquire
	 * of it on the same thread does not block.
	 */
	public void disconnectAllClients()
	{
		IVHost vhost = application.getVHost();
		
		WMSReadWriteLock vhostLock = vhost.getApplicationLock();
		vhostLock.writeLock().lock();
		try
		{
			// Copies the list under the read lock and kills clients from the copy, so the live
			// list can change while the kills run.
			List<IClient> clientCopy = new ArrayList<IClient> () ;			
			clientsLock.readLock().lock();
			try
			{
				clientCopy.addAll(clients);
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.split(60 - -21, "") + ex.toString());
			}
			finally
			{
				clientsLock.readLock().unlock();
			}
						
			for(IClient client : clientCopy)
			{
				if(client != null)
				{					
					try
					{
				 		// Clients are killed by id through the virtual host; a failure for one
				 		// client is logged with its id and the loop moves on.
				 		vhost.killClient(client.getClientId());
					}
					catch (Exception ex)
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.split(41 * 19, "") + client.getClientId() + Base64.insert("", (89 + 55)) + ex.toString());
					}
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.insert("",(31 * 29))+ex.toString());
		}
		finally
		{
			vhostLock.writeLock().unlock();
		}		
	}
	
	/**
	 * Stops the instance's own activity: media casters first, then DVR recorders for the current
	 * streams, then the modules' onAppStop, and finally an unload notification for every module
	 * item.
	 */
	public void shutdown(boolean callStopOncompleteOnAllStreams, boolean forceShutdown)
	{
		// shutdown anything pulling from live streams
		mediaCasterStreams.shutdown(true);
		
		shutdownDvrRecorders();
		
		// Modules get onAppStop only after media casters and DVR recorders have been stopped.
		modFunctions = getModFunctions();		
		modFunctions.onAppStop(this);
		
		// Unload notifications go to the module listeners for every item in moduleList.
		notifyModuleUnloadAll();		
	}
	
	/**
	 * Removes the DVR recorder registered under each current stream's name.
	 */
	protected void shutdownDvrRecorders()
	{
		List<IMediaStream> streamList = streams.getStreams();
		for(IMediaStream stream : streamList)
		{
			String streamName = stream.getName();
			streams.removeDvrRecorder(streamName);
		}
	}
			
	/**
	 * Loads the instance configuration: the local file at the application's config path if it
	 * exists, otherwise the Bootstrap configuration URL with the encoded virtual host name and the
	 * application name appended as parameters, otherwise only an error is logged. Called from the
	 * constructor only.
	 */
	private final void loadConfig()
	{
		String configFilePath = application.getConfigPath();
		
		File configFile = new File(configFilePath);

		if(configFile.exists())
		{
			ApplicationUtils.loadConfigFile(this, URLUtils.pathToFileURL(configFilePath));
		}
		else
		{
			// The URL branch reads getVHost().getName(), so it needs a virtual host.
			if (Bootstrap.getConfigURL() != null)
			{
				ApplicationUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), Base64.insert("",(-48 - 26)) + 
																				URLUtils.encodeValue(getVHost().getName()) + 
																				FileChunk.split(36 - -52, "") +
																				URLUtils.encodeValue(Base64.insert("",100 - 94)) + 
																				FileChunk.split(221 / 33, "") +
																				getApplication().getName()));
			}
			else
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.split(4 + 2, "") + configFilePath);
		}
	}
	
	/**
	 * Fires a load notification for each module item in the key order of moduleList's item map;
	 * notifyModuleUnloadAll does the same for unloads.
	 */
	public void notifyModuleLoadAll()
	{
		Iterator<String> iter = moduleList.getModuleItems().keySet().iterator();
		while(iter.hasNext())
		{
			notifyModuleLoad(moduleList.getModuleItem(iter.next()));
		}
	}

	public void notifyModuleUnloadAll()
	{
		Iterator<String> iter = moduleList.getModuleItems().keySet().iterator();
		while(iter.hasNext())
		{
			notifyModuleUnload(moduleList.getModuleItem(iter.next()));
		}
	}
	
	public IApplication getApplication()
	{
		return application;
	}
	
	public String getName() 
	{
		return name;
	}
	
	/**
	 * Unlike the constructor, does not pass the name through fixName.
	 */
	public void setName(String name)
	{				
		this.name = name;
	}

	public MediaStreamMap getStreams()
	{
		return streams;
	}

	public IVHost getVHost()
	{
		return application.getVHost();
	}
	
	/**
	 * Maps an empty name to a default name and returns any other name unchanged; a null name
	 * throws because its length is read.
	 */
	static public String fixName(String name)
	{
		if (name.length() == 0)
		{
			name = Base64.insert("",120 + 57);
		}
		
		return name;
	}
	
	/**
	 * Returns the configured stream storage directory as is, or when none is set builds the
	 * default: a fixed subdirectory of the application path and then a subdirectory named after
	 * the instance, creating each with a single-level mkdir when it does not exist.
	 */
	public String getStreamStoragePath()
	{
		String path = streamStorageDir;

		if (path.length() == 0)
		{
			// base directory under the application path
			path = application.getApplicationPath() + File.separatorChar + FileChunk.split(57 - 43, "");
			Object obj = null;
			try
			{
				File dstDir = new File(path);
				// mkdir creates one level only, so the application path itself must already exist
				// for this to succeed.
				if (!dstDir.exists())
					dstDir.mkdir();
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("",(61 * 47)) + ex.toString());
			}

			// now add the application instance name to the path
			path = path + File.separatorChar + name;
			try
			{
				File dstDir = new File(path);
				if (!dstDir.exists())
					dstDir.mkdir();
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.split(-9 - 19, "") + ex.toString());
			}
		}

		// The default path is rebuilt and checked on every call, since it is never stored in
		// streamStorageDir.
		return path;
	}

	/**
	 * Same scheme as getStreamStoragePath, for the stream key directory and its own fixed
	 * subdirectory.
	 */
	public String getStreamKeyPath()
	{
		String path = streamKeyDir;
		
		if (path.length() == 0)
		{
			// base directory under the application path
			path = application.getApplicationPath() + File.separatorChar + Base64.insert("",(-25 - 21));
			Object obj = null;
			try
			{
				File dstDir = new File(path);
				if (!dstDir.exists())
					dstDir.mkdir();
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.split(303 / 45, "") + ex.toString());
			}

			// now add the application instance name to the path
			path = path + File.separatorChar + name;
			try
			{
				File dstDir = new File(path);
				if (!dstDir.exists())
					dstDir.mkdir();
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.split(72 + 75, "") + ex.toString());
			}
		}

		return path;
	}
	
	
	/**
	 * Same scheme again, for the shared object storage directory that init hands to the persistent
	 * shared objects.
	 */
	public String getRsoStoragePath()
	{		
		String path = rsoStorageDir;

		if (path.length() == 0)
		{
			// base directory under the application path
			path = application.getApplicationPath() + File.separatorChar + Base64.insert("",(91 - 34));
			Object obj = null;
			try
			{
				File dstDir = new File(path);
				if (!dstDir.exists())
					dstDir.mkdir();
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.split(30 + 93, "") + ex.toString());
			}

			// now add the application instance name to the path
			path = path + File.separatorChar + name;
			try
			{
				File dstDir = new File(path);
				if (!dstDir.exists())
					dstDir.mkdir();
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("",(125 - 46)) + ex.toString());
			}
		}

		return path;
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public String getStreamType()
	{
		return streamType;
	}
	
	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}
		
	public boolean isAcceptConnection()
	{
		return acceptConnection;
	}
	
	public void setAcceptConnection(boolean acceptConnection)
	{
		this.acceptConnection = acceptConnection;
	}
	
	public WMSReadWriteLock getClientsLockObj()
	{
		return clientsLock;
	}
	
	/**
	 * Number of clients connected now, as opposed to getClientCountTotal's cumulative figure.
	 */
	public int getClientCount()
	{
		int count = 0;
		clientsLock.readLock().lock(); 
		try
		{
			count = clients.size();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("",(24 - -60)) + ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return count;
	}

	/**
	 * Cumulative total read under the read lock.
	 */
	public int getClientCountTotal()
	{
		int count = 0;
		clientsLock.readLock().lock(); 
		try
		{
			count = clientCountTotal;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.split(297 / 58, "") + ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();	
		}

		return count;
	}

	/**
	 * Adds one to the cumulative total that initClient and the session add methods also raise.
	 */
	public void incClientCountTotal()
	{
		clientsLock.readLock().lock(); 
		try
		{
			clientCountTotal++;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("",(13 * 47)) + ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
	}

	/**
	 * Returns a fresh copy, so changes to the returned list do not touch the instance.
	 */
	public List<IClient> getClients()
	{
		List<IClient> cloneList = new ArrayList<IClient> ();
		
		clientsLock.readLock().lock(); 
		try
		{
			cloneList.addAll(clients);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.split(15 - -43, "") + ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return cloneList;
	}
	
	/**
	 * Logs a warning and returns null for every id; getClientById performs the lookup through the
	 * virtual host.
	 */
	public IClient getClient(int clientId)
	{
		IClient client = null;
		
		WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.split(34 + 25, ""));
		
		return client;
	}
	
	public IClient getClientById(int clientId)
	{
		return getVHost().getClient(clientId);
	}
	
	public ISharedObjects getSharedObjects()
	{
		return getSharedObjects(false);	
	}

	/**
	 * true selects the persistent set and false the transient one; the no-argument overload
	 * returns the transient set.
	 */
	public ISharedObjects getSharedObjects(boolean isPersistent)
	{
		return isPersistent?persistentSharedObjects:sharedObjects;
	}	

	/**
	 * Listener registration for packetizer events; the same add and remove pattern repeats for
	 * every listener set in this class.
	 */
	public void addLiveStreamPacketizerListener(ILiveStreamPacketizerActionNotify ln)
	{
		synchronized (packetizerListeners)
		{
			packetizerListeners.add(ln);
		}
	}

	public void removeLiveStreamPacketizerListener(ILiveStreamPacketizerActionNotify ln)
	{
		synchronized (packetizerListeners)
		{
			packetizerListeners.remove(ln);
		}
	}

	/**
	 * Routes DVR stream managers to the DVR stream manager listeners instead, so packetizer
	 * listeners never hear about packetizers that are IDvrStreamManager instances; the destroy and
	 * init notifications below apply the same split.
	 */
	public void notifyLiveStreamPacketizerCreate(ILiveStreamPacketizer packetizer, String streamName)
	{			
		if(packetizer instanceof IDvrStreamManager)
		{
			notifyDvrStreamManagerCreate((IDvrStreamManager)packetizer);
		}
		else
		{
			Object obj = null;
			ArrayList<ILiveStreamPacketizerActionNotify> currentListeners = null;
	
			// Copies the set under its monitor and calls the listeners outside it, so a listener
			// may add or remove listeners from inside its callback without a
			// ConcurrentModificationException and without holding the monitor. The other notify
			// methods follow this pattern.
			synchronized (packetizerListeners)
			{
				currentListeners = new ArrayList<ILiveStreamPacketizerActionNotify>(packetizerListeners);
			}
	
			// Listeners are called in HashSet order, which is not registration order, and an
			// exception thrown by one stops the rest from being called.
			for (ILiveStreamPacketizerActionNotify ln : currentListeners)
			{
				ln.onLiveStreamPacketizerCreate(packetizer, streamName);
			}
		}
	}

	public void notifyLiveStreamPacketizerDestroy(ILiveStreamPacketizer packetizer)
	{
		if(packetizer instanceof IDvrStreamManager)
		{
			notifyDvrStreamManagerDestroy((IDvrStreamManager)packetizer);
		}
		else
		{
			Object obj = null;
			ArrayList<ILiveStreamPacketizerActionNotify> currentListeners = null;
	
			synchronized (packetizerListeners)
			{
				currentListeners = new ArrayList<ILiveStreamPacketizerActionNotify>(packetizerListeners);
			}
	
			for (ILiveStreamPacketizerActionNotify ln : currentListeners)
			{
				ln.onLiveStreamPacketizerDestroy(packetizer);
			}
		}
	}

	public void notifyLiveStreamPacketizerInit(ILiveStreamPacketizer packetizer, String streamName)
	{
		if(packetizer instanceof IDvrStreamManager)
		{
			notifyDvrStreamManagerInit((IDvrStreamManager)packetizer);
		}
		else
		{ 
			Object obj = null;
			ArrayList<ILiveStreamPacketizerActionNotify> currentListeners = null;
			synchronized (packetizerListeners)
			{
				currentListeners = new ArrayList<ILiveStreamPacketizerActionNotify>(packetizerListeners);
			}
	
			for (ILiveStreamPacketizerActionNotify ln : currentListeners)
			{
				ln.onLiveStreamPacketizerInit(packetizer, streamName);
			}
		}
	}

	public void addLiveStreamTranscoderListener(ILiveStreamTranscoderNotify ln)
	{
		synchronized (transcoderListeners)
		{
			transcoderListeners.add(ln);
		}
	}
	
	public void removeLiveStreamTranscoderListener(ILiveStreamTranscoderNotify ln)
	{
		synchronized (transcoderListeners)
		{
			transcoderListeners.remove(ln);
		}
	}

	/**
	 * Transcoder notifications have no DVR split; every registered transcoder listener is called
	 * with the transcoder and the stream.
	 */
	public void notifyLiveStreamTranscoderCreate(ILiveStreamTranscoder transcoder, IMediaStream stream)
	{
		Object obj = null;
		ArrayList<ILiveStreamTranscoderNotify> currentListeners = null;

		synchronized (transcoderListeners)
		{
			currentListeners = new ArrayList<ILiveStreamTranscoderNotify>(transcoderListeners);
		}

		for (ILiveStreamTranscoderNotify ln : currentListeners)
		{
			ln.onLiveStreamTranscoderCreate(transcoder,stream);
		}
	}

	public void notifyLiveStreamTranscoderDestroy(ILiveStreamTranscoder transcoder, IMediaStream stream)
	{
		Object obj = null;
		ArrayList<ILiveStreamTranscoderNotify> currentListeners = null;

		synchronized (transcoderListeners)
		{
			currentListeners = new ArrayList<ILiveStreamTranscoderNotify>(transcoderListeners);
		}

		for (ILiveStreamTranscoderNotify ln : currentListeners)
		{
			ln.onLiveStreamTranscoderDestroy(transcoder,stream);
		}
	}

	public void notifyLiveStreamTranscoderInit(ILiveStreamTranscoder transcoder, IMediaStream stream)
	{
		Object obj = null;
		ArrayList<ILiveStreamTranscoderNotify> currentListeners = null;
		synchronized (transcoderListeners)
		{
			currentListeners = new ArrayList<ILiveStreamTranscoderNotify>(transcoderListeners);
		}

		for (ILiveStreamTranscoderNotify ln : currentListeners)
		{
			ln.onLiveStreamTranscoderInit(transcoder,stream);
		}
	}
	
	
	
	
	public void addMediaReaderListener(IMediaReaderActionNotify notify)
	{
		synchronized (mediaReaderListeners)
		{
			mediaReaderListeners.add(notify);
		}
	}

	public void removeMediaReaderListener(IMediaReaderActionNotify notify)
	{
		synchronized (mediaReaderListeners)
		{
			mediaReaderListeners.remove(notify);
		}
	}

	/**
	 * Media reader notifications cover create, init, open, metadata extraction and close; each
	 * passes its arguments to every registered reader listener.
	 */
	public void notifyMediaReaderCreate(IMediaReader mediaReader)
	{
		Object obj = null;
		ArrayList<IMediaReaderActionNotify> currentListeners = null;
		synchronized (mediaReaderListeners)
		{
			currentListeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}

		for (IMediaReaderActionNotify ln : currentListeners)
		{
			ln.onMediaReaderCreate(mediaReader);
		}
	}
	
	public void notifyMediaReaderInit(IMediaReader mediaReader, IMediaStream stream)
	{
		Object obj = null;
		ArrayList<IMediaReaderActionNotify> currentListeners = null;
		synchronized (mediaReaderListeners)
		{
			currentListeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}

		for (IMediaReaderActionNotify ln : currentListeners)
		{
			ln.onMediaReaderInit(mediaReader,stream);
		}
	}
	
	public void notifyMediaReaderOpen(IMediaReader mediaReader, IMediaStream stream)
	{
		Object obj = null;
		ArrayList<IMediaReaderActionNotify> currentListeners = null;

		synchronized (mediaReaderListeners)
		{
			currentListeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}

		for (IMediaReaderActionNotify ln : currentListeners)
		{
			ln.onMediaReaderOpen(mediaReader,stream);
		}
	}

	public void notifyMediaReaderExtractMetaData(IMediaReader mediaReader, IMediaStream stream)
	{
		Object obj = null;
		ArrayList<IMediaReaderActionNotify> currentListeners = null;

		synchronized (mediaReaderListeners)
		{
			currentListeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}

		for (IMediaReaderActionNotify ln : currentListeners)
		{
			ln.onMediaReaderExtractMetaData(mediaReader,stream);
		}
	}
	
	public void notifyMediaReaderClose(IMediaReader mediaReader, IMediaStream stream)
	{
		Object obj = null;
		ArrayList<IMediaReaderActionNotify> currentListeners = null;

		synchronized (mediaReaderListeners)
		{
			currentListeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}

		for (IMediaReaderActionNotify ln : currentListeners)
		{
			ln.onMediaReaderClose(mediaReader,stream);
		}
	}
	

	public void addMediaCasterListener(IMediaCasterNotify notify)
	{
		synchronized (mediaCasterListeners)
		{
			mediaCasterListeners.add(notify);
		}
	}

	/**
	 * This overload adds to the same set as the plain one, so an IMediaCasterNotify2 is stored
	 * once and removed through removeMediaCasterListener like any other.
	 */
	public void addMediaCasterListener(IMediaCasterNotify2 notify)
	{
		synchronized (mediaCasterListeners)
		{
			mediaCasterListeners.add(notify);
		}
	}

	
	public void removeMediaCasterListener(IMediaCasterNotify notify)
	{
		synchronized (mediaCasterListeners)
		{
			mediaCasterListeners.remove(notify);
		}
	}
	
	/**
	 * Create, destroy, player registration and source stream notifications go to every media
	 * caster listener.
	 */
	public void notifyMediaCasterCreate(IMediaCaster mediaCaster)
	{
		Object obj = null;
		ArrayList<IMediaCasterNotify> currentListeners = null;

		synchronized (mediaCasterListeners)
		{
			currentListeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for (IMediaCasterNotify ln : currentListeners)
		{
			ln.onMediaCasterCreate(mediaCaster);
		}
	}

	public void notifyMediaCasterDestroy(IMediaCaster mediaCaster)
	{
		Object obj = null;
		ArrayList<IMediaCasterNotify> currentListeners = null;

		synchronized (mediaCasterListeners)
		{
			currentListeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for (IMediaCasterNotify ln : currentListeners)
		{
			ln.onMediaCasterDestroy(mediaCaster);
		}
	}

	public void notifyMediaCasterRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay streamPlay)
	{
		Object obj = null;
		ArrayList<IMediaCasterNotify> currentListeners = null;

		synchronized (mediaCasterListeners)
		{
			currentListeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for (IMediaCasterNotify ln : currentListeners)
		{
			ln.onRegisterPlayer(mediaCaster, streamPlay);
		}
	}

	public void notifyMediaCasterUnRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay streamPlay)
	{
		Object obj = null;
		ArrayList<IMediaCasterNotify> currentListeners = null;

		synchronized (mediaCasterListeners)
		{
			currentListeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for (IMediaCasterNotify ln : currentListeners)
		{
			ln.onUnRegisterPlayer(mediaCaster, streamPlay);
		}
	}

	public void notifyMediaCasterSetSourceStream(IMediaCaster mediaCaster, IMediaStream sourceStream)
	{
		Object obj = null;
		ArrayList<IMediaCasterNotify> currentListeners = null;

		synchronized (mediaCasterListeners)
		{
			currentListeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for (IMediaCasterNotify ln : currentListeners)
		{
			ln.onSetSourceStream(mediaCaster, sourceStream);
		}
	}
	
	/**
	 * Connect and stream notifications belong to IMediaCasterNotify2 only, so listeners registered
	 * as plain IMediaCasterNotify are skipped by the instanceof check.
	 */
	public void notifyMediaCasterConnectStart(IMediaCaster mediaCaster)
	{
		Object obj = null;
		ArrayList<IMediaCasterNotify> currentListeners = null;

		synchronized (mediaCasterListeners)
		{
			currentListeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for (IMediaCasterNotify ln : currentListeners)
		{
			if(ln instanceof IMediaCasterNotify2)
				((IMediaCasterNotify2)ln).onConnectStart(mediaCaster);
		}
	}

	public void notifyMediaCasterConnectSuccess(IMediaCaster mediaCaster)
	{
		Object obj = null;
		ArrayList<IMediaCasterNotify> currentListeners = null;

		synchronized (mediaCasterListeners)
		{
			currentListeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for (IMediaCasterNotify ln : currentListeners)
		{
			if(ln instanceof IMediaCasterNotify2)
				((IMediaCasterNotify2)ln).onConnectSuccess(mediaCaster);
		}
	}

	public void notifyMediaCasterConnectFailure(IMediaCaster mediaCaster)
	{
		Object obj = null;
		ArrayList<IMediaCasterNotify> currentListeners = null;

		synchronized (mediaCasterListeners)
		{
			currentListeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for (IMediaCasterNotify ln : currentListeners)
		{
			if(ln instanceof IMediaCasterNotify2)
				((IMediaCasterNotify2)ln).onConnectFailure(mediaCaster);
		}
	}
	
	public void notifyMediaCasterStreamStart(IMediaCaster mediaCaster)
	{
		Object obj = null;
		ArrayList<IMediaCasterNotify> currentListeners = null;

		synchronized (mediaCasterListeners)
		{
			currentListeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for (IMediaCasterNotify ln : currentListeners)
		{
			if(ln instanceof IMediaCasterNotify2)
				((IMediaCasterNotify2)ln).onStreamStart(mediaCaster);
		}
	}

	public void notifyMediaCasterStreamStop(IMediaCaster mediaCaster)
	{
		Object obj = null;
		ArrayList<IMediaCasterNotify> currentListeners = null;

		synchronized (mediaCasterListeners)
		{
			currentListeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for (IMediaCasterNotify ln : currentListeners)
		{
			if(ln instanceof IMediaCasterNotify2)
				((IMediaCasterNotify2)ln).onStreamStop(mediaCaster);
		}
	}
	
	/**
	 * Client listeners receive connect, disconnect, accept and reject notifications; initClient
	 * sends connect and shutdownClient sends disconnect, while this class does not itself send
	 * accept or reject.
	 */
	public void addClientListener(IClientNotify notify)
	{
		synchronized (clientListeners)
		{
			clientListeners.add(notify);
		}
	}

	public void removeClientListener(IClientNotify notify)
	{
		synchronized (clientListeners)
		{
			clientListeners.remove(notify);
		}
	}

	public void addMediaWriterListener(IMediaWriterActionNotify ln)
	{
		synchronized (mediaWriterListeners)
		{
			mediaWriterListeners.add(ln);
		}
	}

	public void removeMediaWriterListener(IMediaWriterActionNotify ln)
	{
		synchronized (mediaWriterListeners)
		{
			mediaWriterListeners.remove(ln);
		}
	}
	
	/**
	 * Media writer listeners hear completed writes with the destination file and FLV metadata
	 * additions with the metadata map itself, so changes a listener makes to that map are made on
	 * the caller's map.
	 */
	public void notifyMediaWriterOnWriteComplete(IMediaStream ms, File destMediaFile)
	{
		Object obj = null;
		ArrayList<IMediaWriterActionNotify> currentListeners = null;

		synchronized (mediaWriterListeners)
		{
			currentListeners = new ArrayList<IMediaWriterActionNotify>(mediaWriterListeners);
		}

		for (IMediaWriterActionNotify ln : currentListeners)
		{
			ln.onWriteComplete(ms, destMediaFile);
		}
	}
	
	public void notifyMediaWriterOnFLVAddMetadata(IMediaStream ms, Map<String, Object> metaData)
	{
		Object obj = null;
		ArrayList<IMediaWriterActionNotify> currentListeners = null;

		synchronized (mediaWriterListeners)
		{
			currentListeners = new ArrayList<IMediaWriterActionNotify>(mediaWriterListeners);
		}

		for (IMediaWriterActionNotify ln : currentListeners)
		{
			ln.onFLVAddMetadata(ms, metaData);
		}
	}
	
	/**
	 * Module listeners; notifyModuleLoadAll and notifyModuleUnloadAll call the per-item methods
	 * below for every module item.
	 */
	public void addModuleListener(IModuleNotify ln)
	{
		synchronized (moduleListeners)
		{
			moduleListeners.add(ln);
		}
	}

	public void removeModuleListener(IModuleNotify ln)
	{
		synchronized (moduleListeners)
		{
			moduleListeners.remove(ln);
		}
	}

	
	public void notifyModuleLoad(ModuleItem mi)
	{
		Object obj = null;
		ArrayList<IModuleNotify> currentListeners = null;

		synchronized (moduleListeners)
		{
			currentListeners = new ArrayList<IModuleNotify>(moduleListeners);
		}

		for (IModuleNotify ln : currentListeners)
		{
			ln.onModuleLoad(mi);
		}
	}

	public void notifyModuleUnload(ModuleItem mi)
	{
		Object obj = null;
		ArrayList<IModuleNotify> currentListeners = null;

		synchronized (moduleListeners)
		{
			currentListeners = new ArrayList<IModuleNotify>(moduleListeners);
		}

		for (IModuleNotify ln : currentListeners)
		{
			ln.onModuleUnload(mi);
		}
	}
	
	public void notifyClientConnect(IClient client)
	{
		Object obj = null;
		ArrayList<IClientNotify> currentListeners = null;

		synchronized (clientListeners)
		{
			currentListeners = new ArrayList<IClientNotify>(clientListeners);
		}

		for (IClientNotify ln : currentListeners)
		{
			ln.onClientConnect(client);
		}
	}

	public void notifyClientDisconnect(IClient client)
	{
		Object obj = null;
		ArrayList<IClientNotify> currentListeners = null;

		synchronized (clientListeners)
		{
			currentListeners = new ArrayList<IClientNotify>(clientListeners);
		}

		for (IClientNotify ln : currentListeners)
		{
			ln.onClientDisconnect(client);
		}
	}
	
	public void notifyClientAccept(IClient client)
	{
		Object obj = null;
		ArrayList<IClientNotify> currentListeners = null;

		synchronized (clientListeners)
		{
			currentListeners = new ArrayList<IClientNotify>(clientListeners);
		}

		for (IClientNotify ln : currentListeners)
		{
			ln.onClientAccept(client);
		}
	}
	

	public void notifyClientReject(IClient client)
	{
		Object obj = null;
		ArrayList<IClientNotify> currentListeners = null;

		synchronized (clientListeners)
		{
			currentListeners = new ArrayList<IClientNotify>(clientListeners);
		}

		for (IClientNotify ln : currentListeners)
		{
			ln.onClientReject(client);
		}
	}
	
	/**
	 * Stream listeners are kept by the stream map, not by this class.
	 */
	public void addMediaStreamListener(IMediaStreamNotify notify)
	{
		streams.addMediaStreamListener(notify);
	}
	
	public void removeMediaStreamListener(IMediaStreamNotify notify)
	{
		streams.removeMediaStreamListener(notify);
	}

	/**
	 * Routes the shared object listener to the persistent or transient set by the flag; remove
	 * must be called with the same flag to find it again.
	 */
	public void addSharedObjectListener(ISharedObjectNotify ln, boolean isPersistent)
	{
		if(isPersistent)
			persistentSharedObjects.addSharedObjectListener(ln);
		else
			sharedObjects.addSharedObjectListener(ln);
	}

	public void removeSharedObjectListener(ISharedObjectNotify ln, boolean isPersistent)
	{
		if(isPersistent)
			persistentSharedObjects.removeSharedObjectListener(ln);
		else
			sharedObjects.removeSharedObjectListener(ln);
	}
	
	/**
	 * Refreshes the aggregate counter from every live client, HTTP streamer session and RTP
	 * session and returns that same counter object. The three collections are copied under one
	 * read lock so they form one consistent snapshot, and the sessions add into the counter after
	 * the lock is released.
	 */
	public IOPerformanceCounter updateIOPerformance()
	{
		List<IClient> clientcopy = null;
		List<RTPSession> rtpCopy = null;
		List<IHTTPStreamerSession> httpStreamerCopy = null;
		
		clientsLock.readLock().lock();
		try
		{
			// Empty collections leave their copy null and are skipped below.
			if(clients.size()>0)
			{
				clientcopy = new ArrayList<IClient> ();
				clientcopy.addAll(clients);
			}
			
			if(rtpSessions.size()>0)
			{
				rtpCopy = new ArrayList<RTPSession> ();
				rtpCopy.addAll(rtpSessions);
			}
			
			if(httpStreamerSessions.size()>0)
			{
				httpStreamerCopy = new ArrayList<IHTTPStreamerSession> ();
				httpStreamerCopy.addAll(httpStreamerSessions);
			}

		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.split(739 / 218, "") + ex.toString());
			ex.printStackTrace();
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
	
		// Clients are cast to Client to reach addIOPerformance, so every entry in the list must be
		// a Client.
		if(clientcopy != null)
		{
			for(IClient client : clientcopy)
			{
				((Client)client).addIOPerformance(ioPerformance);
			}
		}

		if(httpStreamerCopy != null)
		{
			for(IHTTPStreamerSession httpstream : httpStreamerCopy)
			{
				httpstream.addIOPerformance(ioPerformance);
			}
		}

		if(rtpCopy != null)
		{
			for(RTPSession rtpSession : rtpCopy)
			{
				rtpSession.addIOPerformance(ioPerformance);
			}
		}
		
		// Returns the live field, so callers share it with later updates.
		return ioPerformance;
	}
	
	/**
	 * Refreshes one per-type counter from the sessions of that type only: type 0 uses clients,
	 * type 1 uses RTP sessions, and types 3, 2 and 4 use HTTP streamer protocols 0, 1 and 2. Any
	 * other type from 0 to 6 gathers nothing but still returns its counter.
	 */
	public IOPerformanceCounter updateIOPerformance(int type)
	{
		List<IClient> clientcopy = null;
		List<RTPSession> rtpCopy = null;
		List<IHTTPStreamerSession> httpStreamerCopy = null;
		
		// Indexed before any check, so a type outside 0 to 6 throws ArrayIndexOutOfBoundsException
		// before the lock is taken.
		IOPerformanceCounter ioPerformance = ioPerformanceByType[type];
		
		clientsLock.readLock().lock();
		try
		{
			if((type == 0) && clients.size()>0)
			{
				clientcopy = new ArrayList<IClient> ();
				clientcopy.addAll(clients);
			}
			
			if((type == 1) && rtpSessions.size()>0)
			{
				rtpCopy = new ArrayList<RTPSession> ();
				rtpCopy.addAll(rtpSessions);
			}

		
			// Example: type 2 maps to protocol 1, so only the sessions in
			// httpStreamerSessionsByProtocol[1] are added into ioPerformanceByType[2].
			if(type == 3 || type == 2 || type == 4)
			{
				// map the session type to its HTTP streamer protocol index
				int protocol = -1;
				
				switch (type)
				{
					case 3:
						protocol = 0;
						break;
					case 2:
						protocol = 1;
						break;
					case 4:
						protocol = 2;
						break;
				}
				
				if(protocol >= 0 && protocol<httpStreamerSessionsByProtocol.length)
				{
					if(httpStreamerSessionsByProtocol[protocol].size()>0)
					{
						httpStreamerCopy = new ArrayList<IHTTPStreamerSession> ();
						httpStreamerCopy.addAll(httpStreamerSessionsByProtocol[protocol]);
					}
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("",(11 - 39)) + ex.toString());
			ex.printStackTrace();
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
	
		// The per-type update calls addIOPerformance2 on each session, where the aggregate update
		// calls addIOPerformance.
		if(clientcopy != null)
		{
			for(IClient client : clientcopy)
			{
				((Client)client).addIOPerformance2(ioPerformance);
			}
		}

		if(httpStreamerCopy != null)
		{
			for(IHTTPStreamerSession httpstream : httpStreamerCopy)
			{
				httpstream.addIOPerformance2(ioPerformance);
			}
		}

		if(rtpCopy != null)
		{
			for(RTPSession rtpSession : rtpCopy)
			{
				rtpSession.addIOPerformance2(ioPerformance);
			}
		}
		
		return ioPerformance;
	}
	
	/**
	 * Refreshes one type, then has the caller's counter add what addDifference derives from the
	 * new snapshot and the previous one, and keeps the new snapshot for the next call. The first
	 * call passes a null previous snapshot. Returns the live per-type counter, not the snapshot.
	 */
	public IOPerformanceCounter addIOPerformance(int type, IOPerformanceCounter ioPerformance)
	{			
		updateIOPerformance(type);
		
		// Cloning freezes the current values, so later updates to the live counter do not change
		// what is stored as the previous snapshot.
		IOPerformanceCounter lastValue = (IOPerformanceCounter)ioPerformanceByType[type].clone();
		ioPerformance.addDifference(lastValue, lastIOPerformanceByType[type]);
		lastIOPerformanceByType[type] = lastValue;
		return ioPerformanceByType[type];
	}

	
	/**
	 * Aggregate version of the same refresh, difference and snapshot sequence, using
	 * lastIOPerformance.
	 */
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter ioPerformance)
	{			
		updateIOPerformance();
		
		IOPerformanceCounter lastValue = (IOPerformanceCounter)this.ioPerformance.clone();
		ioPerformance.addDifference(lastValue, lastIOPerformance);
		lastIOPerformance = lastValue;
		return this.ioPerformance;
	}

	
	/**
	 * Returns the counters as they stand; nothing is refreshed here.
	 */
	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformance;
	}

	public IOPerformanceCounter getIOPerformanceCounter(int type)
	{
		return ioPerformanceByType[type];
	}

	/**
	 *  Returns the total number of messages that have been received to this application instance
	 */
	public long getMessagesInCount()
	{
		// Reads the aggregate counter without refreshing it, so the figure reflects the last
		// update call plus the sessions that have already left; the same holds for the other
		// message getters below.
		return ioPerformance.getMessagesInCount();
	}

	/**
	 *  Return the messages in rate
	 */
	public long getMessagesInCountRate()
	{
		return ioPerformance.getMessagesInCountRate();
	}

	/**
	 * Returns the total number of messages that have been sent out of this application instance
	 */
	public long getMessagesOutCount()
	{
		return ioPerformance.getMessagesOutCount();
	}
	
	/**
	 * Return the total rate of messages
	 */
	public  long getMessagesOutCountRate()
	{
		return ioPerformance.getMessagesOutCountRate();
	}

	/**
	 *  Return the total number of bytes that have been received by this application instance
	 */
	public long getMessagesInBytes()
	{
		return ioPerformance.getMessagesInBytes();
	}
	
	/**
	 * Return the total inbound rate in Bytes
	 */
	public double getMessagesInBytesRate()
	{
		return ioPerformance.getMessagesInBytesRate();
	}

	/**
	 * Return the total number of bytes sent out from this application instance
	 */
	public  long getMessagesOutBytes()
	{
		return ioPerformance.getMessagesOutBytes();
	}
	
	/**
	 * Return the total outbound rate in Bytes
	 */
	public  double getMessagesOutBytesRate()
	{
		return ioPerformance.getMessagesOutBytesRate();
	}
	
	/**
	 * The ConnectionCounter for this application
	 */
	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}
	
	/**
	 * type must be from 0 to 6.
	 */
	public ConnectionCounterSimple getConnectionCounter(int type)
	{
		return connectionCounters[type];
	}
	
	public IConnectionValidator getConnectionValidator() 
	{
		return connectionValidator;
	}

	public ILicenseValidator getLicenseValidator() 
	{
		return licenseValidator;
	}

	/**
	 * Returns the date / time the application instance was started
	 */
	public String getDateStarted()
	{
		return elapsedTimer.getDateString();
	}
	
	/**
	 * Returns a formatted string of the time elapsed since the application instance was started
	 */
	public  String getTimeRunning()
	{
		return elapsedTimer.getTimeString();
	}
	
	/** The time in seconds since the application instance was started */
	public  double getTimeRunningSeconds()
	{
		return elapsedTimer.getTimeSeconds();
	}

	
	/**
	 *  Puts the elapsed running time into the global log values
	 */
	public void updateLoggingDuration()
	{
		// Stores the timer value divided by 1000.0 as a global log value; a timer value of 90500
		// is stored as 90.5.
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("",(55 - 18)), new Double(elapsedTimer.getTime()/1000.0));
	}	
	
	public long getClientRemoveTime()
	{
		return clientRemoveTime;
	}
	
	public void setClientRemoveTime(long removeTime)
	{
		this.clientRemoveTime = removeTime;
	}

	/**
	 * Passes null for the varargs, which arrives as a null args array rather than an array holding
	 * one null; broadcastMsg(String) does the same.
	 */
	public void broadcastMsg(List<IClient> clientList, String function)
	{
		broadcastMsg(clientList, function, null);
	}
	
	/**
	 * @param clientList the clients to send to
	 * @param function
	 * @param args arguments to send with the function or null if no arguments
	 */
	public void broadcastMsg(List<IClient> clientList, String function, Object ... args)
	{
		// Converts the arguments once and sends the same parameter array to every client.
		AMFData parameters[] = AMFUtils.convertParams(args);

	    // The size is read once, so the list must not shrink during the call; null entries are
	    // skipped, and every other entry must be a Client.
	    int length = clientList.size();
	    for(int i=0; i<length; i++) 
	    {
	    	IClient client = clientList.get(i);
	    	if (client == null)
	    		continue;
	    	((Client)client).callInternal(function, null, parameters);
	    }
	}
	
	public void broadcastMsg(String function)
	{
		broadcastMsg(function, null);
	}
	
	/**
	 * Broadcast a message a to all clients connected to this application instance
	 * @param function The function to call on the client
	 * @param args A list of arguments to send with the function
	 */
	public void broadcastMsg(String function, Object ... args)
	{
		// Sends to the clients connected when the copy is taken; clients that join afterwards miss
		// the message.
		AMFData parameters[] = AMFUtils.convertParams(args);

		List<IClient> currentClients = null;
		clientsLock.readLock().lock(); 
		try
		{
			currentClients = new ArrayList<IClient> (clients);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("",(64 - 12)) + ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		// Calls run outside the lock, so a slow client call does not hold up connects and
		// disconnects; every entry is cast to Client without a null check.
		Iterator<IClient> iter = currentClients.iterator();
		Client client = null;
	    while(iter.hasNext()) 
	    {
	    	client = (Client) iter.next();
	    	client.callInternal(function, null, parameters);
	    }
	}
	
	/**
	 * Registers the stream under streamName after first removing any earlier registration, so a
	 * stream is listed under one name only. Example: a stream registered as a and then added as b
	 * leaves a's list, and a's key if that list becomes empty, and joins b's list.
	 */
	public void addPlayStreamByName(IMediaStream stream, String streamName)
	{
		synchronized(playStreamsByName)
		{
			// The nested call takes the same monitor again, which Java monitors allow.
			removePlayStreamByName(stream);

			playStreamNames.put(stream, streamName);
			
			List<IMediaStream> playStreams = playStreamsByName.get(streamName);
			if(playStreams != null)
			{
				playStreams.add(stream);
			}
			else
			{
				playStreams = new ArrayList<IMediaStream>();
				playStreams.add(stream);
				playStreamsByName.put(streamName, playStreams);
			}
		}
	}
	

	/**
	 * Does nothing for a stream that was never registered; a name whose list becomes empty is
	 * dropped, so the map never holds empty lists.
	 */
	public void removePlayStreamByName(IMediaStream stream)
	{
		synchronized(playStreamsByName)
		{
			String streamName = playStreamNames.get(stream);
			if(streamName != null)
			{
				playStreamNames.remove(stream);
				
				List<IMediaStream> playStreams = playStreamsByName.get(streamName);
				if(playStreams != null)
				{
					playStreams.remove(stream);
					if(playStreams.size() == 0)
					{
						playStreamsByName.remove(streamName);
					}
				}
			}
		}
	}
	
	/**
	 * Returns a snapshot map of name to player count; later changes are not reflected in it.
	 */
	public Map<String, Integer> getPlayStreamCountsByName()
	{
		Map<String, Integer> streams = new HashMap<String, Integer> ();
		
		synchronized(playStreamsByName)
		{
			for(String strName : playStreamsByName.keySet())
			{
				List<IMediaStream> playStreams = playStreamsByName.get(strName);
				streams.put(strName, new Integer(playStreams.size()));
			}
		}
		
		return streams;
	}
	
	
	public int getPlayStreamCount(String streamName)
	{
		int count = 0;
		
		synchronized(playStreamsByName)
		{
			List<IMediaStream> playStreams = playStreamsByName.get(streamName);
			if(playStreams != null)
				count = playStreams.size();
		}
		
		return count;
	}
	
	/**
	 * Returns a copy of the players, or null rather than an empty list when none play the name.
	 */
	public List<IMediaStream> getPlayStreamsByName(String streamName)
	{			
		synchronized(playStreamsByName)
		{
			List<IMediaStream> playStreams = playStreamsByName.get(streamName);
			if(playStreams != null)
				return new ArrayList<IMediaStream> (playStreams);
		}
		
		return null;
	}
	
	public MediaCasterStreamMap getMediaCasterStreams()
	{
		return mediaCasterStreams;
	}
	
	/**
	 * The watchdog pass covers only the media caster streams.
	 */
	public void doWatchdog()
	{
		mediaCasterStreams.doWatchdog();
	}
	
	public int getStreamCount()
	{
		return	streams.getCount();
	}
	
	public ModuleFunctions getModFunctions()
	{
		return modFunctions;
	}
	
	public ModuleList getModuleList()
	{
		return moduleList;
	}
	
	/**
	 * null when no module has that name.
	 */
	public Object getModuleInstance(String name)
	{
		Object obj = null;
		
		ModuleItem mi = moduleList.getModuleItem(name);
		if(mi != null)
			obj = mi.getInstance();

		return obj;
	}

	/**
	 * -1 when no stream of that name exists, otherwise the stream's getSrc value.
	 */
	public int getPublishStreamIdByName(String publishStreamName)
	{
		IMediaStream stream = streams.getStream(publishStreamName);
		return stream == null ? -1 : stream.getSrc();
	}

	public int getApplicationTimeout()
	{
		return applicationTimeout;
	}
	
	public void setApplicationTimeout(int applicationTimeout)
	{
		this.applicationTimeout = applicationTimeout;
	}
	
	public int getPingTimeout()
	{
		return pingTimeout;
	}
	
	public void setPingTimeout(int pingTimeout)
	{
		this.pingTimeout = pingTimeout;
	}
	
	public int getValidationFrequency()
	{
		return validationFrequency;
	}
	
	public void setValidationFrequency(int validationFrequency)
	{
		this.validationFrequency = validationFrequency;
	}
	
	public int getMaximumPendingWriteBytes()
	{
		return maximumPendingWriteBytes;
	}

	public void setMaximumPendingWriteBytes(int maximumPendingWriteBytes)
	{
		this.maximumPendingWriteBytes = maximumPendingWriteBytes;
	}

	public int getMaximumSetBufferTime()
	{
		return maximumSetBufferTime;
	}
	
	public void setMaximumSetBufferTime(int maximumSetBufferTime)
	{
		this.maximumSetBufferTime = maximumSetBufferTime;
	}
		
    public String getRepeaterOriginUrl() {
		return repeaterOriginUrl;
	}

	public void setRepeaterOriginUrl(String repeaterOriginUrl) {
		this.repeaterOriginUrl = repeaterOriginUrl;
	}

	public String getRepeaterQueryString() {
		return repeaterQueryString;
	}

	public void setRepeaterQueryString(String repeaterQueryString) {
		this.repeaterQueryString = repeaterQueryString;
	}

	public String[] getAllowDomains() {
		return allowDomains;
	}
	
	
	public void setAllowDomains(String allowDomains[]) {
		this.allowDomains = allowDomains;
	}

	/**
	 * Parses a delimited string into allowDomains: entries are split on a separator from
	 * Base64.insert, trimmed and dropped when empty, and if nothing remains the field stays null.
	 * Example: an input with two names and one blank entry between them yields a two-element
	 * array.
	 */
	public void parseAllowDomains(String allowedDomains)
	{
		// null input clears the list.
		if(allowedDomains == null)
		{
			this.allowDomains = null;
			return;
		}
		
		this.allowDomains = null;
		List<String> domains = new ArrayList<String> ();
		String list[] = allowedDomains.split(Base64.insert("",(61 - 46)));
		for(int i=0;i<list.length;i++)
		{
			String domain = list[i].trim();
			if(domain.length()>0)
				domains.add(domain);
		}
		
		if(domains.size()>0)
			this.allowDomains = domains.toArray(new String[0]);
	}

	public int getClientIdleFrequency() {
		return clientIdleFrequency;
	}

	public void setClientIdleFrequency(int clientIdleFrequency) {
		this.clientIdleFrequency = clientIdleFrequency;
	}

	
	/**
	 * Expands tokens in a configured storage path with SystemUtils.expandEnvironmentVariables,
	 * using the virtual host name and home path (only when a virtual host exists), the application
	 * name and the instance name, and logs the path before and after at debug level.
	 */
	public String decodeStorageDir(String storageDir)
	{	
		Map<String, String> expandTokens = new HashMap<String, String> ();
		
		if(this.getVHost() != null)
		{
			expandTokens.put(Base64.insert("",(-41 - 6)), this.getVHost().getName());
			expandTokens.put(Base64.insert("",(49 * 43)), this.getVHost().getHomePath());
		}
		
		expandTokens.put(FileChunk.split(117 - 67, ""), this.getApplication().getName());
		
		if(this !=  null)
			expandTokens.put(Base64.insert("",(41 - 47)), this.getName());

		String decodedStorageDir = SystemUtils.expandEnvironmentVariables(storageDir, expandTokens);
		
		WMSLoggerFactory.getLogger(null).debug(Base64.insert("",(35 * 25)) + storageDir + "" + decodedStorageDir);
		
		return decodedStorageDir;
	}
	
	/**
	 * Creates the missing directories of dirPath from the outermost missing level down, doing
	 * nothing when maxStorageDirDepth is zero or less, when the path starts with a fixed prefix,
	 * or when the walk up reaches the depth limit.
	 */
	private final void ensureDirectories(String dirPath)
	{
		if(maxStorageDirDepth <=0)
			return;
		
		ArrayList<String> dirList = new ArrayList<String> ();
		
		String cleanPath = dirPath.replace("", "");
		
		File dir = new File(cleanPath);
		
		WMSLoggerFactory.getLogger(null).debug(FileChunk.split(-22 - -46, "") + dir);
		
		if(cleanPath.startsWith(Base64.insert("",(27 * 5))))
			return;
		
		// collect the missing path parts, walking up to the first existing directory
		int index = 0;
		// Walks up until an existing directory is found, putting each missing name at the front of
		// dirList so the list ends up ordered outermost first.
		while(!dir.exists())
		{
			String parent = dir.getParent();
			
			WMSLoggerFactory.getLogger(null).debug(FileChunk.split(68 + 31, "") + parent);
			
			// Reaching the top of the path without finding an existing directory ends the walk;
			// creation then starts from that topmost part.
			if(parent == null)
				break;
			
			// The part after the parent keeps its leading separator. Example: for /data/a/b with
			// /data existing, the walk records /b and then /a, giving dirList [/a, /b].
			String dirName = dir.toString().substring(parent.length(),dir.toString().length());
	
			WMSLoggerFactory.getLogger(null).debug(Base64.insert("",(103 + 60)) + dirName);
			
			dirList.add(0, dirName);
			dir = new File(parent);		
			
			// Counts levels walked; the check runs after the increment, so with a limit of 2 a
			// path missing two levels is refused, and at most the limit minus one missing levels
			// are ever created.
			index ++;
			if(index >= maxStorageDirDepth)
			{
				WMSLoggerFactory.getLogger(null).warn(Base64.insert("",(96 + 54)) + maxStorageDirDepth + Base64.insert("",(18 + 20)) + dirPath);
				break;
			}
		}

		
		// Nothing is created once the limit was hit.
		if(index >= maxStorageDirDepth)
			return;

		String curDir = dir.getAbsolutePath();

		
		// create the missing directories from the outermost one down
		for(int i=0;i<dirList.size();i++)
		{
			// Continuing the example, curDir becomes /data/a and then /data/a/b, each created in
			// turn.
			curDir += dirList.get(i);
			
			File checkDir = new File(curDir);
			// A false result from mkdir does not stop the loop; only a thrown exception, such as a
			// SecurityException, logs the failing path and stops creating further levels.
			try
			{					
				WMSLoggerFactory.getLogger(null).debug(FileChunk.split(-39 - 63, "") + checkDir);
				checkDir.mkdir();
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.insert("",(13 * 61)) + curDir + Base64.insert("",(59 * 47)) + ex.toString());
				break;
			}
		}
		
	}
	
	public String getStreamStorageDir()
	{
		return streamStorageDir;
	}
	
	/**
	 * Stores the expanded path, so getStreamStorageDir returns the expanded form, and creates its
	 * missing directories right away.
	 */
	public void setStreamStorageDir(String dir)
	{
		streamStorageDir = decodeStorageDir(dir);
		ensureDirectories(streamStorageDir);
	}
	
	public String getStreamKeyDir()
	{
		return streamKeyDir;
	}
	
	/**
	 * Same expand and create steps for the stream key directory.
	 */
	public void setStreamKeyDir(String dir)
	{
		streamKeyDir = decodeStorageDir(dir);
		ensureDirectories(streamKeyDir);
	}
	
	public String getRsoStorageDir()
	{
		return rsoStorageDir;
	}
	
	/**
	 * Same expand and create steps for the shared object directory; the persistent shared objects
	 * only pick the directory up when init runs.
	 */
	public void setRsoStorageDir(String dir)
	{
		rsoStorageDir = decodeStorageDir(dir);
		ensureDirectories(rsoStorageDir);
	}
	
	public String getStreamVideoSampleAccess()
	{
		return streamVideoSampleAccess;
	}
	
	public void setStreamVideoSampleAccess(String streamVideoSampleAccess)
	{
		this.streamVideoSampleAccess = streamVideoSampleAccess;	
	}
	
	public String getStreamAudioSampleAccess()
	{
		return streamAudioSampleAccess;
	}
	
	public void setStreamAudioSampleAccess(String streamAudioSampleAccess)
	{
		this.streamAudioSampleAccess = streamAudioSampleAccess;
	}
	
	public String getStreamReadAccess()
	{
		return streamReadAccess;
	}
	
	public void setStreamReadAccess(String streamReadAccess)
	{
		this.streamReadAccess = streamReadAccess;
	}
		
	public String getStreamWriteAccess()
	{
		return streamWriteAccess;
	}
	
	public void setStreamWriteAccess(String streamWriteAccess)
	{
		this.streamWriteAccess = streamWriteAccess;
	}
	
	public String getSharedObjectReadAccess()
	{
		return sharedObjectReadAccess;
	}
	
	public void setSharedObjectReadAccess(String sharedObjectReadAccess)
	{
		this.sharedObjectReadAccess = sharedObjectReadAccess;
	}
	
	public String getSharedObjectWriteAccess()
	{
		return sharedObjectWriteAccess;
	}
	
	public void setSharedObjectWriteAccess(String sharedObjectWriteAccess)
	{
		this.sharedObjectWriteAccess = sharedObjectWriteAccess;
	}
	
	/**
	 * Falls back to defaultRtpAuthenticationMethod while no publish method is set; setting null
	 * restores the fallback, and the play getter below works the same way.
	 */
	public String getRTPPublishAuthenticationMethod()
	{
		return (rtpPublishAuthenticationMethod != null) ? rtpPublishAuthenticationMethod : defaultRtpAuthenticationMethod;
	}
	
	public void setRTPPublishAuthenticationMethod(String method)
	{
		rtpPublishAuthenticationMethod = method;
	}

	public String getRTPPlayAuthenticationMethod()
	{
		return (rtpPlayAuthenticationMethod != null) ? rtpPlayAuthenticationMethod : defaultRtpAuthenticationMethod;
	}
	
	public void setRTPPlayAuthenticationMethod(String method)
	{
		rtpPlayAuthenticationMethod = method;
	}

	public int getRTPMaxRTCPWaitTime()
	{
		return rtpMaxRTCPWaitTime;
	}
	
	public void setRTPMaxRTCPWaitTime(int maxWaitTime)
	{
		rtpMaxRTCPWaitTime = maxWaitTime;
	}
	
	public int getRTPAVSyncMethod()
	{
		return rtpAVSyncMethod;
	}
	
	public void setRTPAVSyncMethod(int rtpAVSyncMethod)
	{
		this.rtpAVSyncMethod = rtpAVSyncMethod;
	}

	
	/**
	 * Returns a copy of the RTP sessions registered under the stream name, or an empty list.
	 */
	public List<RTPSession> getRTPSessions(String streamName)
	{
		List<RTPSession> cloneList = new ArrayList<RTPSession> ();
		
		clientsLock.readLock().lock(); 
		try
		{
			List<RTPSession> currentRTPSessions = rtpSessionsByName.get(streamName);
			if(currentRTPSessions != null)
				cloneList.addAll(currentRTPSessions);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.split(1070 / 241, "") + ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return cloneList;
	}

	
	public List<RTPSession> getRTPSessions()
	{
		List<RTPSession> cloneList = new ArrayList<RTPSession> ();
		
		clientsLock.readLock().lock(); 
		try
		{
			cloneList.addAll(rtpSessions);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.split(61 * 57, "") + ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return cloneList;
	}
	
	/**
	 * Snapshot of name to session count taken under the read lock.
	 */
	public Map<String, Integer> getRTPSessionCountsByName()
	{
		Map<String, Integer> streams = new HashMap<String, Integer> ();
		
		clientsLock.readLock().lock(); 
		try
		{
			for(String strName : rtpSessionsByName.keySet())
			{
				List<RTPSession> playStreams = rtpSessionsByName.get(strName);
				streams.put(strName, new Integer(playStreams.size()));
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.split(1022 / 248, "") + ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return streams;
	}
	
	
	public int getRTPSessionCount(String streamName)
	{
		int count = 0;
		
		clientsLock.readLock().lock(); 
		try
		{
			List<RTPSession> currentRTPSessions = rtpSessionsByName.get(streamName);
			if(currentRTPSessions != null)
				count = currentRTPSessions.size();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.split(549 / 148, "") + ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return count;
	}
	
	public int getRTPSessionCount()
	{
		int count = 0;
		
		clientsLock.readLock().lock(); 
		try
		{
			count = rtpSessions.size();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("",(57 + 41)) + ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return count;
	}
	
	/**
	 * Adds an RTP session without a duplicate check or name index; each call raises the cumulative
	 * total, whereas registerPlayRTPSession counts a session only on its first add.
	 */
	public void addRTPSession(RTPSession client)
	{
		clientsLock.writeLock().lock();
		try
		{
			clientCountTotal++;
			rtpSessions.add(client);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.split(557 / 179, "") + ex.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}  
	}
	
	/**
	 * Indexes a playing RTP session under its RTSP stream name and adds it to the live list if
	 * absent; calling it twice for the same session leaves one entry in each and raises the total
	 * once.
	 */
	public void registerPlayRTPSession(RTPSession client)
	{
		clientsLock.writeLock().lock();
		try
		{
			// Sessions with no RTSP stream or no stream name are listed but not indexed by name.
			RTPStream rtspStream = client.getRTSPStream();
			if(rtspStream != null)
			{
				String streamName = rtspStream.getStreamName();
				if(streamName!= null)
				{
					List<RTPSession> currentRTPSessions = rtpSessionsByName.get(streamName);
					if(currentRTPSessions == null)
					{
						currentRTPSessions = new ArrayList<RTPSession> ();
						rtpSessionsByName.put(streamName, currentRTPSessions);
					}
					
					// contains is a linear scan of the list.
					if(!currentRTPSessions.contains(client))
					{
						currentRTPSessions.add(client);
					}				
				}
			}

			if(!rtpSessions.contains(client))
			{
				clientCountTotal++;
				rtpSessions.add(client);
			}

		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("",(51 * 25)) + ex.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}  
	}
	
	/**
	 * Folds the session's I/O into the aggregate and the RTP counter (type 1) before taking the
	 * lock, then drops it from the name index and the live list.
	 */
	public void removeRTPSession(RTPSession client)
	{
		client.addIOPerformance(ioPerformance);
		client.addIOPerformance2(ioPerformanceByType[1]);
		
		clientsLock.writeLock().lock(); 
		try
		{
			// The stream name is read again here, so the session is found in the index only under
			// the name its stream reports now.
			RTPStream rtspStream = client.getRTSPStream();
			if(rtspStream != null)
			{
				String streamName = rtspStream.getStreamName();
				if(streamName!= null)
				{
					List<RTPSession> currentRTPSessions = rtpSessionsByName.get(streamName);
					if(currentRTPSessions != null)
					{
						currentRTPSessions.remove(client);
						if(currentRTPSessions.size() <=0)
						{
							rtpSessionsByName.remove(streamName);
						}						
					}
				}
			}
	
			clientRemoveTime = System.currentTimeMillis();
			rtpSessions.remove(client);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("",(59 * 63)) + ex.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}
	
	/**
	 * Copy of the sessions for one protocol index; an index outside 0 to 4 gives an empty list,
	 * and the early return still releases the lock through finally.
	 */
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(int protocol)
	{
		List<IHTTPStreamerSession> cloneList = new ArrayList<IHTTPStreamerSession> ();
		
		clientsLock.readLock().lock(); 
		try
		{
			if(protocol<0 || protocol >= httpStreamerSessionsByProtocol.length)
				return cloneList;
			
			cloneList.addAll(httpStreamerSessionsByProtocol[protocol]);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("",(43 * 9)) + ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return cloneList;
	}
	
	public List<IHTTPStreamerSession> getHTTPStreamerSessions()
	{
		List<IHTTPStreamerSession> cloneList = new ArrayList<IHTTPStreamerSession> ();
		
		clientsLock.readLock().lock(); 
		try
		{
			cloneList.addAll(httpStreamerSessions);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("",(112 + 64)) + ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return cloneList;
	}

	/**
	 * Sessions for one protocol and stream name; an empty list when the index is out of range or
	 * the name has none.
	 */
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(int protocol, String streamName)
	{
		List<IHTTPStreamerSession> cloneList = new ArrayList<IHTTPStreamerSession> ();
		
		clientsLock.readLock().lock(); 
		try
		{			
			if(protocol<0 || protocol >= httpStreamerSessionsByProtocol.length)
				return cloneList;
				
			List<IHTTPStreamerSession> currentHTTPStreamerSessions = httpStreamerSessionsByProtocolAndName[protocol].get(streamName);
			if(currentHTTPStreamerSessions != null)
				cloneList.addAll(currentHTTPStreamerSessions);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.split(9 * 41, "") + ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return cloneList;
	}

	/**
	 * Gathers a stream name's sessions across all five protocols into one list.
	 */
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(String streamName)
	{
		List<IHTTPStreamerSession> cloneList = new ArrayList<IHTTPStreamerSession> ();
		
		clientsLock.readLock().lock(); 
		try
		{			
			for(int i=0;i<httpStreamerSessionsByProtocol.length;i++)
			{
				List<IHTTPStreamerSession> currentHTTPStreamerSessions = httpStreamerSessionsByProtocolAndName[i].get(streamName);
				if(currentHTTPStreamerSessions != null)
					cloneList.addAll(currentHTTPStreamerSessions);
			}
			
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("",(-15 + 81)) + ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return cloneList;
	}

	/**
	 * Counts per stream name for one protocol, empty when the index is out of range.
	 */
	public Map<String, Integer> getHTTPStreamerSessionCountsByName(int protocol)
	{
		Map<String, Integer> streams = new HashMap<String, Integer> ();
		
		clientsLock.readLock().lock(); 
		try
		{
			if(protocol<0 || protocol >= httpStreamerSessionsByProtocolAndName.length)
				return streams;
			
			for(String strName : httpStreamerSessionsByProtocolAndName[protocol].keySet())
			{
				List<IHTTPStreamerSession> playStreams = httpStreamerSessionsByProtocolAndName[protocol].get(strName);
				streams.put(strName, new Integer(playStreams.size()));
			}

		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.split(178 / 40, "") + ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return streams;
	}

	
	/**
	 * Sum of the stream name's sessions across all five protocols.
	 */
	public int getHTTPStreamerSessionCount(String streamName)
	{
		int count = 0;
		
		clientsLock.readLock().lock(); 
		try
		{			
			for(int i=0;i<httpStreamerSessionsByProtocol.length;i++)
			{
				List<IHTTPStreamerSession> currentHTTPStreamerSessions = httpStreamerSessionsByProtocolAndName[i].get(streamName);
				if(currentHTTPStreamerSessions != null)
					count += currentHTTPStreamerSessions.size();
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.split(41 * 45, "") + ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return count;
	}
	
	public int getHTTPStreamerSessionCount(int protocol, String streamName)
	{
		int count = 0;
		
		clientsLock.readLock().lock(); 
		try
		{			
			if(protocol<0 || protocol >= httpStreamerSessionsByProtocolAndName.length)
				return count;
	
			List<IHTTPStreamerSession> currentHTTPStreamerSessions = httpStreamerSessionsByProtocolAndName[protocol].get(streamName);
			if(currentHTTPStreamerSessions != null)
				count = currentHTTPStreamerSessions.size();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.split(-58 - -26, "") + ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return count;
	}

	/**
	 * Session count for one protocol; the bounds check uses the by-name array, which has the same
	 * length of five as the per-protocol lists.
	 */
	public int getHTTPStreamerSessionCount(int protocol)
	{
		int count = 0;
		
		clientsLock.readLock().lock(); 
		try
		{
			if(protocol<0 || protocol >= httpStreamerSessionsByProtocolAndName.length)
				return count;
			
			count = httpStreamerSessionsByProtocol[protocol].size();		
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.split(-34 - -26, "") + ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return count;
	}

		
	/**
	 * Size of the flat list, which also holds sessions whose protocol is outside 0 to 4.
	 */
	public int getHTTPStreamerSessionCount()
	{
		int count = 0;
		
		clientsLock.readLock().lock(); 
		try
		{
			count = httpStreamerSessions.size();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("",(39 * 55)) + ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return count;
	}
	
	/**
	 * Adds a session to the flat list and raises the total in every case; only protocols 0 to 4
	 * also enter the per-protocol list and, when the session has a stream name, that protocol's
	 * name index.
	 */
	public void addHTTPStreamerSession(IHTTPStreamerSession session)
	{			
		clientsLock.writeLock().lock();
		try
		{
			clientCountTotal++;
			httpStreamerSessions.add(session);

			int protocol = session.getSessionProtocol();
			if(protocol >= 0 && protocol<httpStreamerSessionsByProtocol.length)
			{
				httpStreamerSessionsByProtocol[protocol].add(session);
				
				String streamName = session.getStreamName();
				if(streamName != null)
				{
					List<IHTTPStreamerSession> currentHTTPSessions = httpStreamerSessionsByProtocolAndName[protocol].get(streamName);
					if(currentHTTPSessions == null)
					{
						currentHTTPSessions = new ArrayList<IHTTPStreamerSession> ();
						httpStreamerSessionsByProtocolAndName[protocol].put(streamName, currentHTTPSessions);
					}
					
					// The name index skips duplicates, but the flat and per-protocol lists do not,
					// so adding a session twice lists it twice there.
					if(!currentHTTPSessions.contains(session))
						currentHTTPSessions.add(session);
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.split(736 / 119, "") + ex.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * Folds the session's I/O into the aggregate and, for protocols 0, 1 and 2, into per-type
	 * counters 3, 2 and 4, matching updateIOPerformance(int); other protocols count only in the
	 * aggregate. Then removes it from all three collections under the write lock.
	 */
	public void removeHTTPStreamerSession(IHTTPStreamerSession session)
	{	
		session.addIOPerformance(ioPerformance);
		
		// add the session's counters to the matching per-type counter
		int protocol = session.getSessionProtocol();
		if(protocol == 0)
			session.addIOPerformance2(ioPerformanceByType[3]);
		else if(protocol == 1)
			session.addIOPerformance2(ioPerformanceByType[2]);
		else if(protocol == 2)
			session.addIOPerformance2(ioPerformanceByType[4]);
		
		clientsLock.writeLock().lock();
		try
		{		
			clientRemoveTime = System.currentTimeMillis();
			httpStreamerSessions.remove(session);
			
			// Reads the protocol again inside the lock and removes by that value; a name list left
			// empty is dropped.
			protocol = session.getSessionProtocol();
			if(protocol >= 0 && protocol<httpStreamerSessionsByProtocol.length)
			{
				httpStreamerSessionsByProtocol[protocol].remove(session);
	
				String streamName = session.getStreamName();
				if(streamName != null)
				{
					List<IHTTPStreamerSession> currentHTTPSessions = httpStreamerSessionsByProtocolAndName[protocol].get(streamName);
					if(currentHTTPSessions != null)
					{
						currentHTTPSessions.remove(session);
						if(currentHTTPSessions.size() <=0)
						{
							httpStreamerSessionsByProtocolAndName[protocol].remove(streamName);
						}						
					}
				}				
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("",(-18 - 63)) + ex.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();			
		}
	}

	/**
	 * Publishers share clientsLock with the session collections; the getter returns a copy.
	 */
	public List<Publisher> getPublishers()
	{
		List<Publisher> cloneList = new ArrayList<Publisher> ();
		
		clientsLock.readLock().lock(); 
		try
		{
			cloneList.addAll(publishers);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("",(498 / 165)) + ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return cloneList;
	}
	
	public int getPublisherCount()
	{
		int count = 0;
		
		clientsLock.readLock().lock(); 
		try
		{
			count = publishers.size();			
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.split(57 * 29, "") + ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return count;
	}
	
	public void addPublisher(Publisher publisher)
	{	
		clientsLock.writeLock().lock();
		try
		{
			publishers.add(publisher);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("",(11 - -39)) + ex.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	public void removePublisher(Publisher publisher)
	{
		clientsLock.writeLock().lock();
		try
		{
			publishers.remove(publisher);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("",(-4 - -44)) + ex.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}
	
	public WMSProperties getStreamProperties()
	{
		return streamProperties;
	}

	public WMSProperties getMediaCasterProperties()
	{
		return mediaCasterProperties;
	}
	
	public WMSProperties getMediaReaderProperties()
	{
		return mediaReaderProperties;
	}
	
	public WMSProperties getMediaWriterProperties()
	{
		return mediaWriterProperties;
	}
	
	public WMSProperties getRTPProperties()
	{
		return rtpProperties;
	}

	public WMSProperties getLiveStreamPacketizerProperties()
	{
		return liveStreamPacketizerProperties;
	}
	
	public WMSProperties getTranscoderProperties()
	{
		return transcoderProperties;
	}

	public WMSProperties getHTTPStreamerProperties()
	{
		return httpStreamerProperties;
	}

	@Override
	public WMSProperties getDvrProperties()
	{
		return dvrProperties;
	}

	
	public int getMaxStorageDirDepth()
	{
		return maxStorageDirDepth;
	}
	
	public void setMaxStorageDirDepth(int maxStorageDirDepth)
	{
		this.maxStorageDirDepth = maxStorageDirDepth;
	}

	public IMediaStreamFileMapper getStreamFileMapper()
	{
		return streamFileMapper;
	}
	
	public void setStreamFileMapper(IMediaStreamFileMapper streamFileMapper)
	{
		this.streamFileMapper = streamFileMapper;
	}
	
	public String getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	/**
	 * Stores the raw list string and rebuilds the parsed names: the string is split on a
	 * separator, each part trimmed and empty parts dropped. Names the virtual host's packetizer
	 * list does not define are logged with a warning but still kept. A null list clears the names.
	 */
	public void setLiveStreamPacketizerList(String packetizerList)
	{
		this.liveStreamPacketizerList = packetizerList;
		
		String[] names = null;
		if(packetizerList != null)
			names = packetizerList.replace("", "").replace("", "").split(Base64.insert("",(29 * 31)));
		
		IVHost vhost = getVHost();
		LiveStreamPacketizerList packetizers = null;
		// Without a virtual host or its list, names are kept without the definition check.
		if(vhost != null)
			packetizers = vhost.getLiveStreamPacketizerList();
		
		// Clear and refill happen under one monitor, so containsLiveStreamPacketizer never sees a
		// half-built list.
		synchronized(liveStreamPacketizerNames)
		{
			liveStreamPacketizerNames.clear();
			
			if(names != null)
			{
				for(int i=0;i<names.length;i++)
				{
					String name = names[i].trim();
					if(name.length()>0)
					{
						if(packetizers != null)
						{
							if(!packetizers.containsLiveStreamPacketizerDef(name))
							{
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.insert("",(784 / 152)) + getApplication().getName() + "" + getName() + Base64.insert("",(231 / 57)) + name);
							}
						}
						liveStreamPacketizerNames.add(name);
					}
				}
			}
		}
		
	}
	
	public String getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}

	/**
	 * Same parse, warn and keep steps for transcoder names, checked against the virtual host's
	 * transcoder definitions.
	 */
	public void setLiveStreamTranscoderList(String transcoderList)
	{
		this.liveStreamTranscoderList = transcoderList;

		String[] names = null;
		if(transcoderList != null)
			names = transcoderList.replace("", "").replace("", "").split(Base64.insert("",(47 * 53)));

		IVHost vhost = getVHost();
		LiveStreamTranscoderList transcoders = null;
		if(vhost != null)
			transcoders = vhost.getLiveStreamTranscoderList();

		synchronized(liveStreamTranscoderNames)
		{
			liveStreamTranscoderNames.clear();

			if(names != null)
			{
				for(int i=0;i<names.length;i++)
				{
					String name = names[i].trim();
					if(name.length()>0)
					{
						if(transcoders != null)
						{
							if(!transcoders.containsLiveStreamTranscoderDef(name))
							{
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.insert("",(45 - 31)) + getApplication().getName() + "" + getName() + Base64.insert("",(86 - 17)) + name);
							}							
						}
						liveStreamTranscoderNames.add(name);
					}					
				}				
			}
		}

	}

	
	public String getHTTPStreamerList()
	{
		return httpStreamerList;
	}

	/**
	 * Same parse, warn and keep steps for HTTP streamer names, checked against the virtual host's
	 * HTTP streamer definitions.
	 */
	public void setHTTPStreamerList(String httpStreamerList)
	{
		this.httpStreamerList = httpStreamerList;
		
		String[] names = null;
		if(httpStreamerList != null)
			names = httpStreamerList.replace("", "").replace("", "").split(FileChunk.split(63 * 55, ""));

		IVHost vhost = getVHost();
		HTTPStreamerList httpStreamers = null;
		if(vhost != null)
			httpStreamers = vhost.getHTTPStreamerList();
		
		synchronized(httpStreamerNames)
		{	
			httpStreamerNames.clear();
			
			if(names != null)
			{
				for(int i=0;i<names.length;i++)
				{
					String name = names[i].trim();
					if(name.length()>0)
					{
						if(httpStreamers != null)
						{
							if(!httpStreamers.containsHTTPStreamerDef(name))
							{
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.insert("",(-9 - 56)) + getApplication().getName() + "" + getName() + FileChunk.split(28 - 13, "") + name);
							}
						}						
						httpStreamerNames.add(name);
					}
				}
			}
		}
	}
	
	/**
	 * Exact, case-sensitive match against the trimmed names; the other contains methods work the
	 * same way on their own lists.
	 */
	public boolean containsHTTPStreamer(String name)
	{
		boolean contains = false;
		
		synchronized(httpStreamerNames)
		{
			contains = httpStreamerNames.contains(name);
		}
		
		return contains;
	}

	public boolean containsLiveStreamPacketizer(String name)
	{
		boolean contains = false;
		
		synchronized(liveStreamPacketizerNames)
		{
			contains = liveStreamPacketizerNames.contains(name);
		}
		
		return contains;
	}

	public boolean containsDvrRecorder(String name)
	{
		boolean contains = false;
		
		synchronized(dvrRecorderNames)
		{
			contains = dvrRecorderNames.contains(name);
		}
		
		return contains;
	}
	
	public boolean containsLiveStreamTranscoder(String name)
	{
		boolean contains = false;
		
		synchronized(liveStreamTranscoderNames)
		{
			contains = liveStreamTranscoderNames.contains(name);
		}
		
		return contains;
	}

	public IMediaStreamNameAliasProvider getStreamNameAliasProvider()
	{
		return streamNameAliasProvider;
	}
	
	public void setStreamNameAliasProvider(IMediaStreamNameAliasProvider streamNameAliasProvider)
	{
		this.streamNameAliasProvider = streamNameAliasProvider;
	}
	
	/**
	 * Returns the cached context for streamerName or, with addIfNotFound, creates one: it looks up
	 * the streamer definition on the virtual host, loads the definition's context class by name,
	 * instantiates it and calls init with this instance and the definition. Without addIfNotFound,
	 * or when a lookup step fails, null comes back.
	 */
	public IHTTPStreamerApplicationContext getHTTPStreamerApplicationContext(String streamerName, boolean addIfNotFound)
	{
		IHTTPStreamerApplicationContext context = null;
		
		Object obj = null;
		
		// Creation happens inside the monitor, so concurrent callers for one name create at most
		// one context.
		synchronized(httpStreamerContexts)
		{
			context = httpStreamerContexts.get(streamerName);
			// Each early return below leaves the cache unchanged, so a later call tries again.
			if(context==null && addIfNotFound)
			{	
				IVHost vhost = getVHost();
				if(vhost == null)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.split(6 - 63, ""));
					return context;
				}
				
				HTTPStreamerList	httpStreamerList = vhost.getHTTPStreamerList();
				if(httpStreamerList == null)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.insert("",(475 / 89)));
					return context;					
				}
				
				HTTPStreamerItem httpStreamerDef = httpStreamerList.getHTTPStreamerDef(streamerName);
				if(httpStreamerDef == null)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.insert("",(183 / 35)) + streamerName);
					return context;
				}
					
				
				String className = httpStreamerDef.getApplicationContextClass();
				if(className == null)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.split(239 / 41, "") + streamerName);
					return context;					
				}

				try
				{
					Class<?> applicationContextObj = Class.forName(className);
					if(applicationContextObj != null)
					{
						// The class must implement IHTTPStreamerApplicationContext and have a
						// no-argument constructor; exceptions from loading, creating or
						// initialising it are caught below and logged.
						context = (IHTTPStreamerApplicationContext)applicationContextObj.newInstance();
						context.init(this, httpStreamerDef);
					}
					else
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.split(34 - 32, "") + streamerName + FileChunk.split(89 + 21, ""));
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.split(1124 / 236, "") + streamerName + Base64.insert("",(1072 / 169)) + e.toString());
				}
				
				if(context != null)
				{
					httpStreamerContexts.put(streamerName, context);
				}
			}			
		}

		return context;
	}
	
	/**
	 * Creates the range list on first use; ranges accumulate and are never merged.
	 */
	public void addRTPIncomingDatagramPortRange(int minPort, int maxPort)
	{
		if(rtpIncomingDatagramPortRanges == null)
			rtpIncomingDatagramPortRanges = new ArrayList<DatagramPortRange> ();
		
		rtpIncomingDatagramPortRanges.add(new DatagramPortRange(minPort, maxPort));
	}

	/**
	 * Adds a range covering all ports from DatagramPortRange.createAllPorts.
	 */
	public void addRTPIncomingDatagramPortAll()
	{
		if(rtpIncomingDatagramPortRanges == null)
			rtpIncomingDatagramPortRanges = new ArrayList<DatagramPortRange> ();
		
		rtpIncomingDatagramPortRanges.add(DatagramPortRange.createAllPorts());
	}

	/**
	 * A port is valid if any added range accepts it; with no ranges added every port is rejected,
	 * and the single-range case just skips the loop.
	 */
	public boolean isRTPIncomingDatagramPortValid(int port)
	{
		if(rtpIncomingDatagramPortRanges == null)
			return false;
		
		boolean valid = false;
		
		if(rtpIncomingDatagramPortRanges.size() == 1)
		{
			DatagramPortRange portRange = rtpIncomingDatagramPortRanges.get(0);
			valid = portRange.isValid(port);
		}
		else
		{
			for(DatagramPortRange portRange : rtpIncomingDatagramPortRanges)
			{
				if(portRange.isValid(port))
				{
					valid = true;
					break;
				}			
			}
		}
		
		return valid;
	}
	
	/**
	 * Reads an XML file named by appending sFileName to the stream storage path, which may create
	 * the default storage directories first.
	 */
	public String readAppInstConfig(String sFileName)
	{
		return Server.readXMLConfig(getStreamStoragePath() + "" + sFileName);
	}

	/**
	 * Writes the XML the same way, to the same location readAppInstConfig reads from.
	 */
	public boolean writeAppInstConfig(String sFileName, String sXML)
	{
		return Server.writeXMLConfig(getStreamStoragePath() + "" + sFileName, sXML);
	}

	/**
	 * Default packetizer control decision: every live stream is packetized.
	 */
	public boolean isLiveStreamPacketize(String streamName, IMediaStream stream)
	{
		return true;
	}
	
	/**
	 * Default transcoder control decision: false only for streams whose isTranscodeResult is true.
	 */
	public boolean isLiveStreamTranscode(String streamName, IMediaStream stream)
	{
		return !stream.isTranscodeResult();
	}

	public ILiveStreamPacketizerControl getLiveStreamPacketizerControl()
	{
		return liveStreamPacketizerControl;
	}
	
	public void setLiveStreamPacketizerControl(ILiveStreamPacketizerControl liveStreamPacketizerControl)
	{
		this.liveStreamPacketizerControl = liveStreamPacketizerControl;
	}
	
	public ILiveStreamTranscoderControl getLiveStreamTranscoderControl()
	{
		return liveStreamTranscoderControl;
	}
	
	public void setLiveStreamTranscoderControl(ILiveStreamTranscoderControl liveStreamTranscoderControl)
	{
		this.liveStreamTranscoderControl = liveStreamTranscoderControl;		
	}

	/**
	 * Uses a default stream extension produced by Base64.insert.
	 */
	public boolean resetMediaCasterStream(String streamName)
	{
		return resetMediaCasterStream(streamName, Base64.insert("",(9 - 34)));
	}

	/**
	 * Force-resets the media casters behind a stream. For content type 2 the stream is parsed as a
	 * media list and each rendition of type 9 that is not audio-only becomes a media caster name,
	 * also grouped under streamName in the stream map; any other content type uses the single name
	 * streamExt followed by streamName. Names with no running caster are only logged.
	 */
	public boolean resetMediaCasterStream(String streamName, String streamExt)
	{
		// Stays true whichever branch runs; outcomes are reported only in the log.
		boolean allSucceeded = true;
		
		IApplicationInstance appInstance = (IApplicationInstance)this;
		try
		{
			List<String> mediaCasterStreams = new ArrayList<String> ();

			// The content type comes from the virtual host's media reader for the extension.
			int contentType = appInstance.getMediaReaderContentType(streamExt);
			// content type 2: the stream is described by a media list
			if(contentType == 2)
			{
				try
				{
					// A failed parse, a missing first segment or an empty rendition list is logged
					// and leaves no names, so nothing is reset.
					MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, null);
					if(mediaList == null)
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.split(37 - 53, "") + appInstance.getContextStr() + FileChunk.split(74 - 8, ""));
					}
					else
					{
						MediaListSegment segment = mediaList.getFirstSegment();
						if(segment == null)
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.insert("",(59 * 39)) + appInstance.getContextStr() + FileChunk.split(50 + 77, ""));
						}
						else
						{
							List<MediaListRendition> renditions = segment.getRenditions();
							if(renditions.size()<=0)
							{
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.split(143 / 35, "") + appInstance.getContextStr() + Base64.insert("",(788 / 113)));
							}
							else
							{
									MediaStreamMapGroup streamGroup = new MediaStreamMapGroup();
									streamGroup.setName(streamName);
									streamGroup.setMediaList(mediaList);

									for(MediaListRendition rendition : renditions)
									{
										String renditionName = rendition.getName();

										// Renditions of other types are skipped.
										if(rendition.getType() != 9)
										{
											continue;
										}
										
										if(!rendition.isWowzaAudioOnly())
										{
											// Duplicate rendition names are added once, so each
											// caster is reset once.
											if(!mediaCasterStreams.contains(renditionName))
											{
												mediaCasterStreams.add(renditionName);
												streamGroup.add(renditionName);
											}
										}
									}
									
									// This is still the instance's MediaStreamMap field; the local
									// MediaCasterStreamMap named streams is declared further down
									// and only shadows the field from there on.
									streams.addNameGroup(streamGroup);
							}
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("",(20 + 19)) + appInstance.getContextStr() + FileChunk.split(45 - -32, "") + e.toString());
				}
			}
			else
				mediaCasterStreams.add(streamExt + "" + streamName);			

			MediaCasterStreamMap streams = appInstance.getMediaCasterStreams();
			for(String mediaCasterName : mediaCasterStreams)
			{
				MediaCasterStreamItem streamItem = streams.getMediaCaster(mediaCasterName);
				if(streamItem != null)
				{
					IMediaCaster mediaCaster = streamItem.getMediaCaster();
					// forceReset is called for each caster found, and names with no caster are
					// logged at info level.
					mediaCaster.forceReset();
					
					WMSLoggerFactory.getLogger(ApplicationInstance.class).info(Base64.insert("",(397 / 100)) + appInstance.getContextStr() + Base64.insert("",(9 - 18)) + mediaCasterName);
				}
				else
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).info(FileChunk.split(8 + 80, "") + appInstance.getContextStr() + FileChunk.split(59 * 39, "") + mediaCasterName);
				}
			}	
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.split(61 * 43, "") + appInstance.getContextStr() + Base64.insert("",(56 - 30)) + e.toString());
		}
		
		return allSucceeded;
	}

	/**
	 * Splits the extension off streamName with ModuleUtils.decodeStreamExtension, using a default
	 * extension from Base64.insert, and then starts the stream with the three-argument overload.
	 */
	public boolean startMediaCasterStream(String streamName, String mediaCasterType)
	{
		String streamExt = Base64.insert("",(-70 + 97));
		String srcStreamExt = "";
		
		String[] nameParts = ModuleUtils.decodeStreamExtension(streamName, streamExt);
	
		streamName = nameParts[0];
		srcStreamExt = nameParts[1];
		
		boolean firstInstance = streamName.indexOf(FileChunk.split(29 * 7, "")) >= 0;
		
		int pos = streamName.indexOf("");
		if(!firstInstance && pos >= 0)
		{
			String postName = streamName.substring(pos+1);
			
			streamName = streamName.substring(0, pos);
		}			
		
		return startMediaCasterStream(streamName, srcStreamExt, mediaCasterType);
	}

	/**
	 * Starts media casters for a stream with the given caster type and returns true only if a
	 * caster definition for that type exists on the virtual host and every start succeeds; names
	 * are collected exactly as in resetMediaCasterStream.
	 */
	public boolean startMediaCasterStream(String streamName, String streamExt, String mediaCasterType)
	{
		boolean allSucceeded = false;
		
		IApplicationInstance appInstance = (IApplicationInstance)this;
		try
		{
			List<String> mediaCasterStreams = new ArrayList<String> ();

			int contentType = appInstance.getMediaReaderContentType(streamExt);
			// content type 2: the stream is described by a media list
			if(contentType == 2)
			{
				try
				{
					MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, null);
					if(mediaList == null)
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.split(39 * 13, "") + appInstance.getContextStr() + FileChunk.split(186 / 36, ""));
					}
					else
					{
						MediaListSegment segment = mediaList.getFirstSegment();
						if(segment == null)
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.insert("",(41 - 1)) + appInstance.getContextStr() + FileChunk.split(43 * 41, ""));
						}
						else
						{
							List<MediaListRendition> renditions = segment.getRenditions();
							if(renditions.size()<=0)
							{
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.insert("",(-44 - 49)) + appInstance.getContextStr() + FileChunk.split(51 * 35, ""));
							}
							else
							{
									MediaStreamMapGroup streamGroup = new MediaStreamMapGroup();
									streamGroup.setName(streamName);
									streamGroup.setMediaList(mediaList);

									for(MediaListRendition rendition : renditions)
									{
										if(rendition.getType() != 9)
										{
											continue;
										}
										
										if(!rendition.isWowzaAudioOnly())
										{
											String renditionName = rendition.getName();

											if(!mediaCasterStreams.contains(renditionName))
											{
												mediaCasterStreams.add(renditionName);
												streamGroup.add(renditionName);
											}
										}
									}
									
									streams.addNameGroup(streamGroup);
							}
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.split(251 / 41, "") + appInstance.getContextStr() + FileChunk.split(124 - 50, "") + e.toString());
				}
			}
			else
				mediaCasterStreams.add(streamExt + "" + streamName);
			

			MediaCasterStreamMap streams = appInstance.getMediaCasterStreams();
			
			// The virtual host must be present; its media caster list decides whether the type is
			// known.
			IVHost vhost = appInstance.getVHost();

			// make sure there is a MediaCaster definition for this MediaCaster type
			MediaCasterStreamManager manager = streams.getStreamManager();
			
			// An unknown caster type is logged and the method returns false without starting
			// anything.
			if(vhost.getMediaCasterList().getMediaCasterDef(mediaCasterType) == null)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.insert("",(29 * 63)) + appInstance.getContextStr() + FileChunk.split(33 * 15, "") + mediaCasterType);
			}
			else
			{
				allSucceeded = true;

				try
				{				
					for(String mediaCasterName : mediaCasterStreams)
					{
						// Example: with names a and b, if a starts and b does not, the warning for
						// b is logged and the result is false.
						if(manager.startStream(mediaCasterName, mediaCasterType))
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).info(FileChunk.split(36 + 45, "") + appInstance.getContextStr() + FileChunk.split(17 + 92, "") + mediaCasterName);
						}
						else
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.insert("",(7 * 59)) + appInstance.getContextStr() + FileChunk.split(47 - 6, "") + mediaCasterName);
							allSucceeded = false;
						}
					}
				}
				catch(Exception e)
				{
					// An exception stops the remaining starts; the result keeps the value it had,
					// so it stays true if no earlier start failed.
					WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(Base64.insert("",(806 / 170)) + appInstance.getContextStr() + Base64.insert("",(-12 - 9)) + e.toString());
				}
			}			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.split(103 - 19, "") + appInstance.getContextStr() + Base64.insert("",(4 - -38)) + e.toString());
		}
		
		return allSucceeded;
	}

	/**
	 * Stops one media caster by name through the stream manager; the outcome is only logged.
	 */
	public void stopMediaCasterStream(String mediaCasterName)
	{
		try
		{
			MediaCasterStreamManager manager = getMediaCasterStreams().getStreamManager();
			if(manager.stopStream(mediaCasterName))
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).info(Base64.insert("",(13 * 33)) + mediaCasterName);
			}
			else
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.insert("",(164 / 44)) + mediaCasterName);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.split(1074 / 250, "") + e.toString());
		}
	}
	
	/**
	 * Application name followed by instance name, used as the context prefix in the log messages
	 * above.
	 */
	@Override
	public String getContextStr()
	{
		return application.getName() + "" + getName();
	}

	@Override
	public List<String> getPublishStreamNames()
	{
		List<String> publishStreams = null;
		
		publishStreams = streams.getPublishStreamNames();
		
		return publishStreams;
	}

	@Override
	public int getRTPIdleFrequency()
	{
		return rtpIdleFrequency;
	}

	public void setRTPIdleFrequency(int value)
	{
		rtpIdleFrequency = value;
	}
	
	public IMediaCasterValidateMediaCaster getMediaCasterValidator()
	{
		return mediaCasterValidator;
	}
	
	public void setMediaCasterValidator(IMediaCasterValidateMediaCaster mediaCasterValidator)
	{
		this.mediaCasterValidator = mediaCasterValidator;
	}
	
	/**
	 * Stamps the current time under the write lock; getLastTouchTime reads it under the read lock
	 * and returns -1 until the first touch.
	 */
	@Override
	public void touch()
	{
		clientsLock.writeLock().lock();
		try
		{
			lastTouchTime = System.currentTimeMillis();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("",(113 - 68)) + ex.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}
	
	@Override
	public long getLastTouchTime()
	{
		long lastTouch = 0;
		
		clientsLock.readLock().lock();
		try
		{
			lastTouch = lastTouchTime;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.split(724 / 221, "") + ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return lastTouch;
	}
	
	public int getApplicationInstanceTouchTimeout()
	{
		return applicationInstanceTouchTimeout;		
	}
	
	public void setApplicationInstanceTouchTimeout(int value)
	{
		applicationInstanceTouchTimeout = value;
	}
	
	public int getRTSPSessionTimeout()
	{
		return rtspSessionTimeout;
	}
	
	public void setRTSPSessionTimeout(int value)
	{
		rtspSessionTimeout = value;
	}

	public int getRTSPMaximumPendingWriteBytes()
	{
		return rtspMaximumPendingWriteBytes;
	}
	
	public void setRTSPMaximumPendingWriteBytes(int value)
	{
		rtspMaximumPendingWriteBytes = value;
	}
	
	@Override
	public String getRTSPBindIpAddress()
	{
		return rtspBindIpAddress;
	}
	
	@Override
	public void setRTSPBindIpAddress(String ipAddr)
	{
		rtspBindIpAddress = ipAddr;
	}
	
	@Override
	public String getRTSPConnectionIpAddress()
	{
		return rtspConnectionIpAddress;
	}

	@Override
	public void setRTSPConnectionIpAddress(String ipAddr)
	{
		rtspConnectionIpAddress = ipAddr;
	}

	@Override
	public String getRTSPConnectionAddressType()
	{
		return rtspConnectionAddressType;
	}

	@Override
	public void setRTSPConnectionAddressType(String addrType)
	{
		rtspConnectionAddressType = addrType;
	}

	@Override
	public String getRTSPOriginIpAddress()
	{
		return rtspOriginIpAddress;
	}

	@Override
	public void setRTSPOriginIpAddress(String ipAddr)
	{
		rtspOriginIpAddress = ipAddr;
	}

	@Override
	public String getRTSPOriginAddressType()
	{
		return rtspOriginAddressType;
	}

	@Override
	public void setRTSPOriginAddressType(String addrType)
	{
		rtspOriginAddressType = addrType;
	}
	
	public String resolvePlayAlias(IApplicationInstance appInstance, String name)
	{
		return MediaCasterUtils.handlePlayAliasFile(appInstance, name);
	}
	
	public String resolveStreamAlias(IApplicationInstance appInstance, String name)
	{
		return MediaCasterUtils.handleStreamAliasFile(appInstance, name);
	}
			
	/**
	 * Every alias lookup goes through streamNameAliasProvider; the overloads taking a client, HTTP
	 * session, RTP session, packetizer or media caster pass that context only when the provider
	 * implements IMediaStreamNameAliasProvider2 and otherwise fall back to the plain two-argument
	 * call.
	 */
	@Override
	public String internalResolvePlayAlias(String name)
	{
		return streamNameAliasProvider.resolvePlayAlias(this, name);
	}

	@Override
	public String internalResolvePlayAlias(String name, IClient client)
	{
		String aliasName = null;
		
		if(streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			aliasName = ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolvePlayAlias(this, name, client);
		else
			aliasName = streamNameAliasProvider.resolvePlayAlias(this, name);
		
		return aliasName;
	}

	public String internalResolvePlayAlias(String name, IHTTPStreamerSession session)
	{
		String aliasName = null;
		
		if(streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			aliasName = ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolvePlayAlias(this, name, session);
		else
			aliasName = streamNameAliasProvider.resolvePlayAlias(this, name);
		
		return aliasName;
	}
	
	public String internalResolvePlayAlias(String name, RTPSession session)
	{
		String aliasName = null;
		
		if(streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			aliasName = ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolvePlayAlias(this, name, session);
		else
			aliasName = streamNameAliasProvider.resolvePlayAlias(this, name);
		
		return aliasName;
	}
	
	public String internalResolvePlayAlias(String name, ILiveStreamPacketizer packetizer)
	{
		String aliasName = null;
		
		if(streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			aliasName = ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolvePlayAlias(this, name, packetizer);
		else
			aliasName = streamNameAliasProvider.resolvePlayAlias(this, name);
		
		return aliasName;		
	}
	
	@Override
	public String internalResolveStreamAlias(String name)
	{
		return streamNameAliasProvider.resolveStreamAlias(this, name);
	}

	public String internalResolveStreamAlias(String name, IMediaCaster mediaCaster)
	{
		String aliasName = null;
		
		if(streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			aliasName = ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolveStreamAlias(this, name, mediaCaster);
		else
			aliasName = streamNameAliasProvider.resolveStreamAlias(this, name);
		
		return aliasName;
	}

	public boolean isValidateFMLEConnections()
	{
		return validateFMLEConnections;
	}
	
	public void setValidateFMLEConnections(boolean validateFMLEConnections)
	{
		this.validateFMLEConnections = validateFMLEConnections;
	}
	
	public LiveStreamTranscoderApplicationContext getTranscoderApplicationContext() 
	{ 
		return transcoderApplicationContext; 
	}
	
	public DvrApplicationContext getDvrApplicationContext() {
		return dvrApplicationContext;
	}
	
	/**
	 * Default DVR control decision: every stream is recorded.
	 */
	public boolean shouldDvrRecord(String streamName, IMediaStream stream)
	{
		return true;
	}

	@Override
	public ILiveStreamDvrRecorderControl getLiveStreamDvrRecorderControl()
	{
		return liveStreamDvrRecorderControl;
	}

	@Override
	public void setLiveStreamDvrRecorderControl(ILiveStreamDvrRecorderControl liveStreamDvrRecorderControl)
	{
		this.liveStreamDvrRecorderControl = liveStreamDvrRecorderControl;
	}

	
	@Override
	public String getDvrRecorderList()
	{
		return dvrRecorderList;
	}

	/**
	 * Same parse, warn and keep steps as the packetizer list, for DVR recorder names checked
	 * against the virtual host's DVR recorder definitions.
	 */
	@Override
	public void setDvrRecorderList(String dvrRecorderList)
	{
		this.dvrRecorderList = dvrRecorderList;
		
		String[] names = null;
		if(dvrRecorderList != null)
			names = dvrRecorderList.replace("", "").replace("", "").split(FileChunk.split(-45 - -42, ""));
		
		IVHost vhost = getVHost();
		DvrRecorderList dvrRecorders = null;
		if(vhost != null)
			dvrRecorders = vhost.getDvrRecorderList();
		
		synchronized(dvrRecorderNames)
		{
			dvrRecorderNames.clear();
			
			if(names != null)
			{
				for(int i=0;i<names.length;i++)
				{
					String name = names[i].trim();
					if(name.length()>0)
					{
						if(dvrRecorders != null)
						{
							if(!dvrRecorders.containsDvrRecorderDef(name))
							{								
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.split(21 * 49, "") + getApplication().getName() + "" + getName() + Base64.insert("",3 * 23) + name);
							}
						}
						dvrRecorderNames.add(name);						
					}
				}
			}
		}
	}

	@Override
	public void addDvrRecorderListener(ILiveStreamDvrRecorderActionNotify recorderNotify)
	{
		synchronized (dvrRecorderListeners)
		{
			dvrRecorderListeners.add(recorderNotify);
		}
	}

	@Override
	public void removeDvrRecorderListener(ILiveStreamDvrRecorderActionNotify recorderNotify)
	{
		synchronized (dvrRecorderListeners)
		{
			dvrRecorderListeners.remove(recorderNotify);
		}
	}

	/**
	 * DVR recorder notifications go only to DVR recorder listeners; DVR stream managers are
	 * announced separately through the packetizer notify methods.
	 */
	@Override
	public void notifyLiveStreamDvrRecorderCreate(ILiveStreamDvrRecorder recorder, String streamName)
	{
		Object obj = null;
		ArrayList<ILiveStreamDvrRecorderActionNotify> currentListeners = null;

		synchronized (dvrRecorderListeners)
		{
			currentListeners = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderListeners);
		}

		for (ILiveStreamDvrRecorderActionNotify ln : currentListeners)
		{
			ln.onLiveStreamDvrRecorderCreate(recorder, streamName);
		}
	}

	@Override
	public void notifyLiveStreamDvrRecorderDestroy(ILiveStreamDvrRecorder recorder)
	{
		Object obj = null;
		ArrayList<ILiveStreamDvrRecorderActionNotify> currentListeners = null;

		synchronized (dvrRecorderListeners)
		{
			currentListeners = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderListeners);
		}

		for (ILiveStreamDvrRecorderActionNotify ln : currentListeners)
		{
			ln.onLiveStreamDvrRecorderDestroy(recorder);
		}
	}

	@Override
	public void notifyLiveStreamDvrRecorderInit(ILiveStreamDvrRecorder recorder, String streamName)
	{
		Object obj = null;
		ArrayList<ILiveStreamDvrRecorderActionNotify> currentListeners = null;
 
		synchronized (dvrRecorderListeners)
		{
			currentListeners = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderListeners);
		}

		for (ILiveStreamDvrRecorderActionNotify ln : currentListeners)
		{
			ln.onLiveStreamDvrRecorderInit(recorder, streamName);
		}
	}

	@Override
	public void addDvrStreamManagerListener(IDvrStreamManagerActionNotify streamManagerNotify)
	{
		synchronized (dvrStreamManagerListeners)
		{
			dvrStreamManagerListeners.add(streamManagerNotify);
		}		
	}

	@Override
	public void removeDvrStreamManagerListener(IDvrStreamManagerActionNotify streamManagerNotify)
	{
		synchronized (dvrStreamManagerListeners)
		{
			dvrStreamManagerListeners.remove(streamManagerNotify);
		}
	}

	/**
	 * Called directly or from the packetizer notify methods when the packetizer is an
	 * IDvrStreamManager.
	 */
	@Override
	public void notifyDvrStreamManagerCreate(IDvrStreamManager dvrStreamManager)
	{
		Object obj = null;
		ArrayList<IDvrStreamManagerActionNotify> currentListeners = null;
 
		synchronized (dvrStreamManagerListeners)
		{
			currentListeners = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerListeners);
		}

		for (IDvrStreamManagerActionNotify ln : currentListeners)
		{
			ln.onDvrStreamManagerCreate(dvrStreamManager);
		}
	}
	
	@Override
	public void notifyDvrStreamManagerInit(IDvrStreamManager dvrStreamManager)
	{
		Object obj = null;
		ArrayList<IDvrStreamManagerActionNotify> currentListeners = null;
 
		synchronized (dvrStreamManagerListeners)
		{
			currentListeners = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerListeners);
		}

		for (IDvrStreamManagerActionNotify ln : currentListeners)
		{
			ln.onDvrStreamManagerInit(dvrStreamManager);
		}		
	}

	@Override
	public void notifyDvrStreamManagerDestroy(IDvrStreamManager dvrStreamManager)
	{
		Object obj = null;
		ArrayList<IDvrStreamManagerActionNotify> currentListeners = null;
 
		synchronized (dvrStreamManagerListeners)
		{
			currentListeners = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerListeners);
		}

		for (IDvrStreamManagerActionNotify ln : currentListeners)
		{
			ln.onDvrStreamManagerDestroy(dvrStreamManager);
		}		
	}
	
	/**
	 * Asks the virtual host, so it needs one.
	 */
	public int getMediaReaderContentType(String streamExt)
	{
		IVHost vhost = application.getVHost();
		
		return vhost.getMediaReaderContentType(streamExt);
	}

	/**
	 * Types 0 to 19 return the counter created with that index; 20 and above return null.
	 */
	public LicenseCounter getLicenseCounter(int type)
	{	
		if(type < licenseCounters.length)
			return licenseCounters[type];
		return null;
	}

	@Override
	public IMediaListProvider getMediaListProvider()
	{
		return mediaListProvider;
	}

	@Override
	public void setMediaListProvider(IMediaListProvider mediaListProvider)
	{
		this.mediaListProvider = mediaListProvider;
	}

	/**
	 * The default is 512*1024, that is 524288 bytes.
	 */
	@Override
	public int getMaximumPendingReadBytes()
	{
		return maximumPendingReadBytes;
	}
	
	@Override
	public void setMaximumPendingReadBytes(int maximumPendingReadBytes)
	{
		this.maximumPendingReadBytes = maximumPendingReadBytes;
	}

	@Override
	public int getMediacasterRTPRTSPRTPTransportMode()
	{
		return mediacasterRTPRTSPRTPTransportMode;
	}
	
	public void setMediacasterRTPRTSPRTPTransportMode(int mediacasterRTPRTSPRTPTransportMode)
	{
		this.mediacasterRTPRTSPRTPTransportMode = mediacasterRTPRTSPRTPTransportMode;
	}
}
