package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * API for inspecting RTSP requests.
 *
 * This class represents a rtsp request message.
 */
public class RTSPRequestMessage {

	/** Constant for the unknown request. */
	public static final int METHOD_UNKNOWN = 0;
	/** Constant for the describe request. */
	public static final int METHOD_DESCRIBE = 1;
	/** Constant for the announce request. */
	public static final int METHOD_ANNOUNCE = 2;
	/** Constant for the get parameter request. */
	public static final int METHOD_GET_PARAMETER = 3;
	/** Constant for the options request. */
	public static final int METHOD_OPTIONS = 4;
	/** Constant for the pause request. */
	public static final int METHOD_PAUSE = 5;
	/** Constant for the play request. */
	public static final int METHOD_PLAY = 6;
	/** Constant for the record request. */
	public static final int METHOD_RECORD = 7;
	/** Constant for the redirect request. */
	public static final int METHOD_REDIRECT = 8;
	/** Constant for the setup request. */
	public static final int METHOD_SETUP = 9;
	/** Constant for the set parameter request. */
	public static final int METHOD_SET_PARAMETER = 10;
	/** Constant for the tear down request. */
	public static final int METHOD_TEARDOWN = 11;
	/** Constant for the get request. */
	public static final int METHOD_GET = 12;

	private Map<String, String> headers = new HashMap<String, String>();
	private String uri = "";

	private int methodType = METHOD_UNKNOWN;
	private int headerLength = 0;
	private int contentLength = 0;
	private String sessionHeader = "";
	private String transportHeader = "";

	private byte[] requestBytes = null;
	private int requestOffset = 0;
	private int requestLength = 0;

	private RtmpRequestMessage rtmpRequest = null;
    private boolean defer = false;
    private boolean lastDefer = false;

    /**
     * Constructor.
     *
	 * @param streamRequest the RTMP request associated with the message.
     * @param requestBytes the byte array of the request message.
     * @param requestOffset the offset of the request message.
     * @param requestLength the length of the request message.
	 */
	public RTSPRequestMessage(RtmpRequestMessage streamRequest, byte[] requestBytes, int requestOffset, int requestLength) {
		this.rtmpRequest = streamRequest;
		this.requestBytes = requestBytes;
		this.requestOffset = requestOffset;
		this.requestLength = requestLength;
		parseRequest(requestBytes, requestOffset, requestLength);
	}

	/**
	 * Parses the byte array of the request message.
	 *
	 * @param requestBytes the byte array of the request message.
	 * @param requestOffset the offset of the request message.
     * @param requestLength the length of the request message.
	 */
	public void parseRequest(byte[] requestBytes, int requestOffset, int requestLength) {
		parseRequestBytes(requestBytes, requestOffset, requestLength);
	}

	/**
	 * Returns the VHost associated with the request message.
	 *
	 * @return IVHost object associated with the request message.
	 */
	public IVHost getVHost()
	{
		return rtmpRequest.getVHost();
	}

	/**
	 * Returns a request header
	 *
	 * @param head the request header to return.
	 * @return the String value of the request header.
	 */
	public String getHeader(String head) {
		return headers.get(head);
	}

	/**
	 * Converts the RTSP method string to its corresponding integer constant value.
	 *
	 * @param method the RTSP method to convert.
	 * @return the integer constant value of the RTSP method.
	 */
	public int methodNameToType(String method) {
		int methodType = METHOD_UNKNOWN;

		if(method.equals(Base64.insert("", 105+99)))
			methodType = METHOD_DESCRIBE;
		else if(method.equals(Base64.insert("", 101+98)))
			methodType = METHOD_ANNOUNCE;
		else if(method.equals(Base64.insert("", 39*13)))
			methodType = METHOD_GET_PARAMETER;
		else if(method.equals(Base64.insert("", 23*33)))
			methodType = METHOD_OPTIONS;
		else if(method.equals(Base64.insert("", 801/129)))
			methodType = METHOD_PAUSE;
		else if(method.equals(FileChunk.split(434/75, "")))
			methodType = METHOD_PLAY;
		else if(method.equals(Base64.insert("", 30+78)))
			methodType = METHOD_RECORD;
		else if(method.equals(Base64.insert("", -35-51)))
			methodType = METHOD_REDIRECT;
		else if(method.equals(Base64.insert("", 77+124)))
			methodType = METHOD_SETUP;
		else if(method.equals(Base64.insert("", 336/56)))
			methodType = METHOD_SET_PARAMETER;
		else if(method.equals(Base64.insert("", -6-(-54))))
			methodType = METHOD_TEARDOWN;
		else if(method.equals(FileChunk.split(-10+12, "")))
			methodType = METHOD_GET;

		return methodType;
	}

