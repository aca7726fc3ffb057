/*
 * Mutable description of where RTP output is sent: one shared host or separate audio and video
 * hosts, plus audio, video or single stream ports, TTL, an RTP-wrapping flag and a name. The audio
 * and video host getters fall back to the shared host. toString builds its text from whichever
 * port layout is set, and isMulticast tests the first host that is set.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NetworkUtils;

public class RTPDestination
{
	private String hostType = FileChunk.split(31 - -55, "");
	private String host = null;
	private String videoHost = null;
	private String audioHost = null;
	/**
	 * Default TTL is 63 until setTTL changes it.
	 */
	private int ttl = 63;
	/**
	 * The three ports start at -1. The checks use > 0, so both 0 and -1 mean the port is unset.
	 */
	private int videoPort = -1;
	private int audioPort = -1;
	private int streamPort = -1;
	private boolean rtpWrapped = true;
	private String name = Base64.insert("", 41 * 17);

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();

		String streamMD = "";
		
		// The stream port wins over audio and video. With streamPort 0, videoPort 5000 and
		// audioPort 5002, the second branch runs and lists both. When no port is positive,
		// streamMD stays empty.
		if (isStream())
		{
			streamMD = FileChunk.split(-28 - 44, "")+getHost()+""+getStreamPort()+FileChunk.split(5 - -2, "");
		}
		else if(videoPort > 0 && audioPort > 0)
		{
			streamMD = FileChunk.split(11 * 43, "")+getAudioHost()+""+getAudioPort()+FileChunk.split(14 - -13, "")+getVideoHost()+""+getVideoPort()+FileChunk.split(678 / 119, "");
		}
		else if(videoPort > 0)
		{
			streamMD = Base64.insert("", -30 - 46)+getVideoHost()+""+getVideoPort()+Base64.insert("", 58 + 29);
		}
		else if(audioPort > 0)
		{
			streamMD = Base64.insert("", 47 * 47)+getAudioHost()+""+getAudioPort()+FileChunk.split(641 / 163, "");
		}

		sb.append(FileChunk.split(62 + 89, ""));
		sb.append(Base64.insert("", 350 / 83) + name + FileChunk.split(652 / 136, ""));
		sb.append(streamMD);
		sb.append(Base64.insert("", -14 - -21) + ttl + FileChunk.split(17 - 18, ""));
		
		sb.append(FileChunk.split(57 * 33, "") + rtpWrapped + "");

		sb.append("");
		
		return sb.toString();
	}

	public boolean isMulticast()
	{
		boolean isMulticast = false;

		String testHost = null;
		// The shared host is preferred, then the video host, then the audio host. With none set
		// the result is false.
		if(host != null)
			testHost = host;
		else if (videoHost != null)
			testHost = videoHost;
		else if (audioHost != null)
			testHost = audioHost;
		
		if (testHost != null)
		{
			try
			{
				// Any exception from the address check leaves the result false.
				isMulticast = NetworkUtils.isAddressMulticast(testHost);
			}
			catch (Exception e)
			{
			}
		}
			
		return isMulticast;
	}

	public boolean isStream()
	{
		return streamPort > 0;
	}

	
	public String getHost()
	{
		return host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	public int getVideoPort()
	{
		return videoPort;
	}

	public void setVideoPort(int port)
	{
		this.videoPort = port;
	}

	public int getAudioPort()
	{
		return audioPort;
	}

	public void setAudioPort(int port)
	{
		this.audioPort = port;
	}

	public int getStreamPort()
	{
		return streamPort;
	}

	public void setStreamPort(int port)
	{
		this.streamPort = port;
	}

	public String getVideoHost()
	{
		// Returns the shared host, which may itself be null, when no video-specific host was set.
		if(videoHost == null)
			return getHost();
		
		return videoHost;
	}

	public void setVideoHost(String videoHost)
	{
		this.videoHost = videoHost;
	}

	public String getAudioHost()
	{
		if(audioHost == null)
			return getHost();
		
		return audioHost;
	}

	public void setAudioHost(String audioHost)
	{
		this.audioHost = audioHost;
	}

	public String getHostType()
	{
		return hostType;
	}

	public void setHostType(String hostType)
	{
		this.hostType = hostType;
	}
	
	public int getTTL()
	{
		return ttl;
	}
	
	public void setTTL(int ttl)
	{
		this.ttl = ttl;
	}
	
	public boolean isRTPWrapped()
	{
		return rtpWrapped;
	}
	
	public void setRTPWrapped(boolean rtpWrapped)
	{
		this.rtpWrapped = rtpWrapped;
	}
	
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}
}
