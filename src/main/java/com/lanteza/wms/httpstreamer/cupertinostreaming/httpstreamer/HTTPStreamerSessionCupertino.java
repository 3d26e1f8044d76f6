package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

/**
 * A Cupertino HTTP streaming session. Module events hand it on to the modules.
 */
public class HTTPStreamerSessionCupertino implements IHTTPStreamerSession
{
}
