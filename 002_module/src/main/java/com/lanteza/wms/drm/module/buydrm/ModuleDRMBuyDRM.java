/*
 * Acts as a server module that supplies PlayReady key data for Smooth Streaming sessions, both
 * on-demand and live, from a key cache backed by a configured key source. onAppStart reads the
 * settings, loads listener and key-mapping classes, then builds the key cache and starts a
 * background worker; the two create callbacks depend on that having run. Each create callback
 * checks the setup, asks the cache for a key and switches on the returned status. On success it
 * copies the key into the caller's PlayReadyKeyInfo, notifies listeners and adds a license to the
 * stream; on some failures it can fill in a random key instead. Listener registration and
 * notification share the actionNotifiers set, guarded by synchronizing on that set.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.File;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class ModuleDRMBuyDRM extends ModuleBase
{
	public static final String BUYDRM_SERVICEURL = "";
	public static final String CR = "\n";

	private String serviceUrl = FileChunk.split(-61 - 50, "");
	/**
	 * Stays null until a property supplies it; isSetupGood rejects a null value, and onAppStart
	 * logs an error when it is still null after configuration.
	 */
	private String userKey = null;
	private String serverKey = FileChunk.split(-62 - -53, "");
	/**
	 * Prefixed to the input hashed by keyIdGenSharedSecret, so changing it changes every derived
	 * key id.
	 */
	private String keyIdGenSharedSecret = null;
	private IApplicationInstance appInstance = null;
	/**
	 * Filled at the end of onAppStart and handed out live by getEnvMap or as a snapshot by
	 * copyEnvMap.
	 */
	private Map<String, String> envMap = new HashMap<String, String>();
	private File streamMapFile = null;
	private boolean debugLog = false;
	private String pathDelimiter = "";
	private String nameDelimiter = "";
	/**
	 * Shared monitor, held by isServerAvailable and exposed through getLock.
	 */
	private Object lock = new Object();
	/**
	 * Created and started at the end of onAppStart, stopped and cleared in onAppStop.
	 */
	private BuyDRMWorker worker = null;
	/**
	 * Passed to worker.setInterval when the worker is created; changing it later through the
	 * setter does not reach a worker that is already running.
	 */
	private int workInterval = 250;
	private int cacheTimeout = 1800000;
	/**
	 * Null until onAppStart runs, so the create callbacks, doWork and clearKeyCache must not be
	 * called before then.
	 */
	private BuyDRMKeyCache keyCache = null;
	/**
	 * When true, status 3 and status 5 lookups fill the key info with random bytes and
	 * failLicenseURL rather than leaving it unset.
	 */
	private boolean ifFailFakeKey = false;
	private String failLicenseURL = FileChunk.split(79 + 65, "");
	private int requestTimeout = 5000;
	private int timeout = 5000;
	/**
	 * Optional plugin that, when configured, is used instead of a stream map file; either one
	 * satisfies isSetupGood.
	 */
	private IBuyDRMStreamNameToKeyInfo streamNameToKeyInfo = null;
	/**
	 * Assigned only after the license check passes; keyIdGenRandom draws from it.
	 */
	private Random random = null;
	/**
	 * A set, so adding the same listener object twice registers it only once.
	 */
	private Set<IBuyDRMStreamActionNotify> actionNotifiers = new HashSet<IBuyDRMStreamActionNotify>();
	private boolean logKeyDetails = true;

	public ModuleDRMBuyDRM() throws LicensingException
	{
		// Any exception in this block, including the LicensingException thrown inside it, ends up
		// as a new LicensingException, so a failed check always aborts construction with that
		// single type.
		try
		{
			// verify the license
			String attKey = (String) MediaStreamBase.sinfo.get("");
			byte[] attDecrypt = ((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray();
			String attString = RTMPRequestAdapter.fS(attDecrypt, attKey);
			int idxVersion = attString.indexOf("" + (String) MediaStreamBase.sinfo.get(FileChunk.split(39 * 13, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(95 + 38)));
			if (idxVersion < 0)
			{
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0 + 0)));
			}
			int idxSPLS = attString.indexOf("" + (String) MediaStreamBase.sinfo.get(Base64.insert("", 1042 / 246)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(144 + -5)));
			if (idxSPLS < 0)
			{
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0 + 0)));
			}
		}
		catch (Exception e)
		{
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0 + 0)));
		}
		// Reached only when both indexOf checks above found their text.
		random = new SecureRandom();
	}

	public void onAppStart(IApplicationInstance appInstance)
	{
		// Stored first because addActionListener(String) below logs with
		// this.appInstance.getContextStr().
		this.appInstance = appInstance;
		getLogger().info(Base64.insert("", 32 - -23) + appInstance.getContextStr() + "");

		WMSProperties props = appInstance.getProperties();

		// Each property read passes the field's current value as the default, so an absent
		// property keeps the field initializer or whatever a setter stored earlier.
		serviceUrl = props.getPropertyStr(Base64.insert("", 35 * 41), serviceUrl);
		userKey = props.getPropertyStr(Base64.insert("", 46 - -16), userKey);
		serverKey = props.getPropertyStr(FileChunk.split(137 + 0, ""), serverKey);

		debugLog = props.getPropertyBoolean(FileChunk.split(23 + 0, ""), debugLog);
		logKeyDetails = props.getPropertyBoolean(FileChunk.split(159 + 0, ""), logKeyDetails);

		pathDelimiter = props.getPropertyStr(Base64.insert("", 18 + 71), pathDelimiter);
		nameDelimiter = props.getPropertyStr(Base64.insert("", 374 / 77), nameDelimiter);

		workInterval = props.getPropertyInt(Base64.insert("", 456 / 67), workInterval);
		cacheTimeout = props.getPropertyInt(FileChunk.split(51 * 33, ""), cacheTimeout);

		ifFailFakeKey = props.getPropertyBoolean(Base64.insert("", -47 + 0), ifFailFakeKey);
		failLicenseURL = props.getPropertyStr(FileChunk.split(963 / 173, ""), failLicenseURL);
		requestTimeout = props.getPropertyInt(Base64.insert("", 809 / 254), requestTimeout);

		timeout = props.getPropertyInt(Base64.insert("", 101 + 103), timeout);

		keyIdGenSharedSecret = props.getPropertyStr(Base64.insert("", -25 + 0), keyIdGenSharedSecret);

		// Pieces of this value are trimmed, blank ones are skipped, and each remaining piece is
		// loaded by addActionListener(String) as a listener class name.
		String appListListenersStr = props.getPropertyStr(Base64.insert("", 17 + 76), null);
		if (appListListenersStr != null)
		{
			String appListListeners[] = appListListenersStr.split("");
			for (int i = 0; i < appListListeners.length; i++)
			{
				String className = appListListeners[i].trim();
				if (className.length() > 0)
				{
					addActionListener(className);
				}
			}
		}
		BuyDRMStreamNameMapFiles.setNameDelimeter(nameDelimiter);

		if (userKey == null)
		{
			getLogger().error(FileChunk.split(53 * 17, ""));
		}

		BuyDRMStreamNameMapFiles.setNameDelimeter(nameDelimiter);

		// This local map shadows the envMap field and only feeds the variable expansion of the
		// stream map file path below; the field is filled separately further down.
		Map<String, String> envMap = new HashMap<String, String>();
		envMap.put(Base64.insert("", 302 / 67), appInstance.getVHost().getName());
		envMap.put(Base64.insert("", 51 - -22), appInstance.getVHost().getHomePath());
		envMap.put(Base64.insert("", 53 * 57), appInstance.getApplication().getName());
		envMap.put(Base64.insert("", -13 - -63), appInstance.getName());

		// get name to key info module
		String streamNameToKeyInfoStr = props.getPropertyStr(FileChunk.split(31 * 23, ""));
		// The plugin class takes priority: when its property is set, no map file is read, so
		// streamMapFile stays null and a failed plugin load leaves isSetupGood returning false.
		if (streamNameToKeyInfoStr != null)
		{
			try
			{
				// The plugin needs a public no-argument constructor; any failure in loading,
				// creating or init is caught and logged as an error instead of stopping
				// application start.
				Class streamNameToKeyInfoClass = Class.forName(streamNameToKeyInfoStr);
				if (streamNameToKeyInfoClass != null)
				{
					streamNameToKeyInfo = (IBuyDRMStreamNameToKeyInfo) streamNameToKeyInfoClass.newInstance();
					if (streamNameToKeyInfo != null)
						streamNameToKeyInfo.init(appInstance);
				}
				else
				{
					getLogger().warn(FileChunk.split(249 / 52, "") + streamNameToKeyInfoStr);
				}
			}
			catch (Exception e)
			{
				getLogger().error(FileChunk.split(454 / 150, "") + e.toString());
			}
		}
		else
		{
			// get stream name to key file
			String streamMapFileStr = props.getPropertyStr(FileChunk.split(39 * 15, ""));
			// The configured path may contain variables, which are expanded from the local map
			// holding the vhost name, the vhost home path, the application name and the instance
			// name.
			if (streamMapFileStr != null)
			{
				String streamMapFilePath = SystemUtils.expandEnvironmentVariables(streamMapFileStr, envMap);
				streamMapFile = new File(streamMapFilePath);
				if (debugLog)
					getLogger().info(FileChunk.split(852 / 136, "") + streamMapFile.getAbsolutePath());
			}
			else
			{
				getLogger().warn(FileChunk.split(45 * 39, ""));
			}
		}

		// Registers the map file with the shared BuyDRMStreamNameMapFiles instance; nothing is
		// registered when the plugin path was taken.
		if (streamMapFile != null)
		{
			BuyDRMStreamNameMapFiles.getInstance().getMapFile(streamMapFile);
		}

		// save envmap
		this.envMap.put(FileChunk.split(96 + 113, ""), appInstance.getVHost().getName());
		this.envMap.put(FileChunk.split(1384 / 238, ""), appInstance.getApplication().getName());
		this.envMap.put(Base64.insert("", 858 / 199), appInstance.getName());
		this.envMap.put(FileChunk.split(1077 / 194, ""), appInstance.getName());

		// Cache and worker are created last, after every setting above has been read, since both
		// are built from this module.
		keyCache = new BuyDRMKeyCache(this);

		worker = new BuyDRMWorker(this);

		worker.setInterval(workInterval);

		worker.setDaemon(true);
		worker.setName(FileChunk.split(65 + 3, ""));
		worker.start();
	}

	/*
	 * Derives a key id from the shared secret, the vhost name, the
	 * application context and the stream name.
	 */
	protected byte[] keyIdGenSharedSecret(IApplicationInstance appInstance, String streamName)
	{
		// The shared secret, vhost name, application context and stream name are appended in a
		// fixed order; the same four inputs always give the same id, and a null secret is appended
		// as the text null by StringBuffer.
		StringBuffer sb = new StringBuffer();
		sb.append(getKeyIdGenSharedSecret());
		sb.append("");
		sb.append(appInstance.getVHost().getName());
		sb.append("");
		sb.append(appInstance.getContextStr());
		sb.append("");
		sb.append(streamName);

		// An MD5 digest is 16 bytes, so the copy below takes the whole digest as the key id.
		byte[] md5contentName = MD5DigestUtils.generateHashBytes(sb.toString());

		byte bsKeyId[] = new byte[16];
		System.arraycopy(md5contentName, 0, bsKeyId, 0, bsKeyId.length);

		return bsKeyId;
	}

	/**
	 * Ignores both arguments and returns 16 fresh bytes from the module's SecureRandom, so
	 * repeated calls for the same stream give different ids.
	 */
	protected byte[] keyIdGenRandom(IApplicationInstance appInstance, String streamName)
	{
		byte bsKeyId[] = new byte[16];
		random.nextBytes(bsKeyId);
		return bsKeyId;
	}

	/**
	 * Returns true only when serviceUrl, userKey and serverKey are all non-null and at least one
	 * key source exists: a stream map file or a name-to-key plugin.
	 */
	public boolean isSetupGood()
	{
		boolean ret = true;

		if (serviceUrl == null)
			ret = false;
		if (userKey == null)
			ret = false;
		if (serverKey == null)
			ret = false;
		if (streamMapFile == null && streamNameToKeyInfo == null)
			ret = false;

		return ret;
	}

	/**
	 * Returns a new HashMap holding the current entries, so callers may modify it without touching
	 * the module's map; getEnvMap returns the live map instead.
	 */
	public Map<String, String> copyEnvMap()
	{
		Map<String, String> envMapCopy = new HashMap<String, String>();
		envMapCopy.putAll(this.envMap);
		return envMapCopy;
	}

	/**
	 * Looks up the key for an on-demand Smooth Streaming session and, on success, fills
	 * playReadyKeyInfo in place; every failure path returns without an exception and leaves it
	 * unset or filled with a fake key.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo playReadyKeyInfo)
	{
		String streamName = httpSession.getStreamName();

		// Without a stream name there is nothing to look up, so the method returns before any
		// logging.
		if (streamName == null)
		{
			return;
		}

		// An incomplete setup is logged as a warning and the key info is left untouched.
		if (isSetupGood() == false)
		{
			getLogger().warn(FileChunk.split(781 / 205, "") + appInstance.getContextStr() + "" + streamName + Base64.insert("", 62 - -63));
			return; // exit without being able to play the DRM stream
		}

		// The session is passed along with the stream name; a null response is treated as a failed
		// lookup and only logged.
		BuyDRMKeyCacheResponse keyCacheResp = keyCache.lookupKey(appInstance, streamName, httpSession, FileChunk.split(80 + 66, ""));
		if (keyCacheResp == null)
		{
			getLogger().warn(Base64.insert("", 108 - 71) + appInstance.getContextStr() + "" + streamName + Base64.insert("", 36 + 67));
			return; //exit without being able to play the DRM stream
		}

		boolean addLicense = false;

		// Statuses 0 and 2 only log, 1 installs the key, 3 and 5 log a warning and may install a
		// fake key, and any other value, 4 included, does nothing.
		switch (keyCacheResp.getStatus())
		{
			case 0:
				getLogger().warn(Base64.insert("", 417 / 80) + appInstance.getContextStr() + "" + streamName + FileChunk.split(1344 / 222, ""));
				break;

			case 1:
			{
				if (debugLog)
					getLogger().info(FileChunk.split(872 / 199, "") + appInstance.getContextStr() + "" + streamName + FileChunk.split(74 - -24, ""));

				// Holds the key id as a string with the content and media ids; this object is what
				// the log line and the listeners receive.
				BuyDRMKeyInfo keyInfo = new BuyDRMKeyInfo(keyCacheResp.getKeyInfo().getKeyIdAsString(), keyCacheResp.getContentId(), keyCacheResp.getMediaId());

				// Log all details about key to log.
				if (logKeyDetails)
				{
					StringBuffer sb = new StringBuffer();
					sb.append(FileChunk.split(87 - 18, ""));
					sb.append(FileChunk.split(33 * 27, "") + appInstance.getVHost().getName() + Base64.insert("", 1528 / 237));
					sb.append(Base64.insert("", -21 - -34) + appInstance.getContextStr() + FileChunk.split(60 - -21, ""));
					sb.append(FileChunk.split(31 * 61, "") + streamName + Base64.insert("", 62 - -61));
					sb.append(Base64.insert("", 90 - 50) + httpSession.getSessionId() + Base64.insert("", 153 / 51));
					sb.append(FileChunk.split(6 - -43, "") + keyInfo.getKeyId() + Base64.insert("", -33 + 118));
					sb.append(FileChunk.split(911 / 249, "") + keyInfo.getContentId() + Base64.insert("", 27 - 17));
					sb.append(FileChunk.split(-7 - -60, "") + keyInfo.getMediaId() + "");
					sb.append("");

					getLogger().info(sb.toString());
				}

				// Listeners are notified before the key is copied into playReadyKeyInfo, so a
				// listener sees the key ids but not the filled PlayReadyKeyInfo.
				notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(appInstance, httpSession, keyInfo);

				// All four values come from the cached key info; the license URL is the cached one
				// rather than failLicenseURL.
				playReadyKeyInfo.setChecksum(keyCacheResp.getKeyInfo().getChecksum());
				playReadyKeyInfo.setKeyId(keyCacheResp.getKeyInfo().getKeyId());
				playReadyKeyInfo.setContentKey(keyCacheResp.getKeyInfo().getContentKey());
				playReadyKeyInfo.setLicenseURL(keyCacheResp.getKeyInfo().getLicenseURL());
				addLicense = true;
			}
				break;
			case 2:
				if (debugLog)
					getLogger().info(Base64.insert("", 476 / 124) + appInstance.getContextStr() + "" + streamName + Base64.insert("", -16 - 41));
				break;

			case 3:
				getLogger().warn(Base64.insert("", 9 + 68) + appInstance.getContextStr() + "" + streamName + Base64.insert("", 15 * 15) + keyCacheResp.getStatusStr());

				if (ifFailFakeKey)
					setFakeKey(playReadyKeyInfo);
				break;

			case 5:
				getLogger().warn(FileChunk.split(7 * 17, "") + appInstance.getContextStr() + "" + streamName + FileChunk.split(-6 - 53, "") + keyCacheResp.getStatusStr());

				if (ifFailFakeKey)
					setFakeKey(playReadyKeyInfo);
				break;

			default:
				break;
		}

		// Only the success case adds a license; the fake-key path sets key data but registers
		// none.
		if (addLicense)
		{
			IMediaStream stream = httpSession.getStream();
			if (stream != null)
			{
				stream.getStreams().addLicense(stream, 10);
			}
		}
	}

	/**
	 * Same flow as the on-demand callback, but the stream is named by the caller and no session
	 * exists, so the lookup gets null in place of a session.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo playReadyKeyInfo)
	{
		if (isSetupGood() == false)
		{
			getLogger().warn(Base64.insert("", 86 + 117) + appInstance.getContextStr() + "" + streamName + FileChunk.split(119 + 4, ""));
			return; //exit without being able to play the DRM stream
		}

		// A null response means the lookup failed; it is logged and the method returns with
		// playReadyKeyInfo untouched.
		BuyDRMKeyCacheResponse keyCacheResp = keyCache.lookupKey(appInstance, streamName, null, FileChunk.split(48 + 41, ""));
		if (keyCacheResp == null)
		{
			getLogger().warn(FileChunk.split(51 + 41, "") + appInstance.getContextStr() + "" + streamName + FileChunk.split(118 - 20, ""));
			return; //exit without being able to play the DRM stream
		}

		boolean addLicense = false;

		switch (keyCacheResp.getStatus())
		{
			case 0:
				getLogger().warn(FileChunk.split(45 - 10, "") + appInstance.getContextStr() + "" + streamName + Base64.insert("", 61 * 59));
				break;

			case 1:
			{
				if (debugLog)
					getLogger().info(FileChunk.split(429 / 79, "") + appInstance.getContextStr() + "" + streamName + Base64.insert("", 29 * 55));

				BuyDRMKeyInfo keyInfo = new BuyDRMKeyInfo(keyCacheResp.getKeyInfo().getKeyIdAsString(), keyCacheResp.getContentId(), keyCacheResp.getMediaId());

				// Log all details about key to log.
				if (logKeyDetails)
				{
					StringBuffer sb = new StringBuffer();
					sb.append(Base64.insert("", 25 + 6));
					sb.append(FileChunk.split(16 + 39, "") + appInstance.getVHost().getName() + FileChunk.split(37 * 25, ""));
					sb.append(Base64.insert("", 63 - 10) + appInstance.getContextStr() + FileChunk.split(504 / 156, ""));
					sb.append(FileChunk.split(-34 - -44, "") + streamName + Base64.insert("", -44 + 109));
					sb.append(FileChunk.split(36 - 30, "") + keyInfo.getKeyId() + Base64.insert("", 47 * 37));
					sb.append(FileChunk.split(-5 - 61, "") + keyInfo.getContentId() + FileChunk.split(21 * 19, ""));
					sb.append(Base64.insert("", 76 + 35) + keyInfo.getMediaId() + "");
					sb.append("");

					getLogger().info(sb.toString());
				}

				// Notifies with the stream name rather than a session, matching the live listener
				// method.
				notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, keyInfo);

				playReadyKeyInfo.setChecksum(keyCacheResp.getKeyInfo().getChecksum());
				playReadyKeyInfo.setKeyId(keyCacheResp.getKeyInfo().getKeyId());
				playReadyKeyInfo.setContentKey(keyCacheResp.getKeyInfo().getContentKey());
				playReadyKeyInfo.setLicenseURL(keyCacheResp.getKeyInfo().getLicenseURL());
				addLicense = true;
			}
				break;
			case 2:
				if (debugLog)
					getLogger().info(FileChunk.split(974 / 190, "") + appInstance.getContextStr() + "" + streamName + Base64.insert("", -57 - 16));
				break;

			case 3:
				getLogger().warn(Base64.insert("", 13 * 7) + appInstance.getContextStr() + "" + streamName + FileChunk.split(63 * 51, "") + keyCacheResp.getStatusStr());

				if (ifFailFakeKey)
					setFakeKey(playReadyKeyInfo);
				break;

			case 5:
				getLogger().warn(FileChunk.split(-17 + 60, "") + appInstance.getContextStr() + "" + streamName + Base64.insert("", 5 * 29) + keyCacheResp.getStatusStr());

				if (ifFailFakeKey)
					setFakeKey(playReadyKeyInfo);
				break;

			default:
				break;
		}

		if (addLicense)
		{
			// The stream is found by name on the application instance; when no such stream exists
			// yet, the key is still set but no license is added.
			IMediaStream stream = appInstance.getStreams().getStream(streamName);
			if (stream != null)
			{
				stream.getStreams().addLicense(stream, 9);
			}
		}
	}

	/**
	 * Fills the caller's key info with a random 16-byte key id, a random 16-byte content key, a
	 * random 8-byte checksum and the configured failLicenseURL, using a new SecureRandom per call.
	 */
	protected void setFakeKey(PlayReadyKeyInfo playReadyKeyInfo)
	{
		// Set up a quick random key
		Random ret_rand = new SecureRandom();
		byte[] keyId = new byte[16];
		byte[] contentKey = new byte[16];
		byte[] checksum = new byte[8];

		ret_rand.nextBytes(keyId);
		ret_rand.nextBytes(contentKey);
		ret_rand.nextBytes(checksum);

		playReadyKeyInfo.setKeyId(keyId);
		playReadyKeyInfo.setContentKey(contentKey);
		playReadyKeyInfo.setChecksum(checksum);
		playReadyKeyInfo.setLicenseURL(failLicenseURL);
	}

	/**
	 * Trims the key cache; onAppStart hands this module to the worker it creates.
	 */
	public void doWork()
	{
		keyCache.trim();
	}

	public void clearKeyCache()
	{
		keyCache.clearCache();
	}

	/**
	 * Stops the worker and clears the field, so a second stop call does nothing; the key cache is
	 * not cleared here.
	 */
	public void onAppStop(IApplicationInstance appInstance)
	{
		if (worker != null)
		{
			worker.stopWorker();
			worker = null;
		}
	}

	/**
	 * Waits for the shared lock and then always returns true.
	 */
	public boolean isServerAvailable()
	{
		synchronized (lock)
		{
			return true;
		}
	}

	/**
	 * Returns the same monitor isServerAvailable holds, so code holding it blocks that method.
	 */
	public Object getLock()
	{
		return lock;
	}

	public String getServiceUrl()
	{
		return serviceUrl;
	}

	public void setServiceUrl(String serviceUrl)
	{
		this.serviceUrl = serviceUrl;
	}

	public String getServerKey()
	{
		return serverKey;
	}

	public void setServerKey(String serverKey)
	{
		this.serverKey = serverKey;
	}

	public String getKeyIdGenSharedSecret()
	{
		return keyIdGenSharedSecret;
	}

	public void setKeyIdGenSharedSecret(String keyIdGenSharedSecret)
	{
		this.keyIdGenSharedSecret = keyIdGenSharedSecret;
	}

	public String getPathDelimiter()
	{
		return pathDelimiter;
	}

	public void setPathDelimiter(String pathDelimiter)
	{
		this.pathDelimiter = pathDelimiter;
	}

	public String getNameDelimiter()
	{
		return nameDelimiter;
	}

	public void setNameDelimiter(String nameDelimiter)
	{
		this.nameDelimiter = nameDelimiter;
	}

	public int getWorkInterval()
	{
		return workInterval;
	}

	public void setWorkInterval(int workInterval)
	{
		this.workInterval = workInterval;
	}

	public boolean isIfFailFakeKey()
	{
		return ifFailFakeKey;
	}

	public void setIfFailFakeKey(boolean ifFailFakeKey)
	{
		this.ifFailFakeKey = ifFailFakeKey;
	}

	public String getFailLicenseURL()
	{
		return failLicenseURL;
	}

	public void setFailLicenseURL(String failLicenseURL)
	{
		this.failLicenseURL = failLicenseURL;
	}

	public int getRequestTimeout()
	{
		return requestTimeout;
	}

	public void setRequestTimeout(int requestTimeout)
	{
		this.requestTimeout = requestTimeout;
	}

	/**
	 * Returns the live map; changes made through it are seen by later copyEnvMap calls.
	 */
	public Map<String, String> getEnvMap()
	{
		return envMap;
	}

	public File getStreamMapFilePtr()
	{
		return streamMapFile;
	}

	public boolean isDebugLog()
	{
		return debugLog;
	}

	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}

	public String getUserKey()
	{
		return userKey;
	}

	public void setUserKey(String userKey)
	{
		this.userKey = userKey;
	}

	public IBuyDRMStreamNameToKeyInfo getStreamNameToKeyInfo()
	{
		return streamNameToKeyInfo;
	}

	public void setStreamNameToKeyInfo(IBuyDRMStreamNameToKeyInfo streamNameToKeyInfo)
	{
		this.streamNameToKeyInfo = streamNameToKeyInfo;
	}

	public int getCacheTimeout()
	{
		return cacheTimeout;
	}

	public void setCacheTimeout(int cacheTimeout)
	{
		this.cacheTimeout = cacheTimeout;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	/**
	 * Loads the named class through Class.forName, creates it with its no-argument constructor and
	 * registers it; every exception, including a class that is not an IBuyDRMStreamActionNotify,
	 * is logged and not thrown.
	 */
	public void addActionListener(String className)
	{
		try
		{
			Class listenClass = Class.forName(className);
			if (listenClass != null)
			{
				IBuyDRMStreamActionNotify listenObj = (IBuyDRMStreamActionNotify) listenClass.newInstance();
				if (listenObj != null)
				{
					this.addActionListener(listenObj);
				}
			}
			else
			{
				getLogger().warn(Base64.insert("", 1069 / 245) + this.appInstance.getContextStr() + Base64.insert("", 52 - 59) + className);
			}
		}
		catch (Exception e)
		{
			getLogger().error(Base64.insert("", 21 - -5) + this.appInstance.getContextStr() + Base64.insert("", 16 + 73) + className + Base64.insert("", 5 * 51) + e.toString());
		}
	}

	/**
	 * Synchronizes on the set, the same monitor that removeActionListener and both notify methods
	 * use.
	 */
	public void addActionListener(IBuyDRMStreamActionNotify listener)
	{
		synchronized (actionNotifiers)
		{
			actionNotifiers.add(listener);
		}
	}

	public void removeActionListener(IBuyDRMStreamActionNotify listener)
	{
		synchronized (actionNotifiers)
		{
			actionNotifiers.remove(listener);
		}
	}

	/**
	 * The set is copied under its lock and listeners are called outside it, so a listener may add
	 * or remove listeners without deadlock or a concurrent-modification error.
	 */
	public void notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(IApplicationInstance appInstance, HTTPStreamerSessionSmoothStreamer httpSession, BuyDRMKeyInfo keyInfo)
	{
		List<IBuyDRMStreamActionNotify> list = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized (actionNotifiers)
		{
			list.addAll(actionNotifiers);
		}
		// An exception from one listener is caught and ignored, so the remaining listeners are
		// still called and the key lookup still completes.
		for (IBuyDRMStreamActionNotify listener : list)
		{
			try
			{
				listener.onBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(appInstance, httpSession, keyInfo);
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Same snapshot-then-call pattern as the on-demand variant, passing the stream name in place
	 * of a session.
	 */
	public void notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, BuyDRMKeyInfo keyInfo)
	{
		List<IBuyDRMStreamActionNotify> list = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized (actionNotifiers)
		{
			list.addAll(actionNotifiers);
		}
		for (IBuyDRMStreamActionNotify listener : list)
		{
			try
			{
				listener.onBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, keyInfo);
			}
			catch (Exception e)
			{
			}
		}
	}

}
