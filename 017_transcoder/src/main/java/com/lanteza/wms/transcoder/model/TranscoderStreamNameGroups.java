/*
 * Keeps the stream's name groups in a map keyed by group name, guarded by lock, and starts them
 * when the transcoder starts. init prepares and checks each group, sends the ready ones at once,
 * and hands the rest to a daemon DelayStart thread. That thread rechecks them every sleepInterval
 * milliseconds until all have been sent, startTimeout has passed since the thread began, or
 * shutdown clears running. Groups still pending at the timeout are logged with their readiness and
 * are not sent by this thread. Every public reader copies the map contents under lock and then
 * works on the copy.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderStreamNameGroups
{
	protected Object lock = new Object();
	/**
	 * Group name to group; adding a group under an existing name replaces the earlier entry.
	 */
	protected Map<String, TranscoderStreamNameGroup> members = new HashMap<String, TranscoderStreamNameGroup>();
	protected DelayStart delayStart = null;

	/**
	 * Polls the groups it was given from a separate thread. groups is changed only by this thread
	 * once start has been called, and running is the stop signal set by shutdown.
	 */
	class DelayStart extends Thread
	{
		List<TranscoderStreamNameGroup> groups = null;
		/**
		 * Poll period in milliseconds. startTimeout is overwritten by init with the transcoder's
		 * configured value before the thread starts.
		 */
		int sleepInterval = 75;
		long startTimeout = 5000;
		LiveStreamTranscoder transcoder = null;
		boolean running = true;

		@Override
		public void run()
		{

			long sessionStartTime = System.currentTimeMillis();
			long startTime = -1;
			do
			{
				long currentTime = System.currentTimeMillis();

				// startTime stays -1 until the session has processed more than 10 media packets,
				// then records that moment once.
				if (startTime < 0)
				{
					TranscoderSession transcoderSession = transcoder.getTranscodingSession();
					if (transcoderSession != null && transcoderSession.getMediaPacketsProcessed() > 10) // processed > 10 packets
						startTime = currentTime;
				}

				// Iterating a copy lets the loop remove sent groups from this.groups without a
				// concurrent modification failure.
				List<TranscoderStreamNameGroup> workingGroups = new ArrayList<TranscoderStreamNameGroup>();
				workingGroups.addAll(this.groups);
				for (TranscoderStreamNameGroup nameGroup : workingGroups)
				{
					TranscoderStreamNameGroupRediness streamNameGroupRediness = new TranscoderStreamNameGroupRediness();
					nameGroup.checkRediness(streamNameGroupRediness);

					// send when fully ready, or when the stream started later than startTimeout and the bitrate is known
					if (streamNameGroupRediness.allReady() || (startTime >= 0 && startTime-sessionStartTime > startTimeout && streamNameGroupRediness.bitrateReady()))
					{
						// Example with sessionStartTime 0 and startTimeout 5000: packets pass 10
						// at 5100, so startTime is 5100, which exceeds the timeout, and the group
						// is sent if its bitrate is known. If packets passed 10 at 3000, only
						// allReady can send it.
						nameGroup.send(transcoder);
						this.groups.remove(nameGroup);
					}

					if (!running)
						break;
				}

				// After the timeout, each remaining group is checked once more so the warning
				// shows what it still lacks, then the loop stops.
				if (currentTime-sessionStartTime > this.startTimeout)
				{
					for (TranscoderStreamNameGroup nameGroup : this.groups)
					{
						TranscoderStreamNameGroupRediness streamNameGroupRediness = new TranscoderStreamNameGroupRediness();
						nameGroup.checkRediness(streamNameGroupRediness);
						WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(FileChunk.split(172 / 32, "") + transcoder.getContextStr() + Base64.insert("", 690 / 187) + nameGroup.getName() + Base64.insert("", 24 - 18) + streamNameGroupRediness + "");
					}
					break;
				}

				if (this.groups.size() <= 0)
					break;

				if (!running)
					break;

				try
				{
					Thread.sleep(sleepInterval);
				}
				catch (Exception e)
				{
				}
			}
			while (running);
			// Clears the outer reference so a later shutdown does not signal a thread that has
			// already finished.
			delayStart = null;
		}

	}

	public void init(LiveStreamTranscoder transcoder, TranscoderStream liveStream)
	{
		List<TranscoderStreamNameGroup> workingNameGroups = new ArrayList<TranscoderStreamNameGroup>();
		synchronized (lock) // BEGIN SYNC
		{
			workingNameGroups.addAll(this.members.values());
		} // END SYNC

		List<TranscoderStreamNameGroup> notReady = new ArrayList<TranscoderStreamNameGroup>();
		for (TranscoderStreamNameGroup nameGroup : workingNameGroups)
		{
			nameGroup.init(transcoder, liveStream);

			TranscoderStreamNameGroupRediness streamNameGroupRediness = new TranscoderStreamNameGroupRediness();
			nameGroup.checkRediness(streamNameGroupRediness);
			// Groups with no members are still set up and checked, but they are neither sent nor
			// queued.
			if (nameGroup.getMemberCount()>0)
			{
			    if (streamNameGroupRediness.allReady())
			    	nameGroup.send(transcoder);
			    else
			    	notReady.add(nameGroup);
			}
		}
		if (notReady.size() > 0)
		{
			// The delayed thread is created only when some group with members was not ready on the
			// first check.
			delayStart = new DelayStart();
			delayStart.setName(FileChunk.split(43 * 17, "") + transcoder.getContextStr() + "");
			delayStart.setDaemon(true);
			delayStart.groups = notReady;
			delayStart.startTimeout = transcoder.getStreamNameGroupDelayStartTimeout();
			delayStart.transcoder = transcoder;
			delayStart.start();
		}
	}

	public void shutdown(LiveStreamTranscoder transcoder)
	{
		// Stopping only clears the flag, so the thread can still finish its current pass and send
		// one more group before it exits.
		if (delayStart != null)
			delayStart.running = false;
		delayStart = null;

		List<TranscoderStreamNameGroup> workingNameGroups = new ArrayList<TranscoderStreamNameGroup>();
		synchronized (lock) // BEGIN SYNC
		{
			workingNameGroups.addAll(this.members.values());
		} // END SYNC

		for (TranscoderStreamNameGroup nameGroup : workingNameGroups)
		{
			nameGroup.shutdown(transcoder);
		}

	}

	public void addNameGroup(TranscoderStreamNameGroup nameGroup)
	{
		synchronized (lock) // BEGIN SYNC
		{
			this.members.put(nameGroup.getName(), nameGroup);
			// The group is switched to the registry's monitor so that both synchronize on one
			// lock.
			nameGroup.setLock(lock);
		} // END SYNC
	}

	/**
	 * Removes whichever group is currently stored under this group's name, which may be a
	 * different instance; returns null if there is none.
	 */
	public TranscoderStreamNameGroup removeNameGroup(TranscoderStreamNameGroup nameGroup)
	{
		TranscoderStreamNameGroup member = null;
		synchronized (lock) // BEGIN SYNC
		{
			member = this.members.remove(nameGroup.getName());
		} // END SYNC
		return member;
	}

	public TranscoderStreamNameGroup removeNameGroup(String nameGroupName)
	{
		TranscoderStreamNameGroup member = null;
		synchronized (lock) // BEGIN SYNC
		{
			member = this.members.remove(nameGroupName);
		} // END SYNC
		return member;
	}

	public TranscoderStreamNameGroup getNameGroup(String nameGroupName)
	{
		TranscoderStreamNameGroup member = null;
		synchronized (lock) // BEGIN SYNC
		{
			member = this.members.get(nameGroupName);
		} // END SYNC
		return member;
	}

	public Set<String> getNameGroupNames()
	{
		Set<String> list = new HashSet<String>();
		synchronized (lock) // BEGIN SYNC
		{
			list.addAll(this.members.keySet());
		} // END SYNC
		return list;
	}

	public List<TranscoderStreamNameGroup> getNameGroups()
	{
		List<TranscoderStreamNameGroup> list = new ArrayList<TranscoderStreamNameGroup>();
		synchronized (lock) // BEGIN SYNC
		{
			list.addAll(this.members.values());
		} // END SYNC
		return list;
	}

}
