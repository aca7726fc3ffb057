package com.lanteza.wms.transcoder.model;

/**
 * Contains the source stream data settings
 */
public class TranscoderStreamSourceData extends TranscoderStreamSourceBase
{
}
