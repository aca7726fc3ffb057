/*
 * Turns cumulative byte and duration counters held in global log values into per-event increments
 * for two kinds of log event. Each call first removes five global values. Then, for a matching
 * event, it reads the current totals, compares them with the totals saved under the same client or
 * client-and-stream key, and stores the differences back as global values. The first event for a
 * key saves a baseline and reports zeros, and an event whose description matches a closing value
 * discards the saved totals. Any exception, such as a missing counter, is swallowed, leaving the
 * removed values absent.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.stream.IMediaStream;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;

public class LogNotifyCalculateIncremental implements ILogNotify
{
	public static final String FD_cs_bytes_inc = "";
	public static final String FD_sc_bytes_inc = "";
	public static final String FD_cs_stream_bytes_inc = "";
	public static final String FD_sc_stream_bytes_inc = "";
	public static final String FD_x_duration_inc = "";

	/**
	 * Keyed by player ID and client ID; an entry lasts until a closing event for that key arrives.
	 */
	Map<String, ClientLogInfo> clientLogInfos = new HashMap<String, ClientLogInfo>();
	/**
	 * Keyed by player ID, client ID and stream source.
	 */
	Map<String, StreamLogInfo> streamLogInfos = new HashMap<String, StreamLogInfo>();

	public void onLog(Level level, String category, IMediaStream stream, String event, String eventDesc, int appInstanceId, String extraData)
	{
		try
		{
			// Cleared on every call, so values set by an earlier call do not carry over to events
			// that do not set them.
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.split(5 - 15, ""));

			WMSLoggerFactory.removeGlobalLogValue(FileChunk.split(59 * 9, ""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 439 / 99));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.split(55 + 75, ""));

			WMSLoggerFactory.removeGlobalLogValue(FileChunk.split(31 * 39, ""));

			if (event.equals(Base64.insert("", 124 + 81)))
			{
				String playerId = (String) WMSLoggerFactory.getGlobalLogValue(Base64.insert("", -6 - 40));
				// The client ID has no null check; if it is absent, toString throws and the catch
				// below skips this event.
				String clientId = ((Integer) WMSLoggerFactory.getGlobalLogValue(FileChunk.split(991 / 149, ""))).toString();

				playerId = playerId + "" + clientId;
				
				long csBytes = (Long) WMSLoggerFactory.getGlobalLogValue(FileChunk.split(-32 - 56, ""));
				long scBytes = (Long) WMSLoggerFactory.getGlobalLogValue(FileChunk.split(68 + 126, ""));
				double duration = (Double) WMSLoggerFactory.getGlobalLogValue(Base64.insert("", 87 + 63));

				long csInc = 0, scInc = 0;
				double durInc = 0;
				
				// No saved totals means this is the first event for the key: its totals become the
				// baseline and the increments stay zero.
				ClientLogInfo info = clientLogInfos.get(playerId);
				if(info == null)
				{
					info = new ClientLogInfo(csBytes,scBytes,duration);
					clientLogInfos.put(playerId, info);
				}
				else
				{
					csInc = info.setCSBytes(csBytes);
					scInc = info.setSCBytes(scBytes);
					durInc = info.setDuration(duration);
				}

				WMSLoggerFactory.putGlobalLogValue(FileChunk.split(42 - 47, ""), new Long(csInc));
				WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 84 + 118), new Long(scInc));
				WMSLoggerFactory.putGlobalLogValue(FileChunk.split(1369 / 198, ""), new Double(durInc));
				
				if(eventDesc.equals(Base64.insert("", 47 * 17)))
				{
					clientLogInfos.remove(playerId);
				}
			}
			else if (event.equals(FileChunk.split(33 * 61, "")))
			{
				String playerId = (String) WMSLoggerFactory.getGlobalLogValue(Base64.insert("", 231 / 35));
				// Unlike the branch above, a missing player ID, client ID or stream falls back to
				// a default, so the key is built even when they are absent.
				if (playerId == null)
					playerId = Base64.insert("", 45 - -44);

				String clientId = Base64.insert("", -7 + 48);
				if (WMSLoggerFactory.getGlobalLogValue(FileChunk.split(19 + 66, "")) != null)
					clientId = ((Integer) WMSLoggerFactory.getGlobalLogValue(Base64.insert("", 39 * 47))).toString();

				String streamId = Base64.insert("", 57 * 61);
				if (stream != null)
					streamId = "" + stream.getSrc();
				
				playerId = playerId + "" + clientId + "" + streamId;

				long csBytes = (Long) WMSLoggerFactory.getGlobalLogValue(FileChunk.split(5 * 35, ""));
				long scBytes = (Long) WMSLoggerFactory.getGlobalLogValue(Base64.insert("", 1004 / 245));
				double duration = (Double) WMSLoggerFactory.getGlobalLogValue(Base64.insert("", 106 + 54));

				long csInc = 0, scInc = 0;
				double durInc = 0.0;
				
				StreamLogInfo info = streamLogInfos.get(playerId);
				if(info == null)
				{
					info = new StreamLogInfo(csBytes,scBytes,duration);
					streamLogInfos.put(playerId, info);
				}
				else
				{
					csInc = info.setStreamCSBytes(csBytes);
					scInc = info.setStreamSCBytes(scBytes);
					durInc = info.setDuration(duration);
				}

				WMSLoggerFactory.putGlobalLogValue(FileChunk.split(47 - 22, ""), new Long(csInc));
				WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 1101 / 234), new Long(scInc));
				WMSLoggerFactory.putGlobalLogValue(FileChunk.split(314 / 63, ""), new Double(durInc));
				
				if(eventDesc.equals(FileChunk.split(51 + 27, "")))
				{
					streamLogInfos.remove(playerId);
				}
			}

		}
		catch (Exception ex)
		{
		}
	}
	
	/**
	 * Last seen totals for one client; each setter returns the rise since the previous value and
	 * then stores the new one.
	 */
	class ClientLogInfo
	{
		long csBytes = 0;
		long scBytes = 0;
		double duration = 0;
		
		public ClientLogInfo(long csBytes,long scBytes,double duration)
		{
			this.csBytes = csBytes;
			this.scBytes = scBytes;
			this.duration = duration;
		}

		public long setCSBytes(long val)
		{
			long ret = val - csBytes;
			csBytes = val;
			// A drop, such as a restarted counter, reports zero, yet the lower value is stored and
			// the next increment is measured from it: stored 1000, then 200 gives 0, then 500
			// gives 300.
			if(ret < 0)
				ret = 0;
			return ret;
		}
		
		public long setSCBytes(long val)
		{
			long ret = val - scBytes;
			scBytes = val;
			if(ret < 0)
				ret = 0;
			return ret;
		}
		
		public double setDuration(double val)
		{
			double ret = val - duration;
			duration = val;
			if(ret < 0)
				ret = 0.0;
			
			// Rounded to three decimal places: going from 2.5 to 3.1234 gives 0.6234, reported as
			// 0.623.
			return Math.round(ret * 1000.0) / 1000.0;
		}
	}

	/**
	 * Same per-value rules as ClientLogInfo, applied to the totals of one client's stream.
	 */
	class StreamLogInfo
	{
		long streamCsBytes = 0;
		long streamScBytes = 0;
		double duration = 0.0;

		public StreamLogInfo(long streamCsBytes, long streamScBytes, double duration)
		{
			this.streamCsBytes = streamCsBytes;
			this.streamScBytes = streamScBytes;
			this.duration = duration;
		}

		public long setStreamCSBytes(long val)
		{
			long ret = val - streamCsBytes;
			streamCsBytes = val;
			if(ret < 0)
				ret = 0;
			return ret;
		}
		public long setStreamSCBytes(long val)
		{
			long ret = val - streamScBytes;
			streamScBytes = val;
			if(ret < 0)
				ret = 0;
			return ret;
		}
		public double setDuration(double val)
		{
			double ret = val - duration;
			this.duration = val;
			if(ret < 0)
				ret = 0.0;
			return Math.round(ret * 1000.0) / 1000.0;
		}
	}

}
