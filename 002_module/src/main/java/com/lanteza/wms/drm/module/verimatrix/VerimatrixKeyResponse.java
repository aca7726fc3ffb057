package com.lanteza.wms.drm.module.verimatrix;

/**
 * The answer of the Verimatrix key server to a key file request.
 */
public class VerimatrixKeyResponse
{
	public int code = 0;
	public byte[] key = null;
	public String location = null;
	public String locationBase = null;

	/**
	 * A key counts as good only with a 2xx code and a key of at least one byte.
	 */
	public boolean isGoodKey()
	{
		return code >= 200 && code < 300 && key != null && key.length > 0;
	}
}
