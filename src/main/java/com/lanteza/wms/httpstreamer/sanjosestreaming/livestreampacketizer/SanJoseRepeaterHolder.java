package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

/**
 * A chunk item handed from an origin packetizer to a repeater edge.
 */
public class SanJoseRepeaterHolder
{
}
