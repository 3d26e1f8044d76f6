/*
 * Holds the fixed vocabulary of a structured log record: field names used as record keys, category
 * and event names, numeric status codes and client protocol labels. All members are public static
 * final, so the class is only read and never needs an instance or any setup call. The String and
 * int constants are compile-time constants, so Java copies their values into the classes that use
 * them, and changing one here means recompiling those classes. The FD_ALL, CAT_ALL and EVT_ALL
 * arrays gather subsets of the names for code that needs to walk through every known name at once.
 */
package com.lanteza.wms.logging;

public class WMSLoggerIDs {
	/**
	 * Field names are lowercase and joined by hyphens. Names starting with c- or cs- describe the
	 * client side or client-to-server traffic, s- or sc- the server side or server-to-client
	 * traffic, and x- extra fields, as the byte-count comments below show.
	 */
	public static final String FD_x_event = "x-event";
	public static final String FD_x_category = "x-category";
	public static final String FD_date = "date";
	public static final String FD_time = "time";
	public static final String FD_tz = "tz";			// timezone
	public static final String FD_x_ctx = "x-ctx";		// (app and) instance the connection is used
	/**
	 * x-ctx-override is not in FD_ALL, so code that builds a record's columns from FD_ALL leaves
	 * this key out.
	 */
	public static final String FD_x_ctx_override = "x-ctx-override";
	public static final String FD_x_vhost = "x-vhost";	
	public static final String FD_x_app = "x-app";
	public static final String FD_x_appinst = "x-appinst";
	public static final String FD_c_ip = "c-ip";	
	public static final String FD_c_proto = "c-proto";
	public static final String FD_s_uri = "s-uri";
	public static final String FD_c_referrer = "c-referrer"; //Referrer
	public static final String FD_c_user_agent = "c-user-agent";
	public static final String FD_c_client_id = "c-client-id";
	public static final String FD_cs_bytes = "cs-bytes";  	//Number of bytes received by the server from the client during the current connection
	public static final String FD_sc_bytes = "sc-bytes"; 	//Number of bytes sent by server to client during the current connection
	public static final String FD_x_sname = "x-sname";
	public static final String FD_x_file_size = "x-file-size";
	public static final String FD_x_file_length = "x-file-length";
	public static final String FD_x_spos = "x-spos";
	public static final String FD_cs_stream_bytes = "cs-stream-bytes"; 	//Number of bytes sent by client to server for the current stream during the current connection
	public static final String FD_sc_stream_bytes = "sc-stream-bytes"; 	//Number of bytes sent by server to client for the current stream during the current connection
	public static final String FD_s_ip = "s-ip";
	public static final String FD_x_duration = "x-duration";
	public static final String FD_x_status = "x-status"; 					//Response for current event
	public static final String FD_cs_uri_stem = "cs-uri-stem"; 				//URI path of the app and stream name (f.l.k 'myAppName/myStreamName' )
	public static final String FD_cs_uri_query = "cs-uri-query"; 			//URI query
	public static final String FD_x_sname_query = "x-sname-query";			//stream name and query
	public static final String FD_x_file_name = "x-file-name";
	public static final String FD_x_file_ext = "x-file-ext";
	public static final String FD_x_suri_query = "x-suri-query";
	public static final String FD_x_suri_stem = "x-suri-stem";
	public static final String FD_x_suri = "x-suri";
	public static final String FD_x_severity = "x-severity";
	public static final String FD_x_comment = "x-comment";
	public static final String FD_s_port = "s-port";
	/**
	 * x-stream-id is declared here but, like x-ctx-override, is missing from FD_ALL.
	 */
	public static final String FD_x_stream_id = "x-stream-id";
	
	
	/**
	 * Category names say which level of the server an event belongs to, from the whole server down
	 * to one stream or one delivery format.
	 */
	public static final String CAT_server = "server";
	public static final String CAT_vhost = "vhost";
	public static final String CAT_application = "application";
	public static final String CAT_session = "session";
	public static final String CAT_stream = "stream";
	public static final String CAT_rtsp = "rtsp";
	public static final String CAT_cupertino = "cupertino";
	/**
	 * Neither sanjose nor webm appears in CAT_ALL, so a loop over CAT_ALL never reaches these two
	 * categories.
	 */
	public static final String CAT_sanjose = "sanjose";
	public static final String CAT_smoothstreaming = "smoothstreaming";
	public static final String CAT_webm = "webm";
	
	/**
	 * Event names fill the x-event field. Each one is a lowercase word, with hyphens between
	 * words.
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
	public static final String EVT_comment = "comment"; //Additional comment about the event
	public static final String EVT_announce = "announce";
	public static final String EVT_describe = "describe";
	
	public static final String CTRL_playlist_node = "CTRL-playlist-node";
	
	/**
	 * Status codes follow the HTTP classes: 1xx pending, 2xx success, 3xx redirect or elsewhere,
	 * 4xx refused or a client-side problem, 5xx a server-side failure. For example, a connect that
	 * is still waiting logs 100, and one that then succeeds logs 200.
	 */
	public static final int STAT_connect_pending_waiting = 100;
	public static final int STAT_connect_successful = 200;
	public static final int STAT_connect_application_not_available = 302;
	public static final int STAT_connect_unknown_protocol = 400;
	public static final int STAT_connect_rejected_by_application = 401;
	public static final int STAT_connect_rejected_by_module = 403;
	public static final int STAT_connect_application_not_found = 404;
	public static final int STAT_connect_resource_limit = 409;
	public static final int STAT_connect_license_limit = 413;
	/**
	 * This has the same value, 302, as STAT_connect_application_not_available, so a logged 302
	 * cannot tell the two cases apart. Because they are equal ints, a switch cannot use both
	 * constants as case labels either.
	 */
	public static final int STAT_connect_redirect = 302;
	public static final int STAT_connect_internal_error = 500;
	public static final int STAT_connect_bad_gateway = 502;
	public static final int STAT_connect_service_unavailable = 503;
	