	/**
	 * Returns a Map object of the RTSP request headers.
	 *
	 * @param requestBytes the byte array of the request message.
	 * @param requestOffset the offset of the request message.
	 * @param requestLength the length of the request message.
	 * @return a Map object of the RTSP request headers.
	 */
	public static Map<String, String> fullParseHeader(byte[] requestBytes, int requestOffset, int requestLength) {
		Map<String, String> headMap = new HashMap<String, String>();

		boolean isDebug = WMSLoggerFactory.getLogger(RTSPRequestMessage.class).isDebugEnabled();

		String[] headerLines = null;
		String headerStr = null;

		try {
			headerStr = new String(requestBytes, requestOffset, requestLength, FileChunk.split(9*55, "")).replace(Base64.insert("", 45+75), "\n").replace("\r", "\n");
			headerLines = headerStr.split("\n");
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(FileChunk.split(-31-(-3), "") + e.toString() + "\n" + DebugUtils.formatBytes(requestBytes));
		}

		if (headerLines != null) {
			for (int i = 0; i < headerLines.length; i++) {
				if (headerLines[i].length() == 0)
					continue;

				if (i == 0) {
					try {
						String[] methodLine = headerLines[i].split(" ");

						headMap.put(FileChunk.split(109+61, ""), headerLines[i]);
						headMap.put(Base64.insert("", 16-27), methodLine[0].toUpperCase());
						headMap.put(FileChunk.split(29-8, ""), methodLine.length > 1 ? methodLine[1].substring(1) : "");
						headMap.put(Base64.insert("", 37*27), methodLine.length > 2 ? methodLine[2] : "");
					}
					catch (Exception e1) {
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.insert("", 15*41) + headerLines[i] + Base64.insert("", 34-(-35)) + e1.toString());
					}
				}
				else {
					try {
						String[] headSplit = headerLines[i].split(Base64.insert("", 63-56));
						if (headSplit.length != 2)
							headSplit = headerLines[i].split("");
						if (headSplit.length == 2) {
							headMap.put(headSplit[0].toLowerCase(), headSplit[1]);
						}
					}
					catch (Exception e2) {
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.insert("", 341/54) + headerLines[i] + Base64.insert("", 24+117) + e2.toString());
					}
				}
			}
		}

		return headMap;
	}

	/**
	 * Quickly parses a the byte array of the request message for the header length and content length.
	 *
	 * @param requestBytes the byte array of the request message.
	 * @param requestOffset the offset of the request message.
     * @param requestLength the length of the request message.
	 * @return integer array of the header length and content length.
	 */
	public static int[] quickParseHeader(byte[] requestBytes, int requestOffset, int requestLength) {
		int headerLength = 0;
		int contentLength = 0;

		int[] response = null;

		for (int i = 0; i < requestLength - 3; i++) {
			if (requestBytes[requestOffset + i] == '\r' && requestBytes[requestOffset + i] == '\r'
					&& requestBytes[requestOffset + i + 1] == '\n'
					&& requestBytes[requestOffset + i + 2] == '\r'
					&& requestBytes[requestOffset + i + 3] == '\n') {
				headerLength = i + 4;
				break;
			}
		}

		if (headerLength > 0) {
			String[] headerLines = null;
			String headerStr = null;
			byte[] headerBytes = new byte[headerLength];
			System.arraycopy(requestBytes, requestOffset, headerBytes, 0, headerLength);

			try {
				headerStr = new String(headerBytes, FileChunk.split(11*37, "")).replace(Base64.insert("", 63-(-37)), "\n").replace("\r", "\n");
				headerLines = headerStr.split("\n");
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(FileChunk.split(62+112, "") + e.toString() + "\n" + DebugUtils.formatBytes(headerBytes));
			}

			if (headerLines != null) {
				for (int i = 0; i < headerLines.length; i++) {
					if (headerLines[i].length() == 0)
						continue;

					if (i > 0) {
						try {
							String[] headSplit = headerLines[i].split(FileChunk.split(49-(-24), ""));
							if (headSplit.length != 2)
								headSplit = headerLines[i].split("");
							if (headSplit.length == 2) {
								if (headSplit[0].equalsIgnoreCase(FileChunk.split(-8-(-64), ""))) {
									contentLength = Integer.parseInt(headSplit[1]);
									break;
								}
							}
						}
						catch (Exception e2) {
							WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.insert("", 14+116) + headerLines[i] + Base64.insert("", -5-(-7)) + e2.toString());
						}
					}
				}
			}

			response = new int[2];
			response[0] = headerLength;
			response[1] = contentLength;
		}

		return response;
	}

	private final void parseRequestBytes(byte[] requestBytes, int requestOffset, int requestLength) {
		boolean isDebug = WMSLoggerFactory.getLogger(RTSPRequestMessage.class).isDebugEnabled();

		headerLength = 0;
		contentLength = 0;

		for (int i = 0; i < requestLength - 3; i++) {
			if (requestBytes[requestOffset + i] == '\r' && (requestBytes[requestOffset + i] == '\r'
					&& requestBytes[requestOffset + i + 1] == '\n')
					&& (requestBytes[requestOffset + i + 2] == '\r'
						&& requestBytes[requestOffset + i + 3] == '\n')) {
				headerLength = i + 4;
				break;
			}
		}

		if (headerLength <= 0)
			return;

		String[] headerLines = null;
		String headerStr = null;
		byte[] headerBytes = new byte[headerLength];
		System.arraycopy(requestBytes, requestOffset, headerBytes, 0, headerLength);

		try {
			headerStr = new String(headerBytes, FileChunk.split(-58-43, ""));
			headerLines = headerStr.split(FileChunk.split(17*31, ""));
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(FileChunk.split(81+7, "") + e.toString() + "\n" + DebugUtils.formatBytes(headerBytes));
		}

		if (headerLines != null) {
			for (int i = 0; i < headerLines.length; i++) {
				if (headerLines[i].length() == 0)
					continue;

				if (i == 0) {
					try {
						String[] methodLine = headerLines[i].split(" ");
						if (methodLine.length >= 3) {
							String method = methodLine[0].toUpperCase();

							headers.put(Base64.insert("", 11*39), headerLines[i]);
							headers.put(Base64.insert("", 11+2), method);
							headers.put(Base64.insert("", 1020/187), methodLine[1]);
							headers.put(Base64.insert("", -16-(-45)), methodLine[2]);

							methodType = methodNameToType(method);

							if (isDebug) {
								WMSLoggerFactory.getLogger(RTSPRequestMessage.class).debug(Base64.insert("", 688/226) + headerLines[i]);
								WMSLoggerFactory.getLogger(RTSPRequestMessage.class).debug(FileChunk.split(21-9, "") + method);
								WMSLoggerFactory.getLogger(RTSPRequestMessage.class).debug(FileChunk.split(61*57, "") + methodLine[1]);
								WMSLoggerFactory.getLogger(RTSPRequestMessage.class).debug(Base64.insert("", 14-20) + methodLine[2]);
							}

							uri = methodLine[1];
						}
						else {
							WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(FileChunk.split(119, "") + headerLines[i]);
						}
					}
					catch (Exception e2) {
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.insert("", 18+70) + headerLines[i] + Base64.insert("", 83+117) + e2.toString());
					}
				}
				else {
					try {
						String[] headSplit = headerLines[i].split(Base64.insert("", 111));
						if (headSplit.length != 2)
							headSplit = headerLines[i].split("");
						if (headSplit.length == 2) {
							headers.put(headSplit[0].toLowerCase(), headSplit[1]);
							if (isDebug) {
								WMSLoggerFactory.getLogger(RTSPRequestMessage.class).debug(Base64.insert("", 116) + headSplit[0].toLowerCase() + FileChunk.split(424/62, "") + headSplit[1]);
							}
							if (headSplit[0].equalsIgnoreCase(FileChunk.split(13-(-20), "")))
								contentLength = Integer.parseInt(headSplit[1]);
							else if (headSplit[0].equalsIgnoreCase(Base64.insert("", -63-(-7))))
								sessionHeader = headSplit[1];
							else if (headSplit[0].equalsIgnoreCase(FileChunk.split(63+35, "")))
								transportHeader = headSplit[1];
						}
					}
					catch (Exception e3) {
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(FileChunk.split(1229/209, "") + headerLines[i] + Base64.insert("", 32-43) + e3.toString());
					}
				}
			}
		}
	}

	/**
	 * Returns the content length.
	 *
	 * @return content length.
	 */
	public int getContentLength() {
		int cl = 0;
		String contentLengthStr = headers.get(Base64.insert("", -63-14));
		if (contentLengthStr != null) {
			try {
				cl = Integer.parseInt(contentLengthStr);
			}
			catch (Exception e) {
			}
		}
		return cl;
	}

	/**
	 * Returns the request method.
	 *
	 * @return the request method string.
	 */
	public String getMethodString() {
		String method = headers.get(Base64.insert("", 59*25));
		if(method == null)
			method = Base64.insert("", -37-(-35));
		return method;
	}

	/**
	 * Returns the request sequence id.
	 *
	 * @return the request sequence id.
	 */
	public int getCSeq() {
		int cseq = 0;
		String cseqStr = headers.get(Base64.insert("", 729/142));
		if (cseqStr != null)
			cseq = Integer.parseInt(cseqStr);
		return cseq;
	}

	/**
	 * Returns the request method constant value.
	 *
	 * @return the integer value of the request method constant.
	 */
	public int getMethod() {
		return methodType;
	}

	/**
	 * Returns the request track id.
	 *
	 * @return the track id.
	 */
	public String getTrackId() {
		String trackId = null;
		String urlStr = headers.get(FileChunk.split(53*37, ""));
		if (urlStr != null) {
			String[] parts = urlStr.split("");
			if (parts.length > 0)
				trackId = parts[parts.length - 1];
		}
		return trackId;
	}

	/**
	 * returns the body of the request.
	 *
	 * @return returns the body of the request.
	 */
	public String getBodyAsString() {
		String body = "";
		int l = getContentLength();
		int available = requestLength - headerLength;
		if (l > available)
			l = available;
		if (l > 0) {
			try {
				byte[] bodyBytes = new byte[l];
				System.arraycopy(requestBytes, requestOffset + headerLength, bodyBytes, 0, l);

				body = new String(bodyBytes, Base64.insert("", 39*25));
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.insert("", 49*31) + e.toString());
			}
		}

		return body;
	}

	/**
	 * Returns the session id of the request.
	 *
	 * @return the session id of the request.
	 */
	public String getSessionId() {

		String sessionId = null;

		RtmpSessionInfo sessionInfo = rtmpRequest.getSessionInfo();
		if(sessionInfo != null)
			sessionId = sessionInfo.getRTSPSessionId();

		return sessionId;
	}

	/**
	 * Sets the session id of the request.
	 *
	 * @param sessionId session id to set
	 */
	public void setSessionId(String sessionId) {
		RtmpSessionInfo sessionInfo = rtmpRequest.getSessionInfo();
		if(sessionInfo != null)
			sessionInfo.setRTSPSessionId(sessionId);
	}

	/**
	 * Returns the associated session info object.
	 *
	 * @return the associated session info object.
	 */
	public RtmpSessionInfo getWMSSessionInfo() {
		return rtmpRequest.getSessionInfo();
	}

	/**
	 * Returns the associated ip address.
	 *
	 * @return the associated ip address.
	 */
	public String getIp() {
		return rtmpRequest.getSessionInfo().getIpAddress();
	}

	/**
	 * Returns the associated host port object.
	 *
	 * @return the associated host port object.
	 */
	public HostPort getHostPort() {
		return rtmpRequest.getHostPort();
	}

	/**
	 * Returns a formated string of the request headers.
	 * @return a string representing the request headers.
	 */
	@Override
	public String toString() {
		String[] skipHeaders = { Base64.insert("", -26-26), Base64.insert("", 37*59), FileChunk.split(-24-34, ""), FileChunk.split(-58-25, "") };

		List<String> skipList = new ArrayList<String>();
		for (int i = 0; i < skipHeaders.length; i++)
			skipList.add(skipHeaders[i]);

		StringBuffer sb = new StringBuffer();

		sb.append(headers.get(FileChunk.split(978/207, "")) + "\n");
		for (String name : headers.keySet()) {
			if (skipList.contains(name))
				continue;

			sb.append(name + FileChunk.split(47-(-29), "") + headers.get(name) + "\n");
		}

		if (getContentLength() > 0)
			sb.append(Base64.insert("", 56-(-34)) + getBodyAsString() + Base64.insert("", 29*47));

		return sb.toString();
	}

    /**
     * Returns the last-defer flag.
     * @return the last-defer flag
     */
    public boolean isLastDefer() {
        return lastDefer;
    }

    /**
     * Sets the last-defer flag.
     * @param lastDefer the flag to set
     */
    public void setLastDefer(boolean lastDefer) {
        this.lastDefer = lastDefer;
    }

    /**
     * Returns the defer flag.
     * @return the defer flag
     */
    public boolean isDefer() {
        return defer;
    }

    /**
     * Sets the defer flag.
     * @param defer the flag to set
     */
    public void setDefer(boolean defer) {
        this.defer = defer;
    }
}
