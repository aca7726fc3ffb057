/*
 * Holds the timing and identity fields shared by DVR manifest entries and declares the two outputs
 * each subtype provides: a binary record through serialize(DataOutputStream) and a text line
 * through getManifestRepresentation. The no-arg serialize collects a subtype's record into a byte
 * array, which DvrManifestEntryFactory turns back into the matching subtype by the type value
 * written in it. Subtypes start their text with getCommonInitialTextRepString and encode byte
 * payloads with encodeBytes.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public abstract class DvrManifestEntry {
	
	public static final String MANIFESTFILE_KEY_INDEX            	= "index"; 
	public static final String MANIFESTFILE_KEY_TYPE             	= "type";
	public static final String MANIFESTFILE_KEY_START            	= "start";
	public static final String MANIFESTFILE_KEY_STOP             	= "stop";
	public static final String MANIFESTFILE_KEY_SIZE             	= "size";
	public static final String MANIFESTFILE_KEY_ARTIFACT         	= "artifact";
	public static final String MANIFESTFILE_KEY_DVRTIME          	= "";
	public static final String MANIFESTFILE_KEY_CHUNKINDEX       	= "chunkIndex"; 
	public static final String MANIFESTFILE_KEY_PACKETTIME       	= "packetTime";
	public static final String MANIFESTFILE_KEY_UTCTIME          	= "utcTime";
	public static final String MANIFESTFILE_KEY_NAME             	= "name";  
	public static final String MANIFESTFILE_KEY_AUDIO_CODEC		 	= "aCodec";
	public static final String MANIFESTFILE_KEY_VIDEO_CODEC		 	= "vCodec";
	public static final String MANIFESTFILE_KEY_ENCRYPTIONS			= "";
	public static final String MANIFESTFILE_KEY_METADATA	   	    = "metadata";
	
	/**
	 * Start and stop of the entry on the DVR timeline; getDuration is their difference.
	 */
	protected long dvrStart;
	protected long dvrStop;
	protected long packetTime;
	protected long utcTime;
	protected int  index;
	/**
	 * Selects the subtype on reading: the factory maps 0, 8, 9, 18, 998 and 999 to concrete
	 * entries and returns null for any other value.
	 */
	protected int  type;	
	
	/**
	 * Written first in each record; the factory reads packet and UTC times only when the version
	 * is above 1, so version-1 records come back with both at 0.
	 */
	protected static final byte SERIALIZE_CURRENT_VERSION = 2;
	
	public DvrManifestEntry(int type, int index, long chunkDvrStart, long chunkDvrStop, long packetTime, long utcTime) {
		this.type 		= type;
		this.index 		= index;
		this.dvrStart 	= chunkDvrStart;
		this.dvrStop 	= chunkDvrStop;
		this.packetTime 	= packetTime;
		this.utcTime =	utcTime;
	}
	
	public long getStartTimecode() {
		return dvrStart;
	}
	
	public long getStopTimecode() {
		return dvrStop;
	}
	
	public long getPacketStartTime() {
		return packetTime;
	}
	
	public long getUtcStartTime() {
		return utcTime;
	}
	
	/**
	 * For example, start 10000 and stop 14000 give 4000; codec entries set stop to start and so
	 * give 0.
	 */
	public long getDuration() {
		return dvrStop - dvrStart;
	}
	
	public int getType() {
		return type;
	}
	
	public int getIndex() {
		return index;
	}
	
	/**
	 * It writes this instance into the provided {@code DataOutputStream}
	 * @param dos
	 */
	abstract public void serialize(DataOutputStream dos);
	
	/**
	 * It creates a {@code byte[]} containing the serialized bytes
	 * @return
	 */
	public byte[] serialize() {
		// Chunk and codec entries catch their own write errors, so for them a failure yields the
		// bytes written so far rather than an exception.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		serialize(dos);
		return bos.toByteArray();
	}
	
	abstract public String getManifestRepresentation();
	
	protected String getCommonInitialTextRepString() {
		// The first piece is the format; the rest pair text pieces with index, type, start, packet
		// time and UTC time. Stop is left to subtypes that have one.
		return String.format( 
						Base64.insert( "", 49 + 118 ),  
						Base64.insert( "", 48 - -39 ),
						index,
						Base64.insert( "", 66 + 121 ),
						type,
						Base64.insert( "", 221 / 33 ),
						dvrStart,  
						Base64.insert( "", -14 - -59 ),
						packetTime,
						Base64.insert( "", 9 - -62 ),
						utcTime	
				);
	}
	
	protected String encodeBytes( byte[] bytes ) {
		// Both null and zero-length input give an empty string, so a missing payload adds no
		// Base64 text.
		return  null == bytes || 0 == bytes.length ? "" : Base64.encodeBytes( bytes );
	}
	
}
