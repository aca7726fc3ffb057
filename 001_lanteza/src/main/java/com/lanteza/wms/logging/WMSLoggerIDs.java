/*
 * Holds the vocabulary of a structured access log as public static constants: field names,
 * category names, event names, numeric status codes and protocol labels. Most members are
 * compile-time constant strings or ints, which Java copies into each class that reads them, so a
 * changed value reaches other classes only after they are recompiled. The arrays FD_ALL, CAT_ALL
 * and EVT_ALL are not constants; they are built when the class is initialized, by calls to
 * FileChunk.split and Base64.insert. Reading a plain constant does not initialize the class, but
 * reading one of these arrays does, and that runs those calls once in declaration order.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

/**
 * Has no methods and no instance state, so it is used only through its static members.
 */
public class WMSLoggerIDs {

	/**
	 * Field-name constants are the FD_ prefix plus the field text, with hyphens written as
	 * underscores, so FD_x_file_size holds "x-file-size".
	 */
	public static final String FD_x_event = "x-event";
	public static final String FD_x_category = "x-category";
	/**
	 * date, time and tz are the only field names without a direction or x- prefix.
	 */
	public static final String FD_date = "date";
	public static final String FD_time = "time";
	public static final String FD_tz = "tz";
	/**
	 * x-ctx and x-ctx-override are separate field names, so a record can carry both values side by
	 * side.
	 */
	public static final String FD_x_ctx = "x-ctx";
	public static final String FD_x_ctx_override = "x-ctx-override";
	public static final String FD_x_vhost = "x-vhost";
	public static final String FD_x_app = "x-app";
	public static final String FD_x_appinst = "x-appinst";
	/**
	 * Prefixes follow the well-known extended log convention: c- for client data, s- for server
	 * data, cs- for client-to-server traffic, sc- for server-to-client traffic and x- for names
	 * outside the standard set.
	 */
	public static final String FD_c_ip = "c-ip";
	public static final String FD_c_proto = "c-proto";
	public static final String FD_s_uri = "s-uri";
	public static final String FD_c_referrer = "c-referrer";
	public static final String FD_c_user_agent = "c-user-agent";
	public static final String FD_c_client_id = "c-client-id";
	/**
	 * cs-bytes and sc-bytes are distinct names from cs-stream-bytes and sc-stream-bytes further
	 * down, so connection-level and stream-level byte counts stay separate.
	 */
	public static final String FD_cs_bytes = "cs-bytes";
	public static final String FD_sc_bytes = "sc-bytes";
	public static final String FD_x_sname = "x-sname";
	public static final String FD_x_file_size = "x-file-size";
	public static final String FD_x_file_length = "x-file-length";
	public static final String FD_x_spos = "x-spos";
	public static final String FD_cs_stream_bytes = "cs-stream-bytes";
	public static final String FD_sc_stream_bytes = "sc-stream-bytes";
	public static final String FD_s_ip = "s-ip";
	public static final String FD_x_duration = "x-duration";
	public static final String FD_x_status = "x-status";
	public static final String FD_cs_uri_stem = "cs-uri-stem";
	public static final String FD_cs_uri_query = "cs-uri-query";
	public static final String FD_x_sname_query = "x-sname-query";
	public static final String FD_x_file_name = "x-file-name";
	public static final String FD_x_file_ext = "x-file-ext";
	public static final String FD_x_suri_query = "x-suri-query";
	public static final String FD_x_suri_stem = "x-suri-stem";
	public static final String FD_x_suri = "x-suri";
	public static final String FD_x_severity = "x-severity";
	public static final String FD_x_comment = "x-comment";
	
	/**
	 * s-port and x-stream-id are declared after the main run of field names but are plain
	 * constants like the rest.
	 */
	public static final String FD_s_port = "s-port";
	public static final String FD_x_stream_id = "x-stream-id";

