package com.lanteza.wms.sip;

import com.lanteza.wms.rtsp.RTSPStatics;

/**
 * SIP status codes: SIP shares the status codes and their texts (setStatus) with RTSP
 */
public class SIPStatics extends RTSPStatics
{
}
