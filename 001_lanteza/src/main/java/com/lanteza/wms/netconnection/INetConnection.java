/*
 * Contract for an outgoing server-to-server RTMP connection. Callers queue calls and pings with
 * result callbacks, and idle work writes them out. The session side feeds each read through the
 * chunk size, partial functions and left over bytes kept here between reads. The validation time
 * and flag let outside checks judge whether the connection is still alive.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.List;
import java.util.Map;

/**
 * An RTMP connection that the server opens to another server.
 */
public interface INetConnection
{
	public int getNetConnectionId();

	public int getClientId();

	public void setClientId(int clientId);

	public IApplicationInstance getAppInstance();

	public MediaStreamMap getStreams();

	public String getStreamType();

	public int getObjectEncoding();

	/**
	 * Queues a call; resultObj receives the reply and may be null when no reply is wanted.
	 */
	public void call(String handlerName, INetConnectionCallResult resultObj, Object... params);

	/**
	 * Like the form without a stream, but the message is tied to the given stream.
	 */
	public void call(String handlerName, IMediaStream stream, INetConnectionCallResult resultObj, Object... params);

	/**
	 * Queues the connect call with its connection info object.
	 */
	public void callConnect(INetConnectionCallResult resultObj, AMFDataObj connectInfo);

	public void handleCallback(RequestFunction function);

	public NetConnectionCallResults getCallResults();

	/**
	 * Queues a ping and returns the id its reply will carry.
	 */
	public int ping(INetConnectionPingResult pingResult);

	public void handlePingResult(int pingId, boolean success);

	public void checkPingTimeout();

	/**
	 * Pings when the idle ping interval has passed.
	 */
	public void checkLastIdlePing();

	public void doIdle();

	public int getIdleFrequency();

	public INetConnectionIdle getIdleHandler();

	public long getLastValidateTime();

	public void setLastValidateTime(long lastValidateTime);

	public boolean isValidatingConnection();

	public void setValidatingConnection(boolean validatingConnection);

	public ResponseFunctions getRespFunctions();

	/**
	 * Functions read only in part, by number, kept until the rest of their bytes arrive.
	 */
	public Map getPartialFunctions();

	public void clearPartialFunctions();

	public void addPartialFunction(Integer wmsNumber, RequestFunction function);

	public List getReqAMFObjs();

	public int getReceiveChunkSize();

	public void setReceiveChunkSize(int receiveChunkSize);

	/**
	 * Bytes of an earlier read not yet consumed, prepended to the next read.
	 */
	public byte[] getLeftOverData();

	/**
	 * Keeps len bytes starting at offset for the next read.
	 */
	public void setLeftOverData(byte[] data, int offset, int len);

	public void clearLeftOverData();

	public void registerStream(IMediaStream stream);

	public void unregisterStream(IMediaStream stream);

	public void close();
}
