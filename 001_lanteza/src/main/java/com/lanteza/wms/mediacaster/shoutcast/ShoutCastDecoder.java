/*
 * Turns a raw ShoutCast-style byte stream into audio frames and metadata events for an
 * IShoutCastFrameReceiver. addData drives all parsing under one lock: it collects the text header
 * up to a blank-line terminator and parses it to choose MP3 or AAC and a metadata interval, then
 * alternates between audio chunks of that interval and length-prefixed metadata blocks. Audio goes
 * to bufferMP3 or bufferAAC, which append to one growing buffer, find frame boundaries, emit
 * complete frames and keep any partial tail for the next call. Repeated decode failures make
 * addData schedule receiver.forceReset on the virtual host's handler thread pool, and reset puts
 * the decoder back into its header-reading state.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.util.HashMap;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class ShoutCastDecoder
{
	/**
	 * bufferMP3 treats a decoded header whose computed frame size exceeds this as invalid.
	 */
	public static final int LARGEST_FRAMESIZE      = 2889;
	/**
	 * Bytes that must be buffered before the first-chunk decode runs, in either format: 10 * 1024
	 * = 10240.
	 */
	public static final int SYNCBLOCKSIZE          = 1024 * 10;
	
	public static final int SOUNDFORMAT_MP3 	   = 1;
	public static final int SOUNDFORMAT_AAC		   = 2;
	
	/**
	 * Set both when the text header is complete and when a metadata block is complete; addData
	 * clears it after each metaInterval audio bytes to switch back to metadata reading.
	 */
	private boolean headerComplete = false;
	/**
	 * Holds scanned header bytes that had no terminator yet, so readHeader can rescan them joined
	 * to the next buffer.
	 */
	private byte[] headerBuffer = null;
	private byte[] headerBytes = null;
  	/**
  	 * Bytes from readPosition up to bufferedBytes are unread; both buffer methods move that tail
  	 * to index 0 at the end of each call, so readPosition is 0 between calls.
  	 */
  	private byte[] audioBuffer = null;
  	private long bufferedBytes = 0;
  	private long readPosition = 0;
  	private MP3HeaderData mp3Header = new MP3HeaderData();

  	private IShoutCastFrameReceiver frameReceiver = null;
  	private ShoutCastReceiver receiver = null;
  	
  	/**
  	 * Four-byte sliding window that bufferMP3 tests for an MP3 frame header.
  	 */
  	private byte[] syncBytes = new byte[4];
  	/**
  	 * Guards the parsing and buffering state in addData and reset; the final warning and the
  	 * ForceReset dispatch in addData run after it is released.
  	 */
  	private Object lock = new Object();
	
	/**
	 * True until the first-chunk decode has found a start offset; set again after an invalid frame
	 * so the next call resynchronises.
	 */
	private boolean needsFirstChunk = true;
	private Map<String, String> headerFields = new HashMap<String, String>();

	/**
	 * Audio bytes between metadata blocks, taken from the header; 0 means every byte after the
	 * header is treated as audio.
	 */
	private int metaInterval = 0;
	private int metaBytesRead = 0;
	
	/**
	 * True until the first header is parsed; after that, a false headerComplete means a metadata
	 * block is being read.
	 */
	private boolean inHeader = true;
	
	private int streamFormat = SOUNDFORMAT_MP3;
	/**
	 * Cleared after the first complete AAC frame, so onCodecConfigAAC fires once per reset.
	 */
	private boolean codecConfigPending = true;
	
	/**
	 * Time in ms of the last warning allowed through; -1 means none yet.
	 */
	private long lastWarningTime = -1; 
	
	/**
	 * Runs on the handler thread pool so forceReset happens outside the decoder lock; any
	 * exception it throws is swallowed.
	 */
	class ForceReset implements Runnable
	{
		@Override
		public void run() 
		{
			try
			{
				if (receiver != null)
					receiver.forceReset();
			}  
			catch (Exception e)  
			{
			}
		}
	}

	/**
	 * Counts consecutive invalid frames; a good frame sets it back to 0, and a sixth failure in a
	 * row makes the buffer method return false.
	 */
	private int errorCount = 0;
	
	public ShoutCastDecoder(ShoutCastReceiver receiver,IShoutCastFrameReceiver frameReceiver)
	{
		this.frameReceiver = frameReceiver;
		this.receiver = receiver;
	}
	
	/**
	 * Rate-limits warnings: returns true on the first call, then only when more than 5000 ms have
	 * passed since the last true, e.g. calls at 0, 3000 and 5001 return true, false, true. Only a
	 * true result moves lastWarningTime.
	 */
	public boolean sendWarningReport(long now)
	{
		boolean sendWarning = false;
		
		if (lastWarningTime == -1)
		{
			sendWarning = true;
			lastWarningTime = now;
		}
		else if (now - lastWarningTime > 5000)
		{
			sendWarning = true;
			lastWarningTime = now;
		}
		
		return sendWarning;
	}
	
	/**
	 * Returns to the state of a new decoder, so the next addData expects a full text header again;
	 * metaInterval is not cleared here but is reassigned when the next header is parsed.
	 */
	public void reset()
	{
		synchronized (lock)
		{
			headerComplete = false;
			headerBytes = null;
			headerBuffer = null;
		  	audioBuffer = null;
		  	bufferedBytes = 0;
		  	readPosition = 0;
		  	streamFormat = SOUNDFORMAT_MP3;
		  	codecConfigPending = true;
		  	mp3Header = new MP3HeaderData();
		  	inHeader = true;
		  	needsFirstChunk = true;
		  	errorCount = 0;
		  	resetMetaBlock();
		}
	}

	
	/**
	 * Consumes one network buffer, looping until pos reaches bufferLength; each pass either moves
	 * through header or metadata bytes or hands audio to the current format's buffer method.
	 */
	public void addData(byte[] buffer, int offset, int bufferLength) 
	{
		// Set when a buffer method returns false, and acted on only after the lock is released.
		boolean forceReset = false;
		synchronized (lock)
		{
			try
			{
				int pos = 0;
				while (true)
				{
					if (!headerComplete)
					{
						if (inHeader)
						{
							// readHeader returns the bytes consumed from this buffer, including
							// the terminator once it is found, so pos lands on the first audio
							// byte.
							pos += readHeader(buffer, offset + pos, bufferLength - pos);
							if (headerComplete)
							{
								parseHeader(headerBytes);
								inHeader = false;
								// Only headerBytes and metaBytesRead are cleared; headerComplete
								// stays true, so the audio branch runs on the same pass.
								resetHeader();
							}
						}
						else
						{
							pos += readMetaBlock(buffer, offset + pos, bufferLength - pos);
							if (headerComplete)
							{
								parseMetaData(headerBytes);
								resetMetaBlock();
							}
						}
					}
					
					if (pos < bufferLength)
					{
						if (metaInterval > 0)
						{
							// Audio is cut at the next metadata boundary. For example,
							// metaInterval 8192, metaBytesRead 8000 and 500 bytes left give a
							// 192-byte chunk, and the metadata length byte follows.
							int chunkSize = bufferLength-pos;
							
							if (chunkSize >= metaInterval - metaBytesRead)
								chunkSize = metaInterval - metaBytesRead;
							
							if (chunkSize > 0)
							{
								
								switch (streamFormat)
								{
									case SOUNDFORMAT_MP3:
										if (!bufferMP3(buffer, offset+pos, chunkSize))
											forceReset = true;
										break;
										
									case SOUNDFORMAT_AAC:
										if (!bufferAAC(buffer, offset+pos, chunkSize))
											forceReset = true;
										break;
								}
								
								pos += chunkSize;
							
								metaBytesRead += chunkSize;
							}
							
							// Reaching the interval clears headerComplete so the next pass reads a
							// metadata block; if the buffer ends exactly here, the next addData
							// starts in readMetaBlock.
							if (metaBytesRead == metaInterval)
							{
								headerComplete = false;
								metaBytesRead = 0;
							}
						}
						else
						{
							switch (streamFormat)
							{
								case SOUNDFORMAT_MP3:
									if (!bufferMP3(buffer, offset+pos, bufferLength-pos))
										forceReset = true;
									break;
								
								case SOUNDFORMAT_AAC:
									if (!bufferAAC(buffer, offset+pos, bufferLength-pos))
										forceReset = true;
									break;
							}
						
							pos += bufferLength - pos;
						}
					}
					
					// Leftover bytes mean a boundary was reached, so the loop runs again to handle
					// the metadata or audio after it.
					if (pos != bufferLength)
						continue;
					
					break;
				}
			}
			catch (Exception e)
			{
				// Any exception ends processing of this buffer, and the bytes after the failure
				// point are not processed.
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(FileChunk.split(94 + 126, "") + e.toString());
				e.printStackTrace();
			}
		}
		
		if (forceReset)
		{
			if (sendWarningReport(System.currentTimeMillis()))
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(FileChunk.split(700/139, "") + receiver.getStream().getName() + Base64.insert("", 41*3));
	
			// Handed to the thread pool, so receiver.forceReset does not run on the thread calling
			// addData.
			receiver.getAppInstance().getVHost().getHandlerThreadPool().execute(new ForceReset());
		}
	}
	
	private final void resetMetaBlock()
	{
		// -1 tells readMetaBlock to take the next byte as a block length.
		this.metaBlockLength = -1;
		this.metaBlock = null;
		this.metaBlockOffset = 0;
	}
	
	private int metaBlockLength = -1;
	private byte[] metaBlock = null;
	private int metaBlockOffset = 0;
	
	/**
	 * The first byte of a block is its length in 16-byte units, e.g. 0x02 gives 32 bytes. Later
	 * calls append until the block is full, and a length byte of 0 completes the block at once
	 * with nothing to parse.
	 */
	private final int readMetaBlock(byte[] buffer, int offset, int maxSize) 
	{
		int bytesToCopy;
		int bytesRead = 0;
		
		if (metaBlockLength == -1)
		{
			metaBlockLength = (0x000000FF & buffer[offset]);
			metaBlockLength = metaBlockLength << 4;
			metaBlock = new byte[metaBlockLength];
			metaBlockOffset = 0;
			bytesRead += 1;
			offset += 1;
			maxSize -= 1;
		}
		
		// Copies at most what remains of the block, so audio after the block stays in the caller's
		// buffer.
		bytesToCopy = maxSize;

		if (bytesToCopy > metaBlockLength - metaBlockOffset)
			bytesToCopy = metaBlockLength - metaBlockOffset;

		if (bytesToCopy > 0)
		{
			System.arraycopy(buffer, offset, metaBlock, metaBlockOffset, bytesToCopy);
			metaBlockOffset += bytesToCopy;
			bytesRead += bytesToCopy;
		}
		
		if (metaBlockOffset == metaBlockLength)
			headerComplete = true;
		
		// Includes the length byte, so the caller's pos skips it.
		return bytesRead;
	}

	/**
	 * Splits the metadata text into fields, strips one pair of surrounding single quotes from each
	 * value, and passes a non-empty map to onMetaData; it reads metaBlock rather than its
	 * argument.
	 */
	private final void parseMetaData(byte[] buffer) 
	{
		if (metaBlock != null && metaBlock.length > 0)
		{
			try 
			{
				Map<String, String> metaData = new HashMap<String, String>();
				// Any exception while decoding or splitting goes to the catch, which logs it and
				// sends no event.
				String[] metaFields = new String(metaBlock, receiver.getCharacterEncoding()).split(Base64.insert("", 13 * 55));
				for(int i=0; i<metaFields.length; i++)
				{
					String metaField = metaFields[i].trim();
					
					if (metaField.length() > 0)
					{
						// an empty key is not allowed (>0)
						int ii = metaField.indexOf("");
						
						if (ii > 0)
						{
							String field_name = metaField.substring(0, ii);
							String field_value = metaField.substring(ii+1);
							
							// For example, the value 'Song' becomes Song; a lone quote is kept
							// because at least two characters are required.
							if (field_value.length() >= 2 && field_value.charAt(0) == '\'' && field_value.charAt(field_value.length() - 1) == '\'')
								field_value = field_value.substring( 1, field_value.length() - 1);						
							
							metaData.put(field_name, field_value);
						}
					}
				}
				
				if (metaData.size() > 0 && frameReceiver != null)
					frameReceiver.onMetaData(metaData);
			} 
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.insert("", 471/81) + e.toString());
			}
		}
	}

	
	private final void resetHeader()
	{
		headerBytes = null;
		metaBytesRead = 0;
	}
	
	/**
	 * Joins any saved partial header with maxSize new bytes and scans for a four-byte terminator:
	 * CR LF CR LF, four LF or four CR.
	 */
	private final int readHeader(byte[] buffer, int offset, int maxSize) 
	{
		byte[] inputBuffer = null;
		int additionalBytes = 0;
		
		if (headerBuffer != null)
		{
			additionalBytes = headerBuffer.length;
			
			// Saved bytes come first, so a terminator split across two buffers is still found.
			inputBuffer = new byte[headerBuffer.length + maxSize];
			
			System.arraycopy(headerBuffer, 0, inputBuffer, 0, headerBuffer.length);
			
			System.arraycopy(buffer, offset, inputBuffer, headerBuffer.length, maxSize);
			
			headerBuffer = null;
		}
		else
		{
			inputBuffer = new byte[maxSize];
			System.arraycopy(buffer, offset, inputBuffer, 0, maxSize);
		}
		
		boolean lineEnd = false;
		int bytesReadBuffer = 0;
		int bytesRead = 0;	
		
		while (bytesReadBuffer <= inputBuffer.length - 4 )
		{
			if (	(inputBuffer[bytesReadBuffer+0] == '\r' && inputBuffer[bytesReadBuffer+1] == '\n' && inputBuffer[bytesReadBuffer+2] == '\r' && inputBuffer[bytesReadBuffer+3] == '\n') ||
					(inputBuffer[bytesReadBuffer+0] == '\n' && inputBuffer[bytesReadBuffer+1] == '\n' && inputBuffer[bytesReadBuffer+2] == '\n' && inputBuffer[bytesReadBuffer+3] == '\n') ||
					(inputBuffer[bytesReadBuffer+0] == '\r' && inputBuffer[bytesReadBuffer+1] == '\r' && inputBuffer[bytesReadBuffer+2] == '\r' && inputBuffer[bytesReadBuffer+3] == '\r') )
			{
				lineEnd=true;
				break;
			}
			
			bytesReadBuffer += 1;
			bytesRead += 1;
		}
		
		// With no terminator, the whole input is kept for the next call; with at least four bytes
		// in hand the return value equals maxSize, so addData treats this buffer as fully
		// consumed.
		if (!lineEnd)
		{
			headerBuffer = inputBuffer;
			headerComplete = false;
			bytesRead -=1;
		}
		else
		{
			headerComplete = true;
			headerBuffer = null;
			// The header text stops before the terminator.
			headerBytes = new byte[bytesRead];
			System.arraycopy(inputBuffer, 0, headerBytes, 0, bytesRead);
		}
		
		// Converts a position in the joined input into bytes taken from this buffer, e.g. 10 saved
		// bytes and a terminator at index 15 give 15 + 4 - 10 = 9 bytes consumed.
		return (bytesRead + 4) - additionalBytes;
	}
	
    /**
     * Sets the audio format and metadata interval from the parsed fields, then acts on the status
     * code by redirecting, starting the stream through onHeaderData, or warning.
     */
    private final void parseHeader(byte[] buffer) 
    {
    	Map<String,String> headerData = parseHeaderFields(buffer);

    	String contentType = headerData.get(FileChunk.split(-37 - 51, ""));
    	String responseCode = headerData.get(FileChunk.split(202 / 48, ""));
    	
    	// headerFields and headerData are the same map, because parseHeaderFields fills and
    	// returns headerFields.
    	String formatHeader = headerFields.get(Base64.insert("", 33 - -15));

    	// AAC is chosen only when this field starts with the given prefix, ignoring case; any
    	// other or missing value means MP3.
    	if (formatHeader != null && formatHeader.toLowerCase().startsWith(FileChunk.split(61 * 43, "")))
    		streamFormat = SOUNDFORMAT_AAC;
    	else
    		streamFormat = SOUNDFORMAT_MP3;

    	metaInterval = 0;
    	
    	String strMetaInterval = headerData.get(Base64.insert("", 31 * 29));

    	// A value that fails to parse is ignored and leaves metaInterval at 0, so the stream is
    	// then read as uninterrupted audio.
    	if (strMetaInterval != null)
    	{
    		try
    		{
    			metaInterval = Integer.parseInt(strMetaInterval);
    		}
    		catch(Exception e)
    		{
    		}
    	}
    	
    	if (contentType != null && responseCode != null)
    	{
	    	// Status codes are examined only when the content type starts with this prefix;
	    	// otherwise the else branch logs a field and may still forward the header.
	    	if (contentType.toLowerCase().startsWith(FileChunk.split(773/230, "")))
	    	{   		
	    		if (responseCode.equals(FileChunk.split(631/186, ""))) 
	    		{
	    			// if we have a location header, redirect
	    			String strLocation = headerData.get(Base64.insert("", 825/149));
	    			if (strLocation != null)
	    			{
	    	    		WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(FileChunk.split(89 + 105, "") + receiver.getStream().getName() + FileChunk.split(44 - 18, "") + strLocation);
	    	    		// doRedirect gets the location value exactly as sent, and no streaming
	    	    		// setup happens on this path.
	    	    		receiver.doRedirect(strLocation);
	    			}   			    
	    		}
	    		else if (responseCode.equals(Base64.insert("", 53*15))) 
	    		{
	    			// start the streaming
	    			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(FileChunk.split(90 + 109, "") + receiver.getStream().getName() + Base64.insert("", -36 - -55));
	    			
	    			if (frameReceiver != null)
	    				frameReceiver.onHeaderData(headerData);
	    		}
	    		else
	    		{
	    			// handle other status codes
	    			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(FileChunk.split(98 + 74, "") + receiver.getStream().getName() + Base64.insert("", 13 - -20) + responseCode);
	    		}
	    	}
	    	else
	    	{
	    		WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(FileChunk.split(-15 - 63, "") + receiver.getStream().getName() + FileChunk.split(42 - -30, "") + headerData.get(Base64.insert("", 292 / 66)));
	    		
	    		if (responseCode.startsWith("") && frameReceiver != null)
	    			frameReceiver.onHeaderData(headerData);
	    	}
    	}
    }
    
	/**
	 * Clears and refills the shared headerFields map. Line endings are normalised to \n, the first
	 * line is stored as the status line plus its first three space-separated tokens, and later
	 * lines are split into a key and value with the key lowercased.
	 */
	private final Map<String,String> parseHeaderFields(byte[] buffer)
	{
		headerFields.clear();
		String[] headerLines = null;
		
		try
		{
			String bs = (new String(buffer, receiver.getCharacterEncoding()));
			bs = bs.replace(FileChunk.split(44 - 45, ""), "\n");
			bs = bs.replace("\r", "\n");
			// Consecutive line breaks produce empty lines, which the loop skips.
			headerLines = bs.split("\n");
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(FileChunk.split(-19 - 49, "") + e.toString());
		}
		
		if (headerLines != null)
		{
			for (int i=0; i<headerLines.length; i++)
			{
				if (headerLines[i].length() == 0)
					continue;
				
				// Only index 0 is treated as the status line, so an empty first line means no
				// status fields are stored.
				if (i == 0)
				{
					try
					{
						// response code line
						String[] ss = headerLines[i].split(" ");
						headerFields.put(FileChunk.split(29*9, ""), headerLines[i]);
						headerFields.put(Base64.insert("", 23 *47), ss[0]);
						headerFields.put(Base64.insert("", 901/244), ss[1]);
						// A status line with fewer than three tokens throws here; the earlier puts
						// stay and the error is logged.
						headerFields.put(FileChunk.split(224/59, ""), ss[2]);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.insert("", 33 * 29) + e.toString());
					}
				}
				else								
				{
					try
					{
						String[] ss = headerLines[i].split(Base64.insert("", 35*39));
						if (ss.length != 2)
							ss = headerLines[i].split("");
						
						// Lines that do not split into exactly two parts are dropped.
						if (ss.length == 2)
							headerFields.put(ss[0].toLowerCase(), ss[1]);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.insert("", 55 * 61) + e.toString());
					}
				}
	    	}				
		}
		
		return headerFields; 	
	}

