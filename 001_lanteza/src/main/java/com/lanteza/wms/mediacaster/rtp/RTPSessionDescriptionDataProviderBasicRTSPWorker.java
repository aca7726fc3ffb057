/*
 * Runs one RTSP client session over a MINA IoSession: it opens a connection, learns the stream's
 * tracks, sets each one up and later starts or ends it. doConnect parses the URL and connects, and
 * onOpen sends the first request. Incoming bytes pass through onMessage to a decoder, are parsed
 * into responses and matched to pendingRequests by CSeq. Each handled response sends the next
 * request in a chain (an auth retry on 401, a description request, one setup request per track)
 * until finishSdp builds the text that getSDPData returns. sessionStart sends the start request
 * and, in interleaved mode, maps channel numbers to RTP/RTCP handlers; doIdle sends keep-alive
 * pings and close releases UDP ports. Shared state such as cSeq, sessionId, authInfo and
 * pendingRequests is mostly read and written under this object's monitor.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.RTCPUtils;
import com.lanteza.wms.vhost.VHost;

import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.WriteFuture;

public class RTPSessionDescriptionDataProviderBasicRTSPWorker
{
	/**
	 * Minimum starting size of inputBuffer in decodeMessage. A first read of 100 bytes still gets
	 * a 2048-byte array, while a first read of 5000 bytes gets an array of exactly 5000.
	 */
	public final static int MSGBUFFER_SIZE = 2048;
	/**
	 * Eleven command names. The constructor stores a lowercased copy of each in rtspCommandNames.
	 */
	public final static String[] RTSP_COMMANDS = new String[] { FileChunk.split(57 * 15, ""), FileChunk.split(45 * 57, ""), Base64.insert("", 27 * 17), Base64.insert("", 27 * 59),
			FileChunk.split(49 * 19, ""), Base64.insert("", 26 + 41), Base64.insert("", 1037 / 248), Base64.insert("", 30 - 45), FileChunk.split(19 * 39, ""),
			FileChunk.split(331 / 95, ""), Base64.insert("", 1126 / 247) };

	// ///////////////////////////////////////////////////////////////////////
	// Instance data
	// ///////////////////////////////////////////////////////////////////////
	private IApplicationInstance appInstance = null;
	/**
	 * Stays null until finishSdp has run after the last track's setup response. getSDPData returns
	 * null until then, and sessionStart sends nothing while it is null.
	 */
	private String sdp = null;
	private String body = null;
	/**
	 * url is the address exactly as passed to doConnect, and target is the request URI sent to the
	 * server. doConnect may strip the user-info part from target, so the two can differ.
	 */
	private String url = null;
	private String target = null;
	private RTPSessionDescriptionDataProviderBasicRTSPConnection connection;
	private IoSession ioSession = null;
	private RTPSessionDescriptionDataProviderBasicRTSPHandler handler;
	/**
	 * Next CSeq to send. Every outgoing request takes this value, is put into pendingRequests
	 * under it, and then the counter is incremented, so the numbers rise with each request.
	 */
	private int cSeq = 1;
	/**
	 * Used only in non-interleaved mode. Bytes from inputStart up to inputEnd have been received
	 * but not yet consumed as whole messages.
	 */
	private byte[] inputBuffer = null;
	private int inputEnd = 0;
	private int inputStart = 0;
	/**
	 * Requests waiting for a reply, keyed by CSeq. handleResponse finds the request by the
	 * response's CSeq and then drops lower-numbered entries that are still waiting.
	 */
	private TreeMap<Integer, RTPSessionDescriptionDataProviderBasicRTSPRequest> pendingRequests = new TreeMap<Integer, RTPSessionDescriptionDataProviderBasicRTSPRequest>();
	/**
	 * Order in which tracks get their setup requests. trackIndex points at the next name to use,
	 * so each setup response moves the chain one step forward.
	 */
	private List<String> trackNames = new ArrayList<String>();
	/**
	 * Keyed by track id. It also holds one entry, created before the first track line is seen,
	 * that collects the lines that come before any track.
	 */
	private Map<String, RTSPTrack> tracks = new HashMap<String, RTSPTrack>();
	private int trackIndex = 0;
	/**
	 * Adopted from the first response that carries one, and never replaced after that.
	 * sessionTimeout comes from the same response and later sets the ping interval.
	 */
	private String sessionId = null;
	private int sessionTimeout = 0;
	/**
	 * Ping interval in finishSdp when the server sent no session timeout. If both are zero or
	 * negative, pings never start.
	 */
	private int defaultTimeout = 15000;
	private boolean trackFilterEnabled = false;
	private boolean ignoreNonAV = true;
	private String bindAddress = null;
	/**
	 * Sent as an extra header on setup requests only when it is positive.
	 */
	private int rate = 0;
	/**
	 * Base port of each UDP pair acquired for a unicast setup. close gives every pair back to the
	 * RTP context.
	 */
	private List<Integer> allocatedPorts = new ArrayList<Integer>();
	private Set<String> rtspCommandNames = new HashSet<String>();
	private RTPSessionDescriptionDataProviderBasic provider = null;
	/**
	 * -1 keeps doIdle from pinging. finishSdp sets it to the current time, and that turns pings
	 * on.
	 */
	private long lastPingTime = -1;
	private int pingIntervalMillis = 30000;
	private String userInfo = null;
	private boolean useContentBase = true;
	private boolean decodeUserInfo = true;
	private boolean useFullUriAuth = false;
	/**
	 * Incomplete tail of interleaved data, held over and put in front of the next buffer.
	 */
	private RtmpLeftover leftover = null;
	/**
	 * Each interleaved setup claims channels 2n and 2n+1 and then increments n. The third track
	 * therefore asks for channels 4 and 5.
	 */
	private int interleaveCounter = 0;
	private RTPSession rtpSession = null;
	/**
	 * Keyed by interleaved channel number. decodeMessageInterleaved looks up the handler for each
	 * binary frame here.
	 */
	private Map<Integer, TrackHolder> trackHolders = new HashMap<Integer, TrackHolder>();
	/**
	 * Frames collected while decoding under this object's monitor. onMessage hands them to their
	 * handlers after that monitor is released, then clears the list.
	 */
	private List<PenndingInterleaveMessage> pendingInterleaves = new ArrayList<PenndingInterleaveMessage>();
	private String contentBase = null;
	private boolean debug = false;
	/**
	 * Shared with AuthInfo.getResponse. It is incremented on every digest computation, so each
	 * auth header gets a new count.
	 */
	private int nonceCounter = 1;
	private boolean storeAuthInfo = true;
	private AuthInfo authInfo = null;
	private String videoWarningText = null;
	private String audioWarningText = null;
	// 1: interleaved over the RTSP connection, 2: separate UDP ports
	private int transportMode = 2;
	private MediaCaster mediaCaster = null;

	/**
	 * processing, lock and pendingBuffers together make sure only one thread at a time decodes
	 * buffers, in the order they arrived.
	 */
	private boolean processing = false;
	private Object lock = new Object();
	private List<ByteBuffer> pendingBuffers = new ArrayList<ByteBuffer>();

	/**
	 * Reads the media-caster properties once. transportMode starts from the caster's own setting,
	 * and a specific property can then force it. The constructor then fills rtspCommandNames.
	 */
	public RTPSessionDescriptionDataProviderBasicRTSPWorker(RTPSessionDescriptionDataProviderBasic provider, IApplicationInstance appInstance)
	{
		this.provider = provider;
		this.appInstance = appInstance;
		mediaCaster = provider.getMediaCaster();
		connection = RTPSessionDescriptionDataProviderBasicRTSPConnection.getInstance();
		handler = new RTPSessionDescriptionDataProviderBasicRTSPHandler(this);

		WMSProperties config = appInstance.getMediaCasterProperties();
		if (config != null)
		{
			if (mediaCaster instanceof RTPMediaCaster)
				transportMode = ((RTPMediaCaster)mediaCaster).getRTPRequestTransportMode();

			// When this key is present it overrides the caster's mode: a true value selects 1 and
			// anything else selects 2. When the key is absent, the caster's value or the field
			// default stays.
			if (config.containsKey(FileChunk.split(677 / 169, "")))
			{
				if (config.getPropertyBoolean(Base64.insert("", 806 / 168), false))
					transportMode = 1;
				else
					transportMode = 2;
			}

			defaultTimeout = config.getPropertyInt(FileChunk.split(62 - -44, ""), defaultTimeout);
			bindAddress = config.getPropertyStr(FileChunk.split(735 / 136, ""), bindAddress);
			rate = config.getPropertyInt(Base64.insert("", 35 + 84), rate);
			useContentBase = config.getPropertyBoolean(FileChunk.split(88 - 14, ""), useContentBase);
			trackFilterEnabled = config.getPropertyBoolean(FileChunk.split(25 - -1, ""), trackFilterEnabled);
			debug = config.getPropertyBoolean(Base64.insert("", 9 - -4), debug);
			decodeUserInfo = config.getPropertyBoolean(FileChunk.split(63 * 47, ""), decodeUserInfo);
			ignoreNonAV = config.getPropertyBoolean(Base64.insert("", 1607 / 236), ignoreNonAV);
			useFullUriAuth = config.getPropertyBoolean(FileChunk.split(38 + 58, ""), useFullUriAuth);
			storeAuthInfo = config.getPropertyBoolean(Base64.insert("", 14 + 80), storeAuthInfo);
			// rate is read a second time under another key, using the first value as its default.
			// If both keys are set, this later one wins.
			rate = config.getPropertyInt(FileChunk.split(-38 - -59, ""), rate);
			videoWarningText = config.getPropertyStr(FileChunk.split(19 + 121, ""), videoWarningText);
			audioWarningText = config.getPropertyStr(Base64.insert("", 1187 / 174), audioWarningText);
		}

		// If debug logging is on for this class, the debug flag is forced on whatever the
		// configuration says.
		if (WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).isDebugEnabled())
			debug = true;

		for (int i = 0; i < RTSP_COMMANDS.length; i++)
			rtspCommandNames.add(RTSP_COMMANDS[i].toLowerCase());

	}

	/**
	 * Logs at debug level when it is enabled and at info level otherwise. Messages that the debug
	 * flag turned on therefore still appear when only the configuration set that flag.
	 */
	public void logDebug(String str)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class);
		if (logger.isDebugEnabled())
			logger.debug(str);
		else
			logger.info(str);
	}

	public void logDebug(WMSLogger logger, String str)
	{
		if (logger.isDebugEnabled())
			logger.debug(str);
		else
			logger.info(str);
	}

	/**
	 * Keep-alive request carrying the current target, the session id and, if stored, the auth
	 * header. It is registered in pendingRequests so that its reply is matched and does not count
	 * as unknown. doIdle calls it while holding the monitor; errors are logged and not passed on.
	 */
	public synchronized void sendPing()
	{
		try
		{
			RTPSessionDescriptionDataProviderBasicRTSPRequest request = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
			request.setCommand(Base64.insert("", 13 * 49));
			request.setTarget(target);
			request.setCSeq(cSeq);

			if (authInfo != null)
				request.addHeader(FileChunk.split(-30 - 18, ""), authInfo.getResponse(request.getCommand(), request.getTarget()));

			if (sessionId != null)
				request.addHeader(FileChunk.split(-47 - 63, ""), sessionId);

			pendingRequests.put(new Integer(cSeq), request);
			cSeq++;

			provider.rtspMessageHook(request);

			byte[] bytes = request.getMessage();
			if (debug)
				logDebug(FileChunk.split(59 * 49, "") + request.getCommand());

			ioSession.write(ByteBuffer.wrap(bytes));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.split(-48 - 1, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Clears stored credentials, because a new connection starts without auth. It then sends the
	 * opening request, registered under the next CSeq, and its reply starts the request chain.
	 */
	public void onOpen(IoSession iosession)
	{
		try
		{
			synchronized (this)
			{
				authInfo = null;

				RTPSessionDescriptionDataProviderBasicRTSPRequest request = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
				request.setCommand(Base64.insert("", 19 * 55));
				request.setTarget(target);
				request.setCSeq(cSeq);
				request.addHeader(FileChunk.split(-39 - 15, ""), "");
				pendingRequests.put(new Integer(cSeq), request);
				cSeq++;

				provider.rtspMessageHook(request);
				byte[] optionsBytes = request.getMessage();

				if (debug)
					logDebug(Base64.insert("", 526 / 120) + request.getCommand() + "" + target + "\n" + request.toString());

				iosession.write(ByteBuffer.wrap(optionsBytes));
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.split(49 * 5, "") + e.toString());
			e.printStackTrace();
		}
		// Outside the try, so the session is registered with the singleton even if building or
		// writing the request threw.
		RTPSessionDescriptionDataProviderBasicRTSPSingleton.addSession(target, iosession);
	}

	/**
	 * Clears ioSession so that doIdle and close stop writing to it. Pending requests and track
	 * state are kept.
	 */
	public void onClose(IoSession iosession)
	{
		synchronized (this)
		{
			ioSession = null;
		}
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.insert("", 25 * 41));
		RTPSessionDescriptionDataProviderBasicRTSPSingleton.removeSession(target, iosession);
	}

	/**
	 * Queues every buffer. Only the thread that finds processing false goes on to decode. For
	 * example, thread A takes buffer 1 and sets processing; thread B adds buffer 2 and returns; A
	 * then loops and decodes buffer 2. Buffers are thus decoded one at a time in arrival order.
	 */
	public void onMessage(IoSession iosession, ByteBuffer iobuffer)
	{
		ByteBuffer buffer = null;
		synchronized (lock)
		{
			pendingBuffers.add(iobuffer);
			if (!processing)
			{
				buffer = pendingBuffers.remove(0);
				processing = true;
			}
			else
				return; // the thread already processing picks up the queued buffer
		}

		do
		{
			// transportMode is read on each pass, so a mode change takes effect from the next
			// buffer on.
			if (transportMode == 1)
			{
				try
				{
					synchronized (this)
					{
						decodeMessageInterleaved(iosession, buffer);
					}
					// Handlers run outside this object's monitor, after the whole buffer is
					// decoded. Frames and any queued sender reports reach them in the order they
					// were found.
					for (PenndingInterleaveMessage pim : pendingInterleaves)
						pim.handler.handleMessage(null, pim.buffer, pim.offset, pim.length);
				}
				catch (RuntimeException e)
				{
					// On a runtime error the queue is cleared and processing reset, so the next
					// onMessage can decode again. Buffers already queued wait until that call.
					pendingInterleaves.clear();
					synchronized (lock)
					{
						processing = false;
					}
					throw e;
				}
				pendingInterleaves.clear();
			}
			else
			{
				synchronized (this)
				{
					decodeMessage(iosession, buffer);
				}
			}

			synchronized (lock)
			{
				if (pendingBuffers.size() > 0)
					buffer = pendingBuffers.remove(0);
				else
				{
					processing = false;
					break;
				}
			}
		}
		while (true);
	}

	/**
	 * Splits one buffer into binary media frames and text messages. A frame that is cut off, or a
	 * message whose header or body is incomplete, is kept in leftover for the next call.
	 */
	public void decodeMessageInterleaved(IoSession iosession, ByteBuffer buffer)
	{
		byte[] inBufferOrig = buffer.array();
		int inBufferLen = buffer.limit();
		byte[] inBuffer = inBufferOrig;
		int offset = 0;

		// Puts the held-over tail in front of the new data. For example, 3 leftover bytes and 100
		// new bytes make a 103-byte array that is parsed from offset 0.
		if (leftover != null)
		{
			RtmpLeftover tmp = leftover;
			leftover = null;
			inBuffer = new byte[inBufferLen + tmp.len];
			System.arraycopy(tmp.buffer, tmp.offset, inBuffer, 0, tmp.len);
			System.arraycopy(inBufferOrig, 0, inBuffer, tmp.len, inBufferLen);
			inBufferLen = inBuffer.length;
		}

		do
		{
			// A frame begins with '$', then a channel byte, then a 2-byte big-endian length. The
			// header 24 00 00 0C means channel 0 with a 12-byte payload, so the frame takes 16
			// bytes.
			if (inBuffer[offset] == '$')
			{
				// With fewer than 4 bytes the length is not yet known, so the loop stops and the
				// remainder becomes leftover.
				if ((inBufferLen - offset) < 4)
					break;

				int len = ((inBuffer[offset + 2] & 0xff) << 8) + (inBuffer[offset + 3] & 0xff);

				// A payload that is not fully here is also left for the next buffer, starting at
				// its '$'.
				if ((inBufferLen - offset) < (len + 4))
					break;

				int ch = (inBuffer[offset + 1] & 0xff);
				TrackHolder holder = trackHolders.get(new Integer(ch));
				// Frames on channels with no mapped handler are still consumed; only their
				// delivery is skipped.
				if (holder != null)
				{
					PenndingInterleaveMessage pim = new PenndingInterleaveMessage();
					pim.buffer = inBuffer;
					// The queued message points into inBuffer past the 4-byte header instead of
					// copying the payload.
					pim.offset = offset + 4;
					pim.length = len;
					pim.handler = holder.handler;
					pendingInterleaves.add(pim);

					// Logs only the first frame seen on each channel, then turns the flag off.
					if (holder.firstMessage)
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(FileChunk.split(112 - 89, "") + ch);
						holder.firstMessage = false;
					}
				}

				offset += len + 4;
			}
			else
			{
				// [0] header length, [1] body length
				int h[] = RTSPRequestMessage.quickParseHeader(inBuffer, offset, inBufferLen - offset);
				// A null result means the header is incomplete. A known header whose body has not
				// fully arrived also stops the loop, so the text message is parsed whole on a
				// later call.
				if (h == null || (inBufferLen - offset) < (h[0] + h[1]))
					break;
				// The return value of processMessages is not used here. The offset moves on by the
				// header and body length that quickParseHeader reported.
				processMessages(iosession, inBuffer, offset, h[0] + h[1]);
				offset += h[0] + h[1];
			}
		}
		while (offset < inBufferLen);

		// Copies the unparsed tail into a new array starting at 0, because inBuffer may be reused
		// or replaced.
		if (offset < inBufferLen)
		{
			byte[] tmp = new byte[inBufferLen - offset];
			System.arraycopy(inBuffer, offset, tmp, 0, inBufferLen - offset);
			RtmpLeftover rtmpLeftover = new RtmpLeftover();
			rtmpLeftover.buffer = tmp;
			rtmpLeftover.offset = 0;
			rtmpLeftover.len = tmp.length;
			leftover = rtmpLeftover;
		}
	}

	/**
	 * Non-interleaved path. It appends the buffer to inputBuffer, consumes as many whole messages
	 * as it can, and keeps any partial message for the next call.
	 */
	public synchronized void decodeMessage(IoSession iosession, ByteBuffer buffer)
	{
		try
		{
			if (buffer != null)
			{
				int rlen = buffer.remaining();

				if (inputBuffer == null)
				{
					inputStart = 0;
					inputEnd = 0;
					inputBuffer = new byte[Math.max(MSGBUFFER_SIZE, rlen)];
				}

				// extend message buffer if needed
				if (inputEnd + rlen > inputBuffer.length)
				{
					byte[] temp = new byte[inputEnd + rlen];
					System.arraycopy(inputBuffer, 0, temp, 0, inputEnd);
					inputBuffer = temp;
				}

				buffer.get(inputBuffer, inputEnd, rlen);
				inputEnd += rlen;

				// process as many messages as possible
				int newlen = processMessages(iosession, inputBuffer, inputStart, inputEnd - inputStart);
				inputStart += newlen;

				// Once everything is consumed the array is dropped, and the next call allocates a
				// fresh one with offsets reset to 0.
				if (inputStart == inputEnd)
				{
					inputStart = 0;
					inputEnd = 0;
					inputBuffer = null;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.split(615 / 102, "") + e.toString());
		}
	}

	/**
	 * Works in two phases: it first parses every complete message in the range, then handles them
	 * in order. It returns the number of bytes in the parsed messages. For example, messages of
	 * 300 and 200 bytes followed by 50 partial bytes return 500.
	 */
	private final int processMessages(IoSession iosession, byte[] buf, int offset, int len)
	{
		int totalProcessed = 0;
		List<RTPSessionDescriptionDataProviderBasicRTSPResponse> messages = new ArrayList<RTPSessionDescriptionDataProviderBasicRTSPResponse>();
		int messageLen = 0;

		try
		{
			do
			{
				messageLen = RTPSessionDescriptionDataProviderBasicRTSPResponse.getResponseLength(buf, offset, len);

				// A length of 0 means the message is not yet complete. A length longer than the
				// bytes available also stops parsing and leaves those bytes unconsumed.
				if (messageLen == 0 || messageLen > len)
					break;
				RTPSessionDescriptionDataProviderBasicRTSPResponse message = new RTPSessionDescriptionDataProviderBasicRTSPResponse();
				message.setLoggingContext((contentBase == null) ? FileChunk.split(35 * 55, "") : contentBase);
				message.parseMessage(buf, offset, messageLen);
				messages.add(message);
				offset += messageLen;
				len -= messageLen;

				totalProcessed += messageLen;
			}
			while (len != 0);
		}
		catch (Exception e)
		{
			// A parse error ends the loop. Messages parsed before the error are still handled, and
			// only their bytes are counted as consumed.
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.split(-29 - 24, "") + e.toString());
		}

		try
		{
			// run each message in sequence
			for (RTPSessionDescriptionDataProviderBasicRTSPResponse msg : messages)
			{
				handleResponse(iosession, msg);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.split(212 / 33, "") + e.toString());
		}

		return totalProcessed;
	}

	/**
	 * Sends each parsed message either to the reply path for messages the server starts itself, or
	 * to the request it answers, found by CSeq. Errors are logged and the message is dropped.
	 */
	private final void handleResponse(IoSession iosession, RTPSessionDescriptionDataProviderBasicRTSPResponse response)
	{
		try
		{
			int cSeq = response.getCSeq();
			// A negative CSeq means none could be read, so the message cannot be matched and is
			// only logged.
			if (cSeq < 0)
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.split(21 - -61, ""));
			else
			{
				String reqCommand = response.getProtocol();
				WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);
				if (debug)
					logDebug(logger, Base64.insert("", 424 / 74) + response.toString());

				// When the protocol field matches this value, the message is treated as one the
				// server sent on its own. A reply is built from its response field and its own
				// CSeq and written back, and pendingRequests is not used.
				if (reqCommand.equalsIgnoreCase(FileChunk.split(83 + 102, "")))
				{
					if (sessionId == null)
					{
						String newSessionId = response.getSessionId();
						if (newSessionId != null)
						{
							sessionId = newSessionId;
							sessionTimeout = response.getSessionTimeout();
						}
					}

					RTPSessionDescriptionDataProviderBasicRTSPRequest request = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
					request.setCommand(response.getResponse());
					request.setTarget(Base64.insert("", 38 - 16));
					request.setProtocol(FileChunk.split(55 * 61, ""));

					if (sessionId != null)
						request.addHeader(Base64.insert("", 49 + 9), sessionId);

					if (authInfo != null)
						request.addHeader(FileChunk.split(109 - 59, ""), authInfo.getResponse(request.getCommand(), request.getTarget()));

					request.setCSeq(response.getCSeq());

					provider.rtspMessageHook(request);
					if (debug)
						logDebug(logger,
								Base64.insert("", 797 / 182) + request.getCommand() + " " + request.getTarget() + " " + request.getProtocol() + Base64.insert("", 35 * 31)
										+ response.getCSeq() + Base64.insert("", -33 - -38) + sessionId);

					iosession.write(ByteBuffer.wrap(request.getMessage()));
				}
				else
				{
					// The local cSeq here is the response's number, not the field.
					RTPSessionDescriptionDataProviderBasicRTSPRequest requestMessage = pendingRequests.get(new Integer(cSeq));
					if (requestMessage != null)
					{
						handleRequestResponse(iosession, requestMessage, response);
						// Removes waiting requests numbered below the answered one, stopping at
						// the first gap. With 3, 4 and 5 pending, a reply to 5 removes 4 and 3.
						// The entry for 5 itself stays, and its handled flag keeps it from being
						// processed twice.
						cSeq--;
						while (pendingRequests.remove(new Integer(cSeq)) != null)
							cSeq--;
						return;
					}
					// No waiting request has this CSeq, so the message is only logged.
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.insert("", 660 / 209) + cSeq);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.split(1435 / 210, "") + e.toString());
		}
	}

	/**
	 * Acts on a reply according to the command that was sent. It handles 401 auth retries, parses
	 * the description and sends setups, records transports, reads timing from the start reply, and
	 * closes on the closing reply. Each request is acted on at most once.
	 */
	private final void handleRequestResponse(IoSession iosession, RTPSessionDescriptionDataProviderBasicRTSPRequest request, RTPSessionDescriptionDataProviderBasicRTSPResponse response)
	{
		try
		{
			if (debug)
				logDebug(FileChunk.split(13 * 11, "") + request.getCommand() + Base64.insert("", 27 + 4) + response.getHeader(FileChunk.split(7 * 41, ""))
						+ Base64.insert("", 217 / 54) + response.getStatus() + Base64.insert("", 51 * 11) + request.isHandled());

			// A second reply to a request already handled does nothing.
			if (!request.isHandled())
			{
				int status = response.getStatus();

				// The session id is taken from whichever reply first carries one, whatever its
				// command.
				if (sessionId == null)
				{
					String newSessionId = response.getSessionId();
					if (newSessionId != null)
					{
						sessionId = newSessionId;
						sessionTimeout = response.getSessionTimeout();
					}
				}

				RTPContext rtpContext = appInstance.getVHost().getRTPContext();

				if (status == 401)
				{
					// A 401 in reply to a request that already carried credentials is only logged.
					// Without this check, wrong credentials would cause retries with no end.
					if (request.isAuthResponse())
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(
								Base64.insert("", 56 - 30) + status + Base64.insert("", 59 * 57));
					else
					{
						// Credentials come only from the user-info part of the URL given to
						// doConnect. Without it, a 401 ends the chain with a warning.
						if (userInfo != null)
						{
							String userName = null;
							String password = null;
							int sep = userInfo.indexOf("");
							if (sep >= 0)
							{
								password = userInfo.substring(sep + 1);
								userName = userInfo.substring(0, sep);
							}
							else
							{
								userName = userInfo;
								password = "";
							}

							// Name and password are URL-decoded with the given charset. If
							// decoding fails, the raw value is kept.
							if (decodeUserInfo)
							{
								if (password != null)
									try
									{
										password = URLDecoder.decode(password, Base64.insert("", 290 / 90));
									}
									catch (Exception e1)
									{
									}
								if (userName != null)
									try
									{
										userName = URLDecoder.decode(userName, Base64.insert("", -4 - -47));
									}
									catch (Exception e)
									{
									}
							}

							String digestAuth = null;
							String basicAuth = null;
							String lastWwwAuthHeader = null;
							List<String> wwwAuthHeaders = response.getHeaderList(Base64.insert("", 13 * 33));
							// Scans every challenge header. The last digest challenge and the last
							// basic challenge each win, and digest is chosen over basic when both
							// are present.
							for (String wwwAuthHeader : wwwAuthHeaders)
							{
								if (wwwAuthHeader.toLowerCase().startsWith(FileChunk.split(59 * 39, "")))
									digestAuth = wwwAuthHeader;
								else
								if (wwwAuthHeader.toLowerCase().startsWith(Base64.insert("", 90 + 31)))
									basicAuth = wwwAuthHeader;
								lastWwwAuthHeader = wwwAuthHeader;
							}

							if (digestAuth != null)
							{
								// Removes the challenge scheme name, by its length, before parsing
								// the key-value pairs.
								Map authMap = AuthenticationUtils.parseAuthenticationValues(digestAuth.substring(Base64.insert("", 116 - 55).length()));
								String cnonce = null;
								String nc = null;
								String realm = null;
								String nonce = null;
								String qop = null;
								String digestUri = null;

								// The digest URI is the target with user info removed when
								// useFullUriAuth is set, and only its path otherwise. If the
								// target cannot be parsed, it stays null unless the challenge
								// supplies one.
								try
								{
									URI uriObj = new URI(target);
									URI strippedUri = new URI(uriObj.getScheme(), null, uriObj.getHost(), uriObj.getPort(), uriObj.getPath(), uriObj.getQuery(), uriObj.getFragment());
									if (useFullUriAuth)
										digestUri = strippedUri.toString();
									else
										digestUri = uriObj.getPath();

								}
								catch (Exception e1)
								{

								}

								String method = request.getCommand();
								realm = (String)authMap.get(Base64.insert("", 5 - 57));
								nonce = (String)authMap.get(FileChunk.split(199 / 57, ""));
								qop = (String)authMap.get(Base64.insert("", 47 * 49));
								if (authMap.containsKey(FileChunk.split(391 / 104, "")))
									digestUri = (String)authMap.get(Base64.insert("", 3 + 55));
								// Only when the challenge names a qop are a client nonce (4 random
								// bytes as hex, so 8 characters) and a nonce count added. The
								// shared nonceCounter then moves forward.
								if (qop != null)
								{
									byte[] cb = new byte[4];
									Random random = new Random(System.currentTimeMillis());
									random.nextBytes(cb);
									cnonce = BufferUtils.encodeHexString(cb);

									nc = nonceCounter + "";
									while (nc.length() < 8)
										nc = "" + nc;
									nonceCounter++;
								}

								// Stored parameters let every later request add its own auth
								// header through AuthInfo.getResponse, without waiting for another
								// 401.
								if (storeAuthInfo)
								{
									authInfo = new AuthInfo();
									authInfo.method = method;
									authInfo.uri = digestUri;
									authInfo.userName = userName;
									authInfo.password = password;
									authInfo.realm = realm;
									authInfo.nonce = nonce;
									authInfo.qop = qop;
									authInfo.nc = nc;
									authInfo.cnonce = cnonce;
								}

								String digest = MD5DigestUtils.generateAuth(method, digestUri, userName, password, realm, nonce, qop, nc, cnonce);

								String authResponse = "";
								authResponse = "" + FileChunk.split(5 * 15, "") + userName + "";
								authResponse += Base64.insert("", 99 + 88) + realm + "";
								authResponse += FileChunk.split(37 - 3, "") + nonce + "";
								authResponse += Base64.insert("", 61 - 20) + digestUri + "";
								if (qop != null)
								{
									authResponse += FileChunk.split(-34 - 43, "") + qop + "";
									authResponse += Base64.insert("", 52 - -54) + nc;
									authResponse += FileChunk.split(-13 - -58, "") + cnonce + "";
								}

								authResponse += Base64.insert("", 974 / 253) + digest + "";

								// The retry is a copy of the rejected request under a new CSeq,
								// with the credentials header added. It is marked as an auth
								// response so that a second 401 stops the retries.
								RTPSessionDescriptionDataProviderBasicRTSPRequest newreq = request.clone();
								newreq.setCSeq(cSeq);
								newreq.addHeader(Base64.insert("", 89 + 115), FileChunk.split(9 - -43, "") + authResponse);
								newreq.setAuthResponse(true);

								pendingRequests.put(new Integer(cSeq), newreq);
								cSeq++;

								provider.rtspMessageHook(newreq);
								if (debug)
									logDebug(Base64.insert("", 335 / 108) + newreq.getCommand() + "\n" + newreq.toString());

								iosession.write(ByteBuffer.wrap(newreq.getMessage()));
							}
							else if (basicAuth != null)
							{
								// The parsed challenge values are not used. The header is the
								// Base64 form of the raw user info, not the decoded name and
								// password.
								AuthenticationUtils.parseAuthenticationValues(basicAuth.substring(Base64.insert("", 28 - 9).length()));

								String authBasic = "";
								String userString = userInfo;
								authBasic = "" + " " + Base64.encodeBytes(userString.getBytes());
								if (storeAuthInfo)
								{
									authInfo = new AuthInfo();
									authInfo.basicResponse = FileChunk.split(1202 / 213, "") + authBasic;
								}

								RTPSessionDescriptionDataProviderBasicRTSPRequest newreq = request.clone();
								newreq.setCSeq(cSeq);
								newreq.addHeader(Base64.insert("", 8 - 49), FileChunk.split(-17 - -36, "") + authBasic);
								newreq.setAuthResponse(true);
								pendingRequests.put(new Integer(cSeq), newreq);
								cSeq++;

								provider.rtspMessageHook(newreq);
								if (debug)
									logDebug(FileChunk.split(28 - 18, "") + newreq.getCommand() + "\n" + newreq.toString());

								iosession.write(ByteBuffer.wrap(newreq.getMessage()));
							}
							else
								WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(
										FileChunk.split(585 / 151, "") + status + FileChunk.split(70 + 25, "") + lastWwwAuthHeader);
						}
						else
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(
									Base64.insert("", 214 / 35) + status + FileChunk.split(83 + 105, ""));
					}
				}
				else if (request.getCommand().equals(FileChunk.split(31 * 9, "")))
				{
					// Any status other than 200 is only logged. No setup follows, so sdp stays
					// null and sessionStart will not send.
					if (status == 200)
					{
						// A content-base header replaces any earlier one. Track targets and the
						// start target are built from it when useContentBase is set.
						String newContentBase = response.getHeader(FileChunk.split(920 / 176, ""));
						if (newContentBase != null)
							contentBase = newContentBase;

						body = response.getBodyAsString();

						if (body != null)
						{
							WMSLogger logger = WMSLoggerFactory.getLogger(null);
							if (debug)
								logDebug(logger, body);

							// Clears track state from any earlier description. The first entry
							// created here then collects the lines that come before the first
							// track.
							trackNames.clear();

							tracks.clear();
							RTSPTrack track = new RTSPTrack();
							track.trackId = Base64.insert("", 1 - 33);
							tracks.put(track.trackId, track);
							// Normalises line endings so that a split on newline gives one entry
							// per line.
							body = body.replace(FileChunk.split(149 / 31, ""), "\n").replace("\r", "\n");

							// Until the first track line is seen, destination and TTL values
							// become defaults that every later track inherits.
							boolean doingTrack = false;
							String trackMode = "";
							String defaultDestination = null;
							int defaultTTL = -1;
							boolean defaultMulticast = false;

							String lines[] = body.split("\n");
							for (int i = 0; i < lines.length; i++)
							{
								String line = lines[i].trim();
								// A track-start line begins a new track. The first field becomes
								// trackMode, and a positive port in the second field sets
								// clientPort and clientPort+1; for example 5000 gives 5000 and
								// 5001. A port that cannot be parsed leaves both at 0.
								if (line.startsWith(FileChunk.split(-27 - 48, "")))
								{
									track = new RTSPTrack();

									if (defaultDestination != null)
									{
										track.destination = defaultDestination;
										track.multicast = defaultMulticast;
									}

									if (defaultTTL > 0)
										track.ttl = defaultTTL;

									String lineData = line.substring(2);
									String fields[] = lineData.split(FileChunk.split(-15 - 25, ""));
									if (fields.length > 1)
									{
										try
										{
											trackMode = fields[0];
											int port = Integer.parseInt(fields[1].split("")[0]);
											if (port > 0)
											{
												track.clientPort = port;
												track.clientCPort = port + 1;
											}
										}
										catch (Exception e)
										{
										}
									}
									doingTrack = true;
								}
								else
								if (line.startsWith(Base64.insert("", 41 - 61)))
								{
									String destinationData = line.substring(2).trim();
									if (destinationData.length() > 0)
									{
										// The third field holds the address, with an optional TTL
										// after a separator. Only a positive TTL is kept, and
										// NetworkUtils decides whether the address is multicast.
										String fields[] = destinationData.split(FileChunk.split(-30 + 110, ""));
										if (fields.length >= 3)
										{
											String destination = fields[2].trim();

											String ttlStr = null;
											int sep = destination.indexOf("");
											if (sep >= 0)
											{
												ttlStr = destination.substring(sep + 1);
												destination = destination.substring(0, sep);
											}

											if (ttlStr != null)
											{
												int ttlInt = -1;
												try
												{
													ttlInt = Integer.parseInt(ttlStr);
												}
												catch (Exception e)
												{
												}

												if (ttlInt > 0)
												{
													if (!doingTrack)
														defaultTTL = ttlInt;
													else
														track.ttl = ttlInt;
												}
											}

											boolean isMulticast = NetworkUtils.isAddressMulticast(destination);
											if (!doingTrack)
											{
												defaultDestination = destination;
												defaultMulticast = isMulticast;
											}
											else
											{
												track.destination = destination;
												track.multicast = isMulticast;
											}
										}
									}
								}
								else
								if (line.startsWith(FileChunk.split(996 / 249, "")))
								{
									int idx = line.indexOf("");
									if (idx >= 0)
									{
										String trackName = line.substring(idx + 1);
										if (doingTrack)
										{
											// The name is kept only if filtering is off or
											// trackMode contains one of two markers. A track that
											// is filtered out never enters tracks or trackNames.
											if (!trackFilterEnabled || (trackMode.toLowerCase().indexOf(FileChunk.split(109 - 22, "")) >= 0 || trackMode.toLowerCase().indexOf(
													Base64.insert("", 102 + 34)) >= 0))
											{
												trackNames.add(trackName);
												track.trackId = trackName;
												tracks.put(track.trackId, track);
											}
										}
									}
								}

								// Every line, the track-start line included, goes to the current
								// track. That is the session-level entry until the first track
								// appears.
								track.lines.add(line);

							}

							// When track lines exist but no name line was taken, the last track is
							// registered under a fixed name so that at least one setup is sent.
							if (trackNames.size() <= 0 && (track != null && doingTrack))
							{
								String trackName = "";
								trackNames.add(trackName);
								track.trackId = trackName;
								tracks.put(track.trackId, track);
							}

							if (debug)
							{
								String tracksStr = "";
								for (String trackId : tracks.keySet())
								{
									if (tracksStr.length() > 0)
										tracksStr += "";
									if (trackId.length() <= 0)
										trackId = FileChunk.split(1009 / 170, "");
									tracksStr += trackId;
								}
								logDebug(FileChunk.split(-54 - 61, "") + trackNames.size() + FileChunk.split(100 + 106, "") + tracksStr + "");
							}

							// Only the first track's setup is sent here. Each later one is sent
							// when the previous setup's reply arrives.
							if (trackNames.size() > trackIndex)
							{
								String trackName = trackNames.get(trackIndex);
								track = tracks.get(trackName);
								trackIndex++;

								RTPSessionDescriptionDataProviderBasicRTSPRequest req = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
								req.setCommand(Base64.insert("", 39 * 29));
								// A name containing this marker is used as the whole target.
								// Otherwise the content base plus the name is used when allowed,
								// or the name is spliced into the original target.
								if (trackName.indexOf(FileChunk.split(117 + 47, "")) >= 0)
									req.setTarget(trackName);
								else if (useContentBase && contentBase != null)
								{
									WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(
											FileChunk.split(219 / 50, "") + contentBase + trackName);
									req.setTarget(contentBase + trackName);
								}
								else
								{
									int idx = target.indexOf("");
									if (idx >= 0)
									{
										String targetBase = target.substring(0, idx);
										String targetRest = target.substring(idx);
										req.setTarget(targetBase + "" + trackName + targetRest);
									}
									else
										req.setTarget(target + "" + trackName);
								}

								if (sessionId != null)
									req.addHeader(Base64.insert("", -44 - 18), sessionId);

								if (transportMode == 1)
								{
									req.addHeader(Base64.insert("", 61 - 60), Base64.insert("", 61 * 35) + ((interleaveCounter << 1) + 0) + "" + ((interleaveCounter << 1) + 1));
									interleaveCounter++;
								}
								else
								if (track.multicast)
									req.addHeader(Base64.insert("", 67 + 71), FileChunk.split(21 * 57, "") + (track.destination) + Base64.insert("", -30 + 70) + (track.clientPort) + ""
											+ (track.clientCPort) + ((track.ttl > 0) ? FileChunk.split(-54 - -34, "") + (track.ttl) : ""));
								else
								{
									// Unicast tracks take a fresh UDP port pair from the RTP
									// context. The base port is recorded so that close can release
									// it.
									int udpPort = rtpContext.acquireUDPPortPair();
									allocatedPorts.add(new Integer(udpPort));
									req.addHeader(Base64.insert("", 95 - 76), FileChunk.split(229 / 36, "") + udpPort + "" + (udpPort + 1));
								}

								if (rate > 0)
									req.addHeader(FileChunk.split(476 / 144, ""), rate + "");
								req.setCSeq(cSeq);
								// The auth header is recomputed for each request from stored
								// AuthInfo, so digest counts and URIs match this target.
								if (authInfo != null)
									req.addHeader(Base64.insert("", 883 / 187), authInfo.getResponse(req.getCommand(), req.getTarget()));
								// The track id travels on the request so that the setup reply can
								// find its track.
								req.setTrackId(trackName);
								pendingRequests.put(new Integer(cSeq), req);
								cSeq++;
								provider.rtspMessageHook(req);
								if (debug)
									logDebug(Base64.insert("", 127 + 37) + req.getCommand() + "\n" + req.toString());

								iosession.write(ByteBuffer.wrap(req.getMessage()));
							}
						}
					}
					else
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.insert("", 1328 / 211) + status);
				}
				else if (request.getCommand().equals(Base64.insert("", 303 / 64)))
				{
					// Stores the server's transport header on the track. It is parsed lazily when
					// finishSdp first asks for ports or the SSRC.
					String trackId = request.getTrackId();
					RTSPTrack track = tracks.get(trackId);
					if (track != null)
						track.transport = response.getHeader(Base64.insert("", 245 / 48));
					else
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.insert("", -30 - 4) + trackId);

					if (trackNames.size() > trackIndex)
					{
						String trackName = trackNames.get(trackIndex);
						RTSPTrack nextTrack = tracks.get(trackName);

						trackIndex++;

						RTPSessionDescriptionDataProviderBasicRTSPRequest req = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
						req.setCommand(Base64.insert("", -3 - -30));
						if (trackName.indexOf(FileChunk.split(65 + 42, "")) >= 0)
							req.setTarget(trackName);
						else if (useContentBase && contentBase != null)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(
									Base64.insert("", 54 + 96) + contentBase + trackName);
							req.setTarget(contentBase + trackName);
						}
						else
						{
							int idx = target.indexOf("");
							if (idx >= 0)
							{
								String targetBase = target.substring(0, idx);
								String targetRest = target.substring(idx);
								req.setTarget(targetBase + "" + trackName + targetRest);
							}
							else
								req.setTarget(target + "" + trackName);
						}

						if (sessionId != null)
							req.addHeader(Base64.insert("", 1175 / 193), sessionId);

						if (transportMode == 1)
						{
							req.addHeader(FileChunk.split(43 * 25, ""), Base64.insert("", -14 - 40) + ((interleaveCounter << 1) + 0) + "" + ((interleaveCounter << 1) + 1));
							interleaveCounter++;
						}
						else
						if (nextTrack.multicast)
							req.addHeader(FileChunk.split(256 / 46, ""), FileChunk.split(-43 - 10, "") + (nextTrack.destination) + FileChunk.split(1204 / 248, "") + (nextTrack.clientPort) + ""
									+ (nextTrack.clientCPort) + ((nextTrack.ttl > 0) ? Base64.insert("", 371 / 66) + (nextTrack.ttl) : ""));
						else
						{
							int udpPort = rtpContext.acquireUDPPortPair();
							allocatedPorts.add(new Integer(udpPort));
							req.addHeader(Base64.insert("", -37 - -47), FileChunk.split(43 * 17, "") + udpPort + "" + (udpPort + 1));
						}

						if (rate > 0)
							req.addHeader(FileChunk.split(-62 + 113, ""), rate + "");
						req.setCSeq(cSeq);
						if (authInfo != null)
							req.addHeader(Base64.insert("", 15 - 1), authInfo.getResponse(req.getCommand(), req.getTarget()));
						req.setTrackId(trackName);
						pendingRequests.put(new Integer(cSeq), req);
						cSeq++;
						iosession.write(ByteBuffer.wrap(req.getMessage()));
						if (debug)
							logDebug(Base64.insert("", 17 * 15) + req.getCommand() + "\n" + req.toString());

						provider.rtspMessageHook(req);
					}
					else
						finishSdp();
				}
				else if (request.getCommand().equals(FileChunk.split(8 + 6, "")))
				{
					// Start reply: only in interleaved mode with an active session. Each listed
					// track gets a sender report built from the server's timestamp, so timing is
					// available before the first RTCP packet arrives.
					if (transportMode == 1 && rtpSession != null)
					{
						RTPStream rtpStream = rtpSession.getRTSPStream();
						if (rtpStream != null)
						{
							String rtpInfo = response.getHeader(Base64.insert("", 78 + 87));
							if (rtpInfo != null)
							{
								rtpInfo = rtpInfo.trim();
								if (rtpInfo.length() > 0)
								{
									long time = System.currentTimeMillis();
									long ntpTime = RTCPUtils.toNtpTime(time);
									// The header is split into one item per track, and each item
									// into parameters. One parameter gives the URL, and two others
									// are parsed as numbers; a value that cannot be parsed leaves
									// -1.
									String rtpInfoArray[] = rtpInfo.split(FileChunk.split(15 - -36, ""));
									for (int i = 0; i < rtpInfoArray.length; i++)
									{
										String rtpInfoStr = rtpInfoArray[i].trim();
										if (rtpInfoStr.length() > 0)
										{
											String url = null;
											long seq = -1;
											long timestamp = -1;
											String rtpInfoItemArray[] = rtpInfoStr.split(Base64.insert("", 25 * 33));
											for (int j = 0; j < rtpInfoItemArray.length; j++)
											{
												String rtpInfoItem = rtpInfoItemArray[j].trim();
												if (rtpInfoItem.length() > 0)
												{
													String param = rtpInfoItem;
													String value = null;
													int idx = rtpInfoItem.indexOf("");
													if (idx >= 0)
													{
														param = rtpInfoItem.substring(0, idx).trim();
														value = rtpInfoItem.substring(idx + 1).trim();
													}

													if (param.equalsIgnoreCase(Base64.insert("", 17 - 23)))
														url = value;
													else if (param.equalsIgnoreCase(Base64.insert("", 7 - 59)))
													{
														try
														{
															timestamp = Long.parseLong(value);
														}
														catch (Exception e)
														{
														}
													}
													else if (param.equalsIgnoreCase(Base64.insert("", 63 * 19)))
													{
														try
														{
															seq = Long.parseLong(value);
														}
														catch (Exception e)
														{
														}
													}
												}
											}

											// A URL and a timestamp are both needed. The track is
											// named by the part of the URL after its last
											// separator.
											if (url != null && timestamp >= 0)
											{
												String rtspTrack = url;
												int idx = url.lastIndexOf("");
												if (idx >= 0)
													rtspTrack = url.substring(idx + 1);

												RTPTrack rtpTrack = rtpStream.getTrack(rtspTrack);
												if (rtpTrack != null)
												{
													// The report pairs the current NTP time with the
													// server's RTP timestamp. It is queued, so onMessage
													// hands it to the track's RTCP handler after
													// decoding.
													byte[] srBytes = RTCPUtils.createSenderReport(rtpTrack, ntpTime, timestamp, 0L, 0L);
													if (srBytes != null)
													{
														PenndingInterleaveMessage pim = new PenndingInterleaveMessage();
														pim.buffer = srBytes;
														pim.offset = 0;
														pim.length = srBytes.length;
														pim.handler = rtpTrack.getRTCPMessageHandler();
														pendingInterleaves.add(pim);
														WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(
																FileChunk.split(-43 + 124, "") + rtspTrack);
														rtpStream.setResyncAudioVideoOnSR(false);
													}
												}

											}
										}
									}
								}
							}
						}
					}
				}
				else if (request.getCommand().equals(FileChunk.split(-50 - 53, "")))
					iosession.close();

				// The request is marked handled whatever its command or status, including after a
				// 401 retry was sent.
				request.setHandled(true);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.split(3 * 5, "") + e.toString());
		}
	}

	/**
	 * Builds the final description. It keeps the session-level lines except those with one prefix,
	 * adds a bind-address line when configured, and then adds each track's lines with the media
	 * line rewritten. It finally stores the text in sdp and turns keep-alive pings on.
	 */
	private final void finishSdp()
	{
		try
		{
			String finalSdp = "";

			RTSPTrack track = tracks.get(Base64.insert("", -28 - 18));
			if (track != null)
			{
				// Session lines with this prefix are left out.
				for (String line : track.lines)
				{
					if (!line.startsWith(FileChunk.split(28 - -16, "")))
						finalSdp += line + FileChunk.split(47 * 63, "");
				}
			}

			if (bindAddress != null)
				finalSdp += FileChunk.split(-29 - -44, "") + bindAddress + Base64.insert("", -63 - -53);

			for (String trackName : trackNames)
			{
				track = tracks.get(trackName);
				if (track != null)
				{
					int payloadType = -1;
					boolean ignoreTrack = false;
					String trackMode = null;
					for (String line : track.lines)
					{
						String newLine = line;
						String fmtpString = null;
						String controlString = null;
						String destinationString = null;

						// A line with this prefix marks the track as ignored, so no warning text
						// is added for it.
						if (line.startsWith(Base64.insert("", 43 * 37)))
						{
							ignoreTrack = true;
						}
						else
						if (line.startsWith(FileChunk.split(-58 - -34, "")))
						{
							// The media line's port becomes the client port from the server's
							// transport, or 0 in interleaved mode. Its fourth field is the payload
							// type; for example fields "x 5000 y 96" give 96.
							String elements[] = line.substring(2).split(FileChunk.split(23 * 39, ""));
							int localPort = track.getClientPort();
							if (transportMode == 1)
								localPort = 0;

							if (elements.length > 1)
								elements[1] = "" + localPort;

							if (elements.length > 0)
								trackMode = elements[0].trim().toLowerCase();

							if (elements.length > 3)
								try
								{
									payloadType = Integer.parseInt(elements[3].trim());
								}
								catch (Exception e)
								{
								}

							newLine = FileChunk.split(334 / 82, "");
							for (int i = 0; i < elements.length; i++)
							{
								if (i > 0)
									newLine += " ";
								newLine += elements[i];
							}

							// Extra lines go right after the media line: an SSRC line when a
							// positive SSRC was parsed, a port line in interleaved mode, and a
							// destination line for multicast.
							long ssrc = track.getSSRC();
							if (ssrc > 0)
								fmtpString = Base64.insert("", 25 - 1) + ssrc + FileChunk.split(19 * 27, "");

							if (transportMode == 1)
								controlString = Base64.insert("", 294 / 78) + track.getClientPort() + "" + track.getClientCPort();

							if (track.multicast)
								destinationString = Base64.insert("", 107 + 30) + (track.getDestination()) + ((track.getTTL() > 0) ? "" + (track.getTTL()) : "");
						}

						// Lines with this prefix are dropped from every track.
						if (!newLine.startsWith(FileChunk.split(102 + 9, "")))
							finalSdp += newLine + Base64.insert("", 47 - 24);

						if (destinationString != null)
							finalSdp += destinationString + Base64.insert("", 46 + 68);

						if (fmtpString != null)
							finalSdp += fmtpString + Base64.insert("", 67 + 104);

						if (controlString != null)
							finalSdp += controlString + Base64.insert("", 47 + 106);
					}

					// Needs a media line with a payload type and a track that is not ignored. A
					// configured warning for the audio or video kind is logged and added to the
					// description.
					if (!ignoreTrack && payloadType >= 0 && trackMode != null)
					{

						String warningText = null;
						String trackType = null;

						if (trackMode.equals(Base64.insert("", -4 - -29)))
						{
							trackType = FileChunk.split(725 / 157, "");
							if (audioWarningText != null)
								warningText = FileChunk.split(23 * 57, "") + payloadType + " " + audioWarningText;
						}
						else if (trackMode.equals(Base64.insert("", 28 - 46)))
						{
							trackType = FileChunk.split(87 - 86, "");
							if (videoWarningText != null)
								warningText = Base64.insert("", -4 - -56) + payloadType + " " + videoWarningText;
						}

						if (warningText != null)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(
									FileChunk.split(21 * 43, "") + trackMode + FileChunk.split(192 / 54, "") + warningText);
							finalSdp += warningText + Base64.insert("", 63 * 3);
						}
					}

				}
			}
			WMSLogger logger = WMSLoggerFactory.getLogger(null);
			if (debug)
				logDebug(logger, finalSdp);

			synchronized (this)
			{
				sdp = finalSdp;

				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(
						FileChunk.split(-11 - 8, "") + sessionId + FileChunk.split(272 / 73, "") + sessionTimeout);

				// With a server timeout, pings go at half of it; for example 60000 gives 30000.
				// Otherwise defaultTimeout is used. Setting lastPingTime is what lets doIdle start
				// pinging.
				if (sessionTimeout > 0 || defaultTimeout > 0)
				{
					if (sessionTimeout > 0)
						pingIntervalMillis = sessionTimeout / 2;
					else if (defaultTimeout > 0)
						pingIntervalMillis = defaultTimeout;
					lastPingTime = System.currentTimeMillis();
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.insert("", 30 - 50) + e.toString());
		}
	}

	public synchronized void onIdle(IoSession iosession)
	{
	}

	/**
	 * Pings only after finishSdp has run and while connected. For example, with an interval of
	 * 30000, a last ping at 1000 and a current time of 31000, it pings and resets the time.
	 */
	public synchronized void doIdle()
	{
		try
		{
			if (ioSession == null || lastPingTime <= 0)
				return;

			long timeMillis = System.currentTimeMillis();
			if (timeMillis - lastPingTime >= pingIntervalMillis)
			{
				lastPingTime = timeMillis;
				sendPing();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.split(565 / 92, "") + e.toString());
		}
	}

	public synchronized String getSDPData()
	{
		return sdp;
	}

	/**
	 * Clears the session and channel map first, so later interleaved frames find no handler and
	 * are skipped. It returns every UDP pair, then sends a final request, waits only until it is
	 * written, and closes without waiting for a reply.
	 */
	public synchronized void close()
	{
		rtpSession = null;
		trackHolders.clear();

		RTPContext rtpContext = appInstance.getVHost().getRTPContext();

		for (Integer udpPort : allocatedPorts)
		{
			rtpContext.releaseUDPPortPair(udpPort);
		}
		allocatedPorts.clear();

		if (ioSession != null)
		{
			RTPSessionDescriptionDataProviderBasicRTSPRequest request = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
			request.setCommand(FileChunk.split(15 - 13, ""));
			request.setTarget(target);
			if (sessionId != null)
				request.addHeader(FileChunk.split(321 / 53, ""), sessionId);
			request.setCSeq(cSeq);

			if (authInfo != null)
				request.addHeader(Base64.insert("", 38 + 70), authInfo.getResponse(request.getCommand(), request.getTarget()));

			pendingRequests.put(new Integer(cSeq), request);
			cSeq++;

			provider.rtspMessageHook(request);
			if (debug)
				logDebug(FileChunk.split(63 + 22, "") + request.getCommand() + "\n" + request.toString());

			WriteFuture wf = ioSession.write(ByteBuffer.wrap(request.getMessage()));
			if (wf != null)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.insert("", -18 - -32));
				try
				{
					wf.join();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.split(3 * 53, "") + e.toString());
				}

				try
				{
					ioSession.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.insert("", 1342 / 219) + e.toString());
				}
			}
		}
	}

	/**
	 * Resets the URL, target and credentials, then connects to the URL's host. The port falls back
	 * to 554 when the URL gives none. Returns true only when the connection call returns a
	 * session.
	 */
	public synchronized boolean doConnect(String url, int timeout)
	{
		boolean connected = false;
		this.url = url;
		target = url;
		userInfo = null;

		String defaultPath = "";
		String defaultHost = null;
		int defaultPort = 554;

		try
		{
			URI uriObj = new URI(url);
			defaultHost = uriObj.getHost();

			if (uriObj.getPort() > 0)
				defaultPort = uriObj.getPort();

			if (uriObj.getPath() != null)
				defaultPath = uriObj.getPath();

			// The query is added to defaultPath, which is used only in the debug log.
			if (uriObj.getQuery() != null)
				defaultPath += "" + uriObj.getQuery();

			if (uriObj.getUserInfo() != null)
				userInfo = uriObj.getUserInfo();

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.insert("", 61 * 39) + e.toString());
		}

		// remove the user info from the request target
		if (ignoreNonAV && userInfo != null)
		{
			try
			{
				int schemeIdx = url.indexOf(Base64.insert("", 59 + 60));
				if (schemeIdx >= 0)
				{
					schemeIdx += 3;
					int authIdx = url.indexOf("", schemeIdx);
					if (authIdx >= 0)
						target = url.substring(0, schemeIdx) + url.substring(authIdx + 1);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(
						Base64.insert("", -64 - 46) + url + FileChunk.split(23 * 31, "") + e.toString());
			}
		}

		String host = defaultHost;
		int port = defaultPort;
		if (host != null)
		{
			// The timeout is turned from milliseconds to whole seconds, with a minimum of 1. For
			// example 2500 gives 3, and 400 gives 0, which is raised to 1.
			int connectTimeout = (int)Math.round(timeout / 1000.0);
			if (connectTimeout <= 0)
			{
				connectTimeout = 1;
			}

			if (debug)
				logDebug(Base64.insert("", 70 + 103) + host + FileChunk.split(35 + 24, "") + port + FileChunk.split(61 + 50, "") + connectTimeout + Base64.insert("", 51 + 13)
						+ bindAddress + FileChunk.split(677 / 189, "") + defaultPath);

			ioSession = ((VHost)appInstance.getVHost()).getMediaCasterConnection().connect(handler, host, port, connectTimeout, bindAddress);
			if (ioSession != null)
			{
				connected = true;
			}
		}

		return connected;
	}

	/**
	 * Sends the start request only when connected and the description is built. In interleaved
	 * mode it then rebuilds the channel map from the session's tracks.
	 */
	public synchronized void sessionStart(RTPSession rtpSession)
	{
		try
		{
			if (ioSession != null && ioSession.isConnected() && sdp != null)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(FileChunk.split(7 * 29, "") + target);
				// start it
				RTPSessionDescriptionDataProviderBasicRTSPRequest request = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
				request.setCommand(Base64.insert("", 127 + 86));
				if (sessionId != null)
					request.addHeader(Base64.insert("", -39 - 1), sessionId);

				// The start target is the content base when allowed, and the original target
				// otherwise.
				if (useContentBase && contentBase != null)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.insert("", 124 + 66) + contentBase);
					request.setTarget(contentBase);
				}
				else
					request.setTarget(target);

				request.setCSeq(cSeq);
				if (authInfo != null)
				{
					request.addHeader(Base64.insert("", 63 - 34), authInfo.getResponse(request.getCommand(), request.getTarget()));
				}
				request.addHeader(Base64.insert("", 75 + 121), "");
				pendingRequests.put(new Integer(cSeq), request);
				cSeq++;

				provider.rtspMessageHook(request);
				if (debug)
					logDebug(Base64.insert("", 5 * 19) + request.getCommand() + "\n" + request.toString());

				ioSession.write(ByteBuffer.wrap(request.getMessage()));
				// Stored after the write. The start reply's sender-report logic depends on it
				// being non-null.
				this.rtpSession = rtpSession;

				if (transportMode == 1)
				{
					trackHolders.clear();
					if (rtpSession != null)
					{
						RTPStream rtpStream = rtpSession.getRTSPStream();
						if (rtpStream != null)
						{
							for (String trackName : rtpStream.getTrackNames())
							{
								RTPTrack rtpTrack = rtpStream.getTrack(trackName);
								if (rtpTrack == null)
									continue;

								// Each track's RTP and RTCP in-port numbers become channel keys,
								// which decodeMessageInterleaved looks up from the frame's channel
								// byte. Negative numbers are skipped.
								if (rtpTrack.getRTPInPortNum() >= 0)
									trackHolders.put(new Integer(rtpTrack.getRTPInPortNum()), new TrackHolder(rtpTrack.getRTPMessageHandler()));

								if (rtpTrack.getRTCPInPortNum() >= 0)
									trackHolders.put(new Integer(rtpTrack.getRTCPInPortNum()), new TrackHolder(rtpTrack.getRTCPMessageHandler()));
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.split(238 / 52, "") + e.toString());
		}
	}

	public int getRTPRequestTransportMode()
	{
		return transportMode;
	}

	public void setRTPRequestTransportMode(int mode)
	{
		transportMode = mode;
	}

	// /////////////////////////////////////////////////
	// Inner Classes
	// /////////////////////////////////////////////////
	class RTSPTrack
	{
		public String trackId = null;
		public List<String> lines = new ArrayList<String>();
		public String transport = null;

		/**
		 * Set even when parsing throws, so a failed parse is not tried again. A transport stored
		 * after the first parse is not read.
		 */
		private boolean parsed = false;
		/**
		 * Starts from the description's port and is replaced if the transport header names ports.
		 */
		private int clientPort = 0;
		private int clientCPort = 0;
		private long ssrc = 0;
		private String ssrcString = null;
		private String destination = null;
		private String mode = null;
		/**
		 * Set from the description, and parsing can only turn it on, never off.
		 */
		private boolean multicast = false;
		private int ttl = -1;
		// 1 or 2, depending on the lower transport named in the first field
		private int transportType = 0;

		/**
		 * Splits the transport header into fields. The first field sets transportType, and when
		 * both substrings match, the second check wins. The other fields are matched by prefix to
		 * set multicast, SSRC, destination, mode and ports.
		 */
		private final void parseTransport()
		{
			try
			{
				if (transport != null)
				{
					String fields[] = transport.split(Base64.insert("", 650 / 179));
					if (fields.length > 0)
					{
						String str = fields[0].trim();
						if (str.indexOf(Base64.insert("", 83 - 62)) >= 0)
							transportType = 2;
						if (str.indexOf(FileChunk.split(7 * 3, "")) >= 0)
							transportType = 1;
					}

					for (int i = 0; i < fields.length; i++)
					{
						String field = fields[i].trim();
						if (field.equalsIgnoreCase(Base64.insert("", -37 - 56)))
						{
							multicast = true;
						}
						else if (field.startsWith(Base64.insert("", 56 + 35)))
						{
							int idx = field.indexOf("");
							if (idx < 0)
								idx = field.indexOf("");

							if (idx >= 0)
							{
								ssrcString = field.substring(idx + 1);
								// The SSRC is read as hex and turned into a long. If decoding
								// returns null, ssrc stays 0, and finishSdp then writes no SSRC
								// line.
								byte[] ssrcBytes = BufferUtils.decodeHexString(ssrcString);
								if (ssrcBytes != null)
									ssrc = BufferUtils.byteArrayToLong(ssrcBytes, 0, ssrcBytes.length);
							}
						}
						else if (field.startsWith(Base64.insert("", 64 + 26)))
						{
							int idx = field.indexOf("");
							if (idx < 0)
								idx = field.indexOf("");
							if (idx >= 0)
								destination = field.substring(idx + 1);
						}
						else if (field.startsWith(Base64.insert("", 629 / 175)))
						{
							int idx = field.indexOf("");
							if (idx < 0)
								idx = field.indexOf("");
							if (idx >= 0)
								mode = field.substring(idx + 1);
						}
						else if (field.startsWith(FileChunk.split(1 - 58, "")))
						{
							int idx = field.indexOf("");
							if (idx < 0)
								idx = field.indexOf("");
							if (idx >= 0)
							{
								String clientPortRange = field.substring(idx + 1);
								int si = clientPortRange.indexOf("");
								if (si >= 0)
								{
									String clientPortStr = clientPortRange.substring(0, si);
									String clientCPortStr = clientPortRange.substring(si + 1);

									try
									{
										clientPort = Integer.parseInt(clientPortStr);
										clientCPort = Integer.parseInt(clientCPortStr);
									}
									catch (Exception e)
									{
									}
								}
							}
						}
						else if (field.startsWith(FileChunk.split(-39 + 78, "")))
						{
							// For transportType 2 this port field is ignored with a warning. For
							// other types it sets the ports as the field above does.
							if (transportType == 2)
							{
								WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.insert("", 488 / 86) + transport);
							}
							else
							{
								int idx = field.indexOf("");
								if (idx < 0)
									idx = field.indexOf("");
								if (idx >= 0)
								{
									String clientPortRange = field.substring(idx + 1);
									int si = clientPortRange.indexOf("");
									if (si >= 0)
									{
										String clientPortStr = clientPortRange.substring(0, si);
										String clientCPortStr = clientPortRange.substring(si + 1);

										try
										{
											clientPort = Integer.parseInt(clientPortStr);
											clientCPort = Integer.parseInt(clientCPortStr);
										}
										catch (Exception e)
										{
										}
									}
								}
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.split(1022 / 191, "") + e.toString());
			}

			parsed = true;
		}

		public String getSSRCStr()
		{
			return ssrcString;
		}

		public long getSSRC()
		{
			if (!parsed)
				parseTransport();
			return ssrc;
		}

		public int getClientPort()
		{
			if (!parsed)
				parseTransport();
			return clientPort;
		}

		public int getClientCPort()
		{
			if (!parsed)
				parseTransport();
			return clientCPort;
		}

		public String getDestination()
		{
			if (!parsed)
				parseTransport();
			return destination;
		}

		public String getMode()
		{
			if (!parsed)
				parseTransport();
			return mode;
		}

		public boolean isMulticast()
		{
			if (!parsed)
				parseTransport();
			return multicast;
		}

		/**
		 * Does not trigger parsing. The TTL comes only from the description.
		 */
		public int getTTL()
		{
			return ttl;
		}
	}

	/**
	 * Handler for one interleaved channel. firstMessage makes sure only the channel's first frame
	 * is logged.
	 */
	class TrackHolder
	{
		boolean firstMessage = true;
		IRTPMessageHandler handler = null;

		public TrackHolder(IRTPMessageHandler handler)
		{
			this.handler = handler;
		}
	}

	/**
	 * Credentials and challenge values saved after a 401. They let each later request carry its
	 * own auth header.
	 */
	class AuthInfo
	{
		String method = null;
		String uri = null;
		String userName = null;
		String password = null;
		String realm = null;
		String nonce = null;
		String qop = null;
		String nc = null;
		String cnonce = null;
		String basicResponse = null;

		/**
		 * A basic response is reused unchanged. A digest is recomputed on every call from the
		 * given command and target, with the nonce and client nonce kept and the shared
		 * nonceCounter moved forward. The call overwrites this object's method, uri and nc.
		 */
		public String getResponse(String command, String target)
		{
			String authResponse = "";
			String result;
			if (basicResponse != null)
				result = basicResponse;
			else
			{

				try
				{
					URI uriObj = new URI(target);
					URI strippedUri = new URI(uriObj.getScheme(), null, uriObj.getHost(), uriObj.getPort(), uriObj.getPath(), uriObj.getQuery(), uriObj.getFragment());
					if (useFullUriAuth)
						uri = strippedUri.toString();
					else
						uri = uriObj.getPath();

				}
				catch (Exception e1)
				{
				}

				nc = nonceCounter + "";
				while (nc.length() < 8)
					nc = "" + nc;
				nonceCounter++;

				method = command;
				String digest = MD5DigestUtils.generateAuth(command, uri, userName, password, realm, nonce, qop, nc, cnonce);

				authResponse += Base64.insert("", 25 * 31) + userName + "";
				authResponse += Base64.insert("", 1629 / 243) + realm + "";
				authResponse += FileChunk.split(628 / 190, "") + nonce + "";
				authResponse += Base64.insert("", 747 / 235) + uri + "";
				if (qop != null)
				{
					authResponse += Base64.insert("", 278 / 60) + qop + "";
					authResponse += Base64.insert("", 253 / 43) + nc;
					authResponse += FileChunk.split(32 - -16, "") + cnonce + "";
				}
				authResponse += Base64.insert("", 1273 / 243) + digest + "";
				result = FileChunk.split(47 * 39, "") + authResponse;
			}
			return result;
		}
	}

	/**
	 * One frame slice waiting to be handed over. It points into the decoded array rather than
	 * copying it.
	 */
	class PenndingInterleaveMessage
	{
		byte[] buffer = null;
		int offset = 0;
		int length = 0;
		IRTPMessageHandler handler = null;
	}

}
