/*
 * Serializes a live stream's packets and control commands onto a thread pool and fans each one out
 * to the stream's named DVR recorders. handlePacket, resetTimecodes and close each append a
 * PacketHolder to packetQueue under lock. They submit the runner only when no run is already
 * scheduled, so at most one run drains the queue at a time. Each run handles up to maxCycleCount
 * items in FIFO order. Per recorder name, a RecorderInfo tracks codecs and pending codec-config
 * state: a codec change resets the recorder, and a stored AAC or H.264 config packet is injected
 * before the first media packet. A close command also releases the recorder's license count.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.vhost.ThreadPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamDvrRunner implements Runnable
{
	private static final Class<LiveStreamDvrRunner> logClass = LiveStreamDvrRunner.class;

	public static final int COMMAND_PACKET = 1;
	public static final int COMMAND_RESETSTREAM = 2;
	public static final int COMMAND_CLOSE = 3;
	
	private ThreadPool threadPool = null;

	/**
	 * Last recorder instance seen per name. run replaces an entry in this caller-supplied map when
	 * the stream returns a different instance.
	 */
	private Map<String, ILiveStreamDvrRecorder> dvrRecorders = null;
	/**
	 * Codec and config-pending state per recorder name. Entries are created lazily in run and
	 * touched only by the running thread.
	 */
	private Map<String, RecorderInfo> recorderInfos = new HashMap<String, RecorderInfo>();
	
	/**
	 * Pending work, guarded by lock. run removes from index 0, so items reach recorders in arrival
	 * order.
	 */
	private List<PacketHolder> packetQueue = new ArrayList<PacketHolder>();
	
	/**
	 * True while a run is submitted or executing. It is guarded by lock and cleared only at the
	 * end of run, so producers never submit a second concurrent run.
	 */
	private boolean scheduled = false;
	
	private Object lock = new Object();
	/**
	 * Items handled per run before the pool thread is released. With the default of 20, a queue of
	 * 50 takes three runs (20, 20, 10), each chained through scheduleIfPending.
	 */
	private int maxCycleCount = 20;
	
	private IMediaStream stream = null;
	private List<String> recorderNames = new ArrayList<String>();

	/**
	 * Queue entry holding either a media packet (COMMAND_PACKET) or a bare command whose packet
	 * stays null.
	 */
	class PacketHolder
	{
		AMFPacket packet = null;
		int kind = COMMAND_PACKET;

		public PacketHolder(int kind)
		{
			this.kind = kind;
		}

		public PacketHolder(AMFPacket packet)
		{
			this.packet = packet;
			this.kind = COMMAND_PACKET;
		}

	}
	
	public LiveStreamDvrRunner(IMediaStream stream, ThreadPool threadPool)
	{
		this.threadPool = threadPool;
		this.stream = stream;
	}

	/**
	 * Takes a snapshot of the names at call time. run iterates only this snapshot, so names added
	 * to the map later are ignored until this method is called again.
	 */
	public void setLiveStreamDvrs(Map<String,ILiveStreamDvrRecorder> dvrRecorders)
	{
		this.dvrRecorders = dvrRecorders;
		
		recorderNames.clear();
		recorderNames.addAll(dvrRecorders.keySet());
	}
	
	/**
	 * Queued like a packet, so the reset takes effect exactly between the packets queued before
	 * and after it.
	 */
	public void resetTimecodes()
	{
		synchronized (lock)
		{
			packetQueue.add(new PacketHolder(COMMAND_RESETSTREAM));
			if (!scheduled)
			{
				scheduled = true;
				threadPool.execute(this);
			}
		}
	}

	public void handlePacket(AMFPacket packet)
	{
		synchronized (lock)
		{
			packetQueue.add(new PacketHolder(packet));
			if (!scheduled)
			{
				scheduled = true;
				threadPool.execute(this);
			}
		}
	}

	/**
	 * Called after scheduled is cleared, so items added while the last cycle was finishing still
	 * get a run.
	 */
	private final void scheduleIfPending()
	{
		synchronized (lock)
		{
			if (!scheduled && packetQueue.size() > 0)
			{
				scheduled = true;
				threadPool.execute(this);
			}
		}
	}

	public int getMaxCycleCount()
	{
		return maxCycleCount;
	}

	public void setMaxCycleCount(int maxCycleCount)
	{
		this.maxCycleCount = maxCycleCount;
	}

	/**
	 * Each cycle pops one item under lock, processes it outside the lock, and ends the run when
	 * the queue is empty or the cycle count exceeds maxCycleCount. Cycles 1 to 20 take items and
	 * cycle 21 stops, so a run handles at most maxCycleCount items.
	 */
	public void run()
	{
		boolean done = false;
		int cycleCount = 0;
	
		while (true)
		{
			try
			{
				PacketHolder packetItem = null;
				
				synchronized (lock)
				{
					cycleCount++;
					if (cycleCount > maxCycleCount)
					{
						done = true;
					}
					else if (packetQueue.size() > 0)
						packetItem = packetQueue.remove(0);
					else
					{
						done = true;
					}
				}
				
				if (packetItem != null)
				{
					// Recorders are fetched fresh from the stream for every item. A name with no
					// current recorder is skipped without creating state for it.
					for(String recorderName:recorderNames)
					{
						ILiveStreamDvrRecorder prevRecorder = dvrRecorders.get(recorderName);
						ILiveStreamDvrRecorder dvrRecorder = stream.getDvrRecorder(recorderName);
						if(dvrRecorder == null)
							continue;
						
						RecorderInfo recorderInfo = recorderInfos.get(recorderName);
						if (recorderInfo == null)
						{
							recorderInfo = new RecorderInfo();
							recorderInfos.put(recorderName, recorderInfo);
						}

						
						// A new recorder instance is started on this stream and must receive codec
						// config again. A known recorder whose stream is a different object is
						// reset instead.
						if (dvrRecorder != prevRecorder)
						{
							dvrRecorder.startStream(stream);
							dvrRecorders.put(recorderName, dvrRecorder);
							recorderInfo.audioConfigPending = true;
							recorderInfo.videoConfigPending = true;
						}
						else if (dvrRecorder.getStream() != stream)
						{
							resetRecorder(dvrRecorder, recorderInfo);
						}
						
						if (packetItem.kind == COMMAND_PACKET)
						{

							// The first non-empty audio or video packet records its codec. A later
							// packet of the same type with a different codec, say video 7 then 2,
							// resets the recorder and its RecorderInfo, so config is sent again.
							boolean isNewConfig = false;
							int packetType = packetItem.packet.getType();

							// 8 = audio packet, 9 = video packet
							if (packetType == 8)
							{
								if (packetItem.packet.getSize() > 0)
								{
									int acodec = FLVUtils.getAudioCodec(packetItem.packet);
									if (recorderInfo.audioCodec < 0)
										recorderInfo.audioCodec = acodec;
									else if (recorderInfo.audioCodec != acodec)
										isNewConfig = true;
								}
							}
							else if (packetType == 9)
							{
								if (packetItem.packet.getSize() > 0)
								{
									int vcodec = FLVUtils.getVideoCodec(packetItem.packet);
									if (recorderInfo.videoCodec < 0)
										recorderInfo.videoCodec = vcodec;
									else if (recorderInfo.videoCodec != vcodec)
										isNewConfig = true;
								}
							}

							if (isNewConfig)
							{
								resetRecorder(dvrRecorder, recorderInfo);
							}

							AMFPacket configPacket = null;
							// Only the first media packet of each type after a start or reset
							// clears its pending flag. An empty packet, or a missing stored
							// config, raises the flag again so the next packet retries.
							if (recorderInfo.audioConfigPending || recorderInfo.videoConfigPending)
							{
								if (recorderInfo.audioConfigPending && packetType == 8)
								{
									recorderInfo.audioConfigPending = false;
									if (packetItem.packet.getSize() <= 0)
										recorderInfo.audioConfigPending = true;
									else
									{
										int acodec = FLVUtils.getAudioCodec(packetItem.packet);
										// 10 = AAC
										if (acodec == 10 && !FLVUtils.isAudioCodecConfig(packetItem.packet))
										{
											configPacket = stream.getAudioCodecConfigPacket(packetItem.packet.getAbsTimecode());
											if (configPacket == null)
												recorderInfo.audioConfigPending = true;
										}
									}
								}
								else if (recorderInfo.videoConfigPending && packetType == 9)
								{
									recorderInfo.videoConfigPending = false;
									if (packetItem.packet.getSize() <= 0)
										recorderInfo.videoConfigPending = true;
									else
									{
										int vcodec = FLVUtils.getVideoCodec(packetItem.packet);
										// 7 = H.264
										if (vcodec == 7 && !FLVUtils.isVideoCodecConfig(packetItem.packet))
										{
											configPacket = stream.getVideoCodecConfigPacket(packetItem.packet.getAbsTimecode());
											if (configPacket == null)
												recorderInfo.videoConfigPending = true;
										}
									}
								}
							}							
							
							// Packets reach the recorder only while it holds a valid license.
							// Otherwise the codec state above is still updated, but nothing is
							// delivered.
							LicenseHolder lh = dvrRecorder.getLicenseHolder();
							if(configPacket != null)
							{
								// Sends a new packet built from the stored config data but stamped
								// with the current packet's timecode, so the recorder sees config
								// and media at the same time.
								AMFPacket sentPacket = new AMFPacket(configPacket.getType(), configPacket.getSrc(), configPacket.getSize());
								sentPacket.setAbsTimecode(packetItem.packet.getAbsTimecode());
								sentPacket.addData(configPacket.getData(), 0, configPacket.getSize());

								if(lh != null && lh.isValid())
									dvrRecorder.handlePacket(stream, sentPacket);
							}

							if(lh != null && lh.isValid())
								dvrRecorder.handlePacket(stream, packetItem.packet);
						}
						else if (packetItem.kind == COMMAND_RESETSTREAM)
						{
							resetRecorder(dvrRecorder, recorderInfo);
						}
						else if (packetItem.kind == COMMAND_CLOSE)
						{
							// A failure to remove the recorder from the stream map is logged, and
							// the license release below still runs.
							try
							{
								stream.getStreams().removeDvrRecorder(stream.getName());
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(logClass).error(FileChunk.split(9-35,"")+e.toString());
							}
							
							// drop license count
							LicenseHolder lh = dvrRecorder.getLicenseHolder();
							if (lh != null)
							{
								IApplicationInstance appInst = stream.getStreams().getAppInstance();
								int realLicenseType = 3;

								BigInteger m = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.split(518/91,""));
								BigInteger e = (BigInteger)MediaStreamBase.sinfo.get(Base64.insert("",11 * 7));
								byte[] midata = m.toByteArray();
								byte[] edata = e.toByteArray();
								
								// The copy is XORed byte by byte with midata, starting at offset
								// 11 and wrapping, so ModuleConnect.lc itself is left unchanged.
								byte[] lcTest1 = null;
								lcTest1 = new byte[ModuleConnect.lc.length];
								System.arraycopy(ModuleConnect.lc, 0, lcTest1, 0, ModuleConnect.lc.length);
								
								for(int i=0; i<lcTest1.length; i++)
								{
									lcTest1[i] ^= midata[(i+11) % midata.length];
								}
								
								synchronized(Server.getInstance().getLicenseCounter(realLicenseType))
								{
									((ApplicationInstance)appInst).getLicenseCounter(realLicenseType).disconnect(lh, lcTest1);
								}

								// verify the key bytes after disconnect
								byte[] lcTest2 = null;
								lcTest2 = new byte[ModuleConnect.lc.length];
								System.arraycopy(ModuleConnect.lc, 0, lcTest2, 0, ModuleConnect.lc.length);
								
								for(int i=0; i<ModuleConnect.lc.length; i++)
								{
									int k0 = lcTest2[i];
									lcTest2[i] ^= midata[(i+11) % midata.length];
									
									int k1 = lcTest2[i];
									lcTest2[i] ^= edata[(i+8) % edata.length];
									int k2 = lcTest2[i];
									
									if(lcTest1[i] != lcTest2[i])
									{
										WMSLoggerFactory.getLogger(null).error(Base64.insert("",444 / 74)+i+Base64.insert("",23 * 47)+lcTest1[i]+Base64.insert("",3 + 113)+lcTest2[i]+Base64.insert("",55 * 41)+k0+""+k1+""+k2+""+Base64.insert("",49 * 63)+midata.length+""+edata.length+FileChunk.split(-24- -10,"")+lcTest1.length+""+ModuleConnect.lc.length+""+lcTest2.length+"");
										System.exit(1);
				           			}
								}
							}
						}
					}
				}
				
				// Clearing scheduled and rechecking the queue happen in one lock hold. A producer
				// either sees scheduled still true and its item is picked up by the rescheduled
				// run, or it submits its own run.
				if (done)
				{
					synchronized (lock)
					{
						scheduled = false;
						scheduleIfPending();
					}
					
					return;
				}
			}
			catch (Exception ex)
			{
				// The loop continues after an exception. The failing item was already removed from
				// the queue, so it is not retried.
				WMSLoggerFactory.getLogger(logClass).error(FileChunk.split(11 * 33,"")+ex.toString());
				ex.printStackTrace();
			}
		}

	}
	
	/**
	 * Resetting RecorderInfo before the recorder makes the next audio and video packets repeat
	 * codec detection and config injection.
	 */
	private final void resetRecorder(ILiveStreamDvrRecorder recorder,RecorderInfo recorderInfo)
	{
		recorderInfo.reset();
		recorder.resetStream(stream);
	}
	
	public void close()
	{
		synchronized (lock)
		{
			packetQueue.add(new PacketHolder(COMMAND_CLOSE));
			if (!scheduled)
			{
				scheduled = true;
				threadPool.execute(this);
			}
		}
	}	
	
	/**
	 * Both codec values use -1 to mean no codec seen yet.
	 */
	class RecorderInfo
	{
		boolean audioConfigPending = true;
		boolean videoConfigPending = true;
		
		int videoCodec = -1;
		int audioCodec = -1;
		
		final void reset()
		{
			audioConfigPending = true;
			videoConfigPending = true;

			audioCodec = -1;
			videoCodec = -1;
		}
	}
}
