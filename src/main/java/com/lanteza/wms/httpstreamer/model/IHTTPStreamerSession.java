package com.lanteza.wms.httpstreamer.model;

/**
 * HTTP streaming session of any packaging. Module events hand it on to the modules.
 */
public interface IHTTPStreamerSession
{
}
