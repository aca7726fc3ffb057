/*
 * Keeps the state of one client connection on a virtual host. Incoming request data is queued by
 * addRequestData, which hands a ClientWorker to the vhost thread pool whenever the worker is not
 * flagged running; the worker drains the queue through getNextRequestData. Outgoing messages are
 * built as ResponseFunction objects and appended to respFunctions, and each playing stream gets a
 * group of three consecutive response channels in respAMFObjs. shutdownClientInternal tears the
 * session down in a fixed order: worker, media-caster subscriptions, RTP stream, open streams,
 * shared objects, then the application instance. Most limit getters take the application
 * instance's value first, then the vhost's, then a class constant.
 */
package com.lanteza.wms.client;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.IModuleCallResult;
import com.lanteza.wms.module.IModulePingResult;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.request.IRTMPEncrypt;
import com.lanteza.wms.request.RequestData;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestRTMPTHolder;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.SharedObject;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

public class Client implements IClient {
	/**
	 * Step added to nextConfirmBytesReceived by each incrementNextConfirmBytesReceived call; the
	 * threshold starts at 625500, becomes 1251000 after one call and 1876500 after two.
	 */
	public static final int CONFIRM_BYTESRECEIVED = 625500;
	/**
	 * Fallback used by getValidationFrequency only when neither an application instance nor a
	 * vhost is set; the constants below work the same way for their own getters.
	 */
	public static final int VALIDATIONFREQUENCY = 8000;
	public static final int MAXIMUMPENDINGWRITEBYTES = 0;
	public static final int MAXIMUMPENDINGREADBYTES = 512 * 1024; // 512K
	public static final int MAXIMUMSETBUFFERTIME = 0;
	/**
	 * SMALLCHUNKSIZE is the initial sendChunkSize; setSendChunkSize can replace it later.
	 */
	public static final int SMALLCHUNKSIZE = 512;
	public static final int LARGECHUNKSIZE = 4096;
	private String flashVer = FileChunk.split(3 * 47, "");
	private int responseIndex = 0;
	private int lastRequestType = 0;
	private List<IMediaStream> playStreams = new ArrayList<IMediaStream>();
	private List<IMediaStream> publishStreams = new ArrayList<IMediaStream>();
	private Object sendLock = new Object();
	private boolean sendInProgress = false;
	private IVHost vHost = null;
	private boolean acceptConnectionFlag = true;
	private AMFData acceptConnectionObj = null;
	private AMFDataObj acceptConnectionExObj = null;
	private boolean acceptConnectionExRedirect = false;
	private String acceptConnectionDescription = null;
	private Map<String, AMFData> acceptConnectionAttributes = new HashMap<String, AMFData>();
	private String streamType = FileChunk.split(57 * 23, "");
	private String ip = FileChunk.split(-35 - -5, "");
	private long connectTime = 0;
	private long pingRoundTripTime = 0;
	private int flashVersionH264Cache = 0; // 0 == not checked, -1 == no, 1 == yes
	private int flashVersion90115Cache = 0; // 0 == not checked, -1 == no, 1 == yes
	private int flashVersion10Cache = 0; // 0 == not checked, -1 == no, 1 == yes
	private int flashMediaLiveEncoderCache = 0; // 0 == not checked, -1 == no, 1 == yes
	private int liveRepeaterCache = 0; // 0 == not checked, -1 == no, 1 == yes
	private int handshake;
	private int debugDumpData = 0; // Controls if incoming and outgoing data is output to the console - Not for
									// production
	private byte leftOverData[] = null; // tracks data left over from a chunk packet that was too short at the end of a
										// read.
	private int leftOverMissing = 0;
	/**
	 * Request-side channel list; the constructor reserves indexes 0 to 4 as null entries.
	 */
	private List<AMFObj> reqAMFObjs = new ArrayList<AMFObj>();
	/**
	 * Initial receive chunk size in bytes, until setReceiveChunkSize replaces it.
	 */
	private int receiveChunkSize = 128;
	private int sendChunkSize = Client.SMALLCHUNKSIZE;
	/**
	 * Keyed by Integer id; setPartialFunctions merges into this map rather than replacing it, so
	 * only clearPartialFunctions empties it.
	 */
	private Map<Integer, RequestFunction> partialFunctions = new HashMap<Integer, RequestFunction>();
	private ResponseFunctions respFunctions = new ResponseFunctions();
	private ResponseStreams respStreams = new ResponseStreams();
	/**
	 * Indexes 0 to 4 are fixed slots, with 3 and 4 filled in the constructor; from index 5 upward
	 * each play stream owns a group of three (data, audio, video) assigned by
	 * allocateResponseSlots.
	 */
	private List<AMFObj> respAMFObjs = new ArrayList<AMFObj>();
	/**
	 * Maps a play stream to the first index of its three-slot group in respAMFObjs; a missing
	 * entry means the stream has no group.
	 */
	private Map<IMediaStream, Integer> respAMFIndexByStream = new HashMap<IMediaStream, Integer>();
	/**
	 * Built with the same (index, encoding) constructor as the response slots; setObjectEncoding
	 * keeps its encoding in step with the field.
	 */
	private AMFObj controlAMFObj = new AMFObj(5, 0);
	private byte lastHandshakeByte = 0;
	private IOPerformanceCounter totalIOPerformance = new IOPerformanceCounter();
	/**
	 * Last snapshots of totalIOPerformance taken by addIOPerformance and addIOPerformance2;
	 * keeping two lets two callers each take their own deltas without resetting the other's
	 * baseline.
	 */
	private IOPerformanceCounter lastIOPerformance = null;
	private IOPerformanceCounter lastIOPerformance2 = null;
	private IOPerformanceCounter mediaIOPerformance = new IOPerformanceCounter();
	/**
	 * Byte threshold for the next acknowledgement; raised by CONFIRM_BYTESRECEIVED in
	 * incrementNextConfirmBytesReceived.
	 */
	private long nextConfirmBytesReceived = Client.CONFIRM_BYTESRECEIVED;
	private IApplicationInstance appInstance = null;
	/**
	 * Last activity time in milliseconds; read and written only under touchLock.
	 */
	private long touchTime = 0;
	private Object touchLock = new Object();
	private boolean connected = false;
	/**
	 * Read and written only while holding the clientWorker monitor, so it is filled in the
	 * constructor after clientWorker exists.
	 */
	private List<RequestData> requestDataList = null; // List of incoming requests from the client
	private ClientWorker clientWorker = null;
	private int clientId = -1;
	private WMSProperties properties = new WMSProperties();
	private int lastStreamId = 0;
	private ClientCallResults callResults = new ClientCallResults();
	private ClientPingResults pingResults = new ClientPingResults();
	private List<ISharedObject> sharedObjects = new ArrayList<ISharedObject>();
	private List<IMediaStream> registeredStreams = new ArrayList<IMediaStream>();
	private FastPlaySettings fastPlaySettings = null;
	private boolean validatingConnection = false;
	private long lastValidateTime = 0;
	private boolean shutdownClient = false;
	private ConnectionHolder connectionHolder = new ConnectionHolder(this);
	private ElapsedTimer elapsedTime = new ElapsedTimer();
	private int bufferTime = 0;
	private String queryStr = "";
	private String referrer = "";
	private String pageUrl = "";
	private String uri = ""; // rtmp://localhost/vod
	/**
	 * updateLoggingValues treats protocol 3 differently from every other value when it picks the
	 * logged protocol label.
	 */
	private int protocol = 1;
	private boolean ssl = false;
	private boolean encrypted = false;
	private HostPort serverHostPort = null;
	private boolean immediateIdle = false;
	private Object immediateIdleLock = new Object();
	private IoSession ioSession = null;
	private int idleFrequency = 500; // idleFrequency default comes from the vhost value in registering the client
	private String streamVideoSampleAccess = "";
	private String streamAudioSampleAccess = "";
	private String streamReadAccess = "";
	private String streamWriteAccess = "";
	private String sharedObjectReadAccess = "";
	private String sharedObjectWriteAccess = "";
	private ClientWriteListener writeListener = new ClientWriteListener(this);
	private long timebase = 0;
	/**
	 * Counter moved by incWaitingForIOCount and decWaitingForIOCount; isWaitingForIO is true
	 * whenever it is nonzero, negative values included.
	 */
	private int waitingForIOCount = 0;
	private String repeaterOriginUrl = null;
	private int objectEncoding = 0;
	/**
	 * Held in an AtomicReference so getRTPStream and setRTPStream can be called from different
	 * threads without locking the client.
	 */
	private AtomicReference<RTPStream> rtpStream = new AtomicReference<RTPStream>(null);
	private IRTMPEncrypt rtmpEncryptHandlerIn = null;
	private IRTMPEncrypt rtmpEncryptHandlerOut = null;
	/**
	 * -1 until setLastPingWriteId stores a write id.
	 */
	private long lastPingWriteId = -1;
	private String liveStreamPacketizerList = null;
	private String liveStreamTranscoderList = null;
	private int liveRepeaterCapabilities = 0;
	private Object fcSubscribeLock = new Object();
	/**
	 * Created lazily under fcSubscribeLock on the first successful subscribe; keyed by the stream
	 * name after any media-caster mapping.
	 */
	private Map<String, FCSubscribeHolder> fcSubscribeMap = null;
	private Map<Long, IMediaStream> streamCache = new HashMap<Long, IMediaStream>();
	private boolean validateFMLEConnections = false;
	private long lastReqChunkCounter = 0;
	private Object requestLock = new Object();
	/**
	 * Created lazily by getRequestPending, so the field stays null until it is first asked for.
	 */
	private Map<Long, RequestRTMPTHolder> requestPending = null;
	/**
	 * Sequence number for RTMPT requests; starts at 1 and changes only through
	 * setRequestRTMPTSequence.
	 */
	private long requestRTMPTSequence = 1;

