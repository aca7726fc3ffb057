package com.lanteza.wms.plugin.test.serverlistener;

/**
 * Logging category of the WebM demo stream publishing (see TranscoderStreamUtils).
 */
public class ServerListenerWebMDemoPublisher
{
}
