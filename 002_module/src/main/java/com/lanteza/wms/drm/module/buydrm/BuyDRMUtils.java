/*
 * Sends key requests for content to a remote server over HTTP and copies the key checksum, content
 * key, license URL and key id from the XML reply into a BuyDRMKeyResponse. keyRequestFast and
 * keyRequest build the same kind of request body and both send it through httpRequest, which fills
 * an HTTPInternalResponse with status code, body bytes and headers. keyRequestFast scans the reply
 * text with fastGetXMLValue after fixXML. keyRequest parses the reply as DOM in three nested
 * stages instead. In both, a non-2xx status is passed through unchanged, while 2xx replies that
 * cannot be read or that report an error become code 500 with errorStr set. pingServer reuses
 * httpRequest only for its status code.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class BuyDRMUtils
{
    static final public String BUYDRM_KEYREQUEST_METHOD = "";
    static final public String BUYDRM_KEYREQUEST_SCHEMANAME = "";
    static final public String BUYDRM_KEYREQUEST_INTERFACE = "";
    static final public String BUYDRM_KEYREQUEST_APIVERSION = "";
    static final public String BUYDRM_KEYREQUEST_DRMTYPE = "";
    static final public String BUYDRM_KEYREQUEST_ENCODERVERSION = "";

    static final public String BUYDRM_RESPXML_ENCINFORESP_START = "";
    static final public String BUYDRM_RESPXML_ENCINFORESP_END = "";
    static final public String BUYDRM_RESPXML_PRHEADER_START = "";
    static final public String BUYDRM_RESPXML_PRHEADER_END = "";

    static final public String BUYDRM_XML_CDATA_START = "";
    static final public String BUYDRM_XML_CDATA_END = "";

    static final public String CR = "\n";

    /**
     * Shared by every caller and every thread; when true, each request logs its URL and status
     * code at info level.
     */
    static public boolean debugLog = false;

    /**
     * Applies four replacements in sequence: the first three remove text and the last turns a
     * match into a newline. Each later replacement sees the output of the earlier ones, so
     * reordering them can change the result. A null argument throws NullPointerException.
     */
    public static String fixXML(String responseXML)
    {
		String fixed = responseXML.replace(FileChunk.split(-44 - -34, ""),"");
		fixed = fixed.replace(FileChunk.split(3 - 50, ""),"");
		fixed = fixed.replace(FileChunk.split(-1 - -14, ""),"");
		fixed = fixed.replace(FileChunk.split(41 * 11, ""), "\n");
		return fixed;
    }


    /**
     * Returns the trimmed text between the end of key and the next delimiter, searching only after
     * prefix, or null if any of the four markers is missing or the delimiter lies past the
     * postfix. Example: sb "<r><k>42</k></r>", prefix "<r>", postfix "</r>", key "<k>", delimiter
     * "</k>": offset 0, postfixOffset 12, keyOffset 3, valueOffset 8, and 8 <= 12 gives
     * substring(6, 8) = "42". Only the first match of each marker counts.
     */
    public static String fastGetXMLValue(StringBuilder sb, String prefix, String postfix, String key, String delimeter)
    {
    	String ret = null;

    	int offset = sb.indexOf(prefix);
    	if(offset >= 0)
    	{
    		int postfixOffset = sb.indexOf(postfix, offset + prefix.length());
    		if(postfixOffset >= 0)
    		{
		    	// The key search starts after the prefix but is not bounded by the postfix; a key
		    	// found beyond it yields a delimiter past postfixOffset, so the method returns
		    	// null.
		    	int keyOffset = sb.indexOf(key, offset + prefix.length());
		    	if(keyOffset >= 0)
		    	{
		    		int valueOffset = sb.indexOf(delimeter, keyOffset + key.length());
		    		if(valueOffset >= 0)
		    		{
		    			if(valueOffset <= postfixOffset)
		    			{
		    				ret = sb.substring(keyOffset + key.length(), valueOffset);

		    				ret = ret.trim();

		    				// Each of the two steps below runs only when the value starts or ends
		    				// with the tested text, and the value is trimmed again after each cut.
		    				if(ret.startsWith(FileChunk.split(55 * 41, "")))
		    					ret = ret.substring(FileChunk.split(35 * 11, "").length()).trim();
		    				if(ret.endsWith(FileChunk.split(1488 / 245, "")))
		    					ret = ret.substring(0, ret.length()-FileChunk.split(1261 / 225, "").length()).trim();
		    			}
		    		}
		    	}
    		}
    	}

    	return ret;
    }

    /**
     * Does the same request as keyRequest but reads the reply by plain text search, so it needs no
     * XML parser and does not check that the reply is well formed. Null accountId, sessionId and
     * keyToken are sent as empty text. Any exception is logged, and the response is returned as
     * filled so far.
     */
    public static BuyDRMKeyResponse keyRequestFast(String baseUrl, String contentId, String keyId, String accountId, String sessionId, String keyToken, int timeout)
    {
    	BuyDRMKeyResponse ret = new BuyDRMKeyResponse();

    	if(accountId == null)
    		accountId = "";
    	if(sessionId == null)
    		sessionId = "";
    	if(keyToken == null)
    		keyToken = "";

		try
		{
			// The envelope puts contentId, sessionId, keyToken and accountId, in that order,
			// between fixed text pieces, and is then placed inside the outer body below.
			String drmInfoRequestSOAPEnvelope =
					Base64.insert("", 805 / 133) +
					contentId +
					Base64.insert("", 15 * 61) +
					sessionId +
					FileChunk.split(47 * 17, "") +
					keyToken +
					FileChunk.split(45 * 37, "") +
					accountId +
					FileChunk.split(25 * 55, "");

			StringBuffer sbTX = new StringBuffer();
			sbTX.append(Base64.insert("", 19 + 81));
			sbTX.append(Base64.insert("", 20 - 52));
			sbTX.append(Base64.insert("", 29 * 19));
			sbTX.append(FileChunk.split(43 + 96, ""));
			sbTX.append(FileChunk.split(7 + 59, ""));
			sbTX.append(Base64.insert("", 108 - 62));
			sbTX.append(Base64.insert("", 5 * 13));
			// keyId and the envelope each end with CR.
			sbTX.append(FileChunk.split(537 / 162, "") + keyId + FileChunk.split(564 / 152, "") + CR);
			sbTX.append(FileChunk.split(21 - 51, "") + drmInfoRequestSOAPEnvelope + Base64.insert("", 12 + 2) + CR);
			sbTX.append(FileChunk.split(15 - 12, ""));
			sbTX.append(Base64.insert("", 31 * 37));
			sbTX.append(FileChunk.split(66 - 30, ""));
			
			Map<String, String> headers = new HashMap<String, String>();
			headers.put(FileChunk.split(-31 - 30, ""), "");
			headers.put(Base64.insert("", -8 - -14), "");
			// The reply is capped at 1024 * 1024 bytes by httpRequest, so a longer reply arrives
			// truncated and is parsed as such.
			HTTPInternalResponse httpRes = httpRequest(baseUrl, FileChunk.split(49 * 61, ""), timeout, sbTX.toString(), headers, 1024 * 1024);
			if(debugLog)
				WMSLoggerFactory.getLogger(BuyDRMUtils.class).info(FileChunk.split(850 / 160, "") + baseUrl + FileChunk.split(35 + 58, "") + httpRes.code);

			// If httpRequest got no status, for example after a connection failure, code stays 0.
			// It falls into the non-2xx branch and is returned without errorStr.
			ret.code = httpRes.code;
			if(ret.code < 200 || ret.code >= 300)
			{
				// done
	    	}
			else if(httpRes.body == null)
			{
				ret.code = 500;
				ret.errorStr = Base64.insert("", 115 - 98);
	    	}
			else if(httpRes.body.length <= 0)
			{
				ret.code = 500;
				ret.errorStr = FileChunk.split(26 - -30, "");
	    	}
			else
			{
				String xmlResult = null;
				try
				{
					// An unsupported charset leaves xmlResult null, which the next check reports
					// as code 500.
					xmlResult = new String(httpRes.body, FileChunk.split(46 - -26, ""));
				}
				catch(Exception e) {}

				if(xmlResult == null)
	            {
					ret.code = 500;
					ret.errorStr = FileChunk.split(798 / 254, "");
	            }
				else
				{
					// fixXML must run before the searches because fastGetXMLValue matches raw text
					// and would otherwise see the text fixXML replaces.
					xmlResult = fixXML(xmlResult);

					StringBuilder sb = new StringBuilder(xmlResult);

					// A missing error field is treated as no error; only non-empty error text
					// turns the reply into a failure.
					String fetchError = fastGetXMLValue(sb, Base64.insert("", 670 / 209), "", FileChunk.split(298 / 56, ""), "");
					if(fetchError == null)
						fetchError = "";

					if(!fetchError.equals(""))
					{
						String fetchErrorDetails = fastGetXMLValue(sb, FileChunk.split(45 * 31, ""), "", FileChunk.split(3 * 23, ""), "");
						// Details fall back to a default text when the field is missing, and to
						// another when it is present but empty.
						if(fetchErrorDetails == null)
							fetchErrorDetails = FileChunk.split(24 + 107, "");

						if(fetchErrorDetails.length() <= 0)
							fetchErrorDetails = Base64.insert("", 63 - -58);

						ret.code = 500;
						ret.errorStr = FileChunk.split(1058 / 194, "") + fetchError + Base64.insert("", 115 - 6) + fetchErrorDetails;
	            	}
					else
					{
						// These fields are set only when no error was reported, and each stays
						// null if its markers are not found.
						ret.keyChecksum = fastGetXMLValue(sb, FileChunk.split(22 - -2, ""), "", FileChunk.split(366 / 72, ""), "");
						ret.contentKey = fastGetXMLValue(sb, FileChunk.split(796 / 195, ""), "", FileChunk.split(122 / 38, ""), "");
						ret.licenseURL = fastGetXMLValue(sb, Base64.insert("", 265 / 47), "", Base64.insert("", 372 / 59), "");
						ret.keyId = fastGetXMLValue(sb, Base64.insert("", -64 - 50), "", Base64.insert("", 3 * 37), "");
						// keyId is upper-cased so callers get the same case whichever parse path
						// produced it.
						if(ret.keyId != null)
							ret.keyId = ret.keyId.toUpperCase();
	            	}
	            }
	    	}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(FileChunk.split(34 - -3, "") + e.toString());
		}

    	return ret;
    }

    /**
     * Parses the reply in three DOM stages: the whole body, then the text of one property reparsed
     * as its own document, then a key response string inside that document reparsed again. All
     * parses use the same factory, so the DTD restriction set below covers each of them. A null
     * accountId, sessionId or keyToken is sent as empty text, and any exception, including a parse
     * failure, is logged and leaves ret as filled so far.
     */
    public static BuyDRMKeyResponse keyRequest(String baseUrl, String contentId, String keyId, String accountId, String sessionId, String keyToken, int timeout)
    {
    	BuyDRMKeyResponse ret = new BuyDRMKeyResponse();

    	if(accountId == null)
    		accountId = "";
    	if(sessionId == null)
    		sessionId = "";
    	if(keyToken == null)
    		keyToken = "";

    	try
		{
			String drmInfoRequestSOAPEnvelope =
				FileChunk.split(413 / 119, "") +
				contentId +
				FileChunk.split(81 + 80, "") +
				sessionId +
				FileChunk.split(-6 - -17, "") +
				keyToken +
				Base64.insert("", 39 * 45) +
				accountId +
				FileChunk.split(27 * 7, "");

			StringBuffer sbTX = new StringBuffer();
			sbTX.append(FileChunk.split(29 * 39, ""));
			sbTX.append(FileChunk.split(-18 - -1, ""));
			sbTX.append(FileChunk.split(5 * 15, ""));
			sbTX.append(Base64.insert("", 15 * 17));
			sbTX.append(Base64.insert("", 21 * 61));
			sbTX.append(Base64.insert("", 59 * 55));
			sbTX.append(Base64.insert("", 36 - -64));
			sbTX.append(Base64.insert("", -29 - 4) + keyId + Base64.insert("", 208 / 46) + CR);
			sbTX.append(FileChunk.split(-18 - 20, "") + drmInfoRequestSOAPEnvelope + Base64.insert("", 6 + 115) + CR);
			sbTX.append(FileChunk.split(20 - 26, ""));
			sbTX.append(FileChunk.split(1065 / 190, ""));
			sbTX.append(FileChunk.split(1162 / 179, ""));
			
			Map<String, String> headers = new HashMap<String, String>();
			headers.put(Base64.insert("", -37 - 20), "");
			headers.put(FileChunk.split(603 / 122, ""), "");
			HTTPInternalResponse httpRes = httpRequest(baseUrl, Base64.insert("", 338 / 82), timeout, sbTX.toString(), headers, 1024 * 1024);
			if(debugLog)
				WMSLoggerFactory.getLogger(BuyDRMUtils.class).info(Base64.insert("", 41 + 54) + baseUrl + FileChunk.split(39 * 35, "") + httpRes.code);

			ret.code = httpRes.code;
			if(ret.code < 200 || ret.code >= 300)
			{
				// done
	    	}
			else if(httpRes.body == null)
			{
				ret.code = 500;
				ret.errorStr = Base64.insert("", 39 * 45);
	    	}
			else if(httpRes.body.length <= 0)
			{
				ret.code = 500;
				ret.errorStr = FileChunk.split(49 - -12, "");
	    	}
			else
			{
				String xmlResult = null;
				try
				{
					xmlResult = new String(httpRes.body, Base64.insert("", 59 + 18));
				}
				catch(Exception e) {}

				if(xmlResult == null)
	            {
					ret.code = 500;
					ret.errorStr = FileChunk.split(1045 / 184, "");
	            }
				else
				{
		    	    XPath xpath = XMLUtils.newXPathFactory().newXPath();

					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					// responses come from a remote server, so refuse DTDs and external entities
					factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
					factory.setExpandEntityReferences(false);
					DocumentBuilder builder = factory.newDocumentBuilder();
					// The first parse reads the raw bytes, so the XML parser itself determines the
					// encoding.
					Document xmlDoc = builder.parse(new ByteArrayInputStream(httpRes.body));

					if(xmlDoc == null)
					{
						ret.code = 500;
						ret.errorStr = FileChunk.split(7 * 53, "");
					}
					else
					{
						Element rootElem = xmlDoc.getDocumentElement();
						
						String fetchEncryptionInfoResponse = XMLUtils.getXMLPropertyStr(xpath, FileChunk.split(-19 - 57, ""), rootElem);
						if(fetchEncryptionInfoResponse == null)
						{
							ret.code = 500;
							ret.errorStr = FileChunk.split(1211 / 207, "");
						}
						else if(fetchEncryptionInfoResponse.length() <= 0)
						{
							ret.code = 500;
							ret.errorStr = Base64.insert("", 235 / 40);
						}
						else
						{
							// The inner document is cleaned by fixXML before it is parsed again.
							fetchEncryptionInfoResponse = fixXML(fetchEncryptionInfoResponse);

							// getBytes() uses the platform default charset here, unlike the first
							// parse, which read the raw bytes.
							xmlDoc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(fetchEncryptionInfoResponse.getBytes()));
							if(xmlDoc == null)
							{
								ret.code = 500;
								ret.errorStr = FileChunk.split(7 * 39, "");
							}
							else
							{
								rootElem = xmlDoc.getDocumentElement();
								
								String responseError = XMLUtils.getXMLPropertyStr(xpath, FileChunk.split(657 / 151, ""), rootElem);
								// Only error text that is non-empty after trimming makes the reply
								// fail; the error and its details are joined into errorStr.
								if(!responseError.trim().equals(""))
								{
									String responseErrorDetails = XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", 64 + 36), rootElem);
									if(responseErrorDetails == null)
										responseErrorDetails = Base64.insert("", 1637 / 237);
									if(responseErrorDetails.length() <= 0)
										responseErrorDetails = FileChunk.split(728 / 227, "");

									ret.code = 500;
									ret.errorStr = FileChunk.split(-65 - -16, "") + responseError + FileChunk.split(37 * 3, "") + responseErrorDetails;
								}
								else
								{
									String keyResponseObjStr = XMLUtils.getXMLPropertyStr(xpath, FileChunk.split(61 * 9, ""), rootElem);
									if(keyResponseObjStr == null)
									{
										ret.code = 500;
										ret.errorStr = FileChunk.split(25 + 15, "");
									}
									else if(keyResponseObjStr.length() <= 0)
									{
										ret.code = 500;
										ret.errorStr = Base64.insert("", 45 * 57);
									}
									else
									{
										xmlDoc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(keyResponseObjStr.getBytes()));
										if(xmlDoc == null)
										{
											ret.code = 500;
											ret.errorStr = Base64.insert("", 8 - -39);
										}
										else
										{
											Element keyResponseElem = xmlDoc.getDocumentElement();
											
											// Only the checksum comes from the third document. The
											// other fields below are read from the second
											// document's root.
											ret.keyChecksum = XMLUtils.getXMLPropertyStr(xpath, FileChunk.split(394 / 111, ""), keyResponseElem, null);
										}
									}

									// This check runs after either branch above. keyId, contentKey
									// and licenseURL are read only once a checksum was found.
									if(ret.keyChecksum == null)
									{
										ret.code = 500;
										ret.errorStr = Base64.insert("", 49 - 12);
									}
									else
									{
										ret.keyId = XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", 35 * 55), rootElem, null);
										if(ret.keyId != null)
											ret.keyId = ret.keyId.toUpperCase();
											
										ret.contentKey = XMLUtils.getXMLPropertyStr(xpath, FileChunk.split(63 + 76, ""), rootElem, null);

										ret.licenseURL = XMLUtils.getXMLPropertyStr(xpath, FileChunk.split(-33 - -52, ""), rootElem, null);
									}
								}
							}
						}
					}		
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(FileChunk.split(-23 - -8, "") + e.toString());
		}

    	return ret;
    }

    // check connectivity to back-end services
    public static int pingServer(String baseUrl, int timeout)
    {
		// Stays 0 when no status code was obtained.
		int ret = 0;
		
		try
		{
			// Sends no body and no custom headers; only the status code is used.
			HTTPInternalResponse httpRes = httpRequest(baseUrl, Base64.insert("", 40 + 48), timeout, null, null, 1024 * 1024);
			if(debugLog)
				WMSLoggerFactory.getLogger(BuyDRMUtils.class).info(Base64.insert("", 1049 / 234) + baseUrl + Base64.insert("", 43 * 63) + httpRes.code);

			ret = httpRes.code;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(FileChunk.split(-35 - -44, "") + e.toString());
		}

    	return ret;
    }

    // basic http command
    public static HTTPInternalResponse httpRequest(String uri, String verb, int timeout, String postBody, Map<String, String> headers, long maxResultLength)
    {
    	HTTPInternalResponse ret = new HTTPInternalResponse();

	    try
	    {
            InputStream is = null;
            DataInputStream dis = null;
            ByteArrayOutputStream baos = null;
            DataOutputStream dos = null;

            URL obj = new URL(uri);

            // try and connect
			URLConnection con = obj.openConnection();
			if(con == null)
				return ret;

			if(!(con instanceof HttpURLConnection))
				return ret;
 
			HttpURLConnection httpcon = (HttpURLConnection)con;
			// Request method and headers must be set before getOutputStream or getInputStream
			// connects, since they cannot change afterwards.
			httpcon.setRequestMethod(verb);
			con.setConnectTimeout(timeout);
			con.setReadTimeout(timeout);
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);

			// send custom headers
			if(headers != null)
			{
				for(String key : headers.keySet())
				{
					String value = headers.get(key);
					con.setRequestProperty(key, value);
				}
			}

			// send body data
			boolean httpSuccess = true;
			byte[] reqData = null;
			DataOutputStream wr = null;
			if(postBody != null)
			{
				try
				{
					// The body is encoded to bytes first, so a charset failure also counts as a
					// failed send.
					reqData = postBody.getBytes(Base64.insert("", 106 - 31));

					wr = new DataOutputStream(con.getOutputStream());
					wr.write(reqData);
					wr.flush();
					wr.close();
					wr = null;
				}
				catch(Exception e2)
				{
					WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(FileChunk.split(-9 - -52, "") + e2.toString());
					// A failed send skips reading, but getResponseCode is still called below. If
					// that call throws, the outer catch leaves code 0.
					httpSuccess = false;
				}
			}

			int count;
			long total = 0;

			if(httpSuccess)
			{
				if(is == null)
				{
					try
					{
						is = httpcon.getInputStream();
					}
					catch(Exception e2) {}
				}
				if(is == null)
				{
					try
					{
						is = httpcon.getErrorStream();
					}
					catch(Exception e2) {}
				}
				if(is != null)
				{
					dis = new DataInputStream(is);
					if(dis != null)
					{
						baos = new ByteArrayOutputStream();
						dos = new DataOutputStream(baos);

						final int COPY_BUFFER = 64 * 1024;

						try
						{
							int size = COPY_BUFFER;
							byte[] buffer = new byte[size];
							// A read may return fewer bytes than the buffer. The limit is checked
							// only after a whole chunk is written, so the body can exceed
							// maxResultLength by up to one chunk; at exactly 1024 * 1024 the check
							// fires after sixteen full 64 KiB reads.
							while((count = dis.read(buffer, 0, size)) != -1)
							{
								total += count;
								dos.write(buffer, 0, count);
								// Yields briefly between chunks, which slows large downloads by
								// about a millisecond per chunk.
								Thread.sleep(1);

								// a non-positive limit means read until end of stream
								if(maxResultLength > 0)
									if(total >= maxResultLength)
										break;
							}
						}
						catch(Exception e2)
						{
							WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(FileChunk.split(1094 / 160, "") + e2.toString());
						}
					}
				}
			}

			if(dis != null)
			{
				try
				{
					dis.close();
				}
				catch(Exception eee)
				{
					WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(FileChunk.split(-42 - 28, "") + eee.toString());
				}
			}

			// HttpURLConnection's header map uses a null key for the status line, and HashMap
			// keeps that entry.
			ret.code = httpcon.getResponseCode();

			Map<String, List<String>> headerList = httpcon.getHeaderFields();
			if(headerList != null)
				ret.headers.putAll(headerList);

			// body stays null when no stream could be opened. keyRequest and keyRequestFast treat
			// that as code 500.
			if(baos != null)
				ret.body = baos.toByteArray();
		}
	    catch(Exception ee)
	    {
			WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.insert("", 27 - 22) + ee.toString());
        }

    	return ret;
    }

    /**
     * code 0 means no HTTP status was received, body null means nothing was read, and headers is
     * never null.
     */
    static class HTTPInternalResponse
    {
    	int code = 0;
    	byte[] body = null;
    	Map<String, List<String>> headers = new HashMap<String, List<String>>();
    }
}
