/*
 * Hands out random positive int IDs below a limit and remembers which are taken in allocatedIds.
 * When recycleTimeout is positive, a released ID is held in recycledIds and recycleOrder so
 * getNextId will not hand it out again until doIdle finds it older than the timeout and drops it.
 * tryToGetId claims a specific ID and may take one that is still held. init must run before
 * getNextId because it creates the Random. Every access to the three collections is synchronized
 * on the instance.
 */
package com.lanteza.util;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class RandomIdGenerator
{
	/**
	 * Default hold time for released IDs: 1000 * 60 * 60 * 10 = 36,000,000 ms, which is ten hours.
	 */
	public static final long	TIMEOUT	= 1000l * 60 * 60 * 10;

	private long				recycleTimeout	= TIMEOUT;
	/**
	 * Exclusive upper bound passed to Random.nextInt.
	 */
	private int					idLimit	= Integer.MAX_VALUE;
	private Set<Integer>		allocatedIds = new HashSet<Integer>();
	private Map<Integer, IdHolder>	recycledIds = new HashMap<Integer, IdHolder>();
	/**
	 * Holders are appended in release order, which lets doIdle stop at the first entry that has
	 * not expired.
	 */
	private List<IdHolder>		recycleOrder = new ArrayList<IdHolder>();
	
	private Random random = null;
	
	public RandomIdGenerator()
	{
	}
	
	public RandomIdGenerator(int idLimit)
	{
		this.idLimit = idLimit;
	}
	
	public void init(WMSProperties props)
	{
		random = new Random(System.currentTimeMillis());
		// A configured value of zero or less turns holding off, so releaseId frees an ID at once.
		this.recycleTimeout = props.getPropertyLong(Base64.insert("", 634 / 205), this.recycleTimeout);
		if (this.recycleTimeout <= 0)
			WMSLoggerFactory.getLogger(RandomIdGenerator.class).info(Base64.insert("", 3 * 33));
	}
	
	/**
	 * Returns desiredId if it was not allocated and marks it allocated, otherwise -1; a held ID
	 * can be claimed here, which ends its hold early.
	 */
	public int tryToGetId(int desiredId)
	{
		int id = desiredId; 
		Integer _id = new Integer(desiredId);
		synchronized(this)
		{
			if (allocatedIds.contains(_id))
			{
				id = -1;
			}
			else
			{
				allocatedIds.add(_id);
				if (recycleTimeout > 0)
				{
					IdHolder idHolder = recycledIds.remove(_id);
					if (idHolder != null)
						recycleOrder.remove(idHolder);
				}
			}
		}
		return id;
	}
	
	public int getNextId()
	{
		int id = -1;
		while(true)
		{
			// Zero is rejected, so IDs run from 1 to idLimit - 1; with idLimit 100 the results are
			// 1 to 99.
			id = random.nextInt(idLimit);
			if (id <= 0)
				continue;
			
			Integer _id = new Integer(id);
			if (recycleTimeout > 0)
			{
				synchronized(this)
				{
					// While holding is on, a released ID still waiting out its timeout counts as
					// taken.
					if (allocatedIds.contains(_id) || recycledIds.containsKey(_id))
						continue;
					else
						allocatedIds.add(_id);
				}
			}
			else
			{
				synchronized(this)
				{
					if (allocatedIds.contains(_id))
						continue;
					else
						allocatedIds.add(_id);
				}
			}
			break;
		}
		return id;
	}
	
	public void releaseId(int id)
	{
		Integer _id = new Integer(id);
		if (recycleTimeout > 0)
		{
			IdHolder idHolder = new IdHolder();
			idHolder.id = _id;
			idHolder.recycledAt = System.currentTimeMillis();
			synchronized(this)
			{
				recycledIds.put(_id, idHolder);
				recycleOrder.add(idHolder);
			}
		}
		// The holder is stored before the ID leaves allocatedIds, so no getNextId call can see the
		// ID as neither allocated nor held.
		synchronized(this)
		{
			allocatedIds.remove(_id);
		}
	}

	public int getRecycleSize()
	{
		int size = 0;
		synchronized(this)
		{
			size = this.recycledIds.size();
		}
		return size;
	}

	/**
	 * Counts recycleOrder, which tracks recycledIds entry for entry whenever the two are changed
	 * together.
	 */
	public int getRecycleDelaySize()
	{
		int size = 0;
		synchronized(this)
		{
			size = this.recycleOrder.size();
		}
		return size;
	}
	
	public void doIdle()
	{
		if (recycleTimeout > 0)
		{
			List<IdHolder> recycledNow = new ArrayList<IdHolder>();
			synchronized(this)
			{
				// The snapshot lets the expiry checks run without holding the lock for the whole
				// scan.
				recycledNow.addAll(this.recycleOrder);
			}

			long now = System.currentTimeMillis();
			for(IdHolder idHolder :  recycledNow)
			{
				// An ID released at t = 0 with the default timeout expires once now passes
				// 36,000,000; the scan stops at the first unexpired holder.
				if ((idHolder.recycledAt + recycleTimeout ) < now)
				{
					synchronized(this)
					{
						recycledIds.remove(idHolder.id);
						recycleOrder.remove(idHolder); 
					}
				}
				else
					break;
			}
		}
	}

	public long getRandomIdGeneratorTimeout()
	{
		return recycleTimeout;
	}

	public void setRandomIdGeneratorTimeout(long recycleTimeout)
	{
		this.recycleTimeout = recycleTimeout;
	}
	
	class IdHolder
	{
		long recycledAt = -1;
		Integer id = null;
	}
}
