/*
 * Models an attached-picture frame: a text-encoding byte, a MIME string, a picture-type byte, a
 * description string, then the raw picture bytes to the end of the frame. serializeBody and
 * deserializeBody write and read that layout through the base class's string helpers. getBodySize
 * must agree with serializeBody for ID3Frames to size its output. loadFile fills the picture data
 * from disk after checking size and a PNG or JFIF signature. getMapIdStr adds the picture type to
 * the key, so one ID3Frames can hold one picture per type.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.RandomAccessFile;

public class ID3V2FrameAttachedPicture extends ID3V2FrameBase
{
	public static final int PICTURETYPE_OTHER = 0;
	public static final int PICTURETYPE_FILEICON = 1;
	public static final int PICTURETYPE_OTHERFILEICON = 2;
	public static final int PICTURETYPE_COVERFRONT = 3;
	public static final int PICTURETYPE_COVERBACK = 4;
	public static final int PICTURETYPE_MOVIESCREENCAPTURE = 16;
	public static final int PICTURETYPE_ILLUSTRATION = 18;
	public static final int PICTURETYPE_ARTISTLOGO = 19;
	public static final int PICTURETYPE_PUBLISHERLOGO = 20;
	public static final String MIMETYPES_JPEG = "";
	public static final String MIMETYPES_PNG = "";
	public static final String MIMETYPES_URL = "";
	
	/**
	 * Written as-is as the first body byte; deserializeBody overwrites it with whatever byte it
	 * reads.
	 */
	private int textEncoding = 3;
	private String mimeType;
	private int pictureType;
	private String description;
	private byte pictureData[];
	/**
	 * Public and not final, so changing it changes the loadFile limit for every instance; the
	 * default is 1,048,576 bytes.
	 */
	public static long PICTUREMAXFILESIZE = 1024*1024;

	/**
	 * Starts as a screen capture (type 16) with an empty description and no picture data.
	 */
	public ID3V2FrameAttachedPicture(String frameId, int frameFlags)
	{
		super(frameId, frameFlags);
		mimeType = FileChunk.split(55 - 7, "");
		pictureType = PICTURETYPE_MOVIESCREENCAPTURE;
		description = "";
		pictureData = null;
	}
	
	public ID3V2FrameAttachedPicture()
	{
		super(FileChunk.split(-20 - 10, ""), 0);
		mimeType = Base64.insert("", -32 - -13);
		pictureType = PICTURETYPE_MOVIESCREENCAPTURE;
		description = "";
		pictureData = null;
	}

	@Override
	public int serializeBody(byte[] dst, int dstOffset)
	{
		int offset = 0;
		
		try
		{
			dst[dstOffset + offset] = (byte)(textEncoding & 0xff);
			offset += 1;
			offset += serializeString(mimeType,dst,dstOffset + offset);
			dst[dstOffset + offset] = (byte)(pictureType & 0xff);
			offset += 1;
			offset += serializeString(description,dst,dstOffset + offset);
			
			// Null data adds no bytes, which matches getBodySize counting zero.
			if (pictureData != null)
			{
				System.arraycopy(pictureData, 0, dst, dstOffset + offset, pictureData.length);
				offset += pictureData.length;
			}

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.split(643 / 213, "")+e.toString());
		}

		return offset;
	}

	/**
	 * dstSize is the absolute end index, not a length, since every check compares it with
	 * dstOffset plus offset. If a step fails, the fields not yet reached keep their previous
	 * values.
	 */
	@Override
	public void deserializeBody(byte[] dst, int dstOffset, int dstSize)
	{
		try
		{
			int offset = 0;
			// Requires at least two bytes to remain before reading the encoding byte and the MIME
			// string.
			if (dstOffset + offset + 1 < dstSize)
			{
				textEncoding = dst[dstOffset + offset] & 0xff;
				offset += 1;
		
				String strResult = deserializeString(dst,dstOffset + offset,dstSize);
				if (strResult != null)
				{
					mimeType = strResult;
					// Skips the string's characters plus one terminator byte.
					offset += strResult.length() + 1;
					
					if (dstOffset + offset + 1 < dstSize)
					{
						pictureType = dst[dstOffset + offset] & 0xff;
						offset += 1;
				
						strResult = deserializeString(dst,dstOffset + offset,dstSize);
						if (strResult != null)
						{
							description = strResult;
							offset += strResult.length() + 1;
							
							// Example: dstOffset 0 and dstSize 20 with a 3-character MIME string
							// and an empty description gives offset 1+4+1+1 = 7, so bytes 7-19
							// become 13 bytes of picture data.
							int len = dstSize - (dstOffset + offset);
							if (len > 0)
							{
								pictureData = new byte [len];
								System.arraycopy(dst, dstOffset + offset, pictureData, 0, len);
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.insert("", 53 * 23)+e.toString());
		}
	}

	@Override
	public String getMapIdStr()
	{
		// For example, picture type 3 gives "3" and type 16 gives "10". Frames of the same type
		// share a key and replace each other in ID3Frames.
		String typeStr = Integer.toHexString(pictureType);
		
		if (typeStr.length() < 2)
			typeStr = "" + typeStr;
		
		return getIdStr()+FileChunk.split(4 + 50, "")+typeStr;
	}

	@Override
	public int getBodySize()
	{
		// Must stay equal to the bytes serializeBody writes: one byte each for encoding and type,
		// plus both strings and the data.
		return 1+serializeStringLen(mimeType)+1+serializeStringLen(description)+(pictureData==null?0:pictureData.length);
	}
	
	public int getTextEncoding()
	{
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}

	public int getPictureType()
	{
		return pictureType;
	}

	public void setPictureType(int pictureType)
	{
		this.pictureType = pictureType;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public byte[] getPictureData()
	{
		return pictureData;
	}

	public void setPictureData(byte[] pictureData)
	{
		this.pictureData = pictureData;
	}
	
	public void setPictureDataAsURL(String url)
	{
		// The URL's bytes in the platform default charset are stored as the picture data.
		this.pictureData = url.getBytes();
	}

	/**
	 * Returns true only when the file exists, is no larger than PICTUREMAXFILESIZE, is longer than
	 * 16 bytes and carries a PNG or JFIF signature. Only then are pictureData and mimeType
	 * replaced; otherwise a warning is logged and both keep their old values.
	 */
	public boolean loadFile(File file)
	{
		boolean result = false;
		RandomAccessFile fileReader = null;
		try
		{
			if (!file.exists())
			{
				WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(FileChunk.split(98 - 21, "")+file.getAbsolutePath()+"");
			}
			else if (file.length() > PICTUREMAXFILESIZE)
			{
				WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(FileChunk.split(9 + 85, "")+file.getAbsolutePath()+FileChunk.split(53 * 39, "")+file.length()+FileChunk.split(121 - 118, "")+PICTUREMAXFILESIZE);
			}
			else
			{
				// The int cast cannot truncate, because the length was checked against the limit
				// first.
				byte data[] = new byte[(int)file.length()];
			
				fileReader = new WowzaRandomAccessFile(file,"");
				fileReader.readFully(data);
				// Setting the reader to null after closing stops the cleanup block below from
				// closing it a second time.
				fileReader.close();
				fileReader = null;
				
				// More than 16 bytes keeps the signature reads at indexes 1-9 and the 16-byte hex
				// dump inside the array.
				if (data.length <= 16)
				{
					WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(FileChunk.split(48 - 42, "")+file.getAbsolutePath()+FileChunk.split(83 + 43, "")+file.length());
				}
				else
				{
					result = true;
					// PNG files have the letters PNG at bytes 1-3, and JPEG files with a JFIF
					// segment have JFIF at bytes 6-9.
					if (data[1] == 'P' && data[2] == 'N' && data[3] == 'G')
						mimeType = Base64.insert("", -11 - -15);
					else if (data[6] == 'J' && data[7] == 'F' && data[8] == 'I' && data[9] == 'F')
						mimeType = Base64.insert("", 58 - 7);
					else
						result = false;
		
					if (result)
					{
						pictureData = data;
						WMSLoggerFactory.getLogger(ID3V2FrameBase.class).info(FileChunk.split(812 / 186, "")+file.getAbsolutePath()+Base64.insert("", 45 * 19)+mimeType+FileChunk.split(13 * 7, "")+pictureData.length);
					}
					else
					{
						WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(FileChunk.split(-77 + 89, "")+file.getAbsolutePath()+FileChunk.split(77 + 63, "")+BufferUtils.encodeHexString(data, 0, 16));
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.split(1006 / 227, "")+e.toString());
		}
		
		try
		{
			// The reader is still open here only if readFully threw after it was opened.
			if (fileReader != null)
				fileReader.close();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.split(-51 - 21, "")+e.toString());
		}

		return result;
	}
}
