/*
 * Builds an HLS-style text playlist and serves individual media chunks from an ordered list of
 * index items that subclasses fill in. Calling init(appContext, …) stores the session and stream
 * identity, sets default codec ids and reads the playlist URL options; the no-argument init()
 * reads the chunk duration target lazily on first playlist request. getPlaylistStr walks the items
 * twice, first to find the largest rounded segment duration and then to emit key, duration and URL
 * lines. getChunk maps a chunk filename to a 1-based item position and hands the item to the
 * subclass's fillChunk. Codec and resolution strings are derived from the codec info objects set
 * up in init.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class HTTPStreamerCupertinoIndexBase implements IHTTPStreamerCupertinoIndex {

	/**
	 * Ordered index items; list order defines both playlist order and the 1-based chunk numbers
	 * that getChunk resolves.
	 */
	protected List<IHTTPStreamerCupertinoIndexItem> items = new ArrayList<IHTTPStreamerCupertinoIndexItem>();
	protected String titleStr = "";
	protected CupertinoEncInfo encInfo = null;
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
	/**
	 * Target chunk duration in milliseconds; getPlaylistStr divides it by 1000 for the minimum
	 * target duration.
	 */
	protected int chunkDurationTarget = 10000;
	/**
	 * True until the no-argument init() has read the chunk duration properties, so they are read
	 * only once per index.
	 */
	protected boolean init = true;
	protected boolean relativePlaylistItems = true;
	protected boolean relativePlaylistPlaylists = true;
	/**
	 * Default stream mode for playlist item extensions; audio-only playlists replace it per
	 * request without changing this field.
	 */
	protected int streamMode = 1;
	protected int audioBitrate = -1;
	/**
	 * Default audio codec id, matching the id set on codecInfoAudio in init; getPlaylistStr
	 * compares it with 2 to choose the audio-only mode.
	 */
	protected int audioCodec = 10;
	protected int videoBitrate = -1;
	protected double duration = 0.0;
	protected WMSProperties properties = new WMSProperties();
	protected long playStart = 0L;
	/**
	 * Requested play length passed to init; -1 until set.
	 */
	protected long playDuration = -1L;
	protected MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
	protected MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
	
	/**
	 * Must run before the playlist or stream-name methods, since they dereference appContext,
	 * appInstance and httpStreamerSession. Video codec id 7 and audio id 10 are the ids that
	 * buildVideoCodecsStr and buildAudioCodecsStr recognise.
	 */
	@Override
	public void init(IHTTPStreamerApplicationContext appContext,IHTTPStreamerSession httpStreamerSession,String pathStr,String streamExt,String streamName,long start,long length)
	{
		this.appContext=appContext;
		this.appInstance=appContext.getAppInstance();
		this.streamExt=streamExt;
		this.streamName=streamName;
		this.httpStreamerSession=httpStreamerSession;
		this.playStart=start;
		this.playDuration=length;
		
		this.codecInfoVideo.setCodecId(7);
		this.codecInfoAudio.setCodecId(10);
		
		WMSProperties appProperties=appContext.getProperties();
		WMSProperties appInstanceProperties=appInstance.getProperties();

		// Each lookup passes the current value as its default, so a later key that is present
		// overrides earlier ones and the app instance properties win over the app context
		// properties.
		relativePlaylistItems=appProperties.getPropertyBoolean(Base64.insert("",31*47),relativePlaylistItems);
		relativePlaylistItems=appInstanceProperties.getPropertyBoolean(Base64.insert("",32-(-5)),relativePlaylistItems);
		
		relativePlaylistItems=appProperties.getPropertyBoolean(FileChunk.split((1121/252),""),relativePlaylistItems);
		relativePlaylistItems=appInstanceProperties.getPropertyBoolean(FileChunk.split((26+9),""),relativePlaylistItems);
		
		relativePlaylistPlaylists=appProperties.getPropertyBoolean(FileChunk.split((15-(-42)),""),relativePlaylistPlaylists);
		relativePlaylistPlaylists=appInstanceProperties.getPropertyBoolean(Base64.insert("",13-44),relativePlaylistPlaylists);
		
		relativePlaylistPlaylists=appProperties.getPropertyBoolean(FileChunk.split(864/129,""),relativePlaylistPlaylists);
		relativePlaylistPlaylists=appInstanceProperties.getPropertyBoolean(FileChunk.split((41*29),""),relativePlaylistPlaylists);

	}
	
	protected String adjustStreamName(String streamName)
	{
		String actualStreamName="";
		
		String streamExtension=Base64.insert("",71+29);
		
		// Requires appInstance to be an ApplicationInstance, otherwise the cast throws
		// ClassCastException; a null result from alias resolution skips all further processing and
		// is returned as null.
		String streamNameNoAlias=((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, httpStreamerSession);
		if(streamNameNoAlias!=null)
		{
			// Element 0 is the name without its extension and element 1 the extension.
			String[] outputStreamNameAndExt=ModuleUtils.decodeStreamExtension(streamNameNoAlias,streamExtension);
			streamNameNoAlias=outputStreamNameAndExt[0];
			String streamExt=outputStreamNameAndExt[1];			
			boolean streamNameHasQueryStr=(streamNameNoAlias.indexOf(Base64.insert("",63*37))>=0)?true:false;
			int actualStreamLength=streamNameNoAlias.indexOf("");
			if(!streamNameHasQueryStr && actualStreamLength>=0)
			{
				@SuppressWarnings("unused")
				String queryStr=streamNameNoAlias.substring(actualStreamLength+1);
				streamNameNoAlias=streamNameNoAlias.substring(0,actualStreamLength);
			}
		}
		
		return streamNameNoAlias;
	}

	public void close()
	{
		
	}

	public void open()
	{
	}

	
	public IHTTPStreamerApplicationContext getApplicationContext() {
		return appContext;
	}

	/**
	 * Returns the name exactly as passed to init, without alias resolution.
	 */
	@Override
	public List<String> getStreamNamesRaw() {
		List<String> retList = new ArrayList<String>();
		retList.add(streamName);
		return retList;
	}

	@Override
	public List<String> getStreamNames() {
		List<String> retList = new ArrayList<String>();
		// A null alias result leaves the list empty rather than holding null.
		String streamNameNoAlias = adjustStreamName(streamName);
		if (streamNameNoAlias != null)
			retList.add(streamNameNoAlias);
		return retList;
	}

	/**
	 * Single combined bitrate; with both bitrates still at -1 the sum is -2.
	 */
	@Override
	public List<Long> getStreamBitrates() {
		List<Long> retList = new ArrayList<Long>();
		retList.add((long) (videoBitrate + audioBitrate));
		return retList;
	}
	
	
	/**
	 * Returns null when the filename maps to an index of 0 or below, or past the last item;
	 * otherwise a new chunk numbered with the same 1-based index is filled by the subclass.
	 */
	public LiveStreamPacketizerCupertinoChunk getChunk(String chunkFilename,boolean isAudioOnly)
	{
		LiveStreamPacketizerCupertinoChunk chunkData=null;
		
		int chunkIndex=LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(chunkFilename);
		if(chunkIndex>0)
		{
			// Chunk index 1 is items.get(0), matching the 1-based numbering getPlaylistStr writes
			// into item URLs.
			IHTTPStreamerCupertinoIndexItem item=chunkIndex-1<items.size()?items.get(chunkIndex-1):null;
			if(item!=null)
			{
				chunkData=new LiveStreamPacketizerCupertinoChunk(chunkIndex);
				fillChunk(item,chunkData,isAudioOnly);			
			}
		}
		
		return chunkData;
	}
	
	/**
	 * Reads the HTTP streamer properties of the app instance rather than its general properties,
	 * so the sources differ from those used by init(appContext, …).
	 */
	public void init()
	{
		if(init)
		{
			WMSProperties properties=appContext.getProperties();
			WMSProperties appInstanceProperties=appContext.getAppInstance().getHTTPStreamerProperties();
			
			// Same override chain as the URL options: each later key found replaces the value, app
			// instance last.
			chunkDurationTarget=properties.getPropertyInt(FileChunk.split((35*51),""),chunkDurationTarget);
			chunkDurationTarget=appInstanceProperties.getPropertyInt(Base64.insert("",213/31),chunkDurationTarget);

			chunkDurationTarget=properties.getPropertyInt(FileChunk.split(-52-(-12),""),chunkDurationTarget);
			chunkDurationTarget=appInstanceProperties.getPropertyInt(Base64.insert("",583/139),chunkDurationTarget);

			init=false;
		}		

	}
	/**
	 * Calls init() first so chunkDurationTarget reflects the configuration before it is used for
	 * the target duration.
	 */
	@Override
	public String getPlaylistStr(boolean isAudioOnly) {
	
		init();
		StringBuffer playlistSB = new StringBuffer();

		// Integer division, so a 10000 ms target gives "10".
		String TARGETDURATION = Math.round(chunkDurationTarget / 1000) + "";
		int extXVersion = 2;
		// Falls back to version 2 unless the context supplies its own value; a value of 0 or less
		// omits the version line.
		if (appContext != null && appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
			extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).getExtXVersion();

		playlistSB.append(FileChunk.split(51*45,""));
		if (extXVersion > 0)
			playlistSB.append(FileChunk.split((16-(-40)),"").replace("",extXVersion + "") + "\n");

		long durationMaxBitrate = 10; // default kept if the parse fails

		try
		{
			durationMaxBitrate = Long.parseLong(TARGETDURATION);
		}
		catch (Exception e)
		{
		}	

		// First pass only computes the largest rounded item duration, starting from the configured
		// target, so the target line can precede the items.
		long itemStartTime = 0;
		Iterator<IHTTPStreamerCupertinoIndexItem> itr = items.iterator();
		if (items.size() > 0)
			itemStartTime = items.get(0).getStartTimecode();
		while(itr.hasNext())
		{
			IHTTPStreamerCupertinoIndexItem indexItem=itr.next();
			// Durations are measured from a running start advanced by the rounded seconds: start
			// 0, stops 4600 and 9800 give 5 and then 5 (9800 - 5000 = 4800 ms). Rounding errors
			// therefore do not accumulate.
			int itemDuration = (int)Math.round((indexItem.getStopTimecode()-itemStartTime)/1000.0);
			if (itemDuration <= 0)
				itemDuration = 1;

			// Raises the target to any longer item, for example an item of 12 s with a 10 s target
			// gives 12.
			if (itemDuration > durationMaxBitrate)
				durationMaxBitrate = itemDuration;
			itemStartTime = itemStartTime + itemDuration * 1000;
		}
		playlistSB.append(Base64.insert("",-34-9) + durationMaxBitrate +"" + "\n");

		playlistSB.append(Base64.insert("",51*43));

		// Second pass repeats the same duration arithmetic so each item line matches the durations
		// used for the target.
		String currentEncURL = "";
		long itemIndex = 0;
		itemStartTime = 0;
		itr = items.iterator();
		if (items.size() > 0)
			itemStartTime = items.get(0).getStartTimecode();
		while(itr.hasNext())
		{
			IHTTPStreamerCupertinoIndexItem indexItem = itr.next();

			// Per-item encryption info, shadowing the field that isDoEncryption checks.
			CupertinoEncInfo encInfo = indexItem.getEncInfo();
			if (encInfo != null)
			{
				String encURLTemp = encInfo.getEncUrl();
				if (encURLTemp == null)
					encURLTemp = "";
				if (encURLTemp.length() > 0)
				{
					// A key line is written only when the URL changes, so consecutive items with
					// the same key URL share one key line; items with no encryption info do not
					// reset currentEncURL.
					if (currentEncURL.equals(encURLTemp) == false)
					{
						currentEncURL = encURLTemp;
						String EXTXKEYStr = FileChunk.split(32-15,"").replace("",Base64.insert("",712/133));

						String queryStr = "";
						
						int queryStrStart = encURLTemp.indexOf("");
						if (queryStrStart >= 0)
							queryStr = "";
						playlistSB.append(EXTXKEYStr.replace(FileChunk.split(-17-49,""), encURLTemp + queryStr + Base64.insert("",-42-(-15))) + "\n");
					}
				}
			}
			
			int itemDuration = (int)Math.round((indexItem.getStopTimecode()-itemStartTime)/1000.0);
			if (itemDuration <= 0)
				itemDuration = 1;
			itemStartTime = itemStartTime + itemDuration * 1000;
			// Incremented before use, so the first item gets index 1, which getChunk maps back to
			// items.get(0).
			itemIndex++;

			String itemURLStr = Base64.insert("",1229/224);
			// The template depends on relativePlaylistItems, as read in init.
			if (relativePlaylistItems == false)
				itemURLStr = FileChunk.split(-19-25,"");

			// Audio-only requests use mode 3, or mode 2 when audioCodec is 2; the mode is turned
			// into the file extension of the item URL.
			int streamMode = this.streamMode;
			if (isAudioOnly)
			{
				streamMode = 3;
				if (audioCodec == 2)
					streamMode = 2;
			}

			playlistSB.append(FileChunk.split(789/209,"") + itemDuration +"" + titleStr + "\n");

			playlistSB.append(itemURLStr
					.replace(FileChunk.split(25*23,""),"".replace(Base64.insert("",43+112),itemIndex+""))
					.replace(FileChunk.split(55*9,""),LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(streamMode))
					+ "\n");
		}

		// Closing line appended after every item.
		playlistSB.append(Base64.insert("",21*5));

		return playlistSB.toString();
	}

	/**
	 * Returns the position of the appended item, usable with getIndexItem; duplicates are kept.
	 */
	@Override
	public int addIndexItem(IHTTPStreamerCupertinoIndexItem item)
	{
		items.add(item);
		return items.size()-1;
	}
	
	@Override
	public int getIndexCount()
	{
		return items.size();
	}
	/**
	 * Only the upper bound is checked: positions at or past the end return null, while a negative
	 * index makes get throw.
	 */
	@Override
	public IHTTPStreamerCupertinoIndexItem getIndexItem(int index)
	{
		if(index<items.size())
			return items.get(index);
		return null;
	}
	
	
	public String getTitleStr()
	{
		return titleStr;
	}	
	public void setTitleStr(String titleStr)
	{
		this.titleStr=titleStr;
	}	
 
	/**
	 * Based on the index-level encInfo field, not on the per-item encryption info used when
	 * building the playlist.
	 */
	@Override
	public boolean isDoEncryption()
	{
		return encInfo!=null;
	}

	@Override
	public CupertinoEncInfo getEncInfo()
	{
		return encInfo;
	}
	
	@Override
	public String getEncURL()
	{
		return encInfo==null?null:encInfo.getEncUrl();
	}
	
	@Override
	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}
	
	@Override
	public String getStreamName()
	{
		return streamName;
	}	
	
	
	public int getStreamMode()
	{
		return streamMode;
	}
	
	public void setStreamMode(int streamMode)
	{
		this.streamMode=streamMode;
	}
	

	@Override
	public int getAudioBitrate()
	{
		return audioBitrate;
	}

	/**
	 * The base class reports 0 for both audio-only and full requests.
	 */
	@Override
	public int getID3Bitrate(boolean isAudioOnly)
	{
		return 0;
	}

	@Override
	public void setAudioBitrate(int inVal)
	{
		audioBitrate=inVal;
	}
	
	@Override
	public int getVideoBitrate()
	{
		return videoBitrate;
	}

	@Override
	public void setVideoBitrate(int inVal)
	{
		videoBitrate=inVal;
	}

	@Override
	public int getAudioCodec()
	{
		return audioCodec;
	}
	
	@Override
	public void setAudioCodec(int codec)
	{
		audioCodec=codec;
	}

	/**
	 * Each of the four ID3 frame getters returns null in this class.
	 */
	@Override
	public ID3Frames getID3FramesHeader() {
		return null;
	}

	@Override
	public ID3Frames getID3FramesFooter() {
		return null;
	}

	@Override
	public ID3Frames getID3FramesHeaderAudio() {
		return null;
	}

	@Override
	public ID3Frames getID3FramesFooterAudio() {
		return null;
	}
	
	@Override
	public MediaCodecInfoVideo getCodecInfoVideo() {
		return codecInfoVideo;
	}

	@Override
	public MediaCodecInfoAudio getCodecInfoAudio() {
		return codecInfoAudio;
	}

	/**
	 * Video part first, then a separator and the audio part when both exist; either part alone is
	 * returned unchanged, and null when neither can be built.
	 */
	@Override
	public String getCodecsStr() {
		
		String codecsStr = null;
		
		String audioCodecsStr = buildAudioCodecsStr(codecInfoAudio);
		String videoCodecsStr = buildVideoCodecsStr(codecInfoVideo);
		
		if (videoCodecsStr != null && audioCodecsStr != null)
			codecsStr = videoCodecsStr + FileChunk.split(81+46,"") + audioCodecsStr;
		else if (videoCodecsStr != null)
			codecsStr = videoCodecsStr;
		else if (audioCodecsStr != null)
			codecsStr = audioCodecsStr;

		return codecsStr;
	}

	@Override
	public String getCodecsAudioStr() {
		return buildAudioCodecsStr(codecInfoAudio);
	}
	@Override
	public String getResolutionStr() {
		return buildResolutionStr(codecInfoVideo);
	}

	/**
	 * Id 2 always appends the audio object type; id 10 does so only for a positive type, otherwise
	 * null; any other id gives null.
	 */
	private final String buildAudioCodecsStr(MediaCodecInfoAudio audioCodecInfo)
	{
		String codecsStr = null;

		if (audioCodecInfo != null)
		{
			switch (audioCodecInfo.getCodecId())
			{
				case 2:
					codecsStr = Base64.insert("",1028/205) + audioCodecInfo.getAudioObjectType();
					break;
				case 10:
					if (audioCodecInfo.getAudioObjectType() > 0)
						codecsStr = FileChunk.split(15*33,"") + audioCodecInfo.getAudioObjectType();
					break;					
			}
		}

		return codecsStr;
	}

	/**
	 * Only codec id 7 with positive profile and level yields a string, with the profile written
	 * before the level.
	 */
	private final String buildVideoCodecsStr(MediaCodecInfoVideo videoCodecInfo)
	{
		String codecsStr = null;

		if (videoCodecInfo != null)
		{
			switch (videoCodecInfo.getCodecId())
			{
				case 7:
					int videoLevel = videoCodecInfo.getVideoLevel();
					int videoProfile = videoCodecInfo.getVideoProfile();
					if (videoLevel > 0 && videoProfile > 0)
						codecsStr = FileChunk.split((15-7),"") + videoProfile + "" + videoLevel;
					break;
			}
		}

		return codecsStr;
	}

	/**
	 * Null unless both display width and height are positive.
	 */
	private final String buildResolutionStr(MediaCodecInfoVideo videoCodecInfo)
	{
		String resolutionStr = null;

		if (videoCodecInfo != null)
		{
			int displayWidth = videoCodecInfo.getDisplayWidth();
			int displayHeight = videoCodecInfo.getDisplayHeight();
			if (displayWidth > 0 && displayHeight > 0)
				resolutionStr = displayWidth + "" + displayHeight;
		}

		return resolutionStr;
	}
	
	/**
	 * Called by getChunk with a new chunk already numbered by its 1-based index, to load the data
	 * of the given item into it.
	 */
	public abstract void fillChunk(IHTTPStreamerCupertinoIndexItem indexItem,LiveStreamPacketizerCupertinoChunk chunkData,boolean isAudioOnly);

	@Override
	public double getDuration() {
		return duration;
	}
	
	public void setDuration(double duration) {
		this.duration = duration;
	}

	@Override
	public WMSProperties getProperties() {
		return properties;
	}
	
	/**
	 * Holds the start value passed to init, unless a later setPlayStart call replaces it.
	 */
	@Override
	public long getPlayStart() {
		return playStart;
	}
		
	@Override
	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	@Override
	public long getPlayDuration() {
		return playDuration;
	}
	
	@Override
	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}
	
	

}
