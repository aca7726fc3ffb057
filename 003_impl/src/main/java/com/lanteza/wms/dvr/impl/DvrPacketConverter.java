/*
 * Turns DVR packet holders, which wrap AMF audio, video or data packets, into DvrChunk objects
 * whose bytes form one moof/mdat fragment. Each public media create method flattens the holder
 * into media packets with getMediaPackets. It then fills the chunk's timing, codec, bitrate and
 * encryption fields, writes a header with createFragmentHeader, and appends the packets' payload
 * fragments after it in buildChunkPayload. Packet timecodes and chunk durations are scaled by
 * 10000 before they reach the Smooth Streaming writer objects. Metadata chunks take a separate
 * path that writes only a moof carrying a metadata UUID atom.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrOnMetadataChunkWriter;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrPacketConverter;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterMedia;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DvrPacketConverter implements IDvrPacketConverter {

	public DvrPacketConverter() {
	}

	@Override
	public DvrChunk createDvrAudioChunk(long dvrStart, int sequence, int duration, DvrPacketHolder packetHolder) {
		List<DvrMediaPacket> packets = getMediaPackets(packetHolder);
		long packetStart = packetHolder.getPacketTimecode();
		long packetStart90 = packetHolder.getPacketTimecode90();
		long utcStart = packetHolder.getUtcTimecode();

		DvrChunk chunk = new DvrChunk();
		chunk.setDvrStart(dvrStart);
		chunk.setDuration(duration);
		chunk.setUtcStart(utcStart);
		chunk.setPacketStart(packetStart);
		chunk.setPacketStart90(packetStart90);
		chunk.setMediaInfoAudio((MediaCodecInfoAudio) packetHolder.getCodecInfo());
		int bitrate = calculateBitrate(duration, packets);
		chunk.setBitrate(bitrate);

		// Copies the holder's encryption entries into a fresh holder, so the chunk gets its own
		// holder object rather than the packet holder's; with no entries it still gets an empty,
		// non-null one.
		DvrEncryptionInfoHolder encryptInfoHolderChunk = new DvrEncryptionInfoHolder();
		DvrEncryptionInfoHolder encryptInfoHolderPkt = packetHolder.getEncryptions();
		if (encryptInfoHolderPkt != null && !CollectionUtils.isEmpty(encryptInfoHolderPkt.getEncrypts())) {
			List<IDvrEncryptionInfo> encrList = encryptInfoHolderPkt.getEncrypts();
			for (IDvrEncryptionInfo encryptInfo : encrList) {
				encryptInfoHolderChunk.addEncryption(encryptInfo);
			}
		}
		chunk.setEncrypts(encryptInfoHolderChunk);

		DvrChunkHeader chunkHeader = createFragmentHeader(dvrStart, sequence, duration, bitrate, packetHolder);
		byte[] bytes = buildChunkPayload(packets, chunkHeader);
		chunk.setBytes(bytes);
		return chunk;
	}
	
	/**
	 * Concatenates the header fragment and then every fragment of every packet, in list order,
	 * into one byte array. The header must come first because its last write is the mdat box
	 * header that the sample bytes follow.
	 */
	private final byte[] buildChunkPayload(final List<DvrMediaPacket> packets, final DvrChunkHeader chunkHeader) {
		byte[] data = null;
		RTPPacketFragmentList chunkFrags = new RTPPacketFragmentList();
		chunkFrags.addPacketFragment(chunkHeader.getHeaderData());
		Iterator<DvrMediaPacket> packetIter = packets.iterator();
		while(packetIter.hasNext()) {
			DvrMediaPacket packet = packetIter.next();
			SmoothStreamingMediaPacket smoothPacket = packet.getSmoothMediaPacket();
			RTPPacketFragmentList packetFrags = smoothPacket.getFragmentList();
			List<RTPPacketFragment> fragments = packetFrags.getFragments();
			Iterator<RTPPacketFragment> fragIter = fragments.iterator();
			while(fragIter.hasNext()) {
				RTPPacketFragment fragment = fragIter.next();
				chunkFrags.addPacketFragment(fragment);
			}
		}
		data = chunkFrags.toByteArray();
		return data;
	}

	@Override
	public DvrChunk createDvrVideoChunk(long dvrStart, int sequence, int duration, DvrPacketHolder packetHolder) {
		List<DvrMediaPacket> packets = getMediaPackets(packetHolder);
		DvrChunk chunk = new DvrChunk();
		long packetStart = packetHolder.getPacketTimecode();
		long packetStart90 = packetHolder.getPacketTimecode90();
		long utcStart = packetHolder.getUtcTimecode();

		chunk.setDvrStart(dvrStart);
		chunk.setDuration(duration);
		chunk.setUtcStart(utcStart);
		chunk.setPacketStart(packetStart);
		chunk.setPacketStart90(packetStart90);
		chunk.setMediaInfoVideo((MediaCodecInfoVideo) packetHolder.getCodecInfo());
		int bitrate = calculateBitrate(duration, packets);
		chunk.setBitrate(bitrate);

		DvrEncryptionInfoHolder encryptInfoHolderChunk = new DvrEncryptionInfoHolder();
		DvrEncryptionInfoHolder encryptInfoHolderPkt = packetHolder.getEncryptions();
		if (encryptInfoHolderPkt != null && !CollectionUtils.isEmpty(encryptInfoHolderPkt.getEncrypts())) {
			List<IDvrEncryptionInfo> encrList = encryptInfoHolderPkt.getEncrypts();
			for (IDvrEncryptionInfo encryptInfo : encrList) {
				encryptInfoHolderChunk.addEncryption(encryptInfo);
			}
		}
		chunk.setEncrypts(encryptInfoHolderChunk);

		DvrChunkHeader chunkHeader = createFragmentHeader(dvrStart, sequence, duration, bitrate, packetHolder);
		byte[] bytes = buildChunkPayload(packets, chunkHeader);
		chunk.setBytes(bytes);
		return chunk;
	}

	/**
	 * Writes the header bytes for a media chunk. Each DvrChunkCreator write takes the current
	 * offset and returns the next one, so the calls must stay in this order to nest traf inside
	 * moof and place mdat after it. On any exception it logs and returns null.
	 */
	private final DvrChunkHeader createFragmentHeader(long dvrStart, int sequence, int duration, int bitrate, DvrPacketHolder packetHolder) {
		DvrChunkHeader header = null;
		
		try {

			// Converts the holder's packets again rather than reusing the caller's list, so the
			// trun, sdtp and mdat size come from a separate conversion of the same AMF packets.
			List<DvrMediaPacket> packets = getMediaPackets(packetHolder);
			List<SmoothStreamingMediaPacket> mediaPackets = new ArrayList<SmoothStreamingMediaPacket>(packets.size());
			for(DvrMediaPacket packet : packets) {
				SmoothStreamingMediaPacket smoothPacket = packet.getSmoothMediaPacket();
				mediaPackets.add(smoothPacket);
			}

			SmoothStreamingFragmentWriterContext context = new SmoothStreamingFragmentWriterContext();
			SmoothStreamingFragmentWriterMedia testMedia = new SmoothStreamingFragmentWriterMedia();

			testMedia.packets = mediaPackets;
			
			SmoothStreamingMediaPacket firstPacket = mediaPackets.get(0);
			// End time is the first packet's scaled timecode plus the duration in the same units.
			// For example, a first timecode of 50,000,000 and a 2000 ms duration give 70,000,000.
			long chunkEndTime = firstPacket.getTimecode() + (duration * 10000);
			
			testMedia.lastTimecode = chunkEndTime;
			testMedia.timescaleAdjust = 1;
			testMedia.sequenceNumber = sequence;
			// dvrStart and duration are scaled by 10000 to match the packet timecodes produced by
			// convertToSmoothPacket.
			testMedia.startTimecode = dvrStart * 10000L;
			testMedia.duration = duration * 10000;

			IMediaCodecInfo codecInfo = packetHolder.getCodecInfo();			
			int pos2 = 0;

			// The buffer is sized up front from the same media description, so every write below
			// has to fit within fragSize; mdatSize is the payload length handed to the mdat box
			// header.
			int fragSize = DvrChunkCreator.getFragmentSize(testMedia, packetHolder, false);
			int mdatSize = DvrChunkCreator.getMediaSize(testMedia);
			byte[] data = new byte[fragSize];

			pos2 = DvrChunkCreator.writeStartMOOF(data, pos2, context);
			
			int codec = packetHolder.getCodec();
			// UUID atoms carrying the DVR chunk header (start, duration, bitrate) and the codec
			// info are written inside moof before mfhd.
			pos2 = DvrChunkCreator.writeAtomUUIDDvrChunkHeader(data,
						pos2, 
						context,
						packetHolder,
						dvrStart,
						duration,
						bitrate
					);
			
			pos2 = DvrChunkCreator.writeAtomUUIDCodecInfo(data, pos2, context,
					codecInfo, packetHolder.getType(), codec);

			// set mfhd atom
			pos2 = DvrChunkCreator.writeAtomMFHD(data, pos2, context, testMedia);
			// set traf atom
			pos2 = DvrChunkCreator.writeStartTRAF(data, pos2, context);
			// set tfhd atom
			pos2 = DvrChunkCreator.writeAtomTFHD(data, pos2, context, testMedia);
			// set trun atom
			pos2 = DvrChunkCreator.writeAtomTRUN(data, pos2, context, testMedia);

			pos2 = DvrChunkCreator.writeAtomSDTP(data, pos2, context, testMedia);
			// set uuid atom
			pos2 = DvrChunkCreator.writeAtomUUID(data, pos2, context, testMedia);

			pos2 = DvrChunkCreator.writeStopTRAF(data, pos2, context);

			pos2 = DvrChunkCreator.writeStopMOOF(data, pos2, context);

			// Only the mdat box header is written here; its payload is the packet fragments that
			// buildChunkPayload appends later.
			pos2 = DvrChunkCreator.writeStartMDAT(data, pos2, context);

			pos2 = DvrChunkCreator.writeStopMDAT(data, pos2, context,
					mdatSize);
			
			header = new DvrChunkHeader();
			RTPPacketFragment headerFragment = new RTPPacketFragment(data, 0, fragSize);
			header.setHeaderData(headerFragment);

		}
		catch (Exception e) {
			String errorMsg = Base64.insert("", 34 - 37);
			WMSLoggerFactory.getLogger(DvrPacketHandler.class).error(errorMsg + e.toString());
			e.printStackTrace();
		}
		return header;
	}
	
	@SuppressWarnings("unused")
	private final DvrChunkHeader createMetadataHeader(long dvrStart, long packetTimecode, AMFPacket metadataPacket) {
		DvrChunkHeader header = null;
		
		try {
			SmoothStreamingFragmentWriterContext context = new SmoothStreamingFragmentWriterContext();
			int pos2 = 0;

			int fragSize = DvrOnMetadataChunkWriter.getFragmentSize(metadataPacket);
			byte[] data = new byte[fragSize];

			pos2 = DvrOnMetadataChunkWriter.writeStartMOOF(data, pos2, context);
			pos2 = DvrOnMetadataChunkWriter.writeAtomUUIDMetadataInfo(data, pos2, context, metadataPacket);
			pos2 = DvrOnMetadataChunkWriter.writeStopMOOF(data, pos2, context);
			
			header = new DvrChunkHeader();
			RTPPacketFragment headerFragment = new RTPPacketFragment(data, 0, fragSize);
			header.setHeaderData(headerFragment);

		}
		catch (Exception e) {
			String errorMsg = Base64.insert("", 15 * 5);
			WMSLoggerFactory.getLogger(DvrPacketHandler.class).error(errorMsg + e.toString());
			e.printStackTrace();
		}
		return header;
	}

	/**
	 * A group holder yields one media packet per child holder, in order, and an empty list when it
	 * has no children; any other holder yields a single-element list.
	 */
	private final List<DvrMediaPacket> getMediaPackets(DvrPacketHolder packetHolder) {
		List<DvrMediaPacket> mediaPackets = new ArrayList<DvrMediaPacket>();
		if (packetHolder.isGroup()) {
			List<DvrPacketHolder> packetHolders = packetHolder.getHolders();
			if (packetHolders != null && !packetHolders.isEmpty()) {
				for (DvrPacketHolder aPacketHolder : packetHolders) {
					DvrMediaPacket mediaPacket = createMediaPacket(aPacketHolder);
					mediaPackets.add(mediaPacket);
				}
			}
		}
		else {
			DvrMediaPacket mediaPacket = createMediaPacket(packetHolder);
			mediaPackets.add(mediaPacket);
		}
		return mediaPackets;
	}
	
	/**
	 * Returns null for a group holder or when the AMF packet has a type that convertToSmoothPacket
	 * does not handle; the 90-based timecode is carried over from the holder.
	 */
	private final DvrMediaPacket createMediaPacket(DvrPacketHolder packetHolder) {
		DvrMediaPacket mediaPacket = null;
		if (!packetHolder.isGroup()) {
			SmoothStreamingMediaPacket smoothPacket = convertToSmoothPacket(packetHolder.getPacket());
			long packetTimecode90 = packetHolder.getPacketTimecode90();
			if (smoothPacket != null) {
				mediaPacket = new DvrMediaPacket(smoothPacket);
				mediaPacket.setTimecode90(packetTimecode90);
			}
		}
		return mediaPacket;
	}

	/**
	 * Maps an AMF packet to a SmoothStreamingMediaPacket by its FLV tag type (9 video, 8 audio, 18
	 * data), skipping the FLV body header bytes so only the media payload remains; other types
	 * return null.
	 */
	private final SmoothStreamingMediaPacket convertToSmoothPacket(AMFPacket amfPacket) {
		SmoothStreamingMediaPacket mspacket = null;
		
        int packetType = amfPacket.getType();
        int packetSize = amfPacket.getSize();
        // The absolute timecode is scaled by 10000, the same factor applied to durations and
        // dvrStart elsewhere in this class.
        long timecode = amfPacket.getAbsTimecode() * 10000L; 
        byte[] packetData = amfPacket.getData();
        // The first body byte packs the frame type and video codec, or the audio codec, in FLV
        // layout.
        int packetStartByte = packetData[0] & 0xff;
        // video message
        if(packetType == 9) {
        	int frameType = FLVUtils.getFrameType(packetStartByte);
        	int videoCodec = FLVUtils.getVideoCodec(packetStartByte);
     		int compositionTime = 0;
     		// H.264
    		if(videoCodec == 7) {
	    		// The composition-time offset is read only for H.264 bodies long enough to hold
	    		// it, and is scaled by 10000 like the timecode.
	    		if(packetSize >= 5) {
	    			compositionTime = FLVUtils.getVideoTimecodeOffset(packetData) * 10000;
	    		}
    		}
     		
    		RTPPacketFragment packetFragment = null;
			RTPPacketFragmentList fragList = new RTPPacketFragmentList();
			// The payload starts after a five-byte prefix for every video codec. For example, a
			// 1,205-byte tag body yields a 1,200-byte fragment starting at offset 5.
			fragList.addPacketFragment(new RTPPacketFragment(packetData, 5, packetSize - 5));
			mspacket = new SmoothStreamingMediaPacket();
			mspacket.setType(9);
			mspacket.getFragmentList().addPacketFragments(fragList);
			mspacket.setTimecode(timecode);
			mspacket.setCTTS(compositionTime);
			mspacket.setFrameType(frameType);
        }
        // audio message
        else if (packetType == 8) {
    		RTPPacketFragment packetFragment = null;
    		int audioCodec = FLVUtils.getAudioCodec(packetStartByte);
    		// AAC bodies carry an extra packet-type byte after the format byte, so two bytes are
    		// skipped instead of one.
    		int headerLength = 1;
    		// AAC
    		if(audioCodec == 10) {
        		headerLength = 2;
    		}
    		mspacket = new SmoothStreamingMediaPacket();
    		mspacket.setType(8);
    		mspacket.setTimecode(timecode);
    		packetFragment = new RTPPacketFragment(packetData, headerLength, packetSize - headerLength);
    		mspacket.getFragmentList().addPacketFragment(packetFragment);
        }
        // data message
        else if (packetType == 18) {
    		RTPPacketFragment packetFragment = null;
    		mspacket = new SmoothStreamingMediaPacket();
    		mspacket.setType(18);
    		mspacket.setTimecode(timecode);
    		// Data messages keep the whole body, including its first byte.
    		packetFragment = new RTPPacketFragment(packetData, 0, packetSize);
    		mspacket.getFragmentList().addPacketFragment(packetFragment);
        }
        
        return mspacket;
	}


	@Override
	public DvrChunk createDvrDataChunk(long dvrStart, int sequence, int duration, DvrPacketHolder packetHolder) {
		long packetStart = packetHolder.getPacketTimecode();
		long packetStart90 = packetHolder.getPacketTimecode90();
		long utcStart = packetHolder.getUtcTimecode();
		List<DvrMediaPacket> mediaPackets = getMediaPackets(packetHolder);
		DvrChunk chunk = new DvrChunk();

		chunk.setDvrStart(dvrStart);
		chunk.setDuration(duration);
		chunk.setUtcStart(utcStart);
		chunk.setPacketStart(packetStart);
		chunk.setPacketStart90(packetStart90);
		int bitrate = calculateBitrate(duration, mediaPackets);
		chunk.setBitrate(bitrate);

		DvrEncryptionInfoHolder encryptInfoHolderChunk = new DvrEncryptionInfoHolder();
		DvrEncryptionInfoHolder encryptInfoHolderPkt = packetHolder.getEncryptions();
		if (encryptInfoHolderPkt != null && !CollectionUtils.isEmpty(encryptInfoHolderPkt.getEncrypts())) {
			List<IDvrEncryptionInfo> encrList = encryptInfoHolderPkt.getEncrypts();
			for (IDvrEncryptionInfo encryptInfo : encrList) {
				encryptInfoHolderChunk.addEncryption(encryptInfo);
			}
		}
		chunk.setEncrypts(encryptInfoHolderChunk);

		DvrChunkHeader chunkHeader = createFragmentHeader(dvrStart, sequence, duration, bitrate, packetHolder);
		byte[] bytes = buildChunkPayload(mediaPackets, chunkHeader);
		chunk.setBytes(bytes);
		return chunk;
	}
	

	@Override
	public DvrChunk createDvrOnMetadataChunk(long dvrStart, long packetTimecode, AMFPacket metadataPacket) {
		DvrChunk chunk = new DvrChunk();
		chunk.setPacketStart(packetTimecode);
		chunk.setPacketStart90(packetTimecode * 90L);
		chunk.setDvrStart(dvrStart);
		chunk.setDuration(0);
		DvrChunkHeader chunkHeader = createMetadataHeader(dvrStart, packetTimecode, metadataPacket);
		byte[] metadataBytes = chunkHeader.getHeaderData().getBuffer();
		chunk.setBytes(metadataBytes);
		return chunk;
	}

	/**
	 * Sums packet sizes and converts to bits per second. For example, 250,000 bytes over 2000 ms
	 * gives 250,000*8*1000/2000 = 1,000,000. A zero or negative duration yields 0 instead of
	 * dividing.
	 */
	private final int calculateBitrate(long duration, List<DvrMediaPacket> mediaPackets) {
		int bitrate = 0;
		long totalSizeBytes = 0L;
		long totalDurationMs = 0;
		for (DvrMediaPacket packet : mediaPackets) {
			totalSizeBytes = totalSizeBytes + packet.getSmoothMediaPacket().getSize();
		}

		totalDurationMs = duration;
		//	bytes over milliseconds to bits per second
		if (totalDurationMs > 0L) {
			totalSizeBytes = totalSizeBytes * 8;
			totalSizeBytes = totalSizeBytes * 1000;
			bitrate = (int) (totalSizeBytes / totalDurationMs);
		}
		return bitrate;
	}
}
