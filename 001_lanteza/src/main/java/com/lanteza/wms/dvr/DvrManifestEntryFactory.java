/*
 * Rebuilds DVR manifest entries from the binary records their serialize methods write. After a
 * version byte and a type int, a switch picks the layout: 0 gives a metadata entry, 8, 9 and 18
 * give chunk entries, 998 a time-map entry, and 999 breaks out to the codec parsing that follows
 * the switch. Each variable-size part is a length int followed by that many bytes, with zero
 * meaning absent. Unknown types and any read failure yield null.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.nio.ByteBuffer;

public class DvrManifestEntryFactory {
	private static final Class<DvrManifestEntryFactory> logClass = DvrManifestEntryFactory.class;
	
	public static DvrManifestEntry deserialize(byte[] serializedBytes) {
		// ByteBuffer defaults to big-endian, the byte order DataOutputStream writes, so the values
		// read back as written.
		return deserialize( ByteBuffer.wrap( serializedBytes ) );
	}
	
	public static DvrManifestEntry deserialize(ByteBuffer bb) {
		try {
			// These stay 0 for version-1 records, which do not carry them.
			int  chunkIndex = 0;
			long packetTime = 0;
			long utcTime	= 0;

			byte version = bb.get();
			int type = bb.getInt();
			switch( type ) {
				case 0:
				{
					int     index 	 = bb.getInt();
					long    start 	 = bb.getLong();
					
					if (version > 1) {
						packetTime = bb.getLong();
						utcTime = bb.getLong();
					}
					// A zero length leaves the string null, and an artifact is built only when
					// both container and name are present, so a chunk written without an artifact
					// reads back with none.
					int containerLen = bb.getInt();  
					String container = null;
					if (containerLen > 0) {
						byte[] b = new byte[containerLen];
						bb.get( b, 0, containerLen );
						container = new String( b );
					}
					
					int artifactLen  = bb.getInt();
					String artifact = null;
					if (artifactLen > 0) {
						byte[] b = new byte[artifactLen];
						bb.get( b, 0, artifactLen );
						artifact = new String( b );
					}
					int artifactSize = bb.getInt();
					DvrChunkArtifact dvrArtifact = null;
					if (container != null && artifact != null) {
						dvrArtifact = new DvrChunkArtifact( container, artifact, artifactSize );
					}
					
					// Type 0 records have no stop time; the metadata payload follows the artifact
					// fields, and a zero length still yields an entry with an empty array.
					int metadataLen = bb.getInt();
					if (metadataLen > 0) {
						byte[] metadataBytes = new byte[ metadataLen ];
						bb.get( metadataBytes, 0, metadataLen );
						return new DvrManifestOnMetadataEntry( index, start, packetTime, utcTime, dvrArtifact, metadataBytes );
					}
					
					// an entry without metadata keeps an empty metadata buffer
					return new DvrManifestOnMetadataEntry( index, start, packetTime, utcTime, dvrArtifact, new byte[0] );
				}
				case 8:
				case 9:
				case 18:
				{
					int     index 	 = bb.getInt();
					long    start 	 = bb.getLong();
					// Chunk records carry stop between start and the packet time, the order
					// DvrManifestChunkEntry writes.
					long    stop  	 = bb.getLong();	
					
					if (version > 1) {
						packetTime = bb.getLong();
						utcTime = bb.getLong();
					}
					int containerLen = bb.getInt();  
					String container = null;
					if (containerLen > 0) {
						byte[] b = new byte[containerLen];
						bb.get( b, 0, containerLen );
						container = new String( b );
					}
					
					int artifactLen  = bb.getInt();
					String artifact = null;
					if (artifactLen > 0) {
						byte[] b = new byte[artifactLen];
						bb.get( b, 0, artifactLen );
						artifact = new String( b );
					}
					int artifactSize = bb.getInt();
					DvrChunkArtifact dvrArtifact = null;
					if (container != null && artifact != null) {
						dvrArtifact = new DvrChunkArtifact( container, artifact, artifactSize );
					}
					
					DvrEncryptionInfoHolder encryptions = null;
					int encryptionsLen = bb.getInt();
					if (encryptionsLen > 0) {
						byte[] encryptionBytes = new byte[ encryptionsLen ];
						bb.get( encryptionBytes, 0, encryptionsLen );
						encryptions = new DvrEncryptionInfoHolder();
						encryptions.deserialize( encryptionBytes );
					}
					
					// The read type goes in as the first argument, which the chunk entry stores as
					// its type.
					return new DvrManifestChunkEntry(
									type,
									index,
									start,
									stop,
									packetTime,
									utcTime,
									dvrArtifact,
									encryptions
							);
				}
				case 998:
				{
					int  index = bb.getInt();
					long start = bb.getLong();
					if (version > 1) {
						// Version-2 time-map records also carry a chunk index, read before the two
						// times; version-1 records leave it 0.
						chunkIndex = bb.getInt();
						packetTime = bb.getLong();
						utcTime = bb.getLong();
					}
					TimeMapRecord timeMap = null;
					int timeMapLen = bb.getInt();
					if (timeMapLen > 0) {
						byte[] timeMapBytes = new byte[ timeMapLen ];
						bb.get( timeMapBytes, 0, timeMapLen );
						timeMap = new TimeMapRecord();
						timeMap.deserialize( timeMapBytes, 0, timeMapLen );
					}
					return new DvrManifestTimeMapEntry(
									index,
									chunkIndex,
									start,
									packetTime,
									utcTime,
									timeMap
							 );
				}
				// Leaves the switch; every other known case returns, so only type 999 reaches the
				// codec parsing below.
				case 999:
					break;
				default:
					return null;
			}
			
			// Codec records have no stop; the constructor sets stop equal to start.
			int  index = bb.getInt();
			long start = bb.getLong();
			if (version > 1) {
				packetTime = bb.getLong();
				utcTime = bb.getLong();
			}
			
			MediaCodecInfoVideo  videoCodecInfo = null;
			// Video is read before audio, the order DvrManifestCodecEntry.serialize writes them;
			// get(byte[]) fills the whole array, so each payload takes exactly its stated length.
			int videCodecDataLength = bb.getInt();
			if (videCodecDataLength > 0) {
				byte[] serializedBytes = new byte[ videCodecDataLength ];
				bb.get( serializedBytes );
				videoCodecInfo = new MediaCodecInfoVideo( );
				videoCodecInfo.deserialize( serializedBytes, 0, videCodecDataLength );
			}
			
			MediaCodecInfoAudio audioCodecInfo = null;
			int audioCodecDataLength = bb.getInt();
			if (audioCodecDataLength > 0) {
				byte[] serializedBytes = new byte[ audioCodecDataLength ];
				bb.get( serializedBytes );
				audioCodecInfo = new MediaCodecInfoAudio( );
				audioCodecInfo.deserialize( serializedBytes, 0, audioCodecDataLength );
			}
			
			return new DvrManifestCodecEntry( index, start, packetTime, utcTime, audioCodecInfo, videoCodecInfo );
			
		} catch( Exception e ) {
			// Any exception, such as a record shorter than its lengths claim, is logged and turned
			// into null, so callers get null both for unknown types and for damaged input.
			WMSLoggerFactory.getLogger(logClass).error(
					FileChunk.split( 1490/254, "" ) 
							+ e.toString() );
			e.printStackTrace();
			return null;
		}
	}
	
}