	/**
	 * idleFrequency is read from the vhost here and overrides the 500 default; both channel lists
	 * get five null entries so per-stream groups always start at index 5.
	 */
	public Client(IVHost vHost, int clientId) {
		this.vHost = vHost;
		this.clientId = clientId;
		requestDataList = new ArrayList<RequestData>();
		clientWorker = new ClientWorker(this);
		touchTime = System.currentTimeMillis();
		idleFrequency = vHost.getClientIdleFrequency();
		connectionHolder.setConnectionType(0);
		// Runs for i = 0..4, giving each list exactly five entries.
		for (int i = 0; i <= 4; i++) {
			respAMFObjs.add(null); // Reserve the fixed channel slots
			reqAMFObjs.add(null);
		}
		respAMFObjs.set(3, new AMFObj(3, objectEncoding)); // Pre-allocate the fixed response channels
		respAMFObjs.set(4, new AMFObj(4, objectEncoding));
	}

	/**
	 * Moves the client to another vhost; only vHost and idleFrequency are updated here.
	 */
	public void reparentClient(IVHost vHost) {
		this.vHost = vHost;
		this.idleFrequency = vHost.getClientIdleFrequency();
	}

	@NoMBean
	public void init(IApplicationInstance appInstance) {
		// The instance is stored before initClient runs so that call can already see it; the cast
		// requires an ApplicationInstance, and any other implementation fails with
		// ClassCastException.
		this.appInstance = appInstance;
		((ApplicationInstance) this.appInstance).initClient(this);
	}

	public int getClientId() {
		return clientId;
	}

	/**
	 * Waits for the request worker to finish. If the worker is flagged running but has no thread
	 * yet, it is still waiting in the pool, so the flag is simply cleared. Otherwise the method
	 * polls every 100 ms. After 101 polls, about 10.1 seconds, it logs the worker thread's stack,
	 * interrupts the thread and stops waiting without clearing the flag.
	 */
	private final void stopClientWorker() {
		if (clientWorker == null)
			return;

		// Taken on the same monitor as addRequestData, so no request can set the flag and submit
		// the worker between this check and the reset.
		synchronized (clientWorker) {
			boolean threadRunning = clientWorker.isRunning();
			Thread checkThread = clientWorker.getThread();
			if (threadRunning && checkThread == null) {
				WMSLoggerFactory.getLogger(Client.class).debug(Base64.insert("", 61 * 59) + getClientId());
				clientWorker.setRunning(false);
				return;
			}
		}

		int loopCount = 0;

		// The running flag is read here without the monitor, on each pass of the loop.
		while (clientWorker.isRunning()) {
			try {
				Thread.sleep(100); // Sleep for 100 ms
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(Client.class)
						.error(FileChunk.split(125 + 104, "") + e.toString());
			}
			loopCount++;

			// Exceeding 100 passes ends the wait whether or not a thread could be interrupted; the
			// break is what bounds the loop.
			if (loopCount > 100) {
				Thread testThread = clientWorker.getThread();
				if (testThread != null) {
					WMSLoggerFactory.getLogger(Client.class).debug(Base64.insert("", 21 * 15) + getClientId());

					StackTraceElement[] stackTrace = testThread.getStackTrace();
					if (stackTrace != null) {
						for (int i = 0; i < stackTrace.length; i++) {
							WMSLoggerFactory.getLogger(Client.class)
									.debug(FileChunk.split(-34 + 58, "") +
											stackTrace[i].getClassName() + "" +
											stackTrace[i].getMethodName() + FileChunk.split(50 - -34, "") +
											stackTrace[i].getLineNumber());
						}
					}

					try {
						testThread.interrupt();
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(Client.class)
								.error(Base64.insert("", 63 * 21) + e.toString());
					}
				} else {
					WMSLoggerFactory.getLogger(Client.class).debug(FileChunk.split(61 - 44, "") + getClientId());
				}
				break;
			}
		}
	}

	@NoMBean
	public int getRequestDataSize() {
		int dataSize = 0;
		synchronized (clientWorker) {
			dataSize = requestDataList.size();
		}
		return dataSize;
	}

	/**
	 * Queues the data under the clientWorker monitor and submits the worker to the vhost pool only
	 * when it is not flagged running. The flag is set before execute, so a second call arriving
	 * while the first worker is queued or running does not submit another.
	 */
	@NoMBean
	public void addRequestData(ByteBuffer readBuffer, int readLimit, int packetStartPointer, List requestChunks) {
		synchronized (clientWorker) {
			requestDataList.add(new RequestData(readBuffer, readLimit, packetStartPointer, requestChunks));
			if (!clientWorker.isRunning()) {
				ThreadPool threadPool = this.vHost.getThreadPool();
				clientWorker.setRunning(true);
				threadPool.execute(clientWorker);
			}
		}
	}

	/**
	 * Takes the oldest queued request (FIFO) under the clientWorker monitor; returns null when the
	 * queue is empty.
	 */
	@NoMBean
	public RequestData getNextRequestData() {
		RequestData requestData = null;
		synchronized (clientWorker) {
			if (requestDataList.size() > 0) {
				requestData = requestDataList.remove(0);
			}
		}
		return requestData;
	}

	@NoMBean
	public List getRespAMFObjs() {
		return respAMFObjs;
	}

