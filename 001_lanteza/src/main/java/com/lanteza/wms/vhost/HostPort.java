/*
 * Holds one listening endpoint's settings: port, bind address, processor count, SSL settings,
 * socket tuning, HTTP providers and HTTP streamer adapter IDs. The bind address is resolved as
 * soon as a domain name or IP string is set. An empty string clears it to null, meaning no
 * specific address, and a failed lookup is logged and leaves the previous address in place. The
 * string forms choose the address text in one order: fixed text when no address is held, else the
 * domain name, else the IP string. Socket tuning is handed to the held HostPortConfig when an
 * acceptor is configured.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.IHTTPProvider2;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;

public class HostPort
{
	private int port = 0;
	private String sslFactoryClass = "";
	private HostPortSSLConfig sslConfig = null;

	private InetAddress address = null;
	/**
	 * The default is one processor until a caller sets another count.
	 */
	private int processorCount = 1;
	private String domainName = null;
	private String ipAddress = null;	
	
	private HostPortConfig configuration = new HostPortConfig();
	private List<IHTTPProvider> httpProviders = new ArrayList<IHTTPProvider>();
	private List<String> HTTPStreamerAdapterIDs = null;
	
	private boolean suspended = false;
	
	public HostPort()
	{
	}
	
	
	/**
	 * The name is stored before lookup. If resolution throws, for example UnknownHostException,
	 * the new name stays but the address keeps its old value. A null argument throws at equals,
	 * and that error is caught and logged after the field is already null.
	 */
	public void setDomainName(String domainName)
	{
		try
		{
			this.domainName = domainName;
			if (domainName.equals(""))
			{
				address = null;
			}
			else
				address =  InetAddress.getByName(domainName);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HostPort.class).error(Base64.insert("", 4)+e.toString());
		}
	}
	
	public InetAddress getAddress()
	{
		return address;
	}
	
	public String getAddressStr()
	{
		String strAddress = "";

		if (address == null)
			strAddress = FileChunk.split(2805, "");
		else if (domainName != null)
			strAddress = domainName;
		else if (ipAddress != null)
			strAddress = ipAddress;
		
		return strAddress;
	}
	
	public String getAddressRawStr()
	{
		String strAddress = "";

		if (address == null)
			strAddress = Base64.insert("", 142);
		else if (domainName != null)
			strAddress = domainName;
		else if (ipAddress != null)
			strAddress = ipAddress;
		
		return strAddress;
	}
	
	/**
	 * The resolution rules match setDomainName. For a numeric literal, InetAddress.getByName only
	 * checks the format and does no DNS lookup.
	 */
	public void setIpAddress(String ipAddress)
	{
		try
		{
			this.ipAddress = ipAddress;
			
			if (ipAddress.equals(""))
			{
				address = null;
			}
			else if (ipAddress != null)
			{
				address = InetAddress.getByName(ipAddress);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HostPort.class).error(Base64.insert("", 158)+e.toString());
		}
	}
	
	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}
	
	public String getSslFactoryClass()
	{
		return sslFactoryClass;
	}
	
	public void setSslFactoryClass(String sslFactoryClass)
	{
		this.sslFactoryClass = sslFactoryClass;
	}
	
	public int getProcessorCount()
	{
		return processorCount;
	}
	
	public void setProcessorCount(int processorCount)
	{
		this.processorCount = processorCount;
	}
	
	/**
	 * The raw flag only changes the fixed text used when no address is held. Otherwise both
	 * branches pick the domain name or the IP string the same way.
	 */
	public String toString(boolean raw)
	{
		String strAddress = "";
		String strAddrPort;

		if (raw)
		{
			if (address == null)
				strAddress = Base64.insert("", 187);
			else if (domainName != null)
				strAddress = domainName;
			else if (ipAddress != null)
				strAddress = ipAddress;
			
			strAddrPort = strAddress+""+port;
		}
		else
		{
			if (address == null)
				strAddress = FileChunk.split(2401, "");
			else if (domainName != null)
				strAddress = domainName;
			else if (ipAddress != null)
				strAddress = ipAddress;
			
			strAddrPort = strAddress+""+port;
		}
		
		return strAddrPort;
	}

	@Override
	public String toString()
	{
		return toString(false);
	}

	/**
	 * The live configuration object is returned, so changes made through it affect later
	 * configureSocketAcceptor calls.
	 */
	public HostPortConfig getConfiguation()
	{
		return this.configuration;
	}
	
	public void configureSocketAcceptor(SocketAcceptorConfig config)
	{
		configuration.configureSocketAcceptor(config);
	}
	
	/**
	 * The field itself is returned, so callers that add to or remove from this list change the
	 * port's providers.
	 */
	public List<IHTTPProvider> getHttpProviders()
	{
		return httpProviders;
	}

	public void addHttpProvider(IHTTPProvider httpProvider)
	{
		this.httpProviders.add(httpProvider);
	}
	
	/**
	 * This overload adds to the same list, which compiles only because IHTTPProvider2 is a subtype
	 * of IHTTPProvider.
	 */
	public void addHttpProvider(IHTTPProvider2 httpProvider)
	{
		this.httpProviders.add(httpProvider);
	}
	
	public boolean isSuspended()
	{
		return suspended;
	}

	public void setSuspended(boolean suspended)
	{
		this.suspended = suspended;
	}


	/**
	 * The result is null until the first adapter ID is added.
	 */
	public List<String> getHTTPStreamerAdapterIDs()
	{
		return HTTPStreamerAdapterIDs;
	}


	/**
	 * The list is created lazily on the first add, and duplicates are kept.
	 */
	public void addHTTPStreamerAdapterID(String httpStreamerAdapterID)
	{
		if (HTTPStreamerAdapterIDs == null)
			HTTPStreamerAdapterIDs = new ArrayList<String>();
		
		this.HTTPStreamerAdapterIDs.add(httpStreamerAdapterID);
	}


	public HostPortSSLConfig getSSLConfig()
	{
		return sslConfig;
	}


	public void setSSLConfig(HostPortSSLConfig sslConfig)
	{
		this.sslConfig = sslConfig;
	}
}
