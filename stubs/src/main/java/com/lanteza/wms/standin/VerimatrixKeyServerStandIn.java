package com.lanteza.wms.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for a Verimatrix key server, used by the Verimatrix DRM module (VerimatrixUtils
 * vermatrixKeyFile* and vermatrixPingServer through VerimatrixUtils.httpRequest, run by
 * VerimatrixPreFetchRunner and VerimatrixPinger) where no real key server can be had. It listens
 * on 127.0.0.1 only. Key files are named by the query parameters r (resource id) and t (key file
 * type); a key is one position p of a key file. GET /key?r=&amp;t=&amp;p= answers the 16 key bytes
 * of that position (made the first time it is asked for and kept) with a Location header naming
 * the key server; POST /keyfile?r=&amp;t=[&amp;s=size] makes a key file (positions at or above the
 * size are then refused with 404); DELETE /keyfile?r=&amp;t= drops a key file and its keys, so later
 * keys of it are new; GET / answers 200 (ping). Anything else gets 400.
 */
public class VerimatrixKeyServerStandIn implements HttpHandler
{
	private HttpServer server = null;
	private SecureRandom random = new SecureRandom();
	private Map<String, byte[]> keys = new HashMap<String, byte[]>();
	private Map<String, Long> keyFileSizes = new HashMap<String, Long>();
	private List<String> requests = new ArrayList<String>();

	/**
	 * Starts listening on 127.0.0.1 on a free port and returns the port
	 */
	public int start() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		server.createContext("/", this);
		server.start();
		return server.getAddress().getPort();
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

	public void handle(HttpExchange exchange) throws IOException
	{
		BuyDRMKeyServerStandIn.readAll(exchange.getRequestBody());
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		synchronized(requests)
		{
			requests.add(method + " " + exchange.getRequestURI());
		}

		String resource = query.get("r");
		String type = query.get("t");
		String keyFile = resource + "/" + type;

		if ("GET".equals(method) && "/".equals(path))
		{
			sendBytes(exchange, 200, new byte[0], null);
		}
		else if ("GET".equals(method) && "/key".equals(path) && resource != null && type != null && query.get("p") != null)
		{
			long position = Long.parseLong(query.get("p"));
			byte[] key = null;
			synchronized(keys)
			{
				Long size = keyFileSizes.get(keyFile);
				if (position >= 0 && (size == null || position < size.longValue()))
				{
					String name = keyFile + "/" + position;
					key = keys.get(name);
					if (key == null)
					{
						key = new byte[16];
						random.nextBytes(key);
						keys.put(name, key);
					}
				}
			}
			if (key == null)
				sendBytes(exchange, 404, new byte[0], null);
			else
				sendBytes(exchange, 200, key, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
		}
		else if ("POST".equals(method) && "/keyfile".equals(path) && resource != null && type != null)
		{
			synchronized(keys)
			{
				String size = query.get("s");
				if (size != null)
					keyFileSizes.put(keyFile, Long.valueOf(Long.parseLong(size)));
			}
			sendBytes(exchange, 201, new byte[0], null);
		}
		else if ("DELETE".equals(method) && "/keyfile".equals(path) && resource != null && type != null)
		{
			int dropped = 0;
			synchronized(keys)
			{
				keyFileSizes.remove(keyFile);
				Iterator<String> iterator = keys.keySet().iterator();
				while (iterator.hasNext())
				{
					if (iterator.next().startsWith(keyFile + "/"))
					{
						iterator.remove();
						dropped++;
					}
				}
			}
			sendBytes(exchange, dropped > 0 ? 200 : 404, new byte[0], null);
		}
		else
			sendBytes(exchange, 400, new byte[0], null);
	}

	private static Map<String, String> parseQuery(String query) throws IOException
	{
		Map<String, String> params = new HashMap<String, String>();
		if (query == null)
			return params;
		for (String pair : query.split("&"))
		{
			int pos = pair.indexOf('=');
			if (pos > 0)
				params.put(URLDecoder.decode(pair.substring(0, pos), "UTF-8"), URLDecoder.decode(pair.substring(pos + 1), "UTF-8"));
		}
		return params;
	}

	private static void sendBytes(HttpExchange exchange, int code, byte[] bytes, String location) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		if (location != null)
			exchange.getResponseHeaders().set("Location", location);
		exchange.sendResponseHeaders(code, bytes.length > 0 ? bytes.length : -1);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
