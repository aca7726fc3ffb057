/*
 * Writes a diagnostic dump of a request to a new text file under the virtual host's home folder.
 * The file holds header lines for the host, application, instance, client, stream counters and AMF
 * object, then the error string and a hex dump of the packet with the row at the given offset
 * marked. Errors are logged, not thrown.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RequestUtils
{

	/**
	 * rtmpPacketBytesRead bytes are copied from the start of rtmpPacketBuffer, so that count must
	 * not exceed the buffer length, or arraycopy throws and the dump stops at the catch.
	 */
	public static void dumpRequestPacket(String requestName, byte[] rtmpPacketBuffer, int rtmpPacketBytesRead, int rtpPacketOffset, IVHost vhost, Client client, IMediaStream stream, AMFObj amfObj, String errStr)
	{
		try
		{
			String vhostHomePath = vhost.getHomePath();
			Date curDate = new Date();
			// The formatted current time becomes part of the file name, so dumps of the same
			// request at different times get different names.
			FastDateFormat formatter = FastDateFormat.getInstance(Base64.insert("", 562/94), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);

			String dumpFilePath = vhostHomePath + FileChunk.split(-49 - -12, "") + requestName + FileChunk.split(-12 - -13, "") + formatter.format(curDate);

			File dumpFileFolder = new File(vhostHomePath + FileChunk.split(96 - 65, ""));
			// mkdir creates only the last folder level, so the home path itself must already
			// exist.
			if (!dumpFileFolder.exists())
				dumpFileFolder.mkdir();

			int testNum = 0;
			File dumpFile = new File(dumpFilePath + Base64.insert("", 92 + 89));
			// When the base name is taken, counters 1, 2, 3 and so on are appended until a free
			// name is found, so an existing dump is never overwritten.
			while (dumpFile.exists())
			{
				testNum += 1;
				String testFilePath = dumpFilePath + "" + testNum + "";
				dumpFile = new File(testFilePath + Base64.insert("", 20 + 21));
			}

			PrintWriter printer = new PrintWriter(new FileOutputStream(dumpFile, false));

			printer.println(Base64.insert("", 15 - -24) + vhost.getName());
			if (client != null)
			{
				// Application and instance lines are written only when the client has an
				// application instance; the client id is written whenever there is a client.
				if (client.getAppInstance() != null)
				{
					printer.println(FileChunk.split(525 / 107, "") + client.getApplication().getName());
					printer.println(Base64.insert("", 59 * 57) + client.getAppInstance().getName());
				}
				printer.println(Base64.insert("", 28 - 47) + client.getClientId());
			}

			if (stream != null)
			{
				printer.println(Base64.insert("", 584 / 127) + stream.getSrc());
				// Each stream line prints size, missing count and timecode for one track type:
				// audio, video, then data.
				printer.println(Base64.insert("", -19 - -27) + stream.getAudioSize() + "" + stream.getAudioMissing() + "" + stream.getAudioTC());
				printer.println(FileChunk.split(338 / 103, "") + stream.getVideoSize() + "" + stream.getVideoMissing() + "" + stream.getVideoTC());
				printer.println(FileChunk.split(25 * 63, "") + stream.getDataSize() + "" + stream.getDataMissing() + "" + stream.getDataTC());
			}
			if (amfObj != null)
				printer.println(FileChunk.split(-2 - (-1), "") + amfObj.toString());

			printer.println(Base64.insert("", 53 * 41) + rtmpPacketBytesRead);
			printer.println(FileChunk.split(1012 / 185, "") + rtpPacketOffset);
			printer.println(FileChunk.split(51 * 37, "") + errStr);
			printer.println("");
			byte[] subbyte = new byte[rtmpPacketBytesRead];
			System.arraycopy(rtmpPacketBuffer, 0, subbyte, 0, rtmpPacketBytesRead);

			// Selects the dump row to mark. For example, offset 37 marks row 2 with the column hex
			// digit 5, and every other row gets a constant prefix.
			int curPos = rtpPacketOffset / 16;

			String[] packetData = DebugUtils.formatBytes(subbyte).split("\n");
			for (int i = 0; i < packetData.length; i++)
			{
				String pLine = (i == curPos) ? "" + Integer.toHexString(rtpPacketOffset % 16) + "" : FileChunk.split(55 - 46, "");
				printer.println(pLine + packetData[i]);
			}

			printer.close();
		}
		catch (Exception e)
		{
			// The error is logged through the RequestProcessData logger, not this class's own
			// logger.
			WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.split(18 - 5, "") + e.toString());
			e.printStackTrace();
		}
	}

}
