package com.lanteza.wms.media.h264;

import java.util.ArrayList;
import java.util.List;

/**
 * The parameter sets of an avcC record: the (first) SPS NAL unit and every PPS NAL unit in
 * order, each without length prefix or start code.
 */
public class H264CodecConfigParts
{
	public byte[] sps = null;
	/**
	 * Stays an empty list, never null, when the record has no PPS.
	 */
	public List<byte[]> ppss = new ArrayList<byte[]>();
}
