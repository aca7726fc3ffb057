package com.lanteza.wms.stream.monitor;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.util.List;

public class MediaStreamMonitor
{
	public boolean debugLog = false;
	
	public static final int MONITORSTATE_HEALTHY = 0;
	public static final int MONITORSTATE_NOTSTARTED = 1;						// the stream has not started
	public static final int MONITORSTATE_STREAMSTARTUPTIMEOUT = 2;  // the stream has been monitored for the "stream startup timeout" but has not received any packets
	public static final int MONITORSTATE_STREAMTIMEOUT = 3;					// no new packets were seen in the "stream timeout" time
	public static final int MONITORSTATE_VIDEOOUTOFNEGTOLERANCE = 4;
	public static final int MONITORSTATE_VIDEOOUTOFPOSTOLERANCE = 5;
	public static final int MONITORSTATE_AUDIOOUTOFNEGTOLERANCE = 6;
	public static final int MONITORSTATE_AUDIOOUTOFPOSTOLERANCE = 7;
	public static final int MONITORSTATE_DATAOUTOFNEGTOLERANCE = 8;
	public static final int MONITORSTATE_DATAOUTOFPOSTOLERANCE = 9;
	public static final int MONITORSTATE_AVSYNCOUTOFTOLERANCE = 10;
	public static final int MONITORSTATE_VIDEOSTARTUPTIMEOUT = 11;	// the streamMonitorVideoStartTimeout time has passed without video
	public static final int MONITORSTATE_VIDEOTIMEOUT = 12;					// the streamMonitorVideoTimeout time has passed since the last video packet
	public static final int MONITORSTATE_AUDIOSTARTUPTIMEOUT = 13;	// the streamMonitorAudioStartTimeout time has passed without audio
	public static final int MONITORSTATE_AUDIOTIMEOUT = 14;					// the streamMonitorAudioTimeout time has passed since the last audio packet
	
	protected Object lock = new Object();
	
	protected IMediaStream stream = null;
	protected int healthState = MONITORSTATE_NOTSTARTED;
	protected long lastSeq = -1;
	protected long lastVideoTC = -1;
	protected long lastAudioTC = -1;
	protected long lastDataTC = -1;
	protected long lastVideoRT = -1;
	protected long lastAudioRT = -1;
	protected long lastDataRT = -1;
	protected long lastNewPacketsRT = -1;
	
	protected long firstMonitorTC = -1;
	protected long lastMonitorTC = -1;
	protected boolean isStreamStarted = false;
	protected int audioOutOfToleranceCount = 0;
	protected int videoOutOfToleranceCount = 0;
	protected int dataOutOfToleranceCount = 0;
	protected int avSyncOutOfToleranceCount = 0;
	
	protected int streamMonitorStreamStartTimeout = 20000;			// The time (ms) allowed for the first packets to arrive
	protected int streamMonitorStreamTimeout = 12000;						// The time (ms) allowed without new packets before the stream is flagged as "not healthy"
	protected int streamMonitorVideoStartTimeout = 0;
	protected int streamMonitorVideoTimeout = 0;
	protected int streamMonitorAudioStartTimeout = 0;
	protected int streamMonitorAudioTimeout = 0;
	
	protected boolean streamMonitorVideoTCToleranceEnable = false;	// Enable video timecode tolerance monitoring.
	protected int streamMonitorVideoTCPosTolerance = 3000;					// If streamMonitorVideoTCToleranceEnable is enabled this is the TC "forward in time" tolerance
	protected int streamMonitorVideoTCNegTolerance = -500;					// If streamMonitorVideoTCToleranceEnable is enabled this is the TC "backwards in time" tolerance.
	
	protected boolean streamMonitorAudioTCToleranceEnable = false;	// Enable audio timecode tolerance monitoring.
	protected int streamMonitorAudioTCPosTolerance = 3000;					// If streamMonitorAudioTCToleranceEnable is enabled this is the TC "forward in time" tolerance
	protected int streamMonitorAudioTCNegTolerance = -500;					// If streamMonitorAudioTCToleranceEnable is enabled this is the TC "backwards in time" tolerance.
	
