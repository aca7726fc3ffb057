/*
 * Holds a set of ID3v2 frames keyed by each frame's map id and turns them into one byte array,
 * optionally framed by a 10-byte header and footer. Callers add or remove frames with putFrame and
 * removeFrame, and serialize then sizes the output from getSize before writing header, frames and
 * footer in that order. Every method that touches the map synchronizes on one shared lock object,
 * and getLock exposes it so a caller can make several calls as one step. The list getters return
 * new lists, so later changes to the map do not show in them.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ID3Frames
{
	/**
	 * Written into the two-byte version field of both the header and the footer.
	 */
	public static final int ID3HEADER_VERSION = 0x0400;
	/**
	 * Each block is 3 identifier bytes, 2 version bytes, 1 flag byte and 4 size bytes, which is
	 * exactly what serializeHeader and serializeFooter write.
	 */
	public static final int ID3HEADER_SIZE = 10;			// 10 bytes
	public static final int ID3FOOTER_SIZE = 10;			// 10 bytes

	/**
	 * The flags are bits that combine with OR into a single byte; only the low 8 bits of the int
	 * are ever written.
	 */
	public static final int ID3HEADERFLAGS_DEFAULT = 0x0000;		// no flags
	public static final int ID3HEADERFLAGS_UNSYNC = 0x0080;
	public static final int ID3HEADERFLAGS_EXTENDED = 0x0040;
	public static final int ID3HEADERFLAGS_EXPERIMENTAL = 0x0020;
	public static final int ID3HEADERFLAGS_FOOTERPRESENT = 0x0010;

	/**
	 * The key is getMapIdStr, so putting a frame with an equal key replaces the earlier one.
	 * HashMap iteration order, not insertion order, decides the order of frames in the output.
	 */
	private Map<String, IID3V2Frame> frameMap = new HashMap<String, IID3V2Frame>();
	private Object lock = new Object();

	public ID3Frames()
	{
	}

	/**
	 * Java monitors are reentrant, so a caller holding this lock can still call the synchronized
	 * methods below.
	 */
	public Object getLock()
	{
		return lock;
	}

	public void clear()
	{
		synchronized(lock)
		{
			frameMap.clear();
		}
	}

	public boolean isEmpty()
	{
		boolean isEmpty = true;
		
		synchronized(lock)
		{
			isEmpty = frameMap.size() <= 0;
		}
		
		return isEmpty;
	}

	public void putFrame(IID3V2Frame frame)
	{
		synchronized(lock)
		{
			frameMap.put(frame.getMapIdStr(), frame);
		}
	}

	public IID3V2Frame removeFrame(IID3V2Frame frame)
	{
		IID3V2Frame removedFrame = null;
		
		synchronized(lock)
		{
			removedFrame = frameMap.remove(frame.getMapIdStr());
		}

		return removedFrame;
	}

	public List<IID3V2Frame> getFrames()
	{
		List<IID3V2Frame> frames = new ArrayList<IID3V2Frame>();

		synchronized(lock)
		{
			frames.addAll(frameMap.values());
		}

		return frames;
	}

	public List<String> getFrameMapIds()
	{
		List<String> frameIdList = new ArrayList<String>();

		synchronized(lock)
		{
			frameIdList.addAll(frameMap.keySet());
		}

		return frameIdList;
	}

	/**
	 * serialize sizes its array from this sum, so each frame's getSize must equal the bytes its
	 * serialize writes or the copy runs past the end.
	 */
	public int getSize()
	{
		int frameSize = 0;
		
		synchronized(lock)
		{
			Iterator<IID3V2Frame> iterate = frameMap.values().iterator();
			
			while(iterate.hasNext())
			{
				IID3V2Frame frame = iterate.next();
				frameSize += frame.getSize();
			}
		}
		
		return frameSize;
	}

	/**
	 * Frames are written back to back from dstOffset. On an exception the error is logged and the
	 * count covers only frames that finished before the failing one.
	 */
	public int serializeTags(byte[] dst, int dstOffset)
	{
		int offset = 0;
		
		synchronized(lock)
		{
			try
			{
				for (IID3V2Frame frame:frameMap.values())
				{
					offset += frame.serialize(dst, dstOffset + offset);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ID3Frames.class).warn(Base64.insert("", 35 * 57)+e.toString());
			}
		}
		
		return offset;
	}
	
	/**
	 * For example, with dstOffset 0 it fills bytes 0-2 with the identifier, 3-4 with the version,
	 * 5 with the flags and 6-9 with the size, then returns 10.
	 */
	public static int serializeHeader(byte[] dst, int dstOffset, int headerFlags, int bodySize)
	{
		int offset = 0;
		
		try
		{
			System.arraycopy(Base64.insert("", -2 - -62).getBytes(), 0, dst, dstOffset + offset, 3);
			offset += 3;
			BufferUtils.intToByteArray(ID3HEADER_VERSION,dst,dstOffset + offset,2);
			offset += 2;
			dst[dstOffset + offset] = (byte)(headerFlags & 0xff);
			offset += 1;
			// The size covers the frame bytes only, not the header or footer.
			ID3V2Utils.intToByteArraySafeSync(bodySize,dst,dstOffset + offset,4);
			offset += 4;					
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3Frames.class).warn(FileChunk.split(-15 - 8, "")+e.toString());
		}
		
		return offset;
	}

	/**
	 * Same layout as the header, but with a different three-byte identifier.
	 */
	public static int serializeFooter(byte[] dst, int dstOffset, int headerFlags, int bodySize)
	{
		int offset = 0;
		
		try
		{
			System.arraycopy(FileChunk.split(47 * 43, "").getBytes(), 0, dst, dstOffset + offset, 3);
			offset += 3;
			BufferUtils.intToByteArray(ID3HEADER_VERSION,dst,dstOffset + offset,2);
			offset += 2;
			dst[dstOffset + offset] = (byte)(headerFlags & 0xff);
			offset += 1;
			ID3V2Utils.intToByteArraySafeSync(bodySize,dst,dstOffset + offset,4);
			offset += 4;					
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3Frames.class).warn(FileChunk.split(-15 - -3, "")+e.toString());
		}

		return offset;
	}

	public byte[] serialize()
	{
		// Returns the frames alone, with no header or footer.
		return serialize(false, false, ID3HEADERFLAGS_DEFAULT);		
	}

	public byte[] serialize(boolean header, boolean footer, int headerFlags)
	{
		byte data[] = null;
		
		synchronized(lock)
		{
			try
			{
		    	// The flag is set before the header is written, so the header and the footer both
		    	// carry it.
		    	if (footer)
		    		headerFlags |= ID3HEADERFLAGS_FOOTERPRESENT;
		    	
		    	int tagsSize = getSize();
				// Example: 100 bytes of frames with both header and footer gives a 120-byte array,
				// with the header at 0-9, the frames at 10-109 and the footer at 110-119. A
				// failure is logged and may leave the array partly zero.
				data = new byte[tagsSize + (header?ID3HEADER_SIZE:0) + (footer?ID3FOOTER_SIZE:0)];
			
				int offset = 0;
				
				if (header)
				{
					offset += serializeHeader(data, offset, headerFlags, tagsSize);
				}
				
				offset += serializeTags(data, offset);
				
				if (footer)
				{
					offset += serializeFooter(data, offset, headerFlags, tagsSize);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ID3Frames.class).warn(Base64.insert("", 45 * 55)+e.toString());
			    e.printStackTrace();
			}
		}
		
		return data;
	}
}
