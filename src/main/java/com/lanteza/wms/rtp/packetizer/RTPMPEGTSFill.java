package com.lanteza.wms.rtp.packetizer;

/**
 * Stuffing bytes for MPEG-TS adaptation fields. RTPPacketizerMPEGTS copies up to a packet's
 * worth from offset 0 into an adaptation field, so FILL is 188 bytes of 0xFF (stuffing_byte)
 * and contains no header.
 */
public class RTPMPEGTSFill
{
	/**
	 * The length follows TS_PACKETLEN, so a full packet's worth of stuffing always fits.
	 */
	public static final byte[] FILL = new byte[RTPPacketizerMPEGTS.TS_PACKETLEN];

	static
	{
		java.util.Arrays.fill(FILL, (byte)0xff);
	}
}
