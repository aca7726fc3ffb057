package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerWrapperReChunkMPEGTS implements IRTPDePacketizerWrapper
{
	private IRTPDePacketizer dePacketizer = null;
	private byte[] pendingBytes = null;

	public WMSProperties getProperties()
	{
		return dePacketizer.getProperties();
	}

	public RTPDePacketizerWrapperReChunkMPEGTS()
	{
	}

	@Override
	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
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
	}

	@Override
	public void handleRTPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{
		// Prepend any pending packet data to the incoming packet
		boolean modifiedPacket = false;
		if (pendingBytes != null)
		{
			byte[] tmp = new byte[len + pendingBytes.length];
			System.arraycopy(pendingBytes, 0, tmp, 0, pendingBytes.length);
			System.arraycopy(bytes, offset, tmp, pendingBytes.length, len);
			bytes = tmp;
			offset = 0;
			len = bytes.length;
			pendingBytes = null;
			modifiedPacket = true;
		}

		// find the MPEG TS sync byte
		boolean foundTSSync = false;
		for (int i = 0; i < len; i++)
		{
			if (bytes[offset + i] == 0x47)
			{
				int maxPackets = (len - i) / 188;
				if (maxPackets >= 3 || (i == 0 && (len % 188) == 0))
				{
					// ensure that every following 188 byte chunk starts
					// with a sync byte, either with at least 3 packets
					// or with the sync byte at the very beginning of the
					// packet and the packet an even multiple of 188 bytes.
					int pos = i;
					for (int j = 0; j < maxPackets; j++)
					{
						if (bytes[offset + pos] != 0x47)
						{
							foundTSSync = false;
							break;
						}
						else
						{
							foundTSSync = true;
						}
						pos += 188;
					}
					if (foundTSSync)
					{
						if (i != 0 || maxPackets * 188 != len)
						{
							offset += i;
							len -= i;
							modifiedPacket = true;
						}
						break;
					}
				}
				else
				{
					// Not enough data looking forward so enqueue data from
					// this sync byte on to pending queue and look forward
					// to next frame.
					pendingBytes = new byte[len - i];
					System.arraycopy(bytes, offset + i, pendingBytes, 0, pendingBytes.length);
					len = 0;
					modifiedPacket = true;
					foundTSSync = true;
					break;
				}
			}
		}

		// handle bytes that didn't have sync at all. No packet boundary can
		// start within these bytes, so drop them and look forward to next frame
		if (foundTSSync == false)
		{
			pendingBytes = null;
			len = 0;
		}

		if (len >= 188)
		{
			// store any bytes after the last 188 byte chunk multiple to the
			// pending queue
			int overflow = (len % 188);
			if (overflow > 0)
			{
				pendingBytes = new byte[overflow];
				System.arraycopy(bytes, offset + (len - pendingBytes.length), pendingBytes, 0, pendingBytes.length);
				len -= pendingBytes.length;
			}
			dePacketizer.handleRTPPacket(socketAddr, rtpTrack, bytes, offset, len);
		}
		else if (len > 0)
		{
			pendingBytes = new byte[len];
			System.arraycopy(bytes, offset, pendingBytes, 0, pendingBytes.length);
		}
		if (pendingBytes != null)
		{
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
	}

	@Override
	public void startup(RTPTrack track)
	{
		dePacketizer.startup(track);
	}

	@Override
	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return dePacketizer.getReceiverReportHandler();
	}

}
