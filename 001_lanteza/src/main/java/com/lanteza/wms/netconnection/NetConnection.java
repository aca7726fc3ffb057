/*
 * Holds one outgoing RTMP connection. connect opens the session through the virtual host's
 * connector; the adapter then runs the handshake and calls handshakeComplete, and only after that
 * can queued messages be written. call, callConnect and ping queue messages in respFunctions and
 * register their callbacks by id in callResults or pingResults. doIdle, or the adapter's output
 * step, writes the queue in sendChunkSize chunks. Read state (chunk size, partial functions, left
 * over bytes) persists between reads for the parsing side, and byte counts feed counters that
 * addIOPerformance reports as deltas.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.VHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

/**
 * An RTMP connection that the server opens to another server, e.g. to pull a live stream
 * from an origin. It shakes hands, sends calls and pings, and takes the messages that come
 * back through NetConnectionAdapter.
 */
public class NetConnection implements INetConnection
{
	/**
	 * Size of each RTMP handshake packet after the version byte: the client sends 1 + 1536 bytes
	 * and expects 1 + 2 × 1536 back.
	 */
	public static final int HANDSHAKE_SIZE = 1536;
	/**
	 * RTMP chunk stream that carries protocol control messages such as the pings sent below.
	 */
	public static final int CONTROL_CHANNEL = 2;

	private IApplicationInstance appInstance = null;
	private int netConnectionId = -1;
	private int clientId = -1;
	private IoSession session = null;
	private INetConnectionCallResult handshakeResult = null;
	private boolean handshakeDone = false;
	private byte[] handshakeRequest = null;
	private IMediaStream targetStream = null;
	private INetConnectionIdle idleHandler = null;
	/**
	 * Holds the result callbacks of queued calls under the ids that call and callConnect put into
	 * the messages.
	 */
	private NetConnectionCallResults callResults = new NetConnectionCallResults(NetConnectionCallResults.RESULTINDEX_CLIENT2SERVER);
	/**
	 * Pending ping callbacks by ping id, each with the time it was sent.
	 */
	private NetConnectionPingResult pingResults = new NetConnectionPingResult();
	/**
	 * Outgoing messages waiting for doIdle or the adapter to write them.
	 */
	private ResponseFunctions respFunctions = new ResponseFunctions();
	/**
	 * Messages read only in part, keyed by number, kept between reads.
	 */
	private Map<Integer, RequestFunction> partialFunctions = new HashMap<Integer, RequestFunction>();
	private List<AMFObj> reqAMFObjs = new ArrayList<AMFObj>();
	private List<IMediaStream> registeredStreams = new ArrayList<IMediaStream>();
	/**
	 * Both chunk sizes start at 128 bytes, the RTMP default. sendChunkSize has no setter, so
	 * writes always use 128-byte chunks.
	 */
	private int receiveChunkSize = 128;
	private int sendChunkSize = 128;
	/**
	 * Bytes of an earlier read not yet parsed; null when there are none.
	 */
	private byte[] leftOverData = null;
	private long lastValidateTime = 0;
	private boolean validatingConnection = false;
	private long lastPingWriteId = -1;
	/**
	 * Starts at 0, so the first checkLastIdlePing after the handshake pings at once.
	 */
	private long lastIdlePingTime = 0;
	private int liveRepeaterCapabilities = 0;
	private int objectEncoding = 0;
	/**
	 * Reset on connect; ping ids are the milliseconds since this time.
	 */
	private long connectTime = System.currentTimeMillis();
	private IOPerformanceCounter totalIOPerformance = new IOPerformanceCounter();
	private IOPerformanceCounter mediaIOPerformance = new IOPerformanceCounter();
	/**
	 * Snapshot from the previous addIOPerformance call; null before the first call.
	 */
	private IOPerformanceCounter lastIOPerformance = null;

