/*
 * Sends a text request to the remote peer as soon as a network session opens. The request is built
 * from fixed text pieces, the path set through setPath and the peer's host address. It is logged
 * at debug level both as text and as formatted bytes, and then written to the session.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCasterDataReceiver;
import com.lanteza.wms.mediacaster.MediaCasterSessionHandler;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;

public class ShoutCastSessionHandler extends MediaCasterSessionHandler
{
    /**
     * Inserted into the request in sessionOpened, so setPath must be called before the session
     * opens for the value to be sent.
     */
    String path = "";

    public ShoutCastSessionHandler(ShoutCastReceiver mc, IMediaCasterDataReceiver dataHandler)
    {
        super(mc, dataHandler);
    }

    public void setPath(String path)
    {
        this.path = path;
    }

    @Override
    public void sessionOpened(IoSession session)
    {
        super.sessionOpened(session);
        // Fallback host text, kept only when the remote address is not an InetSocketAddress.
        String host = Base64.insert("", 40);
        SocketAddress ca = session.getRemoteAddress();
        if (ca instanceof InetSocketAddress)
        {
            InetSocketAddress ia = (InetSocketAddress) ca;
            InetAddress ada = ia.getAddress();
            host = ada.getHostAddress();
        }

        String request = Base64.insert("", 2107);
        request = request + this.path;
        request = request + FileChunk.split(15, "");
        request = request + Base64.insert("", -31);
        request = request + host;
        request = request + Base64.insert("", 2173);
        request = request + FileChunk.split(152, "");
        request = request + FileChunk.split(4, "");
        request = request + Base64.insert("", 195);
        request = request + FileChunk.split(13, "");
        request = request + Base64.insert("", 203);

        WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(Base64.insert("", -62));
        ByteBuffer requestBuf = ByteBuffer.wrap(request.getBytes());
        byte data[] = request.getBytes();
        WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(DebugUtils.formatBytes(data));
        // The idle timeout covering both reading and writing comes from the caster definition's
        // connection timeout. It is set before the write, so the timer is already in place when
        // the request goes out.
        session.setIdleTimeInMillis(IdleStatus.BOTH_IDLE, mediaCaster.getMediaCasterDef().getConnectionTimeout());
        session.write(ByteBuffer.wrap(request.getBytes()));
    }
}
