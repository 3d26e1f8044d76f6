/*
 * Maps a status code to its reason phrase; any code not listed gives "Unknown".
 */
package com.lanteza.util;

public class HTTPUtils
{
	public static String statusCodeToStr(int code)
	{
		switch (code)
		{
		case 100: return "Continue";
		case 200: return "OK";
		case 201: return "Created";
		case 204: return "No Content";
		case 206: return "Partial Content";
		case 301: return "Moved Permanently";
		case 302: return "Found";
		case 304: return "Not Modified";
		case 400: return "Bad Request";
		case 401: return "Unauthorized";
		case 403: return "Forbidden";
		case 404: return "Not Found";
		case 405: return "Method Not Allowed";
		case 406: return "Not Acceptable";
		case 408: return "Request Timeout";
		case 412: return "Precondition Failed";
		case 413: return "Request Entity Too Large";
		case 415: return "Unsupported Media Type";
		// Codes 453 to 461 exist only in RTSP; the rest are shared with HTTP.
		case 453: return "Not Enough Bandwidth";
		case 454: return "Session Not Found";
		case 455: return "Method Not Valid in This State";
		case 457: return "Invalid Range";
		case 459: return "Aggregate Operation Not Allowed";
		case 461: return "Unsupported Transport";
		case 500: return "Internal Server Error";
		case 501: return "Not Implemented";
		case 502: return "Bad Gateway";
		case 503: return "Service Unavailable";
		// 505 uses a phrase without an HTTP or RTSP prefix, so one table serves both protocols.
		case 505: return "Version Not Supported";
		}
		return "Unknown";
	}
}
