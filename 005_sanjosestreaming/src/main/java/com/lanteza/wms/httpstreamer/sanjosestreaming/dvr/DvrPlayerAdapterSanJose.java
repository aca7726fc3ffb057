/*
 * Turns DVR stream stores into three kinds of HTTP streaming output: binary bootstrap boxes that
 * describe the fragment timeline, manifest text for one rendition or for a set of bitrate
 * renditions, and media chunks assembled from recorded audio and video. Most paths convert the
 * playlist request to the DVR time scale through the manifest's time map and fetch entries with
 * getEntries. Bootstrap boxes and multi-bitrate manifests then pass those entries through
 * dvrEntriesToShiftedEntries, with an alignment entry when one exists. Chunk building runs parsed
 * AMF packets through createPacketHolder, addPacketHolder, encryptAndAddTSHolder and
 * addBlockToChunk in that order. The instance holds a bootstrap sequence counter that every built
 * box advances, and an optional encryptor applied to each block added to a chunk.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrPlaylistAlignment;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseEncryptor;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseTSHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class DvrPlayerAdapterSanJose extends DvrPlayerAdapterBase
{
	private final static Class<DvrPlayerAdapterSanJose>	classRef					= DvrPlayerAdapterSanJose.class;
	public final static String							SAN_JOSE_DVR_MEDIA_PREFIX	= "";

	/**
	 * When non-null, encryptAndAddTSHolder passes every block through it before the block joins a
	 * chunk; when null, blocks are added exactly as built.
	 */
	private SanJoseEncryptor							encryptor					= null;
	/**
	 * Written into each bootstrap box and then incremented, so successive boxes from this instance
	 * carry 0, 1, 2 and so on, whichever stream they describe.
	 */
	private int											sequenceNumber				= 0;

	/**
	 * Converts a packet holder to a block with holderToRTMPBlock and hands it on for encryption
	 * and appending; a null block from the conversion means the packet is silently skipped.
	 */
	private final void addPacketHolder(LiveStreamPacketizerSanJoseChunk chunk, SanJosePacketHolder packetHolder)
	{
		SanJoseTSHolder tsholder = null;
		byte[] block;

		switch (packetHolder.getType())
		{
			// Audio and video holders flagged as codec config are dropped here;
			// generateAudioConfigHolder and generateVideoConfigHolder create their holders with
			// that flag false, so the rebuilt config packets still pass.
			case 8:
				if (!packetHolder.isCodecConfig())
				{
					block = SanJoseUtilities.holderToRTMPBlock(packetHolder);
					if (block != null)
					{
						// The holder's length is the whole block, while setDataLen keeps the
						// packet's own payload length, which addBlockToChunk adds to the chunk's
						// data size.
						tsholder = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), block, 0, block.length, packetHolder.getTimecode());
						tsholder.setDataLen(packetHolder.getDataLen());
						encryptAndAddTSHolder(chunk, tsholder);
					}
				}
				break;
			case 9:
				if (!packetHolder.isCodecConfig())
				{
					block = SanJoseUtilities.holderToRTMPBlock(packetHolder);
					if (block != null)
					{
						tsholder = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), block, 0, block.length, packetHolder.getTimecode());
						tsholder.setDataLen(packetHolder.getDataLen());

						// Copies the key frame flag so addBlockToChunk can count key frames.
						if (packetHolder.getType() == 9)
							tsholder.setKey(packetHolder.isKey());

						encryptAndAddTSHolder(chunk, tsholder);
					}
				}
				break;
			// Any other packet type, such as the type 18 header, is added even when flagged as
			// codec config.
			default:
				block = SanJoseUtilities.holderToRTMPBlock(packetHolder);
				if (block != null)
				{
					tsholder = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), block, 0, block.length, packetHolder.getTimecode());
					tsholder.setDataLen(packetHolder.getDataLen());
					encryptAndAddTSHolder(chunk, tsholder);
				}
				break;
		}

	}

	/**
	 * Encrypts the holder's byte range when an encryptor is set, then appends it to the chunk; a
	 * null holder is ignored.
	 */
	private final void encryptAndAddTSHolder(LiveStreamPacketizerSanJoseChunk chunk, SanJoseTSHolder packetHolder)
	{
		SanJoseTSHolder tsholder = packetHolder;
		if (tsholder != null)
		{
			if (encryptor != null)
			{
				byte[] block = tsholder.getBlock();
				int offset = tsholder.getOffset();
				int len = tsholder.getLen();

				// If the encryptor returns null, the holder keeps its plain block and is still
				// added.
				byte[] newData = encryptor.encryptChunk(block, offset, len, true);
				if (newData != null)
				{
					// The encrypted bytes start at 0 and may differ in length from the plain
					// range, so offset and length are reset to describe the new array.
					tsholder.setBlock(newData);
					tsholder.setOffset(0);
					tsholder.setLen(newData.length);
				}
			}
			addBlockToChunk(chunk, tsholder);
		}
	}

	/**
	 * Updates the chunk's audio, video and key frame counters by packet type before appending the
	 * block's byte range; with a null chunk nothing is counted or written.
	 */
	private final void addBlockToChunk(LiveStreamPacketizerSanJoseChunk chunk, SanJoseTSHolder chunkHolder)
	{
		if (chunk != null)
		{
			byte[] block = chunkHolder.getBlock();

			switch (chunkHolder.getType())
			{
				case 8:
					chunk.incAudioCount();
					break;
				case 9:
					chunk.incVideoCount();
					if (chunkHolder.isKey())
						chunk.incVideoKeyCount();
					break;
			}

			chunk.addBlock(block, chunkHolder.getOffset(), chunkHolder.getLen());
			// Counts the holder's payload length, not the block length appended above.
			chunk.incDataSize(chunkHolder.getDataLen());
		}

	}

	/**
	 * Builds the bootstrap box for one rendition of a multi-bitrate set; the alignment entry
	 * stored under this stream's name, if any, shifts its entries so renditions line up. Returns
	 * null when no entries fall in the converted request or when any step throws.
	 */
	public byte[] getMultiBitratePlaylistAbst(IHTTPStreamerApplicationContext httpStreamerCtx, IDvrStreamStore streamStore, DvrPlaylistRequest request, DvrMbrPlaylistAlignment playlistAlignment)
	{
		try
		{
			DvrPlaylistAlignmentEntry alignmentEntry = null;
			if (playlistAlignment != null)
				alignmentEntry = playlistAlignment.get(streamStore.getStreamName());
			
			DvrPlaylistRequest playlistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(streamStore.getManifest().getTimeMap(), request);
			// Passes false here, where getPlaylistAbst passes true; the flag is interpreted by
			// getEntries in the base adapter.
			List<DvrManifestEntry> entries = getEntries(streamStore, playlistRequest, false);
			if (entries == null || entries.isEmpty())
				return null;

			return buildAbstPlaylist(httpStreamerCtx, streamStore, entries, streamStore.getStreamName(), playlistRequest, alignmentEntry);
		}
		catch (Exception e)
		{
			// Any exception is logged with the store's context string and turned into a null
			// result.
			WMSLoggerFactory.getLogger(classRef).error(String.format(Base64.insert("", 420/116),Base64.insert("", 27*51), streamStore.getContextStr()), e);
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Single-rendition variant of the bootstrap box: no alignment entry is used, so
	 * buildAbstPlaylist shifts entries without one.
	 */
	public byte[] getPlaylistAbst(IHTTPStreamerApplicationContext httpStreamerCtx, IDvrStreamStore streamStore, DvrPlaylistRequest request)
	{
		try
		{
			DvrPlaylistRequest playlistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(streamStore.getManifest().getTimeMap(), request);
			List<DvrManifestEntry> entries = getEntries(streamStore, playlistRequest, true);
			if (entries == null || entries.isEmpty())
				return null;

			DvrPlaylistAlignmentEntry alignmentEntry = null;
			return buildAbstPlaylist(httpStreamerCtx, streamStore, entries, streamStore.getStreamName(), playlistRequest, alignmentEntry);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(classRef).error(String.format(Base64.insert("", 173/45),Base64.insert("", 42+27), streamStore.getContextStr()), e);
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Writes one bootstrap box holding one segment run table and one fragment run table into a
	 * random-access buffer and returns its bytes, or null on an empty list, a null store or a
	 * write failure. Each box starts with a four-byte size slot whose position is kept and handed
	 * to writeAtomSize once its body is written, inner boxes before the outer one, so the order of
	 * those calls matters.
	 */
	private final byte[] buildAbstPlaylist(IHTTPStreamerApplicationContext httpStreamerCtx, IDvrStreamStore streamStore, List<DvrManifestEntry> entries, String streamName, DvrPlaylistRequest request, DvrPlaylistAlignmentEntry alignmentEntry)
	{
		if (CollectionUtils.isEmpty(entries) || streamStore == null)
			return null;

		SanJoseDvrPlaylistValues pvalues = this.getPlaylistValues(httpStreamerCtx);
		// Multiplier from milliseconds to timescale units: a timescale of 1000 gives 1.0, so a
		// stop at 12000 stays 12000; a timescale of 90000 gives 90, so the same stop becomes
		// 1080000.
		double scale = (1.0) * pvalues.timeScale / 1000;
		long timecodeStart = -1;

		// Every time value written below comes from these shifted entries, not from the raw
		// manifest entries.
		List<DvrMbrShiftedEntry> shiftedEntries = dvrEntriesToShiftedEntries(streamStore, entries, request, alignmentEntry);
		
		int totalEntries = shiftedEntries.size();

		// The box is flagged live only when both the request and the store are live.
		boolean liveRequest = request.isLiveRequest();
		if(streamStore != null)
			liveRequest = liveRequest && streamStore.isLive();

		SanJoseRandomAccessBuffer buffer = null;
		try
		{
			int numOfEntries = 1;
			String drmId = streamName;
			String movieIdentifier = FileChunk.split(48 + 98, "");
			String serverEntryTable = "";
			String qualityEntryTable = "";
			String segmentQualityEntry = "";
			String fragmentQualityEntry = "";

			// If the shifted list is empty, get(0) throws and the catch below returns null.
			DvrMbrShiftedEntry firstEntry = shiftedEntries.get(0);
			DvrMbrShiftedEntry lastEntry = shiftedEntries.get(totalEntries - 1);
			
			if (super.debug)
			{
				WMSLoggerFactory.getLogger(classRef).info(String.format(Base64.insert("", 845/196), firstEntry));
				WMSLoggerFactory.getLogger(classRef).info(String.format(FileChunk.split(23*31, ""), lastEntry));
			}
			
			// initial buffer size estimate
			int boxSize = 0;
			boxSize += 8;
			boxSize += 4;
			boxSize += 4;
			boxSize++;
			boxSize += 4;
			boxSize += 8;
			boxSize += 8;
			boxSize += SanJoseUtilities.getABSTStringLength(drmId);
			boxSize++;
			boxSize++;
			boxSize++;
			boxSize += SanJoseUtilities.getABSTStringLength(movieIdentifier) + SanJoseUtilities.getABSTStringLength(serverEntryTable) + SanJoseUtilities.getABSTStringLength(qualityEntryTable);
			boxSize++;
			boxSize += 8;
			boxSize += 4;
			boxSize++;
			boxSize += SanJoseUtilities.getABSTStringLength(segmentQualityEntry);
			boxSize += 4;
			// Eight bytes per segment run row: a four-byte first segment number and a four-byte
			// fragment count.
			boxSize += (numOfEntries << 3);
			boxSize++;
			boxSize += 8;
			boxSize += 4;
			boxSize += 4;
			boxSize++;
			boxSize += SanJoseUtilities.getABSTStringLength(fragmentQualityEntry);
			boxSize += 4;

			// Sized from the fixed fields above plus 16 bytes per shifted entry, which covers the
			// fragment run rows of 4 + 8 + 4 bytes each, since buildFragmentEntries adds at most
			// one row per entry.
			buffer = new SanJoseRandomAccessBuffer(boxSize + (16 * totalEntries));

			byte[] bts = new byte[4];
			byte[] bts8 = new byte[8];

			// Position of this outer box's size slot, handed to writeAtomSize after everything,
			// including the nested tables, has been written.
			long boxPointer = buffer.getFilePointer();

			// size
			buffer.write(bts);

			// box name
			buffer.write(Base64.insert("", -38 - 49).getBytes());

			// version
			BufferUtils.longToByteArray(1, bts, 0, 1);
			// A one-byte version of 1 followed by three flag bytes of 0.
			buffer.write(bts, 0, 1);
			BufferUtils.longToByteArray(0, bts, 0, 3);
			buffer.write(bts, 0, 3);

			// sequence number
			BufferUtils.intToByteArray(sequenceNumber++, bts, 0, 4);
			buffer.write(bts);

			// processing flags
			int pf = 0;
			// Both are fixed true, so the run tables below are always written and their three-byte
			// flag fields are set to 1.
			boolean update = true;
			boolean bootstrapInfoMissing = true;
			// With pf 0, a live request gives 32 + 1 = 33 and any other request gives 1.
			int abstFlags = (pf << 6) + ((liveRequest) ? 32 : 0) + ((bootstrapInfoMissing) ? 1 : 0);
			
			if (super.debug)
				WMSLoggerFactory.getLogger(classRef).info(String.format(Base64.insert("", -28 - -19), pf, liveRequest, bootstrapInfoMissing, abstFlags));
			
			BufferUtils.intToByteArray(abstFlags, bts, 0, 1);
			buffer.write(bts, 0, 1);

			// timescale
			BufferUtils.longToByteArray(pvalues.timeScale, bts8, 0, 4);
			buffer.write(bts8, 0, 4);

			// duration
			long duration = Math.round(scale * lastEntry.stop);
			// The duration is the last shifted entry's stop scaled, that is its end position from
			// zero rather than stop minus first start: with scale 1.0, entries spanning 20000 to
			// 80000 give 80000.
			BufferUtils.longToByteArray(duration, bts8, 0, 8);
			buffer.write(bts8);
			
			if (super.debug)
				WMSLoggerFactory.getLogger(classRef).info(String.format(FileChunk.split(-7 - -31, ""), duration));
			
			// bootstrap start timestamp
			BufferUtils.longToByteArray(0, bts8, 0, 8);
			// The start timestamp field is always written as 0.
			buffer.write(bts8);

			// Strings are written as their bytes followed by a zero byte; getABSTStringLength
			// sized them in the estimate above.
			buffer.write(drmId.getBytes());
			buffer.write(0);

			buffer.write(1);
			buffer.write(0);

			buffer.write(1);
			buffer.write(movieIdentifier.getBytes());
			buffer.write(0);

			buffer.write(serverEntryTable.getBytes());
			buffer.write(0);

			buffer.write(qualityEntryTable.getBytes());
			buffer.write(0);

			// number of segment run tables
			buffer.write(1);

			if (bootstrapInfoMissing)
			{
				// segment run table
				long boxPointer1 = buffer.getFilePointer();
				// size
				buffer.write(bts);
				// box name
				buffer.write(Base64.insert("", 48+26).getBytes());
				// version
				BufferUtils.longToByteArray(1, bts, 0, 1);
				buffer.write(bts, 0, 1);
				BufferUtils.longToByteArray(update ? 1 : 0, bts, 0, 3);
				buffer.write(bts, 0, 3);

				buffer.write(1);
				buffer.write(segmentQualityEntry.getBytes());
				buffer.write(0);

				BufferUtils.longToByteArray(numOfEntries, bts, 0, 4);
				buffer.write(bts);

				// The loop writes numOfEntries rows, which is 1 here: segment 1 holding all
				// totalEntries fragments, so 30 shifted entries give the row (1, 30).
				int firstSegment = 1;
				// write each repeated entry row 
				for (int i = 0; i < numOfEntries; i++)
				{
					if (super.debug)
						WMSLoggerFactory.getLogger(classRef).info(String.format(Base64.insert("", 60+56), i, firstSegment, totalEntries));
					// first segment id in table 4 bytes
					BufferUtils.longToByteArray(firstSegment, bts, 0, 4);
					buffer.write(bts);
					// fragmentsPerSegment 4 bytes
					BufferUtils.longToByteArray(totalEntries, bts, 0, 4);
					buffer.write(bts);
					firstSegment++;
				}

				// write box size
				buffer.writeAtomSize(boxPointer1);

				// number of fragment run tables
				buffer.write(1);
						
				// fragment run table
				long boxPointer2 = buffer.getFilePointer();
				// size
				buffer.write(bts);
				// box name
				buffer.write(FileChunk.split(1099/208, "").getBytes());
				// version
				BufferUtils.longToByteArray(1, bts, 0, 1);
				buffer.write(bts, 0, 1);
				BufferUtils.longToByteArray((update ? 1 : 0), bts, 0, 3);
				buffer.write(bts, 0, 3);
				// timescale
				BufferUtils.intToByteArray(pvalues.timeScale, bts, 0, 4);
				// The fragment table repeats the box timescale, so its timestamps and durations
				// use the same scale as the box duration.
				buffer.write(bts);
				// quality entry
				buffer.write(1);
				buffer.write(fragmentQualityEntry.getBytes());
				buffer.write(0);

				// Rows are grouped by duration within fragmentDurationTolerance, so the row count
				// written next can be smaller than totalEntries, which the segment row above still
				// reports.
				FragmentEntries fragmentEntries = buildFragmentEntries(shiftedEntries, pvalues.fragmentDurationTolerance);
				// total fragments
				BufferUtils.longToByteArray(fragmentEntries.entries.size(), bts, 0, 4);
				buffer.write(bts);
				// write each repeated entry row 
				for (FragmentEntry fragmentEntry : fragmentEntries.entries)
				{
					// first fragment id in table
					BufferUtils.longToByteArray(fragmentEntry.id, bts, 0, 4);
					buffer.write(bts);
					// Row values are scaled from milliseconds: with scale 1.0 a fragment starting
					// at 24000 and lasting 4000 is written as 24000 and 4000; with scale 90 as
					// 2160000 and 360000. The duration field is four bytes, so it is narrowed to
					// int.
					long ts = Math.round(scale * fragmentEntry.startTime);
					int fe = (int)Math.round(scale * fragmentEntry.duration);
					if (super.debug)
						WMSLoggerFactory.getLogger(classRef).info(String.format(FileChunk.split(-6 - -4, ""), fragmentEntry.id, fragmentEntry.startTime, ts, fragmentEntry.duration, fe));
					// first fragment timestamp
					BufferUtils.longToByteArray(ts, bts8, 0, 8);
					buffer.write(bts8);
					// fragment duration
					BufferUtils.intToByteArray(fe, bts, 0, 4);
					buffer.write(bts);
				}
				
				if (super.debug)
					WMSLoggerFactory.getLogger(classRef).info(String.format(Base64.insert("", -6 - -32), fragmentEntries.totalDuration));

				// write box size
				buffer.writeAtomSize(boxPointer2);
			}
			
			// write box size
			buffer.writeAtomSize(boxPointer);
			
			// Closed before toArray reads the finished bytes below.
			buffer.close();
		}
		catch (Exception e)
		{
			// A failure while writing is logged with the stream name and gives null.
			WMSLoggerFactory.getLogger(classRef).error(String.format(FileChunk.split(89-11, ""),Base64.insert("", 82+-49), streamName), e);
			e.printStackTrace();
			return null;
		}

		if (buffer != null)
		{
			ABSTData mdatStruct = new ABSTData();
			mdatStruct.bytes = buffer.toArray();
			mdatStruct.startTime = timecodeStart;
			mdatStruct.endTime = -1;
		}

		return buffer.toArray();
	}
	
	/**
	 * Run-length encodes fragment durations: a new row starts at the first entry and wherever an
	 * entry's length differs from the current row's length by more than upperLimitMs. The
	 * comparison is against the duration stored when the row started, not the previous entry, so
	 * slow drift stays in one row until it exceeds the tolerance. With tolerance 100 and lengths
	 * 4000, 4050, 3980, 6000, rows start at the first entry (4000) and the fourth (6000). An empty
	 * list gives no rows and a total of 0.
	 */
	private final FragmentEntries buildFragmentEntries(List<DvrMbrShiftedEntry> shiftedEntries, int upperLimitMs)
	{
		FragmentEntries fragmentEntries = new FragmentEntries();
		
		long totalDuration = 0;
		long prevDuration = -1;
		
		for(DvrMbrShiftedEntry shiftedEntry : shiftedEntries)
		{
			// The length is in the shifted entries' own units and is compared directly with
			// upperLimitMs.
			long duration = shiftedEntry.stop - shiftedEntry.start;
			// The total covers every entry, including those folded into an earlier row.
			totalDuration += duration;
			
			// a new run starts when the duration differs by more than the tolerance
			if(prevDuration == -1 || Math.abs(duration - prevDuration) > upperLimitMs)
			{
				long ts = shiftedEntry.start;
				// The row id is the shifted entry's index, so ids follow the entries' own
				// numbering rather than counting rows.
				FragmentEntry fragmentEntry = new FragmentEntry(shiftedEntry.index,ts,duration);
				fragmentEntries.entries.add(fragmentEntry);
				prevDuration = duration;
			}
		}
		
		fragmentEntries.totalDuration = totalDuration;
		
		return fragmentEntries;
	}

	/**
	 * Assembles one output chunk from a recorded video chunk, an audio chunk or both, and returns
	 * null unless at least one has both its manifest entry and its chunk. The first block is an
	 * eight-byte header whose first four bytes receive the chunk's size once every other block is
	 * in. Then come the video config, the audio config, the remaining video packets and the
	 * remaining audio packets, so video and audio are not interleaved by time.
	 */
	public Object convertDvrChunks(IHTTPStreamerApplicationContext httpStreamerCtx, int index, DvrManifestEntry videoManifestEntry, DvrChunk videoChunk, DvrManifestEntry audioManifestEntry, DvrChunk audioChunk, long startTimecode)
	{
		boolean hasVideo = (videoManifestEntry != null && videoChunk != null);
		boolean hasAudio = (audioManifestEntry != null && audioChunk != null);

		if (!hasAudio && !hasVideo)
			return null;

		long startTimecodeAdjusted = 0;
		long endTimecodeAdjusted = 0;

		int streamMode = 1;

		// Timing comes from the video entry when there is video, otherwise from the audio entry;
		// startTimecode is an added offset, so a video entry from 10000 to 14000 with offset 500
		// gives a chunk start of 10500 and a duration of 4000.
		if (hasVideo)
		{
			startTimecodeAdjusted = videoManifestEntry.getStartTimecode();
			endTimecodeAdjusted = videoManifestEntry.getStopTimecode();
		}
		else if (hasAudio)
		{
			startTimecodeAdjusted = audioManifestEntry.getStartTimecode();
			endTimecodeAdjusted = audioManifestEntry.getStopTimecode();
		}

		LiveStreamPacketizerSanJoseChunk chunk = new LiveStreamPacketizerSanJoseChunk(index);
		chunk.setStartTimecode(startTimecodeAdjusted + startTimecode);
		chunk.setCacheable(false);

		chunk.setEncUrl(null);
		chunk.setEncRepeaterBytes(null);

		chunk.setStreamMode(streamMode);
		chunk.setDuration(endTimecodeAdjusted - startTimecodeAdjusted);

		// Codec info is taken from whichever chunks are non-null, even when the matching manifest
		// entry is missing.
		if (audioChunk != null)
			chunk.setCodecInfoAudio(audioChunk.getMediaInfoAudio());
		
		if (videoChunk != null)
			chunk.setCodecInfoVideo(videoChunk.getMediaInfoVideo());

		// Bytes 0 to 3 stay zero until the chunk size is written at the end; bytes 4 to 7 are
		// copied from a constant string. Adding this holder first makes it block 0, which the
		// final size write depends on.
		byte[] tsBlock = new byte[8];
		System.arraycopy(Base64.insert("", -62 - -58).getBytes(), 0, tsBlock, 4, 4);
		encryptAndAddTSHolder(chunk, new SanJoseTSHolder(18, -1, tsBlock, 0, tsBlock.length, startTimecodeAdjusted + startTimecode));

		DvrChunkToAMFPacketParser chunkParser = new DvrChunkToAMFPacketParser();
		
		List<AMFPacket> vpackets = new ArrayList<AMFPacket>();
		if (videoChunk != null)
			vpackets = chunkParser.createAMFPacketsFromAVChunk(videoChunk, startTimecode);
		
		List<AMFPacket> apackets = new ArrayList<AMFPacket>();
		if (audioChunk != null)
			apackets = chunkParser.createAMFPacketsFromAVChunk(audioChunk, startTimecode);

		// insert video codec config data
		if (vpackets != null && !vpackets.isEmpty())
		{
			// Built from the first video packet and stamped with the chunk start; it is null
			// unless that packet is H.264 codec config whose record decodes.
			SanJosePacketHolder packetHolder = generateVideoConfigHolder(startTimecodeAdjusted + startTimecode, vpackets.get(0));
			if (packetHolder != null)
				addPacketHolder(chunk, packetHolder);
		}

		// insert audio codec config data
		if (apackets != null && !apackets.isEmpty())
		{
			// Likewise null unless the first audio packet is AAC codec config that decodes.
			SanJosePacketHolder packetHolder = generateAudioConfigHolder(startTimecodeAdjusted + startTimecode, apackets.get(0));
			if (packetHolder != null)
				addPacketHolder(chunk, packetHolder);
		}

		// Index 0 of each list went only to the config builders, so media packets are added from
		// index 1 on.
		if (vpackets != null && !vpackets.isEmpty())
			for (int i = 1; i < vpackets.size(); i++)
			{
				addPacketHolder(chunk, createPacketHolder(vpackets.get(i), 0));
			}

		if (apackets != null && !apackets.isEmpty())
			for (int i = 1; i < apackets.size(); i++)
			{
				addPacketHolder(chunk, createPacketHolder(apackets.get(i), 0));
			}

		// Block 0 is the header added above; its first four bytes get the size reported by getSize
		// after all blocks are in.
		LiveStreamingSanJoseBlock block = chunk.getBlockList().get(0);
		BufferUtils.longToByteArray(chunk.getSize(), block.getBuffer(), block.getOffset(), 4);
		
		return chunk;
	}

	/**
	 * Rebuilds an H.264 codec config packet from the codec info that createPacketHolder decodes
	 * from packet. The five-byte prefix is the FLV AVC video tag header: 0x17 marks a key frame of
	 * codec 7, 0x00 a sequence header, and the three zero bytes the composition time. The holder
	 * is created with the config flag false so addPacketHolder keeps it.
	 */
	protected SanJosePacketHolder generateVideoConfigHolder(long startTimecode, AMFPacket packet)
	{
		SanJosePacketHolder retval = null;
		
		SanJosePacketHolder ctPacketHolder = createPacketHolder(packet, 0);

		if (ctPacketHolder.getCodec() == 7)
		{
			MediaCodecInfoVideo vinfo = (MediaCodecInfoVideo) ctPacketHolder.getCodecInfo();
			if (vinfo != null)
			{
				byte[] conf = vinfo.getCodecConfig();
				if (conf != null)
				{
					// prepend data
					byte[] fohBytes = new byte[conf.length + 5];
					fohBytes[0] = 0x17;
					fohBytes[1] = 0x00;
					System.arraycopy(conf, 0, fohBytes, 5, conf.length);

					AMFPacket videoPacket = new AMFPacket(9, 0, fohBytes.length);
					videoPacket.setAbsTimecode(startTimecode);
					videoPacket.addData(fohBytes, 0, fohBytes.length);
					retval = new SanJosePacketHolder(videoPacket, 9, 7, false, startTimecode);
				}
			}
		}
		
		return retval;
	}

	/**
	 * Rebuilds an AAC codec config packet the same way: the two-byte prefix is the FLV audio tag
	 * header, 0xAF for AAC (codec 10) with the 44 kHz, 16-bit and stereo bits set, then 0x00 for a
	 * sequence header. Returns null unless the packet is AAC codec config that decodes.
	 */
	protected SanJosePacketHolder generateAudioConfigHolder(long startTimecode, AMFPacket packet)
	{
		SanJosePacketHolder retval = null;
		
		SanJosePacketHolder ctPacketHolder = createPacketHolder(packet, 0);

		if (ctPacketHolder.getCodec() == 10)
		{
			MediaCodecInfoAudio ainfo = (MediaCodecInfoAudio) ctPacketHolder.getCodecInfo();
			if (ainfo != null)
			{
				byte[] conf = ainfo.getCodecConfig();
				if (conf != null)
				{
					// prepend data
					byte[] fohBytes = new byte[conf.length + 2];
					fohBytes[0] = (byte) 0xAF;
					fohBytes[1] = 0x00;
					System.arraycopy(conf, 0, fohBytes, 2, conf.length);

					AMFPacket audioPacket = new AMFPacket(8, 0, fohBytes.length);
					audioPacket.setAbsTimecode(startTimecode);
					audioPacket.addData(fohBytes, 0, fohBytes.length);
					retval = new SanJosePacketHolder(audioPacket, 8, 10, false, startTimecode);
				}
			}
		}
		
		return retval;
	}

	/**
	 * Wraps an AMF packet with its type, codec id, codec config flag, key frame flag and its
	 * timecode plus timeOffset; for types other than 8 and 9 the codec id is 0. Codec info is
	 * attached only to codec config packets that decode: H.264 from the record at byte 5, AAC from
	 * the config at byte 2.
	 */
	private final SanJosePacketHolder createPacketHolder(AMFPacket packet, long timeOffset)
	{
		long pktTimecode = packet.getAbsTimecode();
		boolean isCodecConfig = FLVUtils.isAudioCodecConfig(packet) || FLVUtils.isVideoCodecConfig(packet);
		boolean videoKeyFrame = FLVUtils.isVideoKeyFrame(packet);

		int packetType = packet.getType();

		int audioCodec = 0;
		int videoCodec = 0;

		if (packetType == 8)
			audioCodec = FLVUtils.getAudioCodec(packet);
		else if (packetType == 9)
			videoCodec = FLVUtils.getVideoCodec(packet);

		int codecId = (packetType == 9) ? videoCodec : audioCodec;

		SanJosePacketHolder packetHolder = new SanJosePacketHolder(packet, packetType, codecId, isCodecConfig, pktTimecode + timeOffset);
		packetHolder.setKey(videoKeyFrame);

		if (isCodecConfig)
		{
			if (packetType == 9 && videoCodec == 7)
			{
				H264CodecConfigInfo di = null;
				// Requires more than the five header bytes before decoding the record at offset 5.
				if (packet.getSize() > 5)
					di = H264Utils.decodeAVCC(packet.getData(), 5);

				if (di != null)
				{
					// get codec config data
					byte[] configData = new byte[packet.getSize() - 5];
					System.arraycopy(packet.getData(), 5, configData, 0, configData.length);

					MediaCodecInfoVideo vinfo = new MediaCodecInfoVideo();
					vinfo.setCodecId(7);
					vinfo.setVideoLevel(di.levelIDC);
					vinfo.setVideoProfile(di.profileIDC);
					vinfo.setVideoWidth(di.width);
					vinfo.setVideoHeight(di.height);
					vinfo.setDisplayWidth(di.displayWidth);
					vinfo.setDisplayHeight(di.displayHeight);
					vinfo.setFrameRate(di.frameRate);
					vinfo.setCodecConfig(configData);
					packetHolder.setCodecInfo(vinfo);
				}
			}
			else if (packetType == 8)
			{
				if (audioCodec == 10)
				{
					AACFrame aacFrame = null;
					// At least two header bytes plus two config bytes are required before
					// decoding.
					if (packet.getSize() >= 4)
					{
						aacFrame = AACUtils.decodeAACCodecConfig(packet.getData(), 2);
					}

					if (aacFrame != null)
					{
						// The stored config is everything after the two header bytes.
						byte[] configData = new byte[packet.getSize() - 2];
						System.arraycopy(packet.getData(), 2, configData, 0, configData.length);
						MediaCodecInfoAudio ainfo = new MediaCodecInfoAudio();
						ainfo.setCodecId(10);
						ainfo.setAudioObjectType(aacFrame.getProfileObjectType());
						ainfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
						ainfo.setAudioChannels(aacFrame.getChannels());
						ainfo.setAudioSampleFrequency(aacFrame.getSampleRate());
						ainfo.setCodecConfig(configData);
						packetHolder.setCodecInfo(ainfo);
					}
				}
				else if (audioCodec == 2)
				{
					if (packet.getSize() >= 5)
					{
						byte[] headerBytes = new byte[4];
						MP3HeaderData mp3HeaderData = new MP3HeaderData();
						System.arraycopy(packet.getData(), 1, headerBytes, 0, 4);
						int headerdata = MP3BufferedDecoder.syncHeader((byte) 0, headerBytes, mp3HeaderData);
						if (headerdata != 0)
						{
							MP3BufferedDecoder.decodeHeader(headerdata, 0, mp3HeaderData);
							int channels = 2;
							switch (mp3HeaderData.h_mode)
							{
								case 0:
									channels = 2;
									break;
								case 1:
									channels = 2;
									break;
								case 2:
									channels = 2;
									break;
								case 3:
									channels = 1;
									break;
							}

							MediaCodecInfoAudio mp3Info = new MediaCodecInfoAudio();
							mp3Info.setCodecId(2);
							mp3Info.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderData.h_layer));
							mp3Info.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HeaderData));
							mp3Info.setAudioChannels(channels);
							mp3Info.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HeaderData));
						}
					}
				}
			}
		}

		return packetHolder;
	}

	/**
	 * Single-rendition manifest entry point: fetches entries for the request as passed, looks up
	 * the codec and metadata entries in force at the first entry's start, and hands them to the
	 * seven-argument overload. Returns null for a null store, for no entries (with a warning) or
	 * on any exception.
	 */
	public String getPlaylistF4M(IHTTPStreamerApplicationContext httpStreamerCtx, IDvrStreamStore streamStore, DvrPlaylistRequest request)
	{
		if (streamStore == null)
			return null;

		try
		{
			List<DvrManifestEntry> entries = getEntries(streamStore, request, true);
			if (entries == null || entries.isEmpty())
			{
				WMSLoggerFactory.getLogger(classRef).warn(String.format(Base64.insert("", 55-49),Base64.insert("", 100-39), streamStore.getContextStr()));
				return null;
			}

			long playlistTimecodeStart = entries.get(0).getStartTimecode();

			IDvrManifest manifest = streamStore.getManifest();

			DvrManifestCodecEntry codecEntry = null;
			Object manifestEntry = manifest.getCodecEntryForTime(playlistTimecodeStart);
			// The lookups return Object; anything other than the expected entry type is treated as
			// absent.
			if (manifestEntry != null && manifestEntry instanceof DvrManifestCodecEntry)
				codecEntry = (DvrManifestCodecEntry) manifestEntry;

			DvrManifestOnMetadataEntry metaDataEntry = null;
			manifestEntry = manifest.getMetadataEntryForTime(playlistTimecodeStart);
			if (manifestEntry != null && manifestEntry instanceof DvrManifestOnMetadataEntry)
				metaDataEntry = ((DvrManifestOnMetadataEntry) manifestEntry);

			String playlist = getPlaylistF4M(httpStreamerCtx, streamStore, streamStore.getStreamName(), entries, codecEntry, metaDataEntry, request);

			if (super.debug)
				System.out.println(Base64.insert("", 9 - 35) + playlist);

			return playlist;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(classRef).error(String.format(Base64.insert("", 57*7), Base64.insert("", 77+15), streamStore.getContextStr()), e);
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Copies the metadata entry's bytes into a fresh array so the packet does not share the
	 * entry's array. Null or empty data gives a packet with no data buffer set; a new packet is
	 * returned either way, and a null entry throws.
	 */
	public AMFPacket createAMFPacketFromMetadataRecord(DvrManifestOnMetadataEntry onMetaDataEntry)
	{
		byte[] metaDataBytes = null;

		AMFPacket metaDataPacket = new AMFPacket();
		metaDataBytes = onMetaDataEntry.getData();

		if (metaDataBytes != null)
		{
			int bufferLength = metaDataBytes.length;
			if (bufferLength > 0)
			{
				byte[] buffer = new byte[bufferLength];
				System.arraycopy(metaDataBytes, 0, buffer, 0, bufferLength);

				metaDataPacket.setDataBuffer(buffer);
			}
		}

		return metaDataPacket;
	}

	/**
	 * Wraps the metadata as a type 18 block stamped at playlistTimecodeStart and records where its
	 * payload lies: from byte 11 up to four bytes before the end, so a 115-byte block gives offset
	 * 11 and size 100. Returns null for a null entry.
	 */
	private final MetaBlockHolder buildMetaBlockHolder(DvrManifestOnMetadataEntry onMetaDataEntry, long playlistTimecodeStart)
	{
		MetaBlockHolder metaDataHolder = new MetaBlockHolder();
		if (onMetaDataEntry == null)
			return null;

		AMFPacket metaDataPacket = createAMFPacketFromMetadataRecord(onMetaDataEntry);
		if (metaDataPacket == null)
			return null;

		metaDataHolder.block = SanJoseUtilities.holderToRTMPBlock(new SanJosePacketHolder(metaDataPacket, 18, -1, false, playlistTimecodeStart));
		metaDataHolder.boffset = 11;
		metaDataHolder.bsize = metaDataHolder.block.length - 15;

		int skip = 0;
		if (metaDataHolder.block[metaDataHolder.boffset + skip] == 0)
			skip++;

		return metaDataHolder;
	}

	/**
	 * Reads width and height from the metadata payload parsed as an AMF list whose second value is
	 * an AMF0 object (type 3) or ECMA array (type 8), looked up under two fixed keys. A parse
	 * failure, a shorter list or another type leaves 0 by 0, which callers treat as unknown.
	 */
	private final DimensionHolder parseDimensions(MetaBlockHolder metaDataHolder)
	{
		DimensionHolder dimensions = new DimensionHolder(0, 0);

		if (metaDataHolder != null && metaDataHolder.block != null)
		{
			AMFDataList amfDataList = null;
			try
			{
				amfDataList = new AMFDataList(metaDataHolder.block, metaDataHolder.boffset, metaDataHolder.bsize);
			}
			catch (Exception e)
			{
			}

			if (amfDataList != null && amfDataList.size() >= 2)
			{
				int type = amfDataList.getType(1);
				if (type == 3)
				{
					AMFDataObj amfObj = (AMFDataObj) amfDataList.get(1);
					dimensions.width = amfObj.getInt(Base64.insert("", 677/121));
					dimensions.height = amfObj.getInt(FileChunk.split(256/40, ""));
				}
				else if (type == 8)
				{
					AMFDataMixedArray amfObj = (AMFDataMixedArray) amfDataList.get(1);
					dimensions.width = amfObj.getInt(Base64.insert("", 37*25));
					dimensions.height = amfObj.getInt(FileChunk.split(614/97, ""));
				}
			}
		}

		return dimensions;
	}

	/**
	 * Writes the manifest text for one rendition into a StringBuffer: header fields, optional
	 * stream name and dimensions, mime type, live or recorded type, delivery type, then the DVR
	 * window footer when live or the duration in seconds otherwise, followed by the bootstrap and
	 * media lines. Dimensions come from the codec entry's video info and fall back to the metadata
	 * payload, which Base64 encoded becomes the bootstrap line's content. Returns null for no
	 * entries or on any exception.
	 */
	public String getPlaylistF4M(IHTTPStreamerApplicationContext httpStreamerCtx, IDvrStreamStore streamStore, String streamName, List<DvrManifestEntry> entries, DvrManifestCodecEntry manifestCodecEntry, DvrManifestOnMetadataEntry onMetaDataEntry, DvrPlaylistRequest request)
	{
		if (CollectionUtils.isEmpty(entries))
			return null;

		SanJoseDvrPlaylistValues pvalues = this.getPlaylistValues(httpStreamerCtx);

		try
		{
			long playlistTimecodeStart = 0;
			// Live only when both the store and the request are live; the title is then taken from
			// the configured live or recorded value.
			boolean isLive = streamStore.isLive() && request.isLiveRequest();
			
			if(request != null)
				playlistTimecodeStart = request.getPlaylistStart();
			
			String title = isLive ? pvalues.streamTypeLive : pvalues.streamTypeRecorded;
			
			long timecodeStartSec = 0;
			long timecodeStopSec = 0;
			int duration = 0;

			int numEntries = entries.size();

			// Seconds are truncated at each end separately: a first start of 1500 and a last stop
			// of 61900 give 1 and 61, a duration of 60. With a single entry all three stay 0.
			if (numEntries > 1)
			{
				DvrManifestEntry firstEntry = entries.get(0);
				timecodeStartSec = firstEntry.getStartTimecode()/1000;
				DvrManifestEntry lastEntry = entries.get(numEntries - 1);
				timecodeStopSec = lastEntry.getStopTimecode()/1000;
				duration = (int) (timecodeStopSec - timecodeStartSec);
				
				if(super.debug)
				{
					WMSLoggerFactory.getLogger(classRef).info(String.format(Base64.insert("", 1133/217), firstEntry));
					WMSLoggerFactory.getLogger(classRef).info(String.format(FileChunk.split(23*61, ""), lastEntry));
					WMSLoggerFactory.getLogger(classRef).info(String.format(FileChunk.split(-44 -30, ""), timecodeStartSec, timecodeStopSec, duration));
				}
			}

			StringBuffer m3uplaylist = new StringBuffer();

			DimensionHolder dimensions = new DimensionHolder(0, 0);
			
			String tpRegex = Base64.insert("", 19 - -36);
			
			if (manifestCodecEntry != null)
			{
				MediaCodecInfoVideo vinfo = manifestCodecEntry.getVideoCodec();
				if (vinfo != null && vinfo.isVideo())
				{
					dimensions.width = vinfo.getVideoWidth();
					dimensions.height = vinfo.getVideoHeight();
				}
			}
			
			// The converted request's start replaces the raw one, so the metadata block is stamped
			// in the DVR time scale.
			if (request != null)
			{
				DvrPlaylistRequest playlistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(streamStore, request);
				
				if(playlistRequest != null)
					playlistTimecodeStart = playlistRequest.getPlaylistStart();
			}

			MetaBlockHolder metaDataHolder = buildMetaBlockHolder(onMetaDataEntry, playlistTimecodeStart);

			// Metadata dimensions are used only when the codec entry gave no positive width and
			// height.
			if (dimensions.height <= 0 || dimensions.width <= 0)
			{
				if (hasMetaBlock(metaDataHolder))
				{
					dimensions = parseDimensions(metaDataHolder);
				}
			}
			
			String abst = null;
			
			if (hasMetaBlock(metaDataHolder))
			{
				// The metadata payload, not a bootstrap box, is what gets Base64 encoded here.
				abst = Base64.encodeBytes(metaDataHolder.block, metaDataHolder.boffset, metaDataHolder.bsize, 8);
			}
			
			m3uplaylist.append(FileChunk.split(22+40, ""));
			m3uplaylist.append(FileChunk.split(-40 - -34, "") + pvalues.playlistVersion + Base64.insert("", 406/72) + "\n");
			if (streamName != null)
				m3uplaylist.append(FileChunk.split(-32-34, "") + passThroughString(streamName) + Base64.insert("", 58-38) + "\n");
			if (dimensions.width > 0 && dimensions.height > 0)
			{
				m3uplaylist.append(FileChunk.split(42-8, "") + dimensions.width + FileChunk.split(61+11, "") + "\n");
				m3uplaylist.append(Base64.insert("", 104-40) + dimensions.height + Base64.insert("", -14 - -2) + "\n");
			}
			m3uplaylist.append(Base64.insert("", 19*31) + pvalues.mimeType + Base64.insert("", -7-61) + "\n");
			m3uplaylist.append(Base64.insert("", -36 - -6) + title + Base64.insert("", 95-26) + "\n");
			m3uplaylist.append(Base64.insert("", 105-49) + pvalues.deliveryType + Base64.insert("", 123-13) + "\n");
			
			String groupFooter = Base64.insert("", -43 - -39);
			// For any playlist version other than the one compared here, the footer carries the
			// DVR storage window in seconds, with 0 or less written as -1.
			if (!Base64.insert("", 66-40).equals(pvalues.playlistVersion))
			{
				int window = 0;
				
				window = streamStore.getDvrManager().getDvrStorageWindowSeconds();
				if (window <= 0)
					window = -1;

				groupFooter = String.format(Base64.insert("", 35+28), window);
			}
			
			if (isLive)
				m3uplaylist.append("\t" + groupFooter + "\n");
			else
				m3uplaylist.append(Base64.insert("", 783/197) + duration + FileChunk.split(243/44, "") + "\n");

			// Fixed rate handed to both token replacers below.
			int dataRate = 125000;
			String extraData = "";
			String resolution = "";
			
			if(dimensions.width > 0 && dimensions.height > 0)
				resolution = Base64.insert("", -20-52) + dimensions.width + Base64.insert("", 38-1) + dimensions.height + Base64.insert("", 47*9);
			
			m3uplaylist.append(Base64.insert("", 43*9) + resolution + extraData + Base64.insert("", 504/151) + replaceTimecodeToken(Base64.insert("", 110+114), dataRate) + FileChunk.split(49*21, "") + "\n");

			if (abst != null)
				m3uplaylist.append(Base64.insert("", 37*45) + abst + FileChunk.split(20 - -21, "") + "\n");

			m3uplaylist.append(FileChunk.split(13*15, ""));

			m3uplaylist.append(Base64.insert("", 13*57) + tpRegex + Base64.insert("", 963/161) + replaceDurationToken(Base64.insert("", -9 - 30), timecodeStartSec, dataRate) + FileChunk.split(64-48, "") + "\n");
			m3uplaylist.append(FileChunk.split(29*5, ""));

			if (super.debug)
				WMSLoggerFactory.getLogger(classRef).info(String.format(FileChunk.split(3*33, ""), m3uplaylist.toString()));

			return m3uplaylist.toString();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(classRef).error(String.format(Base64.insert("", 85-83),Base64.insert("", 59*17), streamName), e);
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * Builds a new values object from the DVR properties on each call, so each playlist uses the
	 * properties current at request time.
	 */
	private final SanJoseDvrPlaylistValues getPlaylistValues(IHTTPStreamerApplicationContext httpStreamerCtx)
	{
		WMSProperties props = getDvrProperties(httpStreamerCtx);
		
		return new SanJoseDvrPlaylistValues(props);
	}

	/**
	 * Replaces one fixed token in name with the decimal text of duration; offset does not reach
	 * the result, so each call site's third argument is what appears.
	 */
	private final String replaceDurationToken(String name, long offset, long duration)
	{
		return name.replace(FileChunk.split(17*7, ""), duration + "");
	}

	/**
	 * Puts startTimecode's decimal text in place of one token and deletes another token entirely.
	 */
	private final String replaceTimecodeToken(String name, long startTimecode)
	{
		return name.replace(Base64.insert("", 1111/187), startTimecode + "").replace(FileChunk.split(587/102, ""), "");
	}

	/**
	 * Returns name unchanged; both manifest builders pass stream names through it.
	 */
	private final String passThroughString(String name)
	{
		return name;
	}

	/**
	 * Builds one manifest listing every rendition of sanJoseIndex, whose stream names and bitrates
	 * are parallel lists matched by index. Each rendition adds its media and bootstrap lines to
	 * media_sb; the header is written afterwards because it needs values gathered across all
	 * renditions: the largest width and height, whether every store is live, the smallest positive
	 * DVR window and the shortest duration. A missing store, a rendition without entries or any
	 * exception makes the whole call return null.
	 */
	public String getMultibitratePlaylistF4M(IHTTPStreamerApplicationContext httpStreamerCtx, String dvrUniqueId, IApplicationInstance appInstance, DvrSessionInfo dvrSessionInfo, String mbrStreamName, IHTTPStreamerSanJoseIndex sanJoseIndex, DvrPlaylistRequest request, DvrMbrPlaylistAlignment playlistAlignment)
	{
		// Defaults to live when there is no request; any non-live store below switches the whole
		// manifest to recorded.
		boolean isLive = true;
		if (request != null)
			isLive = request.isLiveRequest();

		SanJoseDvrPlaylistValues pvalues = this.getPlaylistValues(httpStreamerCtx);
		StringBuffer sb = new StringBuffer();

		if (super.debug)
			WMSLoggerFactory.getLogger(classRef).info(String.format(Base64.insert("", 51+120),Base64.insert("", 188/32), request, appInstance.getName(), dvrSessionInfo, mbrStreamName));

		// shortest duration over all renditions, in seconds
		long minDuration = -1;

		try
		{
			DimensionHolder maxDimensions = new DimensionHolder(0, 0);
			long offset;
			List<Long> bitRateArray = sanJoseIndex.getBitrates();
			List<String> streamNames = sanJoseIndex.getStreamNames();

			int maxDvrWindowSize = 0;

			StringBuffer media_sb = new StringBuffer();
			for (int i = 0; i < streamNames.size(); i++)
			{
				DimensionHolder dimensions = new DimensionHolder(0, 0);

				String streamName = streamNames.get(i);
				String streamVersionName = dvrSessionInfo.getStreamVersionName(streamName, true);

				IDvrStreamStore streamStore = DvrStreamManagerUtils.getDvrStore(appInstance, dvrSessionInfo.getDvrManagerId(), streamVersionName);
				if (streamStore == null)
				{
					WMSLoggerFactory.getLogger(classRef).warn(String.format(FileChunk.split(23*33, ""),Base64.insert("", 36 + -18), streamName));
					return null;
				}
				
				if (!streamStore.isLive())
					isLive = false;
				
				DvrPlaylistAlignmentEntry alignmentEntry = null;
				if (playlistAlignment != null)
					alignmentEntry = playlistAlignment.get(streamStore.getStreamName());
				
				IDvrManifest manifest = streamStore.getManifest();
				
				DvrPlaylistRequest playlistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), request);
				List<DvrManifestEntry> entries = getEntries(streamStore, playlistRequest, true);
				if (entries == null || entries.isEmpty())
				{
					WMSLoggerFactory.getLogger(classRef).warn(String.format(FileChunk.split(59*51, ""),Base64.insert("", 40 + 68), streamStore.getContextStr()));
					return null;
				}
				// These shifted entries, aligned across renditions when an alignment entry exists,
				// supply this rendition's timing; the unshifted entries only guard against an
				// empty result.
				List<DvrMbrShiftedEntry> shiftedEntries = dvrEntriesToShiftedEntries(streamStore, entries, request, alignmentEntry);
				
				DvrManifestCodecEntry manifestCodecEntry = null;
				
				// codec info
				offset = playlistRequest.getPlaylistStart();
				Object manifestEntry = manifest.getCodecEntryForTime(offset);
				if (manifestEntry != null && manifestEntry instanceof DvrManifestCodecEntry)
					manifestCodecEntry = (DvrManifestCodecEntry) manifestEntry;

				DvrManifestOnMetadataEntry metaDataEntry = null;
				manifestEntry = manifest.getMetadataEntryForTime(offset);
				if (manifestEntry != null && manifestEntry instanceof DvrManifestOnMetadataEntry)
					metaDataEntry = (DvrManifestOnMetadataEntry) manifestEntry;

				String tpRegex = Base64.insert("", 6+62);

				// Dimensions are gathered only for stores that report video, so audio-only
				// renditions add no resolution.
				if (streamStore.hasVideo() && manifestCodecEntry != null)
				{
					MediaCodecInfoVideo vinfo = manifestCodecEntry.getVideoCodec();
					if (vinfo != null && vinfo.isVideo())
					{
						dimensions.width = vinfo.getVideoWidth();
						dimensions.height = vinfo.getVideoHeight();
					}
				}

				MetaBlockHolder metaDataHolder = buildMetaBlockHolder(metaDataEntry, offset);

				if (streamStore.hasVideo())
				{
					if (dimensions.height <= 0 || dimensions.width <= 0)
					{
						if (hasMetaBlock(metaDataHolder))
						{
							DimensionHolder msdims = parseDimensions(metaDataHolder);
							// Metadata dimensions are adopted only when their width exceeds the
							// current one, which here is 0 or less.
							if (msdims.width > dimensions.width)
							{
								dimensions.width = msdims.width;
								dimensions.height = msdims.height;
							}
						}
					}
				}
				
				String abst = null;
				if (hasMetaBlock(metaDataHolder))
				{
					abst = Base64.encodeBytes(metaDataHolder.block, metaDataHolder.boffset, metaDataHolder.bsize, 8);
				}

				long timecodeStartSec = 0;
				long timecodeStart = 0;
				long timecodeStop = 0;
				int duration = 0;
				
				int numEntries = shiftedEntries.size();
				// Only with more than one entry: a start of 10000 and a stop of 70500 give 60500 /
				// 1000 = 60 seconds.
				if (numEntries > 1)
				{
					timecodeStart = shiftedEntries.get(0).start;
					timecodeStop = shiftedEntries.get(numEntries - 1).stop;
					timecodeStartSec = Math.round(timecodeStart)/1000;
					duration = Math.round((timecodeStop - timecodeStart) / 1000);
				}
				
				// The first rendition seeds the minimum; after that it only shrinks, and only
				// while it is positive, so a first duration of 0 keeps it at 0. Durations 60, 58
				// and 61 give 58.
				if(minDuration == -1)
					minDuration = duration;
				
				if(minDuration > 0)
					minDuration = Math.min(minDuration, duration);

				String bitrateStr = "";
				long bitrateBits = bitRateArray.get(i);
				String bitrateKilobits = "";
				String resolution = "";
				
				// Integer division by 1024, floored at 1: 800000 gives 781 and 500 gives 1.
				long bitrateKBytes = bitrateBits/1024;
				if(bitrateKBytes <= 0)
					bitrateKBytes = 1;

				bitrateStr = "" + bitrateBits;
				bitrateKilobits = "" + bitrateKBytes;

				if(dimensions.width > 0 && dimensions.height > 0)
				{
					resolution = FileChunk.split(-46 - -48, "") + dimensions.width + Base64.insert("", 85+89) + dimensions.height + Base64.insert("", 44+113);

					// Width and height maxima are kept independently: 1280x720 and 640x960 give
					// 1280x960.
					if(dimensions.width > maxDimensions.width)
						maxDimensions.width = dimensions.width;
					if(dimensions.height > maxDimensions.height)
						maxDimensions.height = dimensions.height;
				}

				// The smallest positive window wins; renditions reporting 0 or less are ignored,
				// and if all do the value stays 0 and is written as -1 below.
				int dvrWindow = streamStore.getDvrManager().getDvrStorageWindowSeconds();
				if (dvrWindow > 0)
				{
					if (maxDvrWindowSize == 0)
						maxDvrWindowSize = dvrWindow;
					else
						maxDvrWindowSize = Math.min(maxDvrWindowSize, dvrWindow);
				}
				
				String mbrStreamNameStr = Base64.insert("", 439/95) + bitrateStr;
				
				media_sb.append(FileChunk.split(363/61, "") + mbrStreamNameStr + Base64.insert("", 385/57) + tpRegex + FileChunk.split(104-3, "") + replaceDurationToken(Base64.insert("", 124+10), timecodeStartSec, bitrateBits) + Base64.insert("", 60 - -21) + "\n");

				media_sb.append(String.format(Base64.insert("", -46-60), mbrStreamNameStr, resolution, bitrateKilobits, replaceTimecodeToken(Base64.insert("", 35+112), bitrateBits)) + "\n");

				if (abst != null)
				{
					media_sb.append(Base64.insert("", 43-62) + abst + Base64.insert("", 61+57) + "\n");
				}

				media_sb.append(FileChunk.split(27*51, ""));
			}

			// Written after the loop so the header can use maxima and flags from every rendition.
			sb.append(Base64.insert("", -48+91));
			sb.append(Base64.insert("", -51 - -16) + pvalues.playlistVersion + FileChunk.split(49*9, "") + "\n");

			if(mbrStreamName != null)
				sb.append(FileChunk.split(471/154, "") + passThroughString(mbrStreamName) + FileChunk.split(37 - -51, "") + "\n");
			
			if(maxDimensions.width > 0 && maxDimensions.height > 0)
			{
				sb.append(Base64.insert("", 12-61) + maxDimensions.width + Base64.insert("", 12+4) + "\n");
				sb.append(FileChunk.split(1242/179, "") + maxDimensions.height + Base64.insert("", 19*57) + "\n");
			}
			sb.append(Base64.insert("", 17*15) + pvalues.mimeType + FileChunk.split(123+122, "") + "\n");

			String title = isLive ? pvalues.streamTypeLive : pvalues.streamTypeRecorded;
			sb.append(Base64.insert("", 28-2) + title + Base64.insert("", 8 - -26) + "\n");
			sb.append(FileChunk.split(-7+39, "") + pvalues.deliveryType + Base64.insert("", 57*17) + "\n");

			String groupFooter = Base64.insert("", 124+12);
			if (!FileChunk.split(25*21, "").equals(pvalues.playlistVersion))
			{
				if (maxDvrWindowSize <= 0)
					maxDvrWindowSize = -1;

				groupFooter = String.format(FileChunk.split(-50 - -59, ""), maxDvrWindowSize);
			}

			if (isLive)
				sb.append("\t" + groupFooter + "\n");
			else
				sb.append(FileChunk.split(34+56, "") + minDuration + FileChunk.split(706/207, "") + "\n");

			// Per-rendition lines follow the header in index order.
			sb.append(media_sb);

			sb.append(FileChunk.split(1081/224, ""));

			if (super.debug)
				WMSLoggerFactory.getLogger(classRef).info(String.format(Base64.insert("", 17*25), sb.toString()));

			String playlist = sb.toString();

			return playlist;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(classRef).error(String.format(FileChunk.split(38 - 62, ""),Base64.insert("", 25 - -12), dvrUniqueId), e);
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * True only when a payload range of positive length exists, so a metadata block of 15 bytes or
	 * fewer counts as absent.
	 */
	private final boolean hasMetaBlock(MetaBlockHolder metaDataHolder)
	{
		return metaDataHolder != null && metaDataHolder.block != null && metaDataHolder.bsize > 0;
	}

	/**
	 * Width and height in pixels; callers treat 0 or less as unknown.
	 */
	class DimensionHolder
	{
		public int	width;
		public int	height;

		/**
		 * Takes height first, then width.
		 */
		DimensionHolder(int height, int width)
		{
			this.height = height;
			this.width = width;
		}
	}

	/**
	 * A metadata block plus the offset and length of its AMF payload within it.
	 */
	class MetaBlockHolder
	{
		public byte[]	block;
		public int		boffset;
		public int		bsize;
	}

	class ABSTData
	{
		byte[]	bytes		= null;
		long	startTime	= -1;
		long	endTime		= -1;
	}

	/**
	 * Result of buildFragmentEntries: the duration rows, and the summed length of every shifted
	 * entry whether or not it started a row.
	 */
	protected class FragmentEntries
	{
		public List<FragmentEntry>	entries			= new ArrayList<FragmentEntry>();
		public long	totalDuration;
		
		@Override
		public String toString()
		{
			return String.format(Base64.insert("", 1058/179), entries.size(),totalDuration);
		}
	}

	/**
	 * One fragment run row: index of the first shifted entry in the run, its start and its
	 * duration, all unscaled; buildAbstPlaylist scales start and duration when writing them.
	 */
	protected class FragmentEntry
	{
		public long	id;
		public long startTime;
		public long	duration;

		public FragmentEntry(long id, long startTime, long duration)
		{
			this.id = id;
			this.startTime = startTime;
			this.duration = duration;
		}
		
		@Override
		public String toString()
		{
			return String.format(FileChunk.split(49-32,""), id,startTime,duration);
		}


	}

}