/**
 * Reads from readPosition and advances it; callers check available() before asking for length
 * bytes.
 */
private final void copyAudio(byte[] buffer, int offset, int length)
{
	System.arraycopy(audioBuffer, (int)readPosition, buffer, offset, length);	
	readPosition += length;
}

private final long getReadPosition()
{
	return readPosition;
}

private final void setReadPosition(long position)
{
	readPosition = position;
}

private final long available()
{
	return bufferedBytes - readPosition;
}

/**
 * Builds a 4-byte tag holding the frame header value in big-endian order and a 1-byte tag from the
 * channel count and sample rate, copies frameSize audio bytes from readPosition, and passes
 * everything to onFrameMP3.
 */
private final void emitFrameMP3(MP3HeaderData mp3Header,int mp3Frame,int frameSize)
{
	int sampleRate = MP3BufferedDecoder.frequency(mp3Header);
	int sampleSize = MP3BufferedDecoder.samples_per_frame(mp3Header);
	int mpegChannels = 0;
	
    // h_mode 3 gives one channel; 0, 1 and 2 give two.
    switch (mp3Header.h_mode)
    {
    	case 0 : 
    		mpegChannels = 2;
    		break;

        case 1 : 
        	mpegChannels = 2; 
        	break;

        case 2 : 
        	mpegChannels = 2; 
        	break;

        case 3 : 
        	mpegChannels = 1; 
        	break;
    }

    byte[] tagData = new byte[4];
	byte[] tagSpecificData = new byte[1];
	tagSpecificData[0]  = 34;
	tagSpecificData[0] += mpegChannels-1;

    // Starting from 34 plus channels minus 1, rate bits are ORed in, e.g. stereo at 44100 gives 35
    // | 0x0C = 47, while mono at 8000 stays 34.
    if (sampleRate > 22050)
    	tagSpecificData[0] = (byte) (tagSpecificData[0] | 0x0C);
    else if (sampleRate > 11025)
    	tagSpecificData[0] = (byte) (tagSpecificData[0] | 0x08);
    else if (sampleRate > 8000)
    	tagSpecificData[0] = (byte) (tagSpecificData[0] | 0x04);

    tagData[3] = (byte) (0xFF & mp3Frame);
    tagData[2] = (byte) (0xFF & (mp3Frame >> 8));
    tagData[1] = (byte) (0xFF & (mp3Frame >> 16));
    tagData[0] = (byte) (0xFF & (mp3Frame >> 24));

	byte[] audioFrame = new byte[frameSize];
	
	copyAudio(audioFrame, 0, frameSize);

	if (frameReceiver != null)
		frameReceiver.onFrameMP3(sampleRate, sampleSize, mpegChannels, tagData, tagSpecificData, audioFrame);
}

