/*
 * Calls the HTTP providers and policy handlers with the small Request and Response defined here,
 * then checks the response code and the bytes written to the response's buffer. Request returns
 * its second constructor argument as the path, URI, URL and every header, so one string steers
 * each provider. Policy files are written into a per-test temporary folder. Their paths reach a
 * provider or handler through setProperties before the request is made. The version and
 * connection-count checks rebuild the expected text from the running server's own release info and
 * counters.
 */
package com.lanteza.wms.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Answers of the HTTP providers, called as the HTTP request adapter calls them. The request and
 * response are small in-memory ones; header names are the code's own (hidden) strings, so the
 * request answers every header name with the same value.
 */
public class HTTPProvidersTest
{
	/**
	 * JUnit creates a fresh folder before each test and deletes it afterwards, so file names only
	 * have to be unique within one test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * getHeader, getRequestURI, getRequestURL and getPath all return the header field, so a
	 * provider that routes on the path and one that reads any header see the same string; passing
	 * null leaves the request with no path at all.
	 */
	static class Request implements IHTTPRequest
	{
		String queryString = null;
		String header = null;

		Request(String queryString, String header)
		{
			this.queryString = queryString;
			this.header = header;
		}

		public void parseBodyForParams(boolean urlDecode) {}
		public void parseBodyForParams() {}
		public String getHeader(String key) { return header; }
		public int getIntHeader(String key) { return 0; }
		public Set<String> getHeaderNames() { return new HashSet<String>(); }
		public Map<String, String> getHeaderMap() { return new HashMap<String, String>(); }
		public String getMethod() { return "GET"; }
		public String getQueryString() { return queryString; }
		public int getContentLength() { return 0; }
		public String getRequestURI() { return header; }
		public String getRequestURL() { return header; }
		public String getContentType() { return null; }
		public String getParameter(String key) { return null; }
		public Set<String> getParameterNames() { return new HashSet<String>(); }
		public String[] getParameterValues(String key) { return null; }
		public Map<String, List<String>> getParameterMap() { return new HashMap<String, List<String>>(); }
		public InputStream getInputStream() { return new ByteArrayInputStream(new byte[0]); }
		public String getProtocol() { return "HTTP/1.1"; }
		public String getScheme() { return "http"; }
		public String getServerName() { return "localhost"; }
		public int getServerPort() { return 1935; }
		public String getRemoteAddr() { return "127.0.0.1"; }
		public String getRemoteHost() { return "127.0.0.1"; }
		public boolean isSecure() { return false; }
		public Locale getLocale() { return Locale.ENGLISH; }
		public String getPath() { return header; }
	}

	static class Response implements IHTTPResponse
	{
		/**
		 * Collects everything a provider writes, so a test reads the body with toString() or
		 * checks size() for zero.
		 */
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Map<String, String> headers = new HashMap<String, String>();
		/**
		 * Starts at 200, so an asserted 200 shows only that no other code was set.
		 */
		int responseCode = 200;

		public OutputStream getOutputStream() { return out; }
		public boolean containsHeader(String key) { return headers.containsKey(key); }
		public void setHeader(String key, String value) { headers.put(key, value); }
		/**
		 * Int headers are kept as their decimal text in the same map, so 42 is stored as "42".
		 */
		public void setIntHeader(String key, int value) { headers.put(key, ""+value); }
		public Map getHeaders() { return headers; }
		public String getHeader(String key) { return headers.get(key); }
		public void setResponseCode(int code) { responseCode = code; }
		public int getIntHeader(String key) { return 0; }
		public int getHeaderSize() { return headers.size(); }
		public RtmpResponseMessage getRTMPResponse() { return null; }
	}

	/**
	 * Writes content into a new file of the temporary folder and returns it; newFile throws if the
	 * name already exists in this test's folder.
	 */
	File policyFile(String name, String content) throws Exception
	{
		File file = folder.newFile(name);
		FileWriter writer = new FileWriter(file);
		writer.write(content);
		writer.close();
		return file;
	}

	/**
	 * Wraps the file's path in a WMSProperties object that the tests hand to setProperties.
	 */
	static WMSProperties pathProperty(File file)
	{
		// the path's property name is one of the code's hidden strings, the empty string
		WMSProperties props = new WMSProperties();
		props.setProperty("", file.getPath());
		return props;
	}

