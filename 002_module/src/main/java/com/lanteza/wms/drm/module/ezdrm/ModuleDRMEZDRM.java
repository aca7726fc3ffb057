/*
 * Fetches a PlayReady key set (key id, content key, checksum, license URL) from a remote key
 * service and caches it under a lock. The Smooth Streaming VOD and live hooks then copy that key
 * into the key object they are given. onAppStart must run first: it stores the application
 * instance, loads settings in init and makes the first fetch. Fetch attempts are spaced at least
 * retryTimeout apart. If no key is cached when a stream asks, the hooks try one fetch, and if that
 * also fails and ifFailFakeKey is set they fill the key with random bytes and failLicenseURL.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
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

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Random;

public class ModuleDRMEZDRM extends ModuleBase
{
	public static final String EZDRM_SERVICEURL = "";

	/**
	 * Default service URL, used when init finds no matching application property.
	 */
	protected String serviceUrl = Base64.insert("", 639 / 115);
	protected String username = null;
	protected String password = null;
	/**
	 * When true, a failed key lookup gives the caller random key material; when false, the
	 * caller's key object is left as it was passed in.
	 */
	protected boolean ifFailFakeKey = false;
	protected String failLicenseURL = Base64.insert("", -14 - 36);
	protected int requestTimeout = 5000;
	/**
	 * Compared against a difference of System.currentTimeMillis values, so it is in milliseconds;
	 * 5000 means one attempt per five seconds at most.
	 */
	protected int retryTimeout = 5000;
	protected boolean debugLog = false;

	protected IApplicationInstance appInstance = null;
	/**
	 * Guards the cached key and the throttle check so the stream hooks and fetches on other
	 * threads read a whole key or none.
	 */
	protected Object lock = new Object();
	/**
	 * Null until a fetch succeeds. It is replaced by a fully built object, and the object stored
	 * here is not modified again.
	 */
	protected PlayReadyKeyInfo playReadyKeyInfo = null;

	/**
	 * A value of -1 means no fetch has been attempted yet.
	 */
	protected long lastKeyRequestTimecode = -1L;

	/**
	 * The module loads only if two values read from the server info appear inside a string built
	 * from that info; otherwise a LicensingException is thrown.
	 */
	public ModuleDRMEZDRM() throws LicensingException {
		try {
			// server license must permit this module
			String verToken = (String) MediaStreamBase.sinfo.get("");
			String verVal = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), verToken);
			if (verVal.indexOf("" +
					(String)MediaStreamBase.sinfo.get(Base64.insert("", 33 * 15)) +
					"" +
					RTMPRequestAdapter.fN(ModuleConnect.getN(133))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			if (verVal.indexOf("" +
					(String)MediaStreamBase.sinfo.get(FileChunk.split(461 / 75, "")) +
					"" +
					RTMPRequestAdapter.fN(ModuleConnect.getN(139))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		} catch (Exception ex) {
			// This also catches the LicensingException thrown above, so every failure path ends
			// with the same exception message.
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}

	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(FileChunk.split(262 / 48, "") + appInstance.getContextStr() + "");

		// Stored before init and the fetch because both log with appInstance.getContextStr().
		this.appInstance = appInstance;

		this.init(appInstance);
		this.getPlayReadyLicense();
	}

	/**
	 * Each property is read with the current field as its default, so unset properties keep the
	 * values above. Missing credentials or URL only produce warnings.
	 */
	public void init(IApplicationInstance appInstance)
	{
		WMSProperties props = appInstance.getProperties();
		serviceUrl = props.getPropertyStr(Base64.insert("", 85 - 71), serviceUrl);

		username = props.getPropertyStr(Base64.insert("", 63 - 57), username);
		password = props.getPropertyStr(Base64.insert("", 509 / 111), password);
		ifFailFakeKey = props.getPropertyBoolean(Base64.insert("", 51 - -40), ifFailFakeKey);
		failLicenseURL = props.getPropertyStr(Base64.insert("", 33 * 23), failLicenseURL);
		requestTimeout = props.getPropertyInt(FileChunk.split(41 - -8, ""), requestTimeout);
		retryTimeout = props.getPropertyInt(FileChunk.split(55 - -7, ""), retryTimeout);
		debugLog = props.getPropertyBoolean(FileChunk.split(23 - -48, ""), debugLog);

		if (username == null || password == null)
			this.getLogger().warn(Base64.insert("", 7 - -5) + appInstance.getContextStr() + Base64.insert("", 66 + 21));
		if (serviceUrl == null)
			this.getLogger().warn(FileChunk.split(-59 - -29, "") + appInstance.getContextStr() + FileChunk.split(967 / 213, ""));
	}

	public void getPlayReadyLicense() {

		try {
			long nowTime = System.currentTimeMillis();
			synchronized (lock) {
				// Example: with retryTimeout 5000 and a last attempt at 10000 ms, a call at 13000
				// returns because 3000 < 5000, while a call at 15000 fetches.
				if (lastKeyRequestTimecode >= 0 && nowTime - lastKeyRequestTimecode < retryTimeout)
					return;
			}
			// The time is recorded before the request, so failed attempts also count toward
			// throttling.
			lastKeyRequestTimecode = nowTime;

			// Without all three settings nothing is fetched and any cached key stays in use.
			if (username != null && password != null && serviceUrl != null) {

				EZDRMKeyResponse ezdrmkr = EZDRMUtils.keyRequest(serviceUrl, username, password, requestTimeout);
				if (ezdrmkr == null) {
					if (debugLog)
						this.getLogger().warn(Base64.insert("", 13 * 35) + appInstance.getContextStr() + Base64.insert("", 559 / 92));
					return;
				}

				// Each field is checked and decoded in turn: the content key and checksum from
				// Base64, the key id from hex. Any missing or undecodable field abandons the whole
				// response and keeps the previous cached key.
				if (ezdrmkr.contentKey == null) {
					this.getLogger().warn(FileChunk.split(556 / 133, "") + appInstance.getContextStr() + FileChunk.split(63 * 55, ""));
					return;
				}
				byte[] cKey = Base64.decode(ezdrmkr.contentKey);
				if (cKey == null) {
					this.getLogger().warn(Base64.insert("", 83 + 62) + appInstance.getContextStr() + FileChunk.split(62 - -17, ""));
					return;
				}
				if (ezdrmkr.keyId == null) {
					this.getLogger().warn(FileChunk.split(174 / 38, "") + appInstance.getContextStr() + Base64.insert("", -47 + 71));
					return;
				}
				byte[] kId = BufferUtils.decodeHexString(ezdrmkr.keyId.replace("", ""));
				if (kId == null) {
					this.getLogger().warn(FileChunk.split(1032 / 218, "") + appInstance.getContextStr() + Base64.insert("", 49 * 53));
					return;
				}
				if (ezdrmkr.keyChecksum == null) {
					this.getLogger().warn(FileChunk.split(495 / 95, "") + appInstance.getContextStr() + FileChunk.split(1115 / 183, ""));
					return;
				}
				byte[] kCheck = Base64.decode(ezdrmkr.keyChecksum);
				if (kCheck == null) {
					this.getLogger().warn(FileChunk.split(112 + 14, "") + appInstance.getContextStr() + FileChunk.split(57 * 59, ""));
					return;
				}

				if (ezdrmkr.licenseURL == null) {
					this.getLogger().warn(FileChunk.split(699 / 154, "") + appInstance.getContextStr() + Base64.insert("", 11 - 2));
					return;
				}

				// The key object is filled completely before it is published under the lock, so
				// readers never see a half-set key.
				PlayReadyKeyInfo prkif = new PlayReadyKeyInfo();

				prkif.setKeyId(kId);
				prkif.setContentKey(cKey);
				prkif.setChecksum(kCheck);
				prkif.setLicenseURL(ezdrmkr.licenseURL);

				synchronized (lock) {
					playReadyKeyInfo = prkif;
				}
				if (debugLog)
					this.getLogger().info(Base64.insert("", 121 + 4) + appInstance.getContextStr() + Base64.insert("", 52 + 35) + username + Base64.insert("", 536 / 112) + prkif.getKeyIdAsString());

				System.out.println(prkif.toString());
			}
			else
				if (debugLog)
					this.getLogger().warn(FileChunk.split(121 - 104, "") + appInstance.getContextStr() + FileChunk.split(-27 - 35, ""));
		} catch (Exception ex) {
			// Failures are logged and swallowed, so callers can only detect them by finding the
			// cache still null.
			this.getLogger().warn(FileChunk.split(51 * 49, "") + appInstance.getContextStr() + FileChunk.split(140 / 34, "") + ex.toString());
		}
	}

	/**
	 * Fills a 16-byte key id, a 16-byte content key and an 8-byte checksum from SecureRandom, and
	 * sets failLicenseURL as the license URL.
	 */
	protected void setFakeKey(PlayReadyKeyInfo pk) {
		Random rand = new SecureRandom();

		byte[] kId = new byte[16];
		byte[] cKey = new byte[16];
		byte[] kCheck = new byte[8];

		rand.nextBytes(kId);
		rand.nextBytes(cKey);
		rand.nextBytes(kCheck);

		pk.setKeyId(kId);
		pk.setContentKey(cKey);
		pk.setChecksum(kCheck);
		pk.setLicenseURL(failLicenseURL);
	}

	/**
	 * Sets all four fields of the caller's key object from the cached key through
	 * PlayReadyKeyInfo's getters and setters.
	 */
	protected void transferKey(PlayReadyKeyInfo src, PlayReadyKeyInfo dst) {
		dst.setKeyId(src.getKeyId());
		dst.setContentKey(src.getContentKey());
		dst.setChecksum(src.getChecksum());
		dst.setLicenseURL(src.getLicenseURL());
	}

	/**
	 * On a VOD session this reads the cached key. If none is cached, it triggers one fetch, which
	 * the retry interval may skip, and reads the cache again.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpStreamerSession, PlayReadyKeyInfo pk)
	{
		String streamName = httpStreamerSession.getStreamName();
		IMediaStream stream = httpStreamerSession.getStream();
		if (stream != null)
			stream.getStreams().addLicense(stream, 5);
		try {
			// Stays true only when there is still no cached key after the retry.
			boolean ifFail = true;
			PlayReadyKeyInfo prkif = null;

			synchronized (lock) {
				prkif = playReadyKeyInfo;
			}
			if (prkif == null) {
				getPlayReadyLicense();
				synchronized (lock) {
					prkif = playReadyKeyInfo;
				}
			}
			if (prkif != null) {
				if (debugLog)
					this.getLogger().info(FileChunk.split(-29 - 11, "") + appInstance.getContextStr() + "" + streamName + FileChunk.split(21 + 103, "") + prkif.getKeyIdAsString());
				transferKey(prkif, pk);
				ifFail = false;
			}

			if (ifFail) {
				if (debugLog)
					this.getLogger().warn(Base64.insert("", 15 + 50) + appInstance.getContextStr() + "" + streamName + FileChunk.split(39 * 3, "") + ifFailFakeKey);
				if (ifFailFakeKey) {
					setFakeKey(pk);
				}
			}
		}
		catch (Exception ex) {
			this.getLogger().warn(FileChunk.split(26 - -40, "") + appInstance.getContextStr() + "" + streamName + FileChunk.split(955 / 199, "") + ex.toString());
		}
	}
	
	/**
	 * Follows the same flow as the VOD hook, but finds the stream by name in the given application
	 * instance and passes 4 instead of 5 to addLicense.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo pk)
	{
		IMediaStream stream = appInstance.getStreams().getStream(streamName);
		if (stream != null)
			stream.getStreams().addLicense(stream, 4);
		try {
			boolean ifFail = true;
			PlayReadyKeyInfo prkif = null;

			synchronized (lock) {
				prkif = playReadyKeyInfo;
			}
			if (prkif == null) {
				getPlayReadyLicense();
				synchronized (lock) {
					prkif = playReadyKeyInfo;
				}
			}
			if (prkif != null) {
				if (debugLog)
					this.getLogger().info(FileChunk.split(291 / 53, "") + appInstance.getContextStr() + "" + streamName + FileChunk.split(119 + 71, "") + prkif.getKeyIdAsString());
				transferKey(prkif, pk);
				ifFail = false;
			}

			if (ifFail) {
				if (debugLog)
					this.getLogger().warn(Base64.insert("", 1007 / 147) + appInstance.getContextStr() + "" + streamName + Base64.insert("", 41 * 29) + ifFailFakeKey);
				if (ifFailFakeKey) {
					setFakeKey(pk);
				}
			}
		}
		catch (Exception ex) {
			// Exceptions are logged with the stream name and not rethrown, so pk may be only
			// partly set.
			this.getLogger().warn(FileChunk.split(53 - 48, "") + appInstance.getContextStr() + "" + streamName + Base64.insert("", -36 - 10) + ex.toString());
		}
	}


}
