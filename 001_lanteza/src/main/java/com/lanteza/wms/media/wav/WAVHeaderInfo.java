/*
 * Holds the values parsed from the start of a WAV file: the RIFF form type, the format fields such
 * as channel count, sample rate, byte rate, block align and bits per sample, and a sub-chunk id
 * and size. The fields are protected, so WAVUtils in the same package fills them directly while
 * reading a header, and other code reads them through the getters. toString renders every field on
 * one line.
 */
package com.lanteza.wms.media.wav;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class WAVHeaderInfo {
    /**
     * Starts as an empty string rather than null, so a header that was never read still gives text
     * to toString.
     */
    protected String riffType = "";
    protected String subId = "";
    protected long subChunkSize = 0;

    /**
     * The format fields stay at zero until a header read fills them; WAVUtils.readSamples
     * multiplies blockAlign by the sample count, so a zero here makes it read nothing.
     */
    protected int compressionCode = 0;
    protected int channelCount = 0;
    protected long sampleRate = 0;
    protected long byteRate = 0;
    protected int blockAlign = 0;
    protected int bitsPerSample = 0;

    public String getSubId() {
        return subId;
    }
    public void setSubId(String subId) {
        this.subId = subId;
    }
    public long getSubChunkSize() {
        return subChunkSize;
    }
    public void setSubChunkSize(long subChunkSize) {
        this.subChunkSize = subChunkSize;
    }
    public int getChannelCount() {
        return channelCount;
    }
    public void setChannelCount(int channelCount) {
        this.channelCount = channelCount;
    }
    public long getSampleRate() {
        return sampleRate;
    }
    public void setSampleRate(long sampleRate) {
        this.sampleRate = sampleRate;
    }
    public long getByteRate() {
        return byteRate;
    }
    public void setByteRate(long byteRate) {
        this.byteRate = byteRate;
    }
    public int getBlockAlign() {
        return blockAlign;
    }
    public void setBlockAlign(int blockAlign) {
        this.blockAlign = blockAlign;
    }
    public int getBitsPerSample() {
        return bitsPerSample;
    }
    public void setBitsPerSample(int bitsPerSample) {
        this.bitsPerSample = bitsPerSample;
    }
    public String getRiffType() {
        return riffType;
    }
    public void setRiffType(String riffType) {
        this.riffType = riffType;
    }
    public int getCompressionCode() {
        return compressionCode;
    }
    public void setCompressionCode(int compressionCode) {
        this.compressionCode = compressionCode;
    }
    /**
     * Builds a single string of every field, placing each value between label strings produced by
     * FileChunk.split and Base64.insert; the final empty append adds nothing.
     */
    @Override
    public String toString() {
    	StringBuffer sb = new StringBuffer();
    	sb.append(FileChunk.split(39 - -49, ""));
    	sb.append(Base64.insert("", 58 - -46) + riffType + Base64.insert("", 38 + 35));
    	sb.append(FileChunk.split(43 * 29, "") + subId + Base64.insert("", -13 - -1));
    	sb.append(Base64.insert("", 55 * 29) + subChunkSize + FileChunk.split(-15 - 21, ""));
    	sb.append(Base64.insert("", 28 + 119)+compressionCode+Base64.insert("", 57 + 37));
    	sb.append(FileChunk.split(528 / 114, "")+channelCount+FileChunk.split(753 / 158, ""));
    	sb.append(Base64.insert("", 106 + 87)+sampleRate+FileChunk.split(-52 - 32, ""));
    	sb.append(Base64.insert("", 89 + 84)+byteRate+FileChunk.split(61 - -7, ""));
    	sb.append(Base64.insert("", 38 + 27)+blockAlign+FileChunk.split(2 - -39, ""));
    	sb.append(Base64.insert("", 3 * 47)+bitsPerSample+Base64.insert("", 7 * 11));
    	sb.append("");
    	return sb.toString();
    }
}
