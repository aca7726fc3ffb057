package com.lanteza.wms.drm.module.verimatrix;

/**
 * One key position of a Verimatrix key file: a is the resource (key file) id, b the position in
 * the key file, c the key file type (the stream or session it was asked for), d the key bytes,
 * e the key location, f the location base and g when it was last fetched or asked for.
 */
public class VerimatrixResource
{
	public long a = -1;
	public long b = 0;
	public String c = null;
	public byte[] d = null;
	public String e = null;
	public String f = null;
	public long g = -1;

	public VerimatrixResource()
	{
	}

	public VerimatrixResource(long resourceId, long position, String streamName)
	{
		this.a = resourceId;
		this.b = position;
		this.c = streamName;
	}

	/**
	 * Example: resource 12, position 3 and stream "cam1" give "12/3/cam1". A null stream name
	 * gives the text "null".
	 */
	public static String getPositionId(long resourceId, long position, String streamName)
	{
		return resourceId + "/" + position + "/" + streamName;
	}

	public String getPositionId()
	{
		return getPositionId(a, b, c);
	}

	/**
	 * Equality and the hash use only the position id, so the key bytes, the location and the time
	 * are ignored.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof VerimatrixResource))
			return false;
		return getPositionId().equals(((VerimatrixResource)obj).getPositionId());
	}

	@Override
	public int hashCode()
	{
		return getPositionId().hashCode();
	}
}