	/**
	 * Holds 37 entries, each the result of FileChunk.split or Base64.insert applied to an int and
	 * a string literal. Each int is a constant expression folded at compile time; for example
	 * 28-(-31) is passed as 59 and 900/241 as 3 by integer division. If any of these calls throws,
	 * initializing the class fails with ExceptionInInitializerError, and later use of the array
	 * fails as well.
	 */
	public static final String[] FD_ALL = {FileChunk.split(28-(-31), "c1xhz.5"),
		Base64.insert("v\"spfvszdn", 50-4),
		Base64.insert("geqc", 900/241),
		FileChunk.split(100-46, "b~u|"),
		FileChunk.split(-20-4, "<3"),
		Base64.insert("#q>*'", 39-44),
		FileChunk.split(899/189, "|(pogz~"),
		Base64.insert("w=pbc", -23-(-38)),
		Base64.insert("}+fxyce\177y", 488/85),
		FileChunk.split(102+109, "0y<&"),
		Base64.insert("s<ba{ay", 42+102),
		FileChunk.split(39*31, "j7nnt"),
		Base64.insert("\1770lzfdpqaw", 8+20),
		FileChunk.split(437/124, "`)pubz$klicz"),
		FileChunk.split(63+(-62), "b/`hlci|$co"),
		Base64.insert("\"1n&<2\";", 49-(-48)),
		FileChunk.split(338/68, "wf+eq}ox"),
		Base64.insert("<h5))$/", 30-(-38)),
		Base64.insert("+y3?;=t)2&8", 57*11),
		FileChunk.split(-33-52, "s!kgcu<~vzrb\177"),
		Base64.insert("}+txfy", 1290/247),
		FileChunk.split(41-(-56), "\"1n714\")$g)59+<"),
		FileChunk.split(-59-(-10), "<3|!'&07:u;#/9."),
		Base64.insert("u*ay", 64+102),
		Base64.insert("s!i{}qe{|z", 23*45),
		Base64.insert("/u*.:((-", 41*31),
		Base64.insert("#2o66,k4<,'", 105+87),
		Base64.insert("fu*}{c&}xk}i", 1456/243),
		FileChunk.split((-11)+(-61), "`4iu}p{214'1="),
		Base64.insert("\"v:42:-ocna", 12-18),
		Base64.insert("o5\177swy0{gt", 27-4),
		FileChunk.split((-31)+(-62), "{)vsua${~i\177w"),
		FileChunk.split(7*61, "s!~{}y<agqx"),
		FileChunk.split(32-(-40), "0d9>>$"),
		FileChunk.split(1190/194, "~*{l|n~dzv"),
		FileChunk.split(1259/236, "}+dgdgnby"),
		Base64.insert("l-qmqp", 69-38)
	};
	

	/**
	 * Category constants use the CAT_ prefix and hold lowercase names, one for each kind of
	 * component that writes log records.
	 */
	public static final String CAT_server = "server";
	public static final String CAT_vhost = "vhost";
	public static final String CAT_application = "application";
	public static final String CAT_session = "session";
	public static final String CAT_stream = "stream";
	public static final String CAT_rtsp = "rtsp";
	public static final String CAT_cupertino = "cupertino";
	public static final String CAT_sanjose = "sanjose";
	public static final String CAT_smoothstreaming = "smoothstreaming";
	public static final String CAT_dvrchunk = "dvrchunk";
	public static final String CAT_webm = "webm";
	public static final String CAT_transcoder = "transcoder";

	/**
	 * Holds 11 entries and is built the same way as FD_ALL when the class is initialized; 630/198
	 * is passed as 3 and 15 is passed as written.
	 */
	public static final String[] CAT_ALL = {Base64.insert("0!70\":", 100-33),
		FileChunk.split(16-31, "':<'!"),
		Base64.insert("'78%#(-9' >", 49-(-21)),
		Base64.insert("|ubaz{{", 15),
		Base64.insert("qwv`gj", 16+114),
		FileChunk.split(94-23, "5<::"),
		FileChunk.split(55*11, ">+/%36***"),
		Base64.insert("pijis`z~yilcf~v", 630/198),
		Base64.insert("!05+!?%'", -27),
		Base64.insert("\"355", -14-29),
		Base64.insert("ruigyhcik}", 109+25)
	};

