/*
 * Forwards every packet and lifecycle call to a wrapped de-packetizer and, when startup can open a
 * file for the track, also appends each RTP and RTCP packet to it as a record. Each record holds a
 * prefix string, the packet length and the milliseconds since the first recorded packet as longs,
 * then the raw bytes. The file name joins the stream name and the track's RTP input port and is
 * passed through the application's stream file mapper. An existing file is versioned before a new
 * one is opened. lock guards raf and startTime across the packet paths, startup and shutdown.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.SocketAddress;

public class RTPDePacketizerWrapperPortRecorder implements IRTPDePacketizerWrapper
{

	private IRTPDePacketizer dePacketizer = null;
	/**
	 * Target file, kept so errors and the close message can name it.
	 */
	private File f = null;
	private RandomAccessFile raf = null;
	private Object lock = new Object();
	/**
	 * -1 until the first record; shared by the RTP and RTCP paths so both use one time origin.
	 */
	private long startTime = -1;

	public WMSProperties getProperties()
	{
		return dePacketizer.getProperties();
	}

	public RTPDePacketizerWrapperPortRecorder()
	{
	}

	@Override
	public boolean canHandle(RTPTrack track)
	{
		return dePacketizer.canHandle(track);
	}

	@Override
	public void handleRTCPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{
		dePacketizer.handleRTCPPacket(socketAddr, rtpTrack, bytes, offset, len);

		// Without an open file the packet is only forwarded.
		if (raf != null)
		{
			synchronized (lock)
			{
				try
				{
					long currentTime = System.currentTimeMillis();
					if (startTime == -1)
					{
						startTime = currentTime;
					}
					// Elapsed wall time, e.g. a packet 250 ms after the first recorded one stores
					// 250.
					long elapsedTime = currentTime - startTime;

					// The RTCP path writes its own prefix string, separate from the one the RTP
					// path writes.
					String prefix = FileChunk.split(950 / 189, "");

					raf.write(prefix.getBytes());
					raf.write(BufferUtils.longToByteArray(len));
					raf.write(BufferUtils.longToByteArray(elapsedTime));
					raf.write(bytes, offset, len);
				}
				catch (Exception e)
				{
					// A write failure is only logged; the packet has already been forwarded.
					WMSLoggerFactory.getLogger(null).error(FileChunk.split(343 / 88, "") + f + Base64.insert("", 90 + 87) + e.toString());
				}
			}
		}
	}

	@Override
	public void handleRTPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{

		// Forwarding happens first, so recording cannot delay or block delivery.
		dePacketizer.handleRTPPacket(socketAddr, rtpTrack, bytes, offset, len);

		if (raf != null)
		{
			synchronized (lock)
			{
				try
				{
					long currentTime = System.currentTimeMillis();
					if (startTime == -1)
					{
						startTime = currentTime;
					}
					long elapsedTime = currentTime - startTime;

					String prefix = FileChunk.split(45 * 35, "");

					raf.write(prefix.getBytes());
					raf.write(BufferUtils.longToByteArray(len));
					raf.write(BufferUtils.longToByteArray(elapsedTime));
					raf.write(bytes, offset, len);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.split(-6 - 61, "") + f + FileChunk.split(31 * 47, "") + e.toString());
				}
			}
		}

	}

	@Override
	public void init(RTPContext RTPContext, RTPDePacketizerItem dePacketizerItem)
	{
		dePacketizer.init(RTPContext, dePacketizerItem);
	}

	@Override
	public void setProperties(WMSProperties props)
	{
		dePacketizer.setProperties(props);
	}

	@Override
	public void shutdown(RTPTrack track)
	{
		dePacketizer.shutdown(track);
		if (raf != null)
		{
			synchronized (lock)
			{
				try
				{
					raf.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.insert("", 682 / 186) + f + FileChunk.split(89 - 13, "") + e.toString());
				}
				// Cleared even if close failed, so later packets are only forwarded.
				raf = null;
			}
			WMSLoggerFactory.getLogger(null).info(FileChunk.split(314 / 100, "") + f);
		}
	}

	@Override
	public void startup(RTPTrack track)
	{
		dePacketizer.startup(track);

		// record here

		RTPStream stream = track.getStream();
		// Without a stream or application instance nothing is recorded and packets are only
		// forwarded.
		if (stream == null)
			return;

		IApplicationInstance appInstance = stream.getAppInstance();
		if (appInstance == null)
			return;

		IMediaStream netStream = stream.getStream();

		String tmpName = stream.getStreamName() + "" + track.getRTPInPortNum();

		// A null result leaves raf null, so no recording takes place.
		f = appInstance.getStreamFileMapper().streamToFileForWrite(netStream, tmpName, FileChunk.split(95 + 87, ""), null);
		if (f != null)
		{
			try
			{
				if (f.exists())
				{
					// Moves an existing file aside so the new recording does not overwrite it.
					FileUtils.versionFile(f);
				}
				synchronized (lock)
				{
					raf = new WowzaRandomAccessFile(f, Base64.insert("", 117 - 42));
				}
			}
			catch (Exception e)
			{
				// If opening fails raf stays null, yet the message below is still logged.
				WMSLoggerFactory.getLogger(null).error(FileChunk.split(-48 - 24, "") + f + Base64.insert("", 110 + 126) + e.toString());
			}
			WMSLoggerFactory.getLogger(null).info(Base64.insert("", -52 - -25) + f);
		}
	}

	@Override
	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return dePacketizer.getReceiverReportHandler();
	}

	@Override
	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
	}

}
