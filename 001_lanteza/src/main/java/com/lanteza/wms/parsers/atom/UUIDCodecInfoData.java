package com.lanteza.wms.parsers.atom;

import com.lanteza.wms.media.model.IMediaCodecInfo;

/**
 * Codec info box: the media type (8 audio, 9 video), the codec id and the codec info.
 */
public class UUIDCodecInfoData
{
	/**
	 * Only 8 (audio) and 9 (video) are described; the constructor stores any value unchecked.
	 */
	public int type = 0;
	public int codec = 0;
	public IMediaCodecInfo codecInfo = null;

	public UUIDCodecInfoData(int type, int codec, IMediaCodecInfo codecInfo)
	{
		this.type = type;
		this.codec = codec;
		this.codecInfo = codecInfo;
	}

	@Override
	public String toString()
	{
		return "uuid(codecInfo): type:" + type + ", codec:" + codec + ", codecInfo:" + codecInfo;
	}
}
