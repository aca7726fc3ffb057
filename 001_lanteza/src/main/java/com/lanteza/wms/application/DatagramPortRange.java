package com.lanteza.wms.application;

/**
 * A range of datagram ports (both ends included) that incoming RTP may come from.
 */
public class DatagramPortRange
{
	private int minPort = 0;
	/**
	 * Both fields are set by the constructor.
	 */
	private int maxPort = 65535;

	public DatagramPortRange(int minPort, int maxPort)
	{
		this.minPort = minPort;
		this.maxPort = maxPort;
	}

	public static DatagramPortRange createAllPorts()
	{
		return new DatagramPortRange(0, 65535);
	}

	/**
	 * Both ends are included. With minPort above maxPort no port is accepted.
	 */
	public boolean isValid(int port)
	{
		return port >= minPort && port <= maxPort;
	}
}
