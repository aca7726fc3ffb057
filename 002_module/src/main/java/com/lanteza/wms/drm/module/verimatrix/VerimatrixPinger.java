/*
 * Runs a loop on its own thread that calls the module's ping, then sleeps for interval
 * milliseconds, and repeats until doStop clears the running flag.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class VerimatrixPinger extends Thread
{
	protected boolean running = true;
	protected Object lock = new Object();
	protected ModuleDRMVerimatrix module = null;
	protected int interval = 4000;
	
	public void setInterval(int interval)
	{
		this.interval = interval;
	}
	
	public void setModule(ModuleDRMVerimatrix module)
	{
		this.module = module;
	}
	
	public void doStop()
	{
		synchronized(lock)
		{
			running = false;
		}
	}
	
	public void run()
	{
		boolean stayInLoop = true;
		while(stayInLoop)
		{
			try
			{
				if (module != null)
					module.ping();
				
				Thread.sleep(interval);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(VerimatrixPinger.class).error(Base64.insert("", -37 - -33) + e.toString());
			}
			
			// The flag is read only after ping and sleep return, so a stop can take effect up to
			// one interval later.
			synchronized(lock)
			{
				if (!running)
					stayInLoop = false;
			}
		}
	}
}
