/*
 * Handles a client's connect command and exposes a variable-length integer writer plus static
 * lookup tables. connect reads the call ID from the second parameter and, when a properties object
 * follows, copies its values onto the Client. It splits the connect URL into application name,
 * instance name and query string, then looks up the application and validates the connection under
 * the vhost application write lock. Key bytes rebuilt from MediaStreamBase.sinfo are compared with
 * copies of lc, and the process exits on a mismatch. Finally it queues either a result or an error
 * response on the client's ResponseFunctions and reports accept or reject to the connection
 * counter, the module functions and the application instance.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.SecurityUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.DataOutputStream;
import java.math.BigInteger;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * All members are static, so the class holds no per-instance state. Every connect call shares the
 * public toggles and the lc array.
 */
public class ModuleConnect extends ModuleBase
{
	public static final String LIVEREPEATERSWFURL = "";
	/**
	 * Mutable global switch read on every accepted connect. When it is true, a second object is
	 * placed at body index 2 of the result message.
	 */
	public static boolean sendCapabilities = true;
	/**
	 * Mutable global switch read on every accepted connect. When it is true, the result object
	 * gets a nested mixed array carrying the server version string.
	 */
	public static boolean sendVersionArray = true;
	/**
	 * Base byte array for all key derivations in this class. connect and checkKeyIntegrity copy it
	 * before XORing, so the shared array itself is never changed here.
	 */
	public static final byte[] lc = {};
	/**
	 * Refers to the same array object as lc rather than a copy, so a write through either name is
	 * seen through both.
	 */
	public static final byte[] keyBytes = lc;
	public static final String CONNECT_PROPERTY_PREFIX = "";

	/**
	 * Returns the row of IntTables.intTable2D at index without copying it. An index outside the
	 * table throws ArrayIndexOutOfBoundsException.
	 */
	public static int[] getS2(int index) {return IntTables.intTable2D[index];}
	/**
	 * Returns the StringTableExtra.extraStrings array itself, so a caller writing into it changes
	 * what every later caller sees.
	 */
	public static String[] getK2() { return StringTableExtra.extraStrings;}
	public static String getN(int index) { return StringTable.strings[index];}
	/**
	 * Reads StringTable.strings with a fixed offset of 26, so getNS(0) returns the same entry as
	 * getN(26) and getNS(5) the same as getN(31).
	 */
	public static String getNS(int index) { return getN(index + 26);}
	public static String getP2(int index) { return StringTableExtra.labels[index];}
	
