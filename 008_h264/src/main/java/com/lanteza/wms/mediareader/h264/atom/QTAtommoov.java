/*
 * Represents the movie atom: it keeps the file's tracks in order, a separate map of tracks by ID,
 * a udta child and PlayReady media info. Tracks are classified by comparing their minf type
 * against the three MINFTYPES arrays. The track lookups pick the nth matching track, then check
 * that its stbl atom reports a valid format for its kind.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QTAtommoov extends QTAtom
{
	public static final String[] MINFTYPES_AUDIO = {FileChunk.split(393 / 79, "")};
	public static final String[] MINFTYPES_VIDEO = {Base64.insert("", 13 * 23)};
	public static final String[] MINFTYPES_DATA = {FileChunk.split(49 * 51, ""), Base64.insert("", 38 + 112)};

	/**
	 * The ordered list and the ID map are filled independently, by addTrak and putTrack, so a
	 * track is in both only if both are called.
	 */
	List<QTAtomtrak> tracks = new ArrayList<QTAtomtrak>();
	Map<Integer, QTAtomtrak> tracksById = new HashMap<Integer, QTAtomtrak>();
	QTAtomudta udtaAtom = null;
	PlayReadyMediaInfo playReadyInfo = null;

	public QTAtommoov(String atomType, long offset, long size, long headerSize)
	{
		super(atomType, offset, size, headerSize);
	}

	public QTAtommoov(QTAtom qtAtom)
	{
		super(qtAtom.type, qtAtom.offset, qtAtom.size, qtAtom.headerSize);
	}
	
	public void putTrack(int trackId, QTAtomtrak track)
	{
		tracksById.put(new Integer(trackId), track);
	}
	
	public QTAtomtrak getTrackById(int trackId)
	{
		return tracksById.get(new Integer(trackId));
	}

	public void addTrak(QTAtomtrak trak)
	{
		tracks.add(trak);
	}
	
	/**
	 * List.remove(int) removes by list position, so the argument is a position in tracks, not a
	 * track ID.
	 */
	public QTAtomtrak removeTrak(int trackId)
	{
		return tracks.remove(trackId);
	}

	/**
	 * Also a list position; positions at or past the end return null.
	 */
	public QTAtomtrak getTrak(int trackId)
	{
		if (trackId < tracks.size())
			return tracks.get(trackId);
		return null;
	}
	
	public int getTrakCount()
	{
		return tracks.size();
	}

	public QTAtomudta getUdtaAtom()
	{
		return udtaAtom;
	}

	public void setUdtaAtom(QTAtomudta udtaAtom)
	{
		this.udtaAtom = udtaAtom;
	}
	
	/**
	 * instance counts from 0 over matching tracks in list order, and null entries are skipped.
	 * Example: with tracks of minf types audio, video, audio, audio instance 1 returns the third
	 * track. When instance exceeds the matches, the last matching track is returned, and null when
	 * none match.
	 */
	public QTAtomtrak getTrackByMinf(String[] minfTypes, int instance)
	{
		Set<String> types = new HashSet<String>();
		for(int i=0; i<minfTypes.length; i++)
		{
			types.add(minfTypes[i]);
		}
		
		QTAtomtrak result = null;
		int index = 0;
		
		for (QTAtomtrak track : tracks)
		{
			if (track != null && types.contains(track.getMinfType()))
			{
				result = track;
				if (instance == index)
					break;
				index++;
			}
		}
		return result;
	}

	/**
	 * Counts non-null tracks whose minf type is in the given array.
	 */
	public int getTrackCountByMinf(String[] minfTypes)
	{
		Set<String> types = new HashSet<String>();
		for(int i=0; i<minfTypes.length; i++)
		{
			types.add(minfTypes[i]);
		}
		
		int trackCount = 0;
		
		for (QTAtomtrak track : tracks)
		{
			if (track != null && types.contains(track.getMinfType()))
			{
				trackCount++;
			}
		}
		return trackCount;
	}

	public int getVideoTrackCount()
	{
		return getTrackCountByMinf(MINFTYPES_VIDEO);
	}
	
	public int getAudioTrackCount()
	{
		return getTrackCountByMinf(MINFTYPES_AUDIO);
	}
	
	public int getDataTrackCount()
	{
		return getTrackCountByMinf(MINFTYPES_DATA);
	}
	
	/**
	 * Returns an empty string when no track matches or when its stbl reports an invalid audio
	 * format.
	 */
	public String getAudioTrackLanguage(int instance)
	{
		QTAtomtrak audioTrak = getTrackByMinf(MINFTYPES_AUDIO, instance);
		QTAtomstbl stbl = null;
		try
		{
			// Any exception while walking mdia, minf and stbl is swallowed. If the walk throws
			// after a track was found, that track is kept without the format check; the same holds
			// in the other lookups below.
			stbl = audioTrak == null ? null : audioTrak.getMdiaAtom().getMinfAtom().getStblAtom();
			if (! stbl.isValidAudioFormat())
				audioTrak = null;
		}
		catch(Exception e)
		{
		}
		
		return audioTrak == null ? "" : audioTrak.getLanguageStr();
	}
	
	public String getDataTrackLanguage(int instance)
	{
		QTAtomtrak dataTrak = getTrackByMinf(MINFTYPES_DATA, instance);
		QTAtomstbl stbl = null;
		try
		{
			stbl = dataTrak == null ? null : dataTrak.getMdiaAtom().getMinfAtom().getStblAtom();
			if (! stbl.isValidDataFormat())
				dataTrak = null;
		}
		catch(Exception e)
		{
		}
		
		return dataTrak == null ? "" : dataTrak.getLanguageStr();
	}

	
	/**
	 * Same lookup as getAudioTrack, but against the video types and isValidVideoFormat. Returns
	 * null when the format check fails.
	 */
	public QTAtomtrak getVideoTrack(int instance)
	{
		QTAtomtrak videoTrak = getTrackByMinf(MINFTYPES_VIDEO, instance);
		QTAtomstbl stbl = null;
		try
		{
			stbl = videoTrak == null ? null : videoTrak.getMdiaAtom().getMinfAtom().getStblAtom();
			if (! stbl.isValidVideoFormat())
				videoTrak = null;
		}
		catch(Exception e)
		{
		}
		return videoTrak;
	}

	public QTAtomtrak getAudioTrack(int instance)
	{
		QTAtomtrak audioTrak = getTrackByMinf(MINFTYPES_AUDIO, instance);
		QTAtomstbl stbl = null;
		try
		{
			stbl = audioTrak == null ? null : audioTrak.getMdiaAtom().getMinfAtom().getStblAtom();
			if (!stbl.isValidAudioFormat())
				audioTrak = null;
		}
		catch(Exception e)
		{
		}
		
		return audioTrak;
	}

	/**
	 * Matches any of the data minf types and returns null when isValidDataFormat fails.
	 */
	public QTAtomtrak getDataTrack(int instance)
	{
		QTAtomtrak dataTrak = getTrackByMinf(MINFTYPES_DATA, instance);
		QTAtomstbl stbl = null;
		try
		{
			stbl = dataTrak == null ? null : dataTrak.getMdiaAtom().getMinfAtom().getStblAtom();
			if (!stbl.isValidDataFormat())
				dataTrak = null;
		}
		catch(Exception e)
		{
		}
		
		return dataTrak;
	}

	public PlayReadyMediaInfo getPlayReadyInfo()
	{
		return playReadyInfo;
	}

	public void setPlayReadyInfo(PlayReadyMediaInfo playReadyInfo)
	{
		this.playReadyInfo = playReadyInfo;
	}

}