	/**
	 * The play, publish, stop and general groups reuse the same numbers as the connect group. A
	 * status therefore only has a full meaning next to the x-event it was logged with: for
	 * example, 409 is a resource limit on connect but a stream already in use on publish.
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
	public static final int STAT_publish_in_use = 409;
	public static final int STAT_publish_unsupported_media_type = 415;
	public static final int STAT_publish_internal_error = 500;
	
	public static final int STAT_stop_successful = 200;
	/**
	 * 408 marks a stop that happened because the client disconnected, not because of a stop
	 * request, while 200 marks a normal stop.
	 */
	public static final int STAT_stop_client_disconnect = 408;
	
	public static final int STAT_general_successful = 200;
	public static final int STAT_general_internal_error = 500;
	
	
	
	/**
	 * Protocol values are readable labels, not bare URL schemes. Tunnelled variants carry the
	 * suffix "(HTTP-1.1)", so code that compares protocols must use the whole string, spaces and
	 * parentheses included.
	 */
	public static final String PROTO_RTMP = "rtmp";
	public static final String PROTO_RTMPS = "rtmps";
	public static final String PROTO_RTMPT = "rtmpt (HTTP-1.1)";
	public static final String PROTO_RTMPTS = "rtmpts (HTTP-1.1)";
	public static final String PROTO_RTMPE = "rtmpe";
	public static final String PROTO_RTMPTE = "rtmpte (HTTP-1.1)";
	
	public static final String PROTO_RTSP = "rtsp";
	
	public static final String PROTO_HTTPSTREAMER = "http (streamer)";
	public static final String PROTO_HTTPCUPERTINO = "http (cupertino)";
	public static final String PROTO_HTTPSMOOTH = "http (smooth)";
	public static final String PROTO_HTTPSANJOSE = "http (sanjose)";
	
	/**
	 * Each https label matches an http label above in the same order, streamer, cupertino, smooth,
	 * sanjose, and differs only in the scheme word.
	 */
	public static final String PROTO_HTTPSSTREAMER = "https (streamer)";
	public static final String PROTO_HTTPSCUPERTINO = "https (cupertino)";
	public static final String PROTO_HTTPSSMOOTH = "https (smooth)";
	public static final String PROTO_HTTPSSANJOSE = "https (sanjose)";
	
	/**
	 * Lists 37 of the 39 field names. The order follows the declarations, without x-ctx-override
	 * and x-stream-id, which fixes the column order for any code that lays out fields by walking
	 * the array.
	 */
	public static final String[] FD_ALL = {FD_x_event,
		FD_x_category,
		FD_date,
		FD_time,
		FD_tz,
		FD_x_ctx,
		FD_x_vhost,
		FD_x_app,
		FD_x_appinst,
		FD_c_ip,
		FD_c_proto,
		FD_s_uri,
		FD_c_referrer,
		FD_c_user_agent,
		FD_c_client_id,
		FD_cs_bytes,
		FD_sc_bytes,
		FD_x_sname,
		FD_x_file_size,
		FD_x_file_length,
		FD_x_spos,
		FD_cs_stream_bytes,
		FD_sc_stream_bytes,
		FD_s_ip,
		FD_x_duration,
		FD_x_status,
		FD_cs_uri_stem,
		FD_cs_uri_query,
		FD_x_sname_query,
		FD_x_file_name,
		FD_x_file_ext,
		FD_x_suri_query,
		FD_x_suri_stem,
		FD_x_suri,
		FD_x_severity,
		FD_x_comment,
		FD_s_port};
	
	/**
	 * Holds 8 of the 10 categories. sanjose and webm are left out.
	 */
	public static final String[] CAT_ALL = {CAT_server,
		CAT_vhost,
		CAT_application,
		CAT_session,
		CAT_stream,
		CAT_rtsp,
		CAT_cupertino,
		CAT_smoothstreaming};
	
	/**
	 * Holds all 26 event names, but not in declaration order: setbuffertime, create, destroy and
	 * setstreamtype come after comment. The comma after the last element is legal Java and does
	 * not add an element.
	 */
	public static final String[] EVT_ALL = {EVT_connect_pending,
		EVT_connect,
		EVT_connect_burst,
		EVT_disconnect,
		EVT_publish,
		EVT_unpublish,
		EVT_play,
		EVT_pause,
		EVT_unpause,
		EVT_seek,
		EVT_stop,
		EVT_record,
		EVT_recordstop,
		EVT_server_start,
		EVT_server_stop,
		EVT_vhost_start,
		EVT_vhost_stop,
		EVT_app_start,
		EVT_app_stop,
		EVT_comment,
		EVT_setbuffertime,
		EVT_create,
		EVT_destroy,
		EVT_setstreamtype,
		
         EVT_announce,
         EVT_describe,
         
		};
}
