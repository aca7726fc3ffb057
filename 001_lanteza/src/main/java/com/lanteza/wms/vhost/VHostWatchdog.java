package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class VHostWatchdog extends VHostWorkerThread
{
	private VHost watchedVHost = null;

	private int sleepInterval = 1000;
	private boolean running = true;
	private boolean debug = false;
	private long runCount = 0;

	public VHostWatchdog(VHost vhost, int wakeInterval)
	{
		super(vhost);
		watchedVHost = vhost;
		sleepInterval = wakeInterval;
	}

	public synchronized void halt()
	{
		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.split(399, "yx~agCtbtp}u|&=v~lu"));

		running = false;
	}
	
	public long getRunCount()
	{
		return runCount;
	}

	public void run()
	{
		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.split(855, "!06)/\u000b<*<(%-$~e53);>"));

		while (true)
		{
			try
			{
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.insert("uljus_h~hdiah*1`fz/6", 1443) + watchedVHost);
				
				runCount++;

				if (watchedVHost != null)
				{
					watchedVHost.doWatchdog();
				}
				
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.insert("kvpsuUbpfncgn0+nhh`btEr}a,7", 1053) + sleepInterval);

				Thread.sleep(sleepInterval);

				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.insert("zea|dFsgw}rx\u007f#:zzi{mW`kw>%", 140) + running);

				synchronized (this)
				{
					if (!running)
						break;
				}
			}
			catch (Exception e)
			{
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).error(Base64.insert("pogz~\\mymgt~u)4pnt}inrss$?", 636 / 93) + e.toString());
			}
		}

		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.insert("snh{}]jxnfk\u007fv(3gayg", 1143 / 203));
	}
}
