/*
 * Declares a media file reader that a stream sets up with init and open, positions with seek or
 * rewind, and then drives through the write calls, which push packets for a playlist cursor into
 * an output stream or a packet list. The read position can be saved with getStreamPosition and
 * restored with setStreamPosition. Properties and the reader definition are supplied through
 * setters.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.OutputStream;
import java.util.List;

public interface IMediaReader
{
	public void setProperties(WMSProperties properties);
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem);
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaType, String mediaBasePath, String mediaName);
	public void open(String mediaName, String options);
	public boolean isOpen();
	public void close();
	public long getDuration();
	public long getLength();
	public String getPath();
	public String getMediaExtension();
	public List getMetadata();
	public IMediaReaderStreamPosition getStreamPosition();
	public void setStreamPosition(IMediaReaderStreamPosition position);
	public void rewind();
	/**
	 * seek answers with a PlaylistSeekResult holding the timecode asked for, the timecode found
	 * and the stream positions to read from.
	 */
	public PlaylistSeekResult seek(long timecode, int seekMode);
	public void startPlayback();
	/**
	 * All write calls return an int and share the cursor, write control, results and totalsOut
	 * arguments; FastPlaySettings carries trick-play speed and direction.
	 */
	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream outputStream, AMFObj audioParentAMFObj, AMFObj videoParentAMFObj, AMFObj dataParentAMFObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] totalsOut, FastPlaySettings fastPlaySettings, boolean zeroTimecode);
	public int sendZeroLengthPacket(int cursorType, int timecode, boolean sendAbsoluteTimecode, IMediaStream stream, OutputStream outputStream, AMFObj parentAMFObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] totalsOut, boolean zeroTimecode);
	public int writePackets(List<AMFPacket> packets, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] totalsOut, FastPlaySettings fastPlaySettings);
	/**
	 * One writePackets overload adds to a List of AMFPackets, the other writes to an OutputStream
	 * under audio, video and data parent AMF objects.
	 */
	public int writePackets(IMediaStream stream, OutputStream outputStream, AMFObj audioParentAMFObj, AMFObj videoParentAMFObj, AMFObj dataParentAMFObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] totalsOut, FastPlaySettings fastPlaySettings, boolean zeroTimecode);
}
