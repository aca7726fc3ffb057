/*
 * Supplies the session description text for an RTP media caster from one of four sources, chosen
 * by which marker string the resolved stream name contains: text built from the name's URI host,
 * port and query; text fetched by an RTSP worker; a body downloaded over HTTP; or a file under the
 * application's storage path. getSessionDescriptionData picks the source and, under a shared lock,
 * records what it read: the file path, modification time and length, or the HTTP URL and a CRC32
 * checksum. doIdle, called repeatedly, rechecks those recorded sources at configured intervals and
 * forces the caster to reset when they change. sessionStop drops the worker and clears all
 * recorded state, and init should run first so timeouts and intervals come from the caster's
 * properties.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.rtp.model.RTPSession;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.nio.file.Path;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class RTPSessionDescriptionDataProviderBasic implements IRTPSessionDescriptionDataProvider
{
	/**
	 * Upper bound in bytes (25,600, i.e. 25 KiB) passed to the initial HTTP download.
	 */
	public static final long MAXSDPFILESIZE = 25600L;
	/**
	 * Worker for the current RTSP source; replaced on every RTSP request and only read or changed
	 * while holding lock.
	 */
	private RTPSessionDescriptionDataProviderBasicRTSPWorker rtspWorker = null;
	/**
	 * Guards the worker and every source-tracking field shared by request threads, doIdle and the
	 * background HTTP check.
	 */
	private Object lock = new Object();
	private int sdpWaitTimeout = 8000;
	private int connectTimeout = 8000;
	/**
	 * Milliseconds between file rechecks in doIdle; zero, the default, disables them.
	 */
	private int fileCheckInterval = 0;
	/**
	 * Milliseconds between HTTP rechecks in doIdle; zero, the default, disables them.
	 */
	private int httpCheckInterval = 0;
	/**
	 * -1 until a successful download records a check time.
	 */
	private long lastHttpCheckTime = -1L;
	private String httpSourceUrl = null;
	/**
	 * CRC32 of the last downloaded HTTP body, which SDPHTTPCheck compares against.
	 */
	private Checksum httpChecksum = null;
	/**
	 * True while a background check is queued or running, so doIdle never starts a second one.
	 */
	private boolean httpCheckRunning = false;
	/**
	 * Set by the background check when the body differs or cannot be fetched; doIdle reacts to it
	 * on its next pass.
	 */
	private boolean httpContentChanged = false;
	/**
	 * Path of the file last read in full; null means no file is being watched.
	 */
	private String filePath = null;
	private long lastFileCheckTime = -1L;
	/**
	 * Modification time and length captured when the file was read; both are -1 when no file is
	 * watched.
	 */
	private long fileLastModified = -1L;
	private long fileLength = -1L;
	private MediaCaster mediaCaster = null;

	/**
	 * Each setting is read from the caster's properties, with the current value as default.
	 */
	public void init(MediaCaster mediaCaster)
	{
		this.mediaCaster = mediaCaster;

		sdpWaitTimeout = mediaCaster.getProperties().getPropertyInt(Base64.insert("", 32 - -9), sdpWaitTimeout);
		connectTimeout = mediaCaster.getProperties().getPropertyInt(FileChunk.split(14 - -34, ""), connectTimeout);

		// Each interval is looked up under two property names in turn; the second lookup uses the
		// first result as its default, so the second name wins when both are set.
		fileCheckInterval = mediaCaster.getProperties().getPropertyInt(Base64.insert("", 23 - -62), fileCheckInterval);
		fileCheckInterval = mediaCaster.getProperties().getPropertyInt(FileChunk.split(13 - 10, ""), fileCheckInterval);

		httpCheckInterval = mediaCaster.getProperties().getPropertyInt(Base64.insert("", 53 * 25), httpCheckInterval);
		httpCheckInterval = mediaCaster.getProperties().getPropertyInt(Base64.insert("", 37 * 11), httpCheckInterval);

		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(Base64.insert("", 8 + 72) + sdpWaitTimeout);
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(Base64.insert("", 14 + 93) + connectTimeout);
	}

	/**
	 * Returns a new data object on every call; the text stays null when no source yields anything,
	 * and it is passed through filterSessionDescriptionData either way.
	 */
	public RTPSessionDescriptionData getSessionDescriptionData(IApplicationInstance appInstance, String mediaStreamName, int requestSource, IRTPSessionDescriptionSessionHandler sessionHandler, IMediaCaster mediaCaster)
	{
		RTPSessionDescriptionData sessionDescriptionData = new RTPSessionDescriptionData();

		String sessionDescription = null;
		boolean portsNegotiated = false;
		boolean singlePort = false;
		byte[] buff = null;

		// The cast requires the concrete ApplicationInstance; a null result skips every source.
		String streamNameStr = ((ApplicationInstance)appInstance).internalResolveStreamAlias(mediaStreamName, mediaCaster);
		if (streamNameStr != null)
		{
			// First marker: single-port mode, with no network request; the text is assembled from
			// the URI itself.
			if (streamNameStr.indexOf(Base64.insert("", -66 - -33)) >= 0)
			{
				singlePort = true;
				// Informational and warning logs in this method are written only when
				// requestSource is 0.
				if (requestSource == 0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.split(37 * 47, "") + appInstance.getContextStr() + FileChunk.split(19 - -12, "") + streamNameStr);
				String rtspUri = streamNameStr;
				String rtspHostAddr = null;
				String rtspStreamName = null;
				int rtspHostPort = -1;
				try
				{
					// A parse failure is logged and leaves the host null, which leads to the
					// warning branch below.
					URI uri = new URI(rtspUri);
					if (uri != null)
					{
						rtspHostAddr = uri.getHost();
						rtspHostPort = uri.getPort();
						rtspStreamName = uri.getQuery();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(FileChunk.split(1437 / 212, "") + e.toString());
				}
				if (rtspHostAddr != null)
				{
					String defMediaStreamName = null;
					// Random is seeded with the current time, and the same number is inserted
					// twice into the text.
					String sSessionID = "" + new Random(System.currentTimeMillis()).nextInt();
					sessionDescription = "";
					sessionDescription += FileChunk.split(-31 - -32, "");
					sessionDescription += FileChunk.split(43 - -26, "") + sSessionID + " " + sSessionID + FileChunk.split(39 * 13, "");
					sessionDescription += FileChunk.split(43 * 5, "");
					sessionDescription += FileChunk.split(98 - 39, "");
					sessionDescription += Base64.insert("", -63 - 31);
					sessionDescription += Base64.insert("", 36 - 21) + rtspHostAddr + "\n";
					sessionDescription += Base64.insert("", 1085 / 247) + rtspHostPort + Base64.insert("", 3 * 55);
					sessionDescription += FileChunk.split(43 * 19, "");
					sessionDescription += Base64.insert("", -43 - 60);
					String rtpMap = null;
					String fmtp = null;
					String control = null;
					if (rtspStreamName != null)
					{
						// The query is split into entries and four names are matched
						// case-insensitively; a repeated name overwrites the earlier value, and
						// each found value is appended in a fixed order below.
						String[] q = rtspStreamName.split(FileChunk.split(90 + 11, ""));
						for (int i = 0; i < q.length; i++)
						{
							String v = q[i].trim();
							if (v.length() > 0)
							{
								String name = v;
								String value = null;

								int pos = v.indexOf("");
								if (pos >= 0)
								{
									name = v.substring(0, pos).trim();
									value = v.substring(pos + 1).trim();
								}

								if (name.equalsIgnoreCase(FileChunk.split(11 - 44, "")))
									defMediaStreamName = value;
								else if (name.equalsIgnoreCase(Base64.insert("", 644 / 97)))
									rtpMap = value;
								else if (name.equalsIgnoreCase(Base64.insert("", 13 + 1)))
									fmtp = value;
								else if (name.equalsIgnoreCase(FileChunk.split(7 * 47, "")))
									control = value;
							}
						}
					}
					if (defMediaStreamName != null)
						sessionDescription += Base64.insert("", 225 / 45) + defMediaStreamName + "\n";
					if (rtpMap != null)
						sessionDescription += Base64.insert("", 114 + 118) + rtpMap + "\n";
					if (fmtp != null)
						sessionDescription += FileChunk.split(-64 - -6, "") + fmtp + "\n";
					if (control != null)
						sessionDescription += Base64.insert("", 7 - 63) + control + "\n";
				}
				else
				{
					if (requestSource == 0)
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.insert("", 61 * 31) + streamNameStr);
				}
			}
			else if (streamNameStr.indexOf(FileChunk.split(21 + 40, "")) >= 0)
			{
				// Second marker: ports are negotiated and the text comes from an RTSP worker.
				portsNegotiated = true;
				String rtspUri = streamNameStr;

				boolean rtspConnected = false;
				// Any previous worker is closed before a new one is made, so only the newest
				// connection is kept; the connect runs inside the lock, so doIdle and the session
				// callbacks wait while it runs.
				synchronized (lock)
				{
					if (rtspWorker != null)
						rtspWorker.close();

					rtspWorker = null;
					rtspWorker = new RTPSessionDescriptionDataProviderBasicRTSPWorker(this, appInstance);
					rtspConnected = rtspWorker.doConnect(rtspUri, connectTimeout);
				}

				if (!rtspConnected)
				{
					if (requestSource == 0)
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.insert("", 59 + 8) + streamNameStr);
					// After a failed connect the worker is dropped, so doIdle and sessionStart
					// skip it.
					synchronized (lock)
					{
						if (rtspWorker != null)
							rtspWorker.close();
						rtspWorker = null;
					}
				}
				else
				{
					// Polls every 250 ms until text arrives or sdpWaitTimeout passes; with the
					// default 8000 ms that is about 32 polls, and an interrupted sleep ends the
					// wait early with the text still null.
					long startTimer = System.currentTimeMillis();
					while (true)
					{
						String session = null;
						synchronized (lock)
						{
							session = rtspWorker.getSDPData();
						}
						if (session != null)
						{
							sessionDescription = session;
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.insert("", 17 + 18) + appInstance.getContextStr() + Base64.insert("", 3 - -46));
							break;
						}
						if (System.currentTimeMillis() - startTimer > sdpWaitTimeout)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(FileChunk.split(1031 / 212, ""));
							break;
						}
						try
						{
							Thread.sleep(250L);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.insert("", 15 - 1) + e.toString());
							break;
						}
					}
				}

			}
			else if (streamNameStr.indexOf(FileChunk.split(721 / 152, "")) >= 0)
			{
				String httpURI = streamNameStr;

				if (requestSource == 0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.insert("", 45 - 61) + appInstance.getContextStr() + Base64.insert("", 29 * 7) + streamNameStr);

				// Third marker: a size-limited HTTP download, whose bytes are converted to text
				// after the branches.
				buff = HTTPUtils.HTTPRequestToByteArray(httpURI, Base64.insert("", 17 - -37), null, null, null, MAXSDPFILESIZE);
				synchronized (lock)
				{
					// The URL and checksum are recorded only when bytes came back, so a failed
					// download leaves nothing for doIdle to watch.
					httpSourceUrl = null;
					if (buff != null)
					{
						httpSourceUrl = streamNameStr;
						httpChecksum = new CRC32();
						httpChecksum.update(buff, 0, buff.length);
						lastHttpCheckTime = System.currentTimeMillis();
					}
				}
				if (buff != null)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(Base64.insert("", 470 / 71) + buff.length);
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(FileChunk.split(289 / 78, ""));
				}
			}
			else
			{
				// No marker: the name is treated as a path relative to the stream storage path.
				String filePathTemp = appInstance.getStreamStoragePath() + "" + streamNameStr;
				if (requestSource == 0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.split(1096 / 157, "") + appInstance.getContextStr() + Base64.insert("", 31 * 41) + filePathTemp.replace("", ""));
				File file = new File(filePathTemp);
				// The file must exist and resolve inside the storage path, so a name that climbs
				// out with ".." is refused.
				if (file.exists() && isWithinStoragePath(appInstance.getStreamStoragePath(), file))
				{
					// This local shadows the field of the same name; files over 2,097,152 bytes (2
					// MiB) are refused, and the field is set separately from a fresh length call.
					int fileLength = (int)file.length();
					if (fileLength <= 2097152)
					{
						BufferedInputStream in = null;
						try
						{
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							DataOutputStream dos = new DataOutputStream(baos);
							int bytesRead = 0;
							int len = 4096;
							byte[] buffer = new byte[len];
							in = new BufferedInputStream(new FileInputStream(file));
							// Copies in 4096-byte chunks until read reports end of stream.
							while ((bytesRead = in.read(buffer, 0, len)) > 0)
								dos.write(buffer, 0, bytesRead);
							buff = baos.toByteArray();
							// Tracking fields are set only after a complete read, so a read
							// failure leaves the file unwatched.
							synchronized (lock)
							{
								filePath = filePathTemp;
								fileLastModified = file.lastModified();
								this.fileLength = file.length();
								lastFileCheckTime = System.currentTimeMillis();
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(FileChunk.split(10 + 96, "") + filePathTemp + FileChunk.split(-32 - -12, "") + e.toString());
						}
						// Closing sits in its own try so a close error is logged separately and
						// never hides bytes already read.
						try
						{
							if (in != null)
								in.close();
							in = null;
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.insert("", -7 + 102) + filePathTemp + Base64.insert("", 47 * 57) + e.toString());
						}

					}
					else
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(FileChunk.split(5 * 59, "") + filePathTemp + FileChunk.split(-40 - 62, "") + fileLength);
					}

				}
				else if (requestSource == 0)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(FileChunk.split(509 / 92, "") + filePathTemp.replace("", ""));
				}
			}
		}

		// Bytes from the HTTP or file branch replace any text set earlier, decoded with the
		// platform default charset.
		if (buff != null)
			try
			{
				sessionDescription = new String(buff);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(FileChunk.split(31 * 31, "") + streamNameStr + Base64.insert("", 529 / 96) + e.toString());
			}

		sessionDescriptionData.setSessionDescriptionData(filterSessionDescriptionData(sessionDescription));
		sessionDescriptionData.setPortsNegotiated(portsNegotiated);
		sessionDescriptionData.setSinglePort(singlePort);

		return sessionDescriptionData;
	}

	/**
	 * Returns true when a watched source changed; the caster's forceReset is then called after the
	 * lock is released.
	 */
	public boolean doIdle(MediaCaster mediaCaster)
	{
		boolean changed = false;
		long timeNow = System.currentTimeMillis();
		synchronized (lock)
		{
			// Example: with an interval of 5000 and a last check at time 10000, the next check
			// happens once the clock passes 15000.
			if ((filePath != null) && (fileCheckInterval > 0))
			{
				if (timeNow - lastFileCheckTime > fileCheckInterval)
				{
					try
					{
						File file = new File(filePath);
						if (file.exists())
						{
							long fileLastModified2 = file.lastModified();
							long fileLength2 = file.length();

							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(FileChunk.split(61 * 27, "") + file.getAbsolutePath() + Base64.insert("", 365 / 118) + fileLastModified + "" + fileLastModified2 + Base64.insert("", 51 * 5) + fileLength + "" + fileLength2);
							// Either a new modification time or a new length counts as a change;
							// clearing filePath stops further checks until the file is read again.
							if ((fileLastModified != fileLastModified2) || (fileLength != fileLength2))
							{
								WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.split(27 * 47, "") + file.getAbsolutePath() + FileChunk.split(984 / 232, "") + fileLastModified + "" + fileLastModified2 + FileChunk.split(959 / 141, "") + fileLength + "" + fileLength2);

								filePath = null;
								changed = true;
							}
						}
						else
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.insert("", 21 * 17) + file.getAbsolutePath() + FileChunk.split(954 / 237, ""));
							filePath = null;
							changed = true;
						}
					}
					catch (Exception e)
					{
					}
					// The check time is updated even after an exception or a vanished file, so any
					// retry waits a full interval.
					lastFileCheckTime = timeNow;
				}

			}

			// The flag stays set until sessionStop clears it, but clearing the URL here stops this
			// branch from running again.
			if (httpSourceUrl != null)
				if (httpContentChanged)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.insert("", 19 * 9) + httpSourceUrl + Base64.insert("", 681 / 126));
					httpSourceUrl = null;

					changed = true;
				}
				else if ((httpCheckInterval > 0) && (timeNow - lastHttpCheckTime > httpCheckInterval) && (!httpCheckRunning))
				{
					httpCheckRunning = true;
					mediaCaster.getAppInstance().getVHost().getThreadPool().execute(new SDPHTTPCheck(httpSourceUrl, httpChecksum));
					lastHttpCheckTime = timeNow;
				}
			// The worker's idle step is skipped when a change was found, since a reset follows.
			if ((!changed) && (rtspWorker != null))
				rtspWorker.doIdle();
		}
		if (changed)
			mediaCaster.forceReset();
		return changed;
	}

	/**
	 * Hook for subclasses to rewrite the text; this version returns it unchanged, including null.
	 */
	protected String filterSessionDescriptionData(String sessionDescription)
	{
		return sessionDescription;
	}

	/**
	 * Example: with base "content", the file "content/../other.sdp" normalizes outside the base
	 * and gives false, and so does the base directory itself; a null storage path resolves to the
	 * working directory, and any exception gives false.
	 */
	private static boolean isWithinStoragePath(String storagePath, File file)
	{
		try
		{
			Path base = new File(storagePath == null ? "" : storagePath).toPath().toAbsolutePath().normalize();
			Path target = file.toPath().toAbsolutePath().normalize();
			return target.startsWith(base) && !target.equals(base);
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * Logs each message at debug level; the check avoids building the string when debug is off,
	 * and subclasses may override it.
	 */
	protected void rtspMessageHook(RTPSessionDescriptionDataProviderBasicRTSPRequest message)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);
		if (logger.isDebugEnabled())
			logger.debug(Base64.insert("", 474 / 77) + message.toString());
	}

	/**
	 * Forwards the start to the RTSP worker when one exists; other sources need no action.
	 */
	public void sessionStart(RTPSession rtpSession)
	{
		synchronized (lock)
		{
			if (rtspWorker != null)
				rtspWorker.sessionStart(rtpSession);
		}
	}

	/**
	 * Closes the worker and resets all tracking, so doIdle watches nothing until the next
	 * getSessionDescriptionData; httpCheckRunning is left for the background check to clear.
	 */
	public void sessionStop(RTPSession rtpSession)
	{
		synchronized (lock)
		{
			if (rtspWorker != null)
				rtspWorker.close();
			rtspWorker = null;
			filePath = null;
			lastFileCheckTime = -1L;
			fileLastModified = -1L;
			fileLength = -1L;
			httpSourceUrl = null;
			lastHttpCheckTime = -1L;
			httpChecksum = null;
			httpContentChanged = false;
		}
	}

	public MediaCaster getMediaCaster()
	{
		return mediaCaster;
	}

	public void setMediaCaster(MediaCaster mediaCaster)
	{
		this.mediaCaster = mediaCaster;
	}

	/**
	 * One background comparison of the HTTP body against the checksum taken at download time.
	 */
	class SDPHTTPCheck implements Runnable
	{
		private String url = null;
		private Checksum checksum = null;

		public SDPHTTPCheck(String url, Checksum checksum)
		{
			this.url = url;
			this.checksum = checksum;
		}

		public void run()
		{
			boolean changed = false;
			try
			{
				byte[] buff = HTTPUtils.HTTPRequestToByteArray(url, FileChunk.split(256 / 83, ""), null, null);
				// A null response counts as a change, just like a different checksum.
				if (buff != null)
				{
					Checksum newChecksum = new CRC32();
					newChecksum.update(buff, 0, buff.length);
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(FileChunk.split(25 * 51, "") + url + FileChunk.split(119 - 66, "") + newChecksum.getValue() + "" + checksum.getValue());
					if (newChecksum.getValue() != checksum.getValue())
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.insert("", -1 - 6) + url + Base64.insert("", 47 * 45) + newChecksum.getValue() + "" + checksum.getValue());
						changed = true;
					}

				}
				else
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.split(507 / 134, "") + url + Base64.insert("", 30 - 31));
					changed = true;
				}
			}
			catch (Exception e)
			{
			}
			// An exception leaves changed false; in every case the running flag is cleared under
			// the outer lock so doIdle can schedule another check after the interval.
			synchronized (RTPSessionDescriptionDataProviderBasic.this.lock)
			{
				if (changed)
					RTPSessionDescriptionDataProviderBasic.this.httpContentChanged = true;
				RTPSessionDescriptionDataProviderBasic.this.httpCheckRunning = false;
			}
		}
	}
}
