/*
 * Reads a WAV file through a RandomAccessFile in two steps: readWAVHeader parses the leading RIFF
 * header and one sub-chunk into a WAVHeaderInfo and leaves the file pointer past it, then
 * readSamples reads whole blocks from wherever the pointer stands. The two share only the file
 * position and the header's blockAlign, so readSamples must follow readWAVHeader on the same file.
 */
package com.lanteza.wms.media.wav;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.RandomAccessFile;

public class WAVUtils {

	public static WAVHeaderInfo readWAVHeader(RandomAccessFile fis) {
		WAVHeaderInfo headerInfo = new WAVHeaderInfo();
		
		try {
			// Eight bytes are allocated, but each read here uses at most the first four, and the
			// buffer is reused for every field in turn.
			byte[] workingBuffer = new byte[8];
			
			// read the riff id
			fis.readFully(workingBuffer, 0, 4);
			String riffType = BufferUtils.byteArrayToString(workingBuffer, 0, 4);
			
			// read the size of this chunk
			fis.readFully(workingBuffer, 0, 4);
			long fileSize = BufferUtils.byteArrayToLong(workingBuffer, 0, 4, true);

			// read the RIFF wave fmt for the riff format
			fis.readFully(workingBuffer, 0, 4);
			headerInfo.riffType = BufferUtils.byteArrayToString(workingBuffer, 0, 4);	
			
			// Remembers the offset of the sub-chunk id, which is 12 when the header starts at the
			// beginning of the file, so the second branch can seek relative to it.
			long subChunkPos = fis.getFilePointer();
			
			// read in the subchunk id
			fis.readFully(workingBuffer, 0, 4);
			String subChunkId = BufferUtils.byteArrayToString(workingBuffer, 0, 4);
			
			if(subChunkId.equals(Base64.insert("", 32 - 58))) {
				// read the chunk size
				fis.readFully(workingBuffer, 0, 4);
				long subChunkSize = BufferUtils.byteArrayToLong(workingBuffer, 0, 4, true);
	
				// Now points just after the size field, where the format fields begin: 20 in the
				// example above.
				subChunkPos = fis.getFilePointer();
				
				// read the compression code
				fis.readFully(workingBuffer, 0, 2);
				headerInfo.compressionCode = BufferUtils.byteArrayToInt(workingBuffer, 0, 2, true);
				
				// channel count
				fis.readFully(workingBuffer, 0, 2);
				headerInfo.channelCount= BufferUtils.byteArrayToInt(workingBuffer, 0, 2, true);
				
				// sample rate
				fis.readFully(workingBuffer, 0, 4);
				headerInfo.sampleRate= BufferUtils.byteArrayToLong(workingBuffer, 0, 4, true);
	
				// byte rate
				fis.readFully(workingBuffer, 0, 4);
				headerInfo.byteRate= BufferUtils.byteArrayToLong(workingBuffer, 0, 4, true);
	
				// block align
				fis.readFully(workingBuffer, 0, 2);
				headerInfo.blockAlign= BufferUtils.byteArrayToInt(workingBuffer, 0, 2, true);
	
				// bits per sample
				fis.readFully(workingBuffer, 0, 2);
				headerInfo.bitsPerSample= BufferUtils.byteArrayToInt(workingBuffer, 0, 2, true);
				
				// Skips to 8 bytes beyond the end of this sub-chunk; with the pointer at 20 and a
				// size of 16, this seeks to 44, whatever number of field bytes was actually read.
				fis.seek(subChunkPos+subChunkSize+8);
	
			}
			else if(subChunkId.equals(Base64.insert("", 15 * 37))) {
				// subChunkPos still holds the offset before the id, so this skips the 8 bytes of
				// id and size, moving from 12 to 20.
				fis.seek(subChunkPos+8);	
			}
			else {
				// Any other id is printed to standard output, and the pointer stays just after it.
				System.out.println(FileChunk.split(54 + 53, "")+subChunkId);
			}

		}
		catch(Exception e) {
			// Any failure, including a short file making readFully throw, is logged at debug, and
			// the partly filled header is still returned.
			WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 609 / 110)+e.toString());
		}
		
		return headerInfo;
	}

	
	public static byte[] readSamples(RandomAccessFile fis, WAVHeaderInfo header, int sampleCount) {
		
		byte[] buf = null;
		
		try {

		    // The request is a whole number of blocks: a blockAlign of 4 and 1024 samples asks for
		    // 4096 bytes.
		    int chunkSize = header.blockAlign * sampleCount;
		    
		    // Near the end of the file the request is cut to what remains; at or past the end
		    // chunkSize becomes zero or less, and null is returned.
		    if (fis.getFilePointer() + chunkSize > fis.length()) {
		            chunkSize = (int)(fis.length() - fis.getFilePointer());
		    }
	
		    if (chunkSize > 0) {
		        buf = new byte[chunkSize];
		    	fis.readFully(buf);
		    }
	
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(null).debug(FileChunk.split(-2 - 58, "")+e.toString());
		}
	
		return buf;
	}

}
