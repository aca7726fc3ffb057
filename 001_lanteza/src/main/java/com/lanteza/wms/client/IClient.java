/*
 * Declares what the server works with for one connected client: request buffering, response state
 * and chunk sizes, byte and loss counters, and the application instance and virtual host. It also
 * covers play and publish streams, accept, reject and redirect, calls and pings awaiting answers,
 * access settings, Flash version tests, encryption handlers and RTMPT state. ClientCallResults
 * passes the IClient to each call callback, ConnectionHolder keeps one, and getWriteListener
 * returns the ClientWriteListener that follows its writes.
 */
package com.lanteza.wms.client;

import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.module.IModuleCallResult;
import com.lanteza.wms.module.IModulePingResult;
import com.lanteza.wms.request.IRTMPEncrypt;
import com.lanteza.wms.request.RequestData;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestRTMPTHolder;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public interface IClient
{
	public void reparentClient(IVHost vHost);

	public void init(IApplicationInstance appInstance);

	public int getClientId();

	public int getRequestDataSize();

	/**
	 * Takes a MINA ByteBuffer, the limit to read up to, the offset where the current packet starts
	 * and a raw List of chunks.
	 */
	public void addRequestData(ByteBuffer readBuffer, int readLimit, int packetStartPointer, List requestChunks);

	public RequestData getNextRequestData();

	public List getRespAMFObjs();

	/**
	 * This and the three getters below take the stream; they return an int index and an AMFObj for
	 * audio, video or data.
	 */
	public int getRespAFMIndex(IMediaStream stream);

	public AMFObj getRespAMFAudioObj(IMediaStream stream);

	public AMFObj getRespAMFVideoObj(IMediaStream stream);

	public AMFObj getRespAMFDataObj(IMediaStream stream);

	public String getFlashVer();

	public void setFlashVer(String flashVer);

	/**
	 * The handshake state is an int, and the last handshake byte is kept apart as a byte.
	 */
	public int getHandshake();

	public void setHandshake(int hs);

	public ResponseFunctions getRespFunctions();

	public void setRespFunctions(ResponseFunctions respFunctions);

	public int getDebugDumpData();

	public void setDebugDumpData(int debugDumpData);

	public byte getLastHandshakeByte();

	public void setLastHandshakeByte(byte lastHandshakeByte);

	public int getResponseIndex();

	public int incResponseIndex();

	public void resetResponseIndex();

	public void setResponseIndex(int responseIndex);

	public int getLastRequestType();

	public void setLastRequestType(int lastRequestType);

	/**
	 * Two ways to register an IOPerformanceCounter, each returning a counter; the total and media
	 * counters have their own getters.
	 */
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter ioPerformance);

	public IOPerformanceCounter addIOPerformance2(IOPerformanceCounter ioPerformance);

	public long getTotalInBytes();

	public IOPerformanceCounter getTotalIOPerformanceCounter();

	public IOPerformanceCounter getMediaIOPerformanceCounter();

	/**
	 * Each increment returns a long; the media-out and loss variants also take a message or drop
	 * count alongside the bytes.
	 */
	public long incrementTotalInBytes(long bytes);

	public long incrementTotalOutBytes(long bytes);

	public long incrementMediaOutBytes(long bytes, long msgsOut);

	public long incrementMediaLossBytes(long bytes, long dropCount);

	public long incrementTotalLossBytes(long bytes, long dropCount);

	public long incrementMediaInBytes(long bytes);

	public long getNextConfirmBytesReceived();

	public void setNextConfirmBytesReceived(long nextConfirmBytesReceived);

	public long incrementNextConfirmBytesReceived();

	public IApplicationInstance getAppInstance();

	public IApplication getApplication();

	public void setAppInstance(IApplicationInstance appInstance);

	/**
	 * Play and publish streams each have add and remove taking an IMediaStream and a getter
	 * returning a raw List.
	 */
	public void addPlayStreams(IMediaStream stream);

	public void getStreamSendDirectMessages();

	public int getPlayResponse();

	public void removePlayStreams(IMediaStream stream);

	public List getPlayStreams();

	public void addPublishStreams(IMediaStream stream);

	public void removePublishStreams(IMediaStream stream);

	public List getPublishStreams();

	public ResponseStreams getRespStreams();

	public void setRespStreams(ResponseStreams respStreams);

	/**
	 * Partial functions are a raw Map; addPartialFunction stores a RequestFunction under an
	 * Integer id.
	 */
	public Map getPartialFunctions();

	public void setPartialFunctions(Map requestFunctions);

	public void clearPartialFunctions();

	public void addPartialFunction(Integer id, RequestFunction requestFunction);

	/**
	 * Two shutdown entries are declared; isShutdownClient and setShutdownClient further down carry
	 * the shutdown flag.
	 */
	public void shutdownClientInternal();

	public void shutdownClient();

	public void touch();

	public long getTouch();

	public void setIsConnected(boolean connected);

	public boolean isConnected();

	public void doneSendData();

	public boolean canSendData();

	/**
	 * Left-over data is a byte array with a packet start offset and a size, and optionally a count
	 * of missing bytes.
	 */
	public byte[] getLeftOverData();

	public int getLeftOverMissing();

	public void setLeftOverData(byte[] leftOverData, int packetStartPointer, int size);

	public void setLeftOverData(byte[] leftOverData, int packetStartPointer, int size, int leftOverMissing);

	public void clearLeftOverData();

	public boolean isLeftOverData();

	public List getReqAMFObjs();

	/**
	 * Receive and send chunk sizes are kept as separate ints.
	 */
	public int getReceiveChunkSize();

	public void setReceiveChunkSize(int receiveChunkSize);

	public int getSendChunkSize();

	public void setSendChunkSize(int sendChunkSize);

	public WMSProperties getProperties();

	public String getStreamType();

	public void setStreamType(String streamType);

	/**
	 * The accept, reject and redirect overloads take a description, a second description or an
	 * AMFData object. isAcceptConnection and isAcceptConnectionExIsRedirect report the answer.
	 */
	public boolean isAcceptConnection();

	public void setAcceptConnection(boolean acceptConnection);

	public void acceptConnection();

	public void acceptConnection(String description);

	public void acceptConnection(AMFData acceptConnectionObj);

	public void rejectConnection();

	public void rejectConnection(String description);

	public void rejectConnection(AMFData acceptConnectionObj);

	public void rejectConnection(String description, String description2);

	public void rejectConnection(String description, AMFData acceptConnectionObj);

	/**
	 * Every redirect overload takes the target URL first.
	 */
	public void redirectConnection(String redirectUrl);

	public void redirectConnection(String redirectUrl, String description);

	public void redirectConnection(String redirectUrl, String description, String description2);

	public void redirectConnection(String redirectUrl, String description, AMFData acceptConnectionObj);

	public boolean isAcceptConnectionExIsRedirect();

	public IVHost getVHost();

	public int getLastStreamId();

	public void setLastStreamId(int lastStreamId);

	/**
	 * call takes the command, an optional IModuleCallResult and varargs parameters, while
	 * callInternal takes the parameters already as AMFData. getCallResults returns the
	 * ClientCallResults whose handleResult finds the waiting callback by the reply's call id and
	 * passes this client to it.
	 */
	public void call(String command, IModuleCallResult callResult, Object... params);

	public void call(String command);

	public void callInternal(String command, IModuleCallResult callResult, AMFData[] params);

	public ClientCallResults getCallResults();

	public void registerStream(IMediaStream stream);

	public void unregisterStream(IMediaStream stream);

	public void closeOpenStream(IMediaStream stream);

	public void removeOpenStreams();

	public void registerSharedObject(ISharedObject sharedObject);

	public void unregisterSharedObject(ISharedObject sharedObject);

	public void getSharedObjectUpdates();

	public String getIp();

	public void setIp(String ip);

	public FastPlaySettings getFastPlaySettings();

	public void setFastPlaySettings(FastPlaySettings fastPlaySettings);

	public void clearFastPlaySettings();

	public void updateLoggingDuration();

	public void clearLoggingValues();

	public void updateLoggingValues();

	public void setThreadContext();

	/**
	 * ping takes an IModulePingResult and returns an int id. ClientPingResults, given a Client,
	 * sets the round trip to now minus getConnectTime minus the ping's send time. For example,
	 * connected at 1000 ms, pinged 500 ms after connecting and answered at 1800 ms gives 300 ms.
	 */
	public int ping(IModulePingResult pingResult);

	public void handlePingResult(int time, boolean success);

	/**
	 * ClientPingResults.checkPingTimeout fails pings older than getPingTimeout. With a 5000 ms
	 * timeout, a ping sent at 1000 ms is failed once elapsed time reaches 6001 ms, since 5001
	 * exceeds 5000.
	 */
	public void checkPingTimeout();

	public long getLastValidateTime();

	public void setLastValidateTime(long lastValidateTime);

	public boolean isValidatingConnection();

	public void setValidatingConnection(boolean vc);

	public boolean isShutdownClient();

	public void setShutdownClient(boolean shutdown);

	public long getConnectTime();

	public long getPingRoundTripTime();

	public void setPingRoundTripTime(long roundTripTime);

	public void setCallResultsStartIndex(int callResultIndex);

	/**
	 * The ConnectionHolder counts this connection at most once, as accepted or rejected, until
	 * releaseConnection clears it.
	 */
	public ConnectionHolder getConnectionHolder();

	public String getDateStarted();

	public String getTimeRunning();

	public double getTimeRunningSeconds();

	/**
	 * Three overloads: a name alone, a name with a file extension, and one with a flag for
	 * creating directories; each returns a File.
	 */
	public File getStreamFile(String streamName);

	public File getStreamFile(String streamName, String fileExt);

	public File getStreamFile(String streamName, String fileExt, boolean createDirectories);

	public int getBufferTime();

	public void setBufferTime(int bufferTime);

	public AMFObj getResponseAMFObj(int i);

	public String getQueryStr();

	public void setQueryStr(String queryStr);

	public String getReferrer();

	public void setReferrer(String referrer);

	public String getPageUrl();

	public void setPageUrl(String pageUrl);

	public String getUri();

	public void setUri(String uri);

	/**
	 * The protocol is an int, and the server host and port are a HostPort.
	 */
	public int getProtocol();

	public void setProtocol(int protocol);

	public HostPort getServerHostPort();

	public void setServerHostPort(HostPort serverHostPort);

	public boolean isSecure();

	public boolean isSSL();

	public void setSSL(boolean ssl);

	/**
	 * clearImmediateIdle returns a boolean, unlike setImmediateIdle.
	 */
	public boolean isImmediateIdle();

	public void setImmediateIdle(boolean immediateIdle);

	public boolean clearImmediateIdle();

	public IoSession getIoSession();

	public void setIoSession(IoSession ioSession);

	public void doIdle();

	public int getIdleFrequency();

	public void setIdleFrequency(int idleFrequency);

	/**
	 * Shared object read and write access, stream read and write access, and video and audio
	 * sample access are each held as a String.
	 */
	public String getSharedObjectReadAccess();

	public void setSharedObjectReadAccess(String sharedObjectReadAccess);

	public String getSharedObjectWriteAccess();

	public void setSharedObjectWriteAccess(String sharedObjectWriteAccess);

	public String getStreamVideoSampleAccess();

	public void setStreamVideoSampleAccess(String streamVideoSampleAccess);

	public String getStreamAudioSampleAccess();

	public void setStreamAudioSampleAccess(String streamAudioSampleAccess);

	public void setStreamReadAccess(String streamReadAccess);

	public String getStreamReadAccess();

	public void setStreamWriteAccess(String streamWriteAccess);

	public String getStreamWriteAccess();

	/**
	 * The returned ClientWriteListener maps this client's queued writes to response trackers.
	 */
	public ClientWriteListener getWriteListener();

	/**
	 * Attributes are added per key as an AMFDataObj or a String and read back as one raw Map.
	 */
	public void addAcceptConnectionAttribute(String key, AMFDataObj obj);

	public void addAcceptConnectionAttribute(String key, String val);

	public Map getAcceptConnectionAttributes();

	public long getTimebase();

	public void setTimebase(long timebase);

	/**
	 * The waiting-for-IO count has an increment and a decrement that return nothing;
	 * isWaitingForIO reports on it.
	 */
	public void incWaitingForIOCount();

	public void decWaitingForIOCount();

	public boolean isWaitingForIO();

	public String getRepeaterOriginUrl();

	public void setRepeaterOriginUrl(String repeaterOriginUrl);

	/**
	 * The ping timeout, validation frequency, maximum pending write and read bytes, and maximum
	 * buffer time are returned as ints.
	 */
	public int getPingTimeout();

	public int getValidationFrequency();

	public int getMaximumPendingWriteBytes();

	public int getMaximumPendingReadBytes();

	public int getMaximumSetBufferTime();

	public boolean isLiveRepeater();

	public boolean isFlashVersionH264Capable();

	public boolean isFlashVersion90115();

	public boolean isFlashVersion10();

	public boolean isFlashMediaLiveEncoder();

	/**
	 * testFlashVersion takes an int array and returns an int, unlike the boolean checks above.
	 */
	public int testFlashVersion(int[] testFlashVer90113);

	/**
	 * The object encoding is an int, with separate AMF3 and AMF0 tests.
	 */
	public boolean isObjectEncodingAMF3();

	public boolean isObjectEncodingAMF0();

	public void setObjectEncoding(int objectEncoding);

	public int getObjectEncoding();

	public RTPStream getRTPStream();

	public void setRTPStream(RTPStream rtpStream);

	/**
	 * Inbound and outbound RTMP encryption handlers are held apart, with an encrypted flag beside
	 * them.
	 */
	public IRTMPEncrypt getRTMPEncryptHandlerIn();

	public void setRTMPEncryptHandlerIn(IRTMPEncrypt rtmpEncryptHandlerIn);

	public IRTMPEncrypt getRTMPEncryptHandlerOut();

	public void setRTMPEncryptHandlerOut(IRTMPEncrypt rtmpEncryptHandlerOut);

	public boolean isEncrypted();

	public void setEncrypted(boolean encrypted);

	public long getLastPingWriteId();

	public void setLastPingWriteId(long lastPingWriteId);

	/**
	 * The accept connection object is AMFData, while the Ex object is an AMFDataObj.
	 */
	public AMFData getAcceptConnectionObj();

	public void setAcceptConnectionObj(AMFData acceptConnectionObj);

	public AMFDataObj getAcceptConnectionExObj();

	public void setAcceptConnectionExObj(AMFDataObj obj);

	public String getAcceptConnectionDescription();

	public void setAcceptConnectionDescription(String acceptConnectionDescription);

	public String getLiveStreamPacketizerList();

	public void setLiveStreamPacketizerList(String liveStreamPacketizerList);

	public String getLiveStreamTranscoderList();

	public void setLiveStreamTranscoderList(String liveStreamTranscoderList);

	public ElapsedTimer getElapsedTime();

	public int getLiveRepeaterCapabilities();

	public void setLiveRepeaterCapabilities(int liveRepeaterCapabilities);

	/**
	 * fcSubscribe takes a stream name, optionally a name or alias and a mapping flag.
	 * fcUnSubscribe takes a name and the same flag, and fcUnSubscribeAll takes nothing.
	 */
	public void fcSubscribe(String streamName);

	public void fcSubscribe(String streamName, String nameOrAlias);

	public void fcSubscribe(String streamName, String nameOrAlias, boolean doMapping);

	public void fcUnSubscribeAll();

	public void fcUnSubscribe(String streamName);

	public void fcUnSubscribe(String streamName, boolean doMapping);

	/**
	 * The stream cache maps a Long key to an IMediaStream.
	 */
	public Map<Long, IMediaStream> getStreamCache();

	public boolean isValidateFMLEConnections();

	public void setValidateFMLEConnections(boolean validateFMLEConnections);

	public long incAndGetLastReqChunkCounter();

	public long getLastReqChunkCounter();

	public void setLastReqChunkCounter(long lastReqChunkCounter);

	/**
	 * The request lock is a plain Object; getRequestPending maps a Long to a RequestRTMPTHolder,
	 * and the RTMPT sequence is a long.
	 */
	public Object getRequestLock();

	public Map<Long, RequestRTMPTHolder> getRequestPending();

	public long getRequestRTMPTSequence();

	public void setRequestRTMPTSequence(long requestRTMPTSequence);
}
