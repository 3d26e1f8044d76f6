package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

/**
 * A chunk item handed from an origin packetizer to a repeater edge.
 */
public class CupertinoRepeaterHolder
{
}
