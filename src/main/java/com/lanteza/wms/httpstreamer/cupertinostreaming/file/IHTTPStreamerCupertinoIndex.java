package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

/**
 * Playlist index of a Cupertino HTTP stream. Module events hand it on to the modules.
 */
public interface IHTTPStreamerCupertinoIndex
{
}
