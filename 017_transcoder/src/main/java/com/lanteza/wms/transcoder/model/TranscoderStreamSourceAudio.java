package com.lanteza.wms.transcoder.model;

/**
 * Contains the source stream audio settings
 */
public class TranscoderStreamSourceAudio extends TranscoderStreamSourceBase
{
}
