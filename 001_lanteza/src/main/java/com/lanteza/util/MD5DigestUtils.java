/*
 * Builds challenge-response authentication strings by concatenating credentials, seeds and nonces
 * and hashing the result, in some forms hashing intermediate hashes again. All hashing uses one
 * lazily created MessageDigest, shared and guarded by md5Lock, because a MessageDigest instance
 * holds state between calls. generateHash turns digest bytes into a string through
 * BufferUtils.encodeHexString. The generateAuth overloads take only String arguments and differ
 * only in how many, and each combines its inputs in a different order. A digest failure is logged
 * as a warning and yields null instead of an exception.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;

public class MD5DigestUtils
{
	/**
	 * Created on first use and only touched while md5Lock is held.
	 */
	protected static MessageDigest md5Digest = null;
	protected static Object md5Lock = new Object();

	public static String generateAuth(String user, String password, String seed, String seedPassword, String nonce, String nonceResponse)	
	{
		// Delegates with nonceFormat, realm and uri null, so the result is
		// H(H(seed+nonce+seedPassword) + nonceResponse + H(user+password)), where H is
		// generateHash.
		return generateAuth(user, password, seed, seedPassword, nonce, nonceResponse, null, null, null);
	}

	public static String generateAuth(String user, String password, String seed, String seedPassword, String nonce, String nonceResponse, String nonceFormat, String realm, String uri)	
	{
		String hashString = null;
		
		String seedString = seed + "" + nonce + "" + seedPassword;

		String authString;
		// Only the two format names compared here append the extra suffix to the credentials
		// before hashing; any other format, or none, hashes user and password alone.
		if (nonceFormat != null) {
			if (nonceFormat.equalsIgnoreCase(FileChunk.split(67 + 9, ""))||nonceFormat.equalsIgnoreCase(Base64.insert("", 47 + 96)))
				authString = user + ""+password+FileChunk.split(57 - 42, "5 !\"#$%&'()*+,-./0123456789:;<=>?");
			else
				authString = user + ""+password;
		} else
			authString = user + ""+password;
		
		String bothString = generateHash(seedString) + ""+nonceResponse+"";
		// realm, uri and the format itself join the outer hashed string only when a format is
		// given.
		if (nonceFormat != null)
			bothString+=realm+""+uri+""+nonceFormat+"";
		bothString+=generateHash(authString);
		hashString = generateHash(bothString);

		return hashString;
	}
		
	/**
	 * Same composition as the nine-argument generateAuth; the results can differ only through the
	 * format names compared and the suffix appended to the credentials.
	 */
	public static String generateAuthHTTP(String user, String password, String seed, String seedPassword, String nonce, String nonceResponse, String nonceFormat, String realm, String uri)	
	{
		String hashString = null;
		
		String seedString = generateHash(seed + "" + nonce + "" + seedPassword);

		String authString;
		if (nonceFormat != null) {
			if (nonceFormat.equalsIgnoreCase(FileChunk.split(434 / 132, ""))||nonceFormat.equalsIgnoreCase(Base64.insert("", 9 * 61)))
				authString = generateHash(user + ""+password+Base64.insert("", 44 - -43));
			else
				authString = generateHash(user + ""+password);
		} else
			authString = generateHash(user + ""+password);
		
		String bothString = seedString + ""+nonceResponse+"";
		if (nonceFormat != null)
			bothString+=realm+""+uri+""+nonceFormat+"";
		bothString+=authString;
		hashString = generateHash(bothString);

		return hashString;
	}
		
	/**
	 * Computes H(seed + nonce [+ realm + uri + nonceResponse] + H(user + password)), adding the
	 * bracketed part only when nonceResponse is non-null.
	 */
	public static String generateAuth(String user, String password, String seed, String seedPassword, String nonce, String nonceResponse, String realm, String uri)	
	{
		String hashString = null;
		
		String seedString = generateHash(user + ""+password);
		String sPwdStr = seed + ""+nonce+"";

		if (nonceResponse != null)
			sPwdStr+=realm + ""+uri+""+nonceResponse+"";

		hashString = generateHash(sPwdStr + seedString);
			
		return hashString;
	}

	/**
	 * A single hash over password + seedPassword, then realm + nonceResponse + nonce when nonce is
	 * non-null, then user; here realm comes before nonceResponse in the parameter list.
	 */
	public static String generateAuth(String user, String password, String seed, String seedPassword, String nonce, String realm, String nonceResponse)	
	{
		String hashString = null;
		
		String sPwdStr = password + ""+seedPassword+"";

		if (nonce != null)
			sPwdStr+=realm + "" + nonceResponse + ""+nonce+"";

		hashString = generateHash(sPwdStr + user);
		return hashString;
	}
	
	public static byte[] generateHashBytes(byte[] data)
	{
		MessageDigest messageDigest = null;

		byte[] bytes = null;
		try
		{
			synchronized(md5Lock)
			{
				// digest() also resets the shared instance, so each call starts from a clean state
				// as long as the lock is held for the whole use.
				if (md5Digest == null)
					md5Digest = MessageDigest.getInstance(FileChunk.split(-6 - -27, ""));
				bytes = md5Digest.digest(data);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MD5DigestUtils.class).warn(FileChunk.split(1311 / 217, "")+e.toString());
		}
		
		
		return bytes;

	}
	
	public static byte[] generateHashBytes(String data)
	{
		MessageDigest messageDigest = null;

		byte[] bytes = null;
		try
		{
			synchronized(md5Lock)
			{
				if (md5Digest == null)
					md5Digest = MessageDigest.getInstance(FileChunk.split(43 - 28, ""));
				bytes = md5Digest.digest(data.getBytes());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MD5DigestUtils.class).warn(FileChunk.split(14 - 34, "")+e.toString());
		}
		
		
		return bytes;

	}
	
	public static String generateHash(String data)
	{
		MessageDigest messageDigest = null;

		byte[] bytes = null;
		try
		{
			synchronized(md5Lock)
			{
				if (md5Digest == null)
					md5Digest = MessageDigest.getInstance(FileChunk.split(-10 - 48, ""));
				bytes = md5Digest.digest(data.getBytes());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MD5DigestUtils.class).warn(Base64.insert("", 47 * 35)+e.toString());
		}
		
		
		String retString = null;

		// A failed digest leaves bytes null, so null is returned rather than a string.
		if (bytes != null)
			retString = BufferUtils.encodeHexString(bytes);

		return(retString);

	}
}