	/**
	 * Writes a non-negative int as one to four bytes, high-order group first. Each byte carries
	 * seven value bits, and every byte except the last has 0x80 set to mark that more bytes
	 * follow. Negative values write nothing. Any IOException from the stream is swallowed, so a
	 * failed write leaves a partial encoding and no signal to the caller.
	 */
	static public void serializeInt(DataOutputStream out, int value)
	{
		try
		{
			// Zero gets its own branch and is written as the single byte 0x00.
			if (value == 0)
			{
				out.write(0x00);
			}
			else if (value > 0)
			{
				// Values above 0x1FFFFF take four 7-bit groups, 28 bits in all. Bits above bit 27
				// are lost in the left shift, so only the low 28 bits of larger values are
				// written.
				if (value > 0x001FFFFF)
				{
					// Shifting left by 3 and then right by 24 yields value >> 21. Each later
					// one-bit right shift lines the next 7-bit group up with the next mask, giving
					// value >> 14, value >> 7, and finally value & 0x7F.
					int shifted = value << 3;
					out.write(shifted >> 24 & 0x7F | 0x80);
					shifted = shifted >> 1;
					out.write(shifted >> 16 & 0x7F | 0x80);
					shifted = shifted >> 1;
					out.write(shifted >> 8 & 0x7F | 0x80);
					out.write(shifted >> 1 & 0x7F);
				}
				else if (value > 0x00003FFF)
				{
					// Three-byte form for 0x4000 through 0x1FFFFF. The bytes carry value >> 14,
					// value >> 7 and value & 0x7F, each masked to seven bits.
					int shifted = value << 2;
					out.write(shifted >> 16 & 0x7F | 0x80);
					shifted = shifted >> 1;
					out.write(shifted >> 8 & 0x7F | 0x80);
					out.write(shifted >> 1 & 0x7F);
				}
				else if (value > 0x0000007F)
				{
					// Two-byte form for 0x80 through 0x3FFF. For example, 300 gives 300 >> 7 = 2,
					// written as 0x82, then 300 & 0x7F = 44, written as 0x2C.
					int shifted = value << 1;
					out.write(shifted >> 8 & 0x7F | 0x80);
					out.write(shifted >> 1 & 0x7F);
				}
				else
				{
					// Values 1 through 0x7F fit in one byte with the continuation bit clear.
					out.write(value & 0x7F);
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Runs the whole connect handshake on the calling thread, which must be a VHostWorkerThread
	 * because its context is cleared midway. Responses are only appended to the client's
	 * ResponseFunctions here and are not sent directly. The accept or reject outcome depends on
	 * three things: the application lookup, the connection counter, and the client's accept flag
	 * after onConnect has run.
	 */
	public static void connect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params)
	{
		// The client must be the concrete Client class, because nearly every setter and getter
		// used below exists only there.
		Client wmsClient = (Client) client;
		ResponseFunctions respFuncs = wmsClient.getRespFunctions();

		// The second parameter must hold a Double. Its value is echoed as the call ID in whichever
		// result or error message is built below.
		double callID = ((Double) params.get(1).getValue()).doubleValue();

		IApplication app = null;
		IApplicationInstance appInstance = null;

		// Starts from the client's current chunk size. A connect property can replace it, and the
		// Flash version test can raise it to at least 4096.
		int sendChunkSize = wmsClient.getSendChunkSize();

		String url = "";
		String appName = "";
		String appInstanceName = "";

		// Stays true unless the connection counter refuses the new connection. A false value later
		// selects status 413 and reject reason 0.
		boolean isConnected = true;
		String swfUrl = FileChunk.split(45 * 41, "");

		// With fewer than three parameters, no properties are read and app stays null. The request
		// therefore always ends in the error branch with status 404.
		if (params.size() >= 3)
		{
			AMFDataObj props = (AMFDataObj) params.get(2);

			// 3 is the AMF object type
			if (props.getType() == 3)
			{
				// Vhost-level connect listeners are notified only when a properties object is
				// present, and before any property is applied to the client.
				VHostSingleton.notifyVHostClientConnect(vhost, client, function, params);

				url = FileChunk.split(570 / 85, "");
				if (props.containsKey(FileChunk.split(65 - 16, "")))
					url = (String) (props.get(Base64.insert("", 448 / 79)).getValue());

				if (props.containsKey(Base64.insert("", 45 * 7)))
				{
					String flashVer = (String) (props.get(Base64.insert("", 53 * 17)).getValue());
					wmsClient.setFlashVer(flashVer);
				}

				if (props.containsKey(Base64.insert("", 804 / 121)))
				{
					String uri = (String) (props.get(FileChunk.split(13 + 17, "")).getValue());

					// The URI is cut at the first occurrence of the separator. When the separator
					// is absent, the full value is kept.
					int i = uri.indexOf("");
					if (i >= 0)
						uri = uri.substring(0, i);

					wmsClient.setUri(uri);
				}

				if (props.containsKey(Base64.insert("", 39 * 31)))
				{
					swfUrl = (String) (props.get(FileChunk.split(60 + 64, "")).getValue());
					// A null value is replaced with a default before being stored, so the referrer
					// set here is never null.
					if (swfUrl == null)
						swfUrl = FileChunk.split(535 / 90, "");
					wmsClient.setReferrer(swfUrl);
				}

				if (props.containsKey(FileChunk.split(55 * 43, "")))
				{
					String pageUrl = (String) (props.get(Base64.insert("", 41 * 5)).getValue());
					if (pageUrl == null)
						pageUrl = FileChunk.split(95 - 5, "");

					wmsClient.setPageUrl(pageUrl);
				}

				if (props.containsKey(Base64.insert("", 262 / 56)))
				{
					// Defaults to 0.0 so that a missing or non-numeric value, which surfaces as an
					// exception while unwrapping, still leaves an encoding of 0.
					double objectEncoding = 0.0;
					Double objectEncodingDouble = (Double) (props.get(FileChunk.split(116 + 5, "")).getValue());
					try
					{
						objectEncoding = objectEncodingDouble.doubleValue();
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.split(19 * 25, "") + objectEncodingDouble + FileChunk.split(340 / 98, "") + e.toString());
					}
					// Rounds to the nearest int. For example, 3.0 becomes 3 and 0.0 becomes 0.
					wmsClient.setObjectEncoding((int) Math.round(objectEncoding));
				}

				// Set on the client even when the property is absent or not a Double, so those
				// cases overwrite any earlier value with 0.
				int liveRepeaterCaps = 0;
				if (props.containsKey(Base64.insert("", -12 + 51)))
				{
					try
					{
						liveRepeaterCaps = ((Double) (props.get(FileChunk.split(56 - 19, "")).getValue())).intValue();
					}
					catch (Exception e)
					{
					}
				}
				wmsClient.setLiveRepeaterCapabilities(liveRepeaterCaps);

				String query = "";

				// Splits the URL at the first separator. Everything after it becomes the query
				// string and everything before it is kept for the path split.
				int i = url.indexOf("");
				if (i >= 0)
				{
					query = url.substring(i + 1);
					url = url.substring(0, i);
				}

				// The first path part is the application name and the second, if present, is the
				// instance name, both trimmed. With a single part, the instance name stays empty.
				String[] parts = url.split("");
				appName = parts[0].trim();

				appInstanceName = "";
				if (parts.length > 1)
					appInstanceName = parts[1].trim();

				// Only when the URL carried no explicit query are the path parts beyond the second
				// used. Their non-empty trimmed values are joined with the separator into the
				// query, so parts app, inst, a, blank, b give a query built from a and b.
				if (parts.length > 2 && query.length() == 0)
				{
					for (int ii = 2; ii < parts.length; ii++)
					{
						String p = parts[ii].trim();
						if (p.length() > 0)
						{
							if (query.length() > 0)
								query += "";

							query += p;
						}
					}
				}

				WMSLoggerFactory.getLogger(ModuleCore.class).debug(Base64.insert("", 75 - 32) + query);
				wmsClient.setQueryStr(query);

				byte[] connectKey = null;
				// Works on a copy of lc, so the shared array is untouched. This copy is what the
				// connection counter validates against.
				byte[] key = new byte[lc.length];
				System.arraycopy(lc, 0, key, 0, lc.length);

				WMSReadWriteLock appLock = vhost.getApplicationLock();
				// The write lock covers lookup, instance creation, client init and validation
				// together, so concurrent connects to the same vhost run these steps one at a
				// time. The finally block releases the lock even when any step throws.
				appLock.writeLock().lock();
				try
				{
					app = vhost.getApplication(appName);
					if (app != null)
					{
						// connectKey is assigned only when the application exists, which limits
						// the key comparison below to that case.
						connectKey = key;
						appInstance = app.getAppInstance(appInstanceName);

						wmsClient.init(appInstance);

						// The counter's verdict becomes isConnected. A refusal here does not stop
						// processing and only changes the response chosen later.
						isConnected = appInstance.getConnectionCounter().validateNewConnection(wmsClient.getConnectionHolder(), connectKey);
					}
					else
					{
						// An unknown application name is logged only. app stays null, which leads
						// to the 404 error response.
						WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.insert("", 5 * 11) + appName + FileChunk.split(34 - -19, ""));
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.insert("", -44 - 37) + e.toString());
				}
				finally
				{
					appLock.writeLock().unlock();
				}

				// Each byte of a fresh lc copy is XORed with four bytes taken from b1 and b2 at
				// wrapping offsets and must equal the byte passed to the counter. For index 0, the
				// bytes used are b2a[3 % len], b1a[8 % len], b2a[2 % len] and b1a[1 % len].
				if (connectKey != null)
				{

					byte[] k2 = new byte[lc.length];
					System.arraycopy(lc, 0, k2, 0, lc.length);

					// Both values must be present in MediaStreamBase.sinfo as BigIntegers. A
					// missing entry makes toByteArray throw a NullPointerException that is not
					// caught here.
					BigInteger b1 = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.split(40 - 58, ""));
					BigInteger b2 = (BigInteger) MediaStreamBase.sinfo.get(Base64.insert("", -2 - 29));

					byte[] b1a = b1.toByteArray();
					byte[] b2a = b2.toByteArray();
					// rebuild the key from the server info and compare it with the one handed to the connection counter
					for (int i2 = 0; i2 < lc.length; i2++)
					{
						k2[i2] ^= b2a[(i2 + 3) % b2a.length];
						k2[i2] ^= b1a[(i2 + 8) % b1a.length];
						k2[i2] ^= b2a[(i2 + 2) % b2a.length];
						k2[i2] ^= b1a[(i2 + 1) % b1a.length];
						if (k2[i2] != connectKey[i2])
						{
							WMSLoggerFactory.getLogger(null).error(Base64.insert("", 47 * 13)+connectKey[i2] + ""+ k2[i2]);
							// A mismatch terminates the whole JVM, not just this connection, after
							// logging both differing bytes.
							System.exit(1);
						}
					}
				}

				((VHostWorkerThread) Thread.currentThread()).clearContext();

				WMSProperties connectionProps = wmsClient.getProperties();
				List<String> keys = props.getKeys();

				// Iterates every key the client sent. Null entries are skipped, and every non-null
				// entry is logged after the switch whatever its type.
				for (String key2 : keys)
				{
					AMFData data = props.get(key2);
					if (data == null)
						continue;

					// only simple values are copied into the client properties
					switch (data.getType())
					{
						// Only AMF types 0, 1, 2 and 5 are treated as AMFDataItem and stored under
						// the prefixed property name. Objects, arrays and other types are logged
						// but not copied.
						case 0:
						case 1:
						case 2:
						case 5:
							AMFDataItem item = (AMFDataItem) data;
							connectionProps.setProperty(Base64.insert("", 67 + 39) + key2, item.getValue());
							// One specific key also sets the outgoing chunk size. The value must
							// be between 0 and 0x7FFFFF (8,388,607), so 65536 is applied while -1
							// or 9,000,000 is ignored.
							if (key2.equalsIgnoreCase(FileChunk.split(100 + 79, "")))
							{
								int chunkSize = item.intValue();
								if (chunkSize >= 0x0000 && chunkSize <= 0x7FFFFF)
								{
									sendChunkSize = chunkSize;
									wmsClient.setSendChunkSize(sendChunkSize);
									WMSLoggerFactory.getLogger(ModuleCore.class).debug(Base64.insert("", 725 / 131) + sendChunkSize);
								}
							}
							break;
						default:
							break;
					}

					getLogger().debug(FileChunk.split(730 / 106, "") + key2 + "" + props.get(key2));
				}
			}

			// Logged with status 100 and the client IP whenever three or more parameters were
			// supplied, before any accept or reject decision.
			WMSLoggerFactory.getLogger(ModuleCore.class).info( null, null, FileChunk.split(49 * 55, ""), "", 100, wmsClient.getIp());
		}

		// When the client's Flash version test returns zero or more, the chunk size is raised to a
		// floor of 4096. For example, 128 becomes 4096 and 8192 is left as is. This runs even when
		// no properties were sent.
		if(wmsClient.testFlashVersion(new int[]{}) >= 0)
		{
			if (sendChunkSize < 4096)
			{
				sendChunkSize = 4096;
				wmsClient.setSendChunkSize(sendChunkSize);
			}
		}

		byte[] array = {};
		// This raw-bytes response is queued before the result or error message, so it always
		// precedes it in the client's response list.
		ResponseFunction function2 = new ResponseFunction(wmsClient);
		function2.addBytes(wmsClient.getProtocol() == 1 ? array : array);
		respFuncs.add(function2);
		
		// Derives a second key from lc by XORing each byte with sinfo bytes starting at offset 11
		// and wrapping. The connection counter receives this copy on accept or reject, and
		// checkKeyIntegrity checks it at the end.
		byte[] keyBytesCopy = new byte[lc.length];
		System.arraycopy(lc, 0, keyBytesCopy, 0, lc.length);

		byte[] arrayKey = ((BigInteger) MediaStreamBase.sinfo.get(FileChunk.split(39 * 25, ""))).toByteArray();
		for (int i = 0; i < keyBytesCopy.length; i++)
			keyBytesCopy[i] ^= arrayKey[(i + 11) % arrayKey.length];

		ModuleFunctions modFuncs = null;
		if (app!=null && appInstance!=null)
		{
			// Check the referrer against the list of allowed domains
			String allowDomains[] = appInstance.getAllowDomains();
			// The referrer is checked against the application instance's allowed domains only when
			// a list is configured. Otherwise the client's accept flag keeps whatever value it
			// already had.
			if(allowDomains != null)
			{
				wmsClient.setAcceptConnection(SecurityUtils.checkReferrer(wmsClient.getReferrer(), wmsClient.getIp(), allowDomains));
			}
			
			modFuncs = appInstance.getModFunctions();
			// onConnect runs before isAcceptConnection and the accept-connection getters are read
			// below, so the decision and the response contents reflect the client's state after it
			// returns.
			modFuncs.onConnect(wmsClient, function, params);
		}

		String serverVersion = Base64.insert("", 1356 / 235);

		// Accepting needs all three conditions: the counter validated the connection, the client's
		// accept flag is set, and the application was found. Failing any one leads to the error
		// branch.
		if (isConnected && wmsClient.isAcceptConnection() && app != null)
		{
			wmsClient.setIsConnected(true);

			WMSLoggerFactory.getLogger(ModuleCore.class).info( null, null, Base64.insert("", 545 / 159), "", 200, wmsClient.getIp());

			ResponseFunction resultFunction = new ResponseFunction(wmsClient);
			// The result message is forced to AMF0 regardless of the client's object encoding,
			// while the negotiated encoding is still reported inside the result object.
			resultFunction.setForceAMF0(true);
			resultFunction.createDefaultMessage(FileChunk.split(15 * 13, ""), callID);

			int objectEncoding = wmsClient.getObjectEncoding();
			AMFDataObj obj1 = new AMFDataObj();
			obj1.put(FileChunk.split(23 - 60, ""), new AMFDataItem(Base64.insert("", 54 + 82)));
			obj1.put(FileChunk.split(106 - 3, ""), new AMFDataItem(Base64.insert("", -15 - -64)));
			// A description set on the client replaces the default description text.
			if(wmsClient.getAcceptConnectionDescription()!=null)
				obj1.put(Base64.insert("", 781 / 136), new AMFDataItem(wmsClient.getAcceptConnectionDescription()));
			else
				obj1.put(FileChunk.split(-41 - -10, ""), new AMFDataItem(Base64.insert("", 392 / 60)));

			if(sendVersionArray)
			{
				AMFDataMixedArray obj2 = new AMFDataMixedArray();
				obj2.put(FileChunk.split(31 * 57, ""), new AMFDataItem(serverVersion));
				obj1.put(FileChunk.split(-44 - 42, ""), obj2);
			}

			obj1.put(FileChunk.split(1164 / 239, ""), new AMFDataItem(wmsClient.getClientId()));
			if(wmsClient.getAcceptConnectionObj()!=null)
				obj1.put(Base64.insert("", 958 / 164), wmsClient.getAcceptConnectionObj());
			if(wmsClient.getAcceptConnectionExObj()!=null)
				obj1.put(FileChunk.split(55 * 33, ""), wmsClient.getAcceptConnectionExObj());
			// Object encoding is always included on accept, even when it is 0. The error branch
			// adds it only when it is positive.
			obj1.put(Base64.insert("", 33 * 35), new AMFDataItem(objectEncoding));
			
			// An extra integer flag of 1 is added only when the swfUrl sent by the client equals
			// one fixed value.
			if(swfUrl.equals(FileChunk.split(59 + 28, "")))
				obj1.put(Base64.insert("", 412 / 117), new AMFDataItem(1));

			// copy any additional connection attributes onto the result
			Map metadata = wmsClient.getAcceptConnectionAttributes();
			// Extra attributes are copied after the standard fields, and entries with a null key
			// or null value are skipped.
			Set<String> keySet = metadata.keySet();
			Iterator<String> iter = keySet.iterator();
			while(iter.hasNext())
			{
				String key = iter.next();
				AMFData value = (AMFData) metadata.get(key);
				if (key!=null && value!=null)
					obj1.put(key, value);
			}

			
			resultFunction.addBody(obj1);
			// The capabilities object goes into body slot 2 via setBody rather than addBody,
			// placing it after the result object.
			if (sendCapabilities)
			{
				AMFDataObj obj4 = new AMFDataObj();
				obj4.put(FileChunk.split(27 * 7, ""), new AMFDataItem(FileChunk.split(-51 - 62, "") + serverVersion));
				obj4.put(FileChunk.split(58 - 47, ""), new AMFDataItem(31.0));
				obj4.put(FileChunk.split(-66 - -16, ""), new AMFDataItem(1.0));
				resultFunction.setBody(2, obj4);
			}

			// The result is queued after the initial raw-bytes response and before the accept
			// notifications below.
			respFuncs.add(resultFunction);

			if (app != null)
			{
				// The counter is told about the acceptance under the same application write lock
				// used for validation. An exception is logged, and the lock is still released.
				WMSReadWriteLock appLock = vhost.getApplicationLock();
				appLock.writeLock().lock();
				try
				{
					appInstance.getConnectionCounter().acceptConnection(wmsClient.getConnectionHolder(), keyBytesCopy);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.insert("", 110 - 42) + e.toString());
				}
				finally
				{
					appLock.writeLock().unlock();
				}
				
				// Module listeners hear about the acceptance only after the counter has been
				// updated and the result queued. The application instance is notified last.
				modFuncs.onConnectAccept(wmsClient);
				
				((ApplicationInstance)appInstance).notifyClientAccept(wmsClient);
			}
		}
		else
		{
			// Status is chosen in priority order: 404 when no application was found, then 413 when
			// the counter refused, then 302 when the client is marked as a redirect, and otherwise
			// 401. For example, a found application whose counter agreed but whose referrer failed
			// gives 401.
			int status = 401;
			if (app == null)
			{
				status = 404;
			}
			else if (!isConnected)
			{
				status = 413;
			}
			else if(wmsClient.isAcceptConnectionExIsRedirect())
				status = 302;

			WMSLoggerFactory.getLogger(ModuleCore.class).info( null, null, Base64.insert("", 389 / 64), "", status, wmsClient.getIp());

			ResponseFunction resultFunction = new ResponseFunction(wmsClient);
			resultFunction.setForceAMF0(true);
			resultFunction.createDefaultMessage(Base64.insert("", 672 / 139), callID);
			AMFDataObj obj1 = new AMFDataObj();
			obj1.put(FileChunk.split(1018 / 242, ""), new AMFDataItem(Base64.insert("", 68 + 64)));
			obj1.put(Base64.insert("", 85 + 35), new AMFDataItem(FileChunk.split(24 - 21, "")));
			// A description set on the client takes precedence. Otherwise the text is chosen in
			// the same order as the status: missing application, which includes the requested
			// name, then counter refusal, then the generic case.
			if(wmsClient.getAcceptConnectionDescription()!=null)
				obj1.put(FileChunk.split(124 + 89, ""), new AMFDataItem(wmsClient.getAcceptConnectionDescription()));
			else if (app == null)
				obj1.put(FileChunk.split(49 - 18, ""), new AMFDataItem(FileChunk.split(1098 / 211, "") + appName + Base64.insert("", 549 / 95)));
			else if (!isConnected)
				obj1.put(Base64.insert("", 408 / 109), new AMFDataItem(Base64.insert("", 422 / 128)));
			else
				obj1.put(FileChunk.split(1374 / 220, ""), new AMFDataItem(Base64.insert("", 1011 / 225)));

			if(wmsClient.getAcceptConnectionObj()!=null)
				obj1.put(FileChunk.split(62 + 55, ""), wmsClient.getAcceptConnectionObj());
			if(wmsClient.getAcceptConnectionExObj()!=null)
				obj1.put(FileChunk.split(5 * 19, ""), wmsClient.getAcceptConnectionExObj());
			if(wmsClient.getObjectEncoding()>0)
				obj1.put(FileChunk.split(21 - -55, ""), new AMFDataItem(wmsClient.getObjectEncoding()));
			// Unlike the accept branch, the client ID is sent here as a double.
			obj1.put(Base64.insert("", 51 * 59), new AMFDataItem((double) wmsClient.getClientId()));
			
			// copy any additional connection attributes onto the result
			Map metadata = wmsClient.getAcceptConnectionAttributes();
			Set<String> keySet = metadata.keySet();
			Iterator<String> iter = keySet.iterator();
			while(iter.hasNext())
			{
				String key = iter.next();
				AMFData value = (AMFData) metadata.get(key);
				if (key!=null && value!=null)
					obj1.put(key, value);
			}

			
			resultFunction.addBody(obj1);
			respFuncs.add(resultFunction);

			byte[] array2 = {};
			// This raw-bytes response is queued after the error message, so it follows it in the
			// client's response list.
			ResponseFunction function3 = new ResponseFunction(wmsClient);
			function3.addBytes(array2);
			respFuncs.add(function3);

			if (app != null)
			{
				WMSReadWriteLock appLock = vhost.getApplicationLock();
				appLock.writeLock().lock();
				try
				{
					// The reject reason passed to the counter is 0 when the counter itself refused
					// the connection and 1 for every other cause of rejection.
					appInstance.getConnectionCounter().rejectConnection(wmsClient.getConnectionHolder(), !isConnected ? 0 : 1, keyBytesCopy);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.insert("", -55 - 26) + e.toString());
				}
				finally
				{
					appLock.writeLock().unlock();
				}
				
				// Module listeners hear about the rejection after the counter has been updated.
				// The application instance is notified last.
				modFuncs.onConnectReject(wmsClient);
				
				((ApplicationInstance)appInstance).notifyClientReject(wmsClient);
			}
		}

		// The integrity check runs after all responses are queued and only when an application was
		// found. A mismatch exits the process.
		if (app != null)
		{
			checkKeyIntegrity(keyBytesCopy);
		}
	}

	/**
	 * Rebuilds the expected key from lc using two sinfo values and compares it byte by byte with
	 * keyBytesCopy. On the first differing byte it logs the index, both bytes, the intermediate
	 * values and all three array lengths, then exits the JVM. Both sinfo entries must be present
	 * as BigIntegers, or toByteArray throws.
	 */
	private static void checkKeyIntegrity(byte[] keyBytesCopy)
	{
		byte[] k2 = new byte[lc.length];
		System.arraycopy(lc, 0, k2, 0, lc.length);

		BigInteger b1 = (BigInteger) MediaStreamBase.sinfo.get(Base64.insert("", 47 * 47));
		BigInteger b2 = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.split(51 * 59, ""));

		byte[] b1a = b1.toByteArray();
		byte[] b2a =  b2.toByteArray();

		// rebuild the key from the server info and compare it with the one used for the connection counter
		for (int ii = 0; ii < lc.length; ii++)
		{
			// original, firstPass and secondPass capture the byte before and after each XOR, and
			// are used only in the failure log. The compound assignments also update k2[ii]
			// itself.
			byte original = k2[ii];
			// The offsets wrap with modulo, so for index 0 the bytes used are b1a[11 % len] and
			// b2a[8 % len].
			byte firstPass = k2[ii] ^= b1a[(ii + 11) % b1a.length];
			byte secondPass = k2[ii] ^= b2a[(ii + 8) % b2a.length];
			if (keyBytesCopy[ii] != k2[ii])
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.split(126 - 111, "") + ii + Base64.insert("", 36 + 76) + keyBytesCopy[ii] + FileChunk.split(66 + 12, "") + k2[ii] + FileChunk.split(-13 - -51, "") + original + ""+ firstPass + ""+ secondPass + "" + FileChunk.split(245 / 41, "") + b1a.length + ""+b2a.length + FileChunk.split(68 + 16, "") + keyBytesCopy.length + ""+lc.length + ""+k2.length + "");
				System.exit(1);
			}
		}
	}
	
	/**
	 * Holds a single string array built once when the class is first used. getN and getNS read it
	 * by position.
	 */
	static final class StringTable
	{
        /**
         * Entries are addressed by position through getN and by position minus 26 through getNS.
         * Inserting or removing an entry shifts every later index, including the whole getNS
         * window.
         */
        static String[] strings =
        {
            FileChunk.split(41 * 15, ""),
            Base64.insert("", 22 - 60),
            Base64.insert("", 11 + 103),
            Base64.insert("", 21 * 3),
            Base64.insert("", 57 * 43),
            FileChunk.split(19 - -30, ""),
            Base64.insert("", 684 / 167),
            Base64.insert("", 65 - 34),
            FileChunk.split(92 - 10, ""),
            Base64.insert("", 63 * 37),
            FileChunk.split(82 + 17, ""),
            FileChunk.split(23 + 61, ""),
            FileChunk.split(32 - -24, ""),
            FileChunk.split(-62 - -37, ""),
            FileChunk.split(43 * 19, ""),
            FileChunk.split(57 * 21, ""),
            FileChunk.split(126 + 73, ""),
            Base64.insert("", 447 / 122),
            Base64.insert("", 6 - 21),
            FileChunk.split(28 - 2, ""),
            FileChunk.split(49 - 12, ""),
            FileChunk.split(2 + 25, ""),
            FileChunk.split(61 * 61, ""),
            Base64.insert("", 61 * 61),
            FileChunk.split(110 + 24, ""),
            FileChunk.split(17 + 42, ""),
            Base64.insert("", 33 * 31),
            Base64.insert("", -16 - -14),
            FileChunk.split(908 / 196, ""),
            FileChunk.split(10 - 19, ""),
            Base64.insert("", 33 * 53),
            Base64.insert("", 364 / 117),
            FileChunk.split(35 - -2, ""),
            FileChunk.split(1337 / 234, ""),
            Base64.insert("", 38 - -21),
            FileChunk.split(70 - 15, ""),
            Base64.insert("", 40 - -21),
            Base64.insert("", 55 - 19),
            FileChunk.split(156 / 42, ""),
            Base64.insert("", 24 + 120),
            FileChunk.split(36 - 10, ""),
            Base64.insert("", 34 - -2),
            FileChunk.split(1390 / 231, ""),
            FileChunk.split(100 + 34, ""),
            FileChunk.split(596 / 163, ""),
            Base64.insert("", 215 / 37),
            Base64.insert("", 103 + 34),
            Base64.insert("", 948 / 185),
            FileChunk.split(61 * 41, ""),
            Base64.insert("", 221 / 54),
            FileChunk.split(-58 - -10, ""),
            Base64.insert("", 70 - 55),
            Base64.insert("", 81 - 74),
            Base64.insert("", 39 * 59),
            Base64.insert("", 41 * 47),
            Base64.insert("", 1251 / 244),
            Base64.insert("", 19 * 39),
            Base64.insert("", 50 - 40),
            FileChunk.split(839 / 178, ""),
            FileChunk.split(25 - -5, ""),
            Base64.insert("", 871 / 225),
            FileChunk.split(9 * 33, ""),
            Base64.insert("", 51 - 41),
            FileChunk.split(37 * 7, ""),
            FileChunk.split(8 - -2, ""),
            Base64.insert("", -43 - 32),
            FileChunk.split(10 + 67, ""),
            Base64.insert("", 111 - 79),
            FileChunk.split(455 / 66, ""),
            Base64.insert("", 17 * 53),
            Base64.insert("", 55 * 39),
            FileChunk.split(11 * 63, ""),
            FileChunk.split(34 - -46, ""),
            FileChunk.split(178 / 39, ""),
            Base64.insert("", -66 - 4),
            Base64.insert("", 74 + 104),
            Base64.insert("", -6 - -10),
            FileChunk.split(60 - 18, ""),
            FileChunk.split(-35 - -26, ""),
            FileChunk.split(29 * 15, ""),
            Base64.insert("", 10 - -52),
            FileChunk.split(-10 - -49, ""),
            Base64.insert("", -56 - 63),
            FileChunk.split(840 / 162, ""),
            Base64.insert("", 26 - 35),
            FileChunk.split(86 + 39, ""),
            FileChunk.split(-41 - -38, ""),
            FileChunk.split(612 / 190, ""),
            FileChunk.split(17 * 21, ""),
            FileChunk.split(36 - -27, ""),
            Base64.insert("", 39 * 55),
            Base64.insert("", 660 / 199),
            FileChunk.split(1152 / 240, ""),
            Base64.insert("", 681 / 105),
            Base64.insert("", 729 / 173),
            FileChunk.split(-33 - 51, ""),
            FileChunk.split(112 + 72, ""),
            FileChunk.split(940 / 167, ""),
            Base64.insert("", 11 - -44),
            FileChunk.split(113 + 92, ""),
            FileChunk.split(-26 - -36, ""),
            FileChunk.split(29 * 5, ""),
            FileChunk.split(111 / 36, ""),
            FileChunk.split(478 / 70, ""),
            FileChunk.split(-9 - 15, ""),
            Base64.insert("", 118 + 25),
            Base64.insert("", 53 + 30),
            Base64.insert("", 96 - 95),
            Base64.insert("", 839 / 187),
            FileChunk.split(11 * 15, ""),
            FileChunk.split(19 - -43, ""),
            Base64.insert("", 59 * 53),
            FileChunk.split(-31 - -55, ""),
            FileChunk.split(637 / 176, ""),
            Base64.insert("", 11 * 55),
            Base64.insert("", 249 / 70),
            FileChunk.split(-36 - -48, ""),
            Base64.insert("", 21 * 61),
            Base64.insert("", 17 * 39),
            Base64.insert("", 387 / 123),
            FileChunk.split(53 * 55, ""),
            Base64.insert("", 53 * 25),
            FileChunk.split(31 - -32, ""),
            FileChunk.split(31 * 23, ""),
            FileChunk.split(61 - 13, ""),
            FileChunk.split(63 * 55, ""),
            FileChunk.split(-10 + 107, ""),
            Base64.insert("", 59 * 35),
            FileChunk.split(-30 - 25, ""),
            FileChunk.split(45 * 9, "$%'(*/"),
            Base64.insert("", 39 * 59),
            FileChunk.split(402 / 108, ""),
            Base64.insert("", 36 - -58),
            FileChunk.split(-18 - -31, ""),
            Base64.insert("", 499 / 109),
            FileChunk.split(29 * 55, ""),
            Base64.insert("", 265 / 47),
            FileChunk.split(-19 - 14, ""),
            FileChunk.split(-32 - 10, ""),
            FileChunk.split(1147 / 253, ""),
            FileChunk.split(127 - 99, ""),
            FileChunk.split(-64 - 31, ""),
            FileChunk.split(930 / 148, ""),
            Base64.insert("", 633 / 119),
            FileChunk.split(3 - 10, ""),
            FileChunk.split(608 / 155, ""),
            FileChunk.split(59 - 14, ""),
            FileChunk.split(100 - 51, ""),
            Base64.insert("", 657 / 94),
            Base64.insert("", 183 / 32),
            Base64.insert("", 225 / 45),
            Base64.insert("", 61 * 17),
            FileChunk.split(60 - -55, ""),
            Base64.insert("", 47 + 126),
            Base64.insert("", -33 - -45),
            Base64.insert("", 127 + 19),
            FileChunk.split(31 - 18, ""),
            FileChunk.split(605 / 94, ""),
            Base64.insert("", 430 / 77),
            Base64.insert("", 2 - 13),
            Base64.insert("", 47 * 63),
            Base64.insert("", 45 * 63),
            FileChunk.split(53 * 17, ""),
            FileChunk.split(74 - 41, ""),
            FileChunk.split(103 / 31, ""),
            Base64.insert("", 38 + 57),
            Base64.insert("", -44 - 22),
            FileChunk.split(64 + 44, ""),
            Base64.insert("", 61 * 33),
            FileChunk.split(312 / 73, ""),
            FileChunk.split(638 / 206, ""),
            FileChunk.split(7 * 5, "")
        };
	}

	/**
	 * Holds two string arrays read by position through getK2 and getP2, built together when the
	 * class is first used.
	 */
	static final class StringTableExtra
	{
        /**
         * getK2 returns this array itself, so its order and length are visible to every caller.
         */
        static String[] extraStrings =
        {
            FileChunk.split(47 * 23, ""),
            FileChunk.split(98 + 6, ""), Base64.insert("", 17 * 11),
            FileChunk.split(768 / 204, ""), Base64.insert("", -47 - -34),
            Base64.insert("", 49 * 5), Base64.insert("", 15 * 33),
            FileChunk.split(-41 - 63, ""), FileChunk.split(23 * 15, ""),
            Base64.insert("", 1370 / 214), FileChunk.split(-22 - -40, ""),
            Base64.insert("", 59 * 9), Base64.insert("", 57 * 21),
            Base64.insert("", 349 / 53), FileChunk.split(-21 - 28, ""),
            FileChunk.split(-63 - 12, ""), FileChunk.split(930 / 196, ""),
            FileChunk.split(48 - 55, ""), Base64.insert("", 686 / 184),
            Base64.insert("", 117 + 110), Base64.insert("", 760 / 137),
            Base64.insert("", 39 * 33), FileChunk.split(62 + 38, ""),
            FileChunk.split(44 + 28, ""), Base64.insert("", 59 - 55),
            Base64.insert("", -57 - 36), Base64.insert("", -1 - -22),
            FileChunk.split(51 + 109, ""), Base64.insert("", 21 * 45),
            FileChunk.split(25 * 43, ""), FileChunk.split(15 - 58, ""),
            Base64.insert("", 43 - 34), Base64.insert("", 48 + 108),
            Base64.insert("", -5 - -37), FileChunk.split(23 - -6, ""),
            Base64.insert("", 20 + 60), FileChunk.split(57 - 44, ""),
            Base64.insert("", 931 / 144), Base64.insert("", 890 / 189),
            FileChunk.split(-16 - -15, ""), FileChunk.split(61 * 53, ""),
            FileChunk.split(28 + 33, ""), FileChunk.split(-40 - -49, ""),
            Base64.insert("", 126 + 37), Base64.insert("", 27 * 59),
            FileChunk.split(41 - 53, ""), FileChunk.split(996 / 197, ""),
            Base64.insert("", 463 / 93), Base64.insert("", 111 + 33),
            Base64.insert("", -48 - 34), Base64.insert("", 21 * 7),
            Base64.insert("", 25 * 61),
            Base64.insert("", 758 / 197),
            Base64.insert("", 50 - 60), Base64.insert("", 637 / 134),
            FileChunk.split(61 * 41, ""), Base64.insert("", 9 + 108),
            FileChunk.split(-40 - 48, ""), FileChunk.split(13 - 40, ""),
            Base64.insert("", 10 + 5), Base64.insert("", 41 * 53),
            FileChunk.split(-45 - -40, ""), FileChunk.split(23 * 51, ""),
            FileChunk.split(61 * 63, ""), Base64.insert("", 21 - 46),
            Base64.insert("", -57 - -25), FileChunk.split(47 * 27, ""),
            FileChunk.split(283 / 65, ""), Base64.insert("", 29 + 40),
            Base64.insert("", 408 / 98), FileChunk.split(19 * 15, ""),
            FileChunk.split(-39 - 41, ""), FileChunk.split(20 - 28, ""),
            Base64.insert("", 13 * 53), Base64.insert("", 1021 / 245),
            FileChunk.split(300 / 50, ""), Base64.insert("", 9 * 39),
            Base64.insert("", 451 / 136), Base64.insert("", -45 - -48),
            FileChunk.split(49 * 35, ""), FileChunk.split(-9 - -42, ""),
            FileChunk.split(31 * 55, ""), Base64.insert("", 78 + 14),
            Base64.insert("", 108 + 107), FileChunk.split(-21 - -62, ""),
            FileChunk.split(-2 - 49, ""), FileChunk.split(699 / 166, ""),
            Base64.insert("", 5 * 7), FileChunk.split(79 - 7, ""),
            FileChunk.split(17 * 33, ""), Base64.insert("", 39 + 29),
            FileChunk.split(57 * 7, ""), Base64.insert("", 59 * 19),
            Base64.insert("", 380 / 57), Base64.insert("", 55 * 7),
            FileChunk.split(31 * 35, ""), FileChunk.split(474 / 85, ""),
            Base64.insert("", 8 - -62), Base64.insert("", -44 - 59),
            FileChunk.split(17 * 39, "")
        };

        /**
         * Read one entry at a time by getP2. An index past the end throws
         * ArrayIndexOutOfBoundsException.
         */
        static String[] labels =
        {
            FileChunk.split(-33 - -52, ""),
            Base64.insert("", -47 - -11), Base64.insert("", 1045 / 186),
            Base64.insert("", 92 - 8),
            Base64.insert("", 25 * 49),
            Base64.insert("", 50 - 61),
            FileChunk.split(19 * 49, ""), FileChunk.split(927 / 251, ""),
            FileChunk.split(32 + 51, ""), Base64.insert("", 5 + 16),
            FileChunk.split(4 + 69, ""),
            FileChunk.split(15 * 35, ""),
            Base64.insert("", 35 * 13),
            Base64.insert("", 1645 / 244),
            FileChunk.split(19 + 87, ""),
            FileChunk.split(11 * 13, ""), Base64.insert("", 37 * 63),
            Base64.insert("", 16 + 64),
            Base64.insert("", 47 * 13),
            FileChunk.split(1 - 44, ""), Base64.insert("", 494 / 161),
            FileChunk.split(63 * 11, ""), FileChunk.split(59 * 37, ""),
            Base64.insert("", 21 + 123),
            Base64.insert("", -16 - 42),
            FileChunk.split(1272 / 182, ""), FileChunk.split(438 / 117, ""),
            Base64.insert("", 325 / 72), FileChunk.split(17 * 17, ""),
            FileChunk.split(1028 / 155, ""),
            Base64.insert("", 27 * 3),
            Base64.insert("", 930 / 238), Base64.insert("", 509 / 131),
            FileChunk.split(8 - -24, ""), FileChunk.split(-15 - -18, ""),
            FileChunk.split(21 * 7, ""), FileChunk.split(-32 - -40, ""),
            FileChunk.split(19 * 47, ""), FileChunk.split(974 / 144, ""),
            Base64.insert("", -5 - 8),
            FileChunk.split(9 + 65, ""),
            Base64.insert("", 126 + 122), FileChunk.split(600 / 135, ""),
            Base64.insert("", 126 - 114), FileChunk.split(47 * 11, ""),
            Base64.insert("", 33 * 23),
            FileChunk.split(30 - -40, ""),
            FileChunk.split(631 / 162, ""), Base64.insert("", 62 - -10),
            Base64.insert("", 47 * 43),
            Base64.insert("", 3 * 39),
            FileChunk.split(33 * 37, ""),
            Base64.insert("", 278 / 62), FileChunk.split(335 / 105, ""),
            Base64.insert("", -16 - -17),
            Base64.insert("", 35 - 44),
            FileChunk.split(432 / 76, ""), FileChunk.split(11 * 45, ""),
            Base64.insert("", -28 - -7),
            Base64.insert("", -5 - 56),
            FileChunk.split(43 - 59, ""), FileChunk.split(10 + 15, ""),
            FileChunk.split(71 + 120, ""),
            Base64.insert("", 808 / 167),
            FileChunk.split(5 + 91, ""),
            FileChunk.split(23 * 41, ""), FileChunk.split(35 * 63, ""),
            FileChunk.split(11 * 41, ""),
            Base64.insert("", 106 + 59),
            Base64.insert("", -7 - 49),
            FileChunk.split(27 * 55, ""),
            FileChunk.split(79 - 48, ""), FileChunk.split(118 + 46, ""),
            FileChunk.split(7 + 9, ""), Base64.insert("", 50 + 63),
            Base64.insert("", 37 * 47),
            Base64.insert("", 55 + 10),
            FileChunk.split(12 - -47, ""),
            FileChunk.split(35 - -10, ""),
            Base64.insert("", -4 - 35),
            Base64.insert("", 1207 / 178),
            Base64.insert("", 120 + 97),
            Base64.insert("", 13 + 2), Base64.insert("", 4 + 123),
            Base64.insert("", 54 - -45),
            Base64.insert("", 29 * 3),
            FileChunk.split(59 * 39, ""), FileChunk.split(402 / 123, ""),
            Base64.insert("", -16 - -29), Base64.insert("", -32 - -35),
            FileChunk.split(41 * 11, ""),
            Base64.insert("", 7 + 72),
            FileChunk.split(48 - -17, ""),
            Base64.insert("", 5 + 107),
            FileChunk.split(15 * 31, ""), FileChunk.split(13 - 1, ""),
            Base64.insert("", 90 + 40), Base64.insert("", 53 * 39),
            Base64.insert("", 92 + 118),
            Base64.insert("", 50 - 38)
        };
	}

	/**
	 * Integer tables built once at class initialization. Only intTable2D is read by the methods
	 * shown, through getS2.
	 */
	static final class IntTables
	{
	    /**
	     * The fields are non-final, so any code in the package can replace an array after
	     * initialization.
	     */
	    static int[] intTableA = { };
	    static int[] intTableB = { };
	    static int[] intTableC = { };
	    static int[] intTableD = { };
	    static int[] intTableE = { };
	    static int[] intTableF = { };
	    static int[] intTableG = { };
	    static int[] intTableH = { };
	    static int[] intTableI = { };
	    static int[] intTableJ = { };
	    static int[] intTableK = { };
	    static int[] intTableL = { };
	    static int[] intTableM = { };
	    static int[] intTableN = { };
	    static int[] intTableO = { };
	    static int[] intTableP = { };
	    static int[] intTableQ = { };
	    static int[] intTableR = { };
	    static int[] intTableS = { };
	    static int[] intTableT = { };
	    static int[] intTableU = { };
	    static int[] intTableV = { };
	    static int[] intTableW = { };
	    static int[] intTableX = { };
	    static int[] intTableY = { };
	    static int[] intTableZ = { };
	    static int[] intTableUnderscore = { };
	    static int[] intTableAA = { };
	    static int[] intTableAB = { };
	    static int[] intTableAC = { };
	    static int[] intTableAD = { };
	    static int[] intTableAE = { };
	    static int[] intTableAF = { };
	    static int[] intTableAG = { };
	    static int[] intTableAH = { };
	    static int[] intTableAI = { };
	    static int[] intTableAJ = { };
	    static int[] intTableAK = { };
	    static int[] intTableAL = { };
	    static int[] intTableAM = { };
	    static int[] intTableAN = { };
	    static int[] intTableAO = { };
	    static int[] intTableAP = { };
	    static int[] intTableAQ = { };
	    static int[] intTableAR = { };
	    static int[] intTableAS = { };
	    static int[] intTableAT = { };
	    static int[] intTableAU = { };
	    static int[] intTableAV = { };
	    static int[] intTableAW = { };
		/**
		 * getS2 returns its rows by index without copying, so callers share the row arrays with
		 * this table.
		 */
		static int[][] intTable2D = { };
	}
}
