package com.lanteza.wms.parsers.atom;

import com.lanteza.wms.media.model.IMediaCodecInfo;

/**
 * The DVR codec info uuid box: packet type (8 audio, 9 video), FLV codec id and codec config
 * (null when the chunk has none).
 */
public class UUIDCodecInfoData
{
	public int type = 0;
	public int codec = 0;
	/**
	 * Left null when the codec config length is 0.
	 */
	public IMediaCodecInfo codecInfo = null;
}
