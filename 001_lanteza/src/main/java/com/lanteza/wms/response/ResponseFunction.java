/*
 * Builds one outgoing RTMP message and writes it to a stream. Callers fill a list of AMF values as
 * the body, a ready payload (createSOMessage, createBroadcastMessage) or raw bytes that are
 * already framed. write sends the raw bytes first, then frames the payload with a type 0 chunk
 * header followed by type 3 continuation headers. An unset message type follows the object
 * encoding and forceAMF0, and the chunk stream id comes from amfObj when one is given.
 */
package com.lanteza.wms.response;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.stream.IMediaStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;


/**
 * One outgoing RTMP message: either raw bytes that are already framed, or a message
 * body (AMF function call, data message, shared object message) that is framed into
 * chunks when it is written.
 */
public class ResponseFunction
{
	public static final int DEFAULT_CHANNEL = 3;

	/**
	 * Read by ResponseFunctions.output: when true, this message is the last one sent in that
	 * output call.
	 */
	public boolean doBreak = false;

	private int objectEncoding = 0;
	private AMFObj amfObj = null;
	/**
	 * Chunk stream id used only when no amfObj is given.
	 */
	private int retAMFNumber = DEFAULT_CHANNEL;
	private int src = 0;
	/**
	 * -1 means not set; getType then picks 20 or 17.
	 */
	private int type = -1;
	private long timecode = 0;
	private boolean forceAMF0 = false;
	private AMFDataList body = null;
	private byte[] messageBytes = null;
	private ByteArrayOutputStream rawBytes = null;

	public ResponseFunction(IClient client)
	{
		this(client, (AMFObj)null);
	}

	public ResponseFunction(IClient client, AMFObj amfObj)
	{
		if (client != null)
			this.objectEncoding = client.getObjectEncoding();
		this.amfObj = amfObj;
	}

	public ResponseFunction(IMediaStream stream, AMFObj amfObj)
	{
		this(stream == null ? (IClient)null : stream.getClient(), amfObj);
	}

	public ResponseFunction(INetConnection netConnection)
	{
		if (netConnection != null)
			this.objectEncoding = netConnection.getObjectEncoding();
	}

	public void createDefaultMessage(String methodName, double callId)
	{
		body = new AMFDataList();
		body.add(new AMFDataItem(methodName));
		body.add(new AMFDataItem(callId));
		body.add(new AMFDataItem());
	}

	public void createDefaultMessage(String methodName, int callId)
	{
		createDefaultMessage(methodName, (double)callId);
	}

	public void createPlayStatusMessage(String methodName)
	{
		body = new AMFDataList();
		body.add(new AMFDataItem(methodName));
		// 18 is the AMF0 data message and 15 the AMF3 one; forceAMF0 keeps an AMF3 client on 18.
		type = (objectEncoding == 0 || forceAMF0) ? 18 : 15;
	}

	public void createSeekMessage(String methodName)
	{
		body = new AMFDataList();
		body.add(new AMFDataItem(methodName));
	}

	public void createSOMessage(byte[] soBytes, int soObjectEncoding)
	{
		messageBytes = soBytes;
		// 19 for an AMF0 shared object, 16 otherwise.
		type = soObjectEncoding == 0 ? 19 : 16;
	}

	public void createBroadcastMessage(ByteBuffer buffer)
	{
		// Works on a duplicate so the caller's position is left alone; copies from index 0 up to
		// the limit whatever the current position.
		ByteBuffer dup = buffer.duplicate();
		dup.position(0);
		byte[] data = new byte[dup.limit()];
		dup.get(data);
		messageBytes = data;
	}

	public void addBody(AMFData data)
	{
		if (body == null)
			body = new AMFDataList();
		body.add(data);
	}

	public void setBody(int index, AMFDataObj data)
	{
		if (body == null)
			body = new AMFDataList();
		// Pads with empty items until the index exists; on an empty body setBody(2, obj) adds
		// three items and then replaces the third.
		while (body.size() <= index)
			body.add(new AMFDataItem());
		body.set(index, data);
	}

	public void addBytes(byte[] bytes)
	{
		if (rawBytes == null)
			rawBytes = new ByteArrayOutputStream();
		rawBytes.write(bytes, 0, bytes.length);
	}

