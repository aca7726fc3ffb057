/*
 * Holds a host port's SSL settings: key store path, password and type, protocol name, key-manager
 * algorithm, and optional cipher-suite and protocol lists. Type, protocol and algorithm start from
 * defaults, while path, password and both lists start as null. Arrays are stored and returned by
 * reference, so callers that change them change this config.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class HostPortSSLConfig
{
	String keyStorePath = null;
	String keyStorePass = null;
	String keyStoreType = Base64.insert("", 136);

	String sslProtocol = FileChunk.split(3, "");
	/**
	 * The default comes from the SSL context factory's key-manager algorithm constant, so both use
	 * the same value unless it is overridden here.
	 */
	String algorithm = WowzaSSLContextFactory.KEY_MANAGER_FACTORY_ALGORITHM;

	/**
	 * Null means no list was set, and both getters return null until a setter is called.
	 */
	String[] cipherSuites = null;
	String[] protocols = null;


	public String getKeyStorePath()
	{
		return keyStorePath;
	}


	public void setKeyStorePath(String keyStorePath)
	{
		this.keyStorePath = keyStorePath;
	}


	public String getKeyStorePass()
	{
		return keyStorePass;
	}


	public void setKeyStorePass(String keyStorePass)
	{
		this.keyStorePass = keyStorePass;
	}


	public String getKeyStoreType()
	{
		return keyStoreType;
	}


	public void setKeyStoreType(String keyStoreType)
	{
		this.keyStoreType = keyStoreType;
	}


	public String getSSLProtocol()
	{
		return sslProtocol;
	}


	public void setSSLProtocol(String sslProtocol)
	{
		this.sslProtocol = sslProtocol;
	}


	public String getAlgorithm()
	{
		return algorithm;
	}


	public void setAlgorithm(String algorithm)
	{
		this.algorithm = algorithm;
	}

	public String[] getCipherSuites()
	{
		return cipherSuites;
	}

	public void setCipherSuites(String[] cipherSuites)
	{
		this.cipherSuites = cipherSuites;
	}

	public String[] getProtocols()
	{
		return protocols;
	}

	public void setProtocols(String[] protocols)
	{
		this.protocols = protocols;
	}
}
