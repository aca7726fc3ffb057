package com.lanteza.wms.client;

/**
 * A connection's place in a connection counter: it is counted once when accepted or
 * rejected, and released once when it goes.
 */
public class ConnectionHolder
{
	private IClient client = null;
	private int connectionType = 0;
	private boolean grabbed = false;
	private boolean accepted = false;

	public ConnectionHolder(IClient client)
	{
		this.client = client;
	}

	public IClient getClient()
	{
		return client;
	}

	public int getConnectionType()
	{
		return connectionType;
	}

	public void setConnectionType(int connectionType)
	{
		this.connectionType = connectionType;
	}

	/**
	 * Marks the connection counted (accepted or rejected); false if it was counted already.
	 */
	public synchronized boolean grabConnection(boolean accepted)
	{
		// A second grab is refused, so the connection is counted once.
		if (grabbed)
			return false;
		grabbed = true;
		this.accepted = accepted;
		return true;
	}

	/**
	 * Releases the connection: whether it was counted, and whether it was counted as accepted.
	 */
	public synchronized boolean[] releaseConnection()
	{
		// Gives {counted, counted and accepted} and resets both, so a second release gives {false,
		// false} and the counters drop once.
		boolean[] result = new boolean[] {grabbed, grabbed && accepted};
		grabbed = false;
		accepted = false;
		return result;
	}
}