	@Test
	public void mediaListProviderServesTheCrossdomainFile() throws Exception
	{
		File file = policyFile("crossdomain.xml", "<cross-domain-policy>\n<allow-access-from domain=\"*\"/>\n</cross-domain-policy>");

		HTTPProviderMediaList provider = new HTTPProviderMediaList();
		provider.setProperties(pathProperty(file));

		Response resp = new Response();
		// The query names a stream but the path points at the policy file, and the answer is that
		// file, not a media list.
		provider.onHTTPRequest(null, new Request("streamname=a.smil", "/crossdomain.xml"), resp);

		assertEquals(200, resp.responseCode);
		// The expected body is the file text plus one newline after its last line, which the
		// written file does not have.
		assertEquals("<cross-domain-policy>\n<allow-access-from domain=\"*\"/>\n</cross-domain-policy>\n", resp.out.toString());
	}

	@Test
	public void mediaListProviderRefusesIncompleteRequests()
	{
		HTTPProviderMediaList provider = new HTTPProviderMediaList();

		Response noQuery = new Response();
		// A null query string is enough for a 404 with an empty body, even with a path.
		provider.onHTTPRequest(null, new Request(null, "/medialist"), noQuery);
		assertEquals(404, noQuery.responseCode);
		assertEquals(0, noQuery.out.size());

		Response noPath = new Response();
		// Likewise a query without a path gives a 404 and no body.
		provider.onHTTPRequest(null, new Request("streamname=a.smil", null), noPath);
		assertEquals(404, noPath.responseCode);
		assertEquals(0, noPath.out.size());
	}

	@Test
	public void policyHandlersServeTheirFileAndNothingWithoutIt() throws Exception
	{
		File file = policyFile("clientaccesspolicy.xml", "<access-policy/>");
		HTTPClientAccessPolicyHandler policyHandler = new HTTPClientAccessPolicyHandler();
		policyHandler.setProperties(pathProperty(file));
		Response resp = new Response();
		// true means the handler answered the request, and the body begins with the file's text.
		assertTrue(policyHandler.handleClientAccessPolicyRequest(null, new Request(null, "/clientaccesspolicy.xml"), resp));
		assertTrue(resp.out.toString().startsWith("<access-policy/>"));

		// without a file the built-in policy is made of hidden strings, so nothing is sent
		HTTPCrossdomainHandler crossdomainHandler = new HTTPCrossdomainHandler();
		// The file is never created, so this path names nothing on disk.
		crossdomainHandler.setProperties(pathProperty(new File(folder.getRoot(), "missing.xml")));
		Response none = new Response();
		assertFalse(crossdomainHandler.handleCrossdomainRequest(null, new Request(null, "/crossdomain.xml"), none));
		assertEquals(0, none.out.size());
	}

	@Test
	public void serverVersionNamesVersionAndBuild()
	{
		Response resp = new Response();
		new HTTPServerVersion().onHTTPRequest(null, new Request(null, "/"), resp);

		String answer = resp.out.toString();
		String version = ReleaseInfo.getVersion() + ReleaseInfo.getBuildNumber();
		assertTrue(answer, answer.contains(version));
		// The version-and-build text must appear a second time, exactly half the answer's length
		// after its first place: with a 40-character answer and the first at 3, the last must be
		// at 23.
		assertEquals(answer.indexOf(version), answer.lastIndexOf(version) - answer.length()/2);
	}

	@Test
	public void connectionCountsGiveTheServersCounters()
	{
		// no virtual host is running here, so only the server's own counts are written, in order:
		// current, total, accepted and rejected connections, then the bytes in and out rates
		ConnectionCounter counter = Server.getInstance().getConnectionCounter();
		// The leading empty string makes + join the four numbers as text instead of adding them;
		// 0, 5, 5 and 0 give "0550", so the check covers order as well as values.
		String counts = "" + counter.getCurrent() + counter.getTotal() + counter.getTotalAccepted() + counter.getTotalRejected();

		Response resp = new Response();
		// An empty query string, unlike null, is passed here.
		new HTTPConnectionCountsXML().onHTTPRequest(null, new Request("", "/connectioncounts"), resp);

		String answer = resp.out.toString();
		assertTrue(answer, answer.startsWith(counts));
		// The whole answer is the four counts followed by the two byte rates, with nothing between
		// or after them.
		assertEquals(counts + Server.getInstance().getIoPerformanceCounter().getMessagesInBytesRate()
			+ Server.getInstance().getIoPerformanceCounter().getMessagesOutBytesRate(), answer);
	}
}
