package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHostWatchdog;

/**
 * Creates and manages the server watchdog thread, which periodically calls the server's watchdog.
 */
public class ServerWatchdog extends Thread
{
	private IServer server = null;
	private int interval = 500;
	private boolean running = true;
	private boolean debug = false;

	/**
	 * Constructor.
	 * <p>
	 * 
	 * @param server
	 *            The server object
	 * @param interval
	 *            Interval for watchdog checks
	 */
	public ServerWatchdog(IServer server, int interval)
	{
		super(Base64.insert("", 37 * 37));
		this.server = server;
		this.interval = interval;
	}

	/**
	 * Tell the watchdog thread to drop out of its loop
	 */
	public synchronized void halt()
	{
		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.split(-59 - -40, ""));
		running = false;
	}

	/**
	 * Runner for the server watchdog thread.
	 */
	@Override
	public void run()
	{
		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.insert("", 25 + 34));
		while (true)
		{
			try
			{
				while (true)
				{
					if (debug)
						WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.split(357 / 67, "") + server);

					if (server != null)
						((Server )server).doWatchdog();

					if (debug)
						WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.insert("", 707 / 141) + interval);

					sleep(interval);

					if (debug)
						WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.split(8 + 103, "") + running);

					synchronized (this)
					{
						if (!running)
							break;
					}
				}
			}
			catch (InterruptedException ie)
			{
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).error(FileChunk.split(862 / 135, "") + ie.toString());
				// keep watching after an interrupt
				continue;
			}

			if (debug)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.insert("", 189 / 55));
			return;
		}
	}

}
