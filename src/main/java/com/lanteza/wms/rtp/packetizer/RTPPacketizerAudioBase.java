package com.lanteza.wms.rtp.packetizer;

/**
 * Base of audio packetizers.
 */
public abstract class RTPPacketizerAudioBase extends RTPPacketizerBase
{
}
