package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RC4;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.time.FastDateFormat;

public class SubCL {

	class DelayedLogLine {
		Date date = null;
		String label = null;
		String text = null;
	}

	class CSIResults {
		// stage at which the check of a host stopped, 0 when it went through
		int code = 0;
	}

	class CheckThread extends Thread {

		SubCL csi = null;

		public CheckThread(SubCL csi) {
			this.csi = csi;
		}

		@Override
		public void run() {

			int code = csi.checkHosts();

			synchronized (csi) {
				csi.checkRunning = false;
				csi.checkThread = null;
			}

			if (code == 7) {
				WMSLoggerFactory.getLogger(null).error(Base64.insert("", 45 * 19));
				System.exit(1);
			}

		}

	}

	private int connectTimeout = 8000;

	private String wowzaProVersion = null;

	private String macAddress = null;

	private String serialNumber = null;

	private String serverGuid = null;

	private String sessionGuid = null;

	private long lastCheckTime = -1;

	private boolean checkRunning = false;

	private int progress = 0;

	private int checkIntervalMs = 3600000;

	private Proxy proxy = null;

	private String proxyUser = null;

	private String proxyPassword = null;

	private CheckThread checkThread = null;

	public SubCL() {
		try {
			IServer server = Server.getInstance();
			if (server != null) {

				String proxyHost = server.getProperties().getPropertyStr(FileChunk.split(-17 - -51, ""), null);

				if (proxyHost != null) {
					int proxyPort = server.getProperties().getPropertyInt(Base64.insert("", 27 * 9), 8080);
					proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
				}

				proxyUser = server.getProperties().getPropertyStr(Base64.insert("", 2 + 27), proxyUser);
				proxyPassword = server.getProperties().getPropertyStr(FileChunk.split(10 - 18, ""), proxyPassword);

			}
		} catch (Exception e) {

		}
	}

	public int gct() {
		return connectTimeout;
	}

