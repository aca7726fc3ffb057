package org.apache.mina.common.support;

import java.util.IdentityHashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.IoFilterAdapter;
import org.apache.mina.common.IoFilterChain;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.FastMinaMessage;

/**
 * Stand-in for the server maker's additions to MINA that go with IWriteListener (not part of MINA
 * 1.0.10): the work behind IoSession.addWriteListener, clearWriteListeners and
 * getFirstWriteRequestId of the stand-in IoSession (used by ServerHandler, Client, the RTSP and SIP
 * request adapters, RTMPRequestAdapter and LiveMediaStreamReceiver). On MINA 1.0.10 a listener is
 * added as a filter at the end of the session's filter chain that tells it when a write request
 * is queued and, once its message is sent, how many bytes were written and that the request is
 * complete.
 */
public class WriteListenerSupport
{
	/**
	 * The id of a write request (IoFilter.WriteRequest.getWriteId of the addition)
	 */
	public static long getWriteId(IoFilter.WriteRequest writeRequest)
	{
		return writeRequest.getWriteId();
	}

	public static void addWriteListener(IoSession session, IWriteListener writeListener)
	{
		String name = "writeListener-" + System.identityHashCode(writeListener);
		if (!session.getFilterChain().contains(name))
			session.getFilterChain().addLast(name, new WriteListenerFilter(writeListener));
	}

	/**
	 * Removes every write listener added to the session (IoSession.clearWriteListeners of the addition).
	 */
	public static void clearWriteListeners(IoSession session)
	{
		for (Object entry : session.getFilterChain().getAll())
		{
			IoFilterChain.Entry filterEntry = (IoFilterChain.Entry)entry;
			if (filterEntry.getFilter() instanceof WriteListenerFilter)
				session.getFilterChain().remove(filterEntry.getName());
		}
	}

	/**
	 * The id of the oldest write request of the session that is not sent yet, -1 if none
	 * (IoSession.getFirstWriteRequestId of the addition); only requests seen by a write listener count.
	 */
	public static long getFirstWriteRequestId(IoSession session)
	{
		long firstId = -1;
		for (Object entry : session.getFilterChain().getAll())
		{
			IoFilter filter = ((IoFilterChain.Entry)entry).getFilter();
			if (!(filter instanceof WriteListenerFilter))
				continue;
			WriteListenerFilter listenerFilter = (WriteListenerFilter)filter;
			synchronized(listenerFilter.pendingRequests)
			{
				for (IoFilter.WriteRequest writeRequest : listenerFilter.pendingRequests.values())
				{
					long id = getWriteId(writeRequest);
					if (firstId < 0 || id < firstId)
						firstId = id;
				}
			}
		}
		return firstId;
	}

	/**
	 * The bytes a message puts on the wire: those of the FastMinaMessage a buffer carries, else
	 * the remaining bytes of a buffer.
	 */
	private static int getLength(Object message)
	{
		if (!(message instanceof ByteBuffer))
			return 0;
		ByteBuffer buffer = (ByteBuffer)message;
		if (buffer.getExtra() instanceof FastMinaMessage)
			return ((FastMinaMessage)buffer.getExtra()).getContentLength();
		return buffer.remaining();
	}

	static class WriteListenerFilter extends IoFilterAdapter
	{
		private IWriteListener writeListener = null;
		private Map<Object, IoFilter.WriteRequest> pendingRequests = new IdentityHashMap<Object, IoFilter.WriteRequest>();
		private Map<Object, Integer> pendingLengths = new IdentityHashMap<Object, Integer>();

		WriteListenerFilter(IWriteListener writeListener)
		{
			this.writeListener = writeListener;
		}

		public void filterWrite(NextFilter nextFilter, IoSession session, IoFilter.WriteRequest writeRequest) throws Exception
		{
			Object message = writeRequest.getMessage();
			synchronized(pendingRequests)
			{
				pendingRequests.put(message, writeRequest);
				pendingLengths.put(message, Integer.valueOf(getLength(message)));
			}
			writeListener.onQueWriteRequest(writeRequest);
			nextFilter.filterWrite(session, writeRequest);
		}

		public void messageSent(NextFilter nextFilter, IoSession session, Object message) throws Exception
		{
			IoFilter.WriteRequest writeRequest = null;
			Integer length = null;
			synchronized(pendingRequests)
			{
				writeRequest = pendingRequests.remove(message);
				length = pendingLengths.remove(message);
			}
			if (writeRequest != null)
			{
				writeListener.onWriteWriteRequest(writeRequest, length == null ? 0 : length.intValue());
				writeListener.onCompleteWriteRequest(writeRequest);
			}
			nextFilter.messageSent(session, message);
		}
	}
}
