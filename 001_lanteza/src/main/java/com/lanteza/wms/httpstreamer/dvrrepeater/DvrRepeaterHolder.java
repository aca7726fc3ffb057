/*
 * Carries one DVR repeater message and converts it to and from a framed byte form. The message
 * holds a type code, sequence, timecode, versioned stream name and a payload that depends on the
 * type: a whole manifest, a batch of manifest entries, entry ranges to remove, store state or a
 * text message. serialize writes the common fields and then the payload into a body, and passes
 * the body through the repeater key when one is given. It then prefixes a 6-byte header: the body
 * length, a constant 1 byte and an encryption flag byte. deserialize reverses these steps,
 * sniffForEncryption reads only the flag byte, and addEntriesToRepeaterHolders splits long entry
 * lists into several messages first.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryFactory;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrStreamStoreState;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DvrRepeaterHolder
{
	private static final Class<DvrRepeaterHolder> logClass = DvrRepeaterHolder.class;
	
	/**
	 * Type codes written as the first body byte; deserialize reads a payload only for codes 4 to 7
	 * and 100, so the other codes carry just the common fields.
	 */
	public static final int REPEATER_START = 1;
	public static final int REPEATER_END = 2;
	public static final int REPEATER_RESET = 3;
	public static final int REPEATER_INITIAL_MANIFEST = 4;
	public static final int REPEATER_ADD_MANIFEST_ENTRIES = 5;
	public static final int REPEATER_REMOVE_MANIFEST_ENTRIES = 6;
	public static final int REPEATER_STATE_INFO = 7;
	public static final int REPEATER_MSG = 100;
	
	public static final String PING_MSG = "";
	
	/**
	 * Set only by deserialize in this class, so a locally built holder serializes a timecode of 0.
	 */
	private long timecode = 0;
	private long sequence = 0;
	private int repeaterType = 0;
	private String repeaterMessage = null;
	private IDvrManifest manifest = null;
	private String versionedStreamName = "";
	/**
	 * serialize uses only the payload field that matches repeaterType; each constructor fills one
	 * of them and leaves the others null.
	 */
	private List<DvrManifestEntry> manifestEntries;
	private DvrManifestEntryRangeGroup entryRanges;
	private DvrStreamStoreState state;
	
	public DvrRepeaterHolder()
	{
	}

	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, IDvrManifest manifest)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.manifest = manifest;
	}

	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, List<DvrManifestEntry> manifestEntries)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.manifestEntries = manifestEntries;
	}

	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, DvrManifestEntryRangeGroup entryRanges)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.entryRanges = entryRanges;
	}
	
	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, DvrStreamStoreState state)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.state = state;
	}
	
	public DvrManifestEntryRangeGroup getEntryRanges()
	{
		return entryRanges;
	}
	
	public List<DvrManifestEntry> getManifestEntries()
	{
		return manifestEntries;
	}
	
	public static boolean sniffForEncryption(byte[] message, int offset, int len)
	{
		boolean res = false;
		try
		{
			if (len >= 6)
			{
				// Byte 5 is the flag byte that serialize writes after the 4-byte length and the
				// constant byte, and only its bit 0 counts; a frame shorter than 6 bytes reports
				// false.
				res = (message[offset + 5] & 0x1) == 1;
			}
		}
		catch(Exception e)
		{
			// An offset that runs past the array lands here and yields false instead of throwing.
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.split(-64-(-29), "")+e.toString());
			e.printStackTrace();
			res = false;
		}
		
		return res;
	}

	public static DvrRepeaterHolder deserialize(byte buffers[], int offset, int len, String repeaterKey)
	{
		DvrRepeaterHolder retval = new DvrRepeaterHolder();
		int buffersOffset = 0;
		try
		{
			if (len >= 6)
			{
				// The first four bytes hold the body length written by serialize's writeInt.
				int size = BufferUtils.byteArrayToInt(buffers, offset + buffersOffset, 4);		
				buffersOffset += 4;
				
				// The declared body must fit in what remains after the length field; otherwise the
				// error is logged and an empty default holder is returned.
				if (size > len - buffersOffset)
				{
					WMSLoggerFactory.getLogger(logClass).error(Base64.insert("",23*3)+size+""+len);
				}
				else
				{
					int type = BufferUtils.byteArrayToInt(buffers, offset + buffersOffset, 1);		
					buffersOffset += 1;
					
					int flag = (int)buffers[offset + buffersOffset];		
					buffersOffset += 1;
					
					boolean isEncrypted = (flag & 0x1) == 1;
					
					byte[] b = new byte[size];
					System.arraycopy(buffers, offset + buffersOffset, b, 0, size);

					// The body is decoded whenever a key is passed, whatever the flag byte says,
					// so sender and receiver must agree on the key.
					b = decodeSerialized(b, repeaterKey);
					
					ByteArrayInputStream bis = new ByteArrayInputStream(b);
					DataInputStream dataInputStream = new DataInputStream(bis);
	
					// The fields are read in exactly the order serialize writes them, so a change
					// to either method must be made to both.
					retval.repeaterType = dataInputStream.readByte();
					retval.timecode = dataInputStream.readLong();
					retval.sequence = dataInputStream.readLong();
					retval.versionedStreamName = dataInputStream.readUTF();
					
					switch(retval.repeaterType) {
					case REPEATER_INITIAL_MANIFEST:
						{
							// A length of 0 leaves manifest null, which matches serialize writing
							// 0 for a null manifest.
							int dataLen = dataInputStream.readInt();
							if (dataLen > 0)
							{
								byte[] bData = readBlock(dataInputStream, dataLen);
								retval.manifest = new DvrInternalManifest();
								retval.manifest.deserialize(bData);
							}
						}
						break;
	
					case REPEATER_ADD_MANIFEST_ENTRIES:
						{
							int entryCount = dataInputStream.readInt();
							if (entryCount > 0)
							{
								List<DvrManifestEntry> manifestEntries = new ArrayList<DvrManifestEntry>();
								for(int i=0; i<entryCount; i++)
								{
									int dataLen = dataInputStream.readInt();
		
									// Entries with a zero length are skipped, so the list can hold
									// fewer items than entryCount.
									if (dataLen > 0)
									{
										byte[] bData = readBlock(dataInputStream, dataLen);
										DvrManifestEntry manifestEntry = DvrManifestEntryFactory.deserialize(bData);
										manifestEntries.add(manifestEntry);
									}
								}
		
								retval.manifestEntries = manifestEntries;
							}
						}
						break;

					case REPEATER_REMOVE_MANIFEST_ENTRIES:
						{
							int dataLen = dataInputStream.readInt();
							if (dataLen > 0)
							{
								byte[] bData = readBlock(dataInputStream, dataLen);
								retval.entryRanges = new DvrManifestEntryRangeGroup();
								retval.entryRanges.deserialize(bData);
							}
						}
						break;
					case REPEATER_STATE_INFO:
						{
							int dataLen = dataInputStream.readInt();
							
							if (dataLen > 0)
							{
								byte[] bData = readBlock(dataInputStream, dataLen);
								retval.state = DvrStreamStoreState.deserialize(bData);
							}							
						}
						break;
					
					case REPEATER_MSG:
						retval.repeaterMessage = dataInputStream.readUTF();
					}
				}
			}
		}
		catch(Exception e)
		{
			// Any failure, such as an EOFException from readBlock or a truncated body, returns
			// null rather than a partly filled holder.
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.split(5*9, "")+e.toString());
			retval = null;
		}

		return retval;
	}
	
	private static byte[] readBlock(DataInputStream dataInputStream, int dataLen) throws IOException
	{
		// The length is checked before the allocation, so a corrupt length fails with
		// EOFException. For a ByteArrayInputStream, available() is the exact count of remaining
		// bytes, so the read that follows fills the whole array.
		if (dataLen > dataInputStream.available())
			throw new EOFException();
		byte[] bData = new byte[dataLen];
		dataInputStream.read(bData);
		return bData;
	}
	
	public static DvrRepeaterHolder deserialize(byte buffers[], int offset, int len)
	{
		// With a null key the body is read as it stands.
		return deserialize(buffers, offset, len, null);
	}

	public static DvrRepeaterHolder createRepeaterMessage(String message)
	{
		// Only type and message are set; sequence and timecode stay 0.
		DvrRepeaterHolder repeaterHolder = new DvrRepeaterHolder();
		repeaterHolder.setRepeaterType(DvrRepeaterHolder.REPEATER_MSG);	
		repeaterHolder.setRepeaterMessage(message);
		return repeaterHolder;
	}

	private final static int MAX_MANIFEST_ENTRIES = 100;
	/**
	 * Splits entries into messages of at most MAX_MANIFEST_ENTRIES and appends them to messages.
	 * For example, 250 entries give sublists [0,100), [100,200) and [200,250), so three messages.
	 * A null or empty list adds nothing.
	 */
	public static void addEntriesToRepeaterHolders(String versionedStreamName, long sequence, List<DvrRepeaterHolder> messages,
			List<DvrManifestEntry> manifestEntries)
	{
		if (manifestEntries != null && !manifestEntries.isEmpty())
		{		
			int nEntries = manifestEntries.size();
			for(int i = 0; i < nEntries; i += MAX_MANIFEST_ENTRIES)
			{
				int li = Math.min(i + MAX_MANIFEST_ENTRIES, nEntries);
				// subList returns a view backed by the caller's list, so that list must not be
				// changed structurally before the messages are serialized.
				DvrRepeaterHolder message = new DvrRepeaterHolder(REPEATER_ADD_MANIFEST_ENTRIES, sequence, versionedStreamName, manifestEntries.subList(i, li));
				messages.add(message);		
			}
		}
	}
	
	public DvrRepeaterHolderSerialized serialize(String repeaterKey)
	{
		DvrRepeaterHolderSerialized holderSerialized = new DvrRepeaterHolderSerialized();
		holderSerialized.timecode = timecode;
		holderSerialized.type = repeaterType;
		try
		{
			// The flag is 1 exactly when a non-empty key will transform the body.
			byte isEncrypted = (byte)(StringUtils.isEmpty(repeaterKey) ? 0 : 1);

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dataOutputStream = new DataOutputStream(bos);
	
			dataOutputStream.writeByte(repeaterType);
			dataOutputStream.writeLong(timecode);
			dataOutputStream.writeLong(sequence);
			
			dataOutputStream.writeUTF(versionedStreamName);
					
			switch(repeaterType) {
			case REPEATER_INITIAL_MANIFEST:
				// Every case below sets the outer type to 9; REPEATER_RESET and unknown codes keep
				// repeaterType as the outer type.
				holderSerialized.type = 9;
				if (manifest == null)
				{
					dataOutputStream.writeInt(0);
				}
				else
				{
					byte[] b = manifest.serialize(true);
					dataOutputStream.writeInt(b.length);
					dataOutputStream.write(b);
				}
				break;
			case REPEATER_ADD_MANIFEST_ENTRIES:
				holderSerialized.type = 9;
				if (manifestEntries == null || manifestEntries.isEmpty())
				{
					dataOutputStream.writeInt(0);
				}
				else
				{
					dataOutputStream.writeInt(manifestEntries.size());
					for (DvrManifestEntry entry : manifestEntries)
					{
						byte[] b = entry.serialize();
						dataOutputStream.writeInt(b.length);
						dataOutputStream.write(b);								
					}
				}
				break;
			case REPEATER_REMOVE_MANIFEST_ENTRIES:
				holderSerialized.type = 9;
				if (entryRanges == null)
				{
					dataOutputStream.writeInt(0);
				}
				else
				{
					byte[] b = entryRanges.serialize();
					dataOutputStream.writeInt(b.length);
					dataOutputStream.write(b);
				}
				break;
			case REPEATER_STATE_INFO:
				holderSerialized.type = 9;
				// A null state writes no length field at all, unlike the other payload cases,
				// which write 0.
				if (state != null)
				{
					byte[] b = state.serialize();
					dataOutputStream.writeInt(b.length);
					dataOutputStream.write(b);
				}
				break;
			case REPEATER_START:
				holderSerialized.type = 9;
				break;
			case REPEATER_END:
				holderSerialized.type = 9;
				break;
			case REPEATER_MSG:
				holderSerialized.type = 9;
				dataOutputStream.writeUTF(repeaterMessage);
				break;
			}
			
			// Only the body goes through the key; the 6-byte header stays readable, so
			// sniffForEncryption and deserialize can parse it.
			byte[] b = encodeSerialized(bos, repeaterKey);
			
			bos = new ByteArrayOutputStream();
			
			DataOutputStream dataOutputStream1 = new DataOutputStream(bos);
			dataOutputStream1.writeInt(b.length);
			// deserialize reads this constant byte into its type variable at offset 4.
			dataOutputStream1.writeByte(1);
			dataOutputStream1.writeByte(isEncrypted);
			dataOutputStream1.write(b);
			b = bos.toByteArray();			
			
			int len = b.length;
	
			// header holds the whole frame, that is header and body, so hoffset is 0 and hlen is
			// the frame length.
			holderSerialized.header = b;
			holderSerialized.hoffset = 0;
			holderSerialized.hlen = len;
		}
		catch(Exception e)
		{
			// On an exception the header fields are left unassigned and only timecode and type are
			// set on the returned object.
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.split(435/99, "")+e.toString());
			e.printStackTrace();
		}
		
		return holderSerialized;
	}
	
	private static byte[] encodeSerialized(ByteArrayOutputStream bos, String repeaterKey)
	{
		byte[] b = null;
		if (!StringUtils.isEmpty(repeaterKey))
		{
			// decodeSerialized applies the paired CupertinoEncInfo call, so the two calls must
			// stay inverses of each other.
			b = CupertinoEncInfo.repeaterKeyToEncryptionKey((bos.toByteArray()), repeaterKey); 
		}
		else
		{
			b = bos.toByteArray();
		}
		return b;
	}
	
	private static byte[] decodeSerialized(byte[] b, String repeaterKey)
	{
		if (!StringUtils.isEmpty(repeaterKey))
		{
			b = CupertinoEncInfo.encryptionKeyToRepeaterKey(b, repeaterKey); 
		}
		return b;
	}
		
	public long getSequence()
	{
		return sequence;
	}
	
	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}
	
	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}
	
	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}
	
	public void setRepeaterMessage(String repeaterMessage)
	{
		this.repeaterMessage = repeaterMessage;
	}
	
	public String getVersionedStreamName()
	{
		return versionedStreamName;
	}

	public IDvrManifest getManifest()
	{
		return manifest;
	}
	
	public DvrStreamStoreState getState()
	{
		return state;
	}
	
	public static String repeaterTypeToString(int i)
	{
		// This string is returned for codes that no case matches.
		String res = Base64.insert("",-42-47);
		switch(i)
		{
			case REPEATER_START:
				res = FileChunk.split(63*3, "");
				break;

			case REPEATER_END:
				res = Base64.insert("",19*57);
				break;
		
			case REPEATER_RESET:
				res = Base64.insert("",536/153);
				break;
		
			case REPEATER_INITIAL_MANIFEST:
				res = FileChunk.split(44-30, "");
				break;
		
			case REPEATER_ADD_MANIFEST_ENTRIES:
				res = Base64.insert("",875/132);
				break;
		
			case REPEATER_REMOVE_MANIFEST_ENTRIES:
				res = FileChunk.split(47*53, "");
				break;

			case REPEATER_STATE_INFO:
				res = Base64.insert("",587/127);
				break;
		
			case REPEATER_MSG:
				res = Base64.insert("",117+60);
				break;
		}
		return res;
	}
	
	@Override
	public String toString()
	{
		// The entry count is 0 when manifestEntries is null.
		return String.format(Base64.insert("",41+2),
				sequence,
				timecode,
				repeaterTypeToString(repeaterType),
				repeaterMessage,
				versionedStreamName,
				manifestEntries == null ? 0 : manifestEntries.size());
	}

}
