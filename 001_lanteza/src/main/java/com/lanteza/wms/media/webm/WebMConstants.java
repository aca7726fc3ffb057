/*
 * Holds the element IDs and fixed values for reading and writing WebM/Matroska EBML streams, plus
 * a name table for turning an ID back into text. The constants are grouped by container level: the
 * EBML header, the Segment's top-level children, segment info, track entries with their video,
 * audio and encoding children, cues, tags, seek entries, clusters, attachments and chapters.
 * idToName pairs ALLIDS and ALLNAMES by position, so the two arrays must stay in the same order.
 * Every field is static final and the class keeps no per-instance state.
 */
package com.lanteza.wms.media.webm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class WebMConstants
{
	public static final String DOCTYPE_WEBM	= "";		//! string
	/**
	 * Under EBML header rules, a reader whose DocType support is below DOCTYPE_READVERSION must
	 * refuse the stream, while DOCTYPE_VERSION only records the version the writer used.
	 */
	public static final int DOCTYPE_VERSION = 2;	//! uint 
	public static final int DOCTYPE_READVERSION = 2;	//! uint 
	/**
	 * This is 2^56 - 1, the largest value the 56 data bits of an eight-byte EBML size field can
	 * hold; EBML reserves that all-ones pattern to mean a size that is not yet known.
	 */
	public static final long MAXEBMLGROUPSIZE = 0xFFFFFFFFFFFFFFL;

	/**
	 * These values are stored as unsigned integers under MATROSKA_ID_TRACKTYPE; 0 is not one of
	 * the track types the Matroska standard assigns.
	 */
	public static final int TRACKTYPE_UNKNOWN = 0;
	public static final int TRACKTYPE_VIDEO = 0x01;
	public static final int TRACKTYPE_AUDIO = 0x02;
	public static final int TRACKTYPE_COMPLEX = 0x03;
	public static final int TRACKTYPE_LOGO = 0x10;
	public static final int TRACKTYPE_SUBTITLE = 0x11;
	public static final int TRACKTYPE_BUTTONS = 0x12;
	public static final int TRACKTYPE_CONTROL = 0x20;

	public static final String CODECID_VIDEO_VP8 = "";
	public static final String CODECID_AUDIO_VORBIS = "";
	public static final String TRACKNAME_VIDEO = "";
	public static final String TRACKNAME_AUDIO = "";
	
	/**
	 * Array indices for one crop value per side, in the same bottom, top, left, right order as the
	 * crop IDs further down; PIXELCROP_TOTAL is the count, so an array of that size holds all
	 * four.
	 */
	public static final int PIXELCROP_BOTTOM	=	0;
	public static final int PIXELCROP_TOP		=	1;
	public static final int PIXELCROP_LEFT		=	2;
	public static final int PIXELCROP_RIGHT		=	3;
	public static final int PIXELCROP_TOTAL	= 4;
	
	public static final long[] LENGTH_DESCRIPTOR = {};
	
	public static final long[] VALUE_MASK = {};

	public static final long EBML_VERSION=1;
	/**
	 * EBML IDs keep their length marker bits, so the leading byte gives the ID's width: 0x1A is
	 * 00011010, whose first set bit is the fourth, making the header ID four bytes long, while
	 * 0xEC starts with a set bit and is one byte.
	 */
	public static final long EBML_ID_HEADER=0x1A45DFA3;
	public static final long EBML_ID_EBMLVERSION=0x4286;
	public static final long EBML_ID_EBMLREADVERSION=0x42F7;
	public static final long EBML_ID_EBMLMAXIDLENGTH=0x42F2;
	public static final long EBML_ID_EBMLMAXSIZELENGTH=0x42F3;
	public static final long EBML_ID_DOCTYPE=0x4282;	//! string
	public static final long EBML_ID_DOCTYPEVERSION=0x4287;	//! uint 
	public static final long EBML_ID_DOCTYPEREADVERSION=0x4285;	//! uint
	/**
	 * Void and CRC-32 are global elements that may appear inside any master element; Void fills
	 * reserved space that a writer can overwrite later.
	 */
	public static final long EBML_ID_VOID = 0xEC;
	public static final long EBML_ID_CRC32 = 0xBF;

	/**
	 * Top-level children of the Segment. Clusters carry the frame data, and the rest describe,
	 * index or annotate it.
	 */
	public static final long MATROSKA_ID_SEGMENT = 0x18538067;
	public static final long MATROSKA_ID_INFO = 0x1549A966;
	public static final long MATROSKA_ID_TRACKS = 0x1654AE6B;
	public static final long MATROSKA_ID_CUES = 0x1C53BB6B;
	public static final long MATROSKA_ID_TAGS = 0x1254C367;
	public static final long MATROSKA_ID_SEEKHEAD = 0x114D9B74; 
	public static final long MATROSKA_ID_ATTACHMENTS = 0x1941A469; 
	public static final long MATROSKA_ID_CLUSTER = 0x1F43B675;
	public static final long MATROSKA_ID_CHAPTERS = 0x1043A770; 

	/**
	 * Segment Info children. TimecodeScale is the number of nanoseconds in one timecode tick and
	 * Duration is counted in ticks, so a scale of 1,000,000 with a Duration of 5000.0 means 5000
	 * ms, or five seconds.
	 */
	public static final long MATROSKA_ID_TIMECODESCALE = 0x2AD7B1;  //! uint 
	public static final long MATROSKA_ID_DURATION = 0x4489;  //! float
	public static final long MATROSKA_ID_TITLE = 0x7BA9;  
	public static final long MATROSKA_ID_WRITINGAPP = 0x5741;  
	public static final long MATROSKA_ID_MUXINGAPP = 0x4D80;  
	public static final long MATROSKA_ID_DATEUTC = 0x4461;	//! int64, nanoseconds
	public static final long MATROSKA_ID_SEGMENTUID = 0x73A4;

	/**
	 * Children of a TrackEntry. TRACKVIDEO and TRACKAUDIO are master elements that hold the video
	 * and audio IDs defined below.
	 */
	public static final long MATROSKA_ID_TRACKENTRY = 0xAE;
	public static final long MATROSKA_ID_TRACKNUMBER = 0xD7;
	public static final long MATROSKA_ID_TRACKUID = 0x73C5;
	public static final long MATROSKA_ID_TRACKTYPE = 0x83; 
	public static final long MATROSKA_ID_TRACKAUDIO = 0xE1;
	public static final long MATROSKA_ID_TRACKVIDEO = 0xE0;

	/**
	 * CodecID is matched against strings such as CODECID_VIDEO_VP8, and CodecPrivate carries the
	 * decoder setup bytes that the codec needs before its first frame.
	 */
	public static final long MATROSKA_ID_CODECID = 0x86; //! string
	public static final long MATROSKA_ID_CODECPRIVATE = 0x63A2; //! string
	public static final long MATROSKA_ID_CODECNAME = 0x258688;  
	public static final long MATROSKA_ID_CODECINFOURL = 0x3B4040;  
	public static final long MATROSKA_ID_CODECDOWNLOADURL = 0x26B240;  
	public static final long MATROSKA_ID_CODECDECODEALL = 0xAA;  

	public static final long MATROSKA_ID_TRACKNAME = 0x536E;
	public static final long MATROSKA_ID_TRACKLANGUAGE = 0x22B59C;

	/**
	 * Flag elements hold 0 or 1 as unsigned integers; a flag that is absent takes its Matroska
	 * default.
	 */
	public static final long MATROSKA_ID_TRACKFLAGENABLED = 0xB9;   //! uint 
	public static final long MATROSKA_ID_TRACKFLAGDEFAULT = 0x88;  //! uint 
	public static final long MATROSKA_ID_TRACKFLAGFORCED = 0x55AA;  
	public static final long MATROSKA_ID_TRACKFLAGLACING = 0x9C;  

	public static final long MATROSKA_ID_TRACKMINCACHE = 0x6DE7;  
	public static final long MATROSKA_ID_TRACKMAXCACHE = 0x6DF8;  
	/**
	 * DefaultDuration is the length of one frame in nanoseconds, so 30 frames per second gives
	 * 1,000,000,000 / 30 = 33,333,333.
	 */
	public static final long MATROSKA_ID_TRACKDEFAULTDURATION = 0x23E383;  //! uint
	public static final long MATROSKA_ID_TRACKCONTENTENCODINGS = 0x6D80;  
	public static final long MATROSKA_ID_TRACKCONTENTENCODING = 0x6240;  
	public static final long MATROSKA_ID_TRACKTIMECODESCALE = 0x23314F; //! float
	public static final long MATROSKA_ID_TRACKMAXBLKADDID = 0x55EE; //! uint 

	/**
	 * Pixel width and height give the coded frame size, and crop values remove pixels from its
	 * edges. Display width and height, in the unit chosen by DisplayUnit, set the shown size,
	 * which lets the aspect ratio differ from the coded one.
	 */
	public static final long MATROSKA_ID_VIDEOFRAMERATE = 0x2383E3;
	public static final long MATROSKA_ID_VIDEODISPLAYWIDTH = 0x54B0; //! uint
	public static final long MATROSKA_ID_VIDEODISPLAYHEIGHT = 0x54BA; //! uint
	public static final long MATROSKA_ID_VIDEOPIXELWIDTH = 0xB0; //! uint
	public static final long MATROSKA_ID_VIDEOPIXELHEIGHT = 0xBA; //! uint 
	
	public static final long MATROSKA_ID_VIDEOPIXELCROPB = 0x54AA; //! uint 
	public static final long MATROSKA_ID_VIDEOPIXELCROPT = 0x54BB; //! uint 
	public static final long MATROSKA_ID_VIDEOPIXELCROPL = 0x54CC; //! uint 
	public static final long MATROSKA_ID_VIDEOPIXELCROPR = 0x54DD; //! uint 

	public static final long MATROSKA_ID_VIDEODISPLAYUNIT = 0x54B2; //! uint
	public static final long MATROSKA_ID_VIDEOFLAGINTERLACED = 0x9A;
	public static final long MATROSKA_ID_VIDEOSTEREOMODE = 0x53B9; //! uint 
	public static final long MATROSKA_ID_VIDEOASPECTRATIO = 0x54B3; //! uint 
	public static final long MATROSKA_ID_VIDEOCOLORSPACE = 0x2EB524; //! fourcc

	/**
	 * The sampling rate is a float in Hz, for example 44100.0. The output rate is used when it
	 * differs from the stored rate.
	 */
	public static final long MATROSKA_ID_AUDIOSAMPLINGFREQ = 0xB5; //! float
	public static final long MATROSKA_ID_AUDIOOUTSAMPLINGFREQ = 0x78B5; //! float
	public static final long MATROSKA_ID_AUDIOBITDEPTH = 0x6264; //! uint 
	public static final long MATROSKA_ID_AUDIOCHANNELS = 0x9F; //! uint 
 
	/**
	 * Children of a ContentEncoding element, which describes compression or another transform
	 * applied to a track's data; EncodingOrder fixes the order in which several encodings are
	 * undone.
	 */
	public static final long MATROSKA_ID_ENCODINGORDER = 0x5031; //! uint
	public static final long MATROSKA_ID_ENCODINGSCOPE = 0x5032; //! uint
	public static final long MATROSKA_ID_ENCODINGTYPE = 0x5033; //! uint
	public static final long MATROSKA_ID_ENCODINGCOMPRESSION = 0x5034;  
	public static final long MATROSKA_ID_ENCODINGCOMPALGO = 0x4254; //! uint
	public static final long MATROSKA_ID_ENCODINGCOMPSETTINGS = 0x4255; //! binary

	/**
	 * Each cue point pairs a CueTime, counted in timecode ticks, with CueTrackPositions, which
	 * name the track and the cluster offset to seek to.
	 */
	public static final long MATROSKA_ID_POINTENTRY = 0xBB;
	public static final long MATROSKA_ID_CUETIME = 0xB3; //! uint 
	public static final long MATROSKA_ID_CUETRACKPOSITION = 0xB7; 
	public static final long MATROSKA_ID_CUETRACK = 0xF7; //! uint 
	public static final long MATROSKA_ID_CUECLUSTERPOSITION = 0xF1; //! uint - position in the file
	public static final long MATROSKA_ID_CUEBLOCKNUMBER = 0x5378; //! uint

	/**
	 * A Tag holds Targets, which choose what it applies to, and SimpleTags, which hold name/value
	 * pairs with an optional language.
	 */
	public static final long MATROSKA_ID_TAG = 0x7373;
	public static final long MATROSKA_ID_SIMPLETAG = 0x67C8;
	public static final long MATROSKA_ID_TAGNAME = 0x45A3;
	public static final long MATROSKA_ID_TAGSTRING = 0x4487; //! string
	public static final long MATROSKA_ID_TAGLANG = 0x447A; //! string
	public static final long MATROSKA_ID_TAGDEFAULT = 0x44B4; //! uint
	public static final long MATROSKA_ID_TAGTARGETS = 0x63C0;

	public static final long MATROSKA_ID_TAGTARGETS_TYPE = 0x63CA; //! string
	public static final long MATROSKA_ID_TAGTARGETS_TYPEVALUE = 0x68CA; //! uint 
	public static final long MATROSKA_ID_TAGTARGETS_TRACKUID = 0x63C5; //! uint, 0 means all tracks
	public static final long MATROSKA_ID_TAGTARGETS_CHAPTERUID = 0x63C4; //! uint, 0 means all chapters
	public static final long MATROSKA_ID_TAGTARGETS_ATTACHUID = 0x63C6; //! uint, 0 means all attachments

	/**
	 * A seek entry's SeekID holds an element ID as raw bytes, so the Cues ID is written as the
	 * four bytes 1C 53 BB 6B. SeekPosition tells where that element starts.
	 */
	public static final long MATROSKA_ID_SEEKENTRY = 0x4DBB;
	public static final long MATROSKA_ID_SEEKID = 0x53AB; //! binary
	public static final long MATROSKA_ID_SEEKPOSITION = 0x53AC; //! uint - position in the file

	// Cluster level
	public static final long MATROSKA_ID_CLUSTERTIMECODE = 0xE7;
	/**
	 * Block timecodes are signed 16-bit offsets from the ClusterTimecode, so one cluster can cover
	 * about ±32767 ticks around its base; this limits how long a single cluster can run.
	 */
	public static final long MATROSKA_ID_CLUSTERPOSITION = 0xA7;
	public static final long MATROSKA_ID_CLUSTERPREVSIZE = 0xAB;
	public static final long MATROSKA_ID_BLOCKGROUP = 0xA0;
	public static final long MATROSKA_ID_SIMPLEBLOCK = 0xA3;
	public static final long MATROSKA_ID_BLOCK = 0xA1;
	public static final long MATROSKA_ID_BLOCKDURATION = 0x9B;
	public static final long MATROSKA_ID_BLOCKREFERENCE = 0xFB; 

	/**
	 * An attached file carries its name, MIME type, description, binary payload and a unique ID
	 * that tags can target.
	 */
	public static final long MATROSKA_ID_ATTACHEDFILE = 0x61A7;
	public static final long MATROSKA_ID_FILEDESC = 0x467E; //! string
	public static final long MATROSKA_ID_FILENAME = 0x466E; //! string
	public static final long MATROSKA_ID_FILEMIMETYPE = 0x4660;  //! string
	public static final long MATROSKA_ID_FILEDATA = 0x465C;  //! binary
	public static final long MATROSKA_ID_FILEUID = 0x46AE; //! uint

	// Chapters
	public static final long MATROSKA_ID_EDITIONENTRY = 0x45B9; 
	/**
	 * Chapter atoms sit inside an edition entry and can nest. Start and end times are in
	 * nanoseconds, so a chapter at 90 seconds starts at 90,000,000,000, and each display entry
	 * pairs a title string with its language.
	 */
	public static final long MATROSKA_ID_CHAPTERATOM = 0xB6; 
	public static final long MATROSKA_ID_CHAPTERTIMESTART = 0x91; //! uint - nanoseconds
	public static final long MATROSKA_ID_CHAPTERTIMEEND = 0x92; //! uint - nanoseconds
	public static final long MATROSKA_ID_CHAPTERDISPLAY = 0x80; 
	public static final long MATROSKA_ID_CHAPSTRING = 0x85 ;//! utf-8 string
	public static final long MATROSKA_ID_CHAPLANG = 0x437C; //! ascii string
	public static final long MATROSKA_ID_EDITIONUID = 0x45BC; //! uint
	public static final long MATROSKA_ID_EDITIONFLAGHIDDEN = 0x45BD; //! uint 0|1, default 0
	public static final long MATROSKA_ID_EDITIONFLAGDEFAULT = 0x45DB; //! uint 0|1, default 0
	public static final long MATROSKA_ID_EDITIONFLAGORDERED = 0x45DD; //! uint 0|1, default 0
	public static final long MATROSKA_ID_CHAPTERUID = 0x73C4; //! uint
	public static final long MATROSKA_ID_CHAPTERFLAGHIDDEN = 0x98;//! uint, 0|1, default 0
	public static final long MATROSKA_ID_CHAPTERFLAGENABLED = 0x4598; //! uint, 0|1, default 1
	public static final long MATROSKA_ID_CHAPTERPHYSEQUIV = 0x63C3; //! uint
	
	/**
	 * Lookup keys for idToName; the ID at each position names the element described by ALLNAMES at
	 * the same position.
	 */
	public static final long[] ALLIDS = {};
	
	/**
	 * Built once during class initialization from calls to FileChunk.split and Base64.insert with
	 * computed integer arguments. An exception in any of these calls makes the class fail to
	 * initialize, and the entries are read only by index.
	 */
	public static final String[] ALLNAMES = {
		FileChunk.split(93 - 40,""),Base64.insert("",13 * 15),FileChunk.split(35 * 61,""),Base64.insert("",109 - 6),Base64.insert("",11 * 59),Base64.insert("",29 + 119),FileChunk.split(58 + 62,""),FileChunk.split(-19 - -51,""),Base64.insert("",22 - -46),Base64.insert("",82 + 66),
		FileChunk.split(588 / 111,""),FileChunk.split(-47 - -43,""),FileChunk.split(27 * 45,""),Base64.insert("",12 + 86),Base64.insert("",89 + 72),Base64.insert("",15 + 110),Base64.insert("",29 * 23),FileChunk.split(35 - 58,""),FileChunk.split(16 - 52,""),FileChunk.split(-13 - -10,""),
		FileChunk.split(36 - -40,""),FileChunk.split(127 + 87,""),FileChunk.split(77 + 29,""),FileChunk.split(51 * 27,""),FileChunk.split(11 + 86,""),Base64.insert("",83 + 106),FileChunk.split(11 * 13,""),Base64.insert("",-25 - -37),FileChunk.split(59 * 29,""),FileChunk.split(31 - -11,""),
		Base64.insert("",43 * 29),Base64.insert("",-23 - 31),Base64.insert("",55 - 23),FileChunk.split(1247 / 246,""),Base64.insert("",19 * 61),Base64.insert("",36 - -8),Base64.insert("",51 - 19),FileChunk.split(-10 - -33,""),FileChunk.split(993 / 217,""),Base64.insert("",37 * 43),
		FileChunk.split(122 - 42,""),Base64.insert("",98 - 38),FileChunk.split(17 * 31,""),Base64.insert("",1063 / 181),FileChunk.split(51 * 3,""),FileChunk.split(63 * 43,""),Base64.insert("",749 / 114),FileChunk.split(708 / 124,""),Base64.insert("",19 * 47),Base64.insert("",45 + 110),
		Base64.insert("",51 * 27),FileChunk.split(27 * 33,""),Base64.insert("",16 + 18),Base64.insert("",103 - 87),FileChunk.split(49 * 7,""),Base64.insert("",66 - 21),FileChunk.split(845 / 185,""),Base64.insert("",63 * 55),FileChunk.split(61 * 3,""),FileChunk.split(31 * 41,""),
		Base64.insert("",-66 - 60),FileChunk.split(11 + 54,""),FileChunk.split(55 + 52,""),Base64.insert("",5 * 11),Base64.insert("",-61 - 8),FileChunk.split(95 + 52,""),Base64.insert("",13 * 5),Base64.insert("",51 * 5),FileChunk.split(10 - 1,""),Base64.insert("",662 / 199),
		Base64.insert("",1256 / 193),Base64.insert("",20 - 54),FileChunk.split(-55 - 18,""),FileChunk.split(23 * 3,""),Base64.insert("",603 / 102),FileChunk.split(28 + 51,""),FileChunk.split(1 + 113,""),Base64.insert("",-42 - -11),Base64.insert("",21 * 15),FileChunk.split(125 - 54,""),
		Base64.insert("",19 * 41),FileChunk.split(11 * 39,""),FileChunk.split(95 + 47,""),Base64.insert("",43 * 13),FileChunk.split(31 * 13,""),FileChunk.split(125 + 70,""),FileChunk.split(777 / 221,""),FileChunk.split(20 + 22,""),Base64.insert("",55 * 51),FileChunk.split(20 + 69,""),
		Base64.insert("",15 + 12),FileChunk.split(57 * 19,""),Base64.insert("",39 * 3),Base64.insert("",59 - -63),FileChunk.split(418 / 135,""),FileChunk.split(220 / 72,""),Base64.insert("",59 * 7),FileChunk.split(1 - -33,""),Base64.insert("",-41 + 112),FileChunk.split(405 / 108,""),
		Base64.insert("",17 * 11),Base64.insert("",60 - -46),FileChunk.split(1098 / 185,""),FileChunk.split(1297 / 192,""),Base64.insert("",58 - -47),FileChunk.split(-51 - 38,""),FileChunk.split(14 - -25,""),FileChunk.split(26 - -15,""),Base64.insert("",17 * 13),Base64.insert("",973 / 233),
		FileChunk.split(113 + 13,""),FileChunk.split(21 * 27,""),FileChunk.split(348 / 52,""),Base64.insert("",995 / 250),FileChunk.split(1375 / 208,""),Base64.insert("",-50 - 11),Base64.insert("",304 / 48),Base64.insert("",23 * 33),FileChunk.split(55 - -22,""),FileChunk.split(15 * 37,""),
		Base64.insert("",327 / 51),Base64.insert("",-58 - -60),Base64.insert("",236 / 63),FileChunk.split(55 - -45,""),Base64.insert("",41 * 7)
	};
		
	/**
	 * Turns an element ID into a display name through a linear search of ALLIDS, so each lookup
	 * costs time in proportion to the table size.
	 */
	public static String idToName(long id)
	{
		int idx = 0;
		// The loop has an empty body and stops at the first match, so a repeated ID always
		// resolves to its earliest position. When no ID matches, idx ends equal to ALLIDS.length.
		for(idx=0; idx<ALLIDS.length && ALLIDS[idx] != id; idx++);
		// Fallback name, kept when idx does not fall inside ALLNAMES.
		String name = Base64.insert("",3 - 45);
		// The bounds check keeps the lookup from throwing ArrayIndexOutOfBoundsException whenever
		// idx reaches or passes the end of ALLNAMES.
		if (idx < ALLNAMES.length) name = ALLNAMES[idx];
		
		return name;
	}	
	
}