	public NetConnection(IApplicationInstance appInstance, int netConnectionId)
	{
		this.appInstance = appInstance;
		this.netConnectionId = netConnectionId;
	}

	/**
	 * Opens the connection; the handshake result is called once the handshake is done.
	 */
	public void connect(String host, int port, int connectTimeout, INetConnectionCallResult handshakeResult)
	{
		this.handshakeResult = handshakeResult;
		// Cleared before the session opens, so doIdle and checkLastIdlePing write nothing until
		// the new handshake completes.
		this.handshakeDone = false;
		this.connectTime = System.currentTimeMillis();
		// The session returned here is the one doIdle writes to and close closes.
		this.session = ((VHost)appInstance.getVHost()).getNetConnectionConnection().connect(this, host, port, connectTimeout);
	}

	public IoSession getSession()
	{
		return session;
	}

	public void setHandshakeResult(INetConnectionCallResult handshakeResult)
	{
		this.handshakeResult = handshakeResult;
	}

	public boolean isHandshakeDone()
	{
		return handshakeDone;
	}

	/**
	 * The client's first handshake packet (type byte and 1536 bytes), made once.
	 */
	public byte[] getHandshakeRequest()
	{
		// Built once and cached, so every call returns the same array and the same bytes.
		if (handshakeRequest == null)
		{
			handshakeRequest = new byte[HANDSHAKE_SIZE + 1];
			// The array is filled with random bytes first; the fixed fields then overwrite part of
			// it.
			new java.util.Random().nextBytes(handshakeRequest);
			// Byte 0 is the RTMP version, 3. Bytes 1 to 8 (the time and zero fields of the first
			// packet) are zeroed, and the remaining 1528 bytes stay random.
			handshakeRequest[0] = 3;
			for (int i = 1; i <= 8; i++)
				handshakeRequest[i] = 0;
		}
		return handshakeRequest;
	}

	/**
	 * Ends the handshake and tells the handshake result.
	 */
	public void handshakeComplete()
	{
		// Set before the callback, so messages the callback queues can be written by the adapter
		// right after the server's packet.
		handshakeDone = true;
		// The handshake counts as the first validation.
		lastValidateTime = System.currentTimeMillis();
		// The handshake result gets null for both function and params.
		if (handshakeResult != null)
			handshakeResult.onResult(this, null, null);
	}

	public IMediaStream getTargetStream()
	{
		return targetStream;
	}

	public void setTargetStream(IMediaStream targetStream)
	{
		this.targetStream = targetStream;
	}

