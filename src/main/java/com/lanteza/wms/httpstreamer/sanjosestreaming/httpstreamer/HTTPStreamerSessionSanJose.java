package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

/**
 * A San Jose HTTP streaming session. Module events hand it on to the modules.
 */
public class HTTPStreamerSessionSanJose implements IHTTPStreamerSession
{
}
