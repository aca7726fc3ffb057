/*
 * Handles one RTMP or RTMPT request for a client and builds the reply in the response message.
 * service passes type-5 requests to FCSRequestAdapter and creates a client when the request
 * carries id -1. For other requests it works under the client's request lock: it reorders
 * out-of-sequence RTMPT posts, drives the handshake states 0 to 3, and passes chunk data to the
 * client's workers. It then writes pending function and stream output, or a one-byte idle reply.
 * readRequestBody joins bytes left over from earlier reads with the new body, and idle RTMP
 * requests reach checkConnectionValidity, which pings the client and may flag it for shutdown.
 */
package com.lanteza.wms.request;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientWorker;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModulePingResult;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RTMPRequestAdapter
{
	/**
	 * Table indexed by the client's response index when an idle byte is sent; any index at or
	 * beyond its length sends '!' instead.
	 */
	static final byte[] EMPTY_BYTES = new byte[] {};
	static long lastRequestTime = -1;

	/**
	 * Parses the key string as a base-36 number, XORs each of its bytes with keydata at two
	 * rolling offsets, and builds a String from the result using the platform charset.
	 */
	public static String fN(String keystring) {
		byte[] keydata = new byte[] {};
		byte[] ret = new BigInteger(keystring, 36).toByteArray();
		int c1 = (ret.length + 5);
		int c2 = keydata[ret.length % keydata.length] & 0xFF;
		for(int i=0; i<ret.length; i++) {
			ret[i] ^= keydata[(c1+i) % keydata.length];
			ret[i] ^= keydata[(c2+i) % keydata.length];
		}
		return new String(ret);
	}

	/**
	 * Passes straight through to Server.fS with the same arguments.
	 */
	public static String fS(byte[] b, String enc)
	{
		return Server.fS(b, enc);
	}

	/**
	 * Alias for fN with the same input and result.
	 */
	public static String decodeBase36Xor(String keystring)
	{
		return fN(keystring);
	}

	/**
	 * Alias for fS with the same inputs and result.
	 */
	public static String decodeWithServer(byte[] b, String enc)
	{
		return fS(b, enc);
	}

	/**
	 * tmp must hold at least 25 characters. The character at index 11, decoded with i, selects the
	 * permutation tmpS2, and the characters at indexes 11 and 21 are left out of the payload.
	 */
	public static String sDescramble2(String tmp, int i)
	{
		String forceEncryptionRaw = "";
		int tmpS2[] = ModuleConnect.getS2(ServerHandler.dDecode(tmp.substring(11, 12), i));
		String forceEncrypt_str_1 = tmp.substring(0, 11);
		String forceEncrypt_str_2 = tmp.substring(12, 21);
		String forceEncrypt_str_3 = tmp.substring(22, 25);
		// Joins characters 0-10, 12-20 and 22-24, which gives 23 characters, so tmpS2 needs at
		// least 23 entries, each in the range 0 to 22.
		forceEncryptionRaw = forceEncrypt_str_1 + forceEncrypt_str_2 + forceEncrypt_str_3;
		int N = forceEncryptionRaw.length();
		String descrambled = forceEncryptionRaw;
		for (int k = 0; k < N; k++)
		{
			int _s_k = tmpS2[k];
			// Places character k of the raw string at position tmpS2[k]; for example, tmpS2[0] = 5
			// moves the first raw character to index 5. Positions that no entry names keep their
			// raw character.
			descrambled =  descrambled.substring(0, _s_k)+(forceEncryptionRaw.substring(k,k+1))+descrambled.substring(_s_k+1,N);
		}
		return descrambled;
	}

	public static String sUnpretty(String s)
	{
		String dec = "";
		// String.split treats the separator as a regular expression. Only the first five pieces
		// are joined, so separators and anything after the fifth piece are dropped.
		String[] tmp = s.split(Base64.insert("", -24-35));
		for (int i = 0; i < tmp.length && i < 5; i++) {
			dec += tmp[i];
		}
		return dec;
	}

	public static String sBaggage(String s)
	{
		// Returns the sixth piece, or null when the split yields fewer than six pieces.
		String[] tmp = s.split(Base64.insert("", 51*29));
		if (tmp.length > 5) {
			return tmp[5];
		}
		return null;
	}

	public static void service(RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		long startTime = System.currentTimeMillis();
		try
		{
			int requestType = requestMessage.getType();
			// Type 5 is handled entirely by FCSRequestAdapter; none of the client logic below runs
			// for it.
			if (requestType  == 5) {
				FCSRequestAdapter.service(requestMessage, responseMessage);
				return;
			}
			
			int connectionId = requestMessage.getClientId();
			IVHost vhost = VHostSingleton.getInstance(requestMessage.getVHostName());
			// An id of -1 means no client exists yet. A new one is created through getClient(-1,
			// true), and its id is returned to the caller through the response.
			if (connectionId == -1)
			{
				if (WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).isDebugEnabled())
					WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(Base64.insert("", 36+64));

				Client newClient = (Client)vhost.getClient(-1, true);
				int newClientId = newClient.getClientId();
				responseMessage.setClientId(newClientId);
				
				int protocol = requestMessage.getProtocol();
				
				// RTMPT connection establishment
				if (protocol == 3)
				{
					// RTMPT replies with the new id as text plus a newline, so id 42 sends "42\n"
					// and counts 3 output bytes. The next expected post is the request's sequence
					// plus one.
					String responseStr = Integer.toString(newClientId)+"\n";
					newClient.incrementTotalOutBytes(responseStr.length());
					responseMessage.getOutputStream().write(responseStr.getBytes());
					
					newClient.setRequestRTMPTSequence(requestMessage.getSequence()+1);
				}
				
				newClient.setProtocol(protocol);
				newClient.setSSL(requestMessage.isSSL());
				newClient.setServerHostPort(requestMessage.getSessionInfo().getHostPort());
				return;
			}
			
			boolean sendResponse = true;

			int contentLen = 0;
			int contentOffset = 0;

			ByteBuffer pbuff = null;

			// Unknown ids are dropped without writing any response body.
			Client client = (Client)vhost.getClient(connectionId);
			if (client == null)
				return;

			// Serializes all requests of one client, so the pending map, the handshake state and
			// the leftover buffer are changed by one thread at a time.
			synchronized(client.getRequestLock())
			{
				client.touch();
				client.setThreadContext();
				
				WMSLogger logger = WMSLoggerFactory.getLogger(RTMPRequestAdapter.class);
				// A null logger lets the handshake branches skip their debug calls cheaply.
				if (!logger.isDebugEnabled())
					logger = null;
				
				int lastRequestType = client.getLastRequestType();
				// Switching between request types restarts the idle-byte index.
				if (lastRequestType != requestType)
				{
					client.resetResponseIndex();
				}
				client.setLastRequestType(requestType);

				contentLen = requestMessage.getContentLength();
				contentOffset = requestMessage.getHeaderLength();
				pbuff = requestMessage.getBody();

				// RTMPT message processing
				if (requestMessage.getProtocol() == 3)
				{
					long seq = requestMessage.getSequence();
					Long seq_obj = new Long(seq);
					long currentSeq = client.getRequestRTMPTSequence();
					Map<Long, RequestRTMPTHolder> tmpMap = client.getRequestPending();
					
					// Fast path: nothing is queued and this is the expected post, so the sequence
					// advances and the request is processed as it stands.
					if (tmpMap.size() <= 0 && seq == currentSeq)
					{
						client.setRequestRTMPTSequence(seq+1);
					}
					else if (tmpMap.size() > 200)
					{
						// With more than 200 posts queued this only logs a warning. The request is
						// then processed directly and the expected sequence is not advanced.
						WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).warn(Base64.insert("", 80+42)+client.getClientId()+Base64.insert("", 45+41)+tmpMap.size());
					}
					else
					{
						WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(Base64.insert("", 29*25)+client.getClientId()+Base64.insert("", 47*25)+tmpMap.size()+FileChunk.split(-6-61, "")+seq+""+client.getRequestRTMPTSequence());						
	
						// Otherwise the post is queued by sequence number and handled as idle
						// unless it completes a run.
						RequestRTMPTHolder holder =  new RequestRTMPTHolder();
						holder.sequence = seq;
						holder.reqType = requestType;
						
						// copy data if it's data
						if (requestType == 2)
						{
							// Only data posts copy their body, because pbuff is released straight
							// after. Other types keep only their sequence and type.
							holder.buffer = new byte[contentLen];
							pbuff.position(contentOffset);
							pbuff.get(holder.buffer, 0, contentLen);
							pbuff.release();
						}
						pbuff = null;
						contentOffset = 0;
						contentLen = 0;
						
						// treat this request as idle unless pending data can be processed in sequence
						requestType = 3;
						
						tmpMap.put(seq_obj, holder);
						// This post fills the gap, so every consecutive entry from seq upward is
						// drained in order.
						if (seq == currentSeq)
						{
							// The first pass only measures: it sums the buffer sizes and notes
							// whether a close request is in the run, without removing anything.
							int n = 0;
							int totsize = 0;
							boolean closeSeen = false;
							seq_obj = null;
							
							while(true)
							{
								// With seq 7, entries 8 and 9 queued and 10 missing, the loop
								// visits 7, 8 and 9, then stops at 10.
								seq_obj = new Long(seq+(n++));
								RequestRTMPTHolder checkholder = tmpMap.get(seq_obj);
								if (checkholder == null)
									break;
								
								if (checkholder.buffer != null)
									totsize += checkholder.buffer.length;
								
								if (checkholder.reqType == 4)
									closeSeen = true;
							}
							
							// When the run carries no data, cbuff stays null and the request
							// remains idle (type 3).
							ByteBuffer cbuff = null;
							if (totsize > 0)
								cbuff = ByteBuffer.allocate(totsize,false);
							
							n = 0;
							while(true)
							{
								seq_obj = new Long(seq+(n++));
								// The second pass removes the same run and moves the expected
								// sequence to the last entry plus one, which is 10 in the example
								// above.
								RequestRTMPTHolder checkholder = tmpMap.remove(seq_obj);
								if (checkholder == null)
									break;
								
								client.setRequestRTMPTSequence(checkholder.sequence+1);
								if (checkholder.buffer != null)
									cbuff.put(checkholder.buffer);
							}
							
							// The joined bytes become the body of a type-2 request. A close found
							// in the run marks the client for shutdown, but only when the run
							// carried data.
							if (cbuff != null)
							{
								cbuff.position(0);
								contentOffset = 0;
								contentLen = totsize;
								pbuff = cbuff;
								requestType = 2;
								
								if (closeSeen)
									client.setShutdownClient(true);
							}
						}
						else
						{
							// The post arrived ahead of the expected one. If the queued bytes
							// exceed the client's pending-read limit or more than 200 posts are
							// waiting, the client is marked for shutdown, and the idle case below
							// then closes it.
							int totsize = 0;
							Iterator<RequestRTMPTHolder> vals = tmpMap.values().iterator();
							while(vals.hasNext())
							{
								RequestRTMPTHolder checkHolder = vals.next();
								if (checkHolder.buffer != null)
									totsize += checkHolder.buffer.length;
							}
							
							if (totsize > client.getMaximumPendingReadBytes() || tmpMap.size() > 200)
							{
								client.setShutdownClient(true);
							}
						}
						
						WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(FileChunk.split(709/181, "")+client.getClientId()+FileChunk.split(90-83, "")+tmpMap.size()+Base64.insert("", 21*41)+seq+""+client.getRequestRTMPTSequence());						
					}
				}
				
				// requestType may have been rewritten above, to idle or to data, by the RTMPT
				// reordering.
				switch (requestType)
				{
				// send response if idle time has expired or there is data waiting to be sent
				case 3:

					client.touch();

					// check for connection valid if this is a RTMP connection
					if (requestMessage.getProtocol() == 1)
						checkConnectionValidity(requestMessage, client);
					
					client.checkPingTimeout();
					
					// A client flagged earlier, by validation or by the RTMPT limits, is closed
					// here and gets no response body.
					if (client.isShutdownClient())
					{
						closeClient(client, requestMessage, responseMessage);
						sendResponse = false;
					}
					break;

				// close the client connection
				case 4:
					// sendResponse stays true here, so the response section below still runs after
					// the client is removed.
					closeClient(client, requestMessage, responseMessage);
					break;

				// handle any incoming data from a client
				case 2:

					client.touch();

					client.incrementTotalInBytes(contentLen);
					
					// Size of one handshake block; the first client message needs one type byte
					// plus this block, which is 1537 bytes.
					int handshakeSize = 1536;
					
					// Handle Handshake for RTMP connections
					int handshakeState = client.getHandshake();
					// State 0 waits for the client's first message. Any short read is saved whole,
					// and the next read's body is appended to it.
					if (handshakeState == 0)
					{
						// retrieve all of the handshake data
						byte[] handshakeData = readRequestBody(client, pbuff, contentOffset, contentLen);
						
						if (logger != null)
							logger.info(FileChunk.split(20+22, "")+handshakeData.length);
						
						int handshakeDataSize = handshakeSize+1;
						
						// if we have the data, process the handshake
						if (handshakeData.length >= handshakeDataSize)
						{
							client.setHandshake(1);
							client.setLastHandshakeByte(handshakeData[handshakeDataSize-1]);
							
							// A type byte of 6 marks an encrypted session, which selects the
							// generated reply blocks below.
							boolean encrypted = handshakeData[0] == 6;
							client.setEncrypted(encrypted);
							
							OutputStream os = responseMessage.getOutputStream();
							byte[] cloneData = null;
							int randLocation = 1;
							// When byte 5 is zero, the client block is echoed back unchanged;
							// otherwise a server block is generated from the client handshake
							// location.
							if (handshakeData[5] == 0x00)
							{
								cloneData = new byte[handshakeSize];				
								System.arraycopy(handshakeData, 1, cloneData, 0, handshakeSize);
							}
							else
							{
								randLocation = RequestConnectHandshake.getClientHandshakeLocation(handshakeData, 1);
								cloneData = RequestConnectHandshake.generateServerHandshake(handshakeData, 1,randLocation,encrypted);
							}
							
							byte handshakeHeaderFlashType = RequestConnectHandshake.getServerHandshakeType(handshakeData[0]);

							// send the handshake type byte(s)
							byte[] s0s1 = new byte[4];
							
							int sendi = 0;
							int sofsi = 0;
							// Plain RTMP sends a single type byte, while the other protocols send
							// 0x01 followed by the type byte.
							if (requestMessage.getProtocol() == 1)
							{
								s0s1[0] = handshakeHeaderFlashType;
								sofsi = 1;
								os.write(s0s1, 0, sofsi);
								sendi += sofsi;
							}
							else
							{
								s0s1[0] = (byte)0x01;
								s0s1[1] = handshakeHeaderFlashType;
								sofsi = 2;
								os.write(s0s1, 0, sofsi);
								sendi += sofsi;
							}
							
							if (encrypted)
								os.write(RequestConnectHandshake.generateServerHandshake(client, handshakeData, 1, randLocation, encrypted));
							else
								os.write(RequestConnectHandshake.clientHandshakeRTMPFMS3);

							// send the server handshake data
							os.write(cloneData);

							client.incrementTotalOutBytes(RequestConnectHandshake.clientHandshakeRTMPFMS3.length+cloneData.length+sendi);
            
							// check for leftover data beyond handshake
							if (handshakeData.length > handshakeDataSize)
								client.setLeftOverData(handshakeData, handshakeDataSize, handshakeData.length-handshakeDataSize);
							// The reply to a handshake request carries only handshake bytes, so
							// the pending-output section is skipped.
							return;
						}
						else
						{
							// re-capture left over data for next read
							client.setLeftOverData(handshakeData, 0, handshakeData.length);
							// Not enough bytes yet, so all of them are kept and the method waits
							// for the next post.
							return;
						}
					}

					boolean packetBegin = false;
					byte[] handshakeData = null;
					// State 1 expects the client's 1536-byte reply block followed by at least one
					// byte of chunk data.
					if (handshakeState == 1)
					{
						// retrieve all of the handshake data
						byte[] responseData = readRequestBody(client, pbuff, contentOffset, contentLen);

						if (logger != null)
							logger.debug(Base64.insert("", 374/99)+responseData.length);

						int timeoffset = handshakeSize;
						// At most 1536 bytes means there is no chunk data yet, so everything is
						// buffered again.
						if (responseData.length <= timeoffset)
						{
							// re-capture left over data for next read
							client.setLeftOverData(responseData, 0, responseData.length);
							return;
						}

						// retrieve timestamp for next response
						long longts = (~0L&BufferUtils.byteArrayToInt(responseData, 0));
						// The timebase is taken from the first four bytes of the client's reply
						// block.
						client.setTimebase(longts);

						// remove read data
						byte[] clonebuffer = responseData;
						// For example, 1600 bytes leaves 64 bytes of chunk data, which go straight
						// into state 2 within this same request.
						handshakeData = new byte[clonebuffer.length-(timeoffset)];
						System.arraycopy(clonebuffer, timeoffset, handshakeData, 0, handshakeData.length);
						clonebuffer = null;

						handshakeState = 2;
						client.setHandshake(handshakeState);
					}
					
					// State 2 waits for the first complete chunk message before running connect
					// processing.
					if (handshakeState == 2)
					{
						// Size of a full type-0 chunk header; at least 13 bytes are needed before
						// the length field is read.
						int minsize = 12;
						
						byte[] clonebuffer = null;

						if (handshakeData == null)
						{
							// retrieve all of the handshake data
							handshakeData = readRequestBody(client, pbuff, contentOffset, contentLen);
						}
						
						if (logger != null)
							logger.debug(Base64.insert("", 597/101)+handshakeData.length);
						
						// check if we have enough chunk data
						if (requestMessage.getProtocol() == 3)
							packetBegin = true;
						else if (handshakeData.length > minsize)
						{
							// Reads the 3-byte big-endian message length found at offset 4 of the
							// chunk header.
							int datalen = BufferUtils.byteArrayToInt(handshakeData, 4, 3, false);
							// account for the chunk separator bytes
							int chunkCount = datalen/client.getReceiveChunkSize();
							if (datalen%client.getReceiveChunkSize() == 0)
								chunkCount--;
							minsize += datalen+chunkCount;
							// check again that we have enough chunk data
							if (handshakeData.length < minsize)
							{
								client.setLeftOverData(handshakeData, 0, handshakeData.length);
								packetBegin = false;
							}
							else
								packetBegin = true;
						}
						else
							client.setLeftOverData(handshakeData, 0, handshakeData.length);

						// An incomplete message is left buffered, and processing resumes on a
						// later post.
						if (!packetBegin)
							return;

						clonebuffer = handshakeData;

						contentLen = clonebuffer.length;
						// The whole buffer is parsed into requestFunctions, which are then
						// executed; the handshake is marked complete (state 3) before that.
						pbuff = ByteBuffer.wrap(clonebuffer);
						handshakeState = 3;
						client.setHandshake(handshakeState);

						String ipAddress = requestMessage.getSessionInfo().getIpAddress();
						if (ipAddress != null)
							client.setIp(ipAddress);
						
						
						ArrayList requestFunctions = new ArrayList();
						RequestProcessData.processNextRequest(vhost,client, pbuff, 0, contentLen, requestFunctions);
						
						client.touch();
						
						RequestProcessFunctions.processFunctions(vhost, client, requestFunctions);
						
						client.touch();
					}

					// This is reached only in state 3: ordinary traffic is decrypted in place when
					// RTMPE is active and then passed to the client worker.
					if (!packetBegin)
					{
						// RTMPE or plain
						IRTMPEncrypt rtmpeIn = client.getRTMPEncryptHandlerIn();
						if (rtmpeIn != null) {
							rtmpeIn.encrypt(pbuff.array(), contentOffset, contentLen);
						}
						ClientWorker.processNextReq(vhost,client, pbuff, contentOffset, contentLen);
					}

					client.touch();

					break;
				}

				// if there is a pending data response, send it to the client
				if (sendResponse)
				{
					// Attaches the client's write listener to this response before any output is
					// written.
					responseMessage.addResponseListener(client.getWriteListener());
					
					client.touch();
					// canSendData gates the collection of play, shared-object and direct messages;
					// doneSendData further down is called only when it returned true.
					boolean isSendingData = client.canSendData();
					
					if (isSendingData)
					{
						client.getPlayResponse();
						client.getSharedObjectUpdates();
						client.getStreamSendDirectMessages();
					}
					
					client.touch();
					
					ResponseFunctions respfcns = client.getRespFunctions();
					ResponseStreams respstrms = client.getRespStreams();
					IFasterByteArrayOutputStream respbuffer = (IFasterByteArrayOutputStream)responseMessage.getOutputStream();

					int send = 0;
					int iRemaining = -1;
					boolean rtmpeApply = false;

					// Protocols other than plain RTMP always send something, either data or an
					// idle byte, while idle plain RTMP sends nothing.
					boolean noData = (requestMessage.getProtocol() != 1);
					
					// if we are sending data, add functions and stream data to the output stream
					if (isSendingData && (respfcns.isPending() || respstrms.isPending()))
					{
						noData = false;

						// reset index in idle packet sequence
						client.resetResponseIndex();

						// for non-RTMP protocols, prepend a one byte header
						if (requestMessage.getProtocol() != 1)
						{
							// Non-RTMP data replies start with a one-byte header of 1.
							byte[] defheader = new byte[1];
							defheader[0] = 1;
							respbuffer.write(defheader);
							send += defheader.length;
							rtmpeApply = true;
						}
						
						// chunk up and add function data
						int chunkSize = client.getSendChunkSize();
						// Function results are written in chunks of the client's send chunk size,
						// and the stream data follows them.
						iRemaining = respfcns.output(respbuffer, chunkSize);
						send += iRemaining;

						client.touch();
						
						// chunk up and add stream data
						iRemaining = respstrms.output(respbuffer, client);
						send += iRemaining;

						client.touch();
					}

					// if there is no data set an idle packet to send
					if (noData)
					{
						// The idle byte is chosen by the client's rising response index, which is
						// reset whenever data is sent or the request type changes.
						rtmpeApply = true;
						byte[] outArray = new byte[1];
						int max = EMPTY_BYTES.length;
						int index = client.incResponseIndex();
						if (index >= max)
							outArray[0] = '!';
						else
							outArray[0] = EMPTY_BYTES[index];

						client.touch();
					
						respbuffer.write(outArray);
						send += outArray.length;
					}

					if (send > 0)
						client.incrementTotalOutBytes(send);
										
					if (isSendingData)
						client.doneSendData();

					// An immediate-idle request from the client is forwarded to the response
					// except on RTMPT.
					if (client.clearImmediateIdle() && requestMessage.getProtocol() != 3)
						responseMessage.setImmediateIdle(true);

					// RTMPE
					IRTMPEncrypt rtmpeOut = client.getRTMPEncryptHandlerOut();
					// Outbound RTMPE is applied to the whole buffer; rtmpeApply tells it whether a
					// one-byte header or idle byte was written.
					if (rtmpeOut != null) {
						respbuffer.encrypt(rtmpeOut, rtmpeApply);
					}
				}

				// record the time of the last RTMP data request for connection validation
				if (requestMessage.getProtocol() == 1 && requestType == 2)
					client.setLastValidateTime(System.currentTimeMillis());
			}
		}
		catch (Exception ex) {
			// Exceptions are printed and swallowed, so the response goes out with whatever was
			// already written.
			ex.printStackTrace();
		}
		finally
		{
			long endTime = System.currentTimeMillis();
			long requestDur = endTime-startTime;
		}
	}

	/**
	 * Returns the saved leftover bytes followed by contentLen new bytes read from contentOffset,
	 * decrypting only the new part in place. The leftover is cleared first, so callers must store
	 * any unused remainder again, and pbuff is released, so they must not read it afterwards.
	 */
	private static byte[] readRequestBody(Client client, ByteBuffer pbuff, int contentOffset, int contentLen)
	{
		byte[] data = null;

		// if there are any stored off bytes, prepend them to our buffer
		byte[] clonebuffer = client.getLeftOverData();
		client.clearLeftOverData();

		IRTMPEncrypt rtmpDecrypt =  client.getRTMPEncryptHandlerIn();
		
		if (clonebuffer != null)
		{
			// the length of our holding array, plus what we just read
			data = new byte[clonebuffer.length+contentLen];

			// old data first, then new
			System.arraycopy(clonebuffer, 0, data, 0, clonebuffer.length);
			pbuff.position(contentOffset);
			pbuff.get(data, clonebuffer.length, contentLen);
			
			if (rtmpDecrypt != null) {
				rtmpDecrypt.encrypt(data, clonebuffer.length, contentLen);
			}
		}
		else
		{
			// no old data
			data = new byte[contentLen];

			pbuff.position(contentOffset);
			pbuff.get(data);

			if (rtmpDecrypt != null) {
				rtmpDecrypt.encrypt(data, 0, contentLen);
			}
		}

		pbuff.release();

		return data;
	}
	
    /**
     * Removes the client from its vhost and marks the response as closed; nothing happens when the
     * vhost lookup returns null.
     */
    private static void closeClient(Client clientWorker, RtmpRequestMessage requestMessage, RtmpResponseMessage rtmpResponse)
	{
		int clientId = clientWorker.getClientId();
		IVHost vhost = VHostSingleton.getInstance(requestMessage.getVHostName());
		if (vhost != null)
		{
			WMSLoggerFactory.getLogger(VHost.class).debug(Base64.insert("", 647/162)+requestMessage.getVHostName()+Base64.insert("", 444/97)+clientId);
			vhost.removeClient(clientId);
			rtmpResponse.setDidClose(true);
		}
	}

	private static void checkConnectionValidity(RtmpRequestMessage requestMessage, Client client)
	{
		long currentTime = System.currentTimeMillis();
		long lastValidatedTime = client.getLastValidateTime();
		long validationFrequency = client.getValidationFrequency();
		boolean earlyShutdown = false;
		
		// When the limit is positive, a write backlog on the MINA session above it forces
		// validation early, whatever the elapsed time.
		long maxBytesPending = client.getMaximumPendingWriteBytes();
		if (maxBytesPending > 0)
		{
			IoSession session = client.getIoSession();
			long pendingWriteBytes = 0;
			if (session != null)
				pendingWriteBytes = session.getScheduledWriteBytes();
			if (pendingWriteBytes > maxBytesPending)
				earlyShutdown = true;
		}
		
		// if the timestamp is equal to 0 just set the timestamp to the current time
		if (lastValidatedTime == 0)
			client.setLastValidateTime(currentTime);
		// else check the validation requirements and activate validation if necessary
		else if (!client.isFlashMediaLiveEncoder() || client.isValidateFMLEConnections())
			if (!client.isValidatingConnection())
			{
				// For example, with a frequency of 20000 ms, a last check at 100000 and now at
				// 121000, the gap of 21000 exceeds the frequency, so a ping starts. A frequency of
				// 0 or less turns this off.
				if (validationFrequency > 0 && (earlyShutdown || (currentTime - lastValidatedTime) > validationFrequency) )
				{
					// The validating flag blocks further pings until onResult resets it.
					client.setValidatingConnection(true);
					long nextTestTime = System.currentTimeMillis();
					client.setLastValidateTime(nextTestTime);
					
					// The result snapshots the session's written bytes, first write id and
					// scheduled bytes when the ping is sent, so onResult can measure progress
					// since then.
					IModulePingResult result = new IModulePingResult()
					{
						private long startTime = 0;
						private long writtenBytes = 0;
						private long firstWriteId = -1;
						private long scheduledWriteBytes = 0;
					    
						{
							this.startTime = nextTestTime;
							IoSession session = client.getIoSession();
							if (session != null)
							{
								this.writtenBytes = session.getWrittenBytes();
								this.firstWriteId = session.getFirstWriteRequestId();
								this.scheduledWriteBytes = session.getScheduledWriteBytes();
							}
							
						}
						
						public void onResult(IClient pingClient, long rtnTime, int rtnNumber, boolean bPingResult)
						{
							Client client = (Client)pingClient;
							boolean validated = bPingResult;
							long writtenBytes = 0;
							long firstWriteId = -1;
							long lastPingWriteId = client.getLastPingWriteId();
							
							int scheduledWriteBytes = 0;
							IoSession session = client.getIoSession();
							if (session != null)
							{
								writtenBytes = session.getWrittenBytes();
								scheduledWriteBytes = session.getScheduledWriteBytes();
								firstWriteId = session.getFirstWriteRequestId();
							}
							
							boolean debug = false;
							
							if (debug)
								WMSLoggerFactory.getLogger(null).info(Base64.insert("", 23*43)+client.getClientId()+FileChunk.split(957/189, "")+bPingResult+Base64.insert("", 43*23)+startTime+FileChunk.split(709/220, "")+client.getLastValidateTime()+Base64.insert("", -15-(-52))+this.scheduledWriteBytes+Base64.insert("", -14-(-46))+this.writtenBytes+FileChunk.split(47*27, "")+writtenBytes);
							
							// A failed ping is still accepted if bytes were written since the
							// snapshot or if the validation time moved on. These checks run only
							// when the first write id differs from the one seen at the previous
							// ping.
							if (!validated)
							{
								// only check further if there was no previous ping write id or it changed
								if (lastPingWriteId == -1 || lastPingWriteId != firstWriteId)
								{
									// if the ping delay is too large it may be because the connection is completely full, so check if the written bytes have changed instead
									
									// did we count the pending writes last time and did something get written this time?
									if (this.writtenBytes > 0 && writtenBytes > 0 && this.scheduledWriteBytes > 0 && this.writtenBytes != writtenBytes)
									{
										if (debug)
											WMSLoggerFactory.getLogger(VHost.class).info(FileChunk.split(15*35, "")+client.getClientId()+FileChunk.split(-57-7, "")+this.scheduledWriteBytes+Base64.insert("", 34-(-59))+this.writtenBytes+""+writtenBytes);
										validated = true;
									}
									
									// if the validation time changed since this ping was sent
									if (this.startTime != client.getLastValidateTime())
									{
										if (debug)
											WMSLoggerFactory.getLogger(VHost.class).info(FileChunk.split(124-52, "")+client.getClientId()+Base64.insert("", -30-13)+this.startTime+""+client.getLastValidateTime());
										validated = true;
									}
								}
							}
							
							// remember the last ping write id so we can check it next time
							client.setLastPingWriteId(firstWriteId);
							
							String reason = "";
							
							long maxBytesPending = client.getMaximumPendingWriteBytes();
							// A backlog above the limit fails validation even when the ping
							// succeeded.
							if (maxBytesPending > 0 && scheduledWriteBytes > maxBytesPending)
							{
								validated = false;
								reason+= Base64.insert("", 161/32)+scheduledWriteBytes+FileChunk.split(30-(-26), "")+maxBytesPending+"";
							}
							
							if (lastPingWriteId != -1 && lastPingWriteId == firstWriteId)
							{
								reason+= Base64.insert("", 2+36)+lastPingWriteId+Base64.insert("", 111-90)+firstWriteId+FileChunk.split(-21-(-38), "")+this.firstWriteId+"";								
							}
							
							// On failure the client is only flagged, and the next idle request
							// closes it; on success the flag is cleared and the validation timer
							// restarts.
							if (!validated)
							{
								WMSLoggerFactory.getLogger(VHost.class).info(FileChunk.split(245/52, "")+client.getClientId()+Base64.insert("", -7-50)+reason, FileChunk.split(88-3, ""), "", 401, client.getClientId()+"");								
								client.setShutdownClient(true);
							}
							else
							{
								client.setValidatingConnection(false);
								client.setLastValidateTime(System.currentTimeMillis());
							}
							
						}
					};					
					
					// ping the client
					client.ping(result);
				}
			}
		
		if (client.isValidatingConnection())
		{
		}
	}
}
