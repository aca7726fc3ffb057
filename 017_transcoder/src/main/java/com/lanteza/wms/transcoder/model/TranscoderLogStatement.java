package com.lanteza.wms.transcoder.model;

public class TranscoderLogStatement
{
}
