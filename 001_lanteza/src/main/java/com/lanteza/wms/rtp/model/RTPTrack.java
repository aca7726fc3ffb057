/*
 * Represents one media track of an RTP stream: it holds the track's negotiated parameters, codec
 * configuration, port numbers and transport mode, and moves packets between the network and a
 * depacketizer or packetizer. A typical sequence is announce to pick a depacketizer name, then
 * setup to parse the client transport and choose ports or interleaved channels, then record or
 * play, which call bind to open UDP ports, and finally shutdown. Incoming datagrams reach the
 * inner handler classes, which pass them to the depacketizer under the owning stream's lock.
 * Outgoing data goes through sendRTPMessage and sendRCTPMessage, either framed onto an output
 * stream or sent over UDP. Most accessors lock on the stream, so a stream must be set before they
 * are used.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.CodecConfigInfoUtils;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtsp.RTSPCore;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPTrack
{
	public final static String		STREAMINFO_SAMPLETYPE				= "sample-type";
	public final static String		STREAMINFO_TIMESCALE				= "timescale";
	public final static String		STREAMINFO_CHANNELCOUNT				= "channel-count";
	public final static String		STREAMINFO_PARAMETERSETS			= "sprop-parameter-sets";
	public final static String		STREAMINFO_CLIPRECT					= "cliprect";
	public final static String		STREAMINFO_CONFIG					= "config";
	public final static String		STREAMINFO_CONFIGURATION			= "configuration";
	public final static String		STREAMINFO_PROFILELEVELID			= "profile-level-id";
	public final static String		STREAMINFO_SESSIONCONNECTIONDATA	= "connectiondata";

	public final static String		STREAMINFO_AUXILIARYDATASIZELENGTH	= "auxiliarydatasizelength";
	public final static String		STREAMINFO_CONSTANTSIZE				= "constantsize";
	public final static String		STREAMINFO_CONSTANTDURATION			= "constantduration";
	public final static String		STREAMINFO_MAXDISPLACEMENT			= "maxdisplacement";
	public final static String		STREAMINFO_DEINTERLEAVEBUFFERSIZE	= "de-interleavebuffersize";
	public final static String		STREAMINFO_SIZELENGTH				= "sizelength";
	public final static String		STREAMINFO_INDEXLENGTH				= "indexlength";
	public final static String		STREAMINFO_INDEXDELTALENGTH			= "indexdeltalength";
	public final static String		STREAMINFO_CTSDELTALENGTH			= "ctsdeltalength";
	public final static String		STREAMINFO_DTSDELTALENGTH			= "dtsdeltalength";
	public final static String		STREAMINFO_RANDOMACCESSINDICATION	= "randomaccessindication";
	public final static String		STREAMINFO_STREAMSTATEINDICATION	= "streamstateindication";

	public static final int			SAMPLES_PERFRAME					= 1024;

	// rtpmap:14 MPA/90000/1
	// rtpmap:96 H264/90000
	public static final int			RTPMAPTYPE_MP3						= 14;
	public static final int			RTPMAPTYPE_H264						= 96;
	public static final int			RTPMAPTYPE_AAC						= 97;

	/**
	 * The constructor always overwrites this initial value.
	 */
	private String					trackId								= FileChunk.split(70 + 118, "");

	/**
	 * Owning stream. Its lock guards most of this track's fields, and its host, session and
	 * context serve as fallbacks, so nearly every method needs it non-null.
	 */
	private RTPStream				stream								= null;

	private Map<String, String>		trackInfo							= new HashMap<String, String>();

	/**
	 * Kind of track as tested by isStreamTrack, isAudio and isVideo: 0 for a whole-stream track, 8
	 * for audio, 9 for video.
	 */
	private int						trackType							= 0;

	// video data
	private int						frameWidth							= 0;
	private int						frameHeight							= 0;
	/**
	 * Display sizes take precedence over frame sizes in getDisplayWidth and getDisplayHeight. A
	 * value of zero or less means unknown and makes the getters parse the codec config.
	 */
	private int						displayWidth						= 0;
	private int						displayHeight						= 0;

	/**
	 * Both handlers are created once per track and reused, both for UDP ports in bind and for
	 * interleaved registration in attachToWMSSession.
	 */
	private HandleRTPMessage		rtpMessageHandler					= new HandleRTPMessage(this);
	private HandleRTCPMessage		rtcpMessageHandler					= new HandleRTCPMessage(this);
	/**
	 * Created only in publish mode by setup and cleared by shutdown; incoming packets are dropped
	 * by the handlers while it is null.
	 */
	private IRTPDePacketizer		dePacketizer						= null;
	private String					dePacketizerName					= null;

	private int						timescale							= 0;
	private int						channelCount						= 0;
	private String					sampleType							= "";
	private String					announceData						= "";

	private boolean					interleaved							= false;
	private boolean					autoInterleavePorts					= false;

	/**
	 * Raw codec configuration. setCodecConfig also splits it into sps and ppsList, while
	 * extractCodecConfigFromTrackInfo assigns the three fields separately.
	 */
	private byte[]					codecConfig							= null;

	// H.264
	private byte[]					sps									= null;
	private List<byte[]>			ppsList								= null;

	private int						samplesPerFrame						= SAMPLES_PERFRAME;
	/**
	 * Defaults to true; setup overrides it for RTSP publishing, making it true only for a
	 * non-interleaved multicast bind address.
	 */
	private boolean					waitForFirstEnd						= true;

	private String					host								= null;
	private String					outHost								= null;
	/**
	 * Assigned from the shared generator in the constructor; getTransportStr reports it in hex in
	 * mode 1.
	 */
	private long					ssrc								= 0L;
	private int						maxPacketSize						= 1438;
	private int						rtpMapType							= -1;
	private int						mmapType							= -1;
	private int						bitrate								= -1;
	/**
	 * True means the next send failure on that channel gets logged. Each flag is cleared after one
	 * log and set again by bind, so failures are logged once per bind.
	 */
	private boolean					rtpErrorLogged						= true;
	private boolean					rtcpErrorLogged						= true;

	private RTPPort					rtpPort								= null;
	private RTPPort					rtcpPort							= null;
	/**
	 * In UDP mode these hold destination port numbers, but when interleaved is set they hold
	 * interleave channel numbers; -1 means unset.
	 */
	private int						rtpOutPortNum						= -1;
	private int						rtcpOutPortNum						= -1;
	/**
	 * Local port numbers; -1 means none. A pair acquired here always puts RTCP on the port right
	 * after RTP.
	 */
	private int						rtpInPortNum						= -1;
	private int						rtcpInPortNum						= -1;

	private int						rtpTTL								= 63;
	private int						rtcpTTL								= 63;
	/**
	 * Address counts and TTLs can come from the connection entry in
	 * extractCodecConfigFromTrackInfo, from the transport in setup, or from a bound destination.
	 */
	private int						rtpAddressCount						= 1;
	private int						rtcpAddressCount					= 1;
	private boolean					rtcpEnabled							= true;
	/**
	 * Passed to the packetizer on every bind. setup changes it for MPEG-TS output depending on the
	 * first transport's prefix.
	 */
	private boolean					rtpWrapped							= true;

	/**
	 * Set in setup when a configured RTP destination matches the requested multicast or unicast
	 * mode. While true, bind opens no sockets and getTransportStr reports the destination instead
	 * of local ports.
	 */
	private boolean					destinationBound					= false;

	private String					rtspSetupURL						= null;

	/**
	 * Built lazily and cached by getRTPOutAddress and getRTCPOutAddress, so later port changes do
	 * not rebuild them.
	 */
	private InetSocketAddress		rtpOutAddress						= null;
	private InetSocketAddress		rtcpOutAddress						= null;

	private IRTPPacketizer			rtpPacketizer						= null;

	/**
	 * Receives RTP data for this track. The depacketizer runs under the stream lock so it sees
	 * consistent track state. The byte counters are updated outside the lock, and direct messages
	 * queued on the media stream are then flushed under the lock again.
	 */
	class HandleRTPMessage implements IRTPMessageHandler
	{
		private RTPTrack	track	= null;

		public HandleRTPMessage(RTPTrack track)
		{
			this.track = track;
		}

		public void handleMessage(SocketAddress address, byte data[], int offset, int len)
		{
			RTPStream rtpStream = track.getRTPStream();
			Object streamLock = rtpStream.getStreamLock();
			synchronized (streamLock)
			{
				rtpStream.touch();
				if (dePacketizer != null)
					dePacketizer.handleRTPPacket(address, track, data, offset, len);
			}
			rtpStream.getSession().getIOPerformanceCounter().incrementMessagesIn(len, 1L);
			IMediaStream stream = rtpStream.getStream();
			if (stream != null)
			{
				stream.getMediaIOPerformance().incrementMessagesIn(len, 1L);
				if (((MediaStream) stream).isSendDirectMessages())
				{
					synchronized (streamLock)
					{
						((MediaStream) stream).processSendDirectMessages();
					}
				}
			}
		}
	}

	/**
	 * Same flow as HandleRTPMessage, but packets go to the depacketizer's RTCP entry point.
	 */
	class HandleRTCPMessage implements IRTPMessageHandler
	{
		RTPTrack	track	= null;

		public HandleRTCPMessage(RTPTrack track)
		{
			this.track = track;
		}

		public void handleMessage(SocketAddress address, byte data[], int offset, int len)
		{
			RTPStream rtpStream = track.getRTPStream();
			Object streamLock = rtpStream.getStreamLock();
			synchronized (streamLock)
			{
				rtpStream.touch();
				if (dePacketizer != null)
					dePacketizer.handleRTCPPacket(address, track, data, offset, len);
			}
			rtpStream.getSession().getIOPerformanceCounter().incrementMessagesIn(len, 1L);
			IMediaStream stream = rtpStream.getStream();
			if (stream != null)
			{
				stream.getMediaIOPerformance().incrementMessagesIn(len, 1L);
				if (((MediaStream) stream).isSendDirectMessages())
				{
					synchronized (streamLock)
					{
						((MediaStream) stream).processSendDirectMessages();
					}
				}
			}
		}
	}

	/**
	 * The stream is not set here, so setStream must be called before any method that locks on it
	 * or falls back to it.
	 */
	public RTPTrack(String trackId)
	{
		this.trackId = trackId;
		this.ssrc = RTPSSRCGeneratorSingleton.getInstance().getNextSSRC();
	}

	public String getTrackId()
	{
		return trackId;
	}

	public void setTrackId(String trackId)
	{
		this.trackId = trackId;
	}

	public RTPStream getStream()
	{
		return stream;
	}

	public void setStream(RTPStream stream)
	{
		this.stream = stream;
	}

	/**
	 * A track-level override wins; otherwise the stream's out host is used. getHost below follows
	 * the same rule.
	 */
	public String getOutHost()
	{
		return outHost == null ? stream.getOutHost() : outHost;
	}

	public void setOutHost(String outHost)
	{
		this.outHost = outHost;
	}

	public String getHost()
	{
		return host == null ? stream.getHost() : host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	/**
	 * Reads trackType under the stream lock and treats 0 as a whole-stream track.
	 */
	public boolean isStreamTrack()
	{
		int streamType = 0;
		synchronized (stream.getStreamLock())
		{
			streamType = trackType;
		}
		return (streamType == 0);
	}

	public boolean isAudio()
	{
		int streamType = 0;
		synchronized (stream.getStreamLock())
		{
			streamType = trackType;
		}
		return (streamType == 8);
	}

	public boolean isVideo()
	{
		int streamType = 0;
		synchronized (stream.getStreamLock())
		{
			streamType = trackType;
		}
		return (streamType == 9);
	}

	public int getTrackType()
	{
		int streamType = 0;
		synchronized (stream.getStreamLock())
		{
			streamType = trackType;
		}
		return streamType;
	}

	public void setTrackType(int trackType)
	{
		synchronized (stream.getStreamLock())
		{
			this.trackType = trackType;
		}
	}

	/**
	 * Returns a copy of the keys, so callers can iterate while other threads add entries.
	 */
	public List<String> getTrackInfoKeys()
	{
		List<String> keys = new ArrayList<String>();
		synchronized (stream.getStreamLock())
		{
			keys.addAll(trackInfo.keySet());
		}
		return keys;
	}

	public void addTrackInfo(String key, String value)
	{
		synchronized (stream.getStreamLock())
		{
			trackInfo.put(key, value);
		}
	}

	public String getTrackInfo(String key)
	{
		String value = null;
		synchronized (stream.getStreamLock())
		{
			value = trackInfo.get(key);
		}
		return value;
	}

	/**
	 * Returns -1 while the RTP stream has no media stream attached.
	 */
	public int getVideoCodecId()
	{
		int codec = -1;
		IMediaStream mediaStream = this.stream.getStream();
		if (mediaStream != null)
		{
			codec = mediaStream.getPublishVideoCodecId();
		}
		return codec;
	}

	public int getAudioCodecId()
	{
		int codec = -1;
		IMediaStream mediaStream = this.stream.getStream();
		if (mediaStream != null)
		{
			codec = mediaStream.getPublishAudioCodecId();
		}
		return codec;
	}

	/**
	 * Parses the codec config for the media stream's video codec id and stores all four sizes. It
	 * does nothing for non-video tracks, without a codec config, or when parsing yields null.
	 * Callers already hold the stream lock and isVideo takes it again, which Java allows because
	 * monitors are reentrant.
	 */
	private final void updateVideoDimensions()
	{
		if (isVideo())
		{
			byte[] codecConfig = this.codecConfig;
			if (codecConfig != null)
			{
				ICodecConfigInfoVideo videoCfgInfo = CodecConfigInfoUtils.parseCodecConfigInfoVideo(getVideoCodecId(), codecConfig);
				if (videoCfgInfo != null)
				{
					synchronized (stream.getStreamLock())
					{
						frameWidth = videoCfgInfo.getFrameWidth();
						frameHeight = videoCfgInfo.getFrameHeight();
						displayWidth = videoCfgInfo.getDisplayWidth();
						displayHeight = videoCfgInfo.getDisplayHeight();
					}
				}
			}
		}
	}

	/**
	 * While the display width is unknown, every call retries the parse, then falls back to the
	 * frame width. For example, display width 0 and frame width 1280 after parsing returns 1280.
	 */
	public int getDisplayWidth()
	{
		int width = 0;
		synchronized (stream.getStreamLock())
		{
			if (displayWidth <= 0)
			{
				updateVideoDimensions();
			}
			if (displayWidth > 0)
				width = displayWidth;
			else
				width = frameWidth;
		}
		return width;
	}

	/**
	 * Unlike the display getters there is no fallback; the result stays 0 until a parse or setter
	 * supplies a width.
	 */
	public int getFrameWidth()
	{
		int width = 0;
		synchronized (stream.getStreamLock())
		{
			if (frameWidth <= 0)
			{
				updateVideoDimensions();
			}
			width = frameWidth;
		}
		return width;
	}

	public void setFrameWidth(int frameWidth)
	{
		synchronized (stream.getStreamLock())
		{
			this.frameWidth = frameWidth;
		}
	}

	public void setDisplayWidth(int displayWidth)
	{
		synchronized (stream.getStreamLock())
		{
			this.displayWidth = displayWidth;
		}
	}

	public int getDisplayHeight()
	{
		int height = 0;
		synchronized (stream.getStreamLock())
		{
			if (displayHeight <= 0)
			{
				updateVideoDimensions();
			}
			if (displayHeight > 0)
				height = displayHeight;
			else
				height = frameHeight;
		}
		return height;
	}

	public int getFrameHeight()
	{
		int height = 0;
		synchronized (stream.getStreamLock())
		{
			if (frameHeight <= 0)
			{
				updateVideoDimensions();
			}
			height = frameHeight;
		}
		return height;
	}

	public void setDisplayHeight(int displayHeight)
	{
		synchronized (stream.getStreamLock())
		{
			this.displayHeight = displayHeight;
		}
	}

	public void setFrameHeight(int frameHeight)
	{
		synchronized (stream.getStreamLock())
		{
			this.frameHeight = frameHeight;
		}
	}

	/**
	 * True as soon as any codec config has been stored, whether or not it parsed into SPS and PPS.
	 */
	public boolean isCodecConfig()
	{
		boolean isCC = false;
		synchronized (stream.getStreamLock())
		{
			isCC = (codecConfig != null);
		}
		return isCC;
	}

	public byte[] getSPS()
	{
		byte[] b = null;
		synchronized (stream.getStreamLock())
		{
			b = sps;
		}
		return b;
	}

	public List<byte[]> getPPS()
	{
		List<byte[]> b = null;
		synchronized (stream.getStreamLock())
		{
			b = ppsList;
		}
		return b;
	}

	public byte[] getCodecConfig()
	{
		byte[] b = null;
		synchronized (stream.getStreamLock())
		{
			b = codecConfig;
		}
		return b;
	}

	/**
	 * Clearing sps and ppsList first means a config that does not parse as AVCC leaves both null
	 * rather than keeping values from an earlier config.
	 */
	public void setCodecConfig(byte[] codecConfig)
	{
		synchronized (stream.getStreamLock())
		{
			this.codecConfig = codecConfig;

			this.ppsList = null;
			this.sps = null;

			if (this.codecConfig != null)
			{
				H264CodecConfigParts parts = H264Utils.breakApartAVCC(this.codecConfig, 0, this.codecConfig.length);
				if (parts != null)
				{
					this.ppsList = parts.ppss;
					this.sps = parts.sps;
				}
			}
		}
	}

	/**
	 * Hex-decodes one track-info entry and returns null when that entry is absent.
	 */
	public byte[] getConfigBytes()
	{
		byte[] codecConfigBytes = null;
		String s = getTrackInfo(FileChunk.split(31 * 47, ""));
		if (s != null)
			codecConfigBytes = BufferUtils.decodeHexString(s);
		return codecConfigBytes;
	}

	/**
	 * Returns null when the stream asks to ignore the profile-level id, when the entry is missing,
	 * or when decoding throws.
	 */
	public byte[] getProfileLevelIdBytes()
	{
		byte[] plidbytes = null;
		String val = getTrackInfo(FileChunk.split(18 - 2, ""));

		// A track without a stream is treated as not ignoring the value.
		RTPStream rtpStream = getStream();
		boolean ignorePLID = rtpStream == null ? false : rtpStream.isRTPIgnoreProfileLevelId();
		if (!ignorePLID && val != null)
		{
			try
			{
				plidbytes = BufferUtils.decodeHexString(val.replace("", "").replace("", ""));
			}
			catch (Exception e)
			{
				plidbytes = null;
			}
		}

		return plidbytes;
	}

	/**
	 * Derives the codec config, and for video the SPS and PPS list, from track-info entries, then
	 * reads a connection entry to set host, TTL and address count. A newly found config replaces
	 * the old one only when non-null, whereas for video sps and ppsList are overwritten even with
	 * null.
	 */
	public void extractCodecConfigFromTrackInfo()
	{
		byte[] cc = null;
		byte[] sps = null;
		List<byte[]> ppsList = null;

		if (isVideo())
		{
			if (cc == null)
			{
				String value = getTrackInfo(FileChunk.split(48 + 24, ""));
				if (value != null)
				{
					// Each piece is a Base64 parameter set. The NAL unit type is the low five bits
					// of its first byte, so 0x67 & 0x1F = 7 is an SPS and 0x68 & 0x1F = 8 is a
					// PPS. A later SPS replaces an earlier one, while every PPS is kept in order.
					String[] sarr2 = value.split(Base64.insert("", 0x3b * 5));
					int pps_num = 0;
					for (int i = 0; i < sarr2.length; i++)
					{
						if (sarr2[i].trim().length() > 0)
						{
							byte[] paramSet = Base64.decode(sarr2[i].trim());
							if (paramSet != null && paramSet.length > 0)
							{
								int type = (paramSet[0] & 0x1F);
								if (type == 7) // sps
								{
									sps = paramSet;
								}
								else if (type == 8) // pps
								{
									if (ppsList == null)
										ppsList = new ArrayList<byte[]>();
									ppsList.add(paramSet);
									pps_num++;
								}
							}
						}
					}

					// A codec config is built only when an SPS and at least one PPS were found;
					// otherwise warnings are logged and cc stays null.
					if (sps == null || pps_num <= 0)
					{
						if (sps == null)
						{
							// no sps
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(FileChunk.split(114 + 36, ""));
						}

						if (ppsList == null)
						{
							// no pps
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.insert("", 13 + 118));
						}
						else if (ppsList.size() == 0)
						{
							// no pps count
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.insert("", 66 + 22));
						}
					}
					else
					{
						try
						{
							// The profile-level id bytes may be null; a formatting exception is
							// logged and leaves cc null.
							cc = RTPUtils.formatH264CodecConfig(sps, ppsList, getProfileLevelIdBytes());
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.insert("", 45 * 51) + e.toString());
						}
					}
				}
			}
		}
		else if (isAudio())
		{
			// One entry, when it matches a certain value ignoring case, lets a Base64 entry supply
			// the config. A hex entry, when present, is read afterwards and overrides it.
			boolean defaultconfig = false;

			String value = getTrackInfo(Base64.insert("", 159 / 43));
			if (value != null)
			{
				if (value.equalsIgnoreCase(Base64.insert("", 968 / 147)))
				{
					defaultconfig = true;
				}
			}

			if (defaultconfig)
			{
				value = getTrackInfo(FileChunk.split(1008 / 160, ""));
				if (value != null)
				{
					cc = Base64.decode(value);
				}
			}

			value = getTrackInfo(Base64.insert("", 522 / 159));
			if (value != null)
			{
				cc = BufferUtils.decodeHexString(value);
			}

		}

		if (cc != null)
			this.codecConfig = cc;
		if (isVideo())
		{
			this.sps = sps;
			this.ppsList = ppsList;
		}

		// The track-level entry is tried first, then the stream-level one. The value is split into
		// fields and at least three are needed; the third holds the address, optionally followed
		// by a TTL and an address count.
		String val = getTrackInfo(Base64.insert("", -53 - 7));
		if (val == null)
			val = getStream().getStreamInfo(FileChunk.split(668 / 206, ""));
		if (val != null)
		{
			String[] sarr2 = val.split(FileChunk.split(-9 - 53, ""));
			if (sarr2.length >= 3)
			{
				String addressInfo = sarr2[2];
				int slashpos = addressInfo.indexOf("");
				if (slashpos >= 0)
				{
					// For example, parts host, 16 and 2 set the host, both TTLs to 16 and both
					// address counts to 2. An unparsable or negative number leaves the current
					// values.
					String[] sarr3 = addressInfo.split("");
					if (sarr3.length > 0)
					{
						host = sarr3[0];
					}
					if (sarr3.length > 1)
					{
						int ttl = -1;
						try
						{
							ttl = Integer.parseInt(sarr3[1]);
						}
						catch (Exception e)
						{}
						if (ttl >= 0)
						{
							rtpTTL = ttl;
							rtcpTTL = ttl;
						}
					}
					if (sarr3.length > 2)
					{
						int ac = -1;
						try
						{
							ac = Integer.parseInt(sarr3[2]);
						}
						catch (Exception e)
						{}
						if (ac >= 0)
						{
							rtpAddressCount = ac;
							rtcpAddressCount = ac;
						}
					}
				}
				else
				{
					// Without the separator the whole address field is taken as the host.
					host = addressInfo;
				}
			}
		}
	}

	/**
	 * These port accessors lock the track object itself, not the stream lock used by most other
	 * accessors.
	 */
	public synchronized int getRTPOutPortNum()
	{
		return rtpOutPortNum;
	}

	public synchronized void setRTPOutPortNum(int portNum)
	{
		this.rtpOutPortNum = portNum;
	}

	public synchronized int getRTCPOutPortNum()
	{
		return rtcpOutPortNum;
	}

	public synchronized void setRTCPOutPortNum(int portNum)
	{
		this.rtcpOutPortNum = portNum;
	}

	public IVHost getVHost()
	{
		return stream.getVHost();
	}

	/**
	 * Returns null when the stream has no virtual host.
	 */
	public RTPContext getRTPContext()
	{
		IVHost vhost = stream.getVHost();
		if (vhost != null)
			return vhost.getRTPContext();
		return null;
	}

	/**
	 * Applies the wrap setting to the packetizer, then opens UDP ports unless a destination is
	 * bound or the track is interleaved. Ports created earlier are reused; only handler, TTL and
	 * address count are reapplied before binding again.
	 */
	public void bind()
	{
		IRTPPacketizer rtpPacketizer = getRTPPacketizer();
		if (rtpPacketizer != null)
			rtpPacketizer.setRTPWrapped(rtpWrapped);

		if (!destinationBound && !interleaved)
		{
			String bindAddress = resolveBindAddress();
			String outHost = getOutHost();
			if (outHost == null)
			{
				outHost = getRTPStream().getOutHost();
			}
			int ttl = 0;
			boolean isMulticast = false;
			// Publishing listens on the bind address, so that address decides multicast; playing
			// sends to the out host, so that host decides it.
			if (getRTPStream().isModePublish())
				isMulticast = NetworkUtils.isAddressMulticast(bindAddress);
			else
				isMulticast = NetworkUtils.isAddressMulticast(outHost);

			if (!isMulticast)
			{
				// assume unicast
				if (rtpInPortNum < 0)
				{
					rtpInPortNum = -1; // request a new port pair
					// Only unicast acquires a local pair, and RTCP takes the next port, so 6970
					// gives RTCP on 6971.
					rtpInPortNum = getRTPContext().acquireUDPPortPair();
					rtcpInPortNum = rtpInPortNum + 1;
				}
			}

			// Flag 1 is used when publishing and 2 otherwise; RTPPort.bind receives it.
			int bindFlags = getRTPStream().isModePublish() ? 1 : 2;

			if (rtpPort == null)
			{
				rtpPort = new RTPPort(bindAddress, rtpInPortNum, outHost, rtpOutPortNum, isMulticast);
				rtpPort.setTrack(this);
			}

			if (rtpPort != null)
			{
				rtpPort.setHandler(rtpMessageHandler);
				rtpPort.setTTL(rtpTTL);
				rtpPort.setAddressCount(rtpAddressCount);
				rtpPort.bind(bindFlags);
			}

			// No RTCP socket is opened when setup turned RTCP off because only one client port was
			// given.
			if (isRTCP())
			{
				if (rtcpPort == null)
				{
					rtcpPort = new RTPPort(bindAddress, rtcpInPortNum, outHost, rtcpOutPortNum, isMulticast);
					rtcpPort.setTrack(this);
				}

				if (rtcpPort != null)
				{
					rtcpPort.setHandler(rtcpMessageHandler);
					rtcpPort.setTTL(rtcpTTL);
					rtcpPort.setAddressCount(rtcpAddressCount);
					rtcpPort.bind(bindFlags);
				}
			}
		}

		// Re-arms one-shot error logging for both send paths.
		rtpErrorLogged = true;
		rtcpErrorLogged = true;
	}

	/**
	 * Shuts both ports and returns local port numbers to the context. An even RTP port with RTCP
	 * right after is released as one pair: 6970 and 6971 cause one release, while 6971 and 6980
	 * release each number separately. When the RTP port is 0 or less nothing is released.
	 */
	public void unbind()
	{
		if (rtpPort != null)
		{
			rtpPort.shutdown();
		}
		rtpPort = null;

		if (rtcpPort != null)
		{
			rtcpPort.shutdown();
		}
		rtcpPort = null;

		if (rtpInPortNum > 0)
		{
			RTPContext rtpContext = getRTPContext();
			if ((rtpInPortNum % 2) == 0 && rtpInPortNum + 1 == rtcpInPortNum)
				rtpContext.releaseUDPPortPair(rtpInPortNum);
			else
			{
				rtpContext.releaseUDPPortPair(rtpInPortNum);
				rtpContext.releaseUDPPortPair(rtcpInPortNum);
			}
		}

		rtpInPortNum = -1;
		rtcpInPortNum = -1;
	}

	/**
	 * Sockets are released before the depacketizer is told to shut down, and the depacketizer
	 * reference is dropped afterwards.
	 */
	public void shutdown(RTPRequestStatus status)
	{
		unbind();

		if (dePacketizer != null)
			dePacketizer.shutdown(this);
		dePacketizer = null;
	}

	/**
	 * A multicast host, or any non-RTSP stream, binds to the track host; a unicast RTSP track
	 * binds to the stream's RTSP bind address.
	 */
	private final String resolveBindAddress()
	{
		String bindAddress = null;
		String host = getHost();
		boolean isMulticast = false;
		if (host != null && host.length() > 0)
			isMulticast = NetworkUtils.isAddressMulticast(host);

		if (isMulticast || !stream.isRTSP())
			bindAddress = getHost();
		else
			bindAddress = stream.getRTSPBindIpAddress();

		return bindAddress;
	}

	/**
	 * Acquires a pair only when both local ports are 0 or less, which is why setup zeroes them to
	 * force a fresh pair. Unlike bind, it does not check for multicast.
	 */
	public void addPorts()
	{
		if (rtpInPortNum <= 0 && rtcpInPortNum <= 0)
		{
			rtpInPortNum = -1; // request a new port pair
			rtpInPortNum = getRTPContext().acquireUDPPortPair();
			rtcpInPortNum = rtpInPortNum + 1;
		}
	}

	public void setRTPInPortNum(int portNum)
	{
		this.rtpInPortNum = portNum;
	}

	public void setRTCPInPortNum(int portNum)
	{
		this.rtcpInPortNum = portNum;
	}

	public int getRTPInPortNum()
	{
		return rtpInPortNum;
	}

	public int getRTCPInPortNum()
	{
		return rtcpInPortNum;
	}

	public RTPPort getRTPPort()
	{
		return rtpPort;
	}

	public RTPPort getRTCPPort()
	{
		return rtcpPort;
	}

	/**
	 * For interleaved tracks the out port fields hold channel numbers, so the session routes
	 * frames on those channels to this track's handlers. Non-interleaved tracks register nothing.
	 */
	public void attachToWMSSession(RtmpSessionInfo sessionInfo)
	{
		if (interleaved)
		{
			sessionInfo.addRTPInterleaveHandler(rtpOutPortNum, rtpMessageHandler);
			sessionInfo.addRTPInterleaveHandler(rtcpOutPortNum, rtcpMessageHandler);
		}
	}

	public void detachFromWMSSession(RtmpSessionInfo sessionInfo)
	{
		sessionInfo.clearRTPInterleaveHandler();
	}

	/**
	 * An interleaved track opens no sockets, because its data is written to an output stream in
	 * the send methods.
	 */
	public void record(RTPRequestStatus status, boolean interleaved)
	{
		if (!interleaved)
			bind();
	}

	public void play(RTPRequestStatus status, boolean interleaved)
	{
		if (!interleaved)
			bind();
	}

	public void pause(RTPRequestStatus status)
	{

	}

	public int getTimescale()
	{
		int timescale = 0;
		synchronized (stream.getStreamLock())
		{
			timescale = this.timescale;
		}
		return timescale;
	}

	public void setTimescale(int timescale)
	{
		synchronized (stream.getStreamLock())
		{
			this.timescale = timescale;
		}
	}

	public int getChannelCount()
	{
		int channels = 0;
		synchronized (stream.getStreamLock())
		{
			channels = this.channelCount;
		}
		return channels;
	}

	public void setChannelCount(int channelCount)
	{
		synchronized (stream.getStreamLock())
		{
			this.channelCount = channelCount;
		}
	}

	public String getSampleType()
	{
		String sampleType = null;
		synchronized (stream.getStreamLock())
		{
			sampleType = this.sampleType;
		}
		return sampleType;
	}

	public void setSampleType(String sampleType)
	{
		synchronized (stream.getStreamLock())
		{
			this.sampleType = sampleType;
		}
	}

	public RTPStream getRTPStream()
	{
		return stream;
	}

	/**
	 * Drops the port references without shutting them down or releasing the port numbers; unbind
	 * does both.
	 */
	public void clearPorts()
	{
		synchronized (stream.getStreamLock())
		{
			rtpPort = null;
			rtcpPort = null;
		}
	}

	/**
	 * Parses the client's transport, then prepares the depacketizer when publishing, or the
	 * destination and port mode when playing. The transport is reduced to the stream's best match
	 * and split into parts; the part at index 0, if non-empty, is kept as firstTransport. Parse
	 * errors reach the outer handler and are logged, while errors in the second phase are
	 * discarded.
	 */
	public void setup(RTPRequestStatus status, String transport)
	{
		try
		{
			boolean isMulticast = false;
			String firstTransport = null;
			String tmpTransport = null;
			if (transport != null)
			{
				String tmparr[] = getRTPStream().transportFindBestMatch(transport).split(Base64.insert("", 0x2b));
				for (int i = 0; i < tmparr.length; i++)
				{
					tmpTransport = tmparr[i].trim();
					if (tmpTransport.length() > 0)
					{
						if (i == 0)
							firstTransport = tmpTransport;

						// Parts are matched by prefix: one marks multicast, one unicast, one
						// carries client ports, one a TTL and one interleaved channels.
						if (tmpTransport.startsWith(FileChunk.split(0x50, "")))
						{
							isMulticast = true;
						}
						else if (tmpTransport.startsWith(Base64.insert("", 506 / 166)))
						{
							isMulticast = false;
						}
						else if (tmpTransport.startsWith(FileChunk.split(1155 / 200, "")))
						{
							// The port part is cut at its first separator, and the numbers follow
							// the first of two possible marks. Two numbers set the RTP and RTCP
							// out ports; one number sets only the RTP port and turns RTCP off. If
							// the second number fails to parse, the first is still kept.
							int semiPos = tmpTransport.indexOf("");
							if (semiPos >= 0)
								tmpTransport = tmpTransport.substring(0, semiPos);

							int firstPos = tmpTransport.indexOf("");
							if (firstPos < 0)
								firstPos = tmpTransport.indexOf("");

							if (firstPos >= 0)
							{
								String[] sarr = tmpTransport.substring(firstPos + 1).split(Base64.insert("", 36 - 52));
								if (sarr.length >= 2)
								{
									int rtpPort = -1;
									int rtcpPort = -1;
									try
									{
										rtpPort = Integer.parseInt(sarr[0]);
										rtpOutPortNum = rtpPort;
										rtcpPort = Integer.parseInt(sarr[1]);
										rtcpOutPortNum = rtcpPort;
									}
									catch (Exception e)
									{}
								}
								else if (sarr.length >= 1)
								{
									int rtpPort = -1;
									try
									{
										rtpPort = Integer.parseInt(sarr[0]);
										rtpOutPortNum = rtpPort;
										setRTCP(false);
									}
									catch (Exception e)
									{}
								}
							}
						}
						else if (tmpTransport.startsWith(Base64.insert("", 9 * 31)))
						{
							int pos = tmpTransport.indexOf("");
							if (pos >= 0)
							{
								String sTTL = tmpTransport.substring(pos + 1);
								int ttl = -1;
								try
								{
									ttl = Integer.parseInt(sTTL);
								}
								catch (Exception e)
								{}
								// Only a positive TTL is applied, and it sets both channels.
								if (ttl > 0)
								{
									rtpTTL = ttl;
									rtcpTTL = ttl;
								}
							}
						}
						else if (tmpTransport.startsWith(Base64.insert("", 95 - 57)))
						{
							// interleaved is set even when no channel numbers follow; any numbers
							// are stored in the out port fields as channel ids, with the same one-
							// or two-number rules as the port part.
							interleaved = true;
							int firstPos = tmpTransport.indexOf("");
							if (firstPos < 0)
								firstPos = tmpTransport.indexOf("");

							if (firstPos >= 0)
							{
								String[] sarr = tmpTransport.substring(firstPos + 1).split(FileChunk.split(-59 - 56, ""));
								if (sarr.length >= 2)
								{
									int rtpPort = -1;
									int rtcpPort = -1;
									try
									{
										rtpPort = Integer.parseInt(sarr[0]);
										rtpOutPortNum = rtpPort;
										rtcpPort = Integer.parseInt(sarr[1]);
										rtcpOutPortNum = rtcpPort;
									}
									catch (Exception e)
									{}
								}
								else if (sarr.length >= 1)
								{
									int rtpPort = -1;
									try
									{
										rtpPort = Integer.parseInt(sarr[0]);
										rtpOutPortNum = rtpPort;
										setRTCP(false);
									}
									catch (Exception e)
									{}
								}
							}
						}
					}
				}
			}

			RTPContext rtpContext = getRTPStream().getRTPContext();
			try
			{
				synchronized (stream.getStreamLock())
				{
					if (getRTPStream().isModePublish())
					{

						// When publishing, the depacketizer is chosen by the name set in announce
						// or setRTPDePacketizerName. A missing item logs a warning with the sample
						// type and leaves dePacketizer unchanged.
						RTPDePacketizerItem rtpDePacketizerItem = rtpContext.getDePacketizerList().getDePacketizerItem(dePacketizerName);
						IApplicationInstance appInstance = getRTPStream().getAppInstance();

						if (getRTPStream().isRTSP() || getRTPStream().isRTSPPull())
						{
							boolean isMulticast2 = false;
							String tmpBindAddress = resolveBindAddress();
							if (tmpBindAddress != null)
								isMulticast2 = NetworkUtils.isAddressMulticast(tmpBindAddress);
							// For example, a unicast RTSP publish sets this false, and an
							// interleaved one does too, even to a multicast address.
							setWaitForFirstEnd(!isInterleaved() && isMulticast2);
						}

						if (rtpDePacketizerItem != null)
						{
							dePacketizer = RTPDePacketizerFactory.createInstance(rtpContext, rtpDePacketizerItem, appInstance);
						}
						else
						{
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(FileChunk.split(55 * 37, "") + getSampleType() + "");
						}

						if (dePacketizer != null)
							dePacketizer.startup(this);
					}
					else
					{
						// When playing, a configured destination is used only if its multicast
						// flag matches the one the transport asked for; a mismatch removes the
						// destination from the stream.
						if (firstTransport != null)
						{
							// check if we want to override the destination
							RTPStream rtpStream = getRTPStream();
							RTPDestination rtpDest = rtpStream.getRTPDestination();
							if (rtpDest != null)
							{
								// make sure both are either multicast or unicast
								if (isMulticast == rtpDest.isMulticast()) // we have the same mode for in and out
								{
									destinationBound = true;
									if (rtpDest.isMulticast())
									{
										rtpTTL = rtpDest.getTTL();
										rtcpTTL = rtpDest.getTTL();
									}
								}
								else
									rtpStream.setRTPDestination(null);
							}

							if (!destinationBound)
							{
								// For MPEG-TS output, one prefix of the first transport clears
								// rtpWrapped and another sets it; any other prefix keeps the
								// current value.
								if (rtpStream.isMPEGTSOut())
								{
									if (firstTransport.startsWith(FileChunk.split(796 / 151, "")))
									{
										rtpWrapped = false;
									}
									else if (firstTransport.startsWith(Base64.insert("", 43 * 7)))
									{
										rtpWrapped = true;
									}
								}

								// A first transport ending in a certain suffix, with no channels
								// given, switches to interleaved with channels from the stream.
								// For example, base 4 gives RTP channel 4 and RTCP channel 5, and
								// autoInterleavePorts makes getTransportStr report them.
								if (firstTransport.endsWith(Base64.insert("", 827 / 220)) && !interleaved)
								{
									int basePort = getRTPStream().getAutoAllocateInterleavePorts();
									// interleave with auto generated port allocation
									interleaved = true;
									autoInterleavePorts = true;
									rtpOutPortNum = basePort;
									rtcpOutPortNum = basePort + 1;
								}
							}
						}
					}

					// For unicast RTSP that need not use SDP ports, zeroing the local ports makes
					// addPorts acquire a fresh pair; otherwise ports already set, for example
					// through setRTPInPortNum, are kept.
					if (!destinationBound && !interleaved)
					{
						boolean isMulticast2 = false;
						String tmpHost = getHost();
						if (tmpHost != null && tmpHost.length() > 0)
							isMulticast2 = NetworkUtils.isAddressMulticast(tmpHost);

						if (!isMulticast2 && (stream.isRTSP() && !stream.isRTSPAlwaysUseSDPPorts()))
						{
							rtpInPortNum = 0;
							rtcpInPortNum = 0;
						}
						addPorts();
					}
				}
			}
			catch (Exception e1)
			{
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.split(539 / 135, "") + e.toString());
			e.printStackTrace();
		}
	}

	public String getAnnounceData()
	{
		return announceData;
	}

	public void setAnnounceData(String announceData)
	{
		this.announceData = announceData;
	}

	public IRTPDePacketizer getRTPDePacketizer()
	{
		IRTPDePacketizer rtpDePacketizer = null;
		synchronized (stream.getStreamLock())
		{
			rtpDePacketizer = dePacketizer;
		}
		return rtpDePacketizer;
	}

	public String getRTPDePacketizerName()
	{
		String rtpDePacketizerName = null;
		synchronized (stream.getStreamLock())
		{
			rtpDePacketizerName = dePacketizerName;
		}
		return rtpDePacketizerName;
	}

	public void setRTPDePacketizerName(String rtpDePacketizerName)
	{
		this.dePacketizerName = rtpDePacketizerName;
	}

	/**
	 * Resolves a depacketizer name from the RTP context if none was set; if none is found, the
	 * request status is set to 461 with a message. Exceptions are logged, not rethrown.
	 */
	public void announce(RTPRequestStatus status)
	{
		try
		{
			if (dePacketizerName == null)
				dePacketizerName = getRTPStream().getRTPContext().getDePacketizerName(this);
			if (dePacketizerName == null)
				RTSPStatics.setStatus(status, 461, Base64.insert("", 101 + 71));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.insert("", -49 - 59) + e.toString());
		}
	}

	/**
	 * Builds the transport reply by appending, to the stream's best match, either the bound
	 * destination, the auto-allocated channels, or the local UDP ports. Interleaved tracks with
	 * client-chosen channels get no addition apart from the SSRC part.
	 */
	public String getTransportStr(String transport)
	{
		RTPStream stream = getRTPStream();
		String outStr = stream.transportFindBestMatch(transport);

		String ssrcStr = "";

		// In mode 1 an SSRC part built from the upper-case hex of the SSRC is appended to each
		// form below.
		if (stream.getMode() == 1)
		{
			String ssrcHexStr = Long.toHexString(getSSRC());
			while (ssrcHexStr.length() < 8)
				ssrcHexStr = "" + ssrcHexStr;
			ssrcHexStr = ssrcHexStr.toUpperCase();
			ssrcStr = Base64.insert("", 61 - -21) + ssrcHexStr;
		}

		// With a bound destination, host and port come from its whole-stream values or, for
		// separate tracks, from the video or audio ones. The RTCP port is reported as port + 1, so
		// 5000 gives 5000 and 5001, followed by the destination TTL.
		if (destinationBound)
		{
			RTPDestination dest = stream.getRTPDestination();
			if (dest != null)
			{
				String destHost = null;

				if (dest.isStream())
				{
					destHost = dest.getHost();
				}
				else
				{
					// get the video host or audio host
					if (isVideo())
						destHost = dest.getVideoHost();
					else
						destHost = dest.getAudioHost();
				}

				int destPort = 0;

				if (dest.isStream())
				{
					destPort = dest.getStreamPort();
				}
				else
				{
					// get the video port or audio port
					if (isVideo())
						destPort = dest.getVideoPort();
					else
						destPort = dest.getAudioPort();
				}

				outStr += FileChunk.split(926 / 158, ">bb{}cemyg`~,") + destHost + FileChunk.split(46 - 23, "") + destPort + "" + (destPort + 1) + Base64.insert("", 23 * 25) + dest.getTTL() + ssrcStr;
			}
		}
		else if (autoInterleavePorts)
		{
			// Auto-interleaved tracks report their channel numbers, the RTCP one only when RTCP is
			// enabled.
			outStr += FileChunk.split(219 / 54, "") + rtpOutPortNum + (isRTCP() ? "" + (rtcpOutPortNum) : "") + ssrcStr;
		}
		else if (!interleaved)
		{
			// For unicast UDP the connection address is reported with the local in-ports; the
			// track host replaces it when it is null or equals one particular value.
			String connectHost = getStream().getRTSPConnectionIpAddress();
			if (connectHost == null)
			{
				connectHost = getHost();
			}
			else if (connectHost.equals(Base64.insert("", 59 - 45)))
			{
				connectHost = getHost();
			}

			outStr += FileChunk.split(17 * 21, "") + connectHost + FileChunk.split(39 * 5, "") + getRTPInPortNum() + (isRTCP() ? "" + (getRTCPInPortNum()) : "") + ssrcStr;
		}

		WMSLoggerFactory.getLogger(RTSPCore.class).debug(FileChunk.split(-46 - -38, "") + outStr);

		return outStr;
	}

	public void setInterleaved(boolean interleaved)
	{
		synchronized (stream.getStreamLock())
		{
			this.interleaved = interleaved;
		}
	}

	public boolean isInterleaved()
	{
		boolean returnVal = false;
		synchronized (stream.getStreamLock())
		{
			returnVal = interleaved;
		}
		return returnVal;
	}

	public int getSamplesPerFrame()
	{
		return samplesPerFrame;
	}

	public void setSamplesPerFrame(int samplesPerFrame)
	{
		this.samplesPerFrame = samplesPerFrame;
	}

	public boolean isWaitForFirstEnd()
	{
		return waitForFirstEnd;
	}

	public void setWaitForFirstEnd(boolean waitForFirstEnd)
	{
		this.waitForFirstEnd = waitForFirstEnd;
	}

	public void checkSendMetadata(long timecode)
	{
		stream.checkSendMetadata(timecode, this);
	}

	public long getSSRC()
	{
		return ssrc;
	}

	public void setSSRC(long ssrc)
	{
		this.ssrc = ssrc;
	}

	public int getMaxPacketSize()
	{
		return maxPacketSize;
	}

	public void setMaxPacketSize(int maxPacketSize)
	{
		this.maxPacketSize = maxPacketSize;
	}

	public IRTPPacketizer getRTPPacketizer()
	{
		return rtpPacketizer;
	}

	public void setRTPPacketizer(IRTPPacketizer rtpPacketizer)
	{
		this.rtpPacketizer = rtpPacketizer;
	}

	public int getRTPMapType()
	{
		return rtpMapType;
	}

	public void setRTPMapType(int rtpMapType)
	{
		this.rtpMapType = rtpMapType;
	}

	public int getMMapType()
	{
		return mmapType;
	}

	public void setMMapType(int mmapType)
	{
		this.mmapType = mmapType;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}

	/**
	 * Built from the stream's out host rather than getOutHost, so a track-level out host does not
	 * affect it. Returns null while the out port is 0 or less, and caches the first address built.
	 */
	public InetSocketAddress getRTPOutAddress()
	{
		if (rtpOutAddress == null)
		{
			String host = getRTPStream().getOutHost();
			int port = getRTPOutPortNum();
			if (port > 0)
				rtpOutAddress = new InetSocketAddress(host, port);
		}
		return rtpOutAddress;
	}

	public InetSocketAddress getRTCPOutAddress()
	{
		if (rtcpOutAddress == null)
		{
			String host = getRTPStream().getOutHost();
			int port = getRTCPOutPortNum();
			if (port > 0)
				rtcpOutAddress = new InetSocketAddress(host, port);
		}
		return rtcpOutAddress;
	}

	/**
	 * When interleaved, a 4-byte header precedes the payload: '$', the channel masked to 7 bits,
	 * and len in bytes 2 and 3; channel 130 becomes 130 & 0x7f = 2. Otherwise the datagram goes
	 * through the RTP port to the out address, and nothing is sent when no address can be built.
	 * Byte counters are incremented in every case, including failed writes.
	 */
	public void sendRTPMessage(OutputStream outputStream, byte[] message, int offset, int len)
	{
		if (interleaved)
		{
			try
			{
				byte[] lenBuff = new byte[4];
				lenBuff[0] = '$';
				lenBuff[1] = (byte) (rtpOutPortNum & 0x7f);
				BufferUtils.intToByteArray(len, lenBuff, 2, 2);
				outputStream.write(lenBuff, 0, lenBuff.length);
				outputStream.write(message, offset, len);
			}
			catch (Exception e)
			{
				// Logged once until the next bind re-arms the flag.
				if (rtpErrorLogged)
					WMSLoggerFactory.getLogger(RTSPCore.class).error(FileChunk.split(773 / 180, "") + e.toString());
				rtpErrorLogged = false;
			}
		}
		else
		{
			InetSocketAddress address = getRTPOutAddress();
			if (address != null)
				getRTPPort().sendResponse(message, offset, len, address);
		}
		stream.getSession().getIOPerformanceCounter().incrementMessagesOut(len, 1L);
		IMediaStream stream = this.stream.getStream();
		if (stream != null)
			stream.getMediaIOPerformance().incrementMessagesOut(len, 1L);
	}

	/**
	 * Same framing as sendRTPMessage on the RTCP channel. Returns header plus payload bytes only
	 * after a successful interleaved write, for example 4 + 100 = 104, and 0 for UDP or on
	 * failure.
	 */
	public int sendRCTPMessage(OutputStream outputStream, byte[] message, int offset, int len)
	{
		int size = 0;
		if (interleaved)
		{
			try
			{
				byte[] lenBuff = new byte[4];
				lenBuff[0] = '$';
				lenBuff[1] = (byte) (rtcpOutPortNum & 0x7f);
				BufferUtils.intToByteArray(len, lenBuff, 2, 2);
				outputStream.write(lenBuff, 0, lenBuff.length);
				outputStream.write(message, offset, len);
				size += lenBuff.length + len;
			}
			catch (Exception e)
			{
				if (rtcpErrorLogged)
					WMSLoggerFactory.getLogger(RTSPCore.class).error(FileChunk.split(245 / 76, "") + e.toString());
				rtcpErrorLogged = false;
			}
		}
		else
		{
			InetSocketAddress address = getRTCPOutAddress();
			if (address != null)
				getRTCPPort().sendResponse(message, offset, len, address);
		}
		stream.getSession().getIOPerformanceCounter().incrementMessagesOut(len, 1L);
		IMediaStream stream = this.stream.getStream();
		if (stream != null)
			stream.getMediaIOPerformance().incrementMessagesOut(len, 1L);

		return size;
	}

	public IRTPMessageHandler getRTPMessageHandler()
	{
		return rtpMessageHandler;
	}

	public IRTPMessageHandler getRTCPMessageHandler()
	{
		return rtcpMessageHandler;
	}

	public boolean isRTCP()
	{
		return rtcpEnabled;
	}

	/**
	 * Turned off by setup when only one port or channel is given; bind then opens no RTCP socket
	 * and transport replies omit the RTCP number.
	 */
	public void setRTCP(boolean rtcpEnabled)
	{
		this.rtcpEnabled = rtcpEnabled;
	}

	public boolean isRTPWrapped()
	{
		return rtpWrapped;
	}

	public void setRTPWrapped(boolean rtpWrapped)
	{
		this.rtpWrapped = rtpWrapped;
	}

	/**
	 * Forwards to the media stream and is ignored while no RTP stream or media stream is attached.
	 */
	public void setPublishVideoCodecId(int publishVideoCodecId)
	{
		RTPStream rtpStream = getRTPStream();
		if (rtpStream != null)
		{
			IMediaStream stream = rtpStream.getStream();
			if (stream != null)
				stream.setPublishVideoCodecId(publishVideoCodecId);
		}
	}

	public void setPublishAudioCodecId(int publishAudioCodecId)
	{
		RTPStream rtpStream = getRTPStream();
		if (rtpStream != null)
		{
			IMediaStream stream = rtpStream.getStream();
			if (stream != null)
				stream.setPublishAudioCodecId(publishAudioCodecId);
		}
	}

	public int getRTPTTL()
	{
		return rtpTTL;
	}

	public void setRTPTTL(int ttl)
	{
		this.rtpTTL = ttl;
	}

	public int getRTCPTTL()
	{
		return rtcpTTL;
	}

	public void setRTCPTTL(int ttl)
	{
		this.rtcpTTL = ttl;
	}

	public String getRTSPSetupURL()
	{
		return rtspSetupURL;
	}

	public void setRTSPSetupURL(String setupURL)
	{
		this.rtspSetupURL = setupURL;

	}
}
