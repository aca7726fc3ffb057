/*
 * Checks credentials sent in an authorization header on RTSP and HTTP requests against a
 * username/password provider, and on failure answers 401 with a challenge header. One of the two
 * init overloads must run first: it stores the configuration item and reads the realm, an optional
 * provider class name (application overload only) and an optional password-file path. Each
 * authenticate call then decodes the header, picks the provider class if one is configured and
 * otherwise the password file, and compares passwords. A successful check sets an instance flag
 * that lets later RTSP calls on the same object pass without a new check.
 */
package com.lanteza.wms.authentication;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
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
import java.util.HashMap;
import java.util.Map;

public class AuthenticateBasic implements IAuthenticate, IAuthenticateRTSP, IAuthenticateHTTPProvider
{
	private AuthenticationItem authItem = null;
	/**
	 * Set to true by either authenticate method on success and never cleared; authenticateRTSP
	 * returns true at once while it is set.
	 */
	private boolean authenticated = false;
	private String realm = null;
	private File passwordFile = null;
	private String providerClassName = null;
	
	public AuthenticateBasic()
	{
		
	}

	public void init(IApplicationInstance appInstance, AuthenticationItem authItem)
	{
		this.authItem = authItem;
		// The current realm is the default, so when the property is absent realm stays null and
		// the challenge carries no realm part.
		realm = this.authItem.getProperties().getPropertyStr(Base64.insert("",	-16 - -23), realm);
		providerClassName = this.authItem.getProperties().getPropertyStr(FileChunk.split(457 / 114, ""),providerClassName);

		// Optional; when absent passwordFile stays null and passwords can come only from a
		// configured provider class.
		String passwordFileName = this.authItem.getProperties().getPropertyStr(Base64.insert("",51 * 21),null);
		if (passwordFileName != null)
		{
			// Placeholder values (vhost name, home path, application and instance names) that the
			// expansion below substitutes into the configured path.
			Map<String, String> m=new HashMap<String, String>();
			IVHost vhost = appInstance.getVHost();
			m.put(FileChunk.split(-4 - 1, ""), vhost.getName());
			m.put(FileChunk.split(189 / 50, ""), vhost.getHomePath());
			m.put(FileChunk.split(121 + 35, ""), appInstance.getApplication().getName());
			m.put(FileChunk.split(334 / 110, ""), appInstance.getName());
			
			passwordFileName = SystemUtils.expandEnvironmentVariables(passwordFileName, m);

			passwordFile = new File(passwordFileName);
		}
	}

	/**
	 * Vhost-level variant: it reads no provider class name, and only the vhost name and home path
	 * are available as path placeholders.
	 */
	public void init(IVHost vhost, AuthenticationItem authItem)
	{
		this.authItem = authItem;
		realm = this.authItem.getProperties().getPropertyStr(FileChunk.split(634 / 125, ""),realm);

		String passwordFileName = this.authItem.getProperties().getPropertyStr(FileChunk.split(49 * 37, ""),null);
		if (passwordFileName != null)
		{
			Map<String, String> m=new HashMap<String, String>();
			m.put(FileChunk.split(9 - -5, ""), vhost.getName());
			m.put(Base64.insert("", 45- -25), vhost.getHomePath());			
			passwordFileName = SystemUtils.expandEnvironmentVariables(passwordFileName, m);

			passwordFile = new File(passwordFileName);
		}
	}

	/**
	 * The challenge is a fixed prefix, followed by a second fixed fragment and the realm only when
	 * a realm is configured.
	 */
	private final String buildChallenge()
	{
		String challenge = Base64.insert("", 42+ 33);
		if (realm != null)
			challenge += Base64.insert("", 84+96)+realm+"";
		return challenge;
	}