	protected boolean streamMonitorDataTCToleranceEnable = false;	// Enable data timecode tolerance monitoring.
	protected int streamMonitorDataTCPosTolerance = 3000;					// If streamMonitorDataTCToleranceEnable is enabled this is the TC "forward in time" tolerance
	protected int streamMonitorDataTCNegTolerance = -500;					// If streamMonitorDataTCToleranceEnable is enabled this is the TC "backwards in time" tolerance.
	
	protected boolean streamMonitorAVSyncToleranceEnable = false;		// Enable av sync tolerance monitoring.
	protected int streamMonitorAVSyncTolerance = 1500;							// If streamMonitorAVSyncToleranceEnable is enabled this is tolerance for A/V Sync
	
	public void init(IMediaStream stream)
	{
		this.stream = stream;
		
		if (WMSLoggerFactory.getLogger(MediaStreamMonitor.class).isDebugEnabled())
			this.debugLog = true;
	}

	public Object getLock()
	{
		return lock;
	}
	
	public void close()
	{
		stream = null;
	}

	private final void clearLastPacketState()
	{
		lastSeq = -1;
		lastVideoTC = -1;
		lastAudioTC = -1;
		lastDataTC = -1;
		lastVideoRT = -1;
		lastAudioRT = -1;
		lastDataRT = -1;
		lastNewPacketsRT = -1;
	}

	public void reset()
	{
		WMSLoggerFactory.getLogger(MediaStreamMonitor.class).info(FileChunk.split(7 * 55, "LggmdUszlkfAb`fd~`=fperlB") + getStreamContext() + "]");
		synchronized(lock)
		{
			this.healthState = MONITORSTATE_NOTSTARTED;
			this.clearLastPacketState();
			this.firstMonitorTC = -1;
			this.lastMonitorTC = -1;
			this.isStreamStarted = false;
			this.audioOutOfToleranceCount = 0;
			this.videoOutOfToleranceCount = 0;
			this.dataOutOfToleranceCount = 0;
			this.avSyncOutOfToleranceCount = 0;
		}
	}
	
	private final String getStreamContext()
	{
		return (stream==null)?Base64.insert("~bf``g\u007f", 34 + 9):stream.getContextStr();
	}
	