	private final int getType()
	{
		if (type >= 0)
			return type;
		// Unset type resolves to 20 (AMF0 command) or 17 (AMF3 command).
		return (objectEncoding == 0 || forceAMF0) ? 20 : 17;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public void setRetAMFNumber(int retAMFNumber)
	{
		this.retAMFNumber = retAMFNumber;
	}

	private final int getChannel()
	{
		return amfObj != null ? amfObj.getId() : retAMFNumber;
	}

	public void setForceAMF0(boolean forceAMF0)
	{
		this.forceAMF0 = forceAMF0;
	}

	/**
	 * The message payload (without chunk headers), or null when this function only holds raw bytes.
	 */
	private final byte[] getMessageBytes()
	{
		// A preset payload takes precedence, so body values added next to it are not sent.
		if (messageBytes != null)
			return messageBytes;
		if (body == null)
			return null;
		int msgType = getType();
		if (msgType == 17 || msgType == 15)
		{
			// AMF3 messages: an AMF0 list that switches to AMF3 for the values that need it
			AMFDataContextSerialize context = new AMFDataContextSerialize(0);
			context.setTargetEncoding(3);
			return body.serialize(context, new byte[] {0});
		}
		return body.serialize(0);
	}

	public int write(OutputStream out, int chunkSize)
	{
		return write(out, false, chunkSize);
	}

	/**
	 * Writes the raw bytes and the message, split into chunks of chunkSize, and returns the number of bytes written.
	 */
	public int write(OutputStream out, boolean flush, int chunkSize)
	{
		int written = 0;
		try
		{
			// Raw bytes go out unframed, ahead of the message, and count in the return value.
			if (rawBytes != null)
			{
				byte[] raw = rawBytes.toByteArray();
				out.write(raw);
				written += raw.length;
			}

			byte[] payload = getMessageBytes();
			if (payload != null)
				written += writeChunks(out, payload, chunkSize);

			if (flush)
				out.flush();
		}
		catch (IOException e)
		{
			// I/O errors are logged, not thrown; the return value then counts only what was
			// written before the failure.
			WMSLoggerFactory.getLogger(ResponseFunction.class).error("ResponseFunction.write: " + e.toString());
		}
		return written;
	}

	private final int writeChunks(OutputStream out, byte[] payload, int chunkSize) throws IOException
	{
		if (chunkSize <= 0)
			chunkSize = 128;

		int channel = getChannel();
		// Timecodes of 0xFFFFFF or more put 0xFFFFFF in the 3-byte field and the full value in a
		// 4-byte field after the header, repeated after each continuation header.
		boolean extendedTimecode = timecode >= 0xFFFFFFL;
		int written = 0;

		written += writeBasicHeader(out, 0, channel);
		long tc = extendedTimecode ? 0xFFFFFFL : timecode;
		byte[] header = new byte[11];
		header[0] = (byte)((tc >> 16) & 0xFF);
		header[1] = (byte)((tc >> 8) & 0xFF);
		header[2] = (byte)(tc & 0xFF);
		header[3] = (byte)((payload.length >> 16) & 0xFF);
		header[4] = (byte)((payload.length >> 8) & 0xFF);
		header[5] = (byte)(payload.length & 0xFF);
		header[6] = (byte)getType();
		// The message stream id goes out little-endian, unlike the other header fields.
		header[7] = (byte)(src & 0xFF);
		header[8] = (byte)((src >> 8) & 0xFF);
		header[9] = (byte)((src >> 16) & 0xFF);
		header[10] = (byte)((src >> 24) & 0xFF);
		out.write(header);
		written += header.length;
		if (extendedTimecode)
			written += writeExtendedTimecode(out);

		int pos = 0;
		while (true)
		{
			// With a 300-byte payload and chunk size 128 this writes 128, 128 and 44 bytes, with a
			// type 3 header before the second and third chunks; an empty payload writes the header
			// only.
			int len = Math.min(chunkSize, payload.length - pos);
			out.write(payload, pos, len);
			written += len;
			pos += len;
			if (pos >= payload.length)
				break;
			written += writeBasicHeader(out, 3, channel);
			if (extendedTimecode)
				written += writeExtendedTimecode(out);
		}
		return written;
	}

	private final int writeExtendedTimecode(OutputStream out) throws IOException
	{
		out.write((int)((timecode >> 24) & 0xFF));
		out.write((int)((timecode >> 16) & 0xFF));
		out.write((int)((timecode >> 8) & 0xFF));
		out.write((int)(timecode & 0xFF));
		return 4;
	}

	private static int writeBasicHeader(OutputStream out, int format, int channel) throws IOException
	{
		// Below 64 the id fits in the first byte; 64 to 319 use a zero marker plus id minus 64;
		// larger ids use marker 1 and id minus 64 as two little-endian bytes, so channel 400
		// writes 0x01, 0x50, 0x01.
		if (channel < 64)
		{
			out.write((format << 6) | channel);
			return 1;
		}
		int id = channel - 64;
		if (id < 256)
		{
			out.write(format << 6);
			out.write(id);
			return 2;
		}
		out.write((format << 6) | 1);
		out.write(id & 0xFF);
		out.write((id >> 8) & 0xFF);
		return 3;
	}
}
