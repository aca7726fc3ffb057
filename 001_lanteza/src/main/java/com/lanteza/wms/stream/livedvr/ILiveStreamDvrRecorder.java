/*
 * Declares a recorder that takes the packets of a live stream and records them through a DVR
 * stream manager. init fixes stream name, recorder name, application instance and definition, and
 * startRecording returns the manager. Pause, resume and stop control recording, and flags choose
 * which of audio, video and data are recorded.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamDvrRecorder
{
	public void init(String streamName, String recorderName, IApplicationInstance appInstance, DvrRecorderItem dvrRecorderItem);
	public IDvrStreamManager startRecording();
	public boolean stopRecording();
	public boolean pauseRecording();
	public boolean resumeRecording();
	public boolean isRecording();
	public boolean isRecordingPaused();
	/**
	 * handlePacket receives each packet with its source stream; startStream and resetStream bind
	 * the recorder to a stream.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet);
	public IMediaStream getStream();
	public void startStream(IMediaStream stream);
	public void resetStream(IMediaStream stream);
	public String getContextStr();
	public IDvrStreamManager getDvrManager();
	public IApplicationInstance getAppInstance();
	public WMSProperties getProperties();
	public void shutdown();
	public boolean isActive();
	/**
	 * Stream timeout and startup timeout are plain int settings; this interface fixes no unit for
	 * them.
	 */
	public int getStreamTimeout();
	public void setStreamTimeout(int timeout);
	public int getStreamStartupTimeout();
	public void setStreamStartupTimeout(int timeout);
	public int getDvrRecorderId();
	public void setDvrRecorderId(int id);
	public boolean canRecordAudio();
	public void setRecordAudio(boolean canRecordAudio);
	public boolean canRecordVideo();
	public void setRecordVideo(boolean canRecordVideo);
	public boolean canRecordData();
	public void setRecordData(boolean canRecordData);
	public boolean shouldStartRecordingOnStartup();
	public void setStartRecordingOnStartup(boolean shouldStartRecordingOnStartup);
	public void setRecordingName(String recordingName);
	public String getRecordingName();
	public LicenseHolder getLicenseHolder();
}
