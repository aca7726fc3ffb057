/*
 * Each play call sends the parent stream to the RTSP/RTP client. If the parent's stream set holds
 * a live stream under the parent's name, it sends that stream's play packets from the last video
 * key frame on. Otherwise it sends stored media, read through a lazily opened media reader only up
 * to the timecode that wall-clock time since play began allows. Packets go to the packetizer of
 * the matching RTP track, and the tracks are flushed at the end of each call. The live position,
 * reader, cursor, throttle clock and end flag are all guarded by one lock. seek or
 * resetVODThrottling fix where stored play starts, play is then called repeatedly, and reset or
 * close clear the position.
 */
package com.lanteza.wms.stream.rtp;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends a stream to an RTSP/RTP player through the packetizers of its RTP tracks: the
 * packets of the live stream of the same name, or else the packets of the stored media,
 * read in real time from where play started.
 */
public class RTPPlayer
{
	/**
	 * Stream being played; its name, extension, buffer time, RTP stream and stream set drive every
	 * step below.
	 */
	private IMediaStream parent = null;
	/**
	 * Monitor held by the public methods that touch play state; call setLock before other threads
	 * use this player, since a caller already inside holds the old monitor.
	 */
	private Object lock = new Object();
	/**
	 * AMF sequence of the last live packet sent; -1 means none yet, which makes the next live play
	 * start at a key frame.
	 */
	private long lastSeq = -1;
	private IMediaReader reader = null;
	private PlaylistCursor cursor = null;
	/**
	 * Handed to every writePackets call and kept across reads; nothing else here reads or writes
	 * it.
	 */
	private long[] readerTotals = new long[8];
	/**
	 * Wall-clock millis at which play of vodStartTimecode began; -1 means the clock starts on the
	 * next playVOD.
	 */
	private long vodStartTime = -1;
	private long vodStartTimecode = 0;
	/**
	 * Set once a read hits the end of the media; playVOD then sends nothing until seek or close
	 * clears it.
	 */
	private boolean vodEnded = false;
	/**
	 * Sequence numbers reported for a track that has no packetizer; -1 means report 1.
	 */
	private long targetAudioPacketSeq = -1;
	private long targetVideoPacketSeq = -1;

