/*
 * Parses a byte array of length-prefixed boxes into atoms: each box is a 4-byte length, a 4-byte
 * id and a payload, and boxes whose id containsChildren accepts are parsed recursively into child
 * atoms. A shared offset field tracks the read position across the recursion, so one instance must
 * not parse two buffers at the same time.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;

public class AtomBytesToTree
{
	private int offset = 0;
	
	public IAtom bytesToAtoms(byte[] byteData)
	{
		// All top-level atoms become children of this holder, which is returned even if nothing
		// parses.
		IAtom parent = new EmptyAtomHolder();
		int atomsLen = byteData.length;
		
		offset = 0;
		readAtoms(parent, byteData, atomsLen);
		
		return parent;
	}
	
	private final void readAtoms(IAtom parent, byte[] data, int stopOffset)
	{
		while (offset < stopOffset)
		{
			int boxStartOffset = offset;
			int boxLen = BufferUtils.byteArrayToInt(data, offset, 4);
			offset += 4;
			
			String id = BufferUtils.byteArrayToString(data, offset, 4);
			offset += 4;

			// A length below the 8 header bytes, or one running past the end of the buffer, stops
			// parsing at this level; atoms already read are kept.
			if (boxLen < 8 || boxLen > data.length - boxStartOffset)
			{
				break;
			}

			IAtom atom = new Atom(id);
			if (parent != null)
			{
				parent.addAtom(atom);
			}
			
			if (containsChildren(id))
			{
				// Children are read up to the end of this box, e.g. a 40-byte box at offset 100 is
				// read from 108 up to 140.
				readAtoms(atom, data, boxStartOffset + boxLen);
			}
			else
			{
				int payloadLen = boxLen - 8; // minus size and type fields
	
				if (payloadLen > 0)
				{
					byte[] payloadData = new byte[payloadLen];
					System.arraycopy(data, offset, payloadData, 0, payloadLen);
					atom.setData(payloadData);					
				}
			}
			
			// The offset jumps to the end of the box whatever the children consumed, which keeps
			// the next box aligned.
			offset = boxStartOffset + boxLen;
		}		
	}
	
	public boolean containsChildren(String id)
	{
		if(FileChunk.split(194,"/,+#").equals(id))
			return true;
		if (FileChunk.split(6,"ruio").equals(id))
			return true;
		return false;
	}
	
	public IAtom bytesToAtom(byte[] byteData)
	{
		offset = 0;
		return readAtom(byteData, byteData.length);
	}		
	
	/**
	 * Keeps only the last valid top-level box, and returns null when the first box is invalid or
	 * the buffer is empty.
	 */
	private final IAtom readAtom(byte[] data, int stopOffset)
	{
		IAtom result = null;
		
		while (offset < stopOffset)
		{
			int boxStartOffset = offset;
			int boxLen = BufferUtils.byteArrayToInt(data, offset, 4);
			offset += 4;
			
			String id = BufferUtils.byteArrayToString(data, offset, 4);
			offset += 4;

			if (boxLen < 8 || boxLen > data.length - boxStartOffset)
			{
				break;
			}

			result = new Atom(id);
			
			if (containsChildren(id))
			{
				readAtoms(result, data, boxStartOffset + boxLen);
			}
			else
			{
				int payloadLen = boxLen - 8; // minus size and type fields
	
				if (payloadLen > 0)
				{
					byte[] payloadData = new byte[payloadLen];
					System.arraycopy(data, offset, payloadData, 0, payloadLen);
					result.setData(payloadData);					
				}
			}
			
			offset = boxStartOffset + boxLen;
		}		
		
		return result;
	}
}
