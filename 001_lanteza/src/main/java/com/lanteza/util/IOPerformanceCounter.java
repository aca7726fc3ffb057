/*
 * Keeps running totals of messages and bytes flowing in, flowing out and lost, plus file byte
 * totals for in and out, and turns them into per-second rates on demand. Each group (in, out,
 * loss) has its own lock object, so updates to one group never wait on another, and the increment
 * methods, merge methods and getters take the matching lock. Callers feed totals through the
 * increment methods, which return the new total. They combine counters with add, addDifference and
 * doSet, snapshot them with clone, and read them through the getters and rate getters. Rate
 * getters change state: each call can move that slot's sampling base forward, so how often they
 * are polled shapes the averaging window.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;

public class IOPerformanceCounter
{
	/**
	 * When true, the in and out increment methods that carry bytes print the increment and the
	 * projected total to standard output before updating; the flag itself is read and written
	 * without a lock.
	 */
	private boolean debugLog = false;
    
    /**
     * Totals are grouped by lock: in-count, in-bytes and file-in bytes under inLock, the out
     * equivalents under outLock, and loss count and bytes under lossLock.
     */
    private long messagesInCount = 0;
    private long messagesOutCount = 0;
    private long messagesLossCount = 0;

    private long messagesInBytes = 0;
    private long fileInBytes = 0;
    private long messagesOutBytes = 0;
    private long fileOutBytes = 0;
    private long messagesLossBytes = 0;
    
    /**
     * Code touching a group's totals or that group's rate slots is expected to hold that group's
     * lock, since computeRate updates the slot arrays in place.
     */
    private Object inLock = new Object();
    private Object outLock = new Object();
    private Object lossLock = new Object();

    /**
     * Minimum age in milliseconds before a slot records a pending sample, and again before that
     * pending sample replaces the base.
     */
    private long rateIntervalMillis = 2000;
    
    /**
     * Slot indexes into the four rate-state arrays, one slot per total; each rate getter passes
     * its own index.
     */
    private final static int msgInCount = 0;
    private final static int msgOutCount = 1;
    private final static int msgLossCount = 2;
    private final static int msgInBytes = 3;
    private final static int msgOutBytes = 4;
    private final static int msgLossBytes = 5;
    private final static int msgFileInBytes = 6;
    private final static int msgFileOutBytes = 7;
    
    /**
     * Per-slot rate state: the base value and time a rate is measured from, plus a pending sample
     * waiting to become the base; a pending time of -1 means there is no pending sample.
     */
    private long baseValues[] = new long[8];
    private long pendingValues[] = new long[8];
    private long baseTimes[] = new long[8];
    private long pendingTimes[] = new long[8];
    
    public IOPerformanceCounter()
    {
    	long currentTimeMillis = System.currentTimeMillis();
    	for(int i=0; i<8; i++)
    	{
    		baseValues[i] = 0;
    		pendingValues[i] = 0;
    		// Every base starts at construction time with value 0, so the first rates measure from
    		// the moment the counter was created.
    		baseTimes[i] = currentTimeMillis;
    		pendingTimes[i] = -1;
    	}
    }
	
	/**
	 * Copies one slot's rate state into another counter; callers hold the lock that guards that
	 * slot.
	 */
	private final void copyState(int index, IOPerformanceCounter copyCounter)
	{
		copyCounter.baseValues[index] = baseValues[index];
		copyCounter.pendingValues[index] = pendingValues[index];
		copyCounter.baseTimes[index] = baseTimes[index];
		copyCounter.pendingTimes[index] = pendingTimes[index];
	}

	/**
	 * Builds the copy group by group under each group's own lock, so it is consistent within in,
	 * out or loss but not necessarily across them. The copy is always a plain IOPerformanceCounter
	 * with debugLog false, and the two file-byte rate slots are not copied, so the copy's file
	 * rates start from its own construction.
	 */
	@Override
	@NoMBean
	public IOPerformanceCounter clone()
    {
        IOPerformanceCounter copyCounter = new IOPerformanceCounter();
        
        synchronized (inLock) {
        	copyCounter.messagesInCount = messagesInCount;
        	copyCounter.messagesInBytes = messagesInBytes;
        	copyCounter.fileInBytes = fileInBytes;
        	copyState(msgInCount, copyCounter);
        	copyState(msgInBytes, copyCounter);
		}
        
        synchronized (outLock) {
        	copyCounter.messagesOutCount = messagesOutCount;
        	copyCounter.messagesOutBytes = messagesOutBytes;
        	copyCounter.fileOutBytes = fileOutBytes;
        	copyState(msgOutCount, copyCounter);
        	copyState(msgOutBytes, copyCounter);
        }
        
        synchronized (lossLock) {
        	copyCounter.messagesLossCount = messagesLossCount;
        	copyCounter.messagesLossBytes = messagesLossBytes;
        	copyState(msgLossCount, copyCounter);
        	copyState(msgLossBytes, copyCounter);
		}
        
        return copyCounter;
        
    }

    /**
     * Adds currentCounter minus startCounter to each total, accumulating the delta between two
     * snapshots; a null startCounter adds current's totals in full. Example: current in-count 150,
     * start 100, this 20 gives 70. The argument counters' fields are read directly without their
     * locks, and rate state is left unchanged.
     */
    @NoMBean
	public void addDifference(IOPerformanceCounter currentCounter, IOPerformanceCounter startCounter)
    {
        synchronized (inLock) {
        	messagesInCount += currentCounter.messagesInCount-(startCounter==null?0:startCounter.messagesInCount);
        	messagesInBytes += currentCounter.messagesInBytes-(startCounter==null?0:startCounter.messagesInBytes);
        	fileInBytes += currentCounter.fileInBytes-(startCounter==null?0:startCounter.fileInBytes);
       }
        
        synchronized (outLock) {
        	messagesOutCount += currentCounter.messagesOutCount-(startCounter==null?0:startCounter.messagesOutCount);
            messagesOutBytes += currentCounter.messagesOutBytes-(startCounter==null?0:startCounter.messagesOutBytes);
            fileOutBytes += currentCounter.fileOutBytes-(startCounter==null?0:startCounter.fileOutBytes);
        }
        
        synchronized (lossLock) {
    	    messagesLossCount += currentCounter.messagesLossCount-(startCounter==null?0:startCounter.messagesLossCount);
        	messagesLossBytes += currentCounter.messagesLossBytes-(startCounter==null?0:startCounter.messagesLossBytes);
		}

    }
    
    /**
     * Zeroes the totals but not the rate slots, so the next rates are measured against samples
     * taken before the reset.
     */
    @NoMBean
	public void clear()
    {
        synchronized (inLock) {
        	messagesInCount = 0;
        	messagesInBytes = 0;
        	fileInBytes = 0;
        }
        
        synchronized (outLock) {
            messagesOutCount = 0;
            messagesOutBytes = 0;
            fileOutBytes = 0;
        }
        
        synchronized (lossLock) {
        	messagesLossCount = 0;
        	messagesLossBytes = 0;
		}
    }
    
    /**
     * Reads the other counter's totals through its getters, which take that counter's locks, while
     * this counter's lock for the same group is held.
     */
    @NoMBean
	public void add(IOPerformanceCounter counter)
    {
        synchronized (inLock) {
        	messagesInCount += counter.getMessagesInCount();
            messagesInBytes += counter.getMessagesInBytes();
            fileInBytes += counter.getFileInBytes();
        }
        
        synchronized (outLock) {
            messagesOutCount += counter.getMessagesOutCount();
            messagesOutBytes += counter.getMessagesOutBytes();
            fileOutBytes += counter.getFileOutBytes();
        }
        
        synchronized (lossLock) {
	        messagesLossCount += counter.getMessagesLossCount();
	        messagesLossBytes += counter.getMessagesLossBytes();
		}
    }

    /**
     * Overwrites the totals group by group with the other counter's values; rate state stays as it
     * was.
     */
    @NoMBean
	public void doSet(IOPerformanceCounter counter)
    {
        synchronized (inLock) {
        	messagesInCount = counter.getMessagesInCount();
            messagesInBytes = counter.getMessagesInBytes();
            fileInBytes = counter.getFileInBytes();
        }
        
        synchronized (outLock) {
            messagesOutCount = counter.getMessagesOutCount();
            messagesOutBytes = counter.getMessagesOutBytes();
            fileOutBytes = counter.getFileOutBytes();
        }
        
        synchronized (lossLock) {
	        messagesLossCount = counter.getMessagesLossCount();
	        messagesLossBytes = counter.getMessagesLossBytes();
		}
    }

    /**
     * Counts one message of messageBytes and returns the new in-byte total, not the count.
     */
    @NoMBean
	public long incrementMessagesIn(long messageBytes)
    {
		// The printed total comes from an unlocked read, so under concurrency it may differ from
		// the value returned below.
		if (debugLog)
			System.out.println(FileChunk.split(52 + 16, "")+messageBytes+""+(messagesInBytes+messageBytes));

        synchronized (inLock) {
	        messagesInCount++;
	        messagesInBytes += messageBytes;
	        return messagesInBytes;
		}
    }
    /**
     * Adds only to file-in bytes; the message count and message bytes are unchanged.
     */
    @NoMBean
	public long incrementFileIn(long messageBytes)
    {
        synchronized (inLock) {
	        fileInBytes += messageBytes;
	        return fileInBytes;
		}
    }

    /**
     * Batch form: adds messageCount messages and their combined bytes, and returns the new in-byte
     * total.
     */
    @NoMBean
	public long incrementMessagesIn(long messageBytes, long messageCount)
    {
		if (debugLog)
			System.out.println(Base64.insert("", 10 - -62)+messageBytes+""+(messagesInBytes+messageBytes));

        synchronized (inLock) {
	        messagesInCount += messageCount;
	        messagesInBytes += messageBytes;
	        return messagesInBytes;
		}
    }

    /**
     * Adds bytes without counting a message and returns the new in-byte total.
     */
    @NoMBean
	public long incrementBytesIn(long messageBytes)
    {
		if (debugLog)
			System.out.println(FileChunk.split(59 * 35, "")+messageBytes+""+(messagesInBytes+messageBytes));
      
        synchronized (inLock) {
	        messagesInBytes += messageBytes;
	        return messagesInBytes;
		}
    }

    /**
     * Count-only form; it returns the new count rather than a byte total.
     */
    @NoMBean
	public long incrementMessagesIn()
    {
        synchronized (inLock) {
	        messagesInCount++;
	        return messagesInCount;
		}
    }

    /**
     * The out methods mirror the in methods under outLock; each returns the new out-byte total
     * except the count-only form, which returns the count.
     */
    @NoMBean
	public long incrementMessagesOut(long messageBytes)
    {
		if (debugLog)
			System.out.println(FileChunk.split(65 + 95, "")+messageBytes+""+(messagesOutBytes+messageBytes));
   
        synchronized (outLock) {
	        messagesOutCount++;
	        messagesOutBytes += messageBytes;
	        return messagesOutBytes;
		}
    }

    @NoMBean
	public long incrementFileOut(long messageBytes)
    {
        synchronized (outLock) {
	        fileOutBytes += messageBytes;
	        return fileOutBytes;
		}
    }

    /**
     * The loss methods follow the same pattern under lossLock and print no debug output.
     */
    @NoMBean
	public long incrementMessagesLoss(long messageBytes)
    {
        synchronized (lossLock) {
	        messagesLossCount++;
	        messagesLossBytes += messageBytes;
	        return messagesLossBytes;
		}
    }

    @NoMBean
	public long incrementMessagesOut(long messageBytes, long messageCount)
    {
		if (debugLog)
			System.out.println(Base64.insert("", 14 + 53)+messageBytes+""+(messagesOutBytes+messageBytes));
   
        synchronized (outLock) {
	        messagesOutCount += messageCount;
	        messagesOutBytes += messageBytes;
	        return messagesOutBytes;
		}
    }

    @NoMBean
	public long incrementMessagesLoss(long messageBytes, long messageCount)
    {
        synchronized (lossLock) {
	        messagesLossCount += messageCount;
	        messagesLossBytes += messageBytes;
	        return messagesLossBytes;
		}
    }

    @NoMBean
	public long incrementBytesOut(long messageBytes)
    {
		if (debugLog)
			System.out.println(Base64.insert("", 66 + 103)+messageBytes+""+(messagesOutBytes+messageBytes));

        synchronized (outLock) {
	        messagesOutBytes += messageBytes;
	        return messagesOutBytes;
		}
    }

    @NoMBean
	public long incrementBytesLoss(long messageBytes)
    {
        synchronized (lossLock) {
	        messagesLossBytes += messageBytes;
	        return messagesLossBytes;
		}
    }

    @NoMBean
	public long incrementMessagesOut()
    {
        synchronized (outLock) {
	        messagesOutCount++;
	        return messagesOutCount;
		}
    }

    @NoMBean
	public long incrementMessagesLoss()
    {
        synchronized (lossLock) {
	        messagesLossCount++;
	        return messagesLossCount;
		}
    }

    /**
     * Reading under the group's lock also makes each 64-bit read atomic and visible across
     * threads.
     */
    public long getMessagesInCount()
    {  
        synchronized (inLock) {
	        return messagesInCount;
		}
    }

    public long getMessagesOutCount()
    {  
        synchronized (outLock) {
	        return messagesOutCount;
		}
    }

    public long getMessagesLossCount()
    {  
        synchronized (lossLock) {
	        return messagesLossCount;
		}
    }

    public long getMessagesInBytes()
    {   
        synchronized (inLock) {
	        return messagesInBytes;
		}
    }

    public long getFileInBytes()
    {   
        synchronized (inLock) {
	        return fileInBytes;
		}
    }

    public long getMessagesOutBytes()
    {   
        synchronized (outLock) {
	        return messagesOutBytes;
		}
    }

    @NoMBean
	public long getFileOutBytes()
    {   
        synchronized (outLock) {
	        return fileOutBytes;
		}
    }

    public long getMessagesLossBytes()
    {   
        synchronized (lossLock) {
	        return messagesLossBytes;
		}
    }

    // Per-second rate since the base sample; after each interval a pending sample becomes the new base.
    private final long computeRate(int loc, long value)
    {
		long currentTime = System.currentTimeMillis();
		long rate = 0;
		// A base time of -1 means the slot has no sample yet; this call records one and returns 0.
		if (baseTimes[loc] == -1)
		{
			baseTimes[loc] = currentTime;
			baseValues[loc] = value;
		}
		else
		{
			long timeChange = currentTime-baseTimes[loc];
			if (timeChange > 0)
			{
				// Example: base (t=0, value 0) and a call at t=2500 with value 5000 give
				// round(5000 * 1000.0 / 2500) = 2000 per second. If no time has passed, the rate
				// stays 0.
				rate = Math.round((value-baseValues[loc]) * 1000.0/timeChange);
			}
			
			// Rotation runs after the rate is computed, so it only affects later calls. Continuing
			// the example, t=2500 is more than 2000 ms after the base, so (2500, 5000) becomes
			// pending.
			if (pendingTimes[loc] == -1)
			{
				if (currentTime-baseTimes[loc] > rateIntervalMillis)
				{
					pendingTimes[loc] = currentTime;
					pendingValues[loc] = value;
				}
			}
			else
			{
				// At t=4600 with value 9000, the rate is still round(9000 * 1000.0 / 4600) = 1957
				// from the old base. The pending sample is now 2100 ms old, so it becomes the base
				// and the pending slot clears; with frequent polling the window stays roughly 2 to
				// 4 seconds long.
				if (currentTime-pendingTimes[loc] > rateIntervalMillis)
				{
					baseTimes[loc] = pendingTimes[loc];
					baseValues[loc] = pendingValues[loc];
					pendingTimes[loc] = -1;
					pendingValues[loc] = 0;
				}		
			}
		}
		return rate;
    }

    /**
     * computeRate runs under the group's lock because it reads and updates that slot's shared
     * arrays; each call can move the slot's base.
     */
    public long getMessagesInCountRate() 
    {   
        long rate = 0;
        synchronized (inLock) {
            rate = computeRate(msgInCount, messagesInCount);
        }
        return rate;
    }

    public long getMessagesOutCountRate()
    {  
        long rate = 0;
        synchronized (outLock) {
            rate = computeRate(msgOutCount, messagesOutCount);
		}
        return rate;
    }

    public long getMessagesLossCountRate()
    {  
        long rate = 0;
        synchronized (lossLock) {
            rate = computeRate(msgLossCount, messagesLossCount);
		}
        return rate;
    }

    /**
     * Byte rates are returned as double, but they are always whole numbers because computeRate
     * rounds to a long.
     */
    public double getMessagesInBytesRate() 
    {   
        double rate = 0.0;
        synchronized (inLock) {
            rate = computeRate(msgInBytes, messagesInBytes);
		}
        return rate;
    }

    public double getFileInBytesRate() 
    {   
        double rate = 0.0;
        synchronized (inLock) {
            rate = computeRate(msgFileInBytes, fileInBytes);
		}
        return rate;
    }

    public double getMessagesOutBytesRate()
    {   
        double rate = 0.0;
        synchronized (outLock) {
            rate = computeRate(msgOutBytes, messagesOutBytes);
		}
        return rate;
    }

    @NoMBean
	public double getFileOutBytesRate()
    {   
        double rate = 0.0;
        synchronized (outLock) {
            rate = computeRate(msgFileOutBytes, fileOutBytes);
		}
        return rate;
    }

    public double getMessagesLossBytesRate()
    {   
        double rate = 0.0;
        synchronized (lossLock) {
            rate = computeRate(msgLossBytes, messagesLossBytes);
		}
        return rate;
    }
    
    // Intentionally empty.
    public void dummy()
    {
    }
    
    public boolean isDebugLog()
    {
    	return debugLog;
    }
    
    public void setDebugLog(boolean debugLog)
    {
    	this.debugLog = debugLog;
    }
}
