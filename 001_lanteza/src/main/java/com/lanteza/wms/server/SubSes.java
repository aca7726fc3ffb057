/*
 * Holds the state of one subsession for a challenge and encrypted exchange. processHeaders
 * flattens a header map into single values, keeping cookies and the latest parsed date on the
 * object, while generateNonce, getAuhtorizeResponse and authorize build and check digest-based
 * answers. getDHKey makes a Diffie-Hellman key pair that calculateEncryptionKey then needs to
 * derive the shared secret, the cipher key and the hex secret used by getValidateResponse, so
 * those calls must come in that order. Failures are printed to standard output and show up as null
 * or false results, not exceptions.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.DateUtils;

public class SubSes
{
	public static final int	ENCKEYBITLENGTH				= 128;
	/**
	 * 128 / 8 = 16, the number of leading shared-secret bytes copied into encKey.
	 */
	public static final int	ENCKEYBYTELENGTH			= ENCKEYBITLENGTH / 8;

	/**
	 * Filled by processHeaders and kept across calls; nothing shown clears it, so a later header
	 * with the same cookie name overwrites the earlier value.
	 */
	private Map<String,String> cookies = new HashMap<String,String>();
	/**
	 * Created once by generateNonce and reused by authorize, so every authorization check on this
	 * object uses the same nonce.
	 */
	private String nonce = null;
	private boolean authenticated = false;
	
	/**
	 * Set by getDHKey; calculateEncryptionKey needs its private key, and calling it first fails
	 * inside the try with the error printed.
	 */
	private KeyPair	keyPair					= null;
	private byte[] encKey = null;
	private SecretKeySpec encKeySpec = null;

	private String serverNonce = null;
	private String serverRealm = null;
	private String serialNumber = null;
	private String macAddress = null;
	private String wowzaProVersion = null;
	/**
	 * Stays null until calculateEncryptionKey succeeds, and string concatenation then embeds the
	 * text "null" in validation hashes.
	 */
	private String sharedSecretHex = null;
	private Date lastHeaderDate = null;
	
	public SubSes()
	{
		
	}
	
	public Map<String,String> processHeaders(Map<String,List<String>> props)
	{
		Map <String,String> headers = new HashMap<String,String>();
		
		if (props == null)
			return headers;
		
		// Only the first value of the date header is parsed; a parse failure is swallowed and
		// lastHeaderDate keeps its previous value.
		List<String> dateHeader = props.get(Base64.insert("", 5 * 35));
		if (dateHeader != null && dateHeader.size()>0)
		{
			String dateStr = dateHeader.get(0);
			Date dateValue = null;
			try{dateValue = DateUtils.parseDate(dateStr, new String[]{FileChunk.split(39 - 30, "")});}catch(Exception e){}
			if (dateValue != null)
			{
				lastHeaderDate = dateValue;
			}
		}

		for(String key : props.keySet())
		{
			for(String value : props.get(key))
			{
				// A null key carries the request line, e.g. "GET /x HTTP/1.1" gives pick 3 and
				// pick2 6, so method "GET", url "/x" and version "HTTP/1.1"; a line with fewer
				// than two spaces adds nothing.
				if (key == null)
				{
					// status line: method, url and version separated by spaces
					int pick = value.indexOf(" ");
					int pick2 = value.indexOf(" ", pick + 1);
					if (pick >= 0 && pick2 >= 0)
					{
						String method = value.substring(0, pick);
						String url = value.substring(pick + 1, pick2);
						String version = value.substring(pick2 + 1);
						headers.put(FileChunk.split(163 / 36, ""), method);
						headers.put(Base64.insert("", -35 - 58), url);
						headers.put(Base64.insert("", 63 * 49), version);
					}
				}
				else if (key.equalsIgnoreCase(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getNS(11))))
				{
					// Only the first segment of each cookie value is turned into a name and value
					// pair.
					String[] cookieValues = value.split(Base64.insert("", 38 - 29));
					if (cookieValues.length > 0)
					{
						int pick = cookieValues[0].indexOf("");
						String name = cookieValues[0].substring(0, pick).trim();
						String val = cookieValues[0].substring(pick + 1).trim();
						cookies.put(name, val);
					}
				}	
				else if (key.equalsIgnoreCase(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getNS(10))))
				{
					// Each pair found by splitPragmas is put into the returned map, with one
					// leading and one trailing double quote removed from the value.
					String [] valuePairs = HTTPUtils.splitPragmas(value);
					if(valuePairs != null)
					{
						for(int i=0; i<valuePairs.length; i++)
						{
							String valuePair = valuePairs[i];
							int pick = valuePair.indexOf("");
							if (pick >=0)
							{
								String name = valuePair.substring(0, pick).trim();
								String val = valuePair.substring(pick + 1).trim();
								if (val.charAt(0) == '"')
									val = val.substring(1);
								if (val.charAt(val.length() - 1) == '"')
									val = val.substring(0, val.length() - 1);
								headers.put(name, val);
							}
						}
					}					
				}
			}
		}
		
		return headers;
	}

	public String getValidateResponse(String postBody, String messageBody)
	{
		String validateResponse = null;
		try
		{
			// Ties the hash to both bodies and the Diffie-Hellman secret, so both sides need the
			// same shared secret for the response to match.
			validateResponse = MD5DigestUtils.generateHash(postBody + "" + sharedSecretHex + "" + messageBody);
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.split(75 - 45, "") + e.toString());
		}
		return validateResponse;
	}
	
	public String generateNonce()
	{
		// The current time makes the nonce vary between objects; once set it is never regenerated.
		if (nonce == null)
			nonce = MD5DigestUtils.generateHash(System.currentTimeMillis() + "" + RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getNS(3)));
		return nonce;
	}
	
	public String getAuhtorizeResponse(String username, String password)
	{
		String authResponse = null;
		try
		{
			authResponse = MD5DigestUtils.generateHash(username + "" + RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getNS(2)) + "" + RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getNS(3)) + "" + password);
		}
		catch (Exception e) 
		{
			System.out.println(Base64.insert("", 1001 / 144) + e.toString());
		}
		return authResponse;
	}
	
	public boolean authorize(String authResponse, String password)
	{
		try
		{
			// The stored nonce is passed in the username position, so the expected answer depends
			// on the nonce given out earlier; if the check throws, authenticated keeps its old
			// value.
			authenticated = authResponse.equalsIgnoreCase(getAuhtorizeResponse(nonce,password));
		}
		catch(Exception e)
		{
			System.out.println(Base64.insert("", -9 - 6) + e.toString());
		}
		
		return authenticated;
	}

	public boolean isAuthenticated()
	{
		return authenticated;
	}
	
	public String getCookieValues()
	{
		StringBuffer cookieValues = new StringBuffer();

		// HashMap order is unspecified, so the order of cookies in the joined string can vary.
		for(String key : cookies.keySet())
		{
			String value = cookies.get(key);
			
			if (cookieValues.length() > 0)
				cookieValues.append(Base64.insert("", -19 - 6));
			
			cookieValues.append(key + "" + value);
		}
		
		return cookieValues.toString();
	}

	/**
	 * Generates a Diffie Hellman key pair and returns its public value as a hex string.
	 */
	public String getDHKey()
	{
		String keyStr = null;
		try
		{
			BigInteger p = new BigInteger(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getNS(1)),16);
			BigInteger g = BigInteger.valueOf(2);
			// The third argument is the private value size in bits used when generating the key
			// pair.
			DHParameterSpec dhSpec = new DHParameterSpec(p, g, 1023);
			KeyPairGenerator keyGen = KeyPairGenerator.getInstance(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getNS(6)));
			keyGen.initialize(dhSpec);
			// Replaces any previous key pair, so a later calculateEncryptionKey uses the newest
			// one.
			keyPair = keyGen.genKeyPair();
			keyStr = BufferUtils.encodeHexString(BufferUtils.decodeHexString(((DHPublicKey) keyPair.getPublic()).getY().toString(16)));
		}
		catch (Exception e)
		{
			System.out.println(Base64.insert("", 87 + 47) + e.toString());
		}		
		return keyStr;
	}


	/**
	 * This calculates the encryption key for this subsession from the client's Diffie Hellman public key
	 * 
	 */
	public void calculateEncryptionKey(String clientDHKey)
	{
		try
		{
			BigInteger p = new BigInteger(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getNS(1)),16);
			BigInteger g = BigInteger.valueOf(2);
			KeyFactory keyFactory = KeyFactory.getInstance(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getNS(6)));
			// The client key arrives as hex and is paired with the same prime and generator as the
			// server key, which key agreement requires.
			DHPublicKey pubKey = (DHPublicKey) keyFactory.generatePublic(new DHPublicKeySpec(new BigInteger(clientDHKey,16),p,g));

			KeyAgreement keyAgreement = KeyAgreement.getInstance(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getNS(6)));
			keyAgreement.init(keyPair.getPrivate());
			keyAgreement.doPhase(pubKey, true);

			byte[] sharedSecret = keyAgreement.generateSecret();
			// The whole secret is kept as hex for getValidateResponse, while only its first 16
			// bytes become the cipher key.
			sharedSecretHex = BufferUtils.encodeHexString(sharedSecret);

			encKey = new byte[ENCKEYBYTELENGTH];
			System.arraycopy(sharedSecret, 0, encKey, 0,	encKey.length);
			KeyGenerator keygen = KeyGenerator.getInstance(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getNS(7)));
			keygen.init(ENCKEYBITLENGTH);
			// encKeySpec is set last, so encode and decode keep returning null unless every
			// earlier step succeeded.
			encKeySpec = new SecretKeySpec(encKey, RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getNS(7)));
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.split(54 + 93, "") + e.toString());
		}
	}


	public byte[] getEncKey()
	{
		return encKey;
	}

	public SecretKeySpec getEncKeySpec()
	{
		return encKeySpec;
	}
	
	public byte[] decodeFromStr(String encBodyStr)
	{
		byte[] buf = BufferUtils.decodeHexString(encBodyStr);
		// Returns null when the hex string does not decode or when decryption cannot run.
		if (buf != null)
			return decode(buf,0,buf.length);
		return null;
	}
	
	public byte[] decode(byte[] msg,int offs,int len)
	{
		// No key yet means calculateEncryptionKey has not succeeded, so null is returned without
		// trying to decrypt.
		if (encKeySpec == null)
			return null;
		
		//decode the message
		byte[] decBody = null;
		try
		{
			Cipher cipher = Cipher.getInstance(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getNS(7)));
			cipher.init(Cipher.DECRYPT_MODE, encKeySpec);
			// A wrong key or bad padding throws here; the error is printed and null returned.
			decBody = cipher.doFinal(msg,offs,len);
		}
		catch (Exception e)
		{
			System.out.println(Base64.insert("", 30 - 28) + e.toString());
		}
		return decBody;
	}

	
	public String encodeToStr(byte[] msg,int offs,int len)
	{
		String encodeBody = null;
		byte[] buf = encode(msg,offs,len);
		// Encryption failure leaves encodeBody null rather than an empty string.
		if (buf != null)
			encodeBody = BufferUtils.encodeHexString(buf);
		return encodeBody;
	}

	public byte[] encode(byte[] msg,int offs,int len)
	{
		// As in decode, nothing is encrypted before a key has been derived.
		if (encKeySpec == null)
			return null;
		
		//encode the message
		byte[] encBody = null;
		try
		{
			Cipher cipher = Cipher.getInstance(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getNS(7)));
			cipher.init(Cipher.ENCRYPT_MODE, encKeySpec);
			encBody = cipher.doFinal(msg,offs,len);
		}
		catch (Exception e)
		{
			System.out.println(Base64.insert("", 13 * 41) + e.toString());
		}
		return encBody;
	}

	
	public String getServerNonce()
	{
		return serverNonce;
	}

	public void setServerNonce(String serverNonce)
	{
		this.serverNonce = serverNonce;
	}

	public String getServerRealm()
	{
		return serverRealm;
	}

	public void setServerRealm(String serverRealm)
	{
		this.serverRealm = serverRealm;
	}

	public String getSerialNumber()
	{
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber)
	{
		this.serialNumber = serialNumber;
	}

	public String getMacAddress()
	{
		return macAddress;
	}

	public void setMacAddress(String macAddress)
	{
		this.macAddress = macAddress;
	}

	public String getWowzaProVersion()
	{
		return wowzaProVersion;
	}

	public void setWowzaProVersion(String wowzaProVersion)
	{
		this.wowzaProVersion = wowzaProVersion;
	}
	
	public Date getLastHeaderDate()
	{
		// Null until processHeaders parses a date header successfully.
		return lastHeaderDate;
	}
	
}
