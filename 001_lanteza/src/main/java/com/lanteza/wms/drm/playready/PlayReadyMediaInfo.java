package com.lanteza.wms.drm.playready;

/**
 * PlayReady protection header of a movie: the DRM system id and the header data that goes with it.
 */
public class PlayReadyMediaInfo
{
	private byte[] systemId = null;
	private byte[] extraData = null;

	public byte[] getSystemId()
	{
		return systemId;
	}

	public void setSystemId(byte[] systemId)
	{
		this.systemId = systemId;
	}

	/**
	 * Formats the system id with the same routine PlayReadyKeyInfo uses for key ids.
	 */
	public String getSystemIdAsString()
	{
		return PlayReadyKeyInfo.getKeyIdAsString(systemId);
	}

	public byte[] getExtraData()
	{
		return extraData;
	}

	public void setExtraData(byte[] extraData)
	{
		this.extraData = extraData;
	}
}
