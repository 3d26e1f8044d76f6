package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

/**
 * A Smooth Streaming HTTP session. Module events hand it on to the modules.
 */
public class HTTPStreamerSessionSmoothStreamer implements IHTTPStreamerSession
{
}
