package com.lanteza.wms.drm.module.verimatrix;

/**
 * The Verimatrix resource mapped to a stream. The inherited field a holds the resource id; the
 * fields a, b and c of this class hold the key rotate interval (or mode) in milliseconds and the
 * number of live and VOD chunks that share one key.
 */
public class VerimatrixResourceToStream extends VerimatrixResource
{
	public String streamName = null;
	public long positionCount = -1;
	/**
	 * These a, b and c hide the inherited fields. getPositionId and equals still read the
	 * inherited ones.
	 */
	public int a = -1;
	public int b = 0;
	public int c = 0;
}