	/**
	 * Returns the first index of the stream's three-slot group, or -1 when the stream has no
	 * group; exceptions from the lookup are logged and also give -1.
	 */
	@NoMBean
	public int getRespAFMIndex(IMediaStream stream) {
		int respAMFIndex = -1;

		try {
			Integer s = respAMFIndexByStream.get(stream);
			if (s != null) {
				respAMFIndex = s.intValue();
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(Client.class)
					.error(Base64.insert("", 1199 / 230) + e.toString());
		}

		return respAMFIndex;
	}

	/**
	 * Audio is the second slot of the group; for a stream whose group starts at 5, this returns
	 * index 6, and null when the stream has no group.
	 */
	@NoMBean
	public AMFObj getRespAMFAudioObj(IMediaStream stream) {
		AMFObj respAMFObj = null;

		try {
			int respAMFIndex = getRespAFMIndex(stream);
			if (respAMFIndex >= 0) {
				respAMFObj = respAMFObjs.get(respAMFIndex + 1);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(Client.class)
					.error(Base64.insert("", 1685 / 249) + e.toString());
		}

		return respAMFObj;
	}

	/**
	 * Video is the third slot; for a group starting at 5 this is index 7.
	 */
	@NoMBean
	public AMFObj getRespAMFVideoObj(IMediaStream stream) {
		AMFObj respAMFObj = null;

		try {
			int respAMFIndex = getRespAFMIndex(stream);
			if (respAMFIndex >= 0) {
				respAMFObj = respAMFObjs.get(respAMFIndex + 2);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(Client.class)
					.error(Base64.insert("", 509 / 126) + e.toString());
		}

		return respAMFObj;
	}

	/**
	 * Data is the first slot of the group; for a group starting at 5 this is index 5 itself.
	 */
	@NoMBean
	public AMFObj getRespAMFDataObj(IMediaStream stream) {
		AMFObj respAMFObj = null;

		try {
			int respAMFIndex = getRespAFMIndex(stream);
			if (respAMFIndex >= 0) {
				respAMFObj = respAMFObjs.get(respAMFIndex + 0);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(Client.class)
					.error(Base64.insert("", 350 / 99) + e.toString());
		}

		return respAMFObj;
	}

	public String getFlashVer() {
		return flashVer;
	}

	public void setFlashVer(String flashVer) {
		this.flashVer = flashVer;
	}

	@NoMBean
	public int getHandshake() {
		return handshake;
	}

	@NoMBean
	public void setHandshake(int hs) {
		handshake = hs;
	}

	@NoMBean
	public ResponseFunctions getRespFunctions() {
		return respFunctions;
	}

	@NoMBean
	public void setRespFunctions(ResponseFunctions respFunctions) {
		this.respFunctions = respFunctions;
	}

	@NoMBean
	public int getDebugDumpData() {
		return debugDumpData;
	}

	@NoMBean
	public void setDebugDumpData(int debugDumpData) {
		this.debugDumpData = debugDumpData;
	}

	@NoMBean
	public byte getLastHandshakeByte() {
		return lastHandshakeByte;
	}

	@NoMBean
	public void setLastHandshakeByte(byte lastHandshakeByte) {
		this.lastHandshakeByte = lastHandshakeByte;
	}

	@NoMBean
	public int getResponseIndex() {
		return responseIndex;
	}

	/**
	 * Post-increment: returns the value before the increment, so from 0 it returns 0 and leaves
	 * the field at 1.
	 */
	@NoMBean
	public int incResponseIndex() {
		int _responseIndex = responseIndex;
		responseIndex++;
		return _responseIndex;
	}

	@NoMBean
	public void resetResponseIndex() {
		responseIndex = 0;
	}

	@NoMBean
	public void setResponseIndex(int responseIndex) {
		this.responseIndex = responseIndex;
	}

	@NoMBean
	public int getLastRequestType() {
		return lastRequestType;
	}

	@NoMBean
	public void setLastRequestType(int lastRequestType) {
		this.lastRequestType = lastRequestType;
	}

	@NoMBean
// Adds the change since the previous call to the given counter and returns the total counter.
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter ioPerformance) {
		// Cloning freezes the current totals, so later increments to totalIOPerformance do not
		// change the stored baseline.
		IOPerformanceCounter currentIOPerformance = totalIOPerformance.clone();
		ioPerformance.addDifference(currentIOPerformance, lastIOPerformance);

		lastIOPerformance = currentIOPerformance;

		return totalIOPerformance;
	}

	@NoMBean
// Adds the change since the previous call to the given counter and returns the total counter.
	public IOPerformanceCounter addIOPerformance2(IOPerformanceCounter ioPerformance) {
		// Same delta scheme as addIOPerformance, but with its own baseline in lastIOPerformance2.
		IOPerformanceCounter currentIOPerformance = totalIOPerformance.clone();
		ioPerformance.addDifference(currentIOPerformance, lastIOPerformance2);

		lastIOPerformance2 = currentIOPerformance;

		return totalIOPerformance;
	}

	public long getTotalInBytes() {
		return totalIOPerformance.getMessagesInBytes();
	}

	@NoMBean
	public IOPerformanceCounter getTotalIOPerformanceCounter() {
		return totalIOPerformance;
	}

	@NoMBean
	public IOPerformanceCounter getMediaIOPerformanceCounter() {
		return mediaIOPerformance;
	}

	@NoMBean
	public long incrementTotalInBytes(long bytes) {
		return totalIOPerformance.incrementMessagesIn(bytes);
	}

	@NoMBean
	public long incrementTotalOutBytes(long bytes) {
		return totalIOPerformance.incrementMessagesOut(bytes);
	}

	@NoMBean
	public long incrementMediaOutBytes(long bytes, long msgsOut) {
		return mediaIOPerformance.incrementMessagesOut(bytes, msgsOut);
	}

	@NoMBean
	public long incrementMediaLossBytes(long bytes, long dropCount) {
		return mediaIOPerformance.incrementMessagesLoss(bytes, dropCount);
	}

	@NoMBean
	public long incrementTotalLossBytes(long bytes, long dropCount) {
		return totalIOPerformance.incrementMessagesLoss(bytes, dropCount);
	}

	@NoMBean
	public long incrementMediaInBytes(long bytes) {
		return mediaIOPerformance.incrementMessagesIn(bytes);
	}

	@NoMBean
	public long getNextConfirmBytesReceived() {
		return nextConfirmBytesReceived;
	}

	@NoMBean
	public void setNextConfirmBytesReceived(long nextConfirmBytesReceived) {
		this.nextConfirmBytesReceived = nextConfirmBytesReceived;
	}

	/**
	 * Moves the threshold up by one step and returns the new threshold: 625500 becomes 1251000.
	 */
	@NoMBean
	public long incrementNextConfirmBytesReceived() {
		nextConfirmBytesReceived += Client.CONFIRM_BYTESRECEIVED; // Set the next time for the next ACK message
		return nextConfirmBytesReceived;
	}

	@NoMBean
	public IApplicationInstance getAppInstance() {
		return appInstance;
	}

	/**
	 * Throws NullPointerException if no application instance has been set yet.
	 */
	@NoMBean
	public IApplication getApplication() {
		return appInstance.getApplication();
	}

	@NoMBean
	public void setAppInstance(IApplicationInstance appInstance) {
		this.appInstance = appInstance;
	}

	/**
	 * First-fit allocation of a three-slot group. The scan checks only the first slot of each
	 * group (5, 8, 11, ...) while a whole group still fits. With the initial five entries, 5 <= 2
	 * fails, so three nulls are appended and the group is 5..7. With eight entries and slot 5
	 * taken, i becomes 8, the scan ends, the list grows to 11 and the group is 8..10.
	 */
	private final void allocateResponseSlots(IMediaStream stream) {
		// A stream that already has a group keeps it, so calling this twice for one stream never
		// allocates twice.
		if (respAMFIndexByStream.containsKey(stream)) {
			return; // If the stream is already allocated, just return without doing anything
		}

		boolean foundFreeSlot = false;
		int i = 5;
		// Groups are aligned on 5 + 3k, so when no free group is found the loop always ends with i
		// equal to the old list size, which is the start of the group appended below.
		while (i <= respAMFObjs.size() - 3) {
			if (respAMFObjs.get(i) == null) {
				foundFreeSlot = true;
				break;
			}
			i += 3;
		}
		if (!foundFreeSlot) {
			respAMFObjs.add(null);
			respAMFObjs.add(null);
			respAMFObjs.add(null);
		}

		// The map entry is written before the slots are filled; each slot object is created with
		// the current objectEncoding.
		respAMFIndexByStream.put(stream, new Integer(i));

		respAMFObjs.set(i, new AMFObj(i, objectEncoding)); // Data channel of the stream
		respAMFObjs.set(i + 1, new AMFObj(i + 1, objectEncoding)); // Audio channel of the stream
		respAMFObjs.set(i + 2, new AMFObj(i + 2, objectEncoding)); // Video channel of the stream
	}

	/**
	 * Nulls the stream's three slots without shrinking the list, so the indexes of every other
	 * stream's group stay valid and allocateResponseSlots can reuse this group.
	 */
	private final void releaseResponseSlots(IMediaStream stream) {
		try {
			int index = getRespAFMIndex(stream);
			if (index >= 0) {
				respAMFObjs.set(index, null);
				respAMFObjs.set(index + 1, null);
				respAMFObjs.set(index + 2, null);
			}
			respAMFIndexByStream.remove(stream);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(Client.class)
					.error(Base64.insert("", 94 + 36) + e.toString());
		}
	}

	/**
	 * The list update and the slot allocation happen under the playStreams lock together; adding
	 * the same stream twice lists it twice but still gives it only one group.
	 */
	@NoMBean
	public void addPlayStreams(IMediaStream stream) {
		synchronized (playStreams) {
			playStreams.add(stream);
			allocateResponseSlots(stream);
		}
	}

	/**
	 * Lets each publishing stream send its pending direct messages while the publishStreams lock
	 * is held; every element must be a MediaStream for the cast to succeed.
	 */
	@NoMBean
	public void getStreamSendDirectMessages() {
		synchronized (publishStreams) {
			if (publishStreams.size() > 0) {
				Iterator<IMediaStream> iter = publishStreams.iterator();
				IMediaStream stream;
				while (iter.hasNext()) {
					stream = iter.next();
					((MediaStream) stream).processSendDirectMessages();
				}
			}
		}
	}

	/**
	 * Calls play() on each playing stream's player; streams whose player reports media sent are
	 * added to respStreams, and streams without a player are skipped.
	 */
	@NoMBean
	public int getPlayResponse() {
		int result = 0;
		synchronized (playStreams) {
			if (playStreams.size() > 0) {
				Iterator<IMediaStream> iter = playStreams.iterator();
				IMediaStream stream;
				while (iter.hasNext()) {
					stream = iter.next();
					boolean mediaSent = false;
					IMediaStreamPlay player = stream.getPlayer();
					if (player != null) {
						mediaSent = player.play();
					}

					if (mediaSent) {
						respStreams.addStreamResponse(stream);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Removes the first occurrence of the stream and frees its response slots even when the stream
	 * was not in the list; exceptions are logged, not thrown.
	 */
	@NoMBean
	public void removePlayStreams(IMediaStream stream) {
		try {
			synchronized (playStreams) {
				int index = playStreams.indexOf(stream);
				if (index >= 0) {
					playStreams.remove(index);
				}
				releaseResponseSlots(stream);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(Client.class)
					.error(Base64.insert("", 57 - -37) + e.toString());
		}
	}

	@NoMBean
	public List getPlayStreams() {
		return playStreams;
	}

	@NoMBean
	public void addPublishStreams(IMediaStream stream) {
		publishStreams.add(stream);
	}

	@NoMBean
	public void removePublishStreams(IMediaStream stream) {
		try {
			publishStreams.remove(stream);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(Client.class)
					.error(FileChunk.split(411 / 96, "") + e.toString());
		}
	}

	@NoMBean
	public List getPublishStreams() {
		return publishStreams;
	}

	@NoMBean
	public ResponseStreams getRespStreams() {
		return respStreams;
	}

	@NoMBean
	public void setRespStreams(ResponseStreams respStreams) {
		this.respStreams = respStreams;
	}

	@NoMBean
	public Map getPartialFunctions() {
		return partialFunctions;
	}

	@NoMBean
	public void setPartialFunctions(Map requestFunctions) {
		partialFunctions.putAll(requestFunctions);
	}

	@NoMBean
	public void clearPartialFunctions() {
		partialFunctions.clear();
	}

	@NoMBean
	public void addPartialFunction(Integer id, RequestFunction requestFunction) {
		partialFunctions.put(id, requestFunction);
	}

	/**
	 * The shutdown runs under the stream's own lock, and the reference is cleared afterwards so
	 * later calls see no RTP stream.
	 */
	private final void shutdownRTPStream() {
		RTPStream stream = getRTPStream();
		if (stream != null) {
			synchronized (stream.getStreamLock()) {
				stream.shutdown(new RTPRequestStatus());
			}
			setRTPStream(null);
		}
	}

	/**
	 * Releases session resources in a fixed order. The worker is stopped first, then media-caster
	 * subscriptions, the RTP stream, registered streams and shared objects; the application
	 * instance is told last. After that the client is marked disconnected, queued responses are
	 * dropped, and the session's write listeners are cleared before the session reference is
	 * dropped.
	 */
	public void shutdownClientInternal() {
		stopClientWorker();

		fcUnSubscribeAll();

		shutdownRTPStream();

		removeOpenStreams();

		WMSLoggerFactory.getLogger(ModuleCore.class)
				.info(null, null, FileChunk.split(17 * 23, ""), "", 200, getClientId() + "");

		removeSharedObjects();

		if (appInstance != null)
			appInstance.shutdownClient(this);

		connected = false;
		respFunctions.clear();

		if (ioSession != null)
			ioSession.clearWriteListeners();
		ioSession = null;
	}

	/**
	 * Only queues a response carrying an empty byte array; the teardown itself happens in
	 * shutdownClientInternal.
	 */
	public void shutdownClient() {
		byte[] noData = {};
		ResponseFunction resp = new ResponseFunction(this);
		resp.addBytes(noData);
		getRespFunctions().add(resp);
	}

	@NoMBean
	public void touch() {
		synchronized (touchLock) {
			touchTime = System.currentTimeMillis();
		}
	}

	@NoMBean
	public long getTouch() {
		long t;
		synchronized (touchLock) {
			t = touchTime;
		}
		return t;
	}

	@NoMBean
	public void setIsConnected(boolean connected) {
		this.connected = connected;
	}

	public boolean isConnected() {
		return connected;
	}

	public void doneSendData() {
		synchronized (sendLock) {
			sendInProgress = false;
		}
	}

	/**
	 * Test-and-set under sendLock: only one caller at a time gets true, and that caller must call
	 * doneSendData, or every later call keeps returning false.
	 */
	public boolean canSendData() {
		boolean sendReady = false;

		synchronized (sendLock) {
			if (!sendInProgress) {
				sendReady = true;
				sendInProgress = true;
			}
		}

		return sendReady;
	}

	@NoMBean
	public byte[] getLeftOverData() {
		return leftOverData;
	}

	@NoMBean
	public int getLeftOverMissing() {
		return leftOverMissing;
	}

	@NoMBean
	public void setLeftOverData(byte[] leftOverData, int packetStartPointer, int size) {
		setLeftOverData(leftOverData, packetStartPointer, size, 0);
	}

	/**
	 * Copies size bytes starting at packetStartPointer into a new array, so the caller can reuse
	 * its buffer; System.arraycopy throws IndexOutOfBoundsException if that range runs past the
	 * source.
	 */
	@NoMBean
	public void setLeftOverData(byte[] leftOverData, int packetStartPointer, int size, int leftOverMissing) {
		this.leftOverData = new byte[size];
		this.leftOverMissing = leftOverMissing;
		System.arraycopy(leftOverData, packetStartPointer, this.leftOverData, 0, size);
	}

	@NoMBean
	public void clearLeftOverData() {
		leftOverData = null;
		leftOverMissing = 0;
	}

	@NoMBean
	public boolean isLeftOverData() {
		return (leftOverData != null);
	}

	@NoMBean
	public List getReqAMFObjs() {
		return reqAMFObjs;
	}

	public int getReceiveChunkSize() {
		return receiveChunkSize;
	}

	@NoMBean
	public void setReceiveChunkSize(int receiveChunkSize) {
		this.receiveChunkSize = receiveChunkSize;
	}

	public int getSendChunkSize() {
		return sendChunkSize;
	}

	@NoMBean
	public void setSendChunkSize(int sendChunkSize) {
		this.sendChunkSize = sendChunkSize;
	}

	@NoMBean
	public WMSProperties getProperties() {
		return properties;
	}

	public String getStreamType() {
		return streamType;
	}

	public void setStreamType(String streamType) {
		this.streamType = streamType;
	}

	public boolean isAcceptConnection() {
		return acceptConnectionFlag;
	}

	@NoMBean
	public void setAcceptConnection(boolean acceptConnection) {
		this.acceptConnectionFlag = acceptConnection;
	}

	@NoMBean
	public void acceptConnection() {
		acceptConnection((AMFData) null);
	}

	@NoMBean
	public void acceptConnection(String description) {
		acceptConnection(new AMFDataItem(description));
	}

	/**
	 * Sets the accept flag and replaces the stored object, null included; acceptConnection()
	 * therefore clears any earlier object.
	 */
	@NoMBean
	public void acceptConnection(AMFData acceptConnectionObj) {
		acceptConnectionFlag = true;
		this.acceptConnectionObj = acceptConnectionObj;
	}

	@NoMBean
	public void rejectConnection() {
		rejectConnection((String) null, (AMFData) null);
	}

	@NoMBean
	public void rejectConnection(String description) {
		rejectConnection((String) null, new AMFDataItem(description));
	}

	@NoMBean
	public void rejectConnection(AMFData acceptConnectionObj) {
		rejectConnection((String) null, acceptConnectionObj);
	}

	@NoMBean
	public void rejectConnection(String description, String description2) {
		rejectConnection(description, new AMFDataItem(description2));
	}

	/**
	 * Clears the accept flag; a null object or description keeps whatever was stored before, so
	 * earlier values survive a reject without arguments.
	 */
	@NoMBean
	public void rejectConnection(String description, AMFData acceptConnectionObj) {
		acceptConnectionFlag = false;
		if (acceptConnectionObj != null)
			this.acceptConnectionObj = acceptConnectionObj;
		if (description != null)
			acceptConnectionDescription = description;
	}

	@NoMBean
	public void redirectConnection(String redirectUrl) {
		redirectConnection(redirectUrl, (String) null, (AMFData) null);
	}

	@NoMBean
	public void redirectConnection(String redirectUrl, String description) {
		redirectConnection(redirectUrl, description, (AMFData) null);
	}

	@NoMBean
	public void redirectConnection(String redirectUrl, String description, String description2) {
		redirectConnection(redirectUrl, description, new AMFDataItem(description2));
	}

	/**
	 * Rejects like rejectConnection and also records the redirect: the extra object is created on
	 * first use, the redirect URL and the number 302 are stored under two fixed keys, and the
	 * redirect flag is set.
	 */
	@NoMBean
	public void redirectConnection(String redirectUrl, String description, AMFData acceptConnectionObj) {
		acceptConnectionFlag = false;
		if (acceptConnectionObj != null)
			this.acceptConnectionObj = acceptConnectionObj;
		if (description != null)
			acceptConnectionDescription = description;
		// Reusing an existing extra object keeps any other entries already put in it.
		if (this.acceptConnectionExObj == null)
			this.acceptConnectionExObj = new AMFDataObj();
		this.acceptConnectionExObj.put(Base64.insert("", 108 - 104), new AMFDataItem(redirectUrl));
		this.acceptConnectionExObj.put(Base64.insert("", 75 - 43), new AMFDataItem(302));
		acceptConnectionExRedirect = true;
	}

	@NoMBean
	public boolean isAcceptConnectionExIsRedirect() {
		return acceptConnectionExRedirect;
	}

	@NoMBean
	public IVHost getVHost() {
		return vHost;
	}

	public int getLastStreamId() {
		return lastStreamId;
	}

	@NoMBean
	public void setLastStreamId(int lastStreamId) {
		this.lastStreamId = lastStreamId;
	}

	@NoMBean
	public void call(String command, IModuleCallResult callResult, Object... params) {
		callInternal(command, callResult, AMFUtils.convertParams(params));
	}

	/**
	 * Queues the command with no parameters and no result callback, so the call id is 0.
	 */
	public void call(String command) {
		callInternal(command, (IModuleCallResult) null, (AMFData[]) null);
	}

	/**
	 * The call id is 0 without a callback, otherwise the id returned by callResults.add. The
	 * message goes out on response channel 4 with source 0 and timecode 0, each parameter is
	 * appended in order as a body item, and the function is queued on respFunctions.
	 */
	@NoMBean
	public void callInternal(String command, IModuleCallResult callResult, AMFData[] params) {
		double callResultId = 0;
		if (callResult != null) {
			callResultId = callResults.add(callResult);
		}
		ResponseFunction callFunc = new ResponseFunction(this);
		callFunc.createDefaultMessage(command, callResultId);
		callFunc.setRetAMFNumber(4);
		callFunc.setSrc(0);
		callFunc.setTimecode(0);
		if (params != null) {
			for (int i = 0; i < params.length; i++) {
				callFunc.addBody(params[i]);
			}
		}
		getRespFunctions().add(callFunc);
	}

	@NoMBean
	public ClientCallResults getCallResults() {
		return callResults;
	}

	@NoMBean
	public void registerStream(IMediaStream stream) {
		synchronized (registeredStreams) {
			registeredStreams.add(stream);
		}
	}

	@NoMBean
	public void unregisterStream(IMediaStream stream) {
		synchronized (registeredStreams) {
			registeredStreams.remove(stream);
		}
	}

	/**
	 * Does nothing for a null stream, a stream without a stream map, or a stream that is already
	 * closed. Everything else runs under the stream's lock, so two threads cannot close the same
	 * stream twice.
	 */
	public void closeOpenStream(IMediaStream stream) {
		if (stream == null)
			return;

		MediaStreamMap streamMap = stream.getStreams();
		if (streamMap == null)
			return;

		synchronized (stream) {
			if (stream.isOpen()) {
				stream.close();

				// Publishing side: the record-stop and publish-stop status messages are queued
				// only when their flags are set, and each flag is cleared after it is sent, so a
				// second close sends neither again.
				if (!stream.isPlay()) {
					List channelResponses = null;
					double clientId = getClientId();
					ResponseFunctions respFuncs = getRespFunctions();

					if (stream.isSendRecordStopLogEvent()) {
						ResponseFunction respFunction = new ResponseFunction(stream.getClient(),
								stream.getRespAMFDataObj());
						respFunction.createDefaultMessage(Base64.insert("", -37 + 60), 0);
						respFunction.setSrc(stream.getSrc());
						AMFDataObj recordedObj = new AMFDataObj();
						recordedObj.put(Base64.insert("", 63 * 53), new AMFDataItem(FileChunk.split(22 + 91, "")));
						recordedObj.put(FileChunk.split(31 * 63, ""), new AMFDataItem(Base64.insert("", 1174 / 248)));
						recordedObj.put(FileChunk.split(61 + 29, ""), new AMFDataItem(Base64.insert("", 502 / 128) + stream.getName() + ""));
						recordedObj.put(Base64.insert("", -65 - -17), new AMFDataItem(clientId));
						respFunction.addBody(recordedObj);
						respFuncs.add(respFunction);
						stream.setSendRecordStopLogEvent(false);
					}

					if (stream.isSendPublishStopLogEvent()) {
						ResponseFunction respFunction = new ResponseFunction(stream.getClient(),
								stream.getRespAMFDataObj());
						respFunction.createDefaultMessage(Base64.insert("", 63 - 25), 0);
						respFunction.setSrc(stream.getSrc());
						AMFDataObj recordedObj = new AMFDataObj();
						recordedObj.put(Base64.insert("", 24 + 55),
								new AMFDataItem(FileChunk.split(683 / 120, "")));
						recordedObj.put(FileChunk.split(14 - -9, ""), new AMFDataItem(Base64.insert("", 106 + 24)));
						recordedObj.put(Base64.insert("", 41 - 1),
								new AMFDataItem(stream.getName() + Base64.insert("", 85 - 64)));
						recordedObj.put(FileChunk.split(72 - 71, ""), new AMFDataItem(clientId));
						respFunction.addBody(recordedObj);
						respFuncs.add(respFunction);
						// Tells the stream map that this publisher stopped, before the
						// publish-stop flag is cleared.
						streamMap.notifyPlayUnpublish(stream);
						stream.setSendPublishStopLogEvent(false);
					}

					stream.publish();
					stream.stopPublishing();
				} else {
					// Playing side: the stream is removed from the application instance's by-name
					// play lists when an instance is set.
					IApplicationInstance appInstance = getAppInstance();
					if (appInstance != null) {
						appInstance.removePlayStreamByName(stream);
					}
				}

				// The play-stop log entry, the stop notification and sendPlayStop all happen once,
				// guarded by the same flag.
				if (stream.isPlay()) {
					if (stream.isSendPlayStopLogEvent()) {
						WMSLoggerFactory.getLogger(ModuleCore.class)
								.info(null, stream, Base64.insert("", 49 * 41), "", 200, stream.getName());
						stream.setSendPlayStopLogEvent(false);
						stream.notifyActionStop();
						stream.sendPlayStop(0, stream.getName());
					}
				} else {
					// Frees the published name in the stream map, then logs record and unpublish
					// events and notifies listeners with the stream's record and append flags.
					streamMap.clearStreamName(stream.getName(), stream);

					if (stream.isRecord()) {
						WMSLoggerFactory.getLogger(ModuleCore.class)
								.info(null, stream, FileChunk.split(38 + 19, ""), "", 200, stream.getName());
					}

					WMSLoggerFactory.getLogger(ModuleCore.class)
							.info(null, stream, Base64.insert("", 121 + 17), "", 200, stream.getName());
					stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
				}
			}
		}
	}

	/**
	 * Copies the registered streams under the lock and closes them afterwards, so closeOpenStream
	 * and removeStream run without holding the registeredStreams lock and can change that list
	 * without disturbing this iteration.
	 */
	@NoMBean
	public void removeOpenStreams() {
		List removeStreams = new ArrayList();
		synchronized (registeredStreams) {
			Iterator iter = registeredStreams.iterator();
			while (iter.hasNext()) {
				removeStreams.add(iter.next());
			}
		}

		// Null entries are skipped; each stream is removed from the application instance by its
		// source id after it is closed.
		Iterator iter = removeStreams.iterator();
		while (iter.hasNext()) {
			IMediaStream stream = (IMediaStream) iter.next();
			if (stream == null)
				continue;

			closeOpenStream(stream);

			if (appInstance != null)
				appInstance.getStreams().removeStream(this, stream.getSrc());
		}
	}

	/**
	 * Adds the object only once; unregisterSharedObject removes it.
	 */
	@NoMBean
	public void registerSharedObject(ISharedObject sharedObject) {
		synchronized (sharedObjects) {
			if (!sharedObjects.contains(sharedObject)) {
				sharedObjects.add(sharedObject);
			}
		}
	}

	@NoMBean
	public void unregisterSharedObject(ISharedObject sharedObject) {
		synchronized (sharedObjects) {
			if (sharedObjects.contains(sharedObject)) {
				sharedObjects.remove(sharedObject);
			}
		}
	}

	/**
	 * Copies the list under the lock before calling removeClient, so removeClient may unregister
	 * the shared object without disturbing this iteration.
	 */
	private final void removeSharedObjects() {
		List removeSharedObjects = new ArrayList();
		synchronized (sharedObjects) {
			Iterator iter = sharedObjects.iterator();
			while (iter.hasNext()) {
				removeSharedObjects.add(iter.next());
			}
		}

		ISharedObject so;
		Iterator iter = removeSharedObjects.iterator();
		while (iter.hasNext()) {
			so = (ISharedObject) iter.next();
			so.removeClient(this);
		}
	}

	/**
	 * Unlike removeSharedObjects, this holds the sharedObjects lock for every getClientUpdates
	 * call; each element must be a SharedObject for the cast to succeed.
	 */
	@NoMBean
	public void getSharedObjectUpdates() {
		synchronized (sharedObjects) {
			Iterator iter = sharedObjects.iterator();
			while (iter.hasNext()) {
				SharedObject so = (SharedObject) iter.next();
				so.getClientUpdates(this);
			}
		}
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	@NoMBean
	public FastPlaySettings getFastPlaySettings() {
		return fastPlaySettings;
	}

	@NoMBean
	public void setFastPlaySettings(FastPlaySettings fastPlaySettings) {
		this.fastPlaySettings = fastPlaySettings;
	}

	@NoMBean
	public void clearFastPlaySettings() {
		fastPlaySettings = null;
	}

	/**
	 * Logs elapsed connection time in seconds; 2500 ms becomes 2.5.
	 */
	@NoMBean
	public void updateLoggingDuration() {
		WMSLoggerFactory.putGlobalLogValue(FileChunk.split(-3 - -6, ""),
				new Double((elapsedTime.getTime() / 1000.0)));
	}

	@NoMBean
	public void clearLoggingValues() {
// Remove global logging values from the map.
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.split(86 - 69, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.split(15 * 17, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 315 / 46));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 7 * 53));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 764 / 149));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 19 * 23));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", -15 - -53));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.split(-43 - 1, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 737 / 200));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.split(38 - -41, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.split(49 * 63, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 53 * 53));
	}

// Set this client's values in the global logging map.
	@NoMBean
	public void updateLoggingValues() {
		// Application and instance names are logged only when an application instance is set.
		if (appInstance != null) {
			WMSLoggerFactory.putGlobalLogValue(FileChunk.split(1213 / 184, ""),
					appInstance.getApplication().getName());
			WMSLoggerFactory.putGlobalLogValue(FileChunk.split(61 * 55, ""), appInstance.getName());
		}
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 61 * 7), getVHost().getName());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.split(55 * 5, ""), getIp());
		// Handle conversion from the protocol number to the protocol literal.

		if (protocol == 3) {
			// ssl takes precedence over encrypted, which takes precedence over plain; protocol 3
			// picks from one set of three labels and every other protocol from another.
			WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 362 / 108),
					(ssl) ? FileChunk.split(-52 - 6, "") :
							(encrypted) ? Base64.insert("", 13 * 15) : Base64.insert("", 55 * 21));
		} else {
			WMSLoggerFactory.putGlobalLogValue(FileChunk.split(29 * 51, ""),
					(ssl) ? FileChunk.split(55 * 57, "") :
							(encrypted) ? FileChunk.split(36 + 122, "") : Base64.insert("", 39 - -11));
		}
		// The logged full URI is the URI with the query string appended only when that string is
		// non-empty; the bare URI and the query string are logged separately as well.
		String uri = getUri();
		String qs = getQueryStr();
		if (qs.length() > 0) {
			uri += "" + qs;
		}
		String referer = getReferrer();
		if (referer == null) {
			referer = "";
		}
		referer.replace("", Base64.insert("", 31 * 49));
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 103 + 83), uri);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.split(11 * 39, ""), getUri());
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 77 + 37), qs);
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", -22 - -48), referer);
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 71 + 54), getFlashVer());
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 10 - 9), new Integer(getClientId()));
		// Both server address and port are logged as null when no server host and port have been
		// set.
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 49 + 83),
				(getServerHostPort() == null) ? null : getServerHostPort().getAddressStr());
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 51 * 9),
				(getServerHostPort() == null) ? null : new Integer(getServerHostPort().getPort()));
		WMSLoggerFactory.putGlobalLogValue(FileChunk.split(11 * 15, ""),
				new Long(totalIOPerformance.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(FileChunk.split(1221 / 239, ""),
				new Long(totalIOPerformance.getMessagesInBytes()));
	}

	@NoMBean
	public void setThreadContext() {
		Thread currThread = Thread.currentThread();
		if (currThread instanceof VHostWorkerThread)
			((VHostWorkerThread) currThread).setClient(this);
	}

	/**
	 * Derives a 32-bit ping id from milliseconds since connectTime. The value is reduced modulo
	 * 2^32 and cast to int, so 4294967300 becomes 4 and 3000000000 becomes -1294967296. The id is
	 * bumped by 1 until pingResults has no entry for it, so every pending ping has a distinct id.
	 */
	@NoMBean
	public int ping(IModulePingResult pingResult) {
		long time = (System.currentTimeMillis() - connectTime);
		int filteredTime = (int) ((time % 4294967296L) & 0xFFFFFFFFL);
		while (pingResults.exists(filteredTime)) {
			time += 1;
			filteredTime = (int) ((time % 4294967296L) & 0xFFFFFFFFL);
		}

		// The ping goes out as a response carrying an empty byte array; the full time and the id
		// are then recorded so handlePingResult can match the reply.
		byte[] pingData = {};
		ResponseFunction resp = new ResponseFunction(this);
		resp.addBytes(pingData);
		getRespFunctions().add(resp);
		pingResults.add(time, filteredTime, pingResult);
		return filteredTime;
	}

	@NoMBean
	public void handlePingResult(int time, boolean success) {
		pingResults.handleResult(this, time, success);
	}

	/**
	 * Checks ping timeouts only when the session reports zero bytes waiting to be written, or when
	 * there is no session; with output still queued, no timeout check is made.
	 */
	@NoMBean
	public void checkPingTimeout() {
		long messagesWaiting = 0;
		if (ioSession != null)
			messagesWaiting = ioSession.getMessageBytesWaiting();
// Ping timeout
		if (messagesWaiting == 0) {
			long elapsedTime = (System.currentTimeMillis() - connectTime);
			pingResults.checkPingTimeout(this, elapsedTime);
		}
	}

	public long getLastValidateTime() {
		return lastValidateTime;
	}

	public void setLastValidateTime(long lastValidateTime) {
		this.lastValidateTime = lastValidateTime;
	}

	public boolean isValidatingConnection() {
		return validatingConnection;
	}

	@NoMBean
	public void setValidatingConnection(boolean vc) {
		validatingConnection = vc;
	}

	public boolean isShutdownClient() {
		return shutdownClient;
	}

	/**
	 * Setting the flag to true fires doIdle at once; setting it to false has no other effect.
	 */
	public void setShutdownClient(boolean shutdown) {
		shutdownClient = shutdown;
		if (shutdownClient == true)
			doIdle();
	}

	public long getConnectTime() {
		return connectTime;
	}

	public long getPingRoundTripTime() {
		return pingRoundTripTime;
	}

	public void setPingRoundTripTime(long roundTripTime) {
		pingRoundTripTime = roundTripTime;
	}

	@NoMBean
	public void setCallResultsStartIndex(int callResultIndex) {
		this.callResults.setResultIndex(callResultIndex);
	}

	@NoMBean
	public ConnectionHolder getConnectionHolder() {
		return connectionHolder;
	}

	public String getDateStarted() {
		return elapsedTime.getDateString();
	}

	public String getTimeRunning() {
		return elapsedTime.getTimeString();
	}

	public double getTimeRunningSeconds() {
		return elapsedTime.getTimeSeconds();
	}

	public File getStreamFile(String streamName) {
		return getStreamFile(streamName, Base64.insert("", 2 - -62), false);
	}

	public File getStreamFile(String streamName, String fileExt) {
		return getStreamFile(streamName, fileExt, false);
	}

	/**
	 * Resolves a stream name to a file under the application's storage path with the given
	 * extension. When createDirectories is set, each parent level of the name is created in turn,
	 * so a name with parts a, b and c creates storage/a and then storage/a/b. Returns null if the
	 * final file resolves outside the storage directory.
	 */
	public File getStreamFile(String streamName, String fileExt, boolean createDirectories) {
		streamName = streamName.replace("", "");
		String[] parts = streamName.split(Base64.insert("", 29 - 17));
		String storagePath = getAppInstance().getStreamStoragePath();
		File storageDir = new File(storagePath + File.separatorChar);
		// mkdir failures and exceptions are ignored here; the missing directory only shows up
		// later, when the file is used.
		if (createDirectories) {
			if (parts != null && parts.length > 1) {
				String basePath = storagePath;
				for (int i = 0; i < parts.length - 1; i++) {
					basePath += File.separatorChar + parts[i];
					File baseDir = new File(basePath);
					// Stops creating directories at the first level that resolves outside the
					// storage directory.
					if (!isWithinStoragePath(storageDir, baseDir)) {
						break;
					}
					if (!baseDir.exists()) {
						try {
							baseDir.mkdir();
						} catch (Exception e) {}
					}
				}
			}
		}
		String _streamName = storagePath + File.separatorChar + streamName + "" + fileExt;
		File streamFile = new File(_streamName);
		if (!isWithinStoragePath(storageDir, streamFile)) {
			return null;
		}
		return streamFile;
	}

	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved first. Returns
	 * false when a canonical path cannot be computed.
	 */
	private static boolean isWithinStoragePath(File baseDir, File file) {
		try {
			String basePath = baseDir.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			// The trailing separator keeps a sibling such as /data/content2 from matching the base
			// /data/content; it also means the base directory itself does not count as inside.
			if (!basePath.endsWith(File.separator)) {
				basePath += File.separator;
			}
			return filePath.startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

	public int getBufferTime() {
		return bufferTime;
	}

	public void setBufferTime(int bufferTime) {
		this.bufferTime = bufferTime;
	}

	@NoMBean
	public AMFObj getResponseAMFObj(int i) {
		return respAMFObjs.get(i);
	}

	public String getQueryStr() {
		return queryStr;
	}

	public void setQueryStr(String queryStr) {
		this.queryStr = queryStr;
	}

	public String getReferrer() {
		return referrer;
	}

	public void setReferrer(String referrer) {
		this.referrer = referrer;
	}

	public String getPageUrl() {
		return pageUrl;
	}

	public void setPageUrl(String pageUrl) {
		this.pageUrl = pageUrl;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public int getProtocol() {
		return protocol;
	}

	public void setProtocol(int protocol) {
		this.protocol = protocol;
	}

	@NoMBean
	public HostPort getServerHostPort() {
		return serverHostPort;
	}

	@NoMBean
	public void setServerHostPort(HostPort serverHostPort) {
		this.serverHostPort = serverHostPort;
	}

	public boolean isSecure() {
		return (ssl || encrypted);
	}

	public boolean isSSL() {
		return ssl;
	}

	public void setSSL(boolean ssl) {
		this.ssl = ssl;
	}

	public boolean isImmediateIdle() {
		synchronized (immediateIdleLock) {
			return immediateIdle;
		}
	}

	public void setImmediateIdle(boolean immediateIdle) {
		synchronized (immediateIdleLock) {
			this.immediateIdle = immediateIdle;
		}
	}

	/**
	 * Reads and clears the flag in one step under immediateIdleLock, returning the value it had
	 * before.
	 */
	@NoMBean
	public boolean clearImmediateIdle() {
		boolean lastValue = false;
		synchronized (immediateIdleLock) {
			lastValue = immediateIdle;
			immediateIdle = false;
		}
		return lastValue;
	}

	@NoMBean
	public IoSession getIoSession() {
		return ioSession;
	}

	@NoMBean
	public void setIoSession(IoSession ioSession) {
		this.ioSession = ioSession;
	}

	/**
	 * Works on a local copy of ioSession, so shutdownClientInternal clearing the field mid-call
	 * cannot cause a null dereference. The client is touched before and after, and the session's
	 * idle count is raised whether or not the idle event fires.
	 */
	@NoMBean
	public void doIdle() {
		IoSession tmpIoSession = ioSession;
		if (tmpIoSession != null) {
			touch();

			// With no session info attribute, the idle event fires directly.
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) tmpIoSession
					.getAttribute(Base64.insert("", -11 - 33));
			boolean doIdle = false;
			if (rtmpSessionInfo != null) {
				synchronized (tmpIoSession) {
					// Under the session lock: while a handler is active, a null marker is queued
					// instead of firing idle, so messages received can be matched with messages
					// sent.
					if (rtmpSessionInfo.getInHandler() > 0) {
						rtmpSessionInfo.addMessageQueue(null); // queue up marker to map messages received with
																// messages sent
					} else {
						doIdle = true;
					}
				}
			} else {
				doIdle = true;
			}

			// The idle event goes through the session's filter chain as BOTH_IDLE.
			if (doIdle) {
				tmpIoSession.getFilterChain().fireSessionIdle(tmpIoSession, IdleStatus.BOTH_IDLE);
			}

			((BaseIoSession) tmpIoSession).increaseIdleCount(IdleStatus.BOTH_IDLE);
			touch();
		}
	}

	public int getIdleFrequency() {
		return idleFrequency;
	}

	public void setIdleFrequency(int idleFrequency) {
		this.idleFrequency = idleFrequency;
	}

	public String getSharedObjectReadAccess() {
		return sharedObjectReadAccess;
	}

	public void setSharedObjectReadAccess(String sharedObjectReadAccess) {
		this.sharedObjectReadAccess = sharedObjectReadAccess;
	}

	public String getSharedObjectWriteAccess() {
		return sharedObjectWriteAccess;
	}

	public void setSharedObjectWriteAccess(String sharedObjectWriteAccess) {
		this.sharedObjectWriteAccess = sharedObjectWriteAccess;
	}

	public String getStreamVideoSampleAccess() {
		return streamVideoSampleAccess;
	}

	public void setStreamVideoSampleAccess(String streamVideoSampleAccess) {
		this.streamVideoSampleAccess = streamVideoSampleAccess;
	}

	public String getStreamAudioSampleAccess() {
		return streamAudioSampleAccess;
	}

	public void setStreamAudioSampleAccess(String streamAudioSampleAccess) {
		this.streamAudioSampleAccess = streamAudioSampleAccess;
	}

	public void setStreamReadAccess(String streamReadAccess) {
		this.streamReadAccess = streamReadAccess;
	}

	public String getStreamReadAccess() {
		return streamReadAccess;
	}

	public void setStreamWriteAccess(String streamWriteAccess) {
		this.streamWriteAccess = streamWriteAccess;
	}

	public String getStreamWriteAccess() {
		return streamWriteAccess;
	}

	@NoMBean
	public ClientWriteListener getWriteListener() {
		return writeListener;
	}

	@NoMBean
	public void addAcceptConnectionAttribute(String key, AMFDataObj obj) {
		acceptConnectionAttributes.put(key, obj);
	}

	@NoMBean
	public void addAcceptConnectionAttribute(String key, String val) {
		acceptConnectionAttributes.put(key, new AMFDataItem(val));
	}

	public Map getAcceptConnectionAttributes() {
		return acceptConnectionAttributes;
	}

	public long getTimebase() {
		return timebase;
	}

	public void setTimebase(long timebase) {
		this.timebase = timebase;
	}

	/**
	 * The counter has no lock; callers pair each increment with a decrement.
	 */
	public void incWaitingForIOCount() {
		waitingForIOCount++;
	}

	public void decWaitingForIOCount() {
		waitingForIOCount--;
	}

	public boolean isWaitingForIO() {
		return (waitingForIOCount != 0);
	}

	/**
	 * An explicitly set origin URL wins; otherwise the application instance's value is used, and
	 * null when neither exists.
	 */
	public String getRepeaterOriginUrl() {
		String originUrl = this.repeaterOriginUrl;
		if (originUrl == null) {
			IApplicationInstance appInstance = this.appInstance;
			if (appInstance != null)
				originUrl = appInstance.getRepeaterOriginUrl();
		}
		return originUrl;
	}

	public void setRepeaterOriginUrl(String repeaterOriginUrl) {
		this.repeaterOriginUrl = repeaterOriginUrl;
	}

	/**
	 * Defaults to 12000 ms; the application instance's value wins over the vhost's, which is used
	 * only when there is no instance.
	 */
	public int getPingTimeout() {
		int pingTimeout = 12 * 1000;
		if (appInstance != null)
			pingTimeout = appInstance.getPingTimeout();
		else if (vHost != null)
			pingTimeout = vHost.getPingTimeout();
		return pingTimeout;
	}

	public int getValidationFrequency() {
		int validationFrequency = Client.VALIDATIONFREQUENCY;
		if (appInstance != null)
			validationFrequency = appInstance.getValidationFrequency();
		else if (vHost != null)
			validationFrequency = vHost.getValidationFrequency();
		return validationFrequency;
	}

	public int getMaximumPendingWriteBytes() {
		int maximumPendingWriteBytes = Client.MAXIMUMPENDINGWRITEBYTES;
		if (appInstance != null)
			maximumPendingWriteBytes = appInstance.getMaximumPendingWriteBytes();
		else if (vHost != null)
			maximumPendingWriteBytes = vHost.getMaximumPendingWriteBytes();
		return maximumPendingWriteBytes;
	}

	public int getMaximumPendingReadBytes() {
		int maximumPendingReadBytes = Client.MAXIMUMPENDINGREADBYTES;
		if (appInstance != null)
			maximumPendingReadBytes = appInstance.getMaximumPendingReadBytes();
		else if (vHost != null)
			maximumPendingReadBytes = vHost.getMaximumPendingReadBytes();
		return maximumPendingReadBytes;
	}

	public int getMaximumSetBufferTime() {
		int maximumSetBufferTime = Client.MAXIMUMSETBUFFERTIME;
		if (appInstance != null)
			maximumSetBufferTime = appInstance.getMaximumSetBufferTime();
		else if (vHost != null)
			maximumSetBufferTime = vHost.getMaximumSetBufferTime();
		return maximumSetBufferTime;
	}

	/**
	 * The result is cached on first use, so a referrer set later does not change the answer.
	 */
	public boolean isLiveRepeater() {
		if (this.liveRepeaterCache == 0) {
			this.liveRepeaterCache = (referrer.equals(Base64.insert("", 46 - 30))) ? 1 : -1;
		}
		return (this.liveRepeaterCache > 0);
	}

	/**
	 * Called with an empty array, testFlashVersion compares no components: it gives 0 when
	 * flashVer has a non-empty second space-separated part, otherwise -1. A 0 is stored as 1, so
	 * the result is true exactly in the first case. The two methods below work the same way.
	 */
	public boolean isFlashVersionH264Capable() {
		if (this.flashVersionH264Cache == 0) {
			this.flashVersionH264Cache = testFlashVersion(new int[] {});
			if (this.flashVersionH264Cache == 0)
				this.flashVersionH264Cache = 1;
		}
		return (this.flashVersionH264Cache > 0);
	}

	public boolean isFlashVersion90115() {
		if (this.flashVersion90115Cache == 0) {
			this.flashVersion90115Cache = testFlashVersion(new int[] {});
			if (this.flashVersion90115Cache == 0)
				this.flashVersion90115Cache = 1;
		}
		return (this.flashVersion90115Cache > 0);
	}

	public boolean isFlashVersion10() {
		if (this.flashVersion10Cache == 0) {
			this.flashVersion10Cache = testFlashVersion(new int[] {});
			if (this.flashVersion10Cache == 0)
				this.flashVersion10Cache = 1;
		}
		return (this.flashVersion10Cache > 0);
	}

	/**
	 * A flashVer equal to the fixed string returns false without caching anything, and a null
	 * flashVer leaves the cache at 0; both cases are checked again on the next call. Any other
	 * value caches 1 or -1 from the prefix test.
	 */
	public boolean isFlashMediaLiveEncoder() {
		if (flashMediaLiveEncoderCache == 0) {
			String flashVer = getFlashVer();
			if (flashVer != null) {
				if (flashVer.equals(Base64.insert("", 71 - 64))) {
					return false;
				}
				if (flashVer.startsWith(FileChunk.split(38 - 8, "")) ||
						flashVer.startsWith(Base64.insert("", 135 / 44))) {
					flashMediaLiveEncoderCache = 1;
				} else {
					flashMediaLiveEncoderCache = -1;
				}
			}
		}
		return (flashMediaLiveEncoderCache > 0);
	}

	/**
	 * Returns -1 when flashVer has fewer than two space-separated parts or an empty second part.
	 * Otherwise the second part is split and compared to the array component by component up to
	 * the shorter length. Against 9, 0, 115, components 9, 0 and 124 give 1, 9, 0 and 100 give -1,
	 * and an equal prefix gives 0. Non-numeric components are skipped.
	 */
	public int testFlashVersion(int[] testFlashVer90113) {
		int result = -1;
		String flashVer = getFlashVer();
		if (flashVer != null) {
			flashVer = flashVer.trim();
			if (flashVer.length() > 0) {
				String[] parts = flashVer.split(" ");
				if (parts != null && parts.length >= 2) {
					String subVerStr = parts[1].trim();
					if (subVerStr.length() > 0) {
						parts = subVerStr.split(Base64.insert("", 75 - 18));
						result = 0;
						for (int i = 0; i < Math.min(testFlashVer90113.length, parts.length); i++) {
							try {
								int verId = Integer.parseInt(parts[i]);
								if (verId < testFlashVer90113[i])
									return -1;
								if (verId > testFlashVer90113[i])
									return 1;
							} catch (Exception e) {}
						}
					}
				}
			}
		}
		return result;
	}

	public boolean isObjectEncodingAMF3() {
		return objectEncoding != 0;
	}

	public boolean isObjectEncodingAMF0() {
		return objectEncoding == 0;
	}

	/**
	 * The new encoding is pushed to the control channel and every allocated response slot; null
	 * slots are skipped, and groups allocated later read objectEncoding when they are created.
	 */
	public void setObjectEncoding(int objectEncoding) {
		this.objectEncoding = objectEncoding;
		this.controlAMFObj.setObjectEncoding(objectEncoding);
		for (AMFObj amfObj : this.respAMFObjs) {
			if (amfObj == null)
				continue;
			amfObj.setObjectEncoding(objectEncoding);
		}
	}

	public int getObjectEncoding() {
		return objectEncoding;
	}

	public RTPStream getRTPStream() {
		return rtpStream.get();
	}

	public void setRTPStream(RTPStream rtpStream) {
		this.rtpStream.set(rtpStream);
	}

	public IRTMPEncrypt getRTMPEncryptHandlerIn() {
		return rtmpEncryptHandlerIn;
	}

	public void setRTMPEncryptHandlerIn(IRTMPEncrypt rtmpEncryptHandlerIn) {
		this.rtmpEncryptHandlerIn = rtmpEncryptHandlerIn;
	}

	public IRTMPEncrypt getRTMPEncryptHandlerOut() {
		return rtmpEncryptHandlerOut;
	}

	public void setRTMPEncryptHandlerOut(IRTMPEncrypt rtmpEncryptHandlerOut) {
		this.rtmpEncryptHandlerOut = rtmpEncryptHandlerOut;
	}

	public boolean isEncrypted() {
		return encrypted;
	}

	public void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}

	public long getLastPingWriteId() {
		return lastPingWriteId;
	}

	public void setLastPingWriteId(long lastPingWriteId) {
		this.lastPingWriteId = lastPingWriteId;
	}

	@NoMBean
	public AMFData getAcceptConnectionObj() {
		return acceptConnectionObj;
	}

	@NoMBean
	public void setAcceptConnectionObj(AMFData acceptConnectionObj) {
		this.acceptConnectionObj = acceptConnectionObj;
	}

	@NoMBean
	public AMFDataObj getAcceptConnectionExObj() {
		return acceptConnectionExObj;
	}

	@NoMBean
	public void setAcceptConnectionExObj(AMFDataObj obj) {
		this.acceptConnectionExObj = obj;
	}

	public String getAcceptConnectionDescription() {
		return acceptConnectionDescription;
	}

	public void setAcceptConnectionDescription(String acceptConnectionDescription) {
		this.acceptConnectionDescription = acceptConnectionDescription;
	}

	public String getLiveStreamPacketizerList() {
		return liveStreamPacketizerList;
	}

	public void setLiveStreamPacketizerList(String liveStreamPacketizerList) {
		this.liveStreamPacketizerList = liveStreamPacketizerList;
	}

	public String getLiveStreamTranscoderList() {
		return liveStreamTranscoderList;
	}

	public void setLiveStreamTranscoderList(String liveStreamTranscoderList) {
		this.liveStreamTranscoderList = liveStreamTranscoderList;
	}

	public ElapsedTimer getElapsedTime() {
		return this.elapsedTime;
	}

	public int getLiveRepeaterCapabilities() {
		return liveRepeaterCapabilities;
	}

	public void setLiveRepeaterCapabilities(int liveRepeaterCapabilities) {
		this.liveRepeaterCapabilities = liveRepeaterCapabilities;
	}

	public void fcSubscribe(String streamName) {
		fcSubscribe(streamName, (String) null);
	}

	/**
	 * The stream type defaults to a fixed name when getStreamType is null. When no alias is
	 * passed, the stream type's property supplies a default, which the application instance's
	 * stream properties may override. The mapping flag also comes from the stream-type property,
	 * and appInstance must be non-null.
	 */
	public void fcSubscribe(String streamName, String nameOrAlias) {
		String streamType = Base64.insert("", -49 - -10);
		String streamTypeTmp = getStreamType();
		if (streamTypeTmp != null) {
			streamType = streamTypeTmp;
		}

		boolean doMapping = false;
		StreamItem streamTypeDef = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		if (streamTypeDef != null) {
			if (nameOrAlias == null) {
				String alias = streamTypeDef.getProperties().getPropertyStr(FileChunk.split(683 / 121, ""), nameOrAlias);
				nameOrAlias = appInstance.getStreamProperties().getPropertyStr(Base64.insert("", 13 * 51), alias);
			}
			doMapping = streamTypeDef.getProperties().getPropertyBoolean(FileChunk.split(19 + 4, ""), doMapping);
		}

		fcSubscribe(streamName, nameOrAlias, doMapping);
	}

	/**
	 * Maps the name first when doMapping is set, and keys the holder by the mapped name. An item
	 * is acquired only when an alias is given and the vhost knows that media caster; each
	 * successful call raises the holder's refCount and adds one item to it.
	 */
	public void fcSubscribe(String streamName, String nameOrAlias, boolean doMapping) {
		if (doMapping) {
			streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, this, streamName);
		}

		MediaCasterStreamItem msi = null;
		if (nameOrAlias != null) {
			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			WMSReadWriteLock readWriteLock = mediaCasterStreams.getLock();
			// The acquire runs under the media-caster map's write lock, which the finally block
			// always releases; that lock is released before fcSubscribeLock is taken, so the two
			// locks are never held together here.
			readWriteLock.writeLock().lock();
			try {
				MediaCasterItem mci = vHost.getMediaCasterList().getMediaCasterDef(nameOrAlias);
				if (mci != null) {
					msi = mediaCasterStreams.acquire(streamName, mci);
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(Client.class)
						.error(FileChunk.split(253 / 38, "") + e.toString());
			} finally {
				readWriteLock.writeLock().unlock();
			}
		}

		if (msi != null) {
			synchronized (fcSubscribeLock) {
				if (fcSubscribeMap == null) {
					fcSubscribeMap = new HashMap<String, FCSubscribeHolder>();
				}
				FCSubscribeHolder holder = fcSubscribeMap.get(streamName);
				if (holder == null) {
					holder = new FCSubscribeHolder();
					holder.streamKey = streamName;
					holder.mediaCasterName = nameOrAlias;
					fcSubscribeMap.put(holder.streamKey, holder);
				}
				holder.refCount++;
				holder.items.add(msi);
			}
		}
	}

	/**
	 * Moves every holder's items into a local list and clears the map under fcSubscribeLock, then
	 * releases the items under the media-caster write lock once fcSubscribeLock is no longer held.
	 */
	public void fcUnSubscribeAll() {
		List<MediaCasterStreamItem> msiList = new ArrayList<MediaCasterStreamItem>();
		synchronized (fcSubscribeLock) {
			if (fcSubscribeMap != null) {
				for (FCSubscribeHolder holder : fcSubscribeMap.values()) {
					msiList.addAll(holder.items);
					holder.items.clear();
				}
				fcSubscribeMap.clear();
			}
		}

		if (msiList.size() > 0) {
			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			WMSReadWriteLock readWriteLock = mediaCasterStreams.getLock();
			readWriteLock.writeLock().lock();
			try {
				for (MediaCasterStreamItem msi : msiList) {
					msi.release();
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(Client.class)
						.error(FileChunk.split(89 + 82, "") + e.toString());
				e.printStackTrace();
			} finally {
				readWriteLock.writeLock().unlock();
			}
		}
	}

	/**
	 * Uses the same stream-type lookup as fcSubscribe, but only for the mapping flag; no alias is
	 * needed to unsubscribe.
	 */
	public void fcUnSubscribe(String streamName) {
		String streamType = Base64.insert("", -20 - 34);
		String streamTypeTmp = getStreamType();
		if (streamTypeTmp != null) {
			streamType = streamTypeTmp;
		}

		boolean doMapping = false;
		StreamItem streamTypeDef = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		if (streamTypeDef != null) {
			doMapping = streamTypeDef.getProperties().getPropertyBoolean(FileChunk.split(35 - -22, ""), doMapping);
		}

		fcUnSubscribe(streamName, doMapping);
	}

	/**
	 * Decrements the holder's refCount and releases its oldest acquired item, outside
	 * fcSubscribeLock. The holder stays in the map even when it is empty, and a name with no
	 * holder is ignored.
	 */
	public void fcUnSubscribe(String streamName, boolean doMapping) {
		if (doMapping) {
			streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, this, streamName);
		}

		MediaCasterStreamItem msi = null;
		synchronized (fcSubscribeLock) {
			if (fcSubscribeMap != null) {
				FCSubscribeHolder holder = fcSubscribeMap.get(streamName);
				if (holder != null) {
					--holder.refCount;
					if (holder.items.size() > 0)
						msi = holder.items.remove(0);
				}
			}
		}

		if (msi != null) {
			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			WMSReadWriteLock readWriteLock = mediaCasterStreams.getLock();
			readWriteLock.writeLock().lock();
			try {
				msi.release();
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(Client.class)
						.error(Base64.insert("", 33 - -35) + e.toString());
			} finally {
				readWriteLock.writeLock().unlock();
			}
		}
	}

	public Map<Long, IMediaStream> getStreamCache() {
		return streamCache;
	}

	public boolean isValidateFMLEConnections() {
		return validateFMLEConnections;
	}

	public void setValidateFMLEConnections(boolean validateFMLEConnections) {
		this.validateFMLEConnections = validateFMLEConnections;
	}

	/**
	 * Pre-increment: from 0 this returns 1 and stores 1.
	 */
	public long incAndGetLastReqChunkCounter() {
		return ++lastReqChunkCounter;
	}

	public long getLastReqChunkCounter() {
		return lastReqChunkCounter;
	}

	public void setLastReqChunkCounter(long lastReqChunkCounter) {
		this.lastReqChunkCounter = lastReqChunkCounter;
	}

	public Object getRequestLock() {
		return requestLock;
	}

	/**
	 * Creates the map on first call; callers coordinate through getRequestLock, since this method
	 * takes no lock itself.
	 */
	public Map<Long, RequestRTMPTHolder> getRequestPending() {
		if (requestPending == null)
			requestPending = new HashMap<Long, RequestRTMPTHolder>();
		return requestPending;
	}

	public long getRequestRTMPTSequence() {
		return requestRTMPTSequence;
	}

	public void setRequestRTMPTSequence(long requestRTMPTSequence) {
		this.requestRTMPTSequence = requestRTMPTSequence;
	}

	/**
	 * One holder per subscribed stream key, holding one acquired item per successful fcSubscribe;
	 * fcUnSubscribe removes items from the front of the list and fcUnSubscribeAll empties it.
	 */
	class FCSubscribeHolder {
		String streamKey = null;
		String mediaCasterName = null;
		int refCount = 0;
		List<MediaCasterStreamItem> items = new ArrayList<MediaCasterStreamItem>();
	}

}
