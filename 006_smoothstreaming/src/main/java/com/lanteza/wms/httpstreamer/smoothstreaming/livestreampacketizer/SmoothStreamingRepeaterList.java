/*
 * Keeps a sequence-numbered list of repeater holders and tracks per-fragment timing so the oldest
 * fragments can be dropped. addRepeaterItem gives each item the next consecutive sequence number.
 * It follows START, then ADD packets, then END to accumulate a fragment's duration. A finished
 * fragment waits in completedFragments, keyed by start time, until a SETFRAGMENTHEADER with the
 * same start time moves it into fragmentHolders and adds its duration to totalDuration. trim
 * removes the oldest fragments from fragmentHolders together with repeater items up to their last
 * sequence. Every method synchronizes on the lock passed in, so callers can share that lock with
 * their own code.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SmoothStreamingRepeaterList {

	/**
	 * Times use the same units as the holder start times. duration sums the gaps between records
	 * plus the final end-minus-start span.
	 */
	class FragmentHolder {
		long startTime = -1L;
		long lastTime = -1L;
		long endTime = -1L;
		long duration = 0L;
		long startSequence = -1L;
		long endSequence = -1L;
	}

	private Object lock = null;
	private int limit = 0;
	private List<SmoothStreamingRepeaterHolder> repeaterItems = new ArrayList<SmoothStreamingRepeaterHolder>();
	/**
	 * Only ever increases, even across CLEARFRAGMENT. Items in the list therefore stay
	 * consecutive, which is what the index arithmetic in getRepeaterItems relies on.
	 */
	private long nextSequence = 0L;
	
	private FragmentHolder currentFragment = null;
	private List<FragmentHolder> fragmentHolders = new ArrayList<FragmentHolder>();
	/**
	 * Sum of durations of the fragments in fragmentHolders only. Completed fragments still waiting
	 * for a header are not counted.
	 */
	private long totalDuration = 0L;
	private Map<Long, FragmentHolder> completedFragments = new HashMap<Long, FragmentHolder>();
	private int fragmentCount = 0;

	public SmoothStreamingRepeaterList(Object lock, int limit) {
		this.lock = lock;
		this.limit = limit;
	}
	
	public long getRepeaterLastSeqence() {
		long lastSeq = -1L;
		synchronized(lock) {
			int itemCount = repeaterItems.size();
			if(itemCount > 0) {
				lastSeq = repeaterItems.get(itemCount - 1).getSequence();
			}
		}
		return lastSeq;
	}
	
	/**
	 * A negative sequence copies everything. Otherwise the start index is sequence minus the first
	 * item's sequence; for example, a first sequence of 100 and a request for 103 copies from
	 * index 3 onward. A sequence older than the first item, or past the last, adds nothing.
	 */
	public void getRepeaterItems(List<SmoothStreamingRepeaterHolder> result, long sequence) {
		synchronized(lock) {
			if(sequence < 0)
				result.addAll(repeaterItems);
			else {
				int itemCount = repeaterItems.size();
				if(itemCount > 0) {
					int startPos = (int)(sequence - repeaterItems.get(0).getSequence());
					if(startPos >= 0) {
						for(int i=startPos;i<itemCount;i++) {
							result.add(repeaterItems.get(i));
						}
					}
				}
			}
		}
	}
	
	/**
	 * Acts only when more than targetFragments fragments are held. It drops at most the excess
	 * from the front, and stops before a removal would bring totalDuration to or below
	 * maxDurationMS * 10000.
	 */
	public void trim(int targetFragments, int maxDurationMS, long currentTimecode) {
		
		synchronized(lock) {
			
			long threshold = -1;
			if(fragmentHolders.size() > targetFragments) {

				long endDTS = fragmentHolders.get(fragmentHolders.size() - 1).endTime;
				long startDTSThreshold = maxDurationMS * 3 / 2;
				
				int cutCount = fragmentHolders.size() - targetFragments;

				for(int i=0;i<cutCount;i++) {
					FragmentHolder fholder = fragmentHolders.get(0);
					// For example, maxDurationMS 20000 keeps at least 200,000,000 units of
					// duration.
					if(totalDuration - fholder.duration <= maxDurationMS * 10000) {
						break;
					}
					totalDuration = totalDuration - fholder.duration;
					fragmentHolders.remove(0);
					threshold = Math.max(threshold, fholder.endSequence);
				}
			
				if(threshold >= 0) {
				
					// Drop repeater items up to and including the last sequence of the trimmed fragments
					int c = 0;
					SmoothStreamingRepeaterHolder repeaterHolder;
					// Removes items whose sequence is at or below threshold. The first item past
					// it is removed too, so it is put back at the front.
					do {
						repeaterHolder = repeaterItems.remove(0);
						c++;
					} while(repeaterHolder.getSequence() <= threshold);
					repeaterItems.add(0, repeaterHolder);
					c--;
				}
			}	
		}
	}
	
	public void addRepeaterItem(SmoothStreamingRepeaterHolder repeaterHolder) {
		
		synchronized(lock) {
			
			int repeaterType = repeaterHolder.getRepeaterType();
			switch(repeaterType) {
			// Resets all fragment state and the item list but not nextSequence, so numbering
			// continues.
			case SmoothStreamingRepeaterHolder.REPEATER_CLEARFRAGMENT:
				repeaterItems.clear();
				fragmentHolders.clear();
				totalDuration = 0L;
				currentFragment = null;
				completedFragments.clear();
				break;
			}

			repeaterHolder.setSequence(nextSequence);
			nextSequence++;
			
			repeaterItems.add(repeaterHolder);
			
			long startTime = repeaterHolder.getStartTime();
			switch(repeaterType) {
			case SmoothStreamingRepeaterHolder.REPEATER_STARTFRAGMENT:
			{
				if(currentFragment != null) {
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.split(-16 - 36, "") + startTime);
				}
				currentFragment = new FragmentHolder();
				currentFragment.startTime = startTime;
				currentFragment.lastTime = startTime;
				// nextSequence was already incremented, so this is the sequence just given to the
				// start item.
				currentFragment.startSequence = nextSequence - 1L;
			}
			break;
			case SmoothStreamingRepeaterHolder.REPEATER_ADDFRAGMENTMEDIAPACKET:
			{
				if(currentFragment == null) {
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.split(-40 - -31, "") + startTime);
					break;
				}
				else if(currentFragment.startTime != startTime)
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.split(-61 - -60, "") + currentFragment.startTime + "" + startTime);

				startTime = repeaterHolder.getStartTime();
				// Adds the gap since the previous record in this fragment, with a negative gap
				// counted as 0.
				if(currentFragment.lastTime >= 0) {
					long d = startTime - currentFragment.lastTime;
					if(d < 0)
						d = 0;
					currentFragment.duration += d;
				}
				
				currentFragment.lastTime = startTime;
			}
			break;
			case SmoothStreamingRepeaterHolder.REPEATER_ENDFRAGMENT:
			{
				if(currentFragment == null) {
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.insert("", 62 - 29) + startTime);
					break;
				}
				else if(currentFragment.startTime != startTime)
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.insert("", 564 / 122) + currentFragment.startTime + "" + startTime);
				
				// Accumulate fragment duration.
				startTime = repeaterHolder.getStartTime();
				if(currentFragment.lastTime >= 0) {
					long d = startTime - currentFragment.lastTime;
					if(d < 0)
						d = 0;
					currentFragment.duration += d;
					
					// Adds the span from this record's start to its end time. For example, start 0
					// and end 20,000,000 with lastTime 0 give a duration of 20,000,000.
					d = repeaterHolder.getEndTime() - startTime;
					if(d < 0)
						d = 0;
					currentFragment.duration += d;
				}
				if(currentFragment.duration < 0)
					currentFragment.duration = 0;

				currentFragment.endTime = repeaterHolder.getEndTime();
				currentFragment.endSequence = nextSequence - 1L;
				
				// Keyed by start time, so a later fragment with the same start replaces an earlier
				// one that is still waiting.
				completedFragments.put(new Long(currentFragment.startTime), currentFragment);
				currentFragment = null;
			}
			break;
			case SmoothStreamingRepeaterHolder.REPEATER_SETFRAGMENTHEADER:
			{
				// A header whose start time matches no completed fragment leaves the timing state
				// unchanged.
				FragmentHolder cfragment = completedFragments.remove(new Long(startTime));
				if(cfragment != null) {
					fragmentHolders.add(cfragment);
					totalDuration = totalDuration + cfragment.duration;
				}
			}
			break;
			}

		}
	}
}
