/*
 * Supplies user passwords from a text file. A parsed map is kept, and getPassword and userExists
 * reach it through getPasswords. getPasswords compares the file's modification time and length
 * with the last values seen and rereads the whole file when either differs, so edits show without
 * a restart. The vhost and RTP session setters do nothing here, so every caller sees the same
 * users.
 */
package com.lanteza.wms.authentication.file;

import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * A password file: one user a line, the name and then the password, separated by white space.
 * Empty lines and lines that start with # are skipped; a user without a password has none.
 * The file is read again when it changes.
 */
public class AuthenticationPasswordFile implements IAuthenticateUsernamePasswordProvider
{
	private File file = null;
	/**
	 * The -1 start values differ from anything File returns, including 0 for a missing file, so
	 * the first getPasswords call always reads.
	 */
	private long lastModified = -1;
	private long lastLength = -1;
	private Map<String, String> passwords = new HashMap<String, String>();

	public AuthenticationPasswordFile(File file)
	{
		this.file = file;
	}

	private synchronized Map<String, String> getPasswords()
	{
		long modified = file.lastModified();
		long length = file.length();
		// A rewrite that keeps the same length still triggers a reread when the timestamp moves.
		if (modified != lastModified || length != lastLength)
		{
			lastModified = modified;
			lastLength = length;
			// The map is replaced as a whole rather than edited, so a map handed out earlier does
			// not change under its holder.
			passwords = readFile(file);
		}
		return passwords;
	}

	private static Map<String, String> readFile(File file)
	{
		Map<String, String> ret = new HashMap<String, String>();
		// A missing file yields an empty map, so no user exists until the file appears and
		// getPasswords sees its new time and length.
		if (!file.exists())
		{
			WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn("AuthenticationPasswordFile: file not found: " + file);
			return ret;
		}

		BufferedReader in = null;
		try
		{
			in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			String line;
			while ((line = in.readLine()) != null)
			{
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#"))
					continue;

				// Splits at the first run of white space only, so "user1  pass word" gives user1
				// the password "pass word". A lone name maps to null, which userExists still
				// reports as present.
				String[] parts = line.split("\\s+", 2);
				String username = parts[0];
				String password = parts.length > 1 ? parts[1].trim() : null;
				ret.put(username, password);
			}
		}
		catch (Exception e)
		{
			// On a read error the users parsed so far are kept and returned.
			WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).error("AuthenticationPasswordFile.readFile[" + file + "]: " + e.toString());
		}
		finally
		{
			try
			{
				if (in != null)
					in.close();
			}
			catch (Exception e)
			{
			}
		}
		return ret;
	}

	public String getPassword(String username)
	{
		if (username == null)
			return null;
		return getPasswords().get(username);
	}

	public boolean userExists(String username)
	{
		if (username == null)
			return false;
		return getPasswords().containsKey(username);
	}

	public void setVHost(IVHost vhost)
	{
	}

	public void setRTPSession(RTPSession rtpSession)
	{
	}
}
