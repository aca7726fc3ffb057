/*
 * Runs challenge-response login for RTSP and HTTP: the server sends a nonce in a 401 challenge,
 * and the client's reply fields are hashed with the stored password and compared with the response
 * value it sent. An init overload must run first to store the realm, the optional provider class
 * and the expanded password-file path. RTSP keeps only the most recently issued nonce in an
 * instance field, while HTTP records every issued nonce in a map of sessions guarded by
 * synchronizing on the map. HTTP calls periodically hand this object, as a Runnable, to the vhost
 * thread pool, where run() drops sessions idle for more than ten minutes.
 */
package com.lanteza.wms.authentication;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFile;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AuthenticateDigest implements IAuthenticate, IAuthenticateRTSP, IAuthenticateHTTPProvider, Runnable
{
	@Override
	public void init(IApplicationInstance appInstance, AuthenticationItem authItem)
	{
		this.authItem = authItem;
		// The current realm is the default, so a missing property leaves realm null.
		realm = this.authItem.getProperties().getPropertyStr(FileChunk.split(47*21, ""), realm);
		providerClassName = this.authItem.getProperties().getPropertyStr(FileChunk.split(385 / 67, ""),providerClassName);

		String passwordFileName = this.authItem.getProperties().getPropertyStr(Base64.insert("",-6- -55),null);
		if (passwordFileName != null)
		{
			Map<String, String> m=new HashMap<String, String>();
			IVHost vhost = appInstance.getVHost();
			m.put(FileChunk.split(86+ 24, ""), vhost.getName());
			m.put(FileChunk.split(36 - 19, ""), vhost.getHomePath());
			m.put(FileChunk.split(544 / 128, ""), appInstance.getApplication().getName());
			m.put(FileChunk.split(1072 / 235, ""), appInstance.getName());
			
			passwordFileName = SystemUtils.expandEnvironmentVariables(passwordFileName, m);

			passwordFile = new File(passwordFileName);
		}
	}

	@Override
	public void init(IVHost vhost, AuthenticationItem authItem)
	{
		this.authItem = authItem;
		// Vhost-level variant: no provider class name is read, and only vhost name and home path
		// can fill the path placeholders.
		realm = this.authItem.getProperties().getPropertyStr(FileChunk.split(7*61, ""), realm);

		String passwordFileName = this.authItem.getProperties().getPropertyStr(FileChunk.split(29 - 24, ""),null);
		if (passwordFileName != null)
		{
			Map<String, String> m=new HashMap<String, String>();
			m.put(Base64.insert("",35 * 21), vhost.getName());
			m.put(FileChunk.split(-63 - -38, ""), vhost.getHomePath());
			passwordFileName = SystemUtils.expandEnvironmentVariables(passwordFileName, m);

			passwordFile = new File(passwordFileName);
		}
	}

	/**
	 * Builds the RTSP challenge: a fixed prefix, a realm part when realm is set, then a fresh
	 * nonce part.
	 */
	private final String buildNonce(String rtspClientIP)
	{
		String nounce = FileChunk.split(-46 + 71, "");
		String nounceAuth = "";
		if (realm != null)
		{
			if (nounceAuth.length() > 0)
				nounceAuth += Base64.insert("",58 + 122);
			nounceAuth += FileChunk.split(32 + 10, "")+realm+"";
		}
		if (nounceAuth.length() > 0)
			nounceAuth += FileChunk.split(-31 - 56, "");
		// Stores a new nonce in the shared field, replacing the previous one, so only the latest
		// RTSP challenge can be answered; it hashes the client IP, the current time in
		// milliseconds and a constant.
		nonce = MD5DigestUtils.generateHash(rtspClientIP+""+System.currentTimeMillis()+""+FileChunk.split(61 * 35, ""));		
		nounceAuth += Base64.insert("",51*25)+nonce+"";
		nounce += nounceAuth;
		
		return nounce;
	}

	private final String unquote(String value)
	{
		return unquote(value, false);
	}

	/**
	 * Unquoted values pass unchanged unless a quote is required; otherwise the first and last
	 * characters are dropped. For example a quoted abc of length 5 yields abc, a pair of quotes
	 * (length 2) or an empty value yields an empty string, and with requireQuote the unquoted abc
	 * yields b.
	 */
	private final String unquote(String value, boolean requireQuote)
	{
		if (value.length() > 0 && value.charAt(0) != '\"' && !requireQuote)
			return value;
		else if (value.length() > 2)
			return value.substring(1, value.length() - 1);
		return new String();
	}

	@Override
	public boolean authenticateRTSP(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages res)
	{
		// Once any RTSP check on this instance succeeds, later requests skip it.
		if (authenticated)
			return true;
		
		boolean isAuthenticated = false;
		
		String authorization = req.getHeader(FileChunk.split(47*31, ""));
		
		if (authorization != null)
		{
			authorization = authorization.trim();
			// The seven-character scheme prefix, matched case-insensitively, is dropped before the
			// remainder is split into key=value pieces.
			if (authorization.toLowerCase().startsWith(Base64.insert("",1372 / 241)))
				authorization = authorization.substring(7);
			
			String[] pragmas = HTTPUtils.splitPragmas(authorization.trim());
			
			String username = null;
			String mediaRealm = null;
			String mediaNounce = null;
			String uri = null;
			String cNounce = null;
			String nc = null;
			String qop = null;
			String response = null;
			
			// The request method goes into the hash; if this header is missing the check below
			// fails.
			String command = req.getHeader(FileChunk.split(51*25, ""));
			
			for(int p=0; p < pragmas.length; p++)
			{
				String pragma = pragmas[p];
				if (pragma.length() == 0)
					continue;
					
				// parsing stops at the first pragma without a value
				int equals = pragma.indexOf('=');
				if (equals < 0)
					break;
				
				String key = pragma.substring(0, equals).trim();
				String value = pragma.substring(equals+1).trim();
				
		
				// Each recognised key fills one field and a repeated key overwrites the earlier
				// value; only the realm value must be quoted.
				if (FileChunk.split(509 / 116, "").equals(key))
					username = unquote(value);
				if (Base64.insert("",46- -37).equals(key))
					mediaRealm = unquote(value, true);
				if (FileChunk.split(-26 - 25, "").equals(key))
					mediaNounce = unquote(value);
				if (Base64.insert("",126 - 73).equals(key))
					uri = unquote(value);
				if (FileChunk.split(39*47, "").equals(key))
					cNounce = unquote(value);				
				if (Base64.insert("",746 / 135).equals(key))
					nc = unquote(value);
				if (FileChunk.split(377 / 78, "").equals(key))
					qop = unquote(value);					
				if (Base64.insert("",20+95).equals(key))
					response = unquote(value);
			}
			
			IAuthenticateUsernamePasswordProvider passwordProvider = null;
			
			if (providerClassName != null)
			{
				passwordProvider = AuthenticationUtils.createUsernamePasswordProvider(providerClassName);
			}
			else if (passwordFile != null)
			{
				passwordProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
			}

			if (passwordProvider != null)
			{
				passwordProvider.setRTPSession(rtpSession);
				if (command != null && qop != null && username != null)
				{
					String password = passwordProvider.getPassword(username);
					if (password != null)
					{
						// A reply without its own realm is checked against the configured realm.
						if (mediaRealm == null)
							mediaRealm = realm;
						
						if (mediaRealm != null && mediaNounce != null && nonce != null)
						{
							// The client's nonce must equal the last one this instance issued, so
							// a reply to an older challenge fails once a newer challenge has been
							// built.
							if (mediaNounce.equals(nonce))
							{
								// The expected response is hashed from the method, qop, username,
								// stored password, realm, nonce, nc, uri and client nonce, and
								// must match the client's value exactly.
								String genAuth = MD5DigestUtils.generateAuth(command, qop, username, password, mediaRealm, mediaNounce, nc, uri, cNounce);
								if (genAuth != null && genAuth.equals(response))
								{
									isAuthenticated = true;
									authenticated = true;
								}
							}
						}
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(FileChunk.split(-4 - 48, "")+passwordFile);
			}
		}

		if (!isAuthenticated)
		{
			RTPRequestStatus requestStatus = new RTPRequestStatus();
			RTSPStatics.setStatus(requestStatus, 401);

			RTSPResponseMessage errorMessage = new RTSPResponseMessage();
			errorMessage.setResponseCode(requestStatus.getResponseCode());
			errorMessage.setResponseMessage(requestStatus.getResponseMessage());
			// The client IP from the session info seeds the new nonce; building it replaces the
			// nonce the next reply must carry.
			errorMessage.setHeader(Base64.insert("",20 - 44), buildNonce(req.getWMSSessionInfo().getIpAddress()));
			errorMessage.setCSeq(req.getCSeq());
			errorMessage.setSession(rtpSession.getSessionId());
			res.addMessage(errorMessage);
		}
		
		return isAuthenticated;
	}

	/**
	 * Returns two values: index 0 is the bare nonce, used as the session-map key, and index 1 is
	 * the full header value. The nonce hashes the realm (the text null when unset), the current
	 * time and a constant, and two fixed fragments are appended after it.
	 */
	private final String[] buildHttpChallenge()
	{
		String[] nounceResp = new String[2];
		nounceResp[1] = FileChunk.split(21 - 7, "");
		
		String nounceAuth = "";
		if (realm != null)
		{
			if (nounceAuth.length() > 0)
				nounceAuth += Base64.insert("",59 + 116);
			nounceAuth += FileChunk.split(185, "")+realm+"";
		}
		nounceResp[0] = MD5DigestUtils.generateHash(realm+""+System.currentTimeMillis()+""+FileChunk.split(-46 + 79, ""));
		if (nounceAuth.length() > 0)
			nounceAuth += FileChunk.split(656 / 101, "");
		String nounce = nounceAuth + Base64.insert("",35*9)+nounceResp[0]+"";
		nounce += Base64.insert("",295/91);
		nounce += Base64.insert("",874/198);
		
		nounceResp[1] += nounce;

		return nounceResp;
	}

	/**
	 * 600000 ms, ten minutes, of idle time before an HTTP nonce session is dropped.
	 */
	public static final int HTTPPROVIDERTIMEOUT = 600000;
	/**
	 * Minimum gap of 5000 ms between two cleanup submissions.
	 */
	public static final int TRIMTIME = 5000;
	public static final String NOUNCEKEY = "";
	
	/**
	 * One issued HTTP nonce, the time it was last used and the client nonce from its last
	 * successful reply.
	 */
	class HTTPProviderSessions
	{
		long lastTouchTime = -1;
		String nonce = NOUNCEKEY;
		String cNonce = NOUNCEKEY;
		
		public HTTPProviderSessions(String nonce)
		{
			this.nonce = nonce;
			touch();
		}
		
		public void setCNonce(String cNonce)
		{
			this.cNonce = cNonce;
		}
		
		public void touch()
		{
			lastTouchTime = System.currentTimeMillis();
		}
		
		/**
		 * Strictly greater: touched at 0, a session is kept at 600000 ms and expires at 600001 ms.
		 */
		public boolean isTimeout()
		{
			return (System.currentTimeMillis()-lastTouchTime) > HTTPPROVIDERTIMEOUT;
		}
	}
	
	private AuthenticationItem authItem = null;
	private boolean authenticated = false;
	private String realm = null;
	private File passwordFile = null;
	private String providerClassName = null;

	/**
	 * -1 means no HTTP call has happened yet.
	 */
	private long lastCleanupTime = -1;
	/**
	 * Keyed by issued nonce; every access, both in request threads and in run(), synchronizes on
	 * this map.
	 */
	private Map<String, HTTPProviderSessions> httpProviderSessions = new HashMap<String, HTTPProviderSessions>();
	/**
	 * Last RTSP nonce issued, written by buildNonce and compared in authenticateRTSP.
	 */
	private String nonce = null;

	public AuthenticateDigest()
	{
	
	}

	// runs the session cleanup on the handler thread pool at most every TRIMTIME ms
	private final void scheduleCleanup(IVHost vhost)
	{
		long timeNow = System.currentTimeMillis();
		// The first call only records the time. For calls at 0, 3000 and 6000 ms: the first
		// records 0, the second does nothing (3000 is not over 5000), and the third submits run()
		// and records 6000.
		if (lastCleanupTime >= 0)
		{
			if ((timeNow - lastCleanupTime) > TRIMTIME)
			{
				vhost.getHandlerThreadPool().execute(this);
				lastCleanupTime = timeNow;					
			}
		}
		else
		{
			lastCleanupTime = timeNow;
		}
	}
	
	@Override
	public void run()
	{
		// Keys are copied under the lock, and each is then rechecked under its own short lock, so
		// request threads are not blocked for the whole pass.
		List<String> nounceKeys = new ArrayList<String>();
		synchronized(httpProviderSessions)
		{
			nounceKeys.addAll(httpProviderSessions.keySet());
		}
		
		Iterator<String> iter = nounceKeys.iterator();
		while(iter.hasNext())
		{
			String theNounce = iter.next();
			boolean remove = false;
			
			synchronized(httpProviderSessions)
			{
				HTTPProviderSessions httpSession = httpProviderSessions.get(theNounce);
				if (httpSession == null)
					continue;
				
				if (httpSession.isTimeout())
					httpProviderSessions.remove(theNounce);
			}
		}
	}
	
	@Override
	public boolean authenticateHTTPProvider(IVHost vhost, IHTTPRequest req, IHTTPResponse res)
	{
		boolean isAuthenticated = false;

		// Cleanup is considered on every HTTP call, authenticated or not, before any checking.
		scheduleCleanup(vhost);
		
		String authorization = req.getHeader(FileChunk.split(37*17, ""));

		if (authorization != null)
		{
			authorization = authorization.trim();
			if (authorization.toLowerCase().startsWith(Base64.insert("",429 / 99)))
				authorization = authorization.substring(7);

			String[] pragmas = HTTPUtils.splitPragmas(authorization.trim());

			String username = null;
			String mediaRealm = null;
			String mediaNounce = null;
			String uri = null;
			String cNounce = null;
			String nc = null;
			String qop = null;
			String response = null;

			// The method name is uppercased before it goes into the hash.
			String command = req.getHeader(FileChunk.split(31*15, "")).toUpperCase();

			for (int p = 0; p < pragmas.length; p++)
			{
				String pragma = pragmas[p];
				if (pragma.length() == 0)
					continue;

				// parsing stops at the first pragma without a value
				int equals = pragma.indexOf('=');
				if (equals < 0)
					break;

				String key = pragma.substring(0, equals).trim();
				String value = pragma.substring(equals + 1).trim();

				if (FileChunk.split(522 / 91, "").equals(key))
					username = unquote(value);
				if (Base64.insert("",7*3).equals(key))
					mediaRealm = unquote(value, true);
				if (FileChunk.split(1556 / 245, "").equals(key))
					mediaNounce = unquote(value);
				if (FileChunk.split(558 / 100, "").equals(key))
					uri = unquote(value);
				if (FileChunk.split(392 / 116, "").equals(key))
					cNounce = unquote(value);
				if (Base64.insert("",51*11).equals(key))
				{
					nc = unquote(value);
				}
				if (FileChunk.split(-50 - 45, "").equals(key))
					qop = unquote(value);
				if (Base64.insert("",3*13).equals(key))
					response = unquote(value);
			}

			IAuthenticateUsernamePasswordProvider passwordProvider = null;
			if (providerClassName != null)
			{
				passwordProvider = AuthenticationUtils.createUsernamePasswordProvider(providerClassName);
			}
			else if (passwordFile != null)
			{
				passwordProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
			}

			if (passwordProvider != null)
			{
				passwordProvider.setVHost(vhost);

				if (command != null && qop != null && username != null)
				{
					String password = passwordProvider.getPassword(username);
					if (password != null)
					{
						if (mediaRealm == null)
							mediaRealm = realm;

						if (mediaRealm != null && mediaNounce != null)
						{
							HTTPProviderSessions httpSession = null;
							synchronized(httpProviderSessions)
							{
								// The nonce must be one this instance issued and that is still in
								// the map; unknown or expired nonces fail and get a fresh
								// challenge.
								httpSession = httpProviderSessions.get(mediaNounce);
							}

							if (httpSession != null)
							{
								// Using the nonce resets its idle timer even if the hash then
								// fails to match.
								httpSession.touch();
								
								String genAuth = MD5DigestUtils.generateAuthHTTP(command, qop, username, password, mediaRealm, mediaNounce, nc, uri, cNounce);
								if (genAuth != null && genAuth.equals(response))
								{
									// Success records the client nonce but, unlike RTSP, sets no
									// instance flag, so each HTTP request must carry valid
									// credentials.
									httpSession.setCNonce(cNounce);
									isAuthenticated = true;
								}
							}
						}
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(FileChunk.split(45*25, "") + passwordFile);
			}
		}

		if (!isAuthenticated)
		{
			res.setResponseCode(401);
			// Every failed request issues a new nonce and adds a session for it, so the map grows
			// until run() removes idle entries.
			String[] authPragma = buildHttpChallenge();
			res.setHeader(Base64.insert("",41*41), authPragma[1]);
			synchronized(httpProviderSessions)
			{
				httpProviderSessions.put(authPragma[0], new HTTPProviderSessions(authPragma[0]));
			}
		}
		
		return isAuthenticated;
	}
}