	public RTPPlayer(IMediaStream parent)
	{
		this.parent = parent;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public void setTargetAudioPacketSeq(long targetAudioPacketSeq)
	{
		this.targetAudioPacketSeq = targetAudioPacketSeq;
	}

	public void setTargetVideoPacketSeq(long targetVideoPacketSeq)
	{
		this.targetVideoPacketSeq = targetVideoPacketSeq;
	}

	private final IRTPPacketizer getPacketizer(RTPTrack track)
	{
		return track == null ? null : track.getRTPPacketizer();
	}

	// the RTP sequence number the next packet of the track is sent with
	private final int getNextSequence(RTPTrack track, long targetSeq)
	{
		IRTPPacketizer packetizer = getPacketizer(track);
		if (packetizer != null)
			return packetizer.getNextSequence();
		// Example: with no packetizer, targetSeq -1 gives 1 and targetSeq 4000 gives 4000.
		return targetSeq >= 0 ? (int)targetSeq : 1;
	}

	public int getNextAudioSequence()
	{
		RTPStream rtpStream = parent.getRTPStream();
		return getNextSequence(rtpStream == null ? null : rtpStream.getAudioTrack(), targetAudioPacketSeq);
	}

	public int getNextVideoSequence()
	{
		RTPStream rtpStream = parent.getRTPStream();
		return getNextSequence(rtpStream == null ? null : rtpStream.getVideoTrack(), targetVideoPacketSeq);
	}

	private final IMediaStream getLiveStream()
	{
		if (parent.getStreams() == null)
			return null;
		return parent.getStreams().getStream(parent.getName());
	}

	/**
	 * The reader is created once and reused, and after that only isOpen is reported, so a reader
	 * that failed to open is not retried until close drops it. A null factory result leaves reader
	 * null, so the next call tries again. The parent's stream set must be non-null here.
	 */
	private final boolean openReader()
	{
		if (reader != null)
			return reader.isOpen();
		IApplicationInstance appInstance = parent.getStreams().getAppInstance();
		String ext = parent.getExt();
		reader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), ext);
		if (reader == null)
			return false;
		String storagePath = appInstance.getStreamStoragePath();
		reader.init(appInstance, parent, ext, storagePath, parent.getName());
		reader.open(storagePath, parent.getName());
		// A fresh reader gets a fresh cursor and a cleared end flag.
		cursor = new PlaylistCursor();
		vodEnded = false;
		return reader.isOpen();
	}

	// reads the packets of the stored media up to the given timecode
	private final List<AMFPacket> readPackets(long maxTC)
	{
		// Control and results are reset first so nothing from the previous read carries over; the
		// end flag is set here but never cleared here.
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		PlaylistWriteControl writeControl = cursor.getWriteControl();
		PlaylistReaderWriteResults writeResults = cursor.getWriteResults();
		writeControl.reset();
		writeControl.setMaxTC(maxTC);
		writeResults.reset();
		reader.writePackets(packets, cursor, writeControl, writeResults, readerTotals, null);
		if (writeResults.isHitEnd())
			vodEnded = true;
		return packets;
	}

	/**
	 * The stored media packets of the next duration milliseconds from where play will start;
	 * the read position is left where it was.
	 */
	public List<AMFPacket> peekVODPackets(RTPStream rtpStream, int duration)
	{
		synchronized(lock)
		{
			List<AMFPacket> packets = new ArrayList<AMFPacket>();
			if (!openReader())
				return packets;
			// Position and end flag are saved and restored around the read, so the next play
			// starts where it would have. Example: start timecode 10000 and duration 2000 read
			// packets up to 12000.
			IMediaReaderStreamPosition position = reader.getStreamPosition();
			boolean ended = vodEnded;
			packets = readPackets(vodStartTimecode + duration);
			reader.setStreamPosition(position);
			vodEnded = ended;
			return packets;
		}
	}

	/**
	 * Stored media is sent in real time from the given timecode on.
	 */
	public void resetVODThrottling(long timecode)
	{
		synchronized(lock)
		{
			// Unlike seek, this leaves the read position where it is; only the clock and the start
			// timecode move.
			vodStartTimecode = timecode;
			vodStartTime = System.currentTimeMillis();
		}
	}

	/**
	 * When the seek result has a valid video position, play starts there at its timecode, else at
	 * the general position. The timecode actually reached becomes the start, which can differ from
	 * the one asked for, and the clock restarts on the next playVOD.
	 */
	public boolean seek(long timecode)
	{
		synchronized(lock)
		{
			if (!openReader())
				return false;
			PlaylistSeekResult result = reader.seek(timecode, 1);
			if (result == null)
				return false;
			if (result.getVideoStreamPos() != null && result.getVideoStreamPos().isValid())
			{
				reader.setStreamPosition(result.getVideoStreamPos());
				timecode = result.getResultVideoTimecode();
			}
			else
			{
				reader.setStreamPosition(result.getStreamPos());
				timecode = result.getResultTimecode();
			}
			vodEnded = false;
			vodStartTimecode = timecode;
			vodStartTime = -1;
			return true;
		}
	}

	public boolean isPlayable()
	{
		synchronized(lock)
		{
			// Opening the reader is a side effect, so a later play finds it ready.
			return getLiveStream() != null || openReader();
		}
	}

	/**
	 * Returns the bytes the packetizers report sent; 0 with no RTP stream or nothing to play. A
	 * live stream takes precedence over stored media.
	 */
	public int play(OutputStream outputStream, long[] stats)
	{
		synchronized(lock)
		{
			RTPStream rtpStream = parent.getRTPStream();
			if (rtpStream == null)
				return 0;

			IMediaStream liveStream = getLiveStream();
			if (liveStream != null)
				return playLive(outputStream, rtpStream, liveStream);
			if (openReader())
				return playVOD(outputStream, rtpStream);
			return 0;
		}
	}

	/**
	 * Example: buffered seqs 40..45 with a key frame at 42; the first call sends 42..45 and
	 * lastSeq becomes 45, and a next call over 43..48 skips up to 45 and sends 46..48.
	 */
	private final int playLive(OutputStream outputStream, RTPStream rtpStream, IMediaStream liveStream)
	{
		List<AMFPacket> packets = liveStream.getPlayPackets();
		if (packets == null || packets.size() == 0)
			return 0;

		int startIndex = 0;
		if (lastSeq < 0)
		{
			// start at the last video key frame, or at the newest packet without video
			startIndex = packets.size() - 1;
			// Scans newest to oldest; with no video key frame, startIndex stays at the newest
			// packet. Type 9 is the FLV video tag type.
			for (int i = packets.size() - 1; i >= 0; i--)
			{
				AMFPacket packet = packets.get(i);
				if (packet.getType() == 9 && FLVUtils.isVideoKeyFrame(packet))
				{
					startIndex = i;
					break;
				}
			}
		}

		int bytesSent = 0;
		for (int i = startIndex; i < packets.size(); i++)
		{
			AMFPacket packet = packets.get(i);
			if (lastSeq >= 0 && packet.getSeq() <= lastSeq)
				continue;
			lastSeq = packet.getSeq();
			bytesSent += sendPacket(outputStream, rtpStream, packet);
		}
		// Flushing after the loop sends whatever the packetizers still hold.
		bytesSent += flush(outputStream, rtpStream);
		return bytesSent;
	}

	private final int playVOD(OutputStream outputStream, RTPStream rtpStream)
	{
		if (vodEnded)
			return 0;
		long now = System.currentTimeMillis();
		// The first call after seek or reset starts the clock now, so it sends up to the start
		// timecode plus the buffer.
		if (vodStartTime < 0)
			vodStartTime = now;

		// A negative buffer time counts as 0. Example: start timecode 5000, 3000 ms since the
		// clock started and buffer 500 read up to 8500.
		int bufferTime = Math.max(parent.getBufferTime(), 0);
		long maxTC = vodStartTimecode + (now - vodStartTime) + bufferTime;

		int bytesSent = 0;
		for (AMFPacket packet : readPackets(maxTC))
			bytesSent += sendPacket(outputStream, rtpStream, packet);
		bytesSent += flush(outputStream, rtpStream);
		return bytesSent;
	}

	private final RTPTrack getTrack(RTPStream rtpStream, int packetType)
	{
		// A single stream track takes every packet type; otherwise FLV type 8 goes to audio, 9 to
		// video, and anything else is dropped.
		RTPTrack streamTrack = rtpStream.getStreamTrack();
		if (streamTrack != null)
			return streamTrack;
		if (packetType == 8)
			return rtpStream.getAudioTrack();
		if (packetType == 9)
			return rtpStream.getVideoTrack();
		return null;
	}

	private final int sendPacket(OutputStream outputStream, RTPStream rtpStream, AMFPacket packet)
	{
		RTPTrack track = getTrack(rtpStream, packet.getType());
		IRTPPacketizer packetizer = getPacketizer(track);
		if (packetizer == null)
			return 0;
		try
		{
			// Exceptions are logged and count as 0 bytes, so one failing packet doesn't stop the
			// rest of the batch.
			return packetizer.handleAMFPacket(outputStream, parent, track, packet, packet.getAbsTimecode());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPlayer.class).error("RTPPlayer.sendPacket[" + parent.getName() + "]: " + e.toString());
		}
		return 0;
	}

	private final int flush(OutputStream outputStream, RTPStream rtpStream)
	{
		int bytesSent = 0;
		List<RTPTrack> tracks = new ArrayList<RTPTrack>();
		// Same track choice as getTrack.
		if (rtpStream.getStreamTrack() != null)
			tracks.add(rtpStream.getStreamTrack());
		else
		{
			if (rtpStream.getAudioTrack() != null)
				tracks.add(rtpStream.getAudioTrack());
			if (rtpStream.getVideoTrack() != null)
				tracks.add(rtpStream.getVideoTrack());
		}
		for (RTPTrack track : tracks)
		{
			IRTPPacketizer packetizer = getPacketizer(track);
			if (packetizer != null)
				bytesSent += packetizer.flushPackets(outputStream, parent, track);
		}
		return bytesSent;
	}

	public void reset()
	{
		// Keeps the reader, its position, the start timecode and the end flag: the next live play
		// restarts at a key frame, and the next stored play restarts the clock from the same start
		// timecode.
		synchronized(lock)
		{
			lastSeq = -1;
			vodStartTime = -1;
		}
	}

	public void close()
	{
		// Dropping the reader means the next call reopens the media and reads from its start.
		synchronized(lock)
		{
			if (reader != null)
				reader.close();
			reader = null;
			cursor = null;
			lastSeq = -1;
			vodStartTime = -1;
			vodStartTimecode = 0;
			vodEnded = false;
		}
	}

	public double length()
	{
		synchronized(lock)
		{
			// The reader's duration divided by 1000, e.g. 90500 gives 90.5, for stored media only;
			// 0 while a live stream exists or the reader won't open.
			if (getLiveStream() == null && openReader())
				return reader.getDuration() / 1000.0;
			return 0.0;
		}
	}
}
