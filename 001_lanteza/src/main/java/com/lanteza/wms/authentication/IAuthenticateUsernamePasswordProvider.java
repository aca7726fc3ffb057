package com.lanteza.wms.authentication;

import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.vhost.IVHost;

/**
 * Gives the passwords of users to the authentication methods.
 */
public interface IAuthenticateUsernamePasswordProvider
{
	/**
	 * The user's password, or null when the user is unknown or has no password.
	 */
	public String getPassword(String username);

	/**
	 * Can be true while getPassword is null: a user may be listed without a password.
	 */
	public boolean userExists(String username);

	/**
	 * The password file ignores both setters.
	 */
	public void setVHost(IVHost vhost);

	public void setRTPSession(RTPSession rtpSession);
}
