package org.apache.mina.common;

import java.net.SocketAddress;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the server maker's patched MINA filter interface (MINA 1.0.10's IoFilter plus the
 * id the maker gave each write request). It declares every member of MINA 1.0.10's IoFilter,
 * IoFilter.NextFilter and IoFilter.WriteRequest with the same signature, so the filters of the MINA
 * jar implement it; a write request gets its id, in the order requests are made, when it is made.
 * The ids are read by the RTP and client write listeners and by IoSession.getFirstWriteRequestId.
 */
public interface IoFilter
{
	public void init() throws Exception;

	public void destroy() throws Exception;

	public void onPreAdd(IoFilterChain parent, String name, NextFilter nextFilter) throws Exception;

	public void onPostAdd(IoFilterChain parent, String name, NextFilter nextFilter) throws Exception;

	public void onPreRemove(IoFilterChain parent, String name, NextFilter nextFilter) throws Exception;

	public void onPostRemove(IoFilterChain parent, String name, NextFilter nextFilter) throws Exception;

	public void sessionCreated(NextFilter nextFilter, IoSession session) throws Exception;

	public void sessionOpened(NextFilter nextFilter, IoSession session) throws Exception;

	public void sessionClosed(NextFilter nextFilter, IoSession session) throws Exception;

	public void sessionIdle(NextFilter nextFilter, IoSession session, IdleStatus status) throws Exception;

	public void exceptionCaught(NextFilter nextFilter, IoSession session, Throwable cause) throws Exception;

	public void messageReceived(NextFilter nextFilter, IoSession session, Object message) throws Exception;

	public void messageSent(NextFilter nextFilter, IoSession session, Object message) throws Exception;

	public void filterClose(NextFilter nextFilter, IoSession session) throws Exception;

	public void filterWrite(NextFilter nextFilter, IoSession session, WriteRequest writeRequest) throws Exception;

	public interface NextFilter
	{
		public void sessionCreated(IoSession session);

		public void sessionOpened(IoSession session);

		public void sessionClosed(IoSession session);

		public void sessionIdle(IoSession session, IdleStatus status);

		public void exceptionCaught(IoSession session, Throwable cause);

		public void messageReceived(IoSession session, Object message);

		public void messageSent(IoSession session, Object message);

		public void filterWrite(IoSession session, WriteRequest writeRequest);

		public void filterClose(IoSession session);
	}

	/**
	 * A message to write, the future told when it is written and where it goes (null: the
	 * session's remote address), with its id.
	 */
	public static class WriteRequest
	{
		private static final AtomicLong nextWriteId = new AtomicLong();

		private static final WriteFuture UNUSED_FUTURE = new UnusedWriteFuture();

		private final Object message;
		private final WriteFuture future;
		private final SocketAddress destination;
		private final long writeId = nextWriteId.getAndIncrement();

		public WriteRequest(Object message)
		{
			this(message, null, null);
		}

		public WriteRequest(Object message, WriteFuture future)
		{
			this(message, future, null);
		}

		public WriteRequest(Object message, WriteFuture future, SocketAddress destination)
		{
			if (message == null)
				throw new NullPointerException("message");
			this.message = message;
			this.future = future == null ? UNUSED_FUTURE : future;
			this.destination = destination;
		}

		public WriteFuture getFuture()
		{
			return future;
		}

		public Object getMessage()
		{
			return message;
		}

		public SocketAddress getDestination()
		{
			return destination;
		}

		/**
		 * The id of this request; requests made later have higher ids.
		 */
		public long getWriteId()
		{
			return writeId;
		}

		public String toString()
		{
			return message.toString();
		}

		/**
		 * The future of a request nobody waits for: it is always ready and takes no listeners.
		 */
		private static class UnusedWriteFuture implements WriteFuture
		{
			public boolean isWritten()
			{
				return false;
			}

			public void setWritten(boolean written)
			{
			}

			public IoSession getSession()
			{
				return null;
			}

			public Object getLock()
			{
				return this;
			}

			public void join()
			{
			}

			public boolean join(long timeoutInMillis)
			{
				return true;
			}

			public boolean isReady()
			{
				return true;
			}

			public void addListener(IoFutureListener listener)
			{
				throw new IllegalStateException("A request nobody waits for takes no listener.");
			}

			public void removeListener(IoFutureListener listener)
			{
				throw new IllegalStateException("A request nobody waits for takes no listener.");
			}
		}
	}
}
