package com.lanteza.wms.rtp.depacketizer;

/**
 * Marks a transcoder that a depacketizer can hand its decoded frames to
 */
public interface ITranscode
{
}
