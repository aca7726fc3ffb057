/*
 * Drives one NetConnection from the RTMP messages of its session. A null request means the session
 * opened, so the client handshake packet is written. Before the handshake is done, bytes are
 * gathered across reads until the server's 3073 bytes are in; after that, bodies go to
 * NetConnectionProcessData. Each pass ends by writing any queued messages into the response. Any
 * exception inside the try is logged and dropped.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * Serves the session of a NetConnection: sends the handshake when the session opens, answers
 * the other side's handshake, hands the messages that follow to NetConnectionProcessData and
 * writes the messages waiting to be sent into the response.
 */
public class NetConnectionAdapter
{
	public static void service(INetConnection netConnection, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		// The cast happens before the try, so a connection of another type raises
		// ClassCastException to the caller.
		NetConnection conn = (NetConnection)netConnection;
		try
		{
			OutputStream out = response.getOutputStream();

			if (request == null)
			{
				out.write(conn.getHandshakeRequest());
				return;
			}

			if (request.getType() == RtmpRequestMessage.REQTYPE_SEND)
			{
				ByteBuffer body = request.getBody();
				int contentLen = request.getContentLength();
				conn.incrementTotalInBytes(contentLen);

				if (!conn.isHandshakeDone())
				{
					byte[] data = readBody(conn, body, request.getHeaderLength(), contentLen);
					// The server's version byte plus two 1536-byte packets: 3073 bytes.
					int handshakeLen = 1 + 2 * NetConnection.HANDSHAKE_SIZE;
					// With too few bytes, everything read so far is kept and merged into the next
					// read by readBody. Example: 2000 bytes arrive, then 1500 more; the second
					// call sees 3500.
					if (data.length < handshakeLen)
					{
						conn.setLeftOverData(data, 0, data.length);
						return;
					}

					// answer with the server's packet
					out.write(data, 1, NetConnection.HANDSHAKE_SIZE);
					// Example: with 3500 bytes, the 427 bytes past the handshake are kept as left
					// over data.
					if (data.length > handshakeLen)
						conn.setLeftOverData(data, handshakeLen, data.length - handshakeLen);
					conn.handshakeComplete();
					// Bytes that followed the handshake in the same read are processed now, with
					// an empty buffer, instead of waiting for the next request.
					if (conn.getLeftOverData() != null)
						process(conn, ByteBuffer.allocate(0), 0);
				}
				else if (contentLen > 0)
				{
					// Narrows the body to the content that follows the header before processing
					// it.
					body.position(request.getHeaderLength());
					body.limit(request.getHeaderLength() + contentLen);
					process(conn, body, contentLen);
				}
				// Every send request, including partial handshakes, refreshes the validation time.
				conn.setLastValidateTime(System.currentTimeMillis());
			}

			// Output runs on every pass once the handshake is done, so messages queued during
			// handshakeComplete follow the server's packet in the same response.
			if (conn.isHandshakeDone() && out instanceof IFasterByteArrayOutputStream)
				conn.outputFunctions((IFasterByteArrayOutputStream)out);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(NetConnectionAdapter.class).error("NetConnectionAdapter.service: " + e.toString());
		}
	}

	private static void process(NetConnection conn, ByteBuffer data, int len)
	{
		List<Object> newFunctions = new ArrayList<Object>();
		NetConnectionProcessData.processNextRequest(conn, data, 0, len, newFunctions);
	}

	private static byte[] readBody(NetConnection conn, ByteBuffer body, int offset, int len)
	{
		// Prepends the left over bytes from earlier reads and clears them, so each byte is handed
		// on only once.
		byte[] leftOver = conn.getLeftOverData();
		conn.clearLeftOverData();
		int leftOverLen = leftOver == null ? 0 : leftOver.length;
		byte[] data = new byte[leftOverLen + len];
		if (leftOver != null)
			System.arraycopy(leftOver, 0, data, 0, leftOverLen);
		body.position(offset);
		body.get(data, leftOverLen, len);
		// The body buffer is released here and must not be used afterwards.
		body.release();
		return data;
	}
}
