/*
 * Background thread that calls module.doWork() repeatedly and sleeps interval milliseconds between
 * calls until stopWorker() clears the running flag. The flag is checked under the lock both before
 * each call and before each sleep, so a stop takes effect after the current work or sleep
 * finishes. Exceptions from work or sleep are logged, and the loop continues.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class BuyDRMWorker extends Thread 
{
	private boolean running = true;
    /**
     * Read outside the lock on each pass, so setInterval() takes effect from the next sleep.
     */
    private int interval = 500;
    private ModuleDRMBuyDRM module  = null;

    public BuyDRMWorker(ModuleDRMBuyDRM module)
    {
    	this.module = module;
    }
    
    public void stopWorker()
    {
    	synchronized(this)
    	{
    		running = false;
    	}
    }

    public int getInterval()
	{
		return interval;
	}

	public void setInterval(int interval)
	{
		this.interval = interval;
	}


	public void run()
    {
    	while(true)
    	{
    		synchronized(this)
	    	{
    			if (!running)
    				break;
	    	}
    		
    		try
    		{
				module.doWork();
    		}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(BuyDRMWorker.class).error(Base64.insert("", 35 * 41) + e.toString());
			}

    		synchronized(this)
	    	{
    			if (!running)
    				break;
	    	}
    		
    		try
    		{
    			Thread.sleep(interval);
    		}
			catch(Exception e)
			{
				// An interrupt during sleep is only logged; it does not end the loop.
				WMSLoggerFactory.getLogger(BuyDRMWorker.class).error(Base64.insert("", 199 / 42) + e.toString());
			}
    	}
    }
}