	public int getNetConnectionId()
	{
		return netConnectionId;
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public MediaStreamMap getStreams()
	{
		return appInstance.getStreams();
	}

	public String getStreamType()
	{
		return appInstance.getStreamType();
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public void call(String handlerName, INetConnectionCallResult resultObj, Object... params)
	{
		// Delegates to the stream form with no stream, so no source is set on the message.
		call(handlerName, (IMediaStream)null, resultObj, params);
	}

	public void call(String handlerName, IMediaStream stream, INetConnectionCallResult resultObj, Object... params)
	{
		ResponseFunction function = new ResponseFunction(this);
		// A call without a result object goes out with call id 0, and nothing is registered for
		// its reply.
		double callId = 0;
		if (resultObj != null)
			callId = callResults.add(resultObj);
		function.createDefaultMessage(handlerName, callId);
		if (stream != null)
			function.setSrc(stream.getSrc());
		// Java values are converted to AMF values; when the conversion returns null, no body is
		// added.
		AMFData[] amfParams = AMFUtils.convertParams(params);
		if (amfParams != null)
		{
			for (int i = 0; i < amfParams.length; i++)
				function.addBody(amfParams[i]);
		}
		// The message is only queued; nothing is sent until doIdle or the adapter writes the
		// queue.
		respFunctions.add(function);
	}

	public void callConnect(INetConnectionCallResult resultObj, AMFDataObj connectInfo)
	{
		ResponseFunction function = new ResponseFunction(this);
		// connect is always encoded in AMF0, whatever objectEncoding holds.
		function.setForceAMF0(true);
		// The id returned by registering resultObj is sent as a double.
		function.createDefaultMessage("connect", (double)callResults.add(resultObj));
		// Puts connectInfo in body slot 2 of the default message.
		function.setBody(2, connectInfo);
		respFunctions.add(function);
	}

	public void handleCallback(RequestFunction function)
	{
		// Callbacks from the other side are only logged at debug level here.
		WMSLoggerFactory.getLogger(NetConnection.class).debug("NetConnection.handleCallback[" + netConnectionId + "]: " + function.getMessage());
	}

	public NetConnectionCallResults getCallResults()
	{
		return callResults;
	}

	/**
	 * Sends a ping request (user control event 6 with the time since the connection opened).
	 */
	public int ping(INetConnectionPingResult pingResult)
	{
		// Example: a ping 90000 ms after connect gets pingId 90000. If that id is still pending,
		// the loop tries 90001, and so on.
		long time = System.currentTimeMillis() - connectTime;
		// Masked to 31 bits so the id stays non-negative when cast to int.
		int pingId = (int)(time & 0x7FFFFFFFL);
		while (pingResults.exists(pingId))
			pingId++;

		// Six bytes: event type 6 as two big-endian bytes, then the id as four big-endian bytes.
		byte[] data = new byte[6];
		data[0] = 0;
		data[1] = 6;
		data[2] = (byte)((pingId >> 24) & 0xFF);
		data[3] = (byte)((pingId >> 16) & 0xFF);
		data[4] = (byte)((pingId >> 8) & 0xFF);
		data[5] = (byte)(pingId & 0xFF);

		ResponseFunction function = new ResponseFunction(this);
		// Sent on the control chunk stream as message type 4, the RTMP user control message.
		function.setRetAMFNumber(CONTROL_CHANNEL);
		function.createBroadcastMessage(java.nio.ByteBuffer.wrap(data));
		function.setType(4);
		respFunctions.add(function);
		// Registered with the send time after queueing; checkLastIdlePing passes null as
		// pingResult.
		pingResults.add(System.currentTimeMillis(), pingId, pingResult);
		return pingId;
	}

	public void handlePingResult(int pingId, boolean success)
	{
		pingResults.handleResult(this, pingId, success);
	}

	public void checkPingTimeout()
	{
		pingResults.checkPingTimeout(this, System.currentTimeMillis());
	}

	/**
	 * Pings the other side when the last idle ping is older than the ping timeout of the virtual host.
	 */
	public void checkLastIdlePing()
	{
		// Nothing is pinged before a session exists and the handshake is done.
		if (session == null || !handshakeDone)
			return;
		long now = System.currentTimeMillis();
		// Example: with a ping timeout of 12000 ms, the next idle ping goes out once 12000 ms have
		// passed since the last one.
		if (now - lastIdlePingTime >= appInstance.getVHost().getPingTimeout())
		{
			lastIdlePingTime = now;
			// The ping is only queued, so doIdle is called right away to write it.
			ping(null);
			doIdle();
		}
	}

	/**
	 * Writes the messages waiting to be sent.
	 */
	public void doIdle()
	{
		// The field is read once, so the null check and the write use the same session even if
		// connect replaces it.
		IoSession session = this.session;
		// Returns without writing when there is no session, the handshake is not done, or nothing
		// is pending.
		if (session == null || !handshakeDone || !respFunctions.isPending())
			return;

		FasterByteArrayOutputStream out = new FasterByteArrayOutputStream();
		int written = outputFunctions(out);
		// When nothing was written, nothing is sent to the session.
		if (written > 0)
			session.write(ByteBuffer.wrap(out.toByteArray()));
	}

	/**
	 * Writes the waiting messages to out and returns the number of bytes.
	 */
	public int outputFunctions(IFasterByteArrayOutputStream out)
	{
		// The queue is written in sendChunkSize chunks; the returned byte count is added to the
		// outgoing counter.
		int written = respFunctions.output(out, sendChunkSize);
		totalIOPerformance.incrementMessagesOut(written);
		return written;
	}

	public int getIdleFrequency()
	{
		return appInstance.getVHost().getClientIdleFrequency();
	}

	public INetConnectionIdle getIdleHandler()
	{
		return idleHandler;
	}

	public void setIdleHandler(INetConnectionIdle idleHandler)
	{
		this.idleHandler = idleHandler;
	}

	public long getLastValidateTime()
	{
		return lastValidateTime;
	}

	public void setLastValidateTime(long lastValidateTime)
	{
		this.lastValidateTime = lastValidateTime;
	}

	public boolean isValidatingConnection()
	{
		return validatingConnection;
	}

	public void setValidatingConnection(boolean validatingConnection)
	{
		this.validatingConnection = validatingConnection;
	}

	public long getLastPingWriteId()
	{
		return lastPingWriteId;
	}

	public void setLastPingWriteId(long lastPingWriteId)
	{
		this.lastPingWriteId = lastPingWriteId;
	}

	public long getLastIdlePingTime()
	{
		return lastIdlePingTime;
	}

	public void setLiveRepeaterCapabilities(int liveRepeaterCapabilities)
	{
		this.liveRepeaterCapabilities = liveRepeaterCapabilities;
	}

	public ResponseFunctions getRespFunctions()
	{
		return respFunctions;
	}

	public Map getPartialFunctions()
	{
		return partialFunctions;
	}

	public void clearPartialFunctions()
	{
		partialFunctions.clear();
	}

	public void addPartialFunction(Integer wmsNumber, RequestFunction function)
	{
		partialFunctions.put(wmsNumber, function);
	}

	public List getReqAMFObjs()
	{
		return reqAMFObjs;
	}

	public int getReceiveChunkSize()
	{
		return receiveChunkSize;
	}

	public void setReceiveChunkSize(int receiveChunkSize)
	{
		this.receiveChunkSize = receiveChunkSize;
	}

	public int getSendChunkSize()
	{
		return sendChunkSize;
	}

	public byte[] getLeftOverData()
	{
		return leftOverData;
	}

	public void setLeftOverData(byte[] data, int offset, int len)
	{
		// Copies the range so the caller's buffer can be reused after the call. Any earlier left
		// over data is replaced, not appended to.
		leftOverData = new byte[len];
		System.arraycopy(data, offset, leftOverData, 0, len);
	}

	public void clearLeftOverData()
	{
		leftOverData = null;
	}

	public void registerStream(IMediaStream stream)
	{
		// registeredStreams is guarded by its own lock, not by this object.
		synchronized (registeredStreams)
		{
			registeredStreams.add(stream);
		}
	}

	public void unregisterStream(IMediaStream stream)
	{
		synchronized (registeredStreams)
		{
			registeredStreams.remove(stream);
		}
	}

	public void close()
	{
		IoSession session = this.session;
		if (session != null)
			session.close();
	}

	public void incrementTotalInBytes(long bytes)
	{
		totalIOPerformance.incrementMessagesIn(bytes);
	}

	public void incrementMediaInBytes(int bytes)
	{
		mediaIOPerformance.incrementMessagesIn(bytes);
	}

	/**
	 * Adds the change of the connection's counter since the previous call to the given counter.
	 */
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter ioPerformance)
	{
		// Takes a snapshot of the running totals. The difference from the previous snapshot is
		// added to the given counter, and this snapshot is kept for the next call. The method
		// returns the running totals, not the difference.
		IOPerformanceCounter currentIOPerformance = totalIOPerformance.clone();
		ioPerformance.addDifference(currentIOPerformance, lastIOPerformance);
		lastIOPerformance = currentIOPerformance;
		return totalIOPerformance;
	}
}
