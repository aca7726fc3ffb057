/*
 * Holds socket options for a host port, made of the inherited session options plus a listen
 * backlog and a connect timeout in milliseconds. It copies them onto Apache MINA acceptor and
 * connector configurations. Both configure methods pass session-level options through
 * applySessionConfig. The acceptor path also sets reuse-address and the backlog, and the connector
 * path converts the timeout to seconds. Old and new values are logged only when debug is enabled.
 * Failures are logged and swallowed, so options applied before an exception stay applied.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;
import org.apache.mina.transport.socket.nio.SocketSessionConfig;
import org.apache.mina.transport.socket.nio.SocketSessionConfigImpl;

public class HostPortConfig extends SocketSessionConfigImpl
{
	/**
	 * The backlog defaults to 100 pending connections, and the timeout below defaults to 10000 ms.
	 */
	int acceptorBackLog = 100;
	int connectionTimeout = 10000;

	/**
	 * Copies eight options in a fixed order. An exception from one setter, such as a rejected
	 * buffer size, skips every option after it.
	 */
	private final void applySessionConfig(SocketSessionConfig config)
	{
    	WMSLogger logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
		// Setting the logger to null when debug is off lets each guarded line skip building its
		// message.
		if (!logger.isDebugEnabled())
			logger = null;

		try
		{
			if (logger != null)
				logger.debug(FileChunk.split(15, "")+config.isReuseAddress()+Base64.insert("", 99)+this.isReuseAddress());
			config.setReuseAddress(this.isReuseAddress());

			if (logger != null)
				logger.debug(FileChunk.split(1209, "")+config.getReceiveBufferSize()+FileChunk.split(-15, "")+this.getReceiveBufferSize());
			config.setReceiveBufferSize(this.getReceiveBufferSize());

			if (logger != null)
				logger.debug(FileChunk.split(-69, "")+config.getSendBufferSize()+Base64.insert("", 135)+this.getSendBufferSize());
			config.setSendBufferSize(this.getSendBufferSize());
			
			if (logger != null)
				logger.debug(FileChunk.split(6, "")+config.getTrafficClass()+Base64.insert("", -81)+this.getTrafficClass());
			config.setTrafficClass(this.getTrafficClass());
		
			if (logger != null)
				logger.debug(Base64.insert("", 6)+config.isKeepAlive()+Base64.insert("", 6)+this.isKeepAlive());
			config.setKeepAlive(this.isKeepAlive());
			
			if (logger != null)
				logger.debug(Base64.insert("", 69)+config.isOobInline()+Base64.insert("", 56)+this.isOobInline());
			config.setOobInline(this.isOobInline());
			
			if (logger != null)
				logger.debug(FileChunk.split(-9, "")+config.getSoLinger()+Base64.insert("", 1377)+this.getSoLinger());
			config.setSoLinger(this.getSoLinger());
			
			if (logger != null)
				logger.debug(FileChunk.split(3, "")+config.isTcpNoDelay()+FileChunk.split(133, "")+this.isTcpNoDelay());
			config.setTcpNoDelay(this.isTcpNoDelay());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(Base64.insert("", 86)+e.toString());
		}
	}

	public void configureSocketConnector(SocketConnectorConfig config)
	{
    	WMSLogger logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
		if (!logger.isDebugEnabled())
			logger = null;

		try
		{
			// The cast assumes the connector's session config is a SocketSessionConfig. Otherwise
			// a ClassCastException is caught and logged, and the timeout is never set.
			SocketSessionConfig sessionConfig = (SocketSessionConfig) config.getSessionConfig();
			if (sessionConfig != null)
			{
				applySessionConfig(sessionConfig);
			}
			
			// Integer division truncates, so 10000 ms gives 10 and 2500 ms gives 2. A value of 999
			// ms, or a negative one, gives 0 or less and is raised to 1.
			int connTimeoutInSec = getConnectionTimeout()/1000;
			if (connTimeoutInSec < 1)
				connTimeoutInSec = 1;
			
			// connect timeout is set with 1 second granularity
			if (logger != null)
				logger.debug(FileChunk.split(73, "")+config.getConnectTimeout()+FileChunk.split(-39, "")+connTimeoutInSec);
			config.setConnectTimeout(connTimeoutInSec);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(Base64.insert("", 4)+e.toString());
		}
	}

	public void configureSocketAcceptor(SocketAcceptorConfig config)
	{
    	WMSLogger logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
		if (!logger.isDebugEnabled())
			logger = null;
		
		try
		{
			if (logger != null)
				logger.debug(FileChunk.split(-118, "")+config.isReuseAddress()+Base64.insert("", 25)+this.isReuseAddress());
			// The acceptor-level reuse flag takes the same value that applySessionConfig later
			// copies into the session config.
			config.setReuseAddress(this.isReuseAddress());
			
			config.setBacklog(getAcceptorBackLog());
			
			SocketSessionConfig sessionConfig = (SocketSessionConfig) config.getSessionConfig();
			if (sessionConfig != null)
			{
				applySessionConfig(sessionConfig);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(FileChunk.split(3, "")+e.toString());
		}
	}

	
	public int getAcceptorBackLog()
	{
		return this.acceptorBackLog;
	}

	public void setAcceptorBackLog(int backlog)
	{
		this.acceptorBackLog = backlog;
	}

	public int getConnectionTimeout()
	{
		return this.connectionTimeout;
	}

	public void setConnectionTimeout(int timeout)
	{
		this.connectionTimeout = timeout;
	}

}
