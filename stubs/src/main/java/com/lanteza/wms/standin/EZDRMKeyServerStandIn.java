package com.lanteza.wms.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for an EZDRM key server, used by the EZDRM DRM module (EZDRMUtils.keyRequest through
 * EZDRMUtils.httpRequest, run by ModuleDRMEZDRM) where no real key server can be had. It listens on
 * 127.0.0.1 only and knows one account (user name and password given when it is made). A POST
 * carries Username and Password (query parameters or elements of its body) and may name the
 * content with ContentID the same way: a request for a content that has no key yet makes a key id
 * and a 16 byte content key and keeps them, a request for a known content gets the kept key, and
 * a request without a ContentID makes a new content (named by its key id) each time. The answer
 * is an XML KeyResponse with KeyID, KeyChecksum, ContentKey (Base64) and LicenseURL; wrong
 * credentials get a 401 answer.
 */
public class EZDRMKeyServerStandIn implements HttpHandler
{
	private String username = null;
	private String password = null;

	private HttpServer server = null;
	private SecureRandom random = new SecureRandom();
	private Map<String, BuyDRMKeyServerStandIn.ContentKey> keys = new HashMap<String, BuyDRMKeyServerStandIn.ContentKey>();
	private List<String> requests = new ArrayList<String>();

	public EZDRMKeyServerStandIn(String username, String password)
	{
		this.username = username;
		this.password = password;
	}

	/**
	 * Starts listening on 127.0.0.1 on a free port and returns the key request URL
	 */
	public String start() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		server.createContext("/", this);
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/keyrequest";
	}

	public void stop()
	{
		if (server != null)
			server.stop(0);
	}

	public List<String> getRequests()
	{
		synchronized(requests)
		{
			return new ArrayList<String>(requests);
		}
	}

	/**
	 * How many contents have a key
	 */
	public int getKeyCount()
	{
		synchronized(keys)
		{
			return keys.size();
		}
	}

	public void handle(HttpExchange exchange) throws IOException
	{
		String body = new String(BuyDRMKeyServerStandIn.readAll(exchange.getRequestBody()), "UTF-8");
		synchronized(requests)
		{
			requests.add(body);
		}

		if (!"POST".equals(exchange.getRequestMethod()))
		{
			BuyDRMKeyServerStandIn.send(exchange, 405, "<KeyResponse><Error>POST expected</Error></KeyResponse>");
			return;
		}

		if (!username.equals(BuyDRMKeyServerStandIn.requestValue(exchange, body, "Username")) || !password.equals(BuyDRMKeyServerStandIn.requestValue(exchange, body, "Password")))
		{
			BuyDRMKeyServerStandIn.send(exchange, 401, "<KeyResponse><Error>Unauthorized</Error></KeyResponse>");
			return;
		}

		String contentId = BuyDRMKeyServerStandIn.requestValue(exchange, body, "ContentID");
		BuyDRMKeyServerStandIn.ContentKey contentKey = null;
		synchronized(keys)
		{
			if (contentId != null && contentId.length() > 0)
				contentKey = keys.get(contentId);
			if (contentKey == null)
			{
				contentKey = new BuyDRMKeyServerStandIn.ContentKey();
				byte[] keyIdBytes = new byte[16];
				random.nextBytes(keyIdBytes);
				contentKey.keyId = BuyDRMKeyServerStandIn.toHex(keyIdBytes);
				contentKey.key = new byte[16];
				random.nextBytes(contentKey.key);
				contentKey.contentId = (contentId != null && contentId.length() > 0) ? contentId : contentKey.keyId;
				keys.put(contentKey.contentId, contentKey);
			}
		}

		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		sb.append("<KeyResponse>");
		sb.append("<KeyID>" + contentKey.keyId + "</KeyID>");
		sb.append("<KeyChecksum>" + BuyDRMKeyServerStandIn.checksum(contentKey) + "</KeyChecksum>");
		sb.append("<ContentKey>" + Base64.getEncoder().encodeToString(contentKey.key) + "</ContentKey>");
		sb.append("<LicenseURL>http://127.0.0.1:" + server.getAddress().getPort() + "/license/" + contentKey.keyId + "</LicenseURL>");
		sb.append("</KeyResponse>");
		BuyDRMKeyServerStandIn.send(exchange, 200, sb.toString());
	}
}
