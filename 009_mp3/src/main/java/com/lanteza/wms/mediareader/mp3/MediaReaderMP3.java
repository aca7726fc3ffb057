/*
 * Reads an MP3 file for a media stream: it opens the file through a read-ahead reader, parses the
 * first frame header to derive sample rate, channel count, frame count and duration, collects ID3
 * tags into serialized AMF metadata, and then hands out frames one at a time. init builds the
 * readers, and open opens them and runs readMetadata; seek and both writePackets variants rely on
 * the values readMetadata leaves, and close resets them. Playback time comes from currentSample,
 * which each written frame advances by samplesPerFrame and which sample2TC turns into
 * milliseconds. open, close, rewind and the per-frame work in writePackets synchronize on lock,
 * which init points at the stream when one is given.
 */
package com.lanteza.wms.mediareader.mp3;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.io.ScheduledRandomAccessReaderWrapper;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.buffered.Bitstream;
import javazoom.jl.decoder.buffered.Header;

import org.farng.mp3.AbstractMP3FragmentBody;
import org.farng.mp3.MP3File;
import org.farng.mp3.id3.AbstractID3v1;
import org.farng.mp3.id3.AbstractID3v2Frame;

public class MediaReaderMP3
    implements IMediaReader
{
    /**
     * Number of bytes seek reads at the estimated byte position when scanning for the next frame
     * boundary; near the end of the file the read is shortened to what remains.
     */
    public static final int SYNCBLOCKSIZE = 10240;

    /**
     * Underlying reader created by the factory in init; getLength, getPath, isOpen and
     * getStreamPosition read it directly, while frame data goes through fileReader.
     */
    protected IRandomAccessReader fileStream = null;
    /**
     * Read-ahead wrapper around fileStream that the Bitstream pulls frames from; setStreamPosition
     * seeks it and the frame-size averaging reads its file pointer.
     */
    protected ScheduledRandomAccessReaderWrapper fileReader = null;
    /**
     * Frame parser over fileReader; null until open and again after close, which writePackets and
     * rewind check before use.
     */
    protected Bitstream bitstream = null;
    protected Header h = null;
    /**
     * Set after the first logged error so later failures in open and readMetadata are not logged
     * again; open clears it for each new file.
     */
    protected boolean errorReported = false;
    protected IMediaStream stream = null;
    /**
     * Monitor for open, close, rewind and the per-frame work in writePackets; init replaces it
     * with the stream object when a stream is given, so code that synchronizes on that stream is
     * serialized with this reader.
     */
    protected Object lock = new Object();

    protected String mediaReaderType = Base64.insert("", 45-(-27));
    protected String mediaReaderExt = Base64.insert("", 8-35);
    /**
     * Reused buffer that receives the 4 sync bytes of the current frame from Header.getSyncHeader
     * before they are written out or copied into a packet.
     */
    protected byte[] syncHeader;
    /**
     * Single leading byte written before each frame's sync bytes; readMetadata rebuilds it from
     * the channel count and sample rate.
     */
    protected byte[] packetHeader;
    /**
     * Scratch for chunk headers: byte 0 holds the id, 1 to 3 the 24-bit timecode, 4 to 6 the
     * length, 7 the type and 8 to 11 the src in little-endian order; it is also reused for 4-byte
     * extended timecodes and continuation headers.
     */
    protected byte[] workBuffer;
    protected MediaReaderItem mediaReaderItem = null;
	protected MediaReaderMP3NodeData nodeData = null;

    protected int frequency = 0;
    protected int bitrate = 0;
    protected int samplesPerFrame = 0;
    /**
     * File length minus headerOffset and tailOffset, the byte span that the frame-count, duration
     * and seek arithmetic work on.
     */
    protected long streamSize = 0;
    /**
     * Byte position of the first frame as reported by the bitstream after the first readFrame.
     */
    protected long headerOffset = 0;
    protected long tailOffset = 0;
    protected long maxFrames = 0;
    /**
     * -1 means not yet computed, which makes getDuration work it out on a temporary reader;
     * readMetadata sets it in milliseconds and close resets it to -1.
     */
    protected long duration = -1;
    protected long length = 0;
    /**
     * Set from the frame mode; keeps its previous value when the mode matches none of the four
     * cases.
     */
    protected int channels = 0;
    protected int layers = 3;

    /**
     * Serialized AMF lists built by decodeID3V2Tags and returned by getMetadata.
     */
    protected List metaData = null;

    /**
     * When true both writePackets variants report end of stream at once, so the file is opened
     * only for its tags and duration.
     */
    protected boolean justID3Tags = false;

    protected boolean readID3Tags = true;
    protected boolean readAttachedPictures = true;
    protected String basePath = new String("");
    protected String mediaName = new String("");
    protected String mediaExtension = FileChunk.split(33*59, "");

    /**
     * Samples already delivered; writePackets derives each frame's timecode from it and
     * setStreamPosition restores it from a saved position.
     */
    protected long currentSample = 0;
    /**
     * One-shot flag so a frame with non-positive size is logged only once per reader.
     */
    protected boolean bitrateErrorSent = false;

    protected int readAheadSize = 16384;
    /**
     * Half the read-ahead size unless setProperties overrides it.
     */
    protected int readAheadTrigger = readAheadSize/2;
    /**
     * Reader implementation name passed to the factory each time a reader is created, including
     * the temporary readers in seek, getDuration and decodeID3V2Tags.
     */
    protected String randomAccessReaderClass = FileChunk.split(13 - (-49), "");
    
    protected IApplicationInstance appInstance = null;
    
    protected boolean calculateMoreAccurateFrameSize = false;
    /**
     * Number of frame-size measurements before the averaging loop stops; because the count is
     * checked after incrementing, a window of 100 exits at the 101st measurement.
     */
    protected int calculateMoreAccurateFrameWindow = 100;

	protected boolean isVBR = false;
	protected long saveLastAudioPos = 0;
	protected int saveLastAudioSize = 0;
	
	protected Header currentHeader = null;
	/**
	 * Pictures from ID3v2 frames keyed by picture type; a later picture of the same type replaces
	 * the earlier one, and close leaves the map as it is.
	 */
	protected Map<Integer,ID3V2FrameAttachedPicture> attachedPictures = new HashMap<Integer, ID3V2FrameAttachedPicture>();
	
    /**
     * Allocates the fixed-size buffers and sets a default leading byte, 32 + 8 + 6 + 1 = 47, which
     * readMetadata recomputes once the real channel count and sample rate are known.
     */
    public MediaReaderMP3()
    {
        syncHeader = new byte[4];
        packetHeader = new byte[1];
        workBuffer = new byte[12];

        packetHeader[0] = (byte) ((1 << 5) + (1 << 3) + (3 << 1) + 1);
    }

    /**
     * Reads the reader's options, each falling back to the current field value. The trigger
     * default is recomputed as half of the possibly overridden read-ahead size before its own
     * property is read, so a size of 32768 with no trigger property gives 16384. Values set after
     * init do not reach the wrapper already built there.
     */
    public void setProperties(WMSProperties properties)
    {
        justID3Tags = properties.getPropertyBoolean(FileChunk.split(101+52, ""), false);
        readID3Tags = properties.getPropertyBoolean(Base64.insert("", 260/40), readID3Tags);
        readAttachedPictures = properties.getPropertyBoolean(Base64.insert("", 372/62), readAttachedPictures);

        readAheadSize = properties.getPropertyInt(FileChunk.split(49*19, ""), readAheadSize);
        readAheadTrigger = readAheadSize/2;
        readAheadTrigger = properties.getPropertyInt(Base64.insert("", 816/151), readAheadTrigger);
        
        randomAccessReaderClass = properties.getPropertyStr(FileChunk.split((-40) - (-61), ""), randomAccessReaderClass);
        
        calculateMoreAccurateFrameSize = properties.getPropertyBoolean(FileChunk.split(-98+112, ""), calculateMoreAccurateFrameSize);
        calculateMoreAccurateFrameWindow = properties.getPropertyInt(Base64.insert("", 21+21), calculateMoreAccurateFrameWindow);
        
        // The resulting settings are logged only at debug level.
        if (WMSLoggerFactory.getLogger(MediaReaderMP3.class).isDebugEnabled())
        {
            WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.split(111+64, "") + readAheadSize);
            WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.insert("", 374/85) + readAheadTrigger);
            WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.insert("", 13+124) + justID3Tags);
            WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.split(-21-9, "") + readID3Tags);
            WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.insert("", (-41)-(-12)) + readAttachedPictures);
            WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.insert("", 23-(-64)) + randomAccessReaderClass);
        }
    }

    /**
     * Must be called before init, which reads the file extension from this item.
     */
    public void setMediaReaderItem(MediaReaderItem mediaReaderItem)
    {
        this.mediaReaderItem = mediaReaderItem;
    }
    
    /**
     * Stores the context and builds, but does not open, the reader pair; the type string is
     * lowercased and copied to mediaReaderExt, and the extension comes from mediaReaderItem.
     */
    public void init(IApplicationInstance appInstance, IMediaStream stream, String nodeName, String basePath, String mediaName)
    {
        this.appInstance = appInstance;
    	this.stream = stream;
    	// With no stream the private lock object stays in use.
    	this.lock = this.stream!=null?this.stream:this.lock;
    	
        mediaReaderType = mediaReaderType.toLowerCase();
        mediaReaderExt = mediaReaderType;

        this.basePath = basePath;
        this.mediaName = mediaName;
        mediaExtension = mediaReaderItem.getFileExtension();

        // The factory picks the reader implementation by randomAccessReaderClass; the wrapper is
        // configured with readAheadSize and readAheadTrigger as they stand at this moment.
        fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, this.basePath, this.mediaName, mediaExtension, this.stream);
        fileReader = new ScheduledRandomAccessReaderWrapper(this.stream, fileStream, readAheadSize, readAheadTrigger);
        
        // notify init
        this.appInstance.notifyMediaReaderInit(this, stream);
    }

    /**
     * Opens the file, reopening if already open, then parses the first frame and tags through
     * readMetadata; fileName and options are not read, the path comes from init. Any exception,
     * including the one readMetadata throws for a duration at or below zero, is caught and logged
     * once, which skips the metadata notification and leaves the reader open with that duration,
     * so writePackets then reports end of stream.
     */
    public void open(String fileName, String options)
    {
        synchronized (lock)
        {
            // Closing first resets the derived fields and the bitstream before the same readers
            // are opened again.
            if (fileStream.isOpen())
            {
                close();
            }

            try
            {
                fileStream.open();
                // The wrapper is opened after the reader it reads from, and the Bitstream is built
                // over the wrapper so frame reads go through read-ahead.
                fileReader.open();

                bitstream = new Bitstream(fileReader);
                // Cleared per file so an error from this file is logged even if an earlier file
                // already logged one.
                errorReported = false;

                appInstance.notifyMediaReaderOpen(this,stream);

                readMetadata();
                
                // notify metadata
                appInstance.notifyMediaReaderExtractMetaData(this,stream);
            }
            catch (Exception e)
            {
                if (!errorReported)
                	WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.split(312/74, "")+e.toString());
                errorReported = true;
            }
        }
    }

    /**
     * Closes bitstream, wrapper and underlying reader under the lock, each reader in its own try
     * so one failure does not stop the other, then zeroes the derived figures and sets duration to
     * -1 so getDuration recomputes. channels, layers, isVBR, metaData and attachedPictures keep
     * their values. The close notification goes out after the lock is released, and an outer catch
     * logs anything else that fails.
     */
    public void close()
    {
    	try
    	{
	        synchronized (lock)
	        {
	            if (bitstream != null)
	                bitstream.close();
	            bitstream = null;
	            
	            try
	            {
	                if (fileReader != null)
	                {
	                    WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 11*15));
	                    fileReader.close();
	                }
	            }
	            catch (Exception e)
	            {
	                WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.split(1102/193, "") + e.toString());
	            }
	            try
	            {
	                if (fileStream != null)
	                {
	                    WMSLoggerFactory.getLogger(null).debug(FileChunk.split(678/126, ""));
	                    fileStream.close();
	                }
	            }
	            catch (Exception e)
	            {
	                WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.split((-1)-48, "") + e.toString());
	            }
	            
	            frequency = 0;
	            samplesPerFrame = 0;
	            streamSize = 0;
	            maxFrames = 0;
	            headerOffset = 0;
	            tailOffset = 0;
	            duration = -1;
	            length = 0;
	            bitrate = 0;
	        }
	        appInstance.notifyMediaReaderClose(this,stream);
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.split(208/51, "") + e.toString());
    		e.printStackTrace();
    	}
    	
    }

    /**
     * False before init; otherwise the open state of the underlying reader rather than of the
     * wrapper.
     */
    public boolean isOpen()
    {
        if (fileStream != null)
            return fileStream.isOpen();
        return false;
    }

    /**
     * Reads the first frame header to fill rate, bitrate, samples per frame, offsets, VBR flag,
     * frame count, duration, channels and layer, then optionally refines the frame count, rewinds,
     * builds packetHeader and throws if no positive duration came out. Each stage has its own
     * catch that logs once through errorReported, so a failed stage leaves the fields of earlier
     * stages in place.
     */
    protected void readMetadata()  throws Exception
    {

        try
        {
            length = fileStream.length();

            Header frameHeader = bitstream.readFrame();

            if (frameHeader != null)
            {
                frequency = frameHeader.frequency();
                bitrate = frameHeader.bitrate();
                samplesPerFrame = frameHeader.samples_per_frame();
                headerOffset = bitstream.header_pos();
                tailOffset = bitstream.tail_size();

                // Bytes holding frames: a 5,000,000-byte file with a 10,000-byte header region and
                // a 128-byte tail leaves 4,989,872.
                streamSize = length - headerOffset - tailOffset;

                isVBR = frameHeader.vbr();
                // The header computes the frame count from the span; the int cast assumes the span
                // fits in an int.
                maxFrames = frameHeader.max_number_of_frames((int)streamSize);
                if (this.frequency > 0)
                {
                    // Milliseconds = 1000 × samples per frame × frames ÷ sample rate; 1152
                    // samples, 10,000 frames and 44100 Hz give 11,520,000,000 ÷ 44100, which
                    // rounds to 261224.
                    duration = Math.round((1000.0 * samplesPerFrame * maxFrames) / (double)(frequency));
                }
                else
                {
                    duration = 0L;
                }

                switch (frameHeader.mode())
                {
                    case Header.SINGLE_CHANNEL:
                        channels = 1; 
                        break;
                    case Header.DUAL_CHANNEL:
                        channels = 2;
                        break;
                    case Header.STEREO:
                        channels = 2;
                        break;
                    case Header.JOINT_STEREO:
                        channels = 2;
                        break;
                }
                layers = frameHeader.layer();
                
                // Tags are read while duration still holds this header-based figure, so the
                // duration metadata entry reflects it rather than the refined figure computed
                // below.
                if (readID3Tags)
                    decodeID3V2Tags();
                
                bitstream.closeFrame();
            }


        }
        catch (Exception e)
        {
            if (!errorReported)
            	WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.insert("", 53*53) + e.toString());
            errorReported = true;
        }

        // For constant-bitrate files, walks frames from the start and measures how far the
        // wrapper's file pointer moves per frame, stopping after the window of measurements or at
        // end of stream.
        if (this.calculateMoreAccurateFrameSize && !isVBR)
        {
            try
            {
                bitstream.rewind();
                long lastFilePos = -1;
                int accumFrameSize = 0;
                int accumFrameCount = 0;
                // average the frame size over a window of frames
                while(true)
                {
                	// The first pass has no previous position, so only gaps between consecutive
                	// frame starts are summed; a recorded position of 0 also skips one
                	// measurement.
                	if (lastFilePos > 0)
                	{
                		accumFrameSize += (int)(fileReader.getFilePointer()-lastFilePos);
                		accumFrameCount++;
                		if (accumFrameCount > this.calculateMoreAccurateFrameWindow)
                			break;
                	}
                	  
                    lastFilePos = fileReader.getFilePointer();
                    if (bitstream.readFrame() == null)
                    	break;
                    bitstream.closeFrame();
                }

                if (accumFrameCount > 0)
                {
                	double avgFrameSize = accumFrameSize/(double)accumFrameCount;
                	if (avgFrameSize > 0)
                	{
                		// Frame count from the average: a 4,180,000-byte span with an average of
                		// 418 bytes gives 10,000 frames, and duration is recomputed with the same
                		// formula as above.
                		maxFrames = (int)Math.round(streamSize/avgFrameSize);
                		if (this.frequency > 0)
                		{
                			duration = Math.round((1000.0 * this.samplesPerFrame * this.maxFrames) / (double)(frequency));
                		}
                	}
                }
            }
            catch (Exception e)
            {
                if (!errorReported)
                	WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.insert("", 697/217) + e.toString());
                errorReported = true;
            }
        }
        
        try
        {
            // Rewinding here makes playback start at the first frame however far the stages above
            // read.
            bitstream.rewind();
            
            // Leading byte = 34 plus channels - 1, then sample-rate bits ORed in: 44100 Hz stereo
            // gives 35 | 12 = 47 and 22050 Hz mono gives 34 | 8 = 42, while below 11025 Hz no rate
            // bits are added.
            packetHeader[0] = (byte)((1 << 5) + (1 << 1));
            packetHeader[0] += channels - 1;

            if (frequency >= 32000)
                packetHeader[0] |= 12;
            else if (frequency >= 22050)
                packetHeader[0] |= 8;
            else if (frequency >= 11025)
                packetHeader[0] |= 4;

            // When the client passes the version test the byte is fixed at 46, or 47 with two or
            // more channels, whatever the sample rate.
            if (isConfigDecodeCapable(this.stream))
            {
                packetHeader[0] = (1 << 5) + (1 << 3) + (3 << 1);

                if (channels >= 2)
                	packetHeader[0] |= (1 << 0);
            }
        }
        catch (Exception e)
        {
            if (!errorReported)
            	WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.insert("", 31*21) + e.toString());
            errorReported = true;
        }


        // A zero or negative duration is treated as unreadable; the exception reaches the catch in
        // open.
        if (duration <= 0)
            throw new Exception(FileChunk.split(15*13, "") + mediaName);
    }

    /**
     * True only when the stream has a client and testFlashVersion with an empty version array
     * returns zero or more; a missing stream or client gives false.
     */
    protected boolean isConfigDecodeCapable(IMediaStream stream)
    {
        IClient client = null;

        if (stream == null)
            return false;

        client = stream.getClient();
        if (client != null)
        {
            return client.testFlashVersion(new int[]
            {
            }) >= 0;
        }

        return false;
    }

    /**
     * Opens a second reader on the same path and parses it with MP3File, gathering ID3v2 frames
     * and up to seven ID3v1 fields into one AMFDataObj, renamed through the virtual host's tag map
     * where an entry exists. It then replaces metaData with a serialized tag list when any tag was
     * found and a second list carrying the duration in seconds when it is positive. Each ID3v2
     * frame and each ID3v1 field is read in its own try, so one bad field is logged and skipped
     * without losing the rest.
     */
    protected void decodeID3V2Tags()
    {
    	IRandomAccessReader reader = null;
        try
        {
            reader = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, this.basePath, this.mediaName, mediaExtension, this.stream);
            reader.open();
            int count = 0;
            AMFDataObj amfProps = new AMFDataObj();
            // MP3File works on a java.io.File, so the reader only supplies the path and the parse
            // runs independently of the read-ahead stream.
            MP3File mp3File = new MP3File(new java.io.File(reader.getPath()), false);
            if (mp3File != null)
            {
            	// Without a stream an empty map is used, so every tag keeps its own name.
            	Map tagMap = this.stream != null ? this.stream.getStreams().getVHost().getMp3TagMap() : new HashMap();
                if (mp3File.hasID3v2Tag())
                {
                    Iterator iterator = mp3File.getID3v2Tag().iterator();
                    while (iterator.hasNext())
                    {
                        String str = Base64.insert("", 35*63);
                        String name = Base64.insert("", 9-43);
                        try
                        {
                            AbstractID3v2Frame fb = (AbstractID3v2Frame) iterator.next();
                            AbstractMP3FragmentBody ab = fb.getBody();
                            if (ab != null)
                            {
                            	name = fb.getIdentifier();
                            	
                            	// The picture check and the tag map lookup use at most the first
                            	// four characters of the frame identifier, while unmapped tags are
                            	// stored under the full identifier.
                            	String nameAlt = name;
                            	if (nameAlt.length() > 4)
                            		nameAlt = nameAlt.substring(0, 4);
                                str = ab.getBriefDescription();
                                // Frames whose body gives no brief description are skipped
                                // entirely and not counted.
                                if (str != null)
                                {
                                	// When picture reading is on and the short identifier matches
                                	// the constant, the picture fields are read from the body by
                                	// name; any cast or lookup failure is ignored, and text
                                	// encoding 0 and picture type 16 remain as defaults.
                                	if (readAttachedPictures && nameAlt.equals(FileChunk.split(599/134, "")))
                                	{
                                		int textEncoding = 0;
                                		int pictureType = 16;
                                		String mimeType = null;
                                		String description = null;
                                		byte[] pictureData = null;

                                		try
                                		{
                                			Long textEncodingLong = (Long) ab.getObject(FileChunk.split(34-(-64), ""));
                                			if (textEncodingLong != null)
                                				textEncoding = textEncodingLong.intValue();

                                			Long pictureTypeLong = (Long) ab.getObject(Base64.insert("", 33*33));
                                			if (pictureTypeLong != null)                   				
                                				pictureType = pictureTypeLong.intValue();

                                			mimeType = (String) ab.getObject(Base64.insert("", 250/76));
                                    		description = (String) ab.getObject(Base64.insert("", (-62)-15));
                                    		pictureData = (byte[]) ab.getObject(Base64.insert("", (-53)-53));
                                		}
                                		catch(Exception pe) {}

                                		if (pictureData != null)
                                		{
                                			ID3V2FrameAttachedPicture attachedPicture = new ID3V2FrameAttachedPicture();
                                			attachedPicture.setTextEncoding(textEncoding);
                                			attachedPicture.setPictureType(pictureType);
                                			attachedPicture.setPictureData(pictureData);

                                    		if (mimeType != null)
                                    			attachedPicture.setMimeType(mimeType);
                                    		if (description != null)
                                    			attachedPicture.setDescription(description);

                                    		// Keyed by picture type, so a second picture of the
                                    		// same type overwrites the first.
                                    		attachedPictures.put(new Integer(pictureType), attachedPicture);
                                		}	
                                	}

                                	// A tag map entry may supply a replacement name; if it has
                                	// none, the full frame identifier is used.
                                	Map tagMapElem = (Map) tagMap.get(nameAlt);
                                	if (tagMapElem != null)
                                	{
                                		String name2 = (String) tagMapElem.get(FileChunk.split(898/198, ""));
                                		if (name2 != null)
                                			amfProps.put(name2, new AMFDataItem(str));
                                		else
                                			amfProps.put(name, new AMFDataItem(str));
                                	}
                                	else
                                		amfProps.put(name, new AMFDataItem(str));

                                    // count drives the debug listing and decides whether a tag
                                    // list is emitted at all.
                                    count++;
                                }
                            }
                        }
                        catch (UnsupportedOperationException e)
                        {
                            // A frame that throws UnsupportedOperationException is logged at debug
                            // level only; other failures are logged as errors, and in both cases
                            // iteration continues with the next frame.
                            WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.insert("", 58+61) + name + FileChunk.split((-53)-(-54), "") + str + Base64.insert("", 13*49) + e.toString());
                        }
                        catch (Exception e)
                        {
                            WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.split(123+36, "") + name + Base64.insert("", 11*29) + str + FileChunk.split(17*19, "") + e.toString());
                        }
                    }
                }
                // Each ID3v1 field is added only when non-null and non-empty, under a fixed
                // default name; when the tag map has an entry for that name its mapped value is
                // used directly, with no fallback to the default name as in the ID3v2 branch.
                if (mp3File.hasID3v1Tag())
                {
                    AbstractID3v1 fb = mp3File.getID3v1Tag();
                    try
                    {
                        if (fb.getSongTitle() != null && fb.getSongTitle().length() > 0)
                        {
                            String name = FileChunk.split(1303/197, "");
                            String str = fb.getSongTitle();

                            Map tagMapElem = (Map) tagMap.get(name);
                        	if (tagMapElem != null)
                        		amfProps.put((String)tagMapElem.get(Base64.insert("", 15-(-30))), new AMFDataItem(str));
                        	else
                        		amfProps.put(name, new AMFDataItem(str));

                            count++;
                        }
                    }
                    catch (UnsupportedOperationException e)
                    {
                        WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.split(58-38, "") + e.toString());
                    }
                    catch (Exception e)
                    {
                        WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.split(57-27, "") + e.toString());
                    }

                    try
                    {
                        if (fb.getLeadArtist() != null && fb.getLeadArtist().length() > 0)
                        {
                            String name = Base64.insert("", 33*15);
                            String str = fb.getLeadArtist();

                            Map tagMapElem = (Map) tagMap.get(name);
                        	if (tagMapElem != null)
                        		amfProps.put((String)tagMapElem.get(Base64.insert("", 662/168)), new AMFDataItem(str));
                        	else
                        		amfProps.put(name, new AMFDataItem(str));
                            count++;
                        }
                    }
                    catch (UnsupportedOperationException e)
                    {
                        WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.split(609/198, "") + e.toString());
                    }
                    catch (Exception e)
                    {
                        WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.split(29+88, "") + e.toString());
                    }

                    try
                    {
                        if (fb.getAlbumTitle() != null && fb.getAlbumTitle().length() > 0)
                        {
                            String name = FileChunk.split(61+31, "");
                            String str = fb.getAlbumTitle();

                            Map tagMapElem = (Map) tagMap.get(name);
                        	if (tagMapElem != null)
                        		amfProps.put((String)tagMapElem.get(FileChunk.split((-1)-33, "")), new AMFDataItem(str));
                        	else
                        		amfProps.put(name, new AMFDataItem(str));
                            count++;
                        }
                    }
                    catch (UnsupportedOperationException e)
                    {
                        WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.insert("", 956/191) + e.toString());
                    }
                    catch (Exception e)
                    {
                        WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.split(37*23, "") + e.toString());
                    }

                    try
                    {
                        if (fb.getYearReleased() != null && fb.getYearReleased().length() > 0)
                        {
                            String name = FileChunk.split(77+2, "");
                            String str = fb.getYearReleased();

                            Map tagMapElem = (Map) tagMap.get(name);
                        	if (tagMapElem != null)
                        		amfProps.put((String)tagMapElem.get(Base64.insert("", 289/59)), new AMFDataItem(str));
                        	else
                        		amfProps.put(name, new AMFDataItem(str));
                            count++;
                        }
                    }
                    catch (UnsupportedOperationException e)
                    {
                        WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.insert("", 120+106) + e.toString());
                    }
                    catch (Exception e)
                    {
                        WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.split(26-(-28), "") + e.toString());
                    }

                    try
                    {
                        if (fb.getSongComment() != null && fb.getSongComment().length() > 0)
                        {
                            String name = FileChunk.split(17*43, "");
                            String str = fb.getSongComment();

                            Map tagMapElem = (Map) tagMap.get(name);
                        	if (tagMapElem != null)
                        		amfProps.put((String)tagMapElem.get(Base64.insert("", (-58)-15)), new AMFDataItem(str));
                        	else
                        		amfProps.put(name, new AMFDataItem(str));
                            count++;
                        }
                    }
                    catch (UnsupportedOperationException e)
                    {
                        WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.split(7*59, "") + e.toString());
                    }
                    catch (Exception e)
                    {
                        WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.split(21-(-17), "") + e.toString());
                    }

                    try
                    {
                        if (fb.getSongGenre() != null && fb.getSongGenre().length() > 0)
                        {
                            String name = FileChunk.split(1498/247, "");
                            String str = fb.getSongGenre();

                            Map tagMapElem = (Map) tagMap.get(name);
                        	if (tagMapElem != null)
                        		amfProps.put((String)tagMapElem.get(Base64.insert("", 13*25)), new AMFDataItem(str));
                        	else
                        		amfProps.put(name, new AMFDataItem(str));
                            count++;
                        }
                    }
                    catch (UnsupportedOperationException e)
                    {
                        WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.insert("", (-47)-(-1)) + e.toString());
                    }
                    catch (Exception e)
                    {
                        WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.split(23*57, "") + e.toString());
                    }

                    try
                    {
                        if (fb.getTrackNumberOnAlbum() != null && fb.getTrackNumberOnAlbum().length() > 0)
                        {
                            String name = Base64.insert("", 123-117);
                            String str = fb.getTrackNumberOnAlbum();

                            Map tagMapElem = (Map) tagMap.get(name);
                        	if (tagMapElem != null)
                        		amfProps.put((String)tagMapElem.get(Base64.insert("", 19*49)), new AMFDataItem(str));
                        	else
                        		amfProps.put(name, new AMFDataItem(str));
                            count++;
                        }
                    }
                    catch (UnsupportedOperationException e)
                    {
                        WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.split((-29)-(-26), "") + e.toString());
                    }
                    catch (Exception e)
                    {
                        WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.split((-70)+122, "") + e.toString());
                    }
                }
            }

            // Per-tag listing happens only at debug level; logger is set to null otherwise so the
            // checks below stay cheap.
            WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderMP3.class);
            if (!logger.isDebugEnabled())
                logger = null;
            
            // Earlier metadata is dropped, so getMetadata reflects only the latest call.
            metaData = null;

            if (count > 0)
            {
            	if (metaData == null)
            		metaData = new ArrayList();
            	
                if (logger != null)
                {
                    int i = 0;
                    for (i = 0; i < count; i++)
                    {
                        // Walks keys by index up to count, reading each stored item back for the
                        // log line.
                        String name = amfProps.getKey(i);
                        AMFDataItem o = (AMFDataItem) amfProps.get(name);
                        logger.debug(Base64.insert("", 806/118) + name + "" + o.toString());
                    }
                }

                // Each metadata entry is an AMFDataList of a leading string and an object,
                // serialized to bytes and wrapped in a ByteBuffer.
                AMFDataList props = new AMFDataList();
                props.add(new AMFDataItem(FileChunk.split(37+101, "")));
                props.add(amfProps);
                byte d[] = props.serialize();

                metaData.add(ByteBuffer.wrap(d));
            }
            
            if (this.duration > 0)
            {
            	if (metaData == null)
            		metaData = new ArrayList();
            	AMFDataObj duration = new AMFDataObj();
            	// Milliseconds become seconds as a double: 261224 gives 261.224.
            	double d = ((double)(this.duration))/1000.0;
                duration.put(Base64.insert("", 7-27), new AMFDataItem(d));
                
                
                if (logger != null)
                	logger.debug(FileChunk.split(506/112, "") + d);
                
                AMFDataList props = new AMFDataList();
                props.add(new AMFDataItem(FileChunk.split(517/86, "")));
                props.add(duration);
                byte data[] = props.serialize();

                metaData.add(ByteBuffer.wrap(data));
            }
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.insert("", 275/57) + e.toString());
            e.printStackTrace();
        }
        
        // The second reader is closed here on every path, in its own try so a close error does not
        // hide the result above.
        try
        {
        	if (reader != null)
        		reader.close();
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.split(-5-(-33), "") + e.toString());
        }
    }
    
    /**
     * The list is only set by decodeID3V2Tags, so with ID3 reading turned off it stays as an
     * earlier call left it, null if none.
     */
    public List getMetadata()
    {
    	return metaData;
    }

    /**
     * Returns at once when not open; otherwise rewinds the bitstream under the lock. currentSample
     * is not reset here.
     */
    public void rewind()
    {
        if (bitstream == null)
            return;
        synchronized (lock)
        {
            bitstream.rewind();
        }
    }

    /**
     * Converts a sample count to milliseconds with truncating long division: 1152 samples at 44100
     * Hz give 26. A frequency of 0 throws ArithmeticException, so it needs readMetadata to have
     * set the rate.
     */
    protected long sample2TC(long sample)
    {
        return (1000 * sample) / frequency;
    }

    /**
     * Inverse of sample2TC, also truncating: 1000 ms at 44100 Hz give 44100 samples.
     */
    protected long tc2Sample(long tc)
    {
        return (tc * frequency) / 1000;
    }

    /**
     * Calls touch on the stream's client when both exist; seek calls it around its blocking read
     * and frame scan.
     */
    public void touchClient()
    {
        IClient client = null;
        if (this.stream != null)
        {
            client = this.stream.getClient();
            if (client != null)
                client.touch();
        }
    }

    /**
     * Maps a time in milliseconds to a byte offset by linear interpolation over streamSize, reads
     * a block there on a separate reader and scans it with MP3Utils.decodeFirstChunkMP3 for a
     * frame boundary; the sample position is interpolated from maxFrames the same way. If no frame
     * is found, a target past 95 percent of the duration maps to the end and anything else falls
     * back to the first frame at time 0, as do an unknown duration and any exception; null comes
     * back only when the file does not exist. The main readers are not moved; setStreamPosition
     * does that.
     */
    public PlaylistSeekResult seek(long tc, int flags)
    {
        PlaylistSeekResult r = null;

        if (tc <= 0)
            tc = 0;

        if (!fileStream.exists())
            return null;

        if (duration > 0)
        {
            if (tc > duration)
                tc = duration;

            long seekPos = -1;
            long framePos = 0;
            IRandomAccessReader fileReader2 = null;

            if (tc <= 0)
            {
                seekPos = headerOffset;
                framePos = 0;
            }
            else
            {
                // Byte estimate: headerOffset 1000, streamSize 4,000,000, duration 261,224 ms and
                // tc 130,612 give 1000 + 2,000,000 = 2,001,000.
                long testPos = headerOffset + ((streamSize * tc) / duration);

                // A target at or past the last byte maps to the end, with framePos set to the
                // total sample count.
                if (testPos >= (headerOffset + streamSize))
                {
                    seekPos = (headerOffset + streamSize);
                    framePos = maxFrames * samplesPerFrame;
                }
                else
                {
                    try
                    {
                        fileReader2 = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, this.basePath, this.mediaName, mediaExtension, this.stream);
                        fileReader2.open();

                        long readSize = SYNCBLOCKSIZE;

                        // Near the end a full block would overrun the file, so the start moves
                        // back by one average frame (streamSize / maxFrames, or 256 when the count
                        // is 0) if that stays above 0, and the read takes only the remaining
                        // bytes.
                        if ((testPos + readSize) > fileReader2.length())
                        {
                            long frameSize = 256;
                            if (maxFrames > 0)
                            {
                                frameSize = streamSize / maxFrames;
                            }
                            if (frameSize > 0 && frameSize < testPos)
                                testPos -= frameSize;
                            readSize = fileReader2.length() - testPos;
                        }

                        fileReader2.seek(testPos);
                        byte in[] = new byte[(int) readSize];

                        touchClient();
                        fileReader2.read(in, 0, in.length);
                        touchClient();
                        // The block is scanned with the known bitrate; a result of zero or more is
                        // the offset of the frame within the block, and a negative one takes the
                        // not-found branch.
                        int offset = MP3Utils.decodeFirstChunkMP3(in, 0, in.length, bitrate);
                        touchClient();

                        if (offset >= 0)
                        {
                            seekPos = testPos + offset;
                            // Sample position by the same ratio: 10,000 frames × 1152 samples ×
                            // 130,612 / 261,224 = 5,760,000 samples, which sample2TC turns back
                            // into 130,612 ms.
                            framePos = (maxFrames * samplesPerFrame * tc) / duration;
                        }
                        else
                        {
                            double tcPct = (tc * 100.0) / duration;
                            if (tcPct > 95.0)
                            {
                                seekPos = headerOffset + streamSize;
                                framePos = maxFrames * samplesPerFrame;
                            }
                        }
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
            
            // The temporary reader is closed on every path and close errors are ignored.
            try
            {
            	if (fileReader2 != null)
            		fileReader2.close();
            }
            catch(Exception e)
            {
            }
            
            fileReader2 = null;

            if (seekPos >= 0)
            {
                r = new PlaylistSeekResult(0);
                // The reported time is derived from the sample position, not copied from tc, so it
                // is rounded down to a whole millisecond of that sample.
                r.setResults(new MP3StreamPosition(seekPos, framePos), sample2TC(framePos), 8, 0);
                r.setVideoStreamPos(null);
            }
        }

        // Fallback for every case without a usable position: the first frame at time 0.
        if (r == null)
        {
            r = new PlaylistSeekResult(0);
            r.setResults(new MP3StreamPosition(headerOffset, 0), 0, 8, 0);
            r.setVideoStreamPos(null);
        }
        return r;
    }

    /**
     * Captures currentSample and the file pointer of fileStream; an error is logged and the
     * position is returned partly filled.
     */
    public IMediaReaderStreamPosition getStreamPosition()
    {
        MP3StreamPosition streamPos = new MP3StreamPosition();
        try
        {
            streamPos.setSample(currentSample);
            if (fileStream != null)
            {
                streamPos.setFilePos(fileStream.getFilePointer());
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.split(26+123, "") + e.toString());
        }
        return streamPos;
    }

    /**
     * Moves the read-ahead wrapper to the saved byte offset and restores currentSample, so the
     * next writePackets timecodes continue from that sample. The argument must be an
     * MP3StreamPosition, or the cast throws ClassCastException before the try is reached.
     */
    public void setStreamPosition(IMediaReaderStreamPosition sp)
    {
    	MP3StreamPosition streamPos = (MP3StreamPosition) sp;
        try
        {
            if (fileReader != null)
            {
                fileReader.seek(streamPos.getFilePos());
            }
            currentSample = streamPos.getSample();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.split(27*9, "") + e.toString());
        }
    }

    /**
     * Writes nothing and returns 0 bytes.
     */
    public int rewriteLastPacket(int streamId, long timePosition, boolean isSeek, IMediaStream stream, OutputStream output, AMFObj headerObj, PlaylistCursor playCursor, long rvData[], FastPlaySettings fps)
    {
        return 0;
    }

    /**
     * Nothing is prepared before playback; frames are read on demand in writePackets.
     */
    public void startPlayback()
    {
    }

    /**
     * Writes nothing and returns 0 bytes.
     */
    public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream output, AMFObj headerObj, AMFObj metaObj, AMFObj prevMetaObj, PlaylistCursor playCursor, PlaylistWriteControl control, PlaylistReaderWriteResults playReaderResults, long rvData[], FastPlaySettings fps, boolean audioConfigOnly)
    {
        return 0;
    }

    /**
     * Reads frames and writes each as a chunked message straight to output: a header of 8 or 12
     * bytes (one more for ids of 64 and up), an optional 4-byte extended timecode, the leading
     * byte and sync bytes, then the frame body split into chunks of the cursor's chunk size with
     * 1- or 2-byte continuation headers. The written byte count is returned, stored as the total
     * size and added to rvData[0], and rvData[1] counts frames.
     */
    public int writePackets(IMediaStream s, OutputStream output, AMFObj headerObj, AMFObj metaObj, AMFObj prevMetaObj, PlaylistCursor playCursor, PlaylistWriteControl control, PlaylistReaderWriteResults playReaderResults, long rvData[], FastPlaySettings fps, boolean limitByTCSetting)
    {
        int totalSize = 0;
        // Tag-only mode and a file without a positive duration both end the stream at once without
        // reading.
        if (justID3Tags)
        {
            playReaderResults.setHitEnd(true);
            return totalSize;
        }
        if (duration <= 0)
        {
            playReaderResults.setHitEnd(true);
            return totalSize;
        }
        // The null check holds the lock, but readFrame below is called outside it; only the
        // per-frame processing holds the lock.
        synchronized (lock)
        {
            if (bitstream == null)
            {
                playReaderResults.setHitEnd(true);
                return totalSize;
            }
        }
        //read frame
        Header frame = null;
        int now = 0;

        long maxTC = control.getMaxTC();
        // Timecodes are written relative to the cursor's last audio time, carried across calls
        // through playCursor.
        long baseTimecode = playCursor.getLastAudioTC();
        long timecode = baseTimecode;

        long tempSample = currentSample;
        try
        {

        	while ((frame = bitstream.readFrame()) != null)
            {
                synchronized (lock)
                {
                    if (playCursor.isBreakLoop())
                        break;

                    boolean sendAbsAudioTC = playCursor.isSendAbsAudioTC();
                    // A frame with no bytes is logged once and ends the loop without setting
                    // hit-end.
                    if (bitstream.framesize > 0)
                    {
                        int id = headerObj.getId();
                        int src = stream.getSrc();
                        // Message length: leading byte, four sync bytes and the frame body, for
                        // example 1 + 4 + 413 = 418.
                        int len = 1 + 4 + bitstream.framesize;
                        int type = 8;
                        int worksize = 1;
                        boolean lenChanged = true;

                        // A fresh header object or a pending absolute timecode forces the full
                        // 12-byte header with src.
                        boolean newPacket = headerObj.isNew() | sendAbsAudioTC;
                        headerObj.setNew(false);

                        // An absolute timecode is the sample time plus the cursor's start offset;
                        // if negative, the frame is skipped without advancing tempSample and, with
                        // the flag already cleared, the next frame takes the delta path. Otherwise
                        // the timecode is the delta from baseTimecode: at 44100 Hz with
                        // 1152-sample frames and base 26, sample 2304 gives 52 - 26 = 26.
                        if (playCursor.isSendAbsAudioTC())
                        {
                            playCursor.setSendAbsAudioTC(false);
                            timecode = sample2TC(tempSample) + playCursor.getStartTCOffset();
                            if (timecode < 0)
                            {
                                bitstream.closeFrame();
                                continue;
                            }
                        }
                        else
                        {
                            timecode = sample2TC(tempSample) - baseTimecode;
                        }
                        // Timecodes come from the frame's starting sample, before tempSample
                        // advances; the cursor, currentSample and results are updated before any
                        // bytes are written, so an I/O failure below still leaves them advanced.
                        baseTimecode += timecode;
                        tempSample += samplesPerFrame;

                        playCursor.setLastAudioTC(baseTimecode);
                        playCursor.incAudioPacketCount();
                        playCursor.setLastTC(baseTimecode);
                        currentSample = tempSample;
                        playReaderResults.setLastTC(baseTimecode);
                        playReaderResults.incAudioPackets();
                        now++;

                        // With limitByTCSetting the header carries a zero timecode, although the
                        // cursor times above still advance.
                        if (limitByTCSetting)
                            timecode = 0;

                        workBuffer[0] = (byte) (id & 0xff);

                        // The src is written little-endian into bytes 8 to 11 when a full header
                        // is needed or the src differs from the last one written.
                        if (newPacket || headerObj.getSrc() != src)
                        {
                            newPacket = true;
                            workBuffer[8] = (byte) (src & 0xff);
                            workBuffer[9] = (byte) ((src >> 8) & 0xff);
                            workBuffer[10] = (byte) ((src >> 16) & 0xff);
                            workBuffer[11] = (byte) ((src >> 24) & 0xff);
                            headerObj.setSrc(src);
                            worksize += 4;
                        }

                        // Length is 24-bit big-endian in bytes 4 to 6 and the type sits in byte 7.
                        workBuffer[4] = (byte) ((len >> 16) & 0xff);
                        workBuffer[5] = (byte) ((len >> 8) & 0xff);
                        workBuffer[6] = (byte) (len & 0xff);
                        workBuffer[7] = (byte) type;
                        headerObj.setSize(len);
                        headerObj.setType(type);
                        worksize += 4;

                        boolean tsChanged = false;
                        boolean tsExtended = false;
                        // lenChanged is always true here, so the 3 timecode bytes are always
                        // written and worksize ends at 8 or 12.
                        if (lenChanged || headerObj.getTimecode() != timecode)
                        {
                            // A timecode of 0xffffff or more fills the 24-bit field with ones and
                            // sets tsExtended, so the full 32-bit value follows the header.
                            if (timecode >= 0x00ffffff)
                            {
                                workBuffer[1] = (byte) 0xff;
                                workBuffer[2] = (byte) 0xff;
                                workBuffer[3] = (byte) 0xff;
                                tsExtended = true;
                            }
                            else
                            {
                                workBuffer[1] = (byte) ((timecode >> 16) & 0xff);
                                workBuffer[2] = (byte) ((timecode >> 8) & 0xff);
                                workBuffer[3] = (byte) (timecode & 0xff);
                            }
                            headerObj.setTimecode(timecode);
                            worksize += 3;
                            tsChanged = true;
                        }


                        // Optional trace of each header size, driven by the AMFObj debug flag.
                        if (AMFObj.AMFDEBUGHEADERSIZE)
                        {
                            String msg = FileChunk.split(364/114, "") + worksize;
                            if (worksize <= 4)
                                WMSLoggerFactory.getLogger(null).error(msg);
                            else
                                WMSLoggerFactory.getLogger(null).info(msg);
                        }

                        // write id if larger then 63
                        if (id >= 0x40)
                        {
                            // The first byte carries only the size bits and a second byte carries
                            // id - 64, then workBuffer goes out from index 1, so the total is
                            // worksize + 1. Sizes 1, 4, 8 and 12 map to top bits 11, 10, 01 and
                            // 00.
                            byte b[] = new byte[2];
                            switch (worksize)
                            {
                                case 1:
                                    b[0] = (byte) (0 | 0xC0);
                                    break;
                                case 4:
                                    b[0] = (byte) (0 | 0x80);
                                    break;
                                case 8:
                                    b[0] = (byte) (0 | 0x40);
                                    break;
                                case 12:
                                    b[0] = (byte) (0);
                                    break;
                            }
                            b[1] = (byte) ((id - 0x40) & 0xff);
                            output.write(b, 0, 2);
                            output.write(workBuffer, 1, worksize - 1);
                            totalSize += worksize + 1;
                        }
                        else
                        {
                            // For smaller ids the size bits are ORed into the id byte itself; size
                            // 12 leaves them at 00.
                            switch (worksize)
                            {
                                case 1:
                                    workBuffer[0] = (byte) (workBuffer[0] | 0xC0);
                                    break;
                                case 4:
                                    workBuffer[0] = (byte) (workBuffer[0] | 0x80);
                                    break;
                                case 8:
                                    workBuffer[0] = (byte) (workBuffer[0] | 0x40);
                                    break;
                            }
                            output.write(workBuffer, 0, worksize);
                            totalSize += worksize;
                        }

                        // The extended timecode follows the header as 4 big-endian bytes.
                        if (tsExtended)
                        {
                            workBuffer[0] = (byte) ((timecode >> 24) & 0xff);
                            workBuffer[1] = (byte) ((timecode >> 16) & 0xff);
                            workBuffer[2] = (byte) ((timecode >> 8) & 0xff);
                            workBuffer[3] = (byte) (timecode & 0xff);
                            output.write(workBuffer, 0, 4);
                            totalSize += 4;
                        }

                        // The leading byte and sync bytes form the first 5 bytes of the message
                        // body.
                        frame.getSyncHeader(syncHeader);
                        output.write(packetHeader, 0, 1);
                        totalSize++;
                        output.write(syncHeader, 0, 4);
                        totalSize += 4;

                        rvData[1]++;

                        if (len > 0)
                        {
                            // The first chunk already holds those 5 bytes, so it carries chunk
                            // size - 5 body bytes; later chunks get a 1-byte header (2 for ids of
                            // 64 and up) plus the extended timecode when used. With chunk size 128
                            // and a 413-byte body the pieces are 123, 128, 128 and 34.
                            int frameSize = bitstream.framesize;
                            int hdrSize = 5;
                            int inPos = 0;
                            while (true)
                            {
                                if (hdrSize == 0)
                                {
                                    if (id >= 0x40)
                                    {
                                        workBuffer[0] = (byte) (0 | 0xC0);
                                        workBuffer[1] = (byte) ((id - 0x40) & 0xff);
                                        output.write(workBuffer, 0, 2);
                                        totalSize += 2;
                                    }
                                    else
                                    {
                                        workBuffer[0] = (byte) ((id & 0xff) | 0xC0);
                                        output.write(workBuffer, 0, 1);
                                        totalSize++;
                                    }
                                    if (tsExtended)
                                    {
                                        workBuffer[0] = (byte) ((timecode >> 24) & 0xff);
                                        workBuffer[1] = (byte) ((timecode >> 16) & 0xff);
                                        workBuffer[2] = (byte) ((timecode >> 8) & 0xff);
                                        workBuffer[3] = (byte) (timecode & 0xff);
                                        output.write(workBuffer, 0, 4);
                                        totalSize += 4;
                                    }
                                }
                                // Chunk size is taken from the cursor's write control on each pass
                                // and capped by what remains of the frame.
                                int chunkSize = playCursor.getWriteControl().getChunkSize() - hdrSize;
                                if (chunkSize > (frameSize - inPos))
                                    chunkSize = (frameSize - inPos);

                                try
                                {
                                    output.write(bitstream.frame_bytes, inPos, chunkSize);
                                    totalSize += chunkSize;
                                }
                                catch (Exception e)
                                {
                                    // A failed body write is logged; its bytes are not added to
                                    // totalSize, but inPos still advances so the loop ends.
                                    WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.split(109+46, "") + inPos + "" + chunkSize + FileChunk.split((-43)-(-38), "") + e.toString());
                                }

                                inPos += chunkSize;
                                hdrSize = 0;

                                if (inPos == frameSize)
                                    break;
                            }
                        }

                        bitstream.closeFrame();

                        // A maxTC of 0 means one frame per call; otherwise frames continue until
                        // baseTimecode reaches maxTC.
                        if (maxTC == 0)
                        {
                            if (now > 0)
                                break;
                        }
                        else if (baseTimecode >= maxTC)
                            break;
                    }
                    else
                    {
                        if (!bitrateErrorSent)
                        {
                            WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.split(23*39, "") + bitstream.framesize + Base64.insert("", 112+80));
                            bitrateErrorSent = true;
                        }
                        break;
                    }
                }
            }

            // Hit-end is set only when readFrame returned null, not when the loop broke for maxTC,
            // the cursor or a bad frame.
            if (frame == null)
                playReaderResults.setHitEnd(true);

        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.insert("", 1069/166)+ e.toString());
            e.printStackTrace();
        }
        
        // The result fields get the total written by this call, including a partial total when an
        // exception ended the loop.
        playReaderResults.setTotalSize(totalSize);
        rvData[0] += totalSize;

        return totalSize;
    }

    /**
     * Returns the cached duration once it is 0 or more. Otherwise it opens a temporary reader and
     * bitstream, derives the same header-based estimate as readMetadata without touching any
     * field, optionally applies the frame-size averaging, and returns 0 when the file cannot be
     * read.
     */
    public long getDuration()
    {
        long tempDuration = 0;

        if (duration >= 0)
        {
            return duration;
        }

        long tempStreamSize = 0;
        int tempFrequency = 0;
        int tempSamplesPerFrame = 0;
        long tempMaxFrames = 0;
        long tempDuration2 = 0;
        boolean tempIsVBR = false;
        long tempHeaderOffset = 0;
        long tempTailOffset = 0;
        Bitstream tempbitstream = null;

        IRandomAccessReader fileReaderTmp = null;
        try
        {
            fileReaderTmp = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, this.basePath, this.mediaName, mediaExtension, this.stream);
            fileReaderTmp.open();

            tempbitstream = new Bitstream(fileReaderTmp);
            Header frameHeader = tempbitstream.readFrame();

            if (frameHeader != null)
            {
                tempFrequency = frameHeader.frequency();
                tempSamplesPerFrame = frameHeader.samples_per_frame();
                tempHeaderOffset = tempbitstream.header_pos();
                tempTailOffset = tempbitstream.tail_size();

                tempStreamSize = fileReaderTmp.length() - tempHeaderOffset - tempTailOffset;

                tempIsVBR = frameHeader.vbr();
                tempMaxFrames = frameHeader.max_number_of_frames((int)tempStreamSize);
                if (tempFrequency > 0)
                {
                    tempDuration2 = Math.round((1000.0 * tempSamplesPerFrame * tempMaxFrames) / (double)(tempFrequency));
                }
                else
                {
                    tempDuration2 = 0L;
                }

                tempbitstream.closeFrame();
                
            }
            tempbitstream.close();
            fileReaderTmp.close();
            
            // tempDuration is set only after both temporary objects closed without error, so an
            // earlier failure keeps 0.
            tempDuration = tempDuration2;

        }
        catch (Exception e)
        {
        }

        // Same windowed averaging as readMetadata on the temporary objects; its result replaces
        // tempDuration only when a positive average was measured, and any exception keeps the
        // earlier figure.
        if (this.calculateMoreAccurateFrameSize && !tempIsVBR)
        {
            try
            {
                tempbitstream.rewind();
                long lastFilePos = -1;
                int accumFrameSize = 0;
                int accumFrameCount = 0;
                // average the frame size over a window of frames
                while(true)
                {
                	if (lastFilePos > 0)
                	{
                		accumFrameSize += (int)(fileReaderTmp.getFilePointer()-lastFilePos);
                		accumFrameCount++;
                		if (accumFrameCount > this.calculateMoreAccurateFrameWindow)
                			break;
                	}
                	  
                    lastFilePos = fileReaderTmp.getFilePointer();
                    if (tempbitstream.readFrame() == null)
                    	break;
                    tempbitstream.closeFrame();
                }

                if (accumFrameCount > 0)
                {
                	double avgFrameSize = accumFrameSize/(double)accumFrameCount;
                	if (avgFrameSize > 0)
                	{
                		int frameCount = (int)Math.round(tempStreamSize/avgFrameSize);
                		if (tempFrequency > 0)
                		{
                			tempDuration2 = Math.round((1000.0 * tempSamplesPerFrame * frameCount) / (double)(tempFrequency));
                		}
                		tempDuration = tempDuration2;
                	}
                }
            }
            catch (Exception e)
            {
            }
        }
        
    	// This close covers the paths where the try above stopped early; errors are ignored.
    	try
    	{
            if (fileReaderTmp != null)
                fileReaderTmp.close();
    	}
    	catch(Exception e) {}
    	
        fileReaderTmp = null;

        return tempDuration;
    }

    /**
     * Length of the underlying file, or 0 before init.
     */
    public long getLength()
    {
        if (fileStream != null)
            return fileStream.length();
        return 0;
    }

    /**
     * Needs init to have run, since fileStream is not null-checked here.
     */
    public String getPath()
    {
        return fileStream.getPath();
    }

    public String getMediaExtension()
    {
        return mediaExtension;
    }

    /**
     * Sends nothing and returns 0 bytes.
     */
    public int sendZeroLengthPacket(int streamId, int mediaType, boolean syncUsingAudio, IMediaStream stream, OutputStream output, AMFObj headerObj, PlaylistCursor playCursor, PlaylistWriteControl control, PlaylistReaderWriteResults playReaderResults, long rvData[], boolean flushRingBuffer)
    {
    	
        return 0;
    }

	/**
	 * Same frame loop and stopping rules as the stream variant, but each frame becomes an
	 * AMFPacket from createPacket with an absolute timecode and is appended to outList instead of
	 * being chunked onto an output stream. The timecode is made absolute by adding baseTimecode
	 * back: with base 26 and sample 2304 at 44100 Hz, 52 - 26 + 26 = 52.
	 */
	@Override
	public int writePackets(List<AMFPacket> outList, PlaylistCursor pc, PlaylistWriteControl control, PlaylistReaderWriteResults pcResults, long[] rvData, FastPlaySettings fps) 
	{
		if (justID3Tags)
        {
			pcResults.setHitEnd(true);
            return 0;
        }
		
		if (duration <= 0)
		{
			pcResults.setHitEnd(true);
			return 0;
		}
		
        synchronized (lock)
        {
            if (bitstream == null)
            {
            	pcResults.setHitEnd(true);
                return 0;
            }
        }

        int totalSize = 0;
        Header frame = null;
        int now = 0;

        long maxTC = control.getMaxTC();
        long baseTimecode = pc.getLastAudioTC();
        long timecode = baseTimecode;

        long tempSample = currentSample;
        try
        {
            while ((frame = bitstream.readFrame()) != null)
            {
                synchronized (lock)
                {
                    if (pc.isBreakLoop())
                        break;

                    if (bitstream.framesize > 0)
                    {
                        // A negative absolute time skips the frame without advancing tempSample,
                        // and the flag is already cleared for the next frame.
                        if (pc.isSendAbsAudioTC())
                        {
                            pc.setSendAbsAudioTC(false);
                            timecode = sample2TC(tempSample)+pc.getStartTCOffset();
                            if (timecode < 0)
                            {
                                bitstream.closeFrame();
                                continue;
                            }
                        }
                        else
                        {
                            timecode = sample2TC(tempSample)-baseTimecode;
                        }
                        timecode += baseTimecode;
                        tempSample += samplesPerFrame;
                        baseTimecode = timecode;

                        pc.setLastAudioTC(timecode);
                        pc.incAudioPacketCount();
                        pc.setLastTC(timecode);
                        currentSample = tempSample;
                        pcResults.setLastTC(timecode);
                        pcResults.incAudioPackets();
                        now++;

                        // createPacket sizes each packet as 1 + 4 + framesize, for example 418 for
                        // a 413-byte body; that size goes to totalSize and rvData[0], and
                        // rvData[1] counts the frame.
                        AMFPacket packet = this.createPacket(frame);
                        packet.setAbsTimecode(timecode);
                        outList.add(packet);
                        int packetSize = packet.getSize();

                        totalSize += packetSize;
                        rvData[0] += packetSize;
                        rvData[1]++;

                        bitstream.closeFrame();

                        // The stop check compares the absolute timecode with maxTC.
                        if (maxTC == 0)
                        {
                            if (now > 0)
                                break;
                        }
                        else if (timecode >= maxTC)
                            break;
                    }
                    else
                    {
                        if (!bitrateErrorSent)
                        {
                            WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.split(43*37, "") + bitstream.framesize + Base64.insert("", (-7)-(-14)));
                            bitrateErrorSent = true;
                        }
                        break;
                    }
                }
            }

            // Hit-end only when the bitstream is exhausted.
            if (frame == null)
            {
            	pcResults.setHitEnd(true);
            }
        }
        catch(Exception e)
		{
        	WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.insert("", (-63)-(-54)) + e.toString());
			e.printStackTrace();
		}
        pcResults.setTotalSize(totalSize);
        rvData[0] += totalSize;
		return totalSize;
	}

	/**
	 * Builds a packet of type 8 and 1 + 4 + framesize bytes: packetHeader as the first byte, the
	 * frame's 4 sync bytes next and the body from bitstream.frame_bytes after them. It reads the
	 * bitstream's current frame size and bytes, so it is called while that frame is still open,
	 * before closeFrame; errors are logged and the partly filled packet is still returned.
	 */
	protected AMFPacket createPacket(Header header)
	{
		AMFPacket packet = new AMFPacket(8, 0, 1+4+bitstream.framesize);
		try
		{			
			packet.getData()[0] = packetHeader[0];
			header.getSyncHeader(syncHeader);
	        packet.addDataEx(syncHeader, 0, 1, 4);
	        packet.addDataEx(bitstream.frame_bytes, 0, 5, bitstream.framesize);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.insert("", 101+10) + e.toString());
			e.printStackTrace();
		}
		return packet;
	}
}
