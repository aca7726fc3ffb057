/*
 * Declares a packetizer for a live stream: init fixes stream name, packetizer name, application
 * instance and definition, handlePacket feeds it packets, and shutdown ends it. Its output is
 * handed out through repeater item lists for two HTTP streaming formats. Flags choose which of
 * audio, video and data are packetized.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.stream.IMediaStream;

import java.util.List;

public interface ILiveStreamPacketizer
{
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem);
	public void handlePacket(IMediaStream stream, AMFPacket packet);
	public IMediaStream getStartStream();
	public void startStream(IMediaStream stream);
	public void resetStream(IMediaStream stream);
	public IApplicationInstance getApplicationInstance();
	public String getContextStr();
	public WMSProperties getProperties();
	public void shutdown();
	public boolean isActive();
	public int getStreamTimeout();
	public void setStreamTimeout(int timeout);
	public int getStreamStartupTimeout();
	public void setStreamStartupTimeout(int timeout);
	/**
	 * Both repeater calls fill the list passed in, from the given sequence id on, one per
	 * streaming format; getRepeaterLastSeqence returns the last sequence number held.
	 */
	public void getRepeaterItems(List<CupertinoRepeaterHolder> repeaterItemList, long startSequenceId);
	public void getRepeaterItemsSanJose(List<SanJoseRepeaterHolder> repeaterItemList, long startSequenceId);
	public long getRepeaterLastSeqence();
	public int getLiveStreamPacketizerId();
	public void setLiveStreamPacketizerId(int id);
	/**
	 * Repeater-edge mode is a flag set from outside.
	 */
	public boolean isRepeaterEdge();
	public void setRepeaterEdge(boolean isRepeaterEdge);
	public boolean isPacketizeAudio();
	public void setPacketizeAudio(boolean packetizeAudio);
	public boolean isPacketizeVideo();
	public void setPacketizeVideo(boolean packetizeVideo);
	public boolean isPacketizeData();
	public void setPacketizeData(boolean packetizeData);
}
