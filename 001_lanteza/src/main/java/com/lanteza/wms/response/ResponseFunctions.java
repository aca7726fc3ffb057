package com.lanteza.wms.response;

import com.lanteza.util.IFasterByteArrayOutputStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The queue of RTMP messages waiting to be sent to one connection.
 */
public class ResponseFunctions
{
	private List<ResponseFunction> functions = new ArrayList<ResponseFunction>();

	public void add(ResponseFunction function)
	{
		synchronized (functions)
		{
			functions.add(function);
		}
	}

	public void clear()
	{
		synchronized (functions)
		{
			functions.clear();
		}
	}

	public boolean isPending()
	{
		synchronized (functions)
		{
			return functions.size() > 0;
		}
	}

	/**
	 * Writes the queued messages in order and removes them from the queue. A message marked
	 * doBreak ends this output: the messages after it wait for the next one.
	 */
	public int output(IFasterByteArrayOutputStream out, int chunkSize)
	{
		// Removes under the lock and writes outside it, so add is not blocked by slow writes.
		List<ResponseFunction> toSend = new ArrayList<ResponseFunction>();
		synchronized (functions)
		{
			while (functions.size() > 0)
			{
				ResponseFunction function = functions.remove(0);
				toSend.add(function);
				// The doBreak function itself is sent; only the ones after it wait.
				if (function.doBreak)
					break;
			}
		}

		int written = 0;
		// out must also be an OutputStream, else the cast throws ClassCastException.
		OutputStream os = (OutputStream)out;
		for (ResponseFunction function : toSend)
			written += function.write(os, chunkSize);
		return written;
	}
}
