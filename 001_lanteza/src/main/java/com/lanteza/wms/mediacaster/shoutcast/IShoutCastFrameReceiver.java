/*
 * Declares callbacks for a streamed audio source: header and metadata maps, AAC codec config and
 * frames with a long offset, MP3 frames split into header, main and padding bytes, and a trim
 * notice.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.wms.media.aac.AACFrame;

import java.util.Map;

public interface IShoutCastFrameReceiver
{
	public void onHeaderData(Map<String, String> headerMap);
	public void onMetaData(Map<String, String> metaDataMap);
	public void onCodecConfigAAC(AACFrame aacFrame, byte[] frameData, long offset);
	public void onFrameAAC(AACFrame aacFrame, byte[] frameData, long offset);
	public void onFrameMP3(int frequency, int samplesPerFrame, int channels, byte[] mainData, byte[] headerData, byte[] paddingData);
	public void onTrim();
}
