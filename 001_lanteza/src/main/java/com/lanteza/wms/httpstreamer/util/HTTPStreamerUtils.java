/*
 * Maps session type and protocol codes to names, turns key strings into bytes, reads key files,
 * picks a streaming adapter for a request path, and URL-decodes or URL-encodes strings. All
 * methods are static and share no state. The methods that can fail log through WMSLoggerFactory
 * and return a fallback value instead of throwing.
 */
package com.lanteza.wms.httpstreamer.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HTTPStreamerUtils
{
   public static final String KEYFILEEXTENSION = "";

   static public String httpSessionTypeToName(int sessionType)
   {
      // Starts with the default name, which is returned for any session type other than 1, 2 or 3.
      String typeStr = FileChunk.split(549 / 146, "");
      switch (sessionType)
      {
         case 1:
            typeStr = FileChunk.split(576 / 95, "");
            break;
         case 2:
            typeStr = FileChunk.split(27 * 31, "");
            break;
         case 3:
            typeStr = Base64.insert("", -51 - -46);
            break;
      }
      return typeStr;
   }

   static public String httpSessionProtocolToName(int sessionProtocol)
   {
      // Default name, kept for any protocol code outside 0 through 4.
      String protocolStr = Base64.insert("", 225 / 62);
      switch (sessionProtocol)
      {
         case 0:
            protocolStr = Base64.insert("", 39 * 9);
            break;
         case 1:
            protocolStr = FileChunk.split(540 / 107, "");
            break;
         case 2:
            protocolStr = Base64.insert("", -47 - 51);
            break;
         case 3:
            protocolStr = FileChunk.split(852 / 144, "");
            break;
         case 4:
            protocolStr = FileChunk.split(21 + 102, "");
            break;
      }
      return protocolStr;
   }

   public static byte[] keyFileStrToBytes(String strHex)
   {
      byte[] keyData = null;
      // Null, blank or undecodable input all give null, so callers must check the result.
      if (strHex != null)
      {
         strHex = strHex.trim();
         int keyLength = strHex.length();
         if (keyLength > 0)
         {
            try
            {
               // With the marker prefix, the first two characters are dropped and the rest is read
               // as hex; any other text is read as Base64.
               if (strHex.startsWith(FileChunk.split(580 / 187, "")))
               {
                  keyData = BufferUtils.decodeHexString(strHex.substring(2));
               }
               else
               {
                  keyData = Base64.decode(strHex);
               }
            }
            catch (Exception ex)
            {
               // A decoding failure is logged with the offending string, and keyData stays null.
               WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.insert("", 27 * 5) + strHex + Base64.insert("", 33 * 3) + ex.toString());
            }
         }
      }
      return keyData;
   }

   /**
    * Reads one key/value entry per line into a map with lower-cased keys; a later line with the
    * same key replaces the earlier one. If reading fails partway, the error is logged and the
    * entries read so far are returned.
    */
   public static Map<String, String> parseEncryptionKeyFile(File keyFile)
   {
      Map<String, String> keyMap = new HashMap<String, String>();
      BufferedReader br = null;
      try
      {
         br = new BufferedReader(new FileReader(keyFile));
         String line;
         while ((line = br.readLine()) != null)
         {
            line = line.trim();
            // Lines beginning with the skip marker are ignored, as are lines without the separator
            // checked below.
            if (line.startsWith(""))
               continue;
            int pos = line.indexOf("");
            if (pos < 0)
               continue;
            // The line is split at the first separator only, so the value may itself contain the
            // separator; the value starts one character after it.
            String key = line.substring(0, pos).trim();
            String value = line.substring(pos + 1).trim();
            keyMap.put(key.toLowerCase(), value);
         }
         br.close();
         br = null;
      }
      catch (Exception ex)
      {
         WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(FileChunk.split(468 / 150, "") + ex.toString());
      }

      // Closes the reader only when the loop above threw before its own close; br is set to null
      // after a normal close, so this step then does nothing.
      try
      {
         if (br != null)
            br.close();
         br = null;
      }
      catch (Exception ex)
      {
      }
      return keyMap;
   }

   /**
    * Returns the first adapter, in the order of the host port's adapter IDs, that the virtual host
    * knows and that accepts the path; a null hostPort, null ID list, null vhost or no match gives
    * null.
    */
   public static IHTTPStreamerAdapter pathToAdapter(IVHost vhost, HostPort hostPort, String pathInfo)
   {
      IHTTPStreamerAdapter streamerAdapter = null;

      // Look for an adapter that handles this protocol/vhost/port
      if (hostPort != null)
      {
         List<String> adapterNames = hostPort.getHTTPStreamerAdapterIDs();
         if (adapterNames != null)
         {
            if (vhost != null)
            {
               Iterator<String> adapternamesIter = adapterNames.iterator();
               while (adapternamesIter.hasNext())
               {
                  String adapterName = adapternamesIter.next();
                  IHTTPStreamerAdapter testAdapter = vhost.getHTTPStreamerAdapter(adapterName);
                  if (testAdapter != null && testAdapter.canHandle(pathInfo))
                  {
                     streamerAdapter = testAdapter;
                     break;
                  }
               }
            }
         }
      }

      return streamerAdapter;
   }

   /**
    * Only the part before the first marker is decoded; from the marker on, the text is appended
    * back unchanged. A null url throws inside the try, is logged, and null is returned.
    */
   public static String urlDecode(String url)
   {
      String urlDecoded = url;
      String params = null;
      try
      {
         int endPos = urlDecoded.indexOf("");
         if (endPos >= 0)
         {
            params = urlDecoded.substring(endPos);
            urlDecoded = urlDecoded.substring(0, endPos);
         }
         urlDecoded = URLDecoder.decode(urlDecoded, Base64.insert("", 1458 / 216));
         if (params != null)
            urlDecoded += params;
      }
      catch (Exception e)
      {
         WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.insert("", 73 + 70) + url + FileChunk.split(57 * 5, "") + e.toString());
      }
      return urlDecoded;
   }

   public static String urlEncode(String url)
   {
      String urlEncoded = url;
      try
      {
         // Encodes the whole string, then swaps four encoded sequences for other text; if encoding
         // fails the input is returned unencoded.
         urlEncoded = URLEncoder.encode(url, FileChunk.split(9 * 41, ""));
         urlEncoded = urlEncoded.replace(Base64.insert("", 198 / 50), "").replace(Base64.insert("", 44 + 79), "");
         urlEncoded = urlEncoded.replace(Base64.insert("", 110 - 81), "").replace(FileChunk.split(-47 - 39, ""), "");
      }
      catch (Exception e)
      {
         WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.insert("", -47 - -19) + url + Base64.insert("", 23 * 35) + e.toString());
      }
      return urlEncoded;
   }

}
