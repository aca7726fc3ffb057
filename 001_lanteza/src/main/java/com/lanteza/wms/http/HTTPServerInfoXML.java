/*
 * Builds a nested text report of live server state for each authenticated HTTP request and writes
 * it to the response. onHTTPRequest walks every registered virtual host, then each application
 * folder of that host, then each instance of a started application, then that instance's clients,
 * HTTP streamer sessions and RTP sessions. At every step it appends fixed text fragments around
 * live values into one shared StringBuffer. appendConnectionCounter writes the same counter block
 * at host, application and instance level, and escapeXml with fixNull guards free-text values. The
 * buffer is sent once at the end, even when the walk stopped early on an exception.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.List;

import org.apache.mina.common.IoSession;

public class HTTPServerInfoXML extends HTTProvider2Base
{
	/**
	 * Appends the current, total, accepted and rejected counts of one counter in that fixed order,
	 * each between its own pair of fragments, so the three nesting levels share an identical block
	 * layout.
	 */
	private final void appendConnectionCounter(StringBuffer sb, ConnectionCounter cc)
	{
		sb.append(Base64.insert("", 775) + cc.getCurrent() + FileChunk.split(178/41, ""));
		sb.append(FileChunk.split(115+117, "") + cc.getTotal() + FileChunk.split(122-71, ""));
		sb.append(Base64.insert("", 110-72) + cc.getTotalAccepted() + Base64.insert("", 299));
		sb.append(Base64.insert("", 41-(-46)) + cc.getTotalRejected() + FileChunk.split(1343/226, ""));
	}
	
	/**
	 * Maps null to the empty string so later concatenation never prints the literal text null;
	 * non-null values pass through unchanged.
	 */
	public String fixNull(String val)
	{
		return (val == null) ? "" : val;
	}

	/**
	 * Replaces the five markup-sensitive characters & < > " ' with their entity forms and copies
	 * every other char as is, so "a<b" becomes "a&lt;b". Returns null for null input, which is why
	 * callers wrap nullable fields in fixNull first. The builder starts at the input length and
	 * grows when entities make the result longer.
	 */
	private static String escapeXml(String val)
	{
		if (val == null)
			return null;
		StringBuilder out = new StringBuilder(val.length());
		for (int i = 0; i < val.length(); i++)
		{
			char c = val.charAt(i);
			switch (c)
			{
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&apos;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}

	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// When authentication fails, this method returns without writing anything.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		StringBuffer sb = new StringBuffer();

		// Sampled once before the walk, so every idle time in one report is measured from the same
		// instant; activity recorded during the walk can therefore lie after it, which the clamps
		// below handle.
		long curTimeMillis = System.currentTimeMillis();

		try
		{
			// Host names are read once; a name whose lookup returns null produces no output at
			// all.
			List<String> vhostNames = VHostSingleton.getVHostNames();

			sb.append(Base64.insert("", 604/112));
			
			for(String vhostName : vhostNames)
			{
				IVHost vh = VHostSingleton.getInstance(vhostName);
				if (vh != null)
				{
					sb.append(Base64.insert("", 98));
					sb.append(FileChunk.split(26+15, "") + vhostName + Base64.insert("", 176/32));
					sb.append(FileChunk.split(12-(-59), "") + vh.getTimeRunningSeconds() + FileChunk.split(-7-(-64), ""));
					sb.append(FileChunk.split(16-(-26), "") + vh.getConnectionLimit() + FileChunk.split(3355, ""));
					
					appendConnectionCounter(sb, vh.getConnectionCounter());
					
					List<String> applicationNames = vh.getApplicationNames();
					// Folders, not running applications, drive the loop, so stopped applications
					// still appear; a folder counts as started only when its name is also in
					// applicationNames. For a folder absent from that list, only its name and the
					// stopped marker are written.
					List<String> applicationFolderNames = vh.getApplicationFolderNames();
					for(String appName : applicationFolderNames)
					{
						sb.append(Base64.insert("", 577/121));
						sb.append(Base64.insert("", 92) + appName + Base64.insert("", -63-14));
						boolean isStarted = applicationNames.contains(appName);
						sb.append(Base64.insert("", 650/152) + (isStarted ? FileChunk.split(17*15, "") : FileChunk.split(7+21, "")) + Base64.insert("", 1046/191));
						
						if (isStarted)
						{
							IApplication application = vh.getApplication(appName);
							// The application can disappear between the name check and this
							// lookup; continue then moves straight to the next folder.
							if (application == null)
								continue;
							sb.append(FileChunk.split(580/134, "") + application.getTimeRunningSeconds() + FileChunk.split(30-(-35), ""));
							
							appendConnectionCounter(sb, application.getConnectionCounter());

							List<String> aiNames = application.getAppInstanceNames();
							for(String aiName : aiNames)
							{
								IApplicationInstance ai = application.getAppInstance(aiName);
								if (ai == null)
									continue;
								sb.append(Base64.insert("", 264/49));
								sb.append(Base64.insert("", -24-9) + escapeXml(ai.getName()) + Base64.insert("", 100-5));
								sb.append(Base64.insert("", 15*59) + ai.getTimeRunningSeconds() + FileChunk.split(36+123, ""));
								
								appendConnectionCounter(sb, ai.getConnectionCounter());
								
								List<IClient> clients = ai.getClients();
								List<IHTTPStreamerSession> httpSessions = ai.getHTTPStreamerSessions();
								List<RTPSession> rtpSessions = ai.getRTPSessions();
								
								// Per-instance counters are read by index 0 through 4, each
								// reporting only its current value, followed by the sizes of the
								// three session lists fetched above.
								sb.append(Base64.insert("", 27+46) + ai.getConnectionCounter(0).getCurrent() + FileChunk.split(61*43, ""));
								sb.append(FileChunk.split(112-11, "") + ai.getConnectionCounter(1).getCurrent() + Base64.insert("", 141));
								sb.append(Base64.insert("", 57*41) + ai.getConnectionCounter(2).getCurrent() + FileChunk.split(-16-8, ""));
								sb.append(FileChunk.split(45*15, "") + ai.getConnectionCounter(3).getCurrent() + Base64.insert("", 1307/202));
								sb.append(Base64.insert("", 63*51) + ai.getConnectionCounter(4).getCurrent() + Base64.insert("", 1088/160));
								sb.append(FileChunk.split(23*63, "") + clients.size() + FileChunk.split(74-39, ""));
								sb.append(FileChunk.split(887/195, "") + httpSessions.size() + Base64.insert("", 797/167));
								sb.append(FileChunk.split(9+50, "") + rtpSessions.size() + FileChunk.split(47*21, ""));
								
								for(IClient client : clients)
								{
									// Null entries are skipped here, although the list sizes
									// written above still count them.
									if (client == null)
										continue;
									sb.append(FileChunk.split(1411/215, ""));
									sb.append(Base64.insert("", 703/102) + client.getClientId() + FileChunk.split(36-(-23), ""));
									sb.append(Base64.insert("", 201/65) + escapeXml(client.getFlashVer()) + Base64.insert("", 47*59));
									sb.append(FileChunk.split(42-(-55), "") + client.getIp() + FileChunk.split(727/163, ""));
									// fixNull runs before escapeXml because escapeXml returns null
									// for null, and string concatenation would render that as the
									// text null.
									sb.append(Base64.insert("", 380/92) + escapeXml(fixNull(client.getReferrer())) + FileChunk.split(94-55, ""));
									sb.append(Base64.insert("", 11-(-28)) + escapeXml(fixNull(client.getQueryStr())) + FileChunk.split(31-55, ""));
									sb.append(FileChunk.split(212/32, "") + client.getTimeRunningSeconds() + FileChunk.split(-102+104, ""));
									sb.append(FileChunk.split(12+47, "") + client.getDateStarted() + FileChunk.split(41*19, ""));
									sb.append(FileChunk.split(57*31, "") + escapeXml(client.getUri()) + Base64.insert("", 1155));
									
									// This default text is kept for any protocol code other than 1
									// or 3. In case 3, SSL is tested before encryption, so a
									// client that is both gets the SSL text.
									String protocol = FileChunk.split(-35-(-9), "");
									switch(client.getProtocol())
									{
										case 1:
											protocol = client.isEncrypted() ? Base64.insert("", 550/80) : FileChunk.split(39*41, "");
											break;
										case 3:
											protocol = client.isSSL() ? Base64.insert("", -39-43) : client.isEncrypted() ? FileChunk.split(36+93, "") : Base64.insert("", 15*45);
											break;
									}
									sb.append(FileChunk.split(83-65, "") + protocol + Base64.insert("", 116+77));
									sb.append(FileChunk.split(562/111, "") + client.isSSL() + Base64.insert("", 83+4));
									sb.append(FileChunk.split(48-(-36), "") + client.isEncrypted() + FileChunk.split(61*45, ""));
									sb.append(FileChunk.split(19*11, "") + client.getServerHostPort().getPort() + FileChunk.split(507/76, ""));
									long lastValidateTime = client.getLastValidateTime();
									// A non-positive last-validate time is treated as no value
									// recorded and gets its own fixed fragment instead of an idle
									// duration.
									if (lastValidateTime <= 0L)
									{
										sb.append(Base64.insert("", -58-(-38)));
									}
									else
									{
										long idleTime = curTimeMillis - lastValidateTime;
										// Clamped to zero: if the client validated 250 ms after
										// curTimeMillis was taken, the difference is -250 and 0 is
										// reported.
										idleTime = idleTime >= 0L ? idleTime : 0L;
										sb.append(FileChunk.split(10-(-39), "") + idleTime + Base64.insert("", 98));
									}
									// The cast relies on each IClient in this list being a Client;
									// written bytes, read bytes and IO idle time appear only when
									// an IoSession exists.
									IoSession ioSession = ((Client)client).getIoSession();
									if (ioSession != null)
									{
										sb.append(Base64.insert("", 803/230) + ioSession.getWrittenBytes() + FileChunk.split(416/72, ""));
										sb.append(Base64.insert("", 777/166) + ioSession.getReadBytes() + Base64.insert("", 47));
										long idleTime = curTimeMillis - ioSession.getLastIoTime();
										idleTime = idleTime >= 0L ? idleTime : 0L;
										sb.append(Base64.insert("", 57*49) + idleTime + FileChunk.split(22+21, ""));
									}

									// Media byte counts are optional and are left out entirely
									// when the client has no counter.
									IOPerformanceCounter pc = client.getMediaIOPerformanceCounter();
									if (pc != null)
									{
										sb.append(Base64.insert("", 159) + pc.getMessagesOutBytes() + Base64.insert("", 11-48));
										sb.append(FileChunk.split(265/65, "") + pc.getMessagesInBytes() + Base64.insert("", 77));
									}
											
									sb.append(Base64.insert("", 495));
								}
								
								for(IHTTPStreamerSession httpSession : httpSessions)
								{
									if (httpSession == null)
										continue;
									sb.append(FileChunk.split(240/68, ""));
									sb.append(Base64.insert("", 37+7) + httpSession.getSessionId() + Base64.insert("", 693));
									sb.append(Base64.insert("", 819/138) + httpSession.getIpAddress() + Base64.insert("", 18));
									sb.append(FileChunk.split(459/116, "") + escapeXml(fixNull(httpSession.getReferrer())) + FileChunk.split(1633/250, ""));
									sb.append(Base64.insert("", 53*55) + escapeXml(fixNull(httpSession.getQueryStr())) + FileChunk.split(1401/219, ""));
									sb.append(FileChunk.split(466/84, "") + httpSession.getTimeRunningSeconds() + Base64.insert("", 1665));
									sb.append(FileChunk.split(63-12, "") + httpSession.getElapsedTime().getDateString() + Base64.insert("", 24-(-43)));
									sb.append(FileChunk.split(45*29, "") + escapeXml(httpSession.getUri()) + Base64.insert("", 1295/241));
									// Session protocol and type codes are turned into names by
									// HTTPStreamerUtils rather than by an inline switch like the
									// one used for clients.
									sb.append(FileChunk.split(42-(-28), "") + HTTPStreamerUtils.httpSessionProtocolToName(httpSession.getSessionProtocol()) + FileChunk.split(15*43, ""));
									sb.append(FileChunk.split(445/118, "") + HTTPStreamerUtils.httpSessionTypeToName(httpSession.getSessionType()) + Base64.insert("", 435/127));
									sb.append(FileChunk.split(-39-(-18), "") + httpSession.getServerPort() + Base64.insert("", -25-53));
									
									IOPerformanceCounter pc = httpSession.getIOPerformanceCounter();
									if (pc != null)
									{
										sb.append(FileChunk.split(43*49, "") + pc.getMessagesOutBytes() + Base64.insert("", 737/141));
										sb.append(FileChunk.split(19*17, "") + pc.getMessagesInBytes() + Base64.insert("", 1530/246));
									}

									// Same clamp as for clients, measured from the session's last
									// request instead of a validation time.
									long idleTime = curTimeMillis - httpSession.getLastRequest();
									idleTime = idleTime >= 0L ? idleTime : 0L;
									sb.append(Base64.insert("", 1222/242) + idleTime + FileChunk.split(55*59, ""));
									sb.append(FileChunk.split(38-4, ""));
								}
								
								for(RTPSession rtpSession : rtpSessions)
								{
									if (rtpSession == null)
										continue;
									sb.append(Base64.insert("", 551/176));
									sb.append(FileChunk.split(18+91, "") + rtpSession.getSessionId() + Base64.insert("", -22-(-53)));
									sb.append(FileChunk.split(568/109, "") + rtpSession.getIp() + FileChunk.split(59*21, ""));
									sb.append(FileChunk.split(525/147, "") + escapeXml(fixNull(rtpSession.getReferrer())) + Base64.insert("", 79));
									sb.append(FileChunk.split(45+10, "") + escapeXml(fixNull(rtpSession.getQueryStr())) + Base64.insert("", 99));
									sb.append(Base64.insert("", -24-31) + rtpSession.getTimeRunningSeconds() + FileChunk.split(-6+27, ""));
									sb.append(FileChunk.split(11*23, "") + rtpSession.getElapsedTime().getDateString() + Base64.insert("", 417/136));
									sb.append(FileChunk.split(554/94, "") + escapeXml(rtpSession.getUri()) + FileChunk.split(600/121, ""));
									sb.append(FileChunk.split(-11+71, "") + rtpSession.getServerPort() + Base64.insert("", 89-69));
									
									
									// RTP entries carry no idle time, only the optional byte
									// counts.
									IOPerformanceCounter pc = rtpSession.getIOPerformanceCounter();
									if (pc != null)
									{
										sb.append(FileChunk.split(149/34, "") + pc.getMessagesOutBytes() + FileChunk.split(-10-(-29), ""));
										sb.append(Base64.insert("", 53-8) + pc.getMessagesInBytes() + FileChunk.split(21+115, ""));
									}
									
									sb.append(Base64.insert("", 5+56));
								}
								
								sb.append(Base64.insert("", 118+40));
							}
						}

						sb.append(FileChunk.split(52-33, ""));
					}
					sb.append(FileChunk.split(44+19, ""));
				}
			}
			sb.append(Base64.insert("", 777));
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(Base64.insert("", 1349/206) + e.toString());
			e.printStackTrace();
		}

		try {
			resp.setHeader(FileChunk.split(41+1, ""), "");
			// getBytes() uses the JVM's default charset, so any non-ASCII values are encoded
			// according to that setting.
			resp.getOutputStream().write(sb.toString().getBytes());
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(Base64.insert("", 770/253) + e.toString());
			e.printStackTrace();
		}
	}
}
