package org.apache.mina.common.support;

import org.apache.mina.common.IoFilter;

/**
 * Stand-in for the server maker's addition to MINA (not part of MINA 1.0.10): a listener told when
 * a write request is queued, when bytes of it are written and when it is complete.
 * Implemented by the RTP and client write listeners.
 */
public interface IWriteListener
{
	public void onQueWriteRequest(IoFilter.WriteRequest writeRequest);

	public void onWriteWriteRequest(IoFilter.WriteRequest writeRequest, long writeLength);

	public void onCompleteWriteRequest(IoFilter.WriteRequest writeRequest);
}
