package com.lanteza.wms.transcoder.model;

public abstract class TranscoderWorkerBase implements Runnable, ITranscoderWorker
{
}