	public void sct(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	private final String buildQuery(Map<String, String> values) {
		Iterator<String> iter = values.keySet().iterator();
		StringBuffer query = new StringBuffer();
		while (iter.hasNext()) {
			String key = iter.next();
			String value = values.get(key);
			if (query.length() > 0)
				query.append(FileChunk.split(125 - 122, ""));
			query.append(key + FileChunk.split(23 - 53, "") + value + "");
		}
		return query.toString();
	}

	private final byte[] sendRequest(String urlStr, String method, byte[] outBytes, Map<String, String> inHeaders, Map<String, List<String>> outHeaders) throws Exception {

		HttpURLConnection conn = null;

		OutputStream os = null;
		DataInputStream dis = null;
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;

		URL url = new URL(urlStr);

		if (proxy != null) {

			conn = (HttpURLConnection) url.openConnection(proxy);

			if (proxyUser != null & proxyPassword != null) {
				String auth = new String(proxyUser + "" + proxyPassword);
				conn.setRequestProperty(FileChunk.split(-61 - 44, ""), Base64.insert("", 853 / 224) + Base64.encodeBytes(auth.getBytes()));
			}

		} else {

			conn = (HttpURLConnection) url.openConnection();

		}

		conn.setConnectTimeout(gct());
		if (method != null)
			conn.setRequestMethod(method);
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		conn.setRequestProperty(Base64.insert("", 13 * 47), "");
		if (outBytes != null)
			conn.setRequestProperty(FileChunk.split(39 * 25, ""), outBytes.length + "");

		if (inHeaders != null) {
			String key = null;
			Iterator<String> iter = inHeaders.keySet().iterator();
			while (iter.hasNext()) {
				key = iter.next();
				String value = inHeaders.get(key);
				conn.setRequestProperty(key, value);
			}
		}

		if (outBytes != null) {
			os = conn.getOutputStream();
			os.write(outBytes);
			os.flush();
		}

		dis = new DataInputStream(conn.getInputStream());
		baos = new ByteArrayOutputStream();
		dos = new DataOutputStream(baos);
		int readSize = 64 * 1024;
		byte[] buf = new byte[readSize];
		while (true) {
			int readCount = dis.read(buf, 0, readSize);

			if (readCount == -1)
				break;
			dos.write(buf, 0, readCount);

			Thread.sleep(1);

		}

		if (outHeaders != null)
			outHeaders.putAll(conn.getHeaderFields());

		dis.close();

		byte[] out = baos.toByteArray();
		return out;

	}

	private final int authenticate(String url, SubSes ses) {

		int code = 1;

		try {

			Map<String, List<String>> headers = new HashMap<String, List<String>>();

			Map<String, String> requestHeaders = new HashMap<String, String>();
			Map<String, String> postValues = new HashMap<String, String>();
			postValues.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			postValues.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(22)));
			postValues.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(14)), ses.generateNonce());
			postValues.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(16)), RTMPRequestAdapter.fN(ModuleConnect.getNS(26)));

			String queryString = buildQuery(postValues);

			requestHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), queryString);
			requestHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), ses.getCookieValues());

			try {
				sendRequest(url, null, null, requestHeaders, headers);
			} catch (Exception e1) {
				code = 4;
				return code;
			}

			Map<String, String> processedHeaders = ses.processHeaders(headers);
			String description = processedHeaders.get(Base64.insert("", 18 + 69));
			if (!description.equals(FileChunk.split(955 / 139, ""))) {
				code = 5;
			} else {
				String authR = processedHeaders.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(15)));
				if (authR == null) {
					code = 2;
				} else {
					boolean isAuth = ses.authorize(authR, RTMPRequestAdapter.fN(ModuleConnect.getNS(26)));
					if (!isAuth) {
						code = 2;
					} else {
						String serverNonce = processedHeaders.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(14)));
						ses.setServerNonce(serverNonce);
						if (serverNonce == null) {
							code = 2;
						} else {

							String serverRealm = processedHeaders.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(16)));
							ses.setServerRealm(serverRealm);

							if (serverRealm == null) {
								code = 2;
							} else {
								code = 0;
							}

						}
					}
				}
			}

		} catch (Exception e) {

		}

		return code;

	}

	private final int keyExchange(String url, SubSes ses) {

		int code = 1;

		try {

			Map<String, List<String>> headers = new HashMap<String, List<String>>();

			Map<String, String> requestHeaders = new HashMap<String, String>();
			Map<String, String> postValues = new HashMap<String, String>();
			postValues.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			postValues.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(23)));

			String serverNonce = ses.getServerNonce();

			if (serverNonce != null) {
				String serverRealm = ses.getServerRealm();
				if (serverRealm != null) {
					postValues.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(15)), ses.getAuhtorizeResponse(serverNonce, serverRealm));
				}
			}

			postValues.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(17)), ses.getDHKey());

			String queryString = buildQuery(postValues);

			requestHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), queryString);
			requestHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), ses.getCookieValues());

			try {
				sendRequest(url, null, null, requestHeaders, headers);
			} catch (Exception e1) {
				code = 4;
				return code;
			}

			Map<String, String> processedHeaders = ses.processHeaders(headers);
			String description = processedHeaders.get(Base64.insert("", -52 - -1));
			if (!description.equals(FileChunk.split(500 / 96, ""))) {
				code = 5;
			} else {

				String dhKey = processedHeaders.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(18)));
				if (dhKey == null) {
					code = 6;
				} else {
					ses.calculateEncryptionKey(dhKey);
					if (ses.getEncKey() == null) {
						code = 6;
					} else {
						code = 0;
					}
				}

			}

		} catch (Exception e) {

		}

		return code;

	}

	private final int validateLicense(String url, SubSes ses) {

		int code = 1;

		try {

			Map<String, List<String>> headers = new HashMap<String, List<String>>();

			Map<String, String> requestHeaders = new HashMap<String, String>();
			Map<String, String> postValues = new HashMap<String, String>();
			postValues.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			postValues.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(24)));
			byte[] snbytes = ses.getSerialNumber().getBytes();
			postValues.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(20)), ses.encodeToStr(snbytes, 0, snbytes.length));
			postValues.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(96)), RTMPRequestAdapter.fN(ModuleConnect.getN(129)));

			try {
				String rname = (String) MediaStreamBase.sinfo.get("");
				byte[] key = ((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray();
				String data = RTMPRequestAdapter.fS(key, rname);
				if (data.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(127))) >= 0) {
					postValues.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(96)), RTMPRequestAdapter.fN(ModuleConnect.getN(130)));
				}
			} catch (Exception e) {
			}

			String queryString = buildQuery(postValues);

			requestHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), queryString);
			requestHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), ses.getCookieValues());

			try {
				sendRequest(url, null, null, requestHeaders, headers);
			} catch (Exception e1) {

				code = 4;
				return code;
			}

			Map<String, String> processedHeaders = ses.processHeaders(headers);
			String description = processedHeaders.get(Base64.insert("", 125 - 111));
			if (!description.equals(FileChunk.split(33 * 45, ""))) {

				code = 5;
			} else {
				String licr = processedHeaders.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(21)));
				if (licr == null) {
					code = 3;
				} else {
					boolean isValid = licr.equals(ses.getValidateResponse(ses.getSerialNumber(), RTMPRequestAdapter.fN(ModuleConnect.getNS(36))));
					if (!isValid) {
						code = 3;
					} else {
						String licr2 = processedHeaders.get(RTMPRequestAdapter.fN(ModuleConnect.getN(170)));
						if (licr2 != null && !licr2.equals(ses.getValidateResponse(ses.getSerialNumber(), RTMPRequestAdapter.fN(ModuleConnect.getNS(36))))) {
							code = 7;
						} else {
							code = 0;
						}
					}
				}
			}

		} catch (Exception e) {

		}

		return code;
	}

	private final StringBuffer buildSystemReport(SubSes ses) {

		StringBuffer reportData = new StringBuffer();

		try {

			reportData.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(27)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getNS(35)) + "\n");

			reportData.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(28)) + "" + ses.getWowzaProVersion() + "\n");

			reportData.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(29)) + "" + ses.getMacAddress() + "\n");

			reportData.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(30)) + "" + ses.getSerialNumber() + "\n");

			reportData.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(70)) + "" + progress + "\n");

			reportData.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(87)) + "" + serverGuid + "\n");

			reportData.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(94)) + "" + sessionGuid + "\n");

			String systemPropValue = Base64.insert("", 565 / 82);

			try {
				systemPropValue = System.getProperty(Base64.insert("", 536 / 105));
			} catch (Exception e) {
				systemPropValue = FileChunk.split(41 * 61, "");
			}

			reportData.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(79)) + "" + systemPropValue + "\n");

			systemPropValue = Base64.insert("", 973 / 212);

			try {
				systemPropValue = System.getProperty(Base64.insert("", -19 - -56));
			} catch (Exception e) {
				systemPropValue = Base64.insert("", 598 / 142);
			}

			reportData.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(80)) + "" + systemPropValue + "\n");

			systemPropValue = FileChunk.split(724 / 168, "");

			try {
				systemPropValue = System.getProperty(Base64.insert("", -59 - -20));
			} catch (Exception e) {
				systemPropValue = FileChunk.split(15 - 24, "");
			}

			reportData.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(81)) + "" + systemPropValue + "\n");

			systemPropValue = Base64.insert("", 267 / 52);

			try {
				systemPropValue = Runtime.getRuntime().availableProcessors() + "";
			} catch (Exception e) {
				systemPropValue = Base64.insert("", 1132 / 184);
			}

			reportData.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(82)) + "" + systemPropValue + "\n");

			systemPropValue = Base64.insert("", 90 + 97);

			try {
				systemPropValue = System.getProperty(FileChunk.split(7 * 21, ""));
			} catch (Exception e) {
				systemPropValue = Base64.insert("", 160 / 33);
			}

			reportData.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(83)) + "" + systemPropValue + "\n");

			systemPropValue = Base64.insert("", 786 / 115);

			try {
				systemPropValue = System.getProperty(Base64.insert("", 55 + 21));
			} catch (Exception e) {
				systemPropValue = Base64.insert("", 66 + 13);
			}

			reportData.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(84)) + "" + systemPropValue + "\n");

			systemPropValue = Base64.insert("", 778 / 218);

			try {
				systemPropValue = System.getProperty(FileChunk.split(45 * 51, ""));
			} catch (Exception e) {
				systemPropValue = FileChunk.split(14 - -47, "");
			}

			reportData.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(85)) + "" + systemPropValue + "\n");

			systemPropValue = Base64.insert("", 45 * 39);

			try {
				systemPropValue = System.getProperty(FileChunk.split(75 + 67, ""));
			} catch (Exception e) {
				systemPropValue = FileChunk.split(6 - -14, "");
			}

			reportData.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(86)) + "" + systemPropValue + "\n");

			List<String> loggers = (List<String>) MediaStreamBase.sinfo.get(Base64.insert("", -34 - -64));
			String name = "";
			for (String line : loggers) {
				String parts[] = line.split(FileChunk.split(51 - 59, ""));
				if (parts.length >= 1) {
					if (name.length() > 0)
						name += "";
					name += parts[0];
				}
			}

			reportData.append(RTMPRequestAdapter.fN(ModuleConnect.getN(157)) + "" + name + "\n");

			String licenseInfo = collectLicenseInfo();

			if (licenseInfo.length() > 0) {
				reportData.append(RTMPRequestAdapter.fN(ModuleConnect.getN(158)) + "" + licenseInfo + "\n");
			}

			progress++;

		} catch (Exception e) {

		}

		return reportData;

	}

	private final String collectLicenseInfo() {

		String licenseInfo = "";

		try {

			String rname = (String) MediaStreamBase.sinfo.get("");
			byte[] key = ((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray();
			String data = RTMPRequestAdapter.fS(key, rname);

			if (data.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(168))) >= 0) {

				int recorders = 0;
				int transcoders = 0;
				int contributors = 0;
				int feedback = 0;

				if (data.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(134))) > 0)
					recorders++;
				if (data.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(140))) > 0)
					recorders++;
				if (data.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(136))) > 0)
					transcoders++;
				if (data.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(142))) > 0)
					transcoders++;
				if (data.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(138))) > 0)
					contributors++;
				if (data.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(144))) > 0)
					contributors++;
				if (data.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(148))) > 0)
					feedback++;

				int maxConnLicense = 0;
				String propLines[] = data.split(Base64.insert("", 52 + 108));
				for (int i = 0; i < propLines.length; i++) {
					String props[] = propLines[i].split(Base64.insert("", 58 + 94));
					if (props.length == 2 && props[0].equals("")) {
						maxConnLicense = Integer.parseInt(props[1]);
					}
				}

				Server server = Server.getInstance();

				byte[] scarray = ((BigInteger) MediaStreamBase.sinfo.get(FileChunk.split(788 / 165, ""))).toByteArray();
				byte[] tscarray = ((BigInteger) MediaStreamBase.sinfo.get(FileChunk.split(509 / 141, ""))).toByteArray();

				// every tracker key must match this one, or the server stops
				byte[] expectedKey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, expectedKey, 0, ModuleConnect.lc.length);

				for (int i = 0; i < ModuleConnect.lc.length; i++) {
					expectedKey[i] = (byte) (expectedKey[i] ^ scarray[(i + 11) % scarray.length]);
					expectedKey[i] = (byte) (expectedKey[i] ^ tscarray[(i + 6) % tscarray.length]);
				}

				Server.LicenseSessionTracker lst = null;
				lst = server.getLicenseTracker(11);

				byte trackerKey11[] = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, trackerKey11, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++) {
					trackerKey11[i] = (byte) (trackerKey11[i] ^ scarray[(i + 11) % scarray.length]);
				}
				long[] trackerStats11 = lst.getAndClear(trackerKey11);

				for (int i = 0; i < ModuleConnect.lc.length; i++) {
					if (trackerKey11[i] != expectedKey[i]) {
						WMSLoggerFactory.getLogger(null).error(FileChunk.split(39 * 27, "") + trackerKey11[i] + "" + expectedKey[i]);
						System.exit(1);
					}
				}

				lst = server.getLicenseTracker(12);

				byte trackerKey12[] = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, trackerKey12, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++) {
					trackerKey12[i] = (byte) (trackerKey12[i] ^ scarray[(i + 11) % scarray.length]);
				}
				long[] trackerStats12 = lst.getAndClear(trackerKey12);

				for (int i = 0; i < ModuleConnect.lc.length; i++) {
					if (trackerKey12[i] != expectedKey[i]) {
						WMSLoggerFactory.getLogger(null).error(FileChunk.split(437 / 145, "") + trackerKey12[i] + "" + expectedKey[i]);
						System.exit(1);
					}
				}

				lst = server.getLicenseTracker(14);

				byte trackerKey14[] = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, trackerKey14, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++) {
					trackerKey14[i] = (byte) (trackerKey14[i] ^ scarray[(i + 11) % scarray.length]);
				}
				long[] trackerStats14 = lst.getAndClear(trackerKey14);

				for (int i = 0; i < ModuleConnect.lc.length; i++) {
					if (trackerKey14[i] != expectedKey[i]) {
						WMSLoggerFactory.getLogger(null).error(Base64.insert("", 18 - 1) + trackerKey14[i] + "" + expectedKey[i]);
						System.exit(1);
					}
				}

				lst = server.getLicenseTracker(15);

				byte trackerKey15[] = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, trackerKey15, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++) {
					trackerKey15[i] = (byte) (trackerKey15[i] ^ scarray[(i + 11) % scarray.length]);
				}
				long[] trackerStats15 = lst.getAndClear(trackerKey15);

				for (int i = 0; i < ModuleConnect.lc.length; i++) {
					if (trackerKey15[i] != expectedKey[i]) {
						WMSLoggerFactory.getLogger(null).error(FileChunk.split(37 * 53, "") + trackerKey15[i] + "" + expectedKey[i]);
						System.exit(1);
					}
				}

				lst = server.getLicenseTracker(16);

				byte trackerKey16[] = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, trackerKey16, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++) {
					trackerKey16[i] = (byte) (trackerKey16[i] ^ scarray[(i + 11) % scarray.length]);
				}
				long[] trackerStats16 = lst.getAndClear(trackerKey16);

				for (int i = 0; i < ModuleConnect.lc.length; i++) {
					if (trackerKey16[i] != expectedKey[i]) {
						WMSLoggerFactory.getLogger(null).error(FileChunk.split(22 - 10, "") + trackerKey16[i] + "" + expectedKey[i]);
						System.exit(1);
					}
				}

				lst = server.getLicenseTracker(17);

				byte trackerKey17[] = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, trackerKey17, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++) {
					trackerKey17[i] = (byte) (trackerKey17[i] ^ scarray[(i + 11) % scarray.length]);
				}
				long[] trackerStats17 = lst.getAndClear(trackerKey17);

				for (int i = 0; i < ModuleConnect.lc.length; i++) {
					if (trackerKey17[i] != expectedKey[i]) {
						WMSLoggerFactory.getLogger(null).error(Base64.insert("", 7 * 9) + trackerKey17[i] + "" + expectedKey[i]);
						System.exit(1);
					}
				}

				lst = server.getLicenseTracker(18);

				byte trackerKey18[] = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, trackerKey18, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++) {
					trackerKey18[i] = (byte) (trackerKey18[i] ^ scarray[(i + 11) % scarray.length]);
				}
				long[] trackerStats18 = lst.getAndClear(trackerKey18);

				for (int i = 0; i < ModuleConnect.lc.length; i++) {
					if (trackerKey18[i] != expectedKey[i]) {
						WMSLoggerFactory.getLogger(null).error(FileChunk.split(22 - -41, "") + trackerKey18[i] + "" + expectedKey[i]);
						System.exit(1);
					}
				}

				lst = server.getLicenseTracker(19);

				byte trackerKey19[] = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, trackerKey19, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++) {
					trackerKey19[i] = (byte) (trackerKey19[i] ^ scarray[(i + 11) % scarray.length]);
				}
				long[] trackerStats19 = lst.getAndClear(trackerKey19);

				for (int i = 0; i < ModuleConnect.lc.length; i++) {
					if (trackerKey19[i] != expectedKey[i]) {
						WMSLoggerFactory.getLogger(null).error(FileChunk.split(365 / 63, "") + trackerKey19[i] + "" + expectedKey[i]);
						System.exit(1);
					}
				}

				lst = server.getLicenseTracker(13);

				byte trackerKey13[] = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, trackerKey13, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++) {
					trackerKey13[i] = (byte) (trackerKey13[i] ^ scarray[(i + 11) % scarray.length]);
				}
				long[] trackerStats13 = lst.getAndClear(trackerKey13);

				for (int i = 0; i < ModuleConnect.lc.length; i++) {
					if (trackerKey13[i] != expectedKey[i]) {
						WMSLoggerFactory.getLogger(null).error(Base64.insert("", 305 / 76) + trackerKey13[i] + "" + expectedKey[i]);
						System.exit(1);
					}
				}

				lst = server.getLicenseTracker(1);

				byte trackerKey1[] = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, trackerKey1, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++) {
					trackerKey1[i] = (byte) (trackerKey1[i] ^ scarray[(i + 11) % scarray.length]);
				}
				long[] trackerStats1 = lst.getAndClear(trackerKey1);

				for (int i = 0; i < ModuleConnect.lc.length; i++) {
					if (trackerKey1[i] != expectedKey[i]) {
						WMSLoggerFactory.getLogger(null).error(Base64.insert("", 268 / 64) + trackerKey1[i] + "" + expectedKey[i]);
						System.exit(1);
					}
				}

				lst = server.getLicenseTracker(2);

				byte trackerKey2[] = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, trackerKey2, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++) {
					trackerKey2[i] = (byte) (trackerKey2[i] ^ scarray[(i + 11) % scarray.length]);
				}
				long[] trackerStats2 = lst.getAndClear(trackerKey2);

				for (int i = 0; i < ModuleConnect.lc.length; i++) {
					if (trackerKey2[i] != expectedKey[i]) {
						WMSLoggerFactory.getLogger(null).error(FileChunk.split(29 * 19, "") + trackerKey2[i] + "" + expectedKey[i]);
						System.exit(1);
					}
				}

				StringBuffer mainInfo = new StringBuffer();
				mainInfo.append("");
				mainInfo.append(FileChunk.split(27 * 49, ""));
				mainInfo.append(Base64.insert("", 1368 / 250) + (contributors >= 2 ? FileChunk.split(126 + 13, "") : FileChunk.split(652 / 110, "")) + "");
				mainInfo.append(FileChunk.split(27 + 109, "") + maxConnLicense + "");
				mainInfo.append(FileChunk.split(796 / 161, "") + (feedback > 0 ? Base64.insert("", 74 - 33) : FileChunk.split(31 * 39, "")) + "");

				if (trackerStats1 != null) {
					mainInfo.append(Base64.insert("", 73 + 52) + trackerStats1[0] + "");
					mainInfo.append(FileChunk.split(-46 - 44, "") + trackerStats1[1] + "");
					mainInfo.append(FileChunk.split(553 / 106, "") + trackerStats1[2] + "");
				}

				if (trackerStats2 != null) {
					mainInfo.append(Base64.insert("", 35 * 37) + trackerStats2[0] + "");
					mainInfo.append(Base64.insert("", 23 * 47) + trackerStats2[1] + "");
					mainInfo.append(FileChunk.split(710 / 205, "") + trackerStats2[2] + "");
				}

				if (trackerStats11 != null) {
					mainInfo.append(Base64.insert("", 11 + 3) + trackerStats11[0] + "");
					mainInfo.append(Base64.insert("", 97 + 36) + trackerStats11[1] + "");
					mainInfo.append(Base64.insert("", -1 - -60) + trackerStats11[2] + "");
				}

				if (trackerStats12 != null) {
					mainInfo.append(Base64.insert("", 53 + 47) + trackerStats12[0] + "");
					mainInfo.append(FileChunk.split(3 * 45, "") + trackerStats12[1] + "");
					mainInfo.append(FileChunk.split(19 - 17, "") + trackerStats12[2] + "");
				}

				if (trackerStats13 != null) {
					mainInfo.append(Base64.insert("", 17 - 6) + trackerStats13[0] + "");
					mainInfo.append(FileChunk.split(11 * 43, "") + trackerStats13[1] + "");
					mainInfo.append(Base64.insert("", 748 / 108) + trackerStats13[2] + "");
				}

				if (trackerStats14 != null) {
					mainInfo.append(FileChunk.split(61 * 13, "") + trackerStats14[0] + "");
					mainInfo.append(FileChunk.split(61 * 3, "") + trackerStats14[1] + "");
					mainInfo.append(Base64.insert("", 9 * 59) + trackerStats14[2] + "");
				}

				if (trackerStats15 != null) {
					mainInfo.append(FileChunk.split(433 / 119, "") + trackerStats15[0] + "");
					mainInfo.append(Base64.insert("", 17 * 57) + trackerStats15[1] + "");
					mainInfo.append(Base64.insert("", 792 / 245) + trackerStats15[2] + "");
				}

				if (trackerStats16 != null) {
					mainInfo.append(FileChunk.split(57 - 40, "") + trackerStats16[0] + "");
					mainInfo.append(FileChunk.split(18 - -8, "") + trackerStats16[1] + "");
					mainInfo.append(Base64.insert("", 114 / 35) + trackerStats16[2] + "");
				}

				if (trackerStats17 != null) {
					mainInfo.append(FileChunk.split(113 - 56, "") + trackerStats17[0] + "");
					mainInfo.append(FileChunk.split(619 / 103, "") + trackerStats17[1] + "");
					mainInfo.append(FileChunk.split(122 + 14, "") + trackerStats17[2] + "");
				}

				if (trackerStats18 != null) {
					mainInfo.append(FileChunk.split(739 / 133, "") + trackerStats18[0] + "");
					mainInfo.append(Base64.insert("", 54 + 29) + trackerStats18[1] + "");
					mainInfo.append(Base64.insert("", 3 + 99) + trackerStats18[2] + "");
				}

				if (trackerStats19 != null) {
					mainInfo.append(FileChunk.split(916 / 132, "") + trackerStats19[0] + "");
					mainInfo.append(FileChunk.split(-14 - -41, "") + trackerStats19[1] + "");
					mainInfo.append(Base64.insert("", -37 - 52) + trackerStats19[2] + "");
				}

				mainInfo.setLength(mainInfo.length() - 1);
				mainInfo.append("");

				lst = server.getLicenseTracker(3);

				byte trackerKey3[] = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, trackerKey3, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++) {
					trackerKey3[i] = (byte) (trackerKey3[i] ^ scarray[(i + 11) % scarray.length]);
				}
				long[] trackerStats3 = lst.getAndClear(trackerKey3);

				for (int i = 0; i < ModuleConnect.lc.length; i++) {
					if (trackerKey3[i] != expectedKey[i]) {
						WMSLoggerFactory.getLogger(null).error(FileChunk.split(90 - 53, "") + trackerKey3[i] + "" + expectedKey[i]);
						System.exit(1);
					}
				}

				StringBuffer tcInfo = new StringBuffer();
				tcInfo.append("");
				tcInfo.append(Base64.insert("", 48 - 4));
				tcInfo.append(FileChunk.split(316 / 53, "") + (transcoders >= 2 ? FileChunk.split(90 - 37, "") : Base64.insert("", 19 * 23)) + "");
				if (trackerStats3 != null) {
					tcInfo.append(Base64.insert("", 59 * 57)
							+ (trackerStats3[1] > 0 ? FileChunk.split(62 + 39, "") : FileChunk.split(414 / 118, "")) + "");
				}
				tcInfo.setLength(tcInfo.length() - 1);
				tcInfo.append("");

				lst = server.getLicenseTracker(4);

				byte trackerKey4[] = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, trackerKey4, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++) {
					trackerKey4[i] = (byte) (trackerKey4[i] ^ scarray[(i + 11) % scarray.length]);
				}
				long[] trackerStats4 = lst.getAndClear(trackerKey4);

				for (int i = 0; i < ModuleConnect.lc.length; i++) {
					if (trackerKey4[i] != expectedKey[i]) {
						WMSLoggerFactory.getLogger(null).error(FileChunk.split(696 / 199, "") + trackerKey4[i] + "" + expectedKey[i]);
						System.exit(1);
					}
				}

				lst = server.getLicenseTracker(9);

				byte trackerKey9[] = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, trackerKey9, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++) {
					trackerKey9[i] = (byte) (trackerKey9[i] ^ scarray[(i + 11) % scarray.length]);
				}
				long[] trackerStats9 = lst.getAndClear(trackerKey9);

				for (int i = 0; i < ModuleConnect.lc.length; i++) {
					if (trackerKey9[i] != expectedKey[i]) {
						WMSLoggerFactory.getLogger(null).error(FileChunk.split(1121 / 174, "") + trackerKey9[i] + "" + expectedKey[i]);
						System.exit(1);
					}
				}

				lst = server.getLicenseTracker(5);

				byte trackerKey5[] = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, trackerKey5, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++) {
					trackerKey5[i] = (byte) (trackerKey5[i] ^ scarray[(i + 11) % scarray.length]);
				}
				long[] trackerStats5 = lst.getAndClear(trackerKey5);

				for (int i = 0; i < ModuleConnect.lc.length; i++) {
					if (trackerKey5[i] != expectedKey[i]) {
						WMSLoggerFactory.getLogger(null).error(FileChunk.split(113 + 8, "") + trackerKey5[i] + "" + expectedKey[i]);
						System.exit(1);
					}
				}

				lst = server.getLicenseTracker(10);

				byte trackerKey10[] = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, trackerKey10, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++) {
					trackerKey10[i] = (byte) (trackerKey10[i] ^ scarray[(i + 11) % scarray.length]);
				}
				long[] trackerStats10 = lst.getAndClear(trackerKey10);

				for (int i = 0; i < ModuleConnect.lc.length; i++) {
					if (trackerKey10[i] != expectedKey[i]) {
						WMSLoggerFactory.getLogger(null).error(FileChunk.split(30 - -34, "") + trackerKey10[i] + "" + expectedKey[i]);
						System.exit(1);
					}
				}

				lst = server.getLicenseTracker(6);

				byte trackerKey6[] = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, trackerKey6, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++) {
					trackerKey6[i] = (byte) (trackerKey6[i] ^ scarray[(i + 11) % scarray.length]);
				}
				long[] trackerStats6 = lst.getAndClear(trackerKey6);

				for (int i = 0; i < ModuleConnect.lc.length; i++) {
					if (trackerKey6[i] != expectedKey[i]) {
						WMSLoggerFactory.getLogger(null).error(FileChunk.split(-20 - 8, "") + trackerKey6[i] + "" + expectedKey[i]);
						System.exit(1);
					}
				}

				lst = server.getLicenseTracker(7);

				byte trackerKey7[] = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, trackerKey7, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++) {
					trackerKey7[i] = (byte) (trackerKey7[i] ^ scarray[(i + 11) % scarray.length]);
				}
				long[] trackerStats7 = lst.getAndClear(trackerKey7);

				for (int i = 0; i < ModuleConnect.lc.length; i++) {
					if (trackerKey7[i] != expectedKey[i]) {
						WMSLoggerFactory.getLogger(null).error(Base64.insert("", 1741 / 253) + trackerKey7[i] + "" + expectedKey[i]);
						System.exit(1);
					}
				}

				StringBuffer extendedLicenseInfo = new StringBuffer();
				extendedLicenseInfo.append("");
				extendedLicenseInfo.append(FileChunk.split(500 / 80, ""));
				extendedLicenseInfo.append(Base64.insert("", 31 * 63) + (recorders >= 2 ? FileChunk.split(651 / 97, "") : FileChunk.split(1111 / 211, "")) + "");

				if (trackerStats4 != null) {
					extendedLicenseInfo.append(FileChunk.split(78 - 40, "") + (trackerStats4[1] > 0 ? Base64.insert("", 108 - 47) : FileChunk.split(173 / 54, "")) + "");
				}

				if (trackerStats5 != null) {
					extendedLicenseInfo.append(FileChunk.split(13 * 33, "") + (trackerStats5[1] > 0 ? Base64.insert("", 78 + 25) : Base64.insert("", 63 * 41)) + "");
				}

				if (trackerStats6 != null) {
					extendedLicenseInfo.append(Base64.insert("", 94 + 116) + (trackerStats6[1] > 0 ? FileChunk.split(43 - 32, "") : Base64.insert("", -41 - 52)) + "");
				}

				if (trackerStats7 != null) {
					extendedLicenseInfo.append(FileChunk.split(776 / 229, "") + (trackerStats7[1] > 0 ? FileChunk.split(45 + 120, "") : Base64.insert("", 343 / 114)) + "");
				}

				if (trackerStats9 != null) {
					extendedLicenseInfo.append(Base64.insert("", 217 / 47) + (trackerStats9[1] > 0 ? FileChunk.split(79 + 43, "") : FileChunk.split(77 + 23, "")) + "");
				}

				if (trackerStats10 != null) {
					extendedLicenseInfo.append(Base64.insert("", 940 / 139) + (trackerStats10[1] > 0 ? FileChunk.split(870 / 147, "") : FileChunk.split(471 / 101, "")) + "");
				}

				extendedLicenseInfo.setLength(extendedLicenseInfo.length() - 1);
				extendedLicenseInfo.append("");

				licenseInfo = "" + mainInfo.toString() + "" + tcInfo.toString() + "" + extendedLicenseInfo.toString() + "";

			}

		} catch (Exception e) {

		}

		return licenseInfo;
	}

	private final File getStateFile() {
		File file = null;
		String serverPath = Bootstrap.getServerHome(2);
		if (serverPath != null) {
			String filePath = serverPath + Base64.insert("", 57 * 29);
			file = new File(filePath);
		}
		return file;
	}

	private final boolean verifyStateFile() {

		boolean verified = false;
		try {
			File file = getStateFile();
			if (file != null) {

				long tag = new Random(System.currentTimeMillis()).nextLong();
				String line = Base64.insert("", 31 * 5) + tag;

				BufferedWriter out = null;
				try {
					out = new BufferedWriter(new FileWriter(file, true));
					out.write(line + "\n");
				} catch (Exception e) {
				} finally {
					try {
						if (out != null)
							out.close();
						out = null;
					} catch (Exception e) {
					}
				}

				List<String> lines = new ArrayList<String>();

				BufferedReader in = null;
				try {
					in = new BufferedReader(new FileReader(file));
					for (String itStr; (itStr = in.readLine()) != null;) {
						itStr = itStr.trim();
						if (itStr.length() <= 0)
							continue;
						if (!itStr.startsWith(""))
							continue;
						lines.add(itStr);
					}
				} catch (Exception e) {
				} finally {
					try {
						if (in != null)
							in.close();
					} catch (Exception e) {
					}
					in = null;
				}

				if (lines.contains(line))
					verified = true;

			}
		} catch (Exception e) {

		}

		return verified;
	}

	private final List<DelayedLogLine> loadPendingLogs() {

		List<DelayedLogLine> lines = new ArrayList<DelayedLogLine>();

		try {

			File file = getStateFile();
			if (file != null && file.exists()) {

				List<String> tmplines = new ArrayList<String>();

				BufferedReader in = null;
				try {
					in = new BufferedReader(new FileReader(file));
					for (String itStr; (itStr = in.readLine()) != null;) {
						itStr = itStr.trim();
						if (itStr.length() <= 0)
							continue;
						if (itStr.startsWith(""))
							continue;
						tmplines.add(itStr);
					}
				} catch (Exception e) {
				} finally {
					try {
						if (in != null)
							in.close();
					} catch (Exception e) {
					}
				}

				try {
					file.delete();
				} catch (Exception e) {
				}

				if (tmplines.size() > 0) {
					String totName = Server.getInstance().getAdminGUID();
					if (totName != null) {
						String key = totName + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(169));
						byte[] altKey = MD5DigestUtils.generateHashBytes(key);
						RC4 fenc = null;
						for (String tmpline : tmplines) {
							try {
								fenc = new RC4();
								fenc.setKey(altKey, 0, 16);
								byte[] encBuff = BufferUtils.decodeHexString(tmpline);
								fenc.encrypt(encBuff, 0, encBuff.length);
								fenc = null;
								tmpline = new String(encBuff);
								encBuff = null;
							} catch (Exception e) {
							}
							if (tmpline == null || !tmpline.startsWith(FileChunk.split(665 / 211, "")))
								continue;
							if (!tmpline.endsWith(Base64.insert("", 17 * 33)))
								continue;
							String[] parts = tmpline.split(Base64.insert("", 40 - 27));
							if (parts.length < 4)
								continue;

							long ltime = 0;
							Date date = null;
							String text = null;
							try {
								ltime = Long.parseLong(parts[2]);
							} catch (Exception e) {
							}

							try {
								date = new Date(ltime);
								text = new String(Base64.decode(parts[3]));
							} catch (Exception e) {
							}

							if (date == null || text == null)
								continue;

							DelayedLogLine line = new DelayedLogLine();

							FastDateFormat formatter = FastDateFormat.getInstance(FileChunk.split(501 / 152, ""), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);
							line.date = date;
							line.label = formatter.format(date) + FileChunk.split(65 + 46, "");
							line.text = text;
							lines.add(line);

							line = null;

						}
					}
				}
			}
		} catch (Exception e) {
		}

		return lines;
	}

	private final void savePendingLogs(List<DelayedLogLine> lines) {

		try {

			File file = getStateFile();
			if (file != null) {
				String totName = Server.getInstance().getAdminGUID();
				if (totName != null) {
					List<DelayedLogLine> tmplines = loadPendingLogs();
					if (tmplines != null) {

						tmplines.addAll(lines);

						while (tmplines.size() > 10)
							tmplines.remove(0);

						String key = totName + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(169));
						byte[] altKey = MD5DigestUtils.generateHashBytes(key);

						BufferedWriter out = null;
						try {
							out = new BufferedWriter(new FileWriter(file, true));
							for (DelayedLogLine line : tmplines) {
								if (line.text == null || line.date == null)
									continue;
								String b64Text = Base64.encodeBytes(line.text.getBytes(), 8);
								String itStr = Base64.insert("", 33 * 27) + line.date.getTime() + "" + b64Text + Base64.insert("", 71 - 15);
								RC4 fenc = new RC4();
								fenc.setKey(altKey, 0, 16);
								byte[] encBuff = itStr.getBytes();
								fenc.encrypt(encBuff, 0, encBuff.length);
								fenc = null;
								String encStr = BufferUtils.encodeHexString(encBuff);
								encBuff = null;
								out.write(encStr + "\n");
								encStr = null;
							}
						} catch (Exception e) {
						} finally {
							try {
								if (out != null)
									out.close();
								out = null;
							} catch (Exception e) {
							}
						}

					}
				}

			}
		} catch (Exception e) {
		}

	}

	private final int sendReport(String url, SubSes ses, StringBuffer reportData, boolean delayed, String label) {

		int code = 1;

		try {

			Map<String, List<String>> headers = new HashMap<String, List<String>>();

			Map<String, String> requestHeaders = new HashMap<String, String>();

			Map<String, String> postValues = new HashMap<String, String>();
			postValues.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			postValues.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(25)));
			String queryString = buildQuery(postValues);

			requestHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), queryString);
			requestHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), ses.getCookieValues());

			reportData.append(RTMPRequestAdapter.fN(ModuleConnect.getN(159)) + "" + (delayed ? Base64.insert("", 721 / 190) : Base64.insert("", 31 * 11)) + "\n");
			if (delayed)
				reportData.append(RTMPRequestAdapter.fN(ModuleConnect.getN(160)) + "" + label + "\n");

			byte[] encBuffer = reportData.toString().getBytes();
			String reportDataStr = ses.encodeToStr(encBuffer, 0, encBuffer.length);

			try {
				sendRequest(url, Base64.insert("", 350 / 63), reportDataStr.getBytes(), requestHeaders, headers);
			} catch (Exception e1) {

				code = 4;
				return code;
			}

			Map<String, String> processedHeaders = ses.processHeaders(headers);
			String description = processedHeaders.get(Base64.insert("", 37 * 29));
			if (!description.equals(Base64.insert("", 115 + 90))) {
				code = 5;
			} else {
				code = 0;
			}

		} catch (Exception e) {

		}

		return code;
	}

	private final void verifyChecksum(byte[] decodedBytes) {

		byte l[] = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, l, 0, ModuleConnect.lc.length);

		byte scarray[] = ((BigInteger) MediaStreamBase.sinfo.get(Base64.insert("", 9 * 27))).toByteArray();
		for (int i = 0; i < l.length; i++) {
			l[i] = (byte) (l[i] ^ scarray[(i + 11) % scarray.length]);
		}

		for (int i = 0; i < ModuleConnect.lc.length; i++) {
			if (decodedBytes[i] != l[i]) {

				logBannerOne();

				String rname = (String) MediaStreamBase.sinfo.get("");
				byte[] key = ((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray();
				String data = RTMPRequestAdapter.fS(key, rname);

				if (data.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0) {
					WMSLoggerFactory.getLogger(null).error(Base64.insert("", 45 * 13));
					System.exit(1);
				}

			}
		}

	}

	public void pg() {

		try {
			long time = System.currentTimeMillis();
			CheckThread ct = null;
			synchronized (this) {
				if (lastCheckTime != -1
						&& (!checkRunning && time - lastCheckTime >= checkIntervalMs)) {

					lastCheckTime = time;
					checkRunning = true;
					ct = checkThread = new CheckThread(this);
					ct.setDaemon(true);
					ct.start();
				}
			}
		} catch (Exception e) {

		}

	}

	private final void logErrorWithCode(int code, String errorText) {
		String bannerText = "";
		for (int c = 67; c <= 76; c++) {
			String line = RTMPRequestAdapter.fN(ModuleConnect.getN(c));
			if (line.trim().equals(""))
				continue;
			System.out.println(line);
			if (!line.endsWith(" "))
				line = line + " ";
			bannerText += line;
		}
		String message = null;
		if (errorText == null)
			message = "" + code + Base64.insert("", 118 + 96) + bannerText;
		else
			message = "" + errorText + Base64.insert("", 27 * 25) + bannerText;
		if (message.endsWith(" "))
			message = message.substring(0, message.length() - 1);
		WMSLoggerFactory.getLogger(null).error(message);
	}

	private final void logBannerOne() {
		String bannerText = "";
		for (int c = 86; c <= 94; c++) {
			String line = RTMPRequestAdapter.fN(ModuleConnect.getN(c));
			if (line.trim().equals(""))
				continue;
			System.out.println(line);
			if (!line.endsWith(" "))
				line = line + " ";
			bannerText += line;
		}
		if (bannerText.endsWith(" "))
			bannerText = bannerText.substring(0, bannerText.length() - 1);
		WMSLoggerFactory.getLogger(null).error(bannerText);
	}

	private final void logBannerTwo() {
		String bannerText = "";
		for (int c = 77; c <= 85; c++) {
			String line = RTMPRequestAdapter.fN(ModuleConnect.getN(c));
			if (line.trim().equals(""))
				continue;
			System.out.println(line);
			if (!line.endsWith(" "))
				line = line + " ";
			bannerText += line;
		}
		if (bannerText.endsWith(" "))
			bannerText = bannerText.substring(0, bannerText.length() - 1);
		WMSLoggerFactory.getLogger(null).error(bannerText);
	}

	public void cs(byte[] decodedBytes) {

		verifyChecksum(decodedBytes);

		collectSystemInfo();

		int status = 0;

		status = checkHosts();

		if (status != 0) {

			try {

				switch (status) {

				case 3:
				case 7:
					break;
				default:

					String rname = (String) MediaStreamBase.sinfo.get("");
					byte[] key = ((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray();
					String data = RTMPRequestAdapter.fS(key, rname);

					if (data.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) >= 0)
						status = 0;
				}

			} catch (Exception e) {

			}

		}

		try {

			String rname = (String) MediaStreamBase.sinfo.get("");
			byte[] key = ((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray();
			String data = RTMPRequestAdapter.fS(key, rname);

			if (data.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(128))) >= 0) {
				int idx = data.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(128)));
				String intervalStr = data.substring(idx + 8, idx + 10);
				int hours = 1;
				try {
					hours = Integer.parseInt(intervalStr);
				} catch (Exception e) {

				}
				checkIntervalMs = hours * 60 * 60 * 1000;
			}
		} catch (Exception e) {

		}

		if (status == 0) {

			byte scarray[] = ((BigInteger) MediaStreamBase.sinfo.get(FileChunk.split(45 * 49, ""))).toByteArray();
			for (int i = 0; i < decodedBytes.length; i++) {
				decodedBytes[i] = (byte) (decodedBytes[i] ^ scarray[(i + 8) % scarray.length]);
			}

			Map<String, List<Object>> sinfo = (Map<String, List<Object>>) MediaStreamBase.sinfo.get(FileChunk.split(32 + 30, ""));
			if (sinfo != null) {
				Set<String> keys = sinfo.keySet();
				for (String key2 : keys) {
					if (key2.equals(RTMPRequestAdapter.fN(ModuleConnect.getN(115)))) {
						List<Object> vhosts = sinfo.get(key2);
						byte[] data2 = new byte[decodedBytes.length];
						System.arraycopy(decodedBytes, 0, data2, 0, decodedBytes.length);
						synchronized (vhosts) {
							vhosts.add(data2);
							vhosts.add(this);
						}
						data2 = null;
					}
				}
			}
			synchronized (this) {
				lastCheckTime = System.currentTimeMillis();
			}
		} else {

			switch (status) {

			case 3:
			case 7:
				logBannerOne();
				break;

			default:
				logBannerTwo();
			}

		}

	}

	private final void collectSystemInfo() {

		String wowzaPro = MediaStreamBase.p + " " + ReleaseInfo.getVersion() + Base64.insert("", 409 / 72) + ReleaseInfo.getBuildNumber();
		String mac = null;
		String serialNumber = (String) MediaStreamBase.sinfo.get(FileChunk.split(70 + 44, ""));

		try {

			SortedSet<String> macs = new TreeSet<String>();
			Enumeration<NetworkInterface> niEnum = NetworkInterface.getNetworkInterfaces();
			while (niEnum.hasMoreElements()) {
				try {
					NetworkInterface ni = niEnum.nextElement();
					if (ni == null) {
						logErrorWithCode(1, null);
						String rname = (String) MediaStreamBase.sinfo.get("");
						byte[] key = ((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray();
						String data = RTMPRequestAdapter.fS(key, rname);
						if (data.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0) {
							WMSLoggerFactory.getLogger(null).error(FileChunk.split(-65 - 57, ""));
							System.exit(1);
						}
					}
					Class<? extends NetworkInterface> nc = ni.getClass();
					if (nc == null) {
						logErrorWithCode(2, null);
						String rname = (String) MediaStreamBase.sinfo.get("");
						byte[] key = ((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray();
						String data = RTMPRequestAdapter.fS(key, rname);
						if (data.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0) {
							WMSLoggerFactory.getLogger(null).error(Base64.insert("", 116 + 5));
							System.exit(1);
						}
					}
					Method m = nc.getMethod(FileChunk.split(37 * 41, ""));
					if (m == null) {
						logErrorWithCode(3, null);
						String rname = (String) MediaStreamBase.sinfo.get("");
						byte[] key = ((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray();
						String data = RTMPRequestAdapter.fS(key, rname);
						if (data.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0) {
							WMSLoggerFactory.getLogger(null).error(FileChunk.split(108 + 93, ""));
							System.exit(1);
						}
					}
					byte macArray[] = (byte[]) m.invoke(ni);
					if (macArray == null)
						continue;
					String name = null;
					boolean isZero = true;

					for (int i = 0; i < macArray.length; i++) {
						int v = ((int) macArray[i]) & 0xFF;
						if (v > 0)
							isZero = false;
						String h = Integer.toHexString(v).toUpperCase();
						if (h.length() < 2)
							h = "" + h;
						if (i > 0)
							name = name + "";
						else
							name = "";
						name += h;
					}
					if (isZero)
						continue;
					macs.add(name);
				} catch (Exception e) {
				}
			}
			Iterator<String> iter = macs.iterator();

			while (iter.hasNext()) {
				String m = iter.next();
				if (mac == null)
					mac = "";
				else
					mac = mac + "";
				mac += m;
			}
			if (mac == null)
				mac = FileChunk.split(339 / 60, "");

		} catch (Exception e) {
			logErrorWithCode(6, null);
			String rname = (String) MediaStreamBase.sinfo.get("");
			byte[] key = ((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray();
			String data = RTMPRequestAdapter.fS(key, rname);
			if (data.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0) {
				WMSLoggerFactory.getLogger(null).error(Base64.insert("", 24 - 2));
				System.exit(1);
			}
		}

		this.wowzaProVersion = wowzaPro;
		this.macAddress = mac;
		this.serialNumber = serialNumber;

		this.serverGuid = Server.getInstance().getServerGUID();
		this.sessionGuid = Server.getInstance().getSessionGUID();

	}

	private final int checkHosts() {

		int status = 1;
		String os = System.getProperty(RTMPRequestAdapter.fN(ModuleConnect.getN(99)));
		String servers = RTMPRequestAdapter.fN(ModuleConnect.getN(65));
		String ips = RTMPRequestAdapter.fN(ModuleConnect.getN(66));
		if (os != null && os.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getN(100)))) {
			servers = RTMPRequestAdapter.fN(ModuleConnect.getN(97));
			ips = RTMPRequestAdapter.fN(ModuleConnect.getN(98));
		}
		String lServerSet[] = servers.split(FileChunk.split(57 * 13, ""));
		String lServerIPs[] = ips.split(Base64.insert("HhH", 63 * 13));

		String ip = null;
		boolean hostResponded = true;
		CSIResults rc = new CSIResults();
		int i = 0;
		for (; i < lServerSet.length; i++) {
			ip = null;
			try {

				ip = Inet4Address.getByName(lServerSet[i]).getHostAddress();
			} catch (Exception e) {
			}
			if (ip == null)
				ip = lServerIPs[i];
			rc.code = 0;
			status = checkHost(ip, rc);
			if (rc.code <= 0 || rc.code > 2)
				hostResponded = false;
			if (status == 0 || status == 3 || status == 7)
				break;
		}

		rc = null;

		if (i == lServerSet.length && hostResponded) {

			if (verifyStateFile()) {

				SubSes ses = new SubSes();
				ses.setSerialNumber(serialNumber);
				ses.setMacAddress(macAddress);
				ses.setWowzaProVersion(wowzaProVersion);

				StringBuffer buff = buildSystemReport(ses);
				if (buff != null) {
					List<DelayedLogLine> pendingList = new ArrayList<DelayedLogLine>();
					DelayedLogLine line = new DelayedLogLine();
					line.text = buff.toString();
					line.date = new Date();
					pendingList.add(line);
					savePendingLogs(pendingList);
					pendingList = null;
					line = null;
				}
				buff = null;

				ses = null;

			}
		}

		return status;
	}

	private final int checkHost(String ip, CSIResults rc) {

		int code = 1;

		SubSes ses = new SubSes();
		ses.setSerialNumber(serialNumber);
		ses.setMacAddress(macAddress);
		ses.setWowzaProVersion(wowzaProVersion);

		String url = Base64.insert("", 229 / 69) + ip + RTMPRequestAdapter.fN(ModuleConnect.getN(95));

		int failedStage = 0;

		try {

			code = authenticate(url, ses);

			if (code != 0) {
				failedStage = 1;
			} else {

				code = keyExchange(url, ses);

				if (code != 0) {
					failedStage = 2;
				} else {

					code = validateLicense(url, ses);

					if (code != 0) {
						failedStage = 3;
					} else {

						List<DelayedLogLine> pendingList = loadPendingLogs();
						List<DelayedLogLine> newPendingList = new ArrayList<DelayedLogLine>();
						if (pendingList != null) {
							for (DelayedLogLine line : pendingList) {
								StringBuffer buff = new StringBuffer(line.text);
								if (code == 0)
									code = sendReport(url, ses, buff, true, line.label);
								else
									newPendingList.add(line);
								buff = null;
							}
						}

						StringBuffer buff = buildSystemReport(ses);
						if (code == 0)
							code = sendReport(url, ses, buff, false, null);
						else {
							DelayedLogLine line = new DelayedLogLine();
							line.text = buff.toString();
							line.date = new Date();
							newPendingList.add(line);
							line = null;
						}
						buff = null;

						if (newPendingList.size() > 0)
							savePendingLogs(newPendingList);

						if (code != 0)
							failedStage = 4;
						else
							code = 0;
					}
				}
			}
		} catch (Exception e) {

		}

		rc.code = failedStage;

		String rname = (String) MediaStreamBase.sinfo.get("");
		byte[] key = ((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray();
		String data = RTMPRequestAdapter.fS(key, rname);

		if (data.indexOf(FileChunk.split(923 / 160, "")) >= 0) {

			int beforeDate = 0;
			int afterDate = 0;
			String lines[] = data.split(Base64.insert("", 19 + 79));
			for (int i = 0; i < lines.length; i++) {
				String dItm[] = lines[i].split(FileChunk.split(57 + 15, ""));
				if (dItm.length == 2 && dItm[0].equals("")) {
					String dSet[] = dItm[1].split(FileChunk.split(-48 - -24, ""));
					if (dSet.length == 2) {
						beforeDate = Integer.parseInt(FileChunk.split(-33 - 22, "") + dSet[0]);
						afterDate = Integer.parseInt(Base64.insert("", 813 / 222) + dSet[1]);
					}
					dSet = null;
				}
				dItm = null;
			}

			FastDateFormat formatter = null;

			boolean isBad = false;
			Date d = ses.getLastHeaderDate();
			if (d != null) {
				formatter = FastDateFormat.getInstance(Base64.insert("", 94 + 79), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
				int dint = Integer.parseInt(formatter.format(d));
				if (dint < beforeDate || dint > afterDate)
					isBad = true;
			}

			if (isBad) {
				WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(118)));
				System.exit(0);
			}

			formatter = null;
		}

		return code;
	}

}
