package com.lanteza.wms.rtp.depacketizer;

/**
 * Base of audio depacketizers.
 */
public abstract class RTPDePacketizerAudioBase extends RTPDePacketizerBase
{
}
