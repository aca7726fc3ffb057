package com.lanteza.wms.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for an outside RTSP camera, used by the RTP media caster (RTPMediaCaster and its RTSP
 * session description provider) where no camera can be had. It listens on loopback only and answers
 * OPTIONS, DESCRIBE (with the SDP it was given), SETUP (UDP client ports or interleaved channels),
 * PLAY and TEARDOWN. After PLAY it sends the RTP packets it was given to the client, over UDP from
 * 127.0.0.1 to the client's RTP port or interleaved on the RTSP connection.
 */
public class RTSPCameraStandIn implements Runnable
{
	private String sdp = null;
	private List<byte[]> rtpPackets = null;

	private ServerSocket serverSocket = null;
	private volatile boolean running = false;
	private List<String> methods = new ArrayList<String>();
	private List<Socket> clients = new ArrayList<Socket>();

	public RTSPCameraStandIn(String sdp, List<byte[]> rtpPackets)
	{
		this.sdp = sdp;
		this.rtpPackets = rtpPackets;
	}

	/**
	 * Starts listening on 127.0.0.1 on a free port and returns the port
	 */
	public int start() throws IOException
	{
		serverSocket = new ServerSocket();
		serverSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
		running = true;
		Thread thread = new Thread(this, "RTSPCameraStandIn");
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
	 * The methods of the requests received, oldest first
	 */
	public List<String> getMethods()
	{
		synchronized(methods)
		{
			return new ArrayList<String>(methods);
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
				}, "RTSPCameraStandIn-client");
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
		int clientRTPPort = -1;
		int interleavedChannel = -1;
		String sessionId = Long.toString(System.nanoTime() & 0xffffffL);
		try
		{
			InputStream in = client.getInputStream();
			OutputStream out = client.getOutputStream();
			while (running)
			{
				List<String> lines = readMessage(in);
				if (lines == null || lines.size() == 0)
					break;

				String[] requestLine = lines.get(0).split(" ");
				String method = requestLine[0].toUpperCase();
				Map<String,String> headers = new HashMap<String,String>();
				for (int i = 1; i < lines.size(); i++)
				{
					int pos = lines.get(i).indexOf(':');
					if (pos > 0)
						headers.put(lines.get(i).substring(0, pos).trim().toLowerCase(), lines.get(i).substring(pos+1).trim());
				}
				synchronized(methods)
				{
					methods.add(method);
				}

				String cseq = headers.get("cseq");
				StringBuffer response = new StringBuffer();
				String body = null;
				if (method.equals("OPTIONS"))
				{
					response.append("RTSP/1.0 200 OK\r\n");
					response.append("Public: OPTIONS, DESCRIBE, SETUP, PLAY, TEARDOWN\r\n");
				}
				else if (method.equals("DESCRIBE"))
				{
					body = sdp;
					response.append("RTSP/1.0 200 OK\r\n");
					response.append("Content-Type: application/sdp\r\n");
					response.append("Content-Length: "+body.getBytes("UTF-8").length+"\r\n");
				}
				else if (method.equals("SETUP"))
				{
					String transport = headers.get("transport");
					String responseTransport = null;
					if (transport != null && transport.indexOf("interleaved=") >= 0)
					{
						String channels = transport.substring(transport.indexOf("interleaved=") + 12).split("[;-]")[0];
						interleavedChannel = Integer.parseInt(channels.trim());
						responseTransport = "RTP/AVP/TCP;unicast;interleaved="+interleavedChannel+"-"+(interleavedChannel+1);
					}
					else if (transport != null && transport.indexOf("client_port=") >= 0)
					{
						String ports = transport.substring(transport.indexOf("client_port=") + 12).split("[;-]")[0];
						clientRTPPort = Integer.parseInt(ports.trim());
						responseTransport = "RTP/AVP;unicast;client_port="+clientRTPPort+"-"+(clientRTPPort+1);
					}
					if (responseTransport == null)
						response.append("RTSP/1.0 461 Unsupported Transport\r\n");
					else
					{
						response.append("RTSP/1.0 200 OK\r\n");
						response.append("Transport: "+responseTransport+"\r\n");
						response.append("Session: "+sessionId+"\r\n");
					}
				}
				else if (method.equals("PLAY"))
				{
					response.append("RTSP/1.0 200 OK\r\n");
					response.append("Session: "+sessionId+"\r\n");
				}
				else if (method.equals("TEARDOWN"))
				{
					response.append("RTSP/1.0 200 OK\r\n");
					response.append("Session: "+sessionId+"\r\n");
				}
				else
					response.append("RTSP/1.0 501 Not Implemented\r\n");

				if (cseq != null)
					response.append("CSeq: "+cseq+"\r\n");
				response.append("\r\n");
				if (body != null)
					response.append(body);
				out.write(response.toString().getBytes("UTF-8"));
				out.flush();

				if (method.equals("PLAY"))
					sendPackets(out, interleavedChannel, clientRTPPort);
				else if (method.equals("TEARDOWN"))
					break;
			}
		}
		catch (IOException e)
		{
		}
		finally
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

	private void sendPackets(OutputStream out, int interleavedChannel, int clientRTPPort) throws IOException
	{
		if (interleavedChannel >= 0)
		{
			for (byte[] packet : rtpPackets)
			{
				out.write(new byte[]{'$', (byte)interleavedChannel, (byte)((packet.length >> 8) & 0xff), (byte)(packet.length & 0xff)});
				out.write(packet);
			}
			out.flush();
		}
		else if (clientRTPPort > 0)
		{
			DatagramSocket socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
			try
			{
				InetSocketAddress destination = new InetSocketAddress(InetAddress.getByName("127.0.0.1"), clientRTPPort);
				for (byte[] packet : rtpPackets)
					socket.send(new DatagramPacket(packet, packet.length, destination));
			}
			finally
			{
				socket.close();
			}
		}
	}

	/**
	 * The lines of one RTSP request up to its blank line, null at the end of the stream
	 */
	private List<String> readMessage(InputStream in) throws IOException
	{
		List<String> lines = new ArrayList<String>();
		StringBuffer line = new StringBuffer();
		while (true)
		{
			int c = in.read();
			if (c < 0)
				return lines.size() == 0 && line.length() == 0 ? null : lines;
			if (c == '\n')
			{
				String str = line.toString();
				if (str.endsWith("\r"))
					str = str.substring(0, str.length() - 1);
				line.setLength(0);
				if (str.length() == 0)
				{
					if (lines.size() > 0)
						return lines;
					continue;
				}
				lines.add(str);
			}
			else
				line.append((char)c);
		}
	}
}
