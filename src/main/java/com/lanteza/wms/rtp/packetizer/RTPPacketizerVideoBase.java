package com.lanteza.wms.rtp.packetizer;

/**
 * Base of video (and whole-stream) packetizers.
 */
public abstract class RTPPacketizerVideoBase extends RTPPacketizerBase
{
}