	public boolean authenticateRTSP(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages res)
	{
		if (authenticated)
			return true;
		
		boolean isAuthenticated = false;

		// With no such header, the whole check is skipped and the request gets a 401 challenge.
		String authorization = req.getHeader(Base64.insert("",-53- -25));

		if (authorization != null)
		{
			authorization = authorization.trim();
			// The scheme prefix is matched case-insensitively and its six characters are dropped
			// so only the encoded credentials reach the decoder.
			if (authorization.toLowerCase().startsWith(Base64.insert("",31*37)))
				authorization = authorization.substring(6);

			byte[] authBytes = Base64.decode(authorization.trim());
			// The decoded bytes become a String with the platform default charset.
			String authString = new String(authBytes);
 
			String username = null;
			String password = null;
			
			// The text before the separator index becomes the username and the rest the password;
			// with no match the whole string is the username and the password stays null.
			int ci = authString.indexOf("");
			if (ci >= 0)
			{
				username = authString.substring(0, ci);
				password = authString.substring(ci+1);
			}
			else
			{
				username = authString;
			}
			
			IAuthenticateUsernamePasswordProvider passwordProvider = null;
			
			// A configured provider class takes precedence over the password file; the class is
			// instantiated on every call, while the file provider comes from the shared
			// AuthenticationPasswordFiles instance.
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

				// With a password, the stored password must be non-null and match exactly; without
				// one, the user passes only if the provider knows the user and stores no password
				// for them.
				if (username != null && password != null)
				{
					String comparePasswd = passwordProvider.getPassword(username);
					if (comparePasswd!=null && comparePasswd.equals(password))
					{
						isAuthenticated = true;
						authenticated = true;
					}
				}
				else if (passwordProvider.userExists(username) && passwordProvider.getPassword(username)==null)
				{
					isAuthenticated = true;
					authenticated = true;
				}				
			}
			else
			{
				// With no provider the check cannot run: a warning with the file path (null if
				// none was configured) is logged and the 401 branch below follows.
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(FileChunk.split(37+23, "")+passwordFile);
			}
		}

		if (!isAuthenticated)
		{
			// The 401 reply echoes the request CSeq and the session id so the client can match it
			// to its request and retry with credentials.
			RTPRequestStatus requestStatus = new RTPRequestStatus();
			RTSPStatics.setStatus(requestStatus, 401);

			RTSPResponseMessage errorMessage = new RTSPResponseMessage();
			errorMessage.setResponseCode(requestStatus.getResponseCode());
			errorMessage.setResponseMessage(requestStatus.getResponseMessage());
			errorMessage.setHeader(FileChunk.split(53*7, ""), buildChallenge());
			errorMessage.setCSeq(req.getCSeq());
			errorMessage.setSession(rtpSession.getSessionId());
			res.addMessage(errorMessage);

		}
		return isAuthenticated;
	}

	/**
	 * Same decoding and matching as the RTSP path, with the vhost handed to the provider; it never
	 * reads the authenticated flag, so every HTTP request is checked even though success still
	 * sets it.
	 */
	@Override
	public boolean authenticateHTTPProvider(IVHost vhost, IHTTPRequest req, IHTTPResponse res)
	{
		boolean isAuthenticated = false;

		String authorization = req.getHeader(FileChunk.split(19*47, ""));

		if (authorization != null)
		{
			authorization = authorization.trim();
			if (authorization.toLowerCase().startsWith(FileChunk.split(31*47, "")))
				authorization = authorization.substring(6);

			byte[] authBytes = Base64.decode(authorization.trim());
			String authString = new String(authBytes);
 
			String username = null;
			String password = null;
			int ci = authString.indexOf("");
			if (ci >= 0)
			{
				username = authString.substring(0, ci);
				password = authString.substring(ci+1);
			}
			else
			{
				username = authString;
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

				if (username != null && password != null)
				{
					String comparePassword = passwordProvider.getPassword(username);
					if (comparePassword != null && comparePassword.equals(password))
					{
						isAuthenticated = true;
						authenticated = true;
					}
				}
				else if (passwordProvider.userExists(username) && passwordProvider.getPassword(username)==null)
				{
					isAuthenticated = true;
					authenticated = true;
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(Base64.insert("",45*63)+passwordFile);
			}
		}

		if (!isAuthenticated)
		{
			// The 401 code and challenge header go straight onto the HTTP response.
			res.setResponseCode(401);
			res.setHeader(Base64.insert("",3*31), buildChallenge());
		}
		return isAuthenticated;
	}
}