	/**
	 * Event constants use the EVT_ prefix, and multi-word names are hyphenated, as in
	 * "connect-pending".
	 */
	public static final String EVT_connect_pending = "connect-pending";
	public static final String EVT_connect = "connect";
	public static final String EVT_connect_burst = "connect-burst";
	public static final String EVT_disconnect = "disconnect";
	public static final String EVT_publish = "publish";
	public static final String EVT_unpublish = "unpublish";
	public static final String EVT_play = "play";
	public static final String EVT_pause = "pause";
	public static final String EVT_setbuffertime = "setbuffertime";
	public static final String EVT_create = "create";
	public static final String EVT_destroy = "destroy";
	public static final String EVT_setstreamtype = "setstreamtype";
	public static final String EVT_unpause = "unpause";
	public static final String EVT_seek = "seek";
	public static final String EVT_stop = "stop";
	public static final String EVT_record = "record";
	public static final String EVT_recordstop = "recordstop";
	public static final String EVT_server_start = "server-start";
	public static final String EVT_server_stop = "server-stop";
	public static final String EVT_vhost_start = "vhost-start";
	public static final String EVT_vhost_stop = "vhost-stop";
	public static final String EVT_app_start = "app-start";
	public static final String EVT_app_stop = "app-stop";
	public static final String EVT_comment = "comment";
	public static final String EVT_announce = "announce";
	public static final String EVT_describe = "describe";
	
	/**
	 * The codec events use hyphenated values even though the constant names run the words
	 * together: EVT_decoderaudiostart holds "decoder-audio-start".
	 */
	public static final String EVT_decoderaudiostart = "decoder-audio-start";
	public static final String EVT_decoderaudiostop = "decoder-audio-stop";
	public static final String EVT_decodervideostart = "decoder-video-start";
	public static final String EVT_decodervideostop = "decoder-video-stop";
	public static final String EVT_encoderaudiostart = "encoder-audio-start";
	public static final String EVT_encoderaudiostop = "encoder-audio-stop";
	public static final String EVT_encodervideostart = "encoder-video-start";
	public static final String EVT_encodervideostop = "encoder-video-stop";
	
	/**
	 * Uses a CTRL_ prefix and an uppercase value, which sets it apart from the lowercase EVT_
	 * names around it.
	 */
	public static final String CTRL_playlist_node = "CTRL-playlist-node";
	/**
	 * Holds 34 entries, built at class initialization like the other two arrays. Negative
	 * arguments also occur here, such as 56-57, which passes -1.
	 */
	public static final String EVT_ALL[] = {Base64.insert("`kkhbk}'{icjf~v", 21-18),
		Base64.insert(":5528=+", 15*23),
		Base64.insert("<oolfgq+e}{y\177", 56-57),
		FileChunk.split(20+110, "fjwfiifli\177"),
		FileChunk.split(9*43, "sqgjn{a"),
		Base64.insert("cyhlxwunv", 39-17),
		Base64.insert("shd\177", 3),
		FileChunk.split(-66+62, ",<+,e"),
		Base64.insert("6*5'2;,", 25*59),
		Base64.insert("fsrs", 55*19),
		Base64.insert("vrhx", 717/128),
		FileChunk.split(47*5, "9).!=4"),
		FileChunk.split(31*41, "%=:5)8.*0p"),
		Base64.insert("&3%.<(v/)?-4", 39*35),
		Base64.insert("&3%.<(v/)1/", 32-(-53)),
		Base64.insert("pogz~&\177yo}d", 1114/171),
		Base64.insert("xg\177bf>gayg", 86+88),
		FileChunk.split(11*23, "<./-rvbvq"),
		Base64.insert("hz{!~z``", 14-5),
		FileChunk.split(106+(-67), "dgdgnby"),
		FileChunk.split(39+1, "{l~iykhjbe{~q"),
		Base64.insert("4*<;/9", 25*15),
		Base64.insert("57  '9.", 11*19),
		Base64.insert("rgwwqtbid~r|h", 31*63),
		Base64.insert("bjkirfjo", 170/47),
		Base64.insert(">>/>,6bd", 22+100),
		FileChunk.split(-43-35, "vvwzrrj4{nxtq235#10"),
		Base64.insert("}\177xsy{mm 7'-*k4<&:", -7-(-64)),
		Base64.insert("``ehllx&zdjj\177<agugb", 108-104),
		Base64.insert("vvwzrrj4lrxxq235-3", 12-(-38)),
		Base64.insert("w}wzrrj4{nxtq2sucqp", 37-19),
		Base64.insert("6:693=+w:)970-rvlt", 57*11),
		FileChunk.split(17+36, "pxtw}\177i1kw{%.o00$43"),
		Base64.insert("93=0ddp.rlbbg$y\177c}", 30+94)
	};
	
