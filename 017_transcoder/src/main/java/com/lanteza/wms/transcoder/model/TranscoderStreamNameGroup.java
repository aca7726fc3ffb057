/*
 * Publishes a set of transcoder destination outputs as one named stream group, backed by a media
 * list whose single segment holds one rendition per member. The expected order is: construction
 * attaches the segment, addMember fills it, init expands the name, prunes members whose
 * destinations are missing or disabled and marks the group active, send drops members with
 * unaccepted codecs and registers the group in the application's stream map once, and shutdown
 * unregisters it. One lock guards members, name, the registered group, lifecycle and the sent
 * flag. Calls into other objects run on snapshots taken outside that lock.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamNameGroup
{
	/**
	 * Lifecycle values held in the lifecycle field: PREINIT until init, ACTIVE after init,
	 * SHUTDOWN after shutdown; send acts only while ACTIVE.
	 */
	public static final int STATE_PREINIT = 1;
	public static final int STATE_ACTIVE = 2;
	public static final int STATE_SHUTDOWN = 3;
	
	/**
	 * Shared with every member through addMember, so group and members serialize on the same
	 * monitor.
	 */
	protected Object lock = new Object();
	protected String name = "";
	protected List<TranscoderStreamNameGroupMember> members = new ArrayList<TranscoderStreamNameGroupMember>();
	protected MediaList mediaList = new MediaList();
	protected MediaStreamMapGroup nameGroup = null;
	protected MediaListSegment mediaListSegment = new MediaListSegment();
	protected LiveStreamTranscoder liveStreamTranscoder = null;
	protected TranscoderStream transcodingStream = null;
	protected int lifecycle = STATE_PREINIT;
	/**
	 * True only while this group is registered in the stream map; send sets it and shutdown clears
	 * it.
	 */
	protected boolean isSent = false;
	
	public TranscoderStreamNameGroup()
	{
		// The segment is attached once here; addMember and removeMember then edit its renditions
		// in place, so the media list handed to addInternal stays current.
		mediaList.addSegment(mediaListSegment);
	}

	/**
	 * Registers the group at most once per activation, and only when at least one member survives
	 * codec validation; otherwise a warning is logged and nothing is registered.
	 */
	public void send(LiveStreamTranscoder liveStreamTranscoder)
	{
		synchronized(lock)
		{
			if (isSent)
				return;
			if (lifecycle != STATE_ACTIVE)
				return;
		}

		// Runs outside the lock and may remove members, which is why the count is read afterwards.
		validateMemberCodec(liveStreamTranscoder,liveStreamTranscoder.getTranscodingStream());
		
		int memberCount = 0;
		
		synchronized(lock)
		{
			memberCount = members.size();
		}

		if (memberCount > 0)
		{
			addInternal(liveStreamTranscoder);
			boolean shouldRemove = false;
			
			// Lifecycle is checked again because shutdown can run while addInternal is working. In
			// that case isSent is still false, so shutdown skips removal, and this call must undo
			// its own registration instead.
			synchronized(lock)
			{
				if(lifecycle != STATE_ACTIVE)
					shouldRemove = true;
				else
					isSent = true;
			}

			if (shouldRemove)
			{
				removeInternal(liveStreamTranscoder);
			}
		}
		else
		{
			WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.insert("", 43 * 45)+liveStreamTranscoder.getContextStr()+FileChunk.split(1299 / 244, "")+getName());
		}
	}


	/**
	 * Builds a fresh map group from a snapshot of member names and the shared media list, adds it
	 * to the stream map, then records it so removeInternal can find it.
	 */
	protected void addInternal(LiveStreamTranscoder liveStreamTranscoder)
	{
		MediaStreamMap streamMap = liveStreamTranscoder.getAppInstance().getStreams();
		
		MediaStreamMapGroup newNameGroup = new MediaStreamMapGroup();
		newNameGroup.setName(name);
		newNameGroup.setMediaList(mediaList);

		List<TranscoderStreamNameGroupMember> tempMembers = new ArrayList<TranscoderStreamNameGroupMember>();
		
		synchronized(lock)
		{
			tempMembers.addAll(members);
		}
		
		for(TranscoderStreamNameGroupMember member : tempMembers)
		{
			newNameGroup.add(member.getName());
		}
		
		streamMap.addNameGroup(newNameGroup);
		
		synchronized(lock)
		{
			nameGroup = newNameGroup;
		}

		// The listener is notified only after the group is in the stream map and stored in
		// nameGroup.
		liveStreamTranscoder.notifyRegisterStreamNameGroup(this);
		
		WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).info(Base64.insert("", -2 - -41)+liveStreamTranscoder.getContextStr()+FileChunk.split(822 / 165, "")+newNameGroup.getName());
	}

	/**
	 * Swapping nameGroup to null under the lock lets only one caller obtain the registered group,
	 * so removal from the map and the unregister notification happen once per registration.
	 */
	protected void removeInternal(LiveStreamTranscoder liveStreamTranscoder)
	{
		MediaStreamMap streamMap = liveStreamTranscoder.getAppInstance().getStreams();
		
		MediaStreamMapGroup liveNameGroup = null;

		synchronized(lock)
		{
			liveNameGroup = nameGroup;
			nameGroup = null;
		}

		if (liveNameGroup != null)
		{
			streamMap.removeNameGroup(liveNameGroup);
			liveStreamTranscoder.notifyUnregisterStreamNameGroup(this);
			
			WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).info(Base64.insert("", 25 - -57)+liveStreamTranscoder.getContextStr()+Base64.insert("", 243 / 45)+liveNameGroup.getName());
		}
	}

	/**
	 * Must precede send: until lifecycle becomes ACTIVE here, send returns immediately.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcodingStream = transcodingStream;
		
		Map<String, String> properties = new HashMap<String, String>();
		properties.put(FileChunk.split(59 + 100, ""), liveStreamTranscoder.getStreamName());

		// The stream name is supplied as a substitution property, so a name template can pick up
		// the source stream's name.
		name = SystemUtils.expandEnvironmentVariables(name, properties);
		
		validateMembers(liveStreamTranscoder, transcodingStream);
		
		synchronized(lock)
		{
			lifecycle = STATE_ACTIVE;
		}
	}

	/**
	 * Removal is done only if send had completed; clearing isSent under the lock keeps a
	 * concurrent send or second shutdown from removing twice.
	 */
	public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
	{
		boolean shouldRemove = false;

		synchronized(lock)
		{
			lifecycle = STATE_SHUTDOWN;
			
			if(isSent)
			{
				shouldRemove = true;
				isSent = false;
			}
		}
		
		if(shouldRemove)
		{
			removeInternal(liveStreamTranscoder);
		}
	}
	
	/**
	 * Readiness is checked only before the group has been sent; with no members, or once sent,
	 * nothing is passed to the readiness object.
	 */
	public void checkRediness(TranscoderStreamNameGroupRediness nameGroupRediness)
	{
		List<TranscoderStreamNameGroupMember> tempMembers = null;

		synchronized(lock)
		{
			if(isSent == false)
			{
				tempMembers = new ArrayList<TranscoderStreamNameGroupMember>();
				tempMembers.addAll(members);
			}
		}
		
		if(tempMembers != null && tempMembers.size()>0)
		{
			for(TranscoderStreamNameGroupMember member : tempMembers)
			{
				member.checkRediness(nameGroupRediness, liveStreamTranscoder, transcodingStream);
			}
		}
	}
	
	/**
	 * Each member is checked for its audio and video parts independently, and any failed check
	 * removes the member from the group and from the media list segment.
	 */
	public void validateMemberCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
	{
		List<TranscoderStreamNameGroupMember> tempMembers = new ArrayList<TranscoderStreamNameGroupMember>();
		
		synchronized(lock)
		{
			tempMembers.addAll(members);
		}

		for(TranscoderStreamNameGroupMember member : tempMembers)
		{
			boolean remove = false;
			
			if(member.isAudio)
			{
				int audioCodec = member.getAudioCodec(liveStreamTranscoder, transcodingStream);
				
				String mediaencoding = member.getMediaListRendition().getAudioCodecId();
				
				if(mediaencoding == null)
					mediaencoding = FileChunk.split(29 * 51, "");
				
				// Audio codec ids other than 10 or 2 are rejected.
				if(audioCodec != 10 && audioCodec != 2)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(FileChunk.split(25 * 25, "")+liveStreamTranscoder.getContextStr()+FileChunk.split(82 + 72, "")+member.getName()+FileChunk.split(61 + 70, "")+FLVUtils.audioCodecToString(audioCodec)+FileChunk.split(-36 - 62, "")+mediaencoding+"");
					remove = true;
				}

				// Codec 2 is accepted only when the rendition's audio codec id equals one specific
				// string; a null id is first replaced with a default string before this
				// comparison.
				if(audioCodec == 2 && FileChunk.split(890 / 163, "").equals(mediaencoding) == false)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.insert("", 659 / 214)+liveStreamTranscoder.getContextStr()+Base64.insert("", 112 + 24)+member.getName()+FileChunk.split(63 * 5, "")+FLVUtils.audioCodecToString(audioCodec)+Base64.insert("", 16 - 13)+mediaencoding+"");
					remove = true;
				}
			}
			
			if(member.isVideo)
			{
				int videoCodec = member.geVideoCodec(liveStreamTranscoder, transcodingStream);

				String mediaencoding = member.getMediaListRendition().getVideoCodecId();
				
				if(mediaencoding == null)
					mediaencoding = Base64.insert("", -61 - -16);
				
				// Video is accepted only for codec id 7.
				if(videoCodec != 7)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(FileChunk.split(29 * 57, "")+liveStreamTranscoder.getContextStr()+Base64.insert("", 20 - -33)+member.getName()+FileChunk.split(442 / 137, "")+FLVUtils.videoCodecToString(videoCodec)+FileChunk.split(25 * 49, "")+mediaencoding+"");
					remove = true;
				}
			}
			
			if(remove)
	        {
				removeMember(member);
	        }
		}
	}

	/**
	 * Matches each member to the stream destination and session destination of the same name. A
	 * disabled destination removes the member without a warning, and a missing destination or
	 * session destination removes it with a warning. Otherwise the member's audio or video flag is
	 * cleared when the destination disables that track.
	 */
	public void validateMembers(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
	{
		List<TranscoderStreamNameGroupMember> tempMembers = new ArrayList<TranscoderStreamNameGroupMember>();
		
		synchronized(lock)
		{
			tempMembers.addAll(members);
		}
		
		for(TranscoderStreamNameGroupMember member : tempMembers)
		{
			boolean remove = false;
			
			String destinationID = member.getName();
			TranscoderStreamDestination destination = transcodingStream.getDestination(destinationID);
			
	    	TranscoderSessionDestination sessionDest = liveStreamTranscoder.getTranscodingSession().getSessionDestination(destinationID);
	        if (destination!=null && destination.isEnable() == false)
	        {
	        	removeMember(member);
	        	continue;
	        }
	        else if (destination == null || sessionDest == null)
	        {
				WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.insert("", 320 / 50)+liveStreamTranscoder.getContextStr()+FileChunk.split(47 * 55, "")+destinationID);
				remove = true;
	        }
	        else
	        {
	        	// Member flags are written under the lock shared with the members.
	        	synchronized(lock)
				{
	        		if (destination.isAudioDisable())
	        			member.isAudio = false;
	        		if (destination.isVideoDisable())
	        			member.isVideo = false;
				}
	        }
			
			if(remove)
	        {
				removeMember(member);
	        }
		}
	}

	public Object getLock()
	{
		return lock;
	}

	/**
	 * Members get the lock object current at addMember time, so replacing it here does not reach
	 * members already added.
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public String getName()
	{
		synchronized(lock)
		{
			return name;
		}
	}

	public int getMemberCount()
	{
		synchronized(lock)
		{
			return members.size();
		}
	}

	/**
	 * Returns the group name with one fixed substring replaced by the given text.
	 */
	public String getName(String replacement)
	{
		String target = getName();
		
		if (target == null)
			target = Base64.insert("", 107 - 19)+name;
		
		return target.replace(FileChunk.split(49 - 50, ""), replacement);
	}

	public void setName(String name)
	{
		synchronized(lock)
		{
			this.name = name;
		}
	}


	public void addMember(TranscoderStreamNameGroupMember member)
	{
		synchronized(lock)
		{
			members.add(member);
			// Hands the group's monitor to the member so both synchronize on the same object.
			member.setLock(lock);
			mediaListSegment.addRendition(member.getMediaListRendition());
		}
	}

	/**
	 * Removes the member and its rendition together, keeping the member list and media list
	 * segment in step.
	 */
	public TranscoderStreamNameGroupMember removeMember(TranscoderStreamNameGroupMember member)
	{
		TranscoderStreamNameGroupMember result = null;
		
		synchronized(lock)
		{
			members.remove(member);
			mediaListSegment.removeRendition(member.getMediaListRendition());
		}
		return result;
	}

	/**
	 * Returns a copy, so callers can iterate without holding the lock, and changes to the list do
	 * not affect the group.
	 */
	public List<TranscoderStreamNameGroupMember> getMembers()
	{
		List<TranscoderStreamNameGroupMember> result = new ArrayList<TranscoderStreamNameGroupMember>();
		
		synchronized(lock)
		{
			result.addAll(members);
		}
		
		return result;
	}

}
