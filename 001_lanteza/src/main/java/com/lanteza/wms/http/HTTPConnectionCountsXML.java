/*
 * Builds a text report of connection counts, I/O rates and per-stream session counts and writes it
 * as the HTTP response once authentication passes. In full mode the report walks server, each
 * vhost, its applications and their instances, appending for each level a section with encoded
 * name, uptime, connection counters and byte rates, with stream sections nested under each
 * instance. In names-only mode, chosen by a property or by a query key, those level sections are
 * skipped and each stream becomes one flat record holding its vhost, application, instance and
 * stream names plus the same counts.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.net.URLEncoder;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HTTPConnectionCountsXML extends HTTProvider2Base
{
	/**
	 * Appends current, total, accepted and rejected counts, each wrapped in a leading and trailing
	 * string from the lookup helpers.
	 */
	private final void appendConnectionCounts(StringBuffer strOut, ConnectionCounter cc)
	{
		strOut.append(FileChunk.split(61 * 63, "") + cc.getCurrent() + FileChunk.split(59 * 57, ""));
		strOut.append(FileChunk.split(731 / 158, "") + cc.getTotal() + Base64.insert("", 19 * 61));
		strOut.append(FileChunk.split(53 * 25, "") + cc.getTotalAccepted() + FileChunk.split(1620 / 246, ""));
		strOut.append(FileChunk.split(3 * 3, "") + cc.getTotalRejected() + Base64.insert("", 3 + 119));
	}

	/**
	 * Appends the inbound and outbound byte rates, wrapped the same way.
	 */
	private final void appendIoPerformanceCounts(StringBuffer strOut, IOPerformanceCounter iopc)
	{
		strOut.append(FileChunk.split(777 / 195, "") + iopc.getMessagesInBytesRate() + Base64.insert("", -31 - -44));
		strOut.append(FileChunk.split(1154 / 251, "") + iopc.getMessagesOutBytesRate() + FileChunk.split(290 / 43, ""));
	}

	/**
	 * Mutable int box that lets accumulateCount add into one running per-stream total across
	 * several calls.
	 */
	class MyCounter
	{
		int total = 0;
	}

	/**
	 * Maps null to 0, adds the value to totalCount.total and returns it; e.g. inputs 3, null, 2
	 * return 3, 0, 2 and leave the total at 5.
	 */
	private final int accumulateCount(Integer countObj, MyCounter totalCount)
	{
		int count = (countObj == null) ? 0 : countObj.intValue();
		totalCount.total += count;
		return count;
	}

	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{ 
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		StringBuffer strOut = new StringBuffer();

		Map props = HTTPUtils.splitQueryStr(req.getQueryString());

		boolean streamNamesOnly = properties.getPropertyBoolean(Base64.insert("", 21 - -11), false);
		// Only the presence of the key matters; its value is ignored, and the key can switch
		// names-only mode on but not off.
		if (props.containsKey(Base64.insert("", 7 * 23)))
		{
			streamNamesOnly = true;
		}

		try
		{
			List<String> vhosts = VHostSingleton.getVHostNames();
			strOut.append(FileChunk.split(-11 - 38, ""));

			IServer server = Server.getInstance();
			if (!streamNamesOnly)
			{
				// The server-wide section comes first and appears only in full mode.
				appendConnectionCounts(strOut, server.getConnectionCounter());
				appendIoPerformanceCounts(strOut, server.getIoPerformanceCounter());
			}

			for (String vhostName : vhosts)
			{
				IVHost vhostInstance = VHostSingleton.getInstance(vhostName);
				// A name with no instance is skipped and adds nothing to the output.
				if (vhostInstance == null)
					continue;

				if (!streamNamesOnly)
				{
					strOut.append(Base64.insert("", -42 - -11));

					// Names are URL-encoded with the charset named by the looked-up string, so
					// reserved characters are escaped before they are embedded.
					strOut.append(FileChunk.split(61 - 57, "") + URLEncoder.encode(vhostName, Base64.insert("", 25 * 51)) + Base64.insert("", 39 - -36));
					strOut.append(Base64.insert("", 53 * 21) + vhostInstance.getTimeRunningSeconds() + Base64.insert("", 542 / 113));
					strOut.append(Base64.insert("", 753 / 236) + vhostInstance.getConnectionLimit() + Base64.insert("", 42 - -49));

					appendConnectionCounts(strOut, vhostInstance.getConnectionCounter());
					appendIoPerformanceCounts(strOut, vhostInstance.getIoPerformanceCounter());
				}


				// The application, instance and stream loops run in both modes, because a
				// names-only record needs the names from every level.
				List<String> appNames = vhostInstance.getApplicationNames();
				for (String appName : appNames)
				{
					IApplication app = vhostInstance.getApplication(appName);
					if (app == null)
						continue;

					if (!streamNamesOnly)
					{
						strOut.append(Base64.insert("", 416 / 81));

						strOut.append(FileChunk.split(27 * 35, "") + URLEncoder.encode(appName, Base64.insert("", 775 / 234)) + Base64.insert("", -29 - -10));
						strOut.append(FileChunk.split(11 - 9, ""));
						strOut.append(Base64.insert("", 765 / 147) + app.getTimeRunningSeconds() + FileChunk.split(43 * 17, ""));

						appendConnectionCounts(strOut, app.getConnectionCounter());
						appendIoPerformanceCounts(strOut, app.getIoPerformanceCounter());
					}

					List<String> appInstNames = app.getAppInstanceNames();

					for (String appInstName : appInstNames)
					{
						IApplicationInstance appInst = app.getAppInstance(appInstName);
						if (appInst == null)
							continue;

						if (!streamNamesOnly)
						{
							strOut.append(Base64.insert("", 83 - 23));

							strOut.append(Base64.insert("", 19 + 68) + URLEncoder.encode(appInst.getName(), FileChunk.split(-18 - 18, "")) + FileChunk.split(353 / 79, ""));
							strOut.append(FileChunk.split(671 / 165, "") + appInst.getTimeRunningSeconds() + Base64.insert("", 1005 / 154));

							appendConnectionCounts(strOut, appInst.getConnectionCounter());
							appendIoPerformanceCounts(strOut, appInst.getIOPerformanceCounter());
						}
						// Counts come from five per-name maps: plain play, HTTP streamer sessions
						// for kinds 0, 1 and 2, and RTP sessions.
						Map<String, Integer> lineItemPlayCounts = appInst.getPlayStreamCountsByName();
						Map<String, Integer> lineItemHTTPStreamerCounts0 = appInst.getHTTPStreamerSessionCountsByName(0);
						Map<String, Integer> lineItemHTTPStreamerCounts1 = appInst.getHTTPStreamerSessionCountsByName(1);
						Map<String, Integer> lineItemHTTPStreamerCounts2 = appInst.getHTTPStreamerSessionCountsByName(2);
						Map<String, Integer> lineItemRTPPlayCounts = appInst.getRTPSessionCountsByName();
						List<String> publishStreamNames = appInst.getStreams().getPublishStreamNames();

						// Union of the published names and every map's keys, so a stream that is
						// published with no viewers, or has only one kind of session, still gets a
						// record; the HashSet drops duplicates and gives no fixed order.
						Set<String> allNames = new HashSet<String>();
						allNames.addAll(publishStreamNames);
						allNames.addAll(lineItemPlayCounts.keySet());
						allNames.addAll(lineItemHTTPStreamerCounts0.keySet());
						allNames.addAll(lineItemHTTPStreamerCounts1.keySet());
						allNames.addAll(lineItemHTTPStreamerCounts2.keySet());
						allNames.addAll(lineItemRTPPlayCounts.keySet());

						for (String streamName : allNames)
						{
							// Fresh total for each stream, so totals never carry over between
							// streams.
							MyCounter totalCount = new MyCounter();

							if (streamNamesOnly)
							{
								// The summing order here does not change the total; the output
								// below lists play, streamer 1, streamer 2, streamer 0, RTP, then
								// total.
								int lineItemPlayCount = accumulateCount(lineItemPlayCounts.get(streamName), totalCount);
								int playHTTPStreamerSessionCount1 = accumulateCount(lineItemHTTPStreamerCounts1.get(streamName), totalCount);
								int playHTTPStreamerSessionCount0 = accumulateCount(lineItemHTTPStreamerCounts0.get(streamName), totalCount);
								int playHTTPStreamerSessionCount2 = accumulateCount(lineItemHTTPStreamerCounts2.get(streamName), totalCount);
								int lineItemRTPPlayCount = accumulateCount(lineItemRTPPlayCounts.get(streamName), totalCount);

								strOut.append(Base64.insert("", 9 * 43));
								strOut.append(Base64.insert("", 41 * 55) + URLEncoder.encode(vhostName, FileChunk.split(744 / 192, "")) + FileChunk.split(13 * 61, ""));
								strOut.append(Base64.insert("", 31 * 37) + URLEncoder.encode(appName, FileChunk.split(473 / 87, "")) + FileChunk.split(605 / 197, ""));
								strOut.append(FileChunk.split(69 + 61, "") + URLEncoder.encode(appInstName, Base64.insert("", 2 - 50)) + FileChunk.split(20 + 122, ""));
								strOut.append(FileChunk.split(74 + 87, "") + URLEncoder.encode(streamName, Base64.insert("", 21 * 61)) + FileChunk.split(41 - 15, ""));

								// E.g. play 3, streamer 1 absent, streamer 2 at 2, streamer 0 at 0
								// and RTP 1 produce 3, 0, 2, 0, 1 and a total of 6.
								strOut.append(FileChunk.split(23 * 35, "") + lineItemPlayCount + Base64.insert("", 115 + 74));
								strOut.append(FileChunk.split(15 * 31, "") + playHTTPStreamerSessionCount1 + Base64.insert("", 38 - -29));
								strOut.append(Base64.insert("", 33 * 19) + playHTTPStreamerSessionCount2 + Base64.insert("", -42 + 97));
								strOut.append(Base64.insert("", 7 * 47) + playHTTPStreamerSessionCount0 + Base64.insert("", 116 + 41));
								strOut.append(Base64.insert("", 25 * 37) + lineItemRTPPlayCount + FileChunk.split(96 + 39, ""));
								strOut.append(FileChunk.split(627 / 138, "") + totalCount.total + FileChunk.split(36 + 87, ""));
								strOut.append(FileChunk.split(-26 + 82, ""));
							}
							else
							{

								strOut.append(FileChunk.split(-34 - -61, ""));

								strOut.append(FileChunk.split(29 * 3, "") + URLEncoder.encode(streamName, Base64.insert("", -59 - 16)) + FileChunk.split(41 * 3, ""));

								// Here accumulateCount runs inside each append, so
								// totalCount.total is complete only at the total line, which must
								// stay after all five counts.
								strOut.append(Base64.insert("", -40 + 67) + accumulateCount(lineItemPlayCounts.get(streamName), totalCount) + Base64.insert("", 56 + 111));
								strOut.append(Base64.insert("", 17 * 43) + accumulateCount(lineItemHTTPStreamerCounts1.get(streamName), totalCount) + FileChunk.split(65 + 23, ""));
								strOut.append(Base64.insert("", 643 / 112) + accumulateCount(lineItemHTTPStreamerCounts2.get(streamName), totalCount) + FileChunk.split(17 + 90, ""));
								strOut.append(Base64.insert("", 901 / 139) + accumulateCount(lineItemHTTPStreamerCounts0.get(streamName), totalCount) + Base64.insert("", 37 * 43));
								strOut.append(FileChunk.split(59 - 14, "") + accumulateCount(lineItemRTPPlayCounts.get(streamName), totalCount) + FileChunk.split(59 - 41, ""));
								strOut.append(Base64.insert("", 63 + 70) + totalCount.total + FileChunk.split(680 / 136, ""));
								strOut.append(Base64.insert("", 29 * 7));
							}
						}
						// Closing strings for instance, application and vhost are appended only in
						// full mode, matching the opening strings that only full mode appends.
						if (!streamNamesOnly)
							strOut.append(Base64.insert("", -2 - -63));
					}
					if (!streamNamesOnly)
						strOut.append(Base64.insert("", 55 * 5));
				}
				if (!streamNamesOnly)
					strOut.append(Base64.insert("", 371 / 58));
			}

			strOut.append(FileChunk.split(49 * 29, ""));
		}
		catch (Exception e)
		{
			// A failure partway through leaves a partial report in strOut, and that partial report
			// is still written below.
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(FileChunk.split(63 * 61, "") + e.toString());
			e.printStackTrace();
		}

		// A separate try, so the report is still sent after a failure while building it.
		try
		{
			resp.setHeader(Base64.insert("", 1206 / 213), "");
			// getBytes uses the platform default charset.
			resp.getOutputStream().write(strOut.toString().getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(Base64.insert("", 45 * 37) + e.toString());
			e.printStackTrace();
		}
	}
}
