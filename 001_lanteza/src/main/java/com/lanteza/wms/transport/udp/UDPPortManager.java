package com.lanteza.wms.transport.udp;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.HashSet;
import java.util.Set;

/**
 * Hands out the server's RTP/RTCP datagram port pairs (an even port and the odd port above it) from
 * the datagram starting port up, and keeps track of the socket addresses transports have bound
 */
public class UDPPortManager
{
	public static final int MAXPORT = 65535;

	private Object lock = new Object();
	private int datagramStartingPort = 6970;
	/**
	 * Only stored and returned here. The port search below does not read it.
	 */
	private boolean datagramPortSharing = false;
	private int nextPort = -1;
	private Set<Integer> usedPorts = new HashSet<Integer>();
	private Set<Integer> autoAssignedPorts = new HashSet<Integer>();
	private Set<SocketAddress> usedSocketAddresses = new HashSet<SocketAddress>();

	public Object getLock()
	{
		return lock;
	}

	public int getDatagramStartingPort()
	{
		return datagramStartingPort;
	}

	/**
	 * The search position is reset so the next pair is looked for from the new starting port.
	 */
	public void setDatagramStaringPort(int datagramStartingPort)
	{
		synchronized(lock)
		{
			this.datagramStartingPort = datagramStartingPort;
			this.nextPort = -1;
		}
	}

	public boolean isDatagramPortSharing()
	{
		return datagramPortSharing;
	}

	public void setDatagramPortSharing(boolean datagramPortSharing)
	{
		this.datagramPortSharing = datagramPortSharing;
	}

	/**
	 * Marks a socket address as bound, false if it is bound already
	 */
	public boolean acquireSocketAddress(SocketAddress socketAddress)
	{
		synchronized(lock)
		{
			return usedSocketAddresses.add(socketAddress);
		}
	}

	public boolean releaseSocketAddress(SocketAddress socketAddress)
	{
		synchronized(lock)
		{
			return usedSocketAddresses.remove(socketAddress);
		}
	}

	/**
	 * The next free port pair from the starting port up (wrapping round once), -1 if there is none.
	 * A pair is free when neither of its ports is handed out and both can be bound.
	 */
	public int acquireUDPPortPair()
	{
		synchronized(lock)
		{
			// An odd starting port is rounded up to even: 6971 gives 6972, and 6970 stays.
			int startPort = datagramStartingPort + (datagramStartingPort % 2);
			// Also restarts from the bottom when the saved position would put the odd port past
			// 65535.
			if (nextPort < startPort || nextPort + 1 > MAXPORT)
				nextPort = startPort;

			int firstTried = nextPort;
			while (true)
			{
				int port = nextPort;
				nextPort += 2;
				// 65534 is still tried (its pair ends at 65535). After it the search wraps to the
				// start port.
				if (nextPort + 1 > MAXPORT)
					nextPort = startPort;

				// canBind opens and closes a socket, so ports held by other processes are skipped
				// too.
				if (!usedPorts.contains(Integer.valueOf(port)) && !usedPorts.contains(Integer.valueOf(port+1)) && canBind(port) && canBind(port+1))
				{
					usedPorts.add(Integer.valueOf(port));
					usedPorts.add(Integer.valueOf(port+1));
					autoAssignedPorts.add(Integer.valueOf(port));
					autoAssignedPorts.add(Integer.valueOf(port+1));
					return port;
				}

				// Gives up after one full round back to the first port tried.
				if (nextPort == firstTried)
					break;
			}
		}
		// Logged after the lock is released.
		WMSLoggerFactory.getLogger(UDPPortManager.class).error("UDPPortManager.acquireUDPPortPair: no free port pair from "+datagramStartingPort);
		return -1;
	}

	/**
	 * Marks a port pair the caller chose as used
	 */
	public int acquireUDPPortPair(int port)
	{
		synchronized(lock)
		{
			// Ports chosen by the caller are not checked against used ports and are not marked
			// auto-assigned.
			int[] ports = expandToPortPair(port);
			for (int i = 0; i < ports.length; i++)
				usedPorts.add(Integer.valueOf(ports[i]));
		}
		return port;
	}

	public void releaseUDPPortPair(int port)
	{
		synchronized(lock)
		{
			// An even port frees itself and the port above it. An odd port frees only itself.
			int[] ports = expandToPortPair(port);
			for (int i = 0; i < ports.length; i++)
			{
				usedPorts.remove(Integer.valueOf(ports[i]));
				autoAssignedPorts.remove(Integer.valueOf(ports[i]));
			}
		}
	}

	/**
	 * An even port stands for itself and the port above it, an odd port only for itself
	 */
	public int[] expandToPortPair(int port)
	{
		if ((port % 2) == 0)
			return new int[]{port, port+1};
		return new int[]{port};
	}

	/**
	 * True for the ports acquireUDPPortPair() handed out
	 */
	public boolean isPortAutoAssigned(int port)
	{
		synchronized(lock)
		{
			return autoAssignedPorts.contains(Integer.valueOf(port));
		}
	}

	private boolean canBind(int port)
	{
		DatagramSocket socket = null;
		try
		{
			// Binds the wildcard address on the port.
			socket = new DatagramSocket(new InetSocketAddress(port));
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
		finally
		{
			if (socket != null)
				socket.close();
		}
	}
}