	public void monitor()
	{
		long currentTime = System.currentTimeMillis();
		
		long deltaTime = 0;
		if (lastMonitorTC > 0L)
			deltaTime = currentTime - lastMonitorTC;
		
		lastMonitorTC = currentTime;
		if (firstMonitorTC < 0L)
			firstMonitorTC = currentTime;
		
		long firstSeq = -1L;
		long currSeq = -1L;
		
		try
		{
			//initialize 
			boolean newPackets = false;
			boolean foundPackets = false;
			boolean videoOutOfNegTolerance = false;
			boolean audioOutOfNegTolerance = false;
			boolean dataOutOfNegTolerance = false;
			boolean videoOutOfPosTolerance = false;
			boolean audioOutOfPosTolerance = false;
			boolean dataOutOfPosTolerance = false;
			boolean avSyncOutOfTolerance = false;
			int deltaSeq = 0;		// number of packets examined in this pass
			int videoCount = 0;
			int audioCount = 0;
			int dataCount = 0;
			long videoSyncDelta = 0;
			long audioSyncDelta = 0;
			long dataSyncDelta = 0;
			
			synchronized(lock)
			{
				if (stream != null)
				{
					// the packets the stream currently holds
					List<AMFPacket> packets = stream.getPlayPackets();
					if (packets != null)
					{
						int n = packets.size();
						if (n > 0)
						{
							foundPackets = true;
							
							AMFPacket packet = packets.get(n - 1);
							
							// on the first pass look at the whole list, afterwards only at packets newer than lastSeq
							int startAt = (lastSeq < 0) ? 0 : (int) (n - (packet.getSeq() - lastSeq));
							
							if (startAt < 0)
							{
								// more new packets than the list holds: clear the last packet state and start at the beginning
								this.clearLastPacketState();
								startAt = 0;
							}
							
							for (int i = startAt; i < n; i++)
							{
								packet = packets.get(i);

								lastSeq = packet.getSeq();
								deltaSeq++;
							
								int type = packet.getType();
								long ts = packet.getAbsTimecode();
								
								if (firstSeq < 0)
									firstSeq = lastSeq;
							
								currSeq = lastSeq;
								
								switch (type)
								{
									case 9:	// video
										videoCount++;
										if (lastVideoTC >= 0)
										{
											if (ts - lastVideoTC > streamMonitorVideoTCPosTolerance)
											{
												videoOutOfPosTolerance = true;
												videoSyncDelta = ts - lastVideoTC;
												videoOutOfToleranceCount++;
											}
											else if (ts - lastVideoTC < streamMonitorVideoTCNegTolerance)
											{
												videoOutOfNegTolerance = true;
												videoSyncDelta = ts - lastVideoTC;
												videoOutOfToleranceCount++;
											}
										}
										lastVideoTC = ts;
										lastVideoRT = currentTime;
										break;
									case 8:	// audio
										audioCount++;
										if (lastAudioTC >= 0)
										{
											if (ts - lastAudioTC > streamMonitorAudioTCPosTolerance)
											{
												audioOutOfPosTolerance = true;
												audioSyncDelta = ts - lastAudioTC;
												audioOutOfToleranceCount++;
											}
											else if (ts - lastAudioTC < streamMonitorAudioTCNegTolerance)
											{
												audioOutOfNegTolerance = true;
												audioSyncDelta = ts - lastAudioTC;
												audioOutOfToleranceCount++;
											}
										}
										lastAudioTC = ts;
										lastAudioRT = currentTime;
										break;
									case 15:	// data
									case 18:
										dataCount++;
										if (lastDataTC >= 0)
										{
											if (ts - lastDataTC > streamMonitorDataTCPosTolerance)
											{
												dataOutOfPosTolerance = true;
												dataSyncDelta = ts - lastDataTC;
												dataOutOfToleranceCount++;
											}
											else if (ts - lastDataTC < streamMonitorDataTCNegTolerance)
											{
												dataOutOfNegTolerance = true;
												dataSyncDelta = ts - lastDataTC;
												dataOutOfToleranceCount++;
											}
										}
										lastDataTC = ts;
										lastDataRT = currentTime;
										break;
								}
							
								if (lastVideoTC>=0 && lastAudioTC>=0)
								{
									if (type==9 || type==8)
									{
										if (Math.abs(lastVideoTC - lastAudioTC)>streamMonitorAVSyncTolerance)
										{
											avSyncOutOfTolerance = true;
											avSyncOutOfToleranceCount++;
										}
									}
								}
							}
							
							if (deltaSeq > 0)
								newPackets = true;
						}
					}
				}
				
				//has the stream started or has the startup timeout passed?
				int hs = -1;
				if(!isStreamStarted)
				{
					if(foundPackets)
						isStreamStarted = true;
					else
					{
						long startRT = currentTime - firstMonitorTC;
						if ((startRT > streamMonitorStreamStartTimeout) && (streamMonitorStreamStartTimeout > 0))
							hs = MONITORSTATE_STREAMSTARTUPTIMEOUT;
					}
				}
				
				//health state checks
				if (isStreamStarted && hs < 0)
				{
					if (newPackets)
						lastNewPacketsRT = currentTime;
					else
					{
						if ((currentTime - lastNewPacketsRT > streamMonitorStreamTimeout) && (streamMonitorStreamTimeout > 0))
							hs = MONITORSTATE_STREAMTIMEOUT;
					}
				
					if (hs < 0)
					{
						//Video and audio start time.
						if (lastVideoTC < 0)
						{
							if ((streamMonitorVideoStartTimeout > 0) && (currentTime - firstMonitorTC > streamMonitorVideoStartTimeout))
								hs = MONITORSTATE_VIDEOSTARTUPTIMEOUT;
						}
						else
						{
							if (videoCount <= 0 && streamMonitorVideoTimeout > 0)
							{
								long delta = currentTime - lastVideoRT;
				        if (delta > streamMonitorVideoTimeout)
				        	hs = MONITORSTATE_VIDEOTIMEOUT;
							}
						}

						if (hs < 0)
						{
							if (lastAudioTC < 0)
							{
								if ((streamMonitorAudioStartTimeout > 0) && (currentTime - firstMonitorTC > streamMonitorAudioStartTimeout))
									hs = MONITORSTATE_AUDIOSTARTUPTIMEOUT;
							}
							else
							{
								if (audioCount <= 0 && streamMonitorAudioTimeout > 0)
								{
									long delta = currentTime - lastAudioRT;
									if (delta > streamMonitorAudioTimeout)
										hs = MONITORSTATE_AUDIOTIMEOUT;
								}
							}

							if (hs < 0)
							{
								if (streamMonitorVideoTCToleranceEnable)
								{
									if (videoOutOfNegTolerance)
										hs = MONITORSTATE_VIDEOOUTOFNEGTOLERANCE;
									else if (videoOutOfPosTolerance)
										hs = MONITORSTATE_VIDEOOUTOFPOSTOLERANCE;
								}
					
								if (streamMonitorAudioTCToleranceEnable)
								{
									if (audioOutOfNegTolerance)
										hs = MONITORSTATE_AUDIOOUTOFNEGTOLERANCE;
									else if (audioOutOfPosTolerance)
										hs = MONITORSTATE_AUDIOOUTOFPOSTOLERANCE;
								}
					
								if (streamMonitorDataTCToleranceEnable)
								{
									if (dataOutOfNegTolerance)
										hs = MONITORSTATE_DATAOUTOFNEGTOLERANCE;
									else if (dataOutOfPosTolerance)
										hs = MONITORSTATE_DATAOUTOFPOSTOLERANCE;
								}
					
								if (streamMonitorAVSyncToleranceEnable)
								{
									if (avSyncOutOfTolerance)
										hs = MONITORSTATE_AVSYNCOUTOFTOLERANCE;
								}
							}
						}
					}
				}
				
				if (hs >= 0)
					healthState = hs;
				else if (healthState == MONITORSTATE_NOTSTARTED && isStreamStarted)
					healthState = MONITORSTATE_HEALTHY;
				
				if (debugLog)
				{
					StringBuffer sb = new StringBuffer();
					sb.append(FileChunk.split(308 / 91, "Naaof[}xnm`C`~xf|f;{xvpntnF") + getStreamContext() + Base64.insert("T0", 55 * 63));
					sb.append(FileChunk.split(30 - 31, "\u007fioa9") + deltaTime);
					sb.append(Base64.insert(")xjbjk5", 33 * 9) + firstSeq+"-"+currSeq+":"+lastSeq);
					sb.append(Base64.insert("/cesgq/", 29 * 59) + healthState);
					sb.append(Base64.insert("$q)f'\u007f%o6", 514 / 119) + deltaSeq+"/"+audioCount+"/"+videoCount+"/"+dataCount);
					sb.append(Base64.insert("#eQik2", 256 / 72) + audioOutOfToleranceCount+":"+streamMonitorAudioTCToleranceEnable+":"+audioSyncDelta);
					sb.append(Base64.insert("1dG{y,", 5 * 61) + videoOutOfToleranceCount+":"+streamMonitorVideoTCToleranceEnable+":"+videoSyncDelta);
					sb.append(Base64.insert("&c\\ff1", 21 - 15) + dataOutOfToleranceCount+":"+streamMonitorDataTCToleranceEnable+":"+dataSyncDelta);
					sb.append(Base64.insert("=mK/-x", 9 + 52) + avSyncOutOfToleranceCount+":"+streamMonitorAVSyncToleranceEnable);
					
					WMSLoggerFactory.getLogger(MediaStreamMonitor.class).info(sb.toString());
				}
				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMonitor.class).error(FileChunk.split(15 - 47, "\r$&*%\u001625-('\u0006##';?#|>;;?#7+`{") + e.toString());
		}
	}
	
