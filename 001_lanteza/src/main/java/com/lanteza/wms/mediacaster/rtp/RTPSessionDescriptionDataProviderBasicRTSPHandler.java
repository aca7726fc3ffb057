/*
 * Adapts MINA session events into calls on one worker. Open, close, received data and idle events
 * each pass the session to the matching worker method, while errors are logged at debug level and
 * end the session. Session creation needs no action, since the worker's work begins at
 * sessionOpened.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class RTPSessionDescriptionDataProviderBasicRTSPHandler extends IoHandlerAdapter
{
	RTPSessionDescriptionDataProviderBasicRTSPWorker worker = null;
	
	public RTPSessionDescriptionDataProviderBasicRTSPHandler(RTPSessionDescriptionDataProviderBasicRTSPWorker worker)
	{
		this.worker = worker;
	}
	
	@Override
	public void sessionCreated(IoSession session)
	{
	}
	
	@Override
    public void sessionOpened(IoSession session){
		worker.onOpen(session);
	}
	
	@Override
	public void sessionClosed(IoSession session){
		worker.onClose(session);
	}
	
	@Override
	public void messageReceived(IoSession session, Object message){
		// The cast expects raw ByteBuffer messages, so no filter on the session may turn them into
		// another type.
		worker.onMessage(session, (ByteBuffer)message);
	}
	
	@Override
	public void sessionIdle(IoSession session, IdleStatus status){
		worker.onIdle(session);
	}

    @Override
    public void exceptionCaught(IoSession session, Throwable cause) 
    {
    	WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPHandler.class).debug(Base64.insert("", -49 - -27)+cause.toString());
        // Closing here makes MINA deliver sessionClosed, so the worker's onClose still runs after
        // an error.
        session.close();
    }
}
