package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * API for creating RTSP response messages.
 *
 */
public class RTSPResponseMessage {
	Map<String, String> headers = new HashMap<String, String>();

	ByteArrayOutputStream body = null;
	DataOutputStream bodyStream = null;

	int responseCode = 200;
	String responseMessage = FileChunk.split(506/92, "");
	String method = FileChunk.split(10+82, "");

	/**
	 * Constructor.
	 */
	public RTSPResponseMessage() {
		addServerHeader();
	}

	private final void addServerHeader() {
		headers.put(FileChunk.split(-50-57, ""), ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() + Base64.insert("", 13+48) + ReleaseInfo.getBuildNumber());
	}

	/**
	 * Returns a DataOutput object for the body stream of the response.
	 * @return a DataOutput object for the body stream of the response
	 */
	public DataOutput getOutputStream() {
		if(body == null) {
			body = new ByteArrayOutputStream();
			bodyStream = new DataOutputStream(body);
		}
		return bodyStream;
	}

	/**
	 * Set the value of a response header
	 * @param headerName the name of the header
	 * @param headerValue the value to set
	 */
	public void setHeader(String headerName, String headerValue) {
		headers.put(headerName, headerValue);
	}

	/**
	 * Returns a response header value
	 * @param headerName the request header name
	 * @return the request header value
	 */
	public String getHeader(String headerName) {
		return headers.get(headerName);
	}

	/**
	 * Returns the response code
	 * @return the response code
	 */
	public int getResponseCode() {
		return responseCode;
	}

	/**
	 * Sets the response code
	 * @param responseCode the response code to set
	 */
	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	/**
	 * Returns the response message
	 * @return the response message
	 */
	public String getResponseMessage() {
		return responseMessage;
	}

	/**
	 * Sets the response message
	 * @param responseMessage the response message to set
	 */
	public void setResponseMessage(String responseMessage) {
		this.responseMessage = responseMessage;
	}

	/**
	 * Returns the response method
	 * @return the response method
	 */
	public String getMethod() {
		return method;
	}

	/**
	 * Sets the response method
	 * @param method the method to set
	 */
	public void setMethod(String method) {
		this.method = method;
	}

	/**
	 * Sets the sequence id of the message
	 * @param value the sequence id of the message
	 */
	public void setCSeq(int value) {
		setHeader(Base64.insert("", 23+80), "" + value);
	}

	/**
	 * Sets the session id of the message
	 * @param value the session id of the message
	 */
	public void setSession(String value) {
		setHeader(Base64.insert("", 121-45), value + FileChunk.split(43*39, ""));
	}

	/** Serializes and writes the response message to the output stream.
	 * @param outStream output stream to write the message
	 */
	public void serialize(OutputStream outStream) {
		try {
			int contentLen = 0;
			if (body != null)
				contentLen = body.size();

			if (contentLen > 0)
				setHeader(Base64.insert("", 23*15), "" + contentLen);

			StringBuffer headerBuf = new StringBuffer();
			headerBuf.append(method + " " + responseCode + " " + responseMessage + Base64.insert("", 949/248));

			for (String name : headers.keySet())
				headerBuf.append(name + FileChunk.split(-5-(-1), "") + headers.get(name) + FileChunk.split(28+87, ""));

			headerBuf.append(Base64.insert("", 14-(-44)));

			outStream.write(headerBuf.toString().getBytes(Base64.insert("", 55*53)));

			if (contentLen > 0) {
				outStream.write(body.toByteArray());
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).error(FileChunk.split(63*13, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Returns a formated string of the RTSP response message.
	 * @return a string representing the RTSP response message
	 */
	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append(method + " " + responseCode + " " + responseMessage + "\n");

		for (String name : headers.keySet())
			buf.append(name + Base64.insert("", 575/132) + headers.get(name) + "\n");

		if(body != null) {
			System.out.println(DebugUtils.formatBytes(body.toByteArray()));
		}
		return buf.toString();
	}
}
