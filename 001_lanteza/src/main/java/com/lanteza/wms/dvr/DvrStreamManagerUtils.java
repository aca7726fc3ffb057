package com.lanteza.wms.dvr;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

/**
 * Finds the DVR stream managers of an application instance and parses versioned stream names
 * (the base stream name, a dot and the version number).
 */
public class DvrStreamManagerUtils
{
	private static final Class<DvrStreamManagerUtils> logClass = DvrStreamManagerUtils.class;

	public static final String VERSION_SEPARATOR = ".";

	/**
	 * @return the DVR stream manager (a live stream packetizer) of a stream, created when asked to
	 */
	public static IDvrStreamManager getStreamManager(IApplicationInstance appInstance, String dvrManagerId, String streamName, boolean create)
	{
		// Any null argument gives null, and the stream map is never consulted.
		if (appInstance == null || dvrManagerId == null || streamName == null)
			return null;

		MediaStreamMap streams = appInstance.getStreams();
		if (streams == null)
			return null;

		ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer(streamName, dvrManagerId, create);
		if (packetizer instanceof IDvrStreamManager)
			return (IDvrStreamManager)packetizer;

		// A packetizer of another kind is logged and not returned.
		if (packetizer != null)
			WMSLoggerFactory.getLogger(logClass).warn("DvrStreamManagerUtils.getStreamManager: packetizer is not a DVR stream manager: " + dvrManagerId);
		return null;
	}

	/**
	 * @return the store of a versioned stream name, or null when its manager or store doesn't exist
	 */
	public static IDvrStreamStore getDvrStore(IApplicationInstance appInstance, String dvrManagerId, String versionedStreamName)
	{
		String baseName = parseVersionedStreamForBase(versionedStreamName);
		// The manager is found by the base name and never created here. The store is looked up by
		// the full versioned name.
		IDvrStreamManager manager = getStreamManager(appInstance, dvrManagerId, baseName, false);
		if (manager == null)
			return null;
		return manager.getStreamStore(versionedStreamName);
	}

	/**
	 * @return the version of a versioned stream name: 0 when the name holds no version, -1 when its version isn't a number
	 */
	public static int parseVersionedStreamForVersion(String versionedStreamName)
	{
		if (versionedStreamName == null)
			return -1;

		// The last dot splits the name, so "a.b.3" gives version 3 and base "a.b".
		int idx = versionedStreamName.lastIndexOf(VERSION_SEPARATOR);
		if (idx < 0)
			return 0;

		try
		{
			// A non-numeric or empty suffix, as in "live.x" or "live.", gives -1. A negative
			// parsed value also gives -1.
			int version = Integer.parseInt(versionedStreamName.substring(idx + VERSION_SEPARATOR.length()));
			return version < 0 ? -1 : version;
		}
		catch (NumberFormatException e)
		{
			return -1;
		}
	}

	/**
	 * @return the base stream name of a versioned stream name
	 */
	public static String parseVersionedStreamForBase(String versionedStreamName)
	{
		if (versionedStreamName == null)
			return null;

		int idx = versionedStreamName.lastIndexOf(VERSION_SEPARATOR);
		if (idx < 0)
			return versionedStreamName;

		// The suffix is stripped only when it is non-empty and all digits. "live.12" gives "live",
		// while "live.abc" and "live." stay whole.
		String suffix = versionedStreamName.substring(idx + VERSION_SEPARATOR.length());
		if (suffix.length() == 0)
			return versionedStreamName;
		for (int i = 0; i < suffix.length(); i++)
		{
			if (!Character.isDigit(suffix.charAt(i)))
				return versionedStreamName;
		}
		return versionedStreamName.substring(0, idx);
	}
}
