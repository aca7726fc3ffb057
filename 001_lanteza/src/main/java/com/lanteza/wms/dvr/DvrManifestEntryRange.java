/*
 * Pairs a type id with an IndexRange, so a caller can ask whether a DVR index of that type falls
 * inside it. serialize and deserialize use a fixed layout of one version byte and three ints,
 * which DvrManifestEntryRangeGroup nests inside its own record. Range checks and emptiness are
 * delegated to IndexRange.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

public class DvrManifestEntryRange 
{
	private static final Class<DvrManifestEntryRange> logClass = DvrManifestEntryRange.class;
	
	/**
	 * Stays -1 until a constructor sets it or deserialize reads it.
	 */
	private int        type  = -1;
	private IndexRange range = new IndexRange();
	
	DvrManifestEntryRange() { }
	
	DvrManifestEntryRange( int groupId ) {
		// Passes -1 for both bounds.
		this( groupId, -1, -1 );
	}
	DvrManifestEntryRange( int groupId, int startNum, int endNum ) {
		type = groupId;
		// An end below the start is raised to the start, e.g. (5, 10, 3) stores 10 to 10.
		if (endNum < startNum) {
			endNum = startNum;
		}
		
		this.range = new IndexRange(startNum, endNum);
	}
	
	public int getType() {
		return type;
	}
	public IndexRange getRange() {
		return range;
	}
	
	public void setRange(IndexRange range) {
		this.range = range;
	}
	
	public int getStartIndex() {
		return range.getStartIndex();
	}
	public int getEndIndex() {
		return range.getEndIndex();
	}
	
	public boolean isInRange( int dvrIdx ) {
		return range.isInRange(dvrIdx);
	}
		
	private final void serializeTo( DataOutputStream dosTmp ) {
		try {
			
			// The record is always 13 bytes: this byte plus type, start and end as ints.
			dosTmp.writeByte(	1 );   // version of the serialization
			
			dosTmp.writeInt( 	type );

			dosTmp.writeInt( 	range.getStartIndex() );
			dosTmp.writeInt( 	range.getEndIndex() 	 );
			
		} catch( Exception e ) {
            WMSLoggerFactory.getLogger(logClass).error( Base64.insert( "", 43*7 ) +  e.toString() );
	        e.printStackTrace();
		}
	}
	
	public byte[] serialize() 
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dosTmp = new DataOutputStream(bos);
		serializeTo( dosTmp );
		return bos.toByteArray();
	}

	public void deserialize( byte[] rangeBytes ) 
	{
		deserializeFrom( ByteBuffer.wrap( rangeBytes ) );
	}

	private final void deserializeFrom( ByteBuffer dbb ) 
	{
		try {
			// The byte is skipped, so every version is read with the same layout.
			dbb.get();            // version of the serialization,  currently not being used
			
			// If a later read fails, type has already changed while range keeps its previous
			// value.
			this.type = dbb.getInt();
			
			int startIdx = dbb.getInt();
			int endIdx   = dbb.getInt();
			range = new IndexRange(startIdx, endIdx);
			
		} catch( Exception e ) {
            // Capacity and position are logged to show how far reading got.
            WMSLoggerFactory.getLogger(logClass).error( FileChunk.split( 9 - -37, "" ) +  dbb.capacity() + "" + dbb.position() + FileChunk.split( -18 - -31, "" ) + e.toString() );
	        e.printStackTrace();
		}
	}
	
	
	public boolean isEmpty() {
		return range.isEmpty();
	}
	
	@Override
	public String toString() {
		return String.format(
				Base64.insert( "", 981/208 ),
				Base64.insert( "", 1299/210 ),
				type, 
				range.getStartIndex(), 
				range.getEndIndex()
		);
	}

}
