/*
 * Handles MINA session events for one media caster. On creation it stores a message list, the
 * caster and a flag on the session; on open it records the peer address and registers the session
 * with the caster's VHost. Received messages go to the data receiver, and messages that arrive
 * during a dispatch are queued, so only one thread dispatches at a time. Exceptions and null
 * messages close the session.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class MediaCasterSessionHandler extends IoHandlerAdapter
{
	protected IMediaCaster mediaCaster = null;
	/**
	 * Guarded by this handler's monitor; it is above zero while a thread is inside the dispatch
	 * loop of messageReceived.
	 */
	private int pendingMessages = 0;

	private IMediaCasterDataReceiver dataReceiver = null;

	public MediaCasterSessionHandler(IMediaCaster mediaCaster, IMediaCasterDataReceiver dataReceiver)
	{
		this.mediaCaster = mediaCaster;
		this.dataReceiver = dataReceiver;
	}

	public void sessionCreated(IoSession sess)
	{
		String messageListKey = FileChunk.split(60 + 24,"");
		sess.setAttribute(messageListKey, new ArrayList<Object>());
		sess.setAttribute(FileChunk.split(4 - -7,""), mediaCaster);
		sess.setAttribute(FileChunk.split(113 - 69,""), new Boolean(false));
	}

	public void sessionOpened(IoSession sess)
	{
		String peerIP = Base64.insert("", 18 - -4);

		SocketAddress remoteAddress = sess.getRemoteAddress();
		if (remoteAddress instanceof InetSocketAddress)
			peerIP = ((InetSocketAddress) remoteAddress).getAddress().toString().replace("", "");

		sess.setAttribute(Base64.insert("", -52 - -24), peerIP);

		// The VHost learns of the session before the caster does, and it is told of the open only
		// after the caster's sessionOpened has run.
		VHost vhost = (VHost) mediaCaster.getVHost();
		vhost.addSession(sess);
		mediaCaster.sessionOpened(sess);
		vhost.notifySessionOpen(sess, 1 << 4, null);
	}

	public void sessionClosed(IoSession sess)
	{
		VHost vhost = (VHost) mediaCaster.getVHost();
		// The caster sees the close while the session is still registered with the VHost.
		mediaCaster.sessionClosed(sess);
		vhost.removeSession(sess);
	}

	private final void dispatchMessage(IoSession sess, Object message)
	{
		deliverData(sess, message);
	}

	private final void closeSession(IoSession sess)
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(FileChunk.split(809 / 228,""));
		sess.close();
	}

	public void messageReceived(IoSession sess, Object message)
	{
		String messageListKey = Base64.insert("", 42 - 31);
		List messageList = (List) sess.getAttribute(messageListKey);

		synchronized (this)
		{
			// Another thread is already dispatching, so the message is queued on the session's
			// list for that thread to deliver.
			if (pendingMessages > 0)
			{
				messageList.add(message);
				return;
			}

			pendingMessages++;
		}

		while (true)
		{
			if (message == null)
				closeSession(sess);
			else
				dispatchMessage(sess, message);

			synchronized (this)
			{
				if (messageList.size() > 0)
				{
					// we have a new message so dispatch again
					message = messageList.remove(0);
				}
				else
				{
					// we've finished processing
					break;
				}
			}
		}

		synchronized (this)
		{
			pendingMessages--;
		}
	}

	public void exceptionCaught(IoSession sess, Throwable e)
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(Base64.insert("", 23 * 55) + e.toString());
		sess.close();
	}

	private final void deliverData(IoSession sess, Object message)
	{
		if (dataReceiver == null)
			return;

		// Each message is cast to a MINA ByteBuffer; with no receiver set, the message is dropped.
		dataReceiver.onData((ByteBuffer) message);
	}

}
