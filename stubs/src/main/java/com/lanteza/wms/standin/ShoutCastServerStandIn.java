package com.lanteza.wms.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for a ShoutCast (ICY) server, used by the ShoutCast media caster (ShoutCastReceiver and
 * ShoutCastDecoder) where no real server can be had. It listens on loopback only; to each client it
 * answers the request with an ICY 200 response carrying the content type and metadata interval it
 * was given, then streams the audio bytes it was given, with a metadata block (StreamTitle) after
 * every metadata interval bytes when the interval is above 0.
 */
public class ShoutCastServerStandIn implements Runnable
{
	private byte[] audio = null;
	private String contentType = null;
	private int metaInterval = 0;
	private String streamTitle = null;

	private ServerSocket serverSocket = null;
	private Thread thread = null;
	private volatile boolean running = false;
	private List<String> requests = new ArrayList<String>();
	private List<Socket> clients = new ArrayList<Socket>();

	public ShoutCastServerStandIn(byte[] audio, String contentType, int metaInterval, String streamTitle)
	{
		this.audio = audio;
		this.contentType = contentType;
		this.metaInterval = metaInterval;
		this.streamTitle = streamTitle;
	}

	/**
	 * Starts listening on 127.0.0.1 on a free port and returns the port
	 */
	public int start() throws IOException
	{
		serverSocket = new ServerSocket();
		serverSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
		running = true;
		thread = new Thread(this, "ShoutCastServerStandIn");
		thread.setDaemon(true);
		thread.start();
		return serverSocket.getLocalPort();
	}

	public void stop()
	{
		running = false;
		try
		{
			serverSocket.close();
		}
		catch (IOException e)
		{
		}
		synchronized(clients)
		{
			for (Socket client : clients)
			{
				try
				{
					client.close();
				}
				catch (IOException e)
				{
				}
			}
		}
	}

	/**
	 * The requests clients sent, oldest first
	 */
	public List<String> getRequests()
	{
		synchronized(requests)
		{
			return new ArrayList<String>(requests);
		}
	}

	public void run()
	{
		while (running)
		{
			try
			{
				final Socket client = serverSocket.accept();
				synchronized(clients)
				{
					clients.add(client);
				}
				Thread clientThread = new Thread(new Runnable()
				{
					public void run()
					{
						serve(client);
					}
				}, "ShoutCastServerStandIn-client");
				clientThread.setDaemon(true);
				clientThread.start();
			}
			catch (IOException e)
			{
				break;
			}
		}
	}

	private void serve(Socket client)
	{
		try
		{
			String request = readRequest(client);
			synchronized(requests)
			{
				requests.add(request);
			}

			OutputStream out = client.getOutputStream();
			StringBuffer header = new StringBuffer();
			header.append("ICY 200 OK\r\n");
			header.append("icy-name:ShoutCastServerStandIn\r\n");
			header.append("content-type:"+contentType+"\r\n");
			if (metaInterval > 0)
				header.append("icy-metaint:"+metaInterval+"\r\n");
			header.append("\r\n");
			out.write(header.toString().getBytes("ISO-8859-1"));

			if (metaInterval <= 0)
				out.write(audio);
			else
			{
				int pos = 0;
				while (pos < audio.length)
				{
					int len = Math.min(metaInterval, audio.length - pos);
					out.write(audio, pos, len);
					pos += len;
					if (len == metaInterval)
						out.write(metaBlock());
				}
			}
			out.flush();
		}
		catch (IOException e)
		{
		}
	}

	/**
	 * Reads the request up to its blank line, or what came before the client went quiet
	 */
	private String readRequest(Socket client) throws IOException
	{
		client.setSoTimeout(300);
		InputStream in = client.getInputStream();
		StringBuffer request = new StringBuffer();
		byte[] buf = new byte[1024];
		while (request.indexOf("\r\n\r\n") < 0)
		{
			int len = 0;
			try
			{
				len = in.read(buf);
			}
			catch (SocketTimeoutException e)
			{
				if (request.length() > 0)
					break;
				continue;
			}
			if (len < 0)
				break;
			request.append(new String(buf, 0, len, "ISO-8859-1"));
		}
		client.setSoTimeout(0);
		return request.toString();
	}

	private byte[] metaBlock() throws IOException
	{
		byte[] text = ("StreamTitle='"+(streamTitle == null ? "" : streamTitle)+"';").getBytes("UTF-8");
		int blocks = (text.length + 15) / 16;
		byte[] meta = new byte[1 + blocks * 16];
		meta[0] = (byte)blocks;
		System.arraycopy(text, 0, meta, 1, text.length);
		return meta;
	}
}