/**
 * Appends the chunk and, once past the first-chunk stage, emits every complete AAC frame and keeps
 * the partial tail. It returns false only after more than five consecutive undecodable frames.
 */
private final boolean bufferAAC(byte[] buffer, int offset, int length)
{
	boolean success = true;
	try
	{		
		if (audioBuffer == null)
		{
			audioBuffer = new byte[length];
		}
		
    	// The buffer grows to exactly the size needed, keeping the bytes already held.
    	int bufferSize = (int) (bufferedBytes+length);

       	if (audioBuffer.length < bufferSize)
    	{
    		byte[] newBuffer = new byte[bufferSize];
    		System.arraycopy(audioBuffer, 0, newBuffer, 0, (int) bufferedBytes);
    		audioBuffer = newBuffer;
    	}

		System.arraycopy(buffer, offset, audioBuffer, (int) bufferedBytes, length);
		bufferedBytes += length;
		
		// first chunk needs to be at least 10K to decode
		if (needsFirstChunk)
		{
			// Returning true here keeps the bytes buffered until 10240 are present.
			if (bufferedBytes < ShoutCastDecoder.SYNCBLOCKSIZE)
				return true;
			
			// The returned offset is where frame parsing starts; bytes before it are dropped at
			// compaction.
			long firstChunkSize = AACUtils.decodeFirstChunkAACP(audioBuffer, 0, bufferedBytes);
			
			setReadPosition(firstChunkSize);
			
			needsFirstChunk = false;
		}
	
		long available = 0;
		
		int frameCounter = 0;
		
		while(true)
		{
			available = available();
	
			// Fewer than 7 bytes cannot hold a frame header, so they wait for the next call.
			if (available < 7) // minimum aac frame size
				break;
			
	        AACFrame frame = AACUtils.decodeFrame(audioBuffer, getReadPosition());
	        
	        // An undecodable frame sends the next call back through the first-chunk step, which
	        // again needs at least 10240 buffered bytes.
	        if (frame == null)
	        {
	        	needsFirstChunk = true;
	        	errorCount += 1;
	        	if (errorCount > 5)
	        	{
	        		if (sendWarningReport(System.currentTimeMillis()))
	        			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.insert("", 564/87) + receiver.getStream().getName() + FileChunk.split(41*27, ""));
	        		
	        		success = false;
	        	}
	        	else
	        	{
	        		if (sendWarningReport(System.currentTimeMillis()))
	        			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(FileChunk.split(43*3, "") + receiver.getStream().getName() + Base64.insert("", 11*15));
	        	}
	        	break;
	        }
	        
	        // A frame whose header decodes but whose body is incomplete is left in place and
	        // retried when more data arrives.
	        if (available < frame.getSize()) // buffer does not contain a whole frame yet
	        	break;
			
	        // onCodecConfigAAC receives the same frame and offset as the onFrameAAC call that
	        // follows.
	        if (codecConfigPending)
	        {
	        	if (frameReceiver != null)
	        		frameReceiver.onCodecConfigAAC(frame, audioBuffer, getReadPosition());
	        	
	        	codecConfigPending = false;
	        }
	        
			if (frameReceiver != null)
				frameReceiver.onFrameAAC(frame, audioBuffer, getReadPosition());
			
			setReadPosition(getReadPosition() + frame.getSize());
			
			frameCounter += 1;
			errorCount = 0;
		}

		// onTrim is called once per call that emitted at least one frame.
		if (frameCounter > 0 && frameReceiver != null)
			frameReceiver.onTrim();
		
		// Moves unread bytes to the front, e.g. bufferedBytes 3000 and readPosition 2800 leave 200
		// bytes at index 0.
		System.arraycopy(audioBuffer, (int) readPosition, audioBuffer, 0, (int) (bufferedBytes - readPosition));
		bufferedBytes = bufferedBytes - readPosition;
		readPosition = 0;
	}
	catch(Exception e)
	{
		// Exceptions are logged at most once per 5 s and leave success true, so they never trigger
		// a force reset.
		if (sendWarningReport(System.currentTimeMillis()))
			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(FileChunk.split(57*5, "") + offset + Base64.insert("", 53 - 15) + length + FileChunk.split(63*57, "")+ e.toString());
		e.printStackTrace();
	}
	
	return success;
}

