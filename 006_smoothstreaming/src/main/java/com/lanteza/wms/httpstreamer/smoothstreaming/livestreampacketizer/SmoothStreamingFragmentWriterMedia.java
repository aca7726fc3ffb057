/*
 * Holds settings and running state for writing media fragments as public mutable fields with
 * defaults that callers read and overwrite directly; the constructor only stamps createTime.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.drm.playready.PlayReadySampleData;

import java.util.Date;
import java.util.List;

public class SmoothStreamingFragmentWriterMedia
{
    public List<SmoothStreamingMediaPacket> packets = null;
    public PlayReadySampleData playReadySampleData = null;

    public int sequenceNumber           = 1;
    public int defaultSampleFlags       = 0xC0;
    public int firstSampleFlags         = 0x40;
    public long lastTimecode           = 0;
    public boolean writeUUID            = true;
    public long timescaleAdjust        = 10000;
    public long timescale              = 90000;
    public long startTimecode          = 0;
    public long duration               = 0;

    /**
     * In an MP4 trun box, 0xB00 sets the bits 0x100, 0x200 and 0x800, marking per-sample duration,
     * size and composition time offset as present.
     */
    public int trunFlags           = 0x00000B00;
    
    public int mvhdVersion = 0;
    
    public int tkhdVersion = 0;
    
    public int mdhdVersion = 0;

	public String majorBrand = FileChunk.split(90 - 60, "");
	public int majorBrandVersion = 0;
	public String compatibleBrands[] = new String[]{
			Base64.insert("", 910 / 254),
			Base64.insert("", 59 - -24),
			FileChunk.split(63 - 23, "")
		};

	public String componentName = FileChunk.split(23 - -41, "");

	public long createTime = 0;

	int fragmentIndex = 1;
	long fragmentStartTime = 0;

	public int trackId = 0x02;
	public int trackType = 0x09;
	public int trackCodec = 0xffffffff;
	public int trackWidth = 0;
	public int trackHeight = 0;
	public long trackDuration = 0;
	public long trackTimescale = 90000;
	public byte[] trackAVCCBytes = null;
	public byte[] trackAACConfigBytes = null;
	public int trackAudioChannelCount = 2;
	public int trackAudioSampleRate = 48000;

	
	/**
	 * Both read-ahead arrays start empty rather than null.
	 */
	public long[] readAheadStartTimes = new long[0];
	public long[] readAheadDurations = new long[0];

	public int referenceId = 1;
	public long firstOffset = 0;
	
	
	/**
	 * The clock in milliseconds is cut to seconds before the offset is added; for example
	 * 1,000,000,000,000 ms becomes 1,000,000,000 s and then 3,082,844,800.
	 */
	public SmoothStreamingFragmentWriterMedia()
	{
		Date currentDate = new Date();
		createTime = currentDate.getTime();
		// seconds since 1904-01-01, the MP4 time base
		createTime = (int)(createTime/1000) + 2082844800L;
	}

}