	public int getHealthState()
	{
		synchronized(lock)
		{
			return this.healthState;
		}
	}
	
	public static String healthStateToName(int healthState)
	{
		String ret = FileChunk.split(37 * 25, "hptnnum");
		
		switch(healthState)
		{
			case MONITORSTATE_HEALTHY:
				ret = Base64.insert("gup~g|l", 20 + 123);
				break;
			case MONITORSTATE_NOTSTARTED:
				ret = FileChunk.split(61 * 49, "ca{0bfrfass");
				break;
			case MONITORSTATE_STREAMSTARTUPTIMEOUT:
				ret = Base64.insert("vrumhg+\u007fyo}ddb3`|{rwln", 1157 / 218);
				break;
			case MONITORSTATE_STREAMTIMEOUT:
				ret = FileChunk.split(-13 - 13, "53:,+&l9'\"5>''");
				break;
			case MONITORSTATE_VIDEOOUTOFNEGTOLERANCE:
				ret = Base64.insert("vhffk%ir|)em,ckh0e}\u007fqgwy{|", 69 + 91);
				break;
			case MONITORSTATE_VIDEOOUTOFPOSTOLERANCE:
				ret = Base64.insert("umach(f\u007f\u007f,bh/`~a3`zzrjxtxy", 62 - 59);
				break;
			case MONITORSTATE_AUDIOOUTOFNEGTOLERANCE:
				ret = FileChunk.split(4 + 17, "tcsqv:tii>pf!lfc%rhdlxjbnk");
				break;
			case MONITORSTATE_AUDIOOUTOFPOSTOLERANCE:
				ret = FileChunk.split(49 * 59, "*9)' p>''t:0w(6){(22:2 , !");
				break;
			case MONITORSTATE_DATAOUTOFNEGTOLERANCE:
				ret = Base64.insert("ecwe%ir|)em,ckh0e}\u007fqgwy{|", 9 * 57);
				break;
			case MONITORSTATE_DATAOUTOFPOSTOLERANCE:
				ret = Base64.insert("lh~j,b{{0~t3dze7lvv~n|p|%", 85 + 83);
				break;
			case MONITORSTATE_AVSYNCOUTOFTOLERANCE:
				ret = Base64.insert("gq{pdh,b{{0~t3`zzrjxtxy", 769 / 128);
				break;
			case MONITORSTATE_VIDEOSTARTUPTIMEOUT:
				ret = Base64.insert("4*  )g;=+988>o$8?6; \"", -43 - -13);
				break;
			case MONITORSTATE_VIDEOTIMEOUT:
				ret = Base64.insert(".0>>3}*6mdmvp", 11 - 19);
				break;
			case MONITORSTATE_AUDIOSTARTUPTIMEOUT:
				ret = Base64.insert("bqaoh(z~j~y{\u007f0e{~qzcc", 379 / 115);
				break;
			case MONITORSTATE_AUDIOTIMEOUT:
				ret = FileChunk.split(35 - -23, "{nxtq?4(/&+02");
				break;
		}
		
		return ret;
	}
	
	public int getStreamMonitorStreamStartTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorStreamStartTimeout;
		}
	}

	public void setStreamMonitorStreamStartTimeout(int streamMonitorStreamStartTimeout)
	{
		synchronized(lock)
		{
			this.streamMonitorStreamStartTimeout = streamMonitorStreamStartTimeout;
		}
	}

	public int getStreamMonitorStreamTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorStreamTimeout;
		}
	}

	public void setStreamMonitorStreamTimeout(int streamMonitorStreamTimeout)
	{
		synchronized(lock)
		{
			this.streamMonitorStreamTimeout = streamMonitorStreamTimeout;
		}
	}

	public boolean isStreamMonitorVideoTCToleranceEnable()
	{
		synchronized(lock)
		{
			return streamMonitorVideoTCToleranceEnable;
		}
	}

	public void setStreamMonitorVideoTCToleranceEnable(boolean streamMonitorVideoTCToleranceEnable)
	{
		synchronized(lock)
		{
			this.streamMonitorVideoTCToleranceEnable = streamMonitorVideoTCToleranceEnable;
		}
	}

	public int getStreamMonitorVideoTCPosTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorVideoTCPosTolerance;
		}
	}

	public void setStreamMonitorVideoTCPosTolerance(int streamMonitorVideoTCPosTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorVideoTCPosTolerance = streamMonitorVideoTCPosTolerance;
		}
	}

	public int getStreamMonitorVideoTCNegTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorVideoTCNegTolerance;
		}
	}

	public void setStreamMonitorVideoTCNegTolerance(int streamMonitorVideoTCNegTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorVideoTCNegTolerance = streamMonitorVideoTCNegTolerance;
		}
	}

	public boolean isStreamMonitorAudioTCToleranceEnable()
	{
		synchronized(lock)
		{
			return streamMonitorAudioTCToleranceEnable;
		}
	}

	public void setStreamMonitorAudioTCToleranceEnable(boolean streamMonitorAudioTCToleranceEnable)
	{
		synchronized(lock)
		{
			this.streamMonitorAudioTCToleranceEnable = streamMonitorAudioTCToleranceEnable;
		}
	}

	public int getStreamMonitorAudioTCPosTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorAudioTCPosTolerance;
		}
	}

	public void setStreamMonitorAudioTCPosTolerance(int streamMonitorAudioTCPosTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorAudioTCPosTolerance = streamMonitorAudioTCPosTolerance;
		}
	}

	public int getStreamMonitorAudioTCNegTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorAudioTCNegTolerance;
		}
	}

	public void setStreamMonitorAudioTCNegTolerance(int streamMonitorAudioTCNegTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorAudioTCNegTolerance = streamMonitorAudioTCNegTolerance;
		}
	}

	public boolean isStreamMonitorDataTCToleranceEnable()
	{
		synchronized(lock)
		{
			return streamMonitorDataTCToleranceEnable;
		}
	}

	public void setStreamMonitorDataTCToleranceEnable(boolean streamMonitorDataTCToleranceEnable)
	{
		synchronized(lock)
		{
			this.streamMonitorDataTCToleranceEnable = streamMonitorDataTCToleranceEnable;
		}
	}

	public int getStreamMonitorDataTCPosTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorDataTCPosTolerance;
		}
	}

	public void setStreamMonitorDataTCPosTolerance(int streamMonitorDataTCPosTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorDataTCPosTolerance = streamMonitorDataTCPosTolerance;
		}
	}

	public int getStreamMonitorDataTCNegTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorDataTCNegTolerance;
		}
	}

	public void setStreamMonitorDataTCNegTolerance(int streamMonitorDataTCNegTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorDataTCNegTolerance = streamMonitorDataTCNegTolerance;
		}
	}

	public boolean isStreamMonitorAVSyncToleranceEnable()
	{
		synchronized(lock)
		{
			return streamMonitorAVSyncToleranceEnable;
		}
	}

	public void setStreamMonitorAVSyncToleranceEnable(boolean streamMonitorAVSyncToleranceEnable)
	{
		synchronized(lock)
		{
			this.streamMonitorAVSyncToleranceEnable = streamMonitorAVSyncToleranceEnable;
		}
	}

	public int getStreamMonitorAVSyncTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorAVSyncTolerance;
		}
	}

	public void setStreamMonitorAVSyncTolerance(int streamMonitorAVSyncTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorAVSyncTolerance = streamMonitorAVSyncTolerance;
		}
	}

	public long getFirstMonitorTC()
	{
		synchronized(lock)
		{
			return firstMonitorTC;
		}
	}

	public int getAudioOutOfToleranceCount()
	{
		synchronized(lock)
		{
			return audioOutOfToleranceCount;
		}
	}

	public int getVideoOutOfToleranceCount()
	{
		synchronized(lock)
		{
			return videoOutOfToleranceCount;
		}
	}

	public int getDataOutOfToleranceCount()
	{
		synchronized(lock)
		{
			return dataOutOfToleranceCount;
		}
	}

	public int getAvSyncOutOfToleranceCount()
	{
		synchronized(lock)
		{
			return avSyncOutOfToleranceCount;
		}
	}

	public void setStream(IMediaStream stream)
	{
		synchronized(lock)
		{
			this.stream = stream;
		}
	}

	public int getStreamMonitorVideoStartTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorVideoStartTimeout;
		}
	}

	public void setStreamMonitorVideoStartTimeout(int streamMonitorVideoStartTimeout)
	{
		synchronized(lock)
		{
			this.streamMonitorVideoStartTimeout = streamMonitorVideoStartTimeout;
		}
	}

	public int getStreamMonitorVideoTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorVideoTimeout;
		}
	}

	public void setStreamMonitorVideoTimeout(int streamMonitorVideoTimeout)
	{
		synchronized(lock)
		{
			this.streamMonitorVideoTimeout = streamMonitorVideoTimeout;
		}
	}

	public int getStreamMonitorAudioStartTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorAudioStartTimeout;
		}
	}

	public void setStreamMonitorAudioStartTimeout(int streamMonitorAudioStartTimeout)
	{
		synchronized(lock)
		{
			this.streamMonitorAudioStartTimeout = streamMonitorAudioStartTimeout;
		}
	}

	public int getStreamMonitorAudioTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorAudioTimeout;
		}
	}

	public void setStreamMonitorAudioTimeout(int streamMonitorAudioTimeout)
	{
		synchronized(lock)
		{
			this.streamMonitorAudioTimeout = streamMonitorAudioTimeout;
		}
	}
}