/**
 * Appends the chunk, then slides a 4-byte window through the buffer looking for MP3 frame headers,
 * emitting each frame when both its body and the next header fit. It returns false only after more
 * than five consecutive invalid headers.
 */
private final boolean bufferMP3(byte[] buffer, int offset, int length)
{
	boolean success = true;
	try
	{		
		if (audioBuffer == null)
		{
			audioBuffer = new byte[length];
		}
		
    	int bufferSize = (int) (bufferedBytes+length);

       	if (audioBuffer.length < bufferSize)
    	{
    		byte[] newBuffer = new byte[bufferSize];
    		System.arraycopy(audioBuffer, 0, newBuffer, 0, (int) bufferedBytes);
    		audioBuffer = newBuffer;
    	}

		System.arraycopy(buffer, offset, audioBuffer, (int) bufferedBytes, length);
		bufferedBytes += length;
	
		// first chunk needs to be at least 10K to decode
		if (needsFirstChunk)
		{
			if (bufferedBytes < ShoutCastDecoder.SYNCBLOCKSIZE)
				return true;
			
			int initialPosition = -1;
			// This header field may give a start offset; a missing or non-numeric value passes -1
			// to the first-chunk decode.
			String strIniPos = headerFields.get(FileChunk.split(786/151, ""));
			
			if (strIniPos != null)
			{
				try
				{
					initialPosition = Integer.parseInt(strIniPos);
				}
				catch(Exception e)
				{
					initialPosition = -1;
					WMSLoggerFactory.getLogger(ShoutCastDecoder.class).debug(FileChunk.split(89 + 101, "") +strIniPos);
				}
			}

			int firstChunkSize = MP3Utils.decodeFirstChunkMP3(audioBuffer, 0, bufferedBytes, initialPosition);
			
			// A negative result is clamped, so the frame search starts at the beginning of the
			// buffer.
			if (firstChunkSize < 0)
				firstChunkSize = 0;
			
			setReadPosition(firstChunkSize);
			
			needsFirstChunk = false;
		}

		long available = available();
		
		int frameCounter = 0;
		
		if (available >= 4) 
		{
			// place mp3 frame header into synchronization buffer
			copyAudio(syncBytes, 0, 4);
	
			available -= 4;
		
			while(true)
			{
				// A zero value means the window does not hold a frame header.
				int mp3FrameValue = MP3BufferedDecoder.syncHeader((byte)0, syncBytes, mp3Header);

				if (mp3FrameValue != 0)
				{
					MP3BufferedDecoder.decodeHeader(mp3FrameValue, 0, mp3Header);
					int mp3FrameSize = MP3BufferedDecoder.calculateFrameSize(mp3Header);
					int sampleSize = MP3BufferedDecoder.samples_per_frame(mp3Header);
					int instantBitRate = mp3Header.bitrate_instant();

					// A frame size, bitrate or sample count out of range counts as a failed sync.
					if (mp3FrameSize <= 0 || mp3FrameSize > ShoutCastDecoder.LARGEST_FRAMESIZE || instantBitRate <= 0 || sampleSize <= 0)
					{	
						// invalid frame header, reinitialize the decoder
						needsFirstChunk = true;
						errorCount += 1;
			        	if (errorCount > 5)
			        	{
			        		if (sendWarningReport(System.currentTimeMillis()))
			        			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.insert("", 61*35) + receiver.getStream().getName() + FileChunk.split(12 - 28, ""));
			        		
			        		success = false;
			        	}
			        	else
			        	{
			        		if (sendWarningReport(System.currentTimeMillis()))
			        			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(FileChunk.split(116 + 100, "") + receiver.getStream().getName() + Base64.insert("", 19*43));
						}

						break;
					}
					else if (mp3FrameSize + 4 <= available)
					{
						emitFrameMP3(mp3Header, mp3FrameValue, mp3FrameSize);
						
						frameCounter += 1;
						errorCount = 0;
				
						// place mp3 frame header into synchronization buffer
						copyAudio(syncBytes, 1, 3);
						
						available -= mp3FrameSize + 3;
					}
					else
					{
						// not enough data to emit a whole frame, reset read index to start of frame
						setReadPosition(getReadPosition() - 4);
						
						break;
					}
				}
				else
				{
					// With no header here, the window slides one byte and the search goes on.
					if (sendWarningReport(System.currentTimeMillis()))
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.insert("", 824/137) + receiver.getStream().getName() + Base64.insert("", 866/208));
				}
				
				// When the buffer is exhausted, readPosition equals bufferedBytes, so compaction
				// leaves nothing.
				if (available == 0)
					break;
				
				// search one datum at a time for the next frame
				syncBytes[0] = syncBytes[1];
				syncBytes[1] = syncBytes[2];
				syncBytes[2] = syncBytes[3];
				
				copyAudio(syncBytes, 3, 1);
				
				available -= 1;
			}
		}
		
		if (frameCounter > 0 && frameReceiver != null)
			frameReceiver.onTrim();
		
		// Same compaction as in bufferAAC, leaving readPosition at 0.
		System.arraycopy(audioBuffer, (int) readPosition, audioBuffer, 0, (int) (bufferedBytes - readPosition));
		bufferedBytes = bufferedBytes - readPosition;
		readPosition = 0;
	}
	catch(Exception e)
	{
		// As in bufferAAC, an exception leaves success true.
		if (sendWarningReport(System.currentTimeMillis()))
			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.insert("", 114 + 99) + offset + Base64.insert("", 16 + 55) + length + FileChunk.split(107 - 76, "") + e.toString());
		e.printStackTrace();
	}
	
	return success;
}

}
