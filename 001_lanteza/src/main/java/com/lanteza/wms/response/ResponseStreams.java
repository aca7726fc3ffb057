package com.lanteza.wms.response;

import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The play streams of one connection that have media waiting to be sent.
 */
public class ResponseStreams
{
	private List<IMediaStream> streams = new ArrayList<IMediaStream>();

	public void addStreamResponse(IMediaStream stream)
	{
		synchronized (streams)
		{
			// A stream is listed at most once however often it is added.
			if (!streams.contains(stream))
				streams.add(stream);
		}
	}

	public boolean isPending()
	{
		synchronized (streams)
		{
			return streams.size() > 0;
		}
	}

	/**
	 * Lets the player of each waiting stream write its media to the output and counts it on the client.
	 */
	public int output(IFasterByteArrayOutputStream out, Client client)
	{
		List<IMediaStream> toSend = null;
		synchronized (streams)
		{
			// Copies and clears under the lock. A stream added during output waits for the next
			// call.
			toSend = new ArrayList<IMediaStream>(streams);
			streams.clear();
		}

		int written = 0;
		OutputStream os = (OutputStream)out;
		for (IMediaStream stream : toSend)
		{
			IMediaStreamPlay player = stream.getPlayer();
			// Streams without a player leave the queue without any output.
			if (player == null)
				continue;

			// audio bytes, audio messages, video bytes, video messages, data bytes, data messages
			long[] outStats = new long[6];
			int streamWritten = player.play(os, client.getRespAMFAudioObj(stream), client.getRespAMFVideoObj(stream), client.getRespAMFDataObj(stream), outStats);
			written += streamWritten;
			// The message count is the sum of audio, video and data messages.
			client.incrementMediaOutBytes(streamWritten, outStats[1] + outStats[3] + outStats[5]);
		}
		return written;
	}
}
