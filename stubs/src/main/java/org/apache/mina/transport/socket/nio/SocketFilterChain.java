package org.apache.mina.transport.socket.nio;

import java.io.IOException;
import java.util.Iterator;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter.WriteRequest;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.AbstractIoFilterChain;
import org.apache.mina.util.Queue;

/**
 * Stand-in for the server maker's patched filter chain of MINA's socket transport (MINA 1.0.10's
 * SocketFilterChain plus FastMinaMessage). A buffer whose extra is a FastMinaMessage (written by
 * the RTMP response encoder and the server handler) goes on the wire as the message's buffers, one
 * after the other and without copying them; the buffer that carries the message is then sent as
 * done, so its write future and messageSent come once the whole message is written. Every other
 * buffer is queued for the session's I/O processor as MINA does.
 */
class SocketFilterChain extends AbstractIoFilterChain
{
	SocketFilterChain(IoSession parent)
	{
		super(parent);
	}

	protected void doWrite(IoSession session, WriteRequest writeRequest)
	{
		SocketSessionImpl socketSession = (SocketSessionImpl)session;
		Queue writeRequestQueue = socketSession.getWriteRequestQueue();
		ByteBuffer buffer = (ByteBuffer)writeRequest.getMessage();

		Object extra = buffer.getExtra();
		synchronized (writeRequestQueue)
		{
			if (extra instanceof FastMinaMessage)
			{
				buffer.setExtra(null);
				Iterator<?> iter = ((FastMinaMessage)extra).getBuffers().iterator();
				while (iter.hasNext())
				{
					ByteBuffer part = toPart(iter.next());
					if (part == null || !part.hasRemaining())
						continue;
					// MINA's I/O processor resets each written buffer to its mark; without one the
					// reset throws.
					part.mark();
					socketSession.increaseScheduledWriteBytes(part.remaining());
					writeRequestQueue.push(new PartWriteRequest(part));
				}

				// the carrier itself does not go on the wire
				buffer.mark();
				buffer.position(buffer.limit());
				socketSession.increaseScheduledWriteRequests();
			}
			else
			{
				buffer.mark();
				int remaining = buffer.remaining();
				if (remaining == 0)
					socketSession.increaseScheduledWriteRequests();
				else
					socketSession.increaseScheduledWriteBytes(remaining);
			}
			writeRequestQueue.push(writeRequest);
		}

		if (session.getTrafficMask().isWritable())
			socketSession.getIoProcessor().flush(socketSession);
	}

	/**
	 * The parts of a FastMinaMessage are not messages of their own: messageSent is told once, for
	 * the buffer that carried them.
	 */
	public void fireMessageSent(IoSession session, WriteRequest request)
	{
		// MINA's chain fires messageSent for every finished request; this one skips parts.
		if (request instanceof PartWriteRequest)
			return;
		super.fireMessageSent(session, request);
	}

	protected void doClose(IoSession session) throws IOException
	{
		SocketSessionImpl socketSession = (SocketSessionImpl)session;
		socketSession.getIoProcessor().remove(socketSession);
	}

	/**
	 * A view of one buffer of a FastMinaMessage (a MINA or a NIO buffer) from its position to its
	 * limit; the buffer itself is left as it is and is not released by the transport.
	 */
	private static ByteBuffer toPart(Object part)
	{
		java.nio.ByteBuffer nioBuffer = null;
		if (part instanceof ByteBuffer)
			nioBuffer = ((ByteBuffer)part).buf();
		else if (part instanceof java.nio.ByteBuffer)
			nioBuffer = (java.nio.ByteBuffer)part;
		if (nioBuffer == null)
			return null;

		ByteBuffer view = ByteBuffer.wrap(nioBuffer.duplicate());
		view.setPooled(false);
		return view;
	}

	private static class PartWriteRequest extends WriteRequest
	{
		PartWriteRequest(ByteBuffer part)
		{
			super(part);
		}
	}
}
