package com.lanteza.wms.httpstreamer.smoothstreaming.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The data items of a data track, and the fragment index of the first.
 */
public class SmoothStreamingDataTrackDatas
{
	/**
	 * The fields are public and unlocked, so they are guarded by the caller's lock.
	 */
	public long indexOffset = 0;
	public List<SmoothStreamingDataTrackData> datas = new ArrayList<SmoothStreamingDataTrackData>();
}