	/**
	 * Status codes follow HTTP-style classes: 1xx means still pending, 2xx success, 3xx
	 * redirection, 4xx refused by the request, application, module or a limit, and 5xx a
	 * server-side failure.
	 */
	public static final int STAT_connect_pending_wating = 100;
	public static final int STAT_connect_successful = 200;
	/**
	 * Both this constant and STAT_connect_redirect hold 302, so the number alone does not say
	 * which of the two a record meant.
	 */
	public static final int STAT_connect_application_not_available = 302;
	public static final int STAT_connect_unknown_protocol = 400;
	public static final int STAT_connect_rejected_by_application = 401;
	public static final int STAT_connect_rejected_by_module = 403;
	public static final int STAT_connect_application_not_found = 404;
	public static final int STAT_connect_resource_limit = 409;
	public static final int STAT_connect_license_limit = 413;
	public static final int STAT_connect_redirect = 302;
	public static final int STAT_connect_internal_error = 500;
	public static final int STAT_connect_bad_gateway = 502;
	public static final int STAT_connect_service_unavailable = 503;
	
	/**
	 * Play, publish, stop and general codes reuse the connect numbers; 404 means application not
	 * found under connect but stream not found under play. A status therefore needs its event to
	 * be read.
	 */
	public static final int STAT_play_successful = 200;
	public static final int STAT_play_bad_request = 400;
	public static final int STAT_play_rejected_by_application = 401;
	public static final int STAT_play_rejected_by_module = 403;
	public static final int STAT_play_stream_not_found = 404;
	public static final int STAT_play_unsupported_media_type = 415;
	public static final int STAT_play_internal_error = 500;
	
	public static final int STAT_publish_successful = 200;
	public static final int STAT_publish_bad_request = 400;
	public static final int STAT_publish_rejected_by_application = 401;
	/**
	 * 409 here marks a stream name already being published, while under connect the same 409 marks
	 * a resource limit.
	 */
	public static final int STAT_publish_in_use = 409;
	public static final int STAT_publish_unsupported_media_type = 415;
	public static final int STAT_publish_internal_error = 500;
	
	/**
	 * 408 is the only non-success stop code and marks that the client disconnected.
	 */
	public static final int STAT_stop_successful = 200;
	public static final int STAT_stop_client_disconnect = 408;
	
	/**
	 * General codes offer only 200 and 500, for events that log success or failure with no finer
	 * reason.
	 */
	public static final int STAT_general_successful = 200;
	public static final int STAT_general_internal_error = 500;
	
	/**
	 * Protocol labels are display strings rather than URL schemes, since several contain spaces
	 * and parentheses.
	 */
	public static final String PROTO_RTMP = "rtmp";
	public static final String PROTO_RTMPS = "rtmps";
	/**
	 * The tunnelled RTMP variants carry a "(HTTP-1.1)" suffix, so RTMPT and plain RTMP produce
	 * different labels.
	 */
	public static final String PROTO_RTMPT = "rtmpt (HTTP-1.1)";
	public static final String PROTO_RTMPTS = "rtmpts (HTTP-1.1)";
	public static final String PROTO_RTMPE = "rtmpe";
	public static final String PROTO_RTMPTE = "rtmpte (HTTP-1.1)";
	public static final String PROTO_RTSP = "rtsp";
	/**
	 * HTTP streaming labels name the transport and then the streaming format in parentheses, and
	 * each format has both an http and an https form.
	 */
	public static final String PROTO_HTTPSTREAMER = "http (streamer)";
	public static final String PROTO_HTTPCUPERTINO = "http (cupertino)";
	public static final String PROTO_HTTPSMOOTH = "http (smooth)";
	public static final String PROTO_HTTPSANJOSE = "http (sanjose)";
	public static final String PROTO_HTTPDVRCHUNK = "http (dvr)";
	public static final String PROTO_HTTPSSTREAMER = "https (streamer)";
	public static final String PROTO_HTTPSCUPERTINO = "https (cupertino)";
	public static final String PROTO_HTTPSSMOOTH = "https (smooth)";
	public static final String PROTO_HTTPSSANJOSE = "https (sanjose)";
	public static final String PROTO_HTTPSDVRCHUNK = "https (dvr)";
}
