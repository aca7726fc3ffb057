/*
 * Walks a packet holder tree depth first: a group holder logs one summary line and then recurses
 * into its children with two more spaces of indent, while a leaf holder logs one packet line.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.logging.WMSLogger;

import org.apache.log4j.Level;

import java.util.List;

/**
 * Logs the packets held by a DVR packet holder.
 */
public class DvrDebugUtils
{
	public static void logPacketHolder(WMSLogger logger, Level level, String contextStr, DvrPacketHolder holder)
	{
		logPacketHolder(logger, level, contextStr, holder, "");
	}

	private static void logPacketHolder(WMSLogger logger, Level level, String contextStr, DvrPacketHolder holder, String indent)
	{
		// A null logger or holder ends the call without logging, which also passes over null
		// children of a group.
		if (logger == null || holder == null)
			return;

		if (holder.isGroup())
		{
			logger.log(level, contextStr + indent + " group type:" + holder.getType() + " packets:" + holder.getPacketCount() + " timecode:" + holder.getPacketTimecode() + " utc:" + holder.getUtcTimecode() + " duration:" + holder.getDuration());
			List<DvrPacketHolder> holders = holder.getHolders();
			if (holders != null)
			{
				// For example, a group holding two packets logs three lines: the group with no
				// indent and each packet indented by two spaces.
				for (DvrPacketHolder child : holders)
					logPacketHolder(logger, level, contextStr, child, indent + "  ");
			}
			return;
		}

		AMFPacket packet = holder.getPacket();
		// A leaf without a packet reports size 0.
		logger.log(level, contextStr + indent + " packet type:" + holder.getType() + " codec:" + holder.getCodec() + " key:" + holder.isKey() + " config:" + holder.isCodecConfig() + " timecode:" + holder.getPacketTimecode() + " timecode90:" + holder.getPacketTimecode90() + " size:" + (packet == null ? 0 : packet.getSize()));
	}
}
