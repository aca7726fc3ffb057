/*
 * Manages the DVR stream stores behind one live packetizer. It keeps versioned stores in a map
 * keyed by the version parsed from each stream name, and tracks which store is recording and which
 * is the default for playback. Incoming chunks and metadata go to the recording store, and
 * recording starts on demand when data first arrives. init merges property sets, resolves the
 * storage directory, store definition and recorder role, then sets up encryption and checks
 * storage, so it must run before the recording and storage methods. Repeater updates append
 * sequence-numbered holders under lock for later replay, and store and recording events go to
 * listener lists through copies.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.impl.DvrEncryptionInfoDelegateFactory;
import com.lanteza.wms.dvr.impl.DvrRepeaterStreamStore;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.dvr.io.manifest.DvrManifestReader;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Extends the live packetizer base so the manager follows the same stream lifecycle and timeout
 * checks. Packets passed to it are ignored, and stores receive data only through storeChunks and
 * storeOnMetadata.
 */
public abstract class DvrStreamManagerBase extends LiveStreamPacketizerBase
		implements IDvrStreamManager
{
    private static final Class<DvrStreamManagerBase> loggerClass = DvrStreamManagerBase.class;

	/**
	 * Assigned from properties at the end of initProperties, so the debug logging earlier in init
	 * still sees the initial false value.
	 */
	protected boolean debugMethods = false;
	protected static final boolean debugRepeater = false;
	/**
	 * Static, so enabling either flag affects every manager instance; the flags only gate logging
	 * inside the notify methods.
	 */
	protected static boolean debugStoreNotifications = false;
	protected static boolean debugRecordingNotifications = false;

	/*
	 * DvrStreamManagerBase
	 */
	protected IDvrStreamStore recordingStore = null;
	/**
	 * The default store for playback and for seeding repeaters. startRecording points both this
	 * and recordingStore at the new store, but stopRecording clears only recordingStore, so a
	 * finished recording stays the default.
	 */
	protected IDvrStreamStore streamingStore = null;

	/**
	 * Keyed by the version parsed from each store's stream name. TreeMap ordering lets lastKey
	 * give the highest version, which createNextStreamName uses to pick the next one. Writes
	 * synchronize on the map itself.
	 */
	protected TreeMap<Integer, IDvrStreamStore> streams = new TreeMap<Integer, IDvrStreamStore>();

	/**
	 * Each list is guarded by its own monitor. The notify methods iterate over copies, so a
	 * listener may add or remove listeners during a callback without breaking the iteration.
	 */
	protected List<IDvrStoreListener> dvrStoreListeners = new ArrayList<IDvrStoreListener>();
	protected List<IDvrRecordingListener> dvrRecordingListeners = new ArrayList<IDvrRecordingListener>();

	/**
	 * Set in init by expanding the variables from buildExpansionVariables inside the application
	 * context's storage directory.
	 */
	protected String dvrStorageDirectory = "";
	protected String archiveStrategy = "";
	/**
	 * Window length in seconds taken from the application context; within this class it is only
	 * exposed through getDvrStorageWindowSeconds.
	 */
	protected int dvrWindowSeconds = 0;
	/**
	 * initProperties enforces a floor of 3 and raises lower configured values to 3 with a warning.
	 */
	protected int dvrMinimumAvailableChunks = 3;

	/**
	 * initProperties reassigns every one of these component class names from properties, with an
	 * empty default, so these initial values only hold until then.
	 */
	protected String chunkReaderClass = FileChunk.split(47 * 51, "");
	protected String chunkWriterClass = Base64.insert("", 53 - -62);
	protected String dvrFileSystemClass = FileChunk.split(-56 - -14, "");
	protected String manifestPersisterClass = FileChunk.split(962 / 170, "");
	protected String manifestWriterClass = Base64.insert("", 256 / 60);
	protected String manifestReaderClass = Base64.insert("", 3 - -27);
	protected String chunkMemoryCacheClass = FileChunk.split(101 - 70, "");
	protected String dvrRecordingsLoaderClass = Base64.insert("", 42 + 72);
	
	/**
	 * Decides which existing store a new recording reuses and which older stores are deleted when
	 * recording starts. It can be replaced through setStreamVersionHandler.
	 */
	protected IDvrStreamVersionHandler streamVersionHandler = new DefaultDvrStreamVersionHandler(); 

	protected int nextVersion = 0;

	/**
	 * Guards store resets, the repeater holder list and repeaterSequence. It is separate from the
	 * monitor on this, which guards recording state changes and store creation.
	 */
	protected Object lock = new Object();

	/**
	 * Incremented just before each holder is created, so the first holder gets sequence 1 and each
	 * later holder gets one more than the previous.
	 */
	private long repeaterSequence = 0;
	/**
	 * Holders are only appended here, in sequence order, under lock. getRepeaterItemsDvr relies on
	 * these consecutive sequences to turn a sequence into a list index.
	 */
	private List<DvrRepeaterHolder> repeaterHolders = new ArrayList<DvrRepeaterHolder>();

	/**
	 * True when the application instance names any non-empty recorder list. Every recording
	 * operation checks it first.
	 */
	protected boolean isRecorder;

	protected DvrStoreItem dvrStoreItem;
	protected LiveStreamPacketizerItem packItem;

	protected String storeItemName;

	/**
	 * True only when a store definition was found and its file system exists or, on a recorder,
	 * could be created. loadArchivedStore refuses to load anything without it.
	 */
	protected boolean hasStorage;

	public DvrStreamManagerBase()
	{
		// These timeouts drive checkTimeout. A stream with no update yet is removed 60000 ms after
		// the first check, and a stream that has updated is removed 300000 ms after its last
		// update.
		super();
		streamTimeout = 1000 * 60 * 5; // 5 minutes 
		streamStartupTimeout = 1000 * 60 * 1; // 1 minute
	}

	/**
	 * Order matters. DVR properties are merged before super.init, and the storage directory and
	 * store definition are resolved before initProperties merges their properties. initEncryption
	 * and initStorage run last because they read the settings that initProperties produced.
	 */
	@Override
	public void init(String streamNameBase, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem packItem)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.insert("", 28 - 18), Base64.insert("", -58 - -53), getContextStr(), streamNameBase, packetizerName, appInstance, packItem));

		// Merged here so the base init sees the DVR properties. initProperties merges them again
		// last, so they take precedence over packetizer and store properties.
		properties.putAll(appInstance.getDvrProperties());

		super.init(streamNameBase, packetizerName, appInstance, packItem);

		IVHost vhost = appInstance.getVHost();

		DvrApplicationContext dvrAppContext = appInstance.getDvrApplicationContext();

		Map<String, String> env = buildExpansionVariables();

		// The storage directory may reference the vhost name, vhost home path, application name
		// and instance name; they are expanded through SystemUtils before the path is stored.
		String destDir = SystemUtils.expandEnvironmentVariables(dvrAppContext.getStorageDir(), env);
		this.dvrStorageDirectory = destDir;
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.insert("", 4 + 103), FileChunk.split(96 + 81, ""), getContextStr(), destDir));

		this.storeItemName = dvrAppContext.getStoreName();
		DvrStoreList storeList = vhost.getDvrStoreList();

		if (this.storeItemName != null)
		{
			this.dvrStoreItem = storeList.getDvrStoreDef(this.storeItemName);
			// A store that is named but not defined only logs a warning and leaves dvrStoreItem
			// null, so initStorage later reports no storage.
			if (this.dvrStoreItem == null)
			{
				WMSLoggerFactory.getLogger(null).warn(Base64.insert("", 127 - 21) + this.storeItemName);
			}
		}

		String recorderName = appInstance.getDvrRecorderList();
		// Any non-empty recorder list makes this manager a recorder, which enables recording and
		// allows initStorage to create a missing file system.
		this.isRecorder = !StringUtils.isEmpty(recorderName);

		this.archiveStrategy = dvrAppContext.getArchiveStrategy();
		this.dvrWindowSeconds = dvrAppContext.getWindowDuration();
		
		// Looked up by packetizer name on the vhost. The result may be null, in which case
		// initProperties skips its properties.
		this.packItem = vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDef(packetizerName);

		initProperties();

		initEncryption();
		
		initStorage();
	}

	/**
	 * Without a store definition there is no storage. Recorders create the file system when it is
	 * missing, while non-recorders only check that it exists; either failure logs a warning and
	 * leaves hasStorage false. The outcome is always logged at the end.
	 */
	protected void initStorage()
	{
		this.hasStorage = false;

		if (this.dvrStoreItem == null)
		{
			this.hasStorage = false;
		}
		else
		{
			String contextStr = appInstance.getContextStr();
			// The file system is built from the configured file-system class and the storage
			// directory, with the application's context string as the path inside it.
			IDvrFileSystem fileSystem = DvrFileSystemFactory.createInstance(this.appInstance, this.dvrFileSystemClass, this.dvrStorageDirectory, contextStr);
			// Recorders are the only managers allowed to create the file system; for everyone else
			// a missing file system simply means no storage.
			if (this.isRecorder)
			{
				if (fileSystem.doesFileSystemExist())
				{
					this.hasStorage = true;
				}
				else
				{
					this.hasStorage = fileSystem.createFileSystem();
					if (!this.hasStorage)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.insert("", 25 * 51), Base64.insert("", 97 + 56), getContextStr(), fileSystem.getBasePath()));
					}
				}
			}
			else
			{
				this.hasStorage = fileSystem.doesFileSystemExist();
				if (!this.hasStorage)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.split(31 * 23, ""), Base64.insert("", 671 / 160), getContextStr(), fileSystem.getBasePath()));
				}
			}
		}

		WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.insert("", 51 * 19), FileChunk.split(-7 - 48, ""), getContextStr(), this.storeItemName, this.isRecorder, this.hasStorage));
	}

	/**
	 * Each later putAll overwrites earlier keys, so precedence from lowest to highest is
	 * packetizer properties, then store definition properties, then application DVR properties.
	 */
	protected void initProperties()
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
		
		if (this.packItem != null)
		{
			properties.putAll(this.packItem.getProperties());
		}

		if (this.dvrStoreItem != null)
		{
			properties.putAll(this.dvrStoreItem.getProperties());
		}

		properties.putAll(appInstance.getDvrProperties());
		
		logger.info(Base64.insert("", 87 + 126) + properties);
		
		// Example: a configured value of 2 is raised to 3 with a warning, while 5 is kept. A
		// missing property yields 3.
		dvrMinimumAvailableChunks = properties.getPropertyInt(FileChunk.split(830 / 139, ""), 3);
		if (dvrMinimumAvailableChunks < 3) // minimum of 3
		{
			logger.warn(String.format(Base64.insert("", 386 / 113), FileChunk.split(303 / 95, ""), dvrMinimumAvailableChunks, 3));
			dvrMinimumAvailableChunks = 3;
		}

		// encryption
		String encryptionDelegateClass = properties.getPropertyStr(Base64.insert("", 17 * 37), "");
		// The encryption delegate is replaced only when a class name is configured; otherwise the
		// default DvrBaseEncryptionInfoDelegate created with the field stays.
		if (!StringUtils.isEmpty(encryptionDelegateClass))
		{
			encryptionDelegate = DvrEncryptionInfoDelegateFactory.createInstance(encryptionDelegateClass);
		}

		// The current field value serves as the default, so a missing property keeps what was
		// already set. On a first init that is null for the secret and base URL and false for
		// API-based mode.
		dvrEncryptionRepeaterSharedSecret = properties.getPropertyStr(FileChunk.split(53 * 57, ""), dvrEncryptionRepeaterSharedSecret);		

		cupertinoEncryptionBaseURL = properties.getPropertyStr(Base64.insert("", -53 - 38), cupertinoEncryptionBaseURL);			
		cupertinoEncryptionAPIBased = properties.getPropertyBoolean(FileChunk.split(52 + 35, ""), cupertinoEncryptionAPIBased);


		// custom components
		chunkReaderClass = properties.getPropertyStr(Base64.insert("", 42 - -64), "");
		chunkWriterClass = properties.getPropertyStr(Base64.insert("", 23 * 61), "");
		dvrFileSystemClass = properties.getPropertyStr(FileChunk.split(-12 + 18, ""), "");
		manifestPersisterClass = properties.getPropertyStr(FileChunk.split(103 + 72, ""), "");
		manifestWriterClass = properties.getPropertyStr(FileChunk.split(356 / 75, ""), "");
		manifestReaderClass = properties.getPropertyStr(FileChunk.split(429 / 63, ""), "");
		chunkMemoryCacheClass = properties.getPropertyStr(Base64.insert("", -63 - -32), "");
		dvrRecordingsLoaderClass = properties.getPropertyStr(FileChunk.split(509 / 146, ""), "");
		
		// Read last, so any debug logging earlier in init used the previous value of this flag.
		debugMethods = properties.getPropertyBoolean(FileChunk.split(1232 / 251, ""), false);
	}

	/*
	 * Variables used to expand the storage directory path
	 */
	private final Map<String, String> buildExpansionVariables()
	{
		// Maps four variable names to the vhost name, the vhost home path, the application name
		// and the instance name, for the path expansion in init.
		IVHost vhost = this.appInstance.getVHost();
		Map<String, String> env = new HashMap<String, String>();
		env.put(FileChunk.split(218 / 38, ""), vhost.getName());
		env.put(FileChunk.split(26 + 21, ""), vhost.getHomePath());
		env.put(FileChunk.split(1126 / 229, ""), this.appInstance.getApplication().getName());
		env.put(Base64.insert("", 384 / 71), this.appInstance.getName());
		return env;
	}

	public String getStreamBaseName()
	{
		return this.streamName;
	}
	
	public String getPacketizerName()
	{
		return this.packetizerName;
	}

	public IDvrStreamStore getRecordingStreamStore()
	{
		return this.recordingStore;
	}

	/**
	 * Only recorders may hold a recording store. On other managers the call is ignored with a
	 * warning, and that includes a null argument.
	 */
	public void setRecordingStreamStore(IDvrStreamStore recordingStore)
	{
		if (this.isRecorder)
		{
			this.recordingStore = recordingStore;
		}
		else
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.split(-61 - -5, ""), FileChunk.split(35 * 51, ""), getContextStr()));
		}
	}

	/**
	 * Accepts null; removeStreamStore uses this to clear the default when that store is removed.
	 */
	public void setDefaultStreamingStore(IDvrStreamStore streamingStore)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.insert("", 26 + 85), FileChunk.split(383 / 57, ""), getContextStr(), streamingStore));

		this.streamingStore = streamingStore;
	}

	public IDvrStreamStore getDefaultStreamingStore()
	{
		if (debugMethods)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.insert("", 37 * 35), Base64.insert("", 19 + 44), getContextStr(), this.streamingStore));
		}
		return this.streamingStore;
	}

	/**
	 * Registers a store under the version parsed from its stream name. Negative versions and
	 * versions already present are rejected with a warning, so an existing entry is never
	 * replaced. createStreamStore does not learn of a rejection, and still inits the store and
	 * notifies listeners about it.
	 */
	protected void addStreamStore(IDvrStreamStore store)
	{
		if (store == null)
			return;

		String instanceName = store.getStreamName();
		int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(instanceName);

		if (version < 0)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.split(-3 - -18, ""), FileChunk.split(17 - 10, ""), getContextStr(), version, instanceName));
			return;
		}

		if (this.streams.containsKey(version))
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.split(51 - 34, ""), FileChunk.split(-33 - -59, ""), getContextStr(), instanceName));
			return;
		}

		synchronized (this.streams)
		{
			this.streams.put(version, store);
		}
	}

	/**
	 * Unregisters the store by its parsed version. It also clears the recording and default
	 * streaming references when they hold a store with the same stream name, so neither keeps
	 * pointing at a removed store. An unknown version only logs a warning.
	 */
	protected void removeStreamStore(IDvrStreamStore store)
	{
		WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.split(839 / 133, ""), FileChunk.split(-3 - -42, ""), getContextStr(), store));

		if (store == null)
			return;

		String instanceName = store.getStreamName();

		int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(instanceName);

		if (this.streams.containsKey(version))
		{
			synchronized (this.streams)
			{
				this.streams.remove(version);
			}
		}
		else
		{
			// ignore
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.split(29 * 59, ""), Base64.insert("", 49 * 43), getContextStr(), instanceName));
		}

		// The match is made by stream name, not by identity, so a different object carrying the
		// same name is also cleared.
		IDvrStreamStore rs = getRecordingStreamStore();
		if (rs != null)
		{
			if (instanceName.equals(this.getRecordingStreamStore().getStreamName()))
			{
				setRecordingStreamStore(null);
			}
		}

		IDvrStreamStore ss = getDefaultStreamingStore();

		if (ss != null)
		{
			if (instanceName.equals(this.getDefaultStreamingStore().getStreamName()))
			{
				setDefaultStreamingStore(null);
			}
		}
	}

	/**
	 * Returns a snapshot in ascending version order. Callers such as startRecording and shutdown
	 * can modify it, or trigger removals from the map, while iterating.
	 */
	public List<IDvrStreamStore> getStreamStores()
	{
		synchronized (this.streams)
		{
			return new ArrayList<IDvrStreamStore>(this.streams.values());
		}

	}

	/**
	 * Gives the store with the largest version key, or null when no store is registered.
	 */
	public IDvrStreamStore getHighestVersionedStore()
	{
		if (this.streams == null || this.streams.isEmpty())
			return null;

		return this.streams.get(this.streams.lastKey());
	}

	/**
	 * Returns -1 when the map is empty, so createNextStreamName then produces version 0.
	 */
	public int getHighestVersion()
	{
		if (this.streams == null || this.streams.isEmpty())
			return -1;

		return this.streams.lastKey();
	}

	/**
	 * The lookup uses only the version parsed from the given name, so any name carrying that
	 * version finds the same store. Every call counts as activity through touch; a null name
	 * returns null without touching.
	 */
	public IDvrStreamStore getStreamStore(String name)
	{
		if (name == null)
		{
			return null;
		}

		touch();

		IDvrStreamStore store = null;
		if (this.streams != null)
		{
			int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(name);

			store = this.streams.get(version);

		}

		return store;
	}

	/**
	 * Reuses the current recording store, else one chosen by the version handler, else a newly
	 * created store named with the next version. Once that store starts, it becomes both the
	 * recording and default streaming store, takes the manager's encryption state, and the version
	 * handler may delete other stores. Returns null when not a recorder, already recording,
	 * creation fails or the store refuses to start. Listeners are notified after the monitor is
	 * released.
	 */
	public IDvrStreamStore startRecording()
	{
		if (debugMethods)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.insert("", -45 - 20), Base64.insert("", 478 / 120), getContextStr(), this));
		}

		if (!this.isRecorder)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.split(62 - 15, ""), Base64.insert("", 37 * 5), getContextStr()));
			return null;
		}

		if (isRecording())
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.split(27 - -35, ""), FileChunk.split(273 / 43, ""), getContextStr()));
			return null;
		}

		IDvrStreamStore streamStore = null;

		synchronized (this)
		{
			streamStore = getRecordingStreamStore();

			if (streamStore == null)
			{
				// The version handler gets a chance to pick an existing store for the stream name
				// before a new version is created.
				streamStore = getStreamVersionHandler().determineExistingStoreForRecording(this, this.streamName);
			}

			if (streamStore == null)
			{
				// Example: with versions 0 and 1 registered, the new name carries version 2; with
				// no stores registered, it carries version 0.
				String newName = createNextStreamName();

				// create a stream store
				streamStore = createStreamStore(newName);

				if (streamStore == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.split(49 * 53, ""), FileChunk.split(965 / 166, ""), getContextStr(), newName));
					return null;
				}
			}

			if (!streamStore.startRecording())
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.split(29 * 5, ""), FileChunk.split(51 + 50, ""), getContextStr(), streamStore.getStreamName()));
				return null;
			}

			setRecordingStreamStore(streamStore);
			setDefaultStreamingStore(streamStore);
			
			streamStore.setHasEncryption(hasEncryption());
			
			// The new store is removed from the snapshot first, so the handler is never asked
			// about the store that has just started recording.
			if (this.streamVersionHandler != null)
			{
				List<IDvrStreamStore> otherStores = getStreamStores();
				otherStores.remove(streamStore);
				removeStoresOnRecord(otherStores);
			}
		}

		// notify clients
		notifyRecordingStarted(streamStore);

		return streamStore;
	}

	/*
	 * process the list of prior stream stores and delete those the version handler marks for deletion
	 * when recording begins
	 */
	protected void removeStoresOnRecord(List<IDvrStreamStore> otherStores)
	{
		// Each store the handler marks goes through deleteArchivedStore, which unregisters it and
		// queues its folder for background deletion.
		if (this.streamVersionHandler == null)
		{
			return;
		}

		for (IDvrStreamStore s : otherStores)
		{
			String name = s.getStreamName();

			if (this.streamVersionHandler.shouldDeleteArchivedStream(this ,s))
			{
				deleteArchivedStore(name);
			}

		}
	}

	/**
	 * Builds the name of the next stream version from the stream name and the highest version + 1
	 */
	private final String createNextStreamName()
	{
		// Called inside startRecording's synchronized block, so two recordings started through
		// that path cannot compute the same next version at the same time.
		int incomingVersion = getHighestVersion();

		String newName = String.format(Base64.insert("", 32 - -55), this.streamName, (incomingVersion + 1));
		return newName;
	}

	/**
	 * Returns null silently when no recording store is assigned, null with a warning when that
	 * store is not recording, and null when the store fails to stop. On success only the recording
	 * reference is cleared. The store stays registered and remains the default streaming store,
	 * and listeners hear of the stop after the monitor is released.
	 */
	public IDvrStreamStore stopRecording()
	{
		if (debugMethods)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.split(1008 / 225, ""), FileChunk.split(-28 - -46, ""), getContextStr(), this));
		}

		if (!this.isRecorder)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.insert("", 171 / 35), FileChunk.split(787 / 123, ""), getContextStr()));
			return null;
		}

		IDvrStreamStore streamStore = null;

		synchronized (this)
		{
			streamStore = getRecordingStreamStore();
			if (streamStore == null)
			{
				// not recording
				return null;
			}

			if (!isRecording())
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.insert("", 764 / 147), Base64.insert("", 49 - 60), getContextStr()));
				return null;
			}

			// stop recording
			if (!streamStore.stopRecording())
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.split(66 + 116, ""), Base64.insert("", -3 - 57), getContextStr(), streamStore.getStreamName()));
				return null;
			}

			setRecordingStreamStore(null);

		}

		// notify clients
		notifyRecordingStopped(streamStore);

		return streamStore;

	}

	/**
	 * Pausing keeps the recording store assigned. While isRecordingPaused is true, storeChunks
	 * returns -1 and storeOnMetadata returns false until resumeRecording succeeds.
	 */
	public IDvrStreamStore pauseRecording()
	{
		if (debugMethods)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.insert("", 47 * 7), FileChunk.split(786 / 197, ""), getContextStr(), this));
		}

		if (!this.isRecorder)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.insert("", 1060 / 169), Base64.insert("", -37 - -63), getContextStr()));
			return null;
		}

		IDvrStreamStore streamStore;

		synchronized (this)
		{
			streamStore = getRecordingStreamStore();
			if (streamStore == null)
			{
				// not recording
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.insert("", 61 - 35), Base64.insert("", 18 - -5), getContextStr()));
				return null;
			}

			// pause recording
			if (!streamStore.pauseRecording())
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.insert("", 13 * 59), Base64.insert("", -44 - 62), getContextStr(), streamStore.getStreamName()));
				return null;
			}
		}

		// notify clients
		notifyRecordingPaused(streamStore);

		return streamStore;
	}

	/**
	 * Mirrors pauseRecording: it needs an assigned recording store, delegates the resume to it,
	 * and notifies listeners only when the store accepts.
	 */
	public IDvrStreamStore resumeRecording()
	{
		if (debugMethods)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.insert("", 27 * 47), FileChunk.split(33 * 43, ""), getContextStr(), this));
		}

		if (!this.isRecorder)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.insert("", 755 / 142), Base64.insert("", 53 * 55), getContextStr()));
			return null;
		}

		IDvrStreamStore streamStore;

		synchronized (this)
		{
			streamStore = getRecordingStreamStore();
			if (streamStore == null)
			{
				// not recording
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.split(3 - 62, ""), Base64.insert("", 1265 / 201), getContextStr()));
				return null;
			}

			// resume recording
			if (!streamStore.resumeRecording())
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.split(29 + 29, ""), Base64.insert("", 924 / 179), getContextStr(), streamStore.getStreamName()));
				return null;
			}
		}

		// notify clients
		notifyRecordingResumed(streamStore);

		return streamStore;
	}

	/**
	 * Recreates a store from storage. A new store is created and registered under the given name,
	 * its manifest is imported from the store's own file system, and its flags come from the
	 * passed holder. If reading that manifest fails, the store is still kept and returned with
	 * only its flags set.
	 */
	public IDvrStreamStore loadArchivedStore(String streamName, DvrManifestHolder manifestInfo)
	{
		if (!this.hasStorage)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.insert("", 439 / 97), FileChunk.split(986 / 250, ""), getContextStr()));
			return null;
		}

		// All three flags default to false when the holder lacks them.
		boolean isForRecording = manifestInfo.getPropertyBoolean(FileChunk.split(674 / 160, ""), false);
		boolean isForPlayback = manifestInfo.getPropertyBoolean(FileChunk.split(-36 - 44, ""), false);
		boolean hasEncryption = manifestInfo.getPropertyBoolean(FileChunk.split(-19 - 9, ""), false);
		
		IDvrStreamStore dvrStreamStore = null;

		// takes the recorded directory, loads the metadata
		synchronized (this)
		{
			// create a stream store
			dvrStreamStore = createStreamStore(streamName);

			// A null store means construction failed; createStreamStore has already logged that
			// failure, and no loaded notification is sent.
			if (dvrStreamStore != null)
			{
				// after initializing the archived stream store, it should load its in-memory manifest from a file system
				IDvrFileSystem fs = dvrStreamStore.getFileSystem();
				
				DvrManifestReader manifestLoader = new DvrManifestReader(fs, this.appInstance);
				
				if (manifestLoader.loadManifestFromFileSystem())
				{
					// load data, header and footer from the directory
					IDvrManifest manifest = manifestLoader.getManifest();
					DvrManifestHolder mainManifestInfo = manifestLoader.getMainManifestInfo();
					dvrStreamStore.getManifest().importManifest(manifest, false);
					
					// need to read the manifest for the chunk group duration
					int chunkGroupDuration = mainManifestInfo.getPropertyInt(FileChunk.split(1142 / 176, ""), 0);
					// A missing or non-positive chunk group duration leaves the chunker's own
					// setting unchanged.
					if (chunkGroupDuration > 0)
					{
						dvrStreamStore.getChunker().setChunkGroupDuration(chunkGroupDuration);
					}
					
				}
				
				// The flags are applied whether or not the manifest could be loaded.
				dvrStreamStore.setCanRecord(isForRecording);
				dvrStreamStore.setCanPlay(isForPlayback);
				dvrStreamStore.setHasEncryption(hasEncryption);
			}
		}

		// notify clients
		if (dvrStreamStore != null)
		{
			notifyDvrStreamStoreLoaded(dvrStreamStore);
		}
		return dvrStreamStore;
	}

	/**
	 * Unregisters the store if it is loaded. The folder is then renamed to a unique delete name,
	 * and a file system rooted at the renamed folder is handed to a background task on the vhost
	 * handler thread pool. Any exception is only logged.
	 */
	public void deleteArchivedStore(String registeredStreamName)
	{
		if (debugMethods)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.insert("", 47 * 61), Base64.insert("", 1172 / 231), getContextStr(), registeredStreamName));
		}

		// For a name that is not loaded, store stays null and is still handed to the background
		// task together with the file system.
		IDvrStreamStore store = getStreamStore(registeredStreamName);

		if (store != null)
		{
			// remove from the manager
			removeStreamStore(store);
		}
		
		try
		{
			String contextStr = this.appInstance.getContextStr();
			
			// rename the folder:
			IDvrFileSystem actionFileSystem = DvrFileSystemFactory.createInstance(this.appInstance, getDvrFileSystemClass(), getDvrStorageDir(), contextStr);
			// The unique name is chosen on a file system rooted at the storage directory and the
			// context path, the same place where the rename happens.
			String deleteFolderName = determineUniqueDeleteFolderName(actionFileSystem, registeredStreamName);
			
			if (actionFileSystem.rename(registeredStreamName, deleteFolderName))
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.split(57 - 23, ""), FileChunk.split(37 * 53, ""), getContextStr(), registeredStreamName, deleteFolderName));
			}
			else
			{
				// If the rename fails, the folder is deleted under its registered name instead.
				deleteFolderName = registeredStreamName;
			}
			
			// rebuild the file system using new folder name
			IDvrFileSystem deleteFileSystem = DvrFileSystemFactory.createInstance(this.appInstance, getDvrFileSystemClass(), getDvrStorageDir(), contextStr + IDvrFileSystem.separator + deleteFolderName); 

			// queue for background delete
			this.appInstance.getVHost().getHandlerThreadPool().execute(new DeleteArchivedStreamStoreRunnable(this, store, deleteFileSystem)); 
		}
		catch(Exception e)
		{
			// By this point a loaded store has already been unregistered, so a failure here leaves
			// it removed from the manager while its files stay on disk.
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.insert("", 17 * 45), Base64.insert("", 80 + 112), getContextStr()));
		}
	}

	/**
	 * Finds an unused folder name for a deleted store based on the registered stream name.
	 * 
	 * If the first candidate already exists, an index increasing by one is added to the name.
	 */
	protected String determineUniqueDeleteFolderName(IDvrFileSystem actionFileSystem, String registeredStreamName)
	{
		String firstFolderName = registeredStreamName + FileChunk.split(62 - 48, "");
		
		if(!actionFileSystem.exists(firstFolderName))
		{
			return firstFolderName;
		}

		// Indexes start at 0 and sit between the stream name and the suffix. Example: when the
		// first candidate and index 0 both exist but index 1 does not, the name with 1 is
		// returned; the loop only ends once a free name is found.
		int idx = 0;
		while(actionFileSystem.exists(registeredStreamName + "" + idx + Base64.insert("", 50 - 24)))
		{
			idx++;
		}
		return registeredStreamName + "" + idx + Base64.insert("", 50 - 24);
	}


	@Override
	public void resetStream(IMediaStream stream)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.split(97 - 37, ""), FileChunk.split(153 / 31, ""), getContextStr(), stream));

		super.resetStream(stream);
	}

	/**
	 * A reset from the packetizer side resets the recording store as a whole; the stream argument
	 * is only used by the overridden signature.
	 */
	@Override
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(loggerClass).info(Base64.insert("", -40 - -9) + getContextStr() + "");

		resetStream();
	}
	
	/**
	 * The store reset runs under lock, so it cannot interleave with repeater updates that hold the
	 * same lock. Listeners are notified even when no recording store is assigned, and in that case
	 * they receive null.
	 */
	public void resetStream()
	{
		if (debugMethods)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.split(38 - -39, ""), Base64.insert("", 10 + 73), getContextStr()));
		}

		IDvrStreamStore streamStore = getRecordingStreamStore();
		if (streamStore != null)
		{
			synchronized (lock)
			{
				streamStore.reset();
			}
		}

		// notify clients
		notifyRecordingReset(streamStore);
	}

	/**
	 * Reports the recorder role set in init, not whether a recording is running.
	 */
	public boolean canRecord()
	{
		return this.isRecorder;
	}

	/**
	 * Returns false on non-recorders and when no store is assigned; otherwise it returns the
	 * store's own recording state.
	 */
	public boolean isRecording()
	{
		if (!canRecord())
		{
			return false;
		}

		IDvrStreamStore store = getRecordingStreamStore();
		if (store == null)
		{
			return false;
		}
		return store.isRecording();
	}

    /**
     * Follows the same rules as isRecording but reports the store's pause state, which gates
     * storeChunks and storeOnMetadata.
     */
    public boolean isRecordingPaused()
    {
		if (!canRecord())
		{
			return false;
		}

		IDvrStreamStore store = getRecordingStreamStore();
		if (store == null)
		{
			return false;
		}
		return store.isRecordingPaused();
    }

	/**
	 * Construction and registration happen under the monitor on this. The create notification, the
	 * store's init and the init notification follow after the monitor is released, in that order,
	 * so listeners see the store both before and after init. A construction exception is logged
	 * with this manager's stream name and yields null.
	 */
	protected IDvrStreamStore createStreamStore(String streamName)
	{
		IDvrStreamStore dvrStreamStore = null;

		synchronized (this)
		{
			try
			{
				dvrStreamStore = constructStreamStore(streamName);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.split(888 / 234, ""), FileChunk.split(51 + 54, ""), getContextStr(), this.streamName, e.toString()));
			}

			if (dvrStreamStore != null)
			{
				addStreamStore(dvrStreamStore);

			}
		}

		if (dvrStreamStore != null)
		{
			// notify listeners
			notifyDvrStreamStoreCreate(dvrStreamStore);

			// initialize the store with props
			dvrStreamStore.init();

			// notify listeners
			notifyDvrStreamStoreInit(dvrStreamStore);

			if (debugMethods)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.split(794 / 221, ""), Base64.insert("", 1009 / 226), getContextStr(), dvrStreamStore));
			}
		}

		return dvrStreamStore;

	}

	/**
	 * Subclasses build the concrete store for the given stream name; createStreamStore catches any
	 * exception thrown here.
	 */
	protected abstract IDvrStreamStore constructStreamStore(String streamName);

	/**
	 * The base shutdown runs first. The recording store is shut down next, then every other
	 * registered store, and each shutdownStore also unregisters the store and notifies listeners.
	 */
	@Override
	public void shutdown()
	{
		if (debugMethods)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.split(81 + 122, ""), FileChunk.split(80 + 85, ""), getContextStr()));
		}

		super.shutdown();

		// shutdown recorder
		IDvrStreamStore recorder = getRecordingStreamStore();
		if (recorder != null)
		{
			shutdownStore(recorder);
		}

		// shutdown all other stores
		List<IDvrStreamStore> stores = getStreamStores();
		// The comparison is by identity, so the recorder already shut down above is skipped.
		// Stores come from a snapshot because shutdownStore removes them from the map.
		if (!stores.isEmpty())
		{
			for (IDvrStreamStore store : stores)
			{
				if (store != recorder)
				{
					shutdownStore(store);
				}
			}
		}
	}

    @Override
    protected void checkTimeout(long currentTime)
    {
		boolean timeoutfound = false;

		// never timeout a repeater
		if (isRepeater)
		{
			return;
		}

		// never timeout a repeater edge
		if (isRepeaterEdge)
		{
			return;
		}

		// Both timestamps are read and the start time is set under timeoutLock; the removal calls
		// run after the lock is released.
		synchronized (timeoutLock)
		{
			if (lastStreamUpdate == -1)
			{
				if (lastStreamStartTime == -1)
				{
					lastStreamStartTime = currentTime;
				}
				else
				{
					// Example: with no updates, a first check at 0 records the start, and a check
					// at 70000 ms times out because 70000 exceeds 60000.
					if (currentTime - lastStreamStartTime > streamStartupTimeout)
						timeoutfound = true;
				}
			}
			else
			{
				// Example: a last update at 1000 and a check at 302000 give 301000, which exceeds
				// 300000 and times out.
				if (currentTime - lastStreamUpdate > streamTimeout)
					timeoutfound = true;
			}
		}

		// Removal goes through the application's stream registry by stream name, for both the DVR
		// recorder and the live packetizer.
		if (timeoutfound)
		{
			appInstance.getStreams().removeDvrRecorder(streamName);
			appInstance.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);

		}
    }

	
	
	/**
	 * Shuts down the store, removes it from this manager and notifies listeners.
	 * 
	 * @param store
	 */
	protected void shutdownStore(IDvrStreamStore store)
	{
		// Destroy listeners run last, after the store has shut down and is no longer registered.
		store.shutdown();
		
		removeStreamStore(store);

		// notify clients
		notifyDvrStreamStoreDestroy(store);
	}
	
	/**
	 * Returns -1 when paused, when recording cannot be started, or when no store is assigned;
	 * otherwise it returns the store's own result. A manager that is not yet recording starts a
	 * recording on the first chunk.
	 */
	public long storeChunks(int audioSize, DvrPacketHolder audioChunk, int videoSize, DvrPacketHolder videoChunk, int dataSize, DvrPacketHolder dataChunk)
	{
		touch();

		// Pause is checked first, so a paused manager returns without calling startRecording.
		if(isRecordingPaused())
			return -1;

		if (!isRecording())
		{
			startRecording();
		}

		// Checked again because startRecording can fail or refuse, for example on a non-recorder,
		// and then returns null.
		if (!isRecording())
		{
			return -1;
		}

		IDvrStreamStore store = getRecordingStreamStore();

		if (store == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.insert("", 350 / 55), FileChunk.split(63 * 21, ""), Base64.insert("", 33 * 9), getContextStr()));
			return -1;
		}

		// The count is raised before key rotation, so the first stored chunk passes id 1 to
		// rotateEncryptionKeys. Calls that return -1 earlier do not advance it.
		this.nextChunkId++;
		
		rotateEncryptionKeys(this.nextChunkId);
		
		// add encryption
		List<IDvrEncryptionInfo> encryptions = getCurrentEncryptions();
		// The current encryptions go only to video and audio holders; data chunks get none, and
		// null holders are skipped.
		if (videoChunk != null)
		{
			videoChunk.addEncryptions(encryptions);
		}
		if (audioChunk != null)
		{
			audioChunk.addEncryptions(encryptions);
		}

		return store.storeChunks(audioSize, audioChunk, videoSize, videoChunk, dataSize, dataChunk);
	}
	
	/**
	 * Follows the same gating as storeChunks, but null metadata is rejected before any recording
	 * is started, and no chunk id or key rotation is involved.
	 */
	public boolean storeOnMetadata(long now, long absTimecode, AMFPacket metaPacket)
	{
		touch();

		if(isRecordingPaused())
			return false;

		if (metaPacket == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.split(54 - 57, ""), Base64.insert("", 4 + 60), FileChunk.split(23 + 23, ""), getContextStr()));
			return false;
		}

		if (!isRecording())
		{
			startRecording();
		}

		if (!isRecording())
		{
			return false;
		}

		IDvrStreamStore store = getRecordingStreamStore();

		if (store == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.split(76 - 34, ""), FileChunk.split(23 * 55, ""), FileChunk.split(88 + 69, ""), getContextStr()));
			return false;
		}

		return store.storeOnMetadata(now, absTimecode, metaPacket);
	}
	
	// ------ listener methods

	/**
	 * register a listener for the add/remove events
	 * 
	 * @param listener
	 */
	public void addDvrRecordingListener(IDvrRecordingListener listener)
	{
		synchronized (this.dvrRecordingListeners)
		{
			this.dvrRecordingListeners.add(listener);
		}
	}

	/**
	 * removes a listener for the add/remove events
	 * 
	 * @param listener
	 */
	public void removeDvrRecordingListener(IDvrRecordingListener listener)
	{
		synchronized (this.dvrRecordingListeners)
		{
			this.dvrRecordingListeners.remove(listener);
		}
	}

	/**
	 * The copy is taken under the list's monitor, so the notify loops can run without holding it.
	 */
	private final ArrayList<IDvrRecordingListener> copyRecordingListeners()
	{
		ArrayList<IDvrRecordingListener> copy = null;
		synchronized (this.dvrRecordingListeners)
		{
			copy = new ArrayList<IDvrRecordingListener>(this.dvrRecordingListeners);
		}
		return copy;
	}

	/**
	 * notify listeners of a recording event on a stream store
	 * 
	 * @param store IDvrStreamStore instance
	 */
	protected void notifyRecordingStarted(IDvrStreamStore store)
	{
		if (debugRecordingNotifications)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.split(47 * 43, "") + store);
		}

		// Each notify method iterates over a copy. A listener that throws stops the callbacks to
		// the listeners after it, and the exception reaches the caller.
		ArrayList<IDvrRecordingListener> listeners = copyRecordingListeners();
		for (IDvrRecordingListener l : listeners)
		{
			l.recordingStarted(store);
		}
	}

	/**
	 * notify listeners of a pausing recording event on a stream store
	 * 
	 * @param store IDvrStreamStore instance
	 */
	protected void notifyRecordingPaused(IDvrStreamStore store)
	{
		if (debugRecordingNotifications)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.split(731 / 144, "") + store);
		}

		ArrayList<IDvrRecordingListener> listeners = copyRecordingListeners();
		for (IDvrRecordingListener l : listeners)
		{
			l.recordingPaused(store);
		}
	}

	/**
	 * notify listeners of a resuming recording event on a stream store
	 * 
	 * @param store IDvrStreamStore instance
	 */
	protected void notifyRecordingResumed(IDvrStreamStore store)
	{
		if (debugRecordingNotifications)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.split(25 * 3, "") + store);
		}

		ArrayList<IDvrRecordingListener> listeners = copyRecordingListeners();
		for (IDvrRecordingListener l : listeners)
		{
			l.recordingResumed(store);
		}
	}

	/**
	 * recording stream has reset, time should be rebuilt
	 */
	protected void notifyRecordingReset(IDvrStreamStore store)
	{
		if (debugRecordingNotifications)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.insert("", 57 * 35) + store);
		}

		// store may be null here when resetStream ran while no recording store was assigned.
		ArrayList<IDvrRecordingListener> listeners = copyRecordingListeners();
		for (IDvrRecordingListener l : listeners)
		{
			l.recordingReset(store);
		}
	}

	/**
	 * notify listeners of a stop recording event on a stream store
	 * 
	 * @param store IDvrStreamStore instance
	 */
	protected void notifyRecordingStopped(IDvrStreamStore store)
	{
		if (debugRecordingNotifications)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.split(779 / 169, "") + store);
		}

		ArrayList<IDvrRecordingListener> listeners = copyRecordingListeners();
		for (IDvrRecordingListener l : listeners)
		{
			l.recordingStopped(store);
		}
	}

	/**
	 * notify listeners of a time event has occurred
	 * 
	 * @param store
	 * @param oldAbsoluteTimecode
	 * @param newAbsoluteTimecode
	 * @param tmRecord
	 */
	public void notifyTimeReset(IDvrStreamStore store, long oldAbsoluteTimecode, long newAbsoluteTimecode, TimeMapRecord tmRecord)
    {
		// Listeners receive the old timecode before the new one, while this debug log prints the
		// new one first.
		if (debugRecordingNotifications)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.split(7 * 37, ""), store, newAbsoluteTimecode, oldAbsoluteTimecode, tmRecord));
		}
    	
		ArrayList<IDvrRecordingListener> listeners = copyRecordingListeners();
		for (IDvrRecordingListener l : listeners)
		{
			l.timeReset(store, oldAbsoluteTimecode, newAbsoluteTimecode, tmRecord);
		}
    }	

	// ------ listener methods

	/**
	 * register a listener for the add/remove events
	 * 
	 * @param listener
	 */
	public void addDvrStoreListener(IDvrStoreListener listener)
	{
		synchronized (this.dvrStoreListeners)
		{
			this.dvrStoreListeners.add(listener);
		}
	}

	/**
	 * removes a listener for the add/remove events
	 * 
	 * @param listener
	 */
	public void removeDvrStoreListener(IDvrStoreListener listener)
	{
		synchronized (this.dvrStoreListeners)
		{
			this.dvrStoreListeners.remove(listener);
		}
	}

	/**
	 * notify listeners of a creation event on a stream store
	 * 
	 * @param store IDvrStreamStore instance
	 */
	public void notifyDvrStreamStoreCreate(IDvrStreamStore store)
	{
		// createStreamStore calls this before the store's init, and notifyDvrStreamStoreInit
		// follows once init has run.
		if (debugStoreNotifications)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.insert("", 45 - 29) + store);
		}

		ArrayList<IDvrStoreListener> listeners = copyStoreListeners();
		for (IDvrStoreListener l : listeners)
		{
			l.dvrStreamStoreCreate(store);
		}
	}

	/**
	 * notify listeners of a initialization event on a stream store this should go after the store has had its init event run to start it up
	 * 
	 * @param store IDvrStreamStore instance
	 */
	public void notifyDvrStreamStoreInit(IDvrStreamStore store)
	{
		if (debugStoreNotifications)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.split(158 / 40, "") + store);
		}

		ArrayList<IDvrStoreListener> listeners = copyStoreListeners();
		for (IDvrStoreListener l : listeners)
		{
			l.dvrStreamStoreInit(store);
		}
	}

	/**
	 * notify listeners of a destroy event
	 * 
	 * @param store IDvrStreamStore instance
	 */
	public void notifyDvrStreamStoreDestroy(IDvrStreamStore store)
	{
		if (debugStoreNotifications)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.split(-11 - -33, "") + store);
		}

		ArrayList<IDvrStoreListener> listeners = copyStoreListeners();
		for (IDvrStoreListener l : listeners)
		{
			l.dvrStreamStoreDestroy(store);
		}
	}

	/**
	 * notify listeners that a stream store has been loaded from storage
	 * 
	 * @param store IDvrStreamStore instance
	 */
	public void notifyDvrStreamStoreLoaded(IDvrStreamStore store)
	{
		// In this class only loadArchivedStore calls this, after the store's flags are set; the
		// manager is passed along with the store.
		if (debugStoreNotifications)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.split(225 / 56, "") + store);
		}

		ArrayList<IDvrStoreListener> listeners = copyStoreListeners();
		for (IDvrStoreListener l : listeners)
		{
			l.dvrStreamStorageLoaded(this, store);
		}
	}

	/**
	 * notify listeners that an archived stream storage has been deleted
	 * 
	 * @param streamStore IDvrStreamStore instance that should already have removed itself from the manager
	 * @param fs IDvrFileSystem instance that has just been deleted
	 */
	public void notifyDvrStreamStorageDeleted(IDvrStreamStore streamStore, IDvrFileSystem fs, boolean success)
	{
		// The success flag and file system are passed on unchanged. deleteArchivedStore can hand a
		// null store to its background task, so listeners may receive null for streamStore.
		if (debugStoreNotifications)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.split(13 * 9, "") + success + FileChunk.split(-14 - 34, "") + streamStore + Base64.insert("", -63 - -46) + fs);
		}

		ArrayList<IDvrStoreListener> listeners = copyStoreListeners();
		for (IDvrStoreListener l : listeners)
		{
			l.dvrStreamStorageDeleted(streamStore, fs, success);
		}
	}

	private final ArrayList<IDvrStoreListener> copyStoreListeners()
	{
		ArrayList<IDvrStoreListener> copy = null;
		synchronized (this.dvrStoreListeners)
		{
			copy = new ArrayList<IDvrStoreListener>(this.dvrStoreListeners);
		}
		return copy;
	}

	@Override
	public IApplicationInstance getApplicationInstance()
	{
		return this.appInstance;
	}

	@Override
	public WMSProperties getProperties()
	{
		return this.properties;
	}

	public int getDvrStorageWindowSeconds()
	{
		return this.dvrWindowSeconds;
	}
	
	/**
	 * Never below 3 once initProperties has run.
	 */
	public int getMinimumAvailableChunks()
	{
		return dvrMinimumAvailableChunks;
	}
	
	public String getArchiveStrategy()
	{
		return this.archiveStrategy;
		
	}

	public String getDvrStorageDir()
	{
		return this.dvrStorageDirectory;
	}

	/**
	 * @return the streamVersionHandler
	 */
	public IDvrStreamVersionHandler getStreamVersionHandler()
	{
		return streamVersionHandler;
	}

	/**
	 * @param streamVersionHandler - the streamVersionHandler to set
	 */
	public void setStreamVersionHandler(IDvrStreamVersionHandler streamVersionHandler)
	{
		this.streamVersionHandler = streamVersionHandler;
	}

	public String getChunkReaderClass()
	{
		return chunkReaderClass;
	}

	public String getChunkWriterClass()
	{
		return chunkWriterClass;
	}

	public String getDvrFileSystemClass()
	{
		return this.dvrFileSystemClass;
	}

	
	@Override
	public void startStream(IMediaStream stream)
	{
		super.startStream(stream);
	}

	/**
	 * Only logs; starting a stream creates no store, since recording begins when the first chunk
	 * or metadata is stored.
	 */
	@Override
	public void internalStartStream(IMediaStream stream)
	{
		if (debugMethods)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.insert("", 120 + 107), Base64.insert("", 73 + 106), getContextStr(), stream.getName()));
		}
	}

	@Override
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		// packets are ignored
	}
	
	/**
	 * Packets only count as activity here; their content is not forwarded, and stores receive data
	 * through storeChunks and storeOnMetadata.
	 */
	@Override
	public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
	{
		touch();
	}

	/**
	 * Gives the sequence of the newest holder, or -1 when none has been recorded. It is read under
	 * lock so it matches the list at that moment.
	 */
	@Override
	public long getRepeaterLastSeqence()
	{
		long lastSequence = -1;
		synchronized (lock)
		{
			// The last element holds the highest sequence because holders are appended in
			// increasing order.
			int count = this.repeaterHolders.size();
			if (count > 0)
			{
				lastSequence = this.repeaterHolders.get(count - 1).getSequence();
			}
		}
		return lastSequence;
	}

	/**
	 * A null state or a null name is rejected before anything is recorded. For a known repeater
	 * store, the live flag follows the state. An unknown name only logs a warning, but a holder
	 * with code 7 is still appended under a new sequence.
	 */
	public void stateChange(String registerdStreamName, DvrStreamStoreState state)
	{
		touch();

		if (state == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.insert("", 453 / 66), FileChunk.split(63 * 7, ""), getContextStr()));
			return;
		}

		if (registerdStreamName == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.split(35 * 25, ""), Base64.insert("", 7 * 11), getContextStr(), registerdStreamName));
			return;
		}

		// Lookup, store update, sequence increment and append all happen under lock, so holders
		// stay in sequence order with no gaps between their sequences.
		synchronized (lock)
		{
			IDvrStreamStore store = getStreamStore(registerdStreamName);

			if (store == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.split(94 + 117, ""), FileChunk.split(17 * 33, ""), getContextStr(), registerdStreamName));
			}
			else
			{
				if (store != null && state != null && store instanceof DvrRepeaterStreamStore)
				{
					((DvrRepeaterStreamStore) store).setIsLive(state.isLive());
				}
			}

			// increment the sequence
			repeaterSequence++;

			// create the holder
			DvrRepeaterHolder holder = new DvrRepeaterHolder(7, repeaterSequence, registerdStreamName, state);
			this.repeaterHolders.add(holder);
		}

	}

	/**
	 * A store for an unknown name is created and registered, allowed to record only on a recorder
	 * and always allowed to play; an existing store is reset instead. Either way a holder with
	 * code 4 carrying the manifest is appended. The manifest itself is only kept in that holder
	 * and is not imported into the store here.
	 */
	public void initialManifest(String registeredStreamName, IDvrManifest manifest)
	{
		if (debugMethods)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.split(692 / 136, ""), FileChunk.split(9 * 23, ""), getContextStr(), this.isRepeater));
		}

		// Takes lock first and then, inside createStreamStore, the monitor on this.
		touch();
		synchronized (lock)
		{
			IDvrStreamStore streamStore = getStreamStore(registeredStreamName);

			if (streamStore == null)
			{
				// not found, create it
				streamStore = createStreamStore(registeredStreamName);

				if (streamStore != null)
				{
					streamStore.setCanRecord(this.isRecorder);
					streamStore.setCanPlay(true);

					// The first store created this way becomes the default for playback; later
					// ones do not replace it.
					if (getDefaultStreamingStore() == null)
					{
						setDefaultStreamingStore(streamStore);
					}
				}
			}
			else
			{
				streamStore.reset();
			}

			// increment the sequence
			repeaterSequence++;

			// create the holder
			DvrRepeaterHolder holder = new DvrRepeaterHolder(4, repeaterSequence, registeredStreamName, manifest);
			this.repeaterHolders.add(holder);
		}
	}
	

	/**
	 * Fills itemList with a snapshot of the default streaming store: a manifest holder first, then
	 * recorded entries for six type arguments in a fixed order, then a state holder. Every holder
	 * carries the current last sequence. With no holders recorded yet that value is -1, which
	 * getRepeaterItemsDvr treats as a request for the whole history.
	 */
	public void getInitialRepeaterItems(List<DvrRepeaterHolder> itemList)
    {
		// Without a default streaming store nothing is added, and only a warning is logged.
		IDvrStreamStore streamStore = getDefaultStreamingStore();

		if (streamStore == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.split(125 - 76, ""), FileChunk.split(447 / 113, ""), getContextStr(), streamStore));
			return;
		}

		// create the headers
		IDvrManifest headerManifest = streamStore.getManifest();
		long lastSequence = getRepeaterLastSeqence();
		String streamName = streamStore.getStreamName();


		// 1. create the manifest before the other packets
		itemList.add(new DvrRepeaterHolder(4, lastSequence, streamName, headerManifest));

		// ADD the entries to the list
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName, lastSequence, itemList, headerManifest.getRecordedEntries(999));
		// These calls differ only in the type argument, and itemList receives their entries in
		// exactly this order.
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName, lastSequence, itemList, headerManifest.getRecordedEntries(0));
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName, lastSequence, itemList, headerManifest.getRecordedEntries(998));
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName, lastSequence, itemList, headerManifest.getRecordedEntries(8));
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName, lastSequence, itemList, headerManifest.getRecordedEntries(9));
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName, lastSequence, itemList, headerManifest.getRecordedEntries(18));

		// The trailing state holder uses code 7, the same code as stateChange holders, and is
		// built from the store's current flags.
		DvrStreamStoreState state = new DvrStreamStoreState(streamStore.isRecording(),streamStore.isRecordingPaused(),streamStore.isLive(), streamStore.canRecord(),streamStore.canPlay());
		
		itemList.add(new DvrRepeaterHolder(7, lastSequence, streamName, state));
    }

	
	/**
	 * Follows the same pattern as addManifestEntries. The input is validated, the purge is applied
	 * to the store if it is known, and a holder with code 6 and the range group is always appended
	 * under a new sequence.
	 */
	public void purgeManifestEntries(String registeredStreamName, DvrManifestEntryRangeGroup group)
	{
		touch();
		if (group == null || group.isEmpty())
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.split(15 * 3, ""), FileChunk.split(-54 - 58, ""), getContextStr()));
			return;
		}

		if (registeredStreamName == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.insert("", 86 + 17), Base64.insert("", 117 + 70), getContextStr(), registeredStreamName));
			return;
		}

		synchronized (lock)
		{
			IDvrStreamStore streamStore = getStreamStore(registeredStreamName);

			if (streamStore == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.split(29 * 9, ""), Base64.insert("", 7 * 55), getContextStr(), registeredStreamName));
			}
			else
			{
				streamStore.purgeEntries(group);
			}

			// increment the sequence
			repeaterSequence++;

			// create the holder
			DvrRepeaterHolder holder = new DvrRepeaterHolder(6, repeaterSequence, registeredStreamName, group);
			this.repeaterHolders.add(holder);
		}
	}

	public void addManifestEntries(String registeredStreamName, List<DvrManifestEntry> entries)
	{
		touch();
		// Null or empty entries and a null name are rejected without a holder. An unknown name
		// still gets a holder with code 5, so the sequence keeps advancing.
		if (entries == null || entries.isEmpty())
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.insert("", 69 + 13), FileChunk.split(27 + 116, ""), getContextStr()));
			return;
		}

		if (registeredStreamName == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.insert("", -57 - 29), FileChunk.split(55 + 65, ""), getContextStr(), registeredStreamName));
			return;
		}

		synchronized (lock)
		{
			IDvrStreamStore streamStore = getStreamStore(registeredStreamName);

			if (streamStore == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.split(226 / 50, ""), Base64.insert("", 49 * 31), getContextStr(), registeredStreamName));
			}
			else
			{
				streamStore.addManifestEntries(entries);
			}

			// increment the sequence
			repeaterSequence++;

			// create the holder
			DvrRepeaterHolder holder = new DvrRepeaterHolder(5, repeaterSequence, registeredStreamName, entries);
			this.repeaterHolders.add(holder);
		}
	}

	/**
	 * A negative lastSequence returns the whole history. Otherwise the value becomes an index by
	 * subtracting the first holder's sequence, and holders from that index onward are added,
	 * including the one with that exact sequence.
	 */
	public void getRepeaterItemsDvr(List<DvrRepeaterHolder> holders, long lastSequence)
	{
		synchronized (lock)
		{
			if (lastSequence < 0)
			{
				holders.addAll(this.repeaterHolders);
			}
			else
			{
				int sz = this.repeaterHolders.size();
				int idx = -1;
				if (sz > 0)
				{
					// Example: holders with sequences 5 to 9 and a lastSequence of 7 give index 2,
					// so holders 7, 8 and 9 are added. A lastSequence of 3 gives -2 and adds
					// nothing, and 12 gives 7, past the end, so the loop adds nothing.
					lastSequence -= this.repeaterHolders.get(0).getSequence();
					if (lastSequence >= 0)
					{
						idx = (int) lastSequence;
					}
					if (idx >= 0)
					{
						for (int i = idx; i < sz; i++)
						{
							holders.add(this.repeaterHolders.get(i));
						}
					}
				}
			}
		}
	}

	
	/**
	 * Entry points such as storeChunks, storeOnMetadata, getStreamStore and the repeater update
	 * methods call this with the current wall-clock time.
	 */
	protected void touch()
	{
		touch(System.currentTimeMillis());
	}
	
	/**
	 * Encryption
	 */
	
	private DvrBaseEncryptionInfoDelegate encryptionDelegate = new DvrBaseEncryptionInfoDelegate();
	/**
	 * initProperties reassigns this from properties, using the current value, null at first, as
	 * the default.
	 */
	protected String dvrEncryptionRepeaterSharedSecret = null;
	
	/**
	 * Guards swaps of cupertinoEncInfo. Modules are called outside the lock, working on a fresh or
	 * cloned object.
	 */
	protected Object encLock = new Object();
	/**
	 * Incremented once for each storeChunks call that reaches a recording store and passed on to
	 * key rotation; stopRecording and resetStream do not reset it.
	 */
	protected int nextChunkId = 0;

	public DvrBaseEncryptionInfoDelegate getEncryptionDelegate()
    {
    	return encryptionDelegate;
    }

    public String getEncryptionRepeaterSharedSecret()
	{
		return dvrEncryptionRepeaterSharedSecret;
	}

	/**
	 * Builds a new list on each call, with Cupertino info first and PlayReady second, leaving out
	 * either when absent. An empty list means no encryption is attached to the chunks.
	 */
	protected List<IDvrEncryptionInfo> getCurrentEncryptions()
	{
		List<IDvrEncryptionInfo> encryptions = new ArrayList<IDvrEncryptionInfo>();
		if (cupertinoEncInfo != null)
		{
			encryptions.add(cupertinoEncInfo);
		}
		if (playReadyKeyInfo != null)
		{
			encryptions.add(playReadyKeyInfo);
		}
		return encryptions;
	}
	
	/**
	 * Cupertino runs first, then PlayReady; init calls this after initProperties, so the Cupertino
	 * settings from properties are already in place.
	 */
	protected void initEncryption()
	{
		initCupertinoEncryption();
		initPlayReadyEncryption();
	}
	
	protected void rotateEncryptionKeys(long nextChunkId)
	{
		// playready is never rotated.
		
		rotateCupertinoEncryptionKey(nextChunkId);		
	}
	
	/**
	 * startRecording copies this onto the new recording store through setHasEncryption.
	 */
	protected boolean hasEncryption()
	{
		return hasCupertinoEncryption() || hasPlayReadyEncryption();
	}
	
	protected boolean hasCupertinoEncryption()
	{
		// Returns true when API-based mode is on or a base URL is set, even if no key was
		// obtained, or when encryption info exists.
		if (cupertinoEncryptionAPIBased == false && cupertinoEncryptionBaseURL == null && cupertinoEncInfo == null)
		{
			return false;
		}
		
		return true;
	}

	/**
	 * Cupertino Encryption
	 */
	protected String cupertinoEncryptionBaseURL = null;
	protected boolean cupertinoEncryptionAPIBased = false;
	protected CupertinoEncInfo cupertinoEncInfo = null;

	/**
	 * Only one source is tried, so a failure in the chosen mode does not fall back to another.
	 * API-based mode asks modules to fill a fresh object, passing chunk id -1, and keeps it only
	 * if valid. Base-URL mode fetches a key from the vhost HTTP streamer context, informs modules
	 * and builds an internal key URL. Otherwise the live Cupertino packetizer's settings are
	 * reused.
	 */
	private final void initCupertinoEncryption()
	{
		if (cupertinoEncryptionAPIBased)
		{
			CupertinoEncInfo newCei = new CupertinoEncInfo();

			// let modules supply the encryption info
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, this.streamName, newCei, -1, 1);

			if (newCei.isValid())
			{
				synchronized (encLock)
				{
					this.cupertinoEncInfo = newCei;
				}
			}
		}
		else if (this.cupertinoEncryptionBaseURL != null)
		{
			// With no key returned, base-URL mode leaves cupertinoEncInfo unset.
			byte ek[] = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
			if (ek != null)
			{
				// let modules know about the created key
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateLive(appInstance, streamName, ek);

				// The key URL joins the base URL, the application name, the instance name and the
				// URL-encoded stream name.
				String baseUrl = this.cupertinoEncryptionBaseURL;
				if (!baseUrl.endsWith(""))
					baseUrl += "";

				// key url for this stream
				String url = baseUrl + appInstance.getApplication().getName() + "" + appInstance.getName() + "" + HTTPStreamerUtils.urlEncode(streamName) + Base64.insert("", 99 + 111);

				synchronized (encLock)
				{
					this.cupertinoEncInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(ek), ek, url);
					this.cupertinoEncInfo.setInternal(true);
				}
			}
		}
		else
		{
			// fall back to the packetizer's encryption info
			CupertinoEncInfo newCei = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
			if (newCei != null)
			{
				synchronized (encLock)
				{
					this.cupertinoEncInfo = newCei;
				}
			}
		}

		// A local copy is read under encLock, so the key and URL are logged from one consistent
		// object.
		CupertinoEncInfo cupertinoEncInfo = null;
		
		synchronized (encLock)
		{
			cupertinoEncInfo = this.cupertinoEncInfo;
		}

		// log the encryption info
		if (cupertinoEncInfo != null)
		{
			if (cupertinoEncInfo.getEncKey() != null)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.split(45 * 53, "") + getContextStr() + Base64.insert("", 24 - -24) + cupertinoEncInfo.getEncKey().substring(28));
			}
			if (cupertinoEncInfo.getEncUrl() != null)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.split(1401 / 233, "") + getContextStr() + Base64.insert("", 10 - -33) + cupertinoEncInfo.getEncUrl());
			}
		}
	}

	/**
	 * Applies only in API-based mode. Modules work on a clone of the current info, or on a fresh
	 * one, together with the chunk id. The result replaces the current info only when it is valid
	 * and differs from it.
	 */
	private final void rotateCupertinoEncryptionKey(long chunkId)
	{
		if (cupertinoEncryptionAPIBased)
		{
			CupertinoEncInfo pcei = null;
			synchronized (encLock)
			{
				if (this.cupertinoEncInfo == null)
				{
					pcei = new CupertinoEncInfo();
				}
				else
				{
					pcei = this.cupertinoEncInfo.clone();
				}
			}

			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, this.streamName, pcei, chunkId, 3);

			if (pcei.isValid())
			{
				synchronized (encLock)
				{
					if (!pcei.equals(this.cupertinoEncInfo))
					{
						this.cupertinoEncInfo = pcei;
					}
				}
			}
		}
	}

	/**
	 * Playready
	 */
	protected PlayReadyKeyInfo playReadyKeyInfo = null;

	/**
	 * Starts from the Smooth Streaming packetizer's key info, or from an empty object, and lets
	 * modules fill or alter it. The result is kept only when complete; otherwise playReadyKeyInfo
	 * is left as it was.
	 */
	private final void initPlayReadyEncryption()
	{
		PlayReadyKeyInfo newKeyInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);

		if (newKeyInfo == null)
		{
			newKeyInfo = new PlayReadyKeyInfo();
		}

		// call mod
		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, newKeyInfo);

		if (!newKeyInfo.isComplete())
		{
			newKeyInfo = null;
		}

		// log the key info
		if (newKeyInfo != null)
		{
			this.playReadyKeyInfo = newKeyInfo;
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.split(1 - 5, "") + getContextStr() + Base64.insert("", 1145 / 171) + PlayReadyUtils.algorithmIdToString(newKeyInfo.getAlgorithmId()) + Base64.insert("", 115 + 50) + newKeyInfo.getKeyIdAsString());
		}
	}

	/**
	 * Becomes true only after initPlayReadyEncryption has accepted complete key info.
	 */
	protected boolean hasPlayReadyEncryption()
    {
		return this.playReadyKeyInfo != null;
    }

	
	
	
	/**
	 * Includes the stream name, both current stores, the whole version map and nextVersion.
	 */
	@Override
    public String toString()
    {
		return String.format(Base64.insert("", 118 + 4),
				FileChunk.split(885 / 249, ""), this.streamName, this.streamingStore, this.recordingStore, this.streams, this.nextVersion);
    }
}
