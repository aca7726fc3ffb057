/*
 * Callbacks from a ShoutCast receiver: the stream's header fields and in-stream metadata as
 * name/value maps, and the AAC or MP3 audio format found.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import java.util.Map;

public interface IShoutCastMetaDataNotify
{
	public void onHeaderData(ShoutCastReceiver receiver, Map<String, String> headerData);
	public void onMetaData(ShoutCastReceiver receiver, Map<String, String> metaData);
	public void onAACEncodeInfo(ShoutCastReceiver receiver, int frequency, int channels, int samplesPerFrame);
	public void onMP3EncodeInfo(ShoutCastReceiver receiver, int frequency, int channels, int samplesPerFrame);
}
