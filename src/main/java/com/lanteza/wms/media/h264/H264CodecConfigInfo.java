package com.lanteza.wms.media.h264;

/**
 * Picture size read from the SPS of an avcC record: width and height are the coded size in
 * whole macroblocks; displayWidth and displayHeight are that size less the SPS frame cropping.
 */
public class H264CodecConfigInfo
{
	/**
	 * Width and height are multiples of 16, e.g. a coded size of 1920x1088 with a display height
	 * of 1080.
	 */
	public int width = 0;
	public int height = 0;
	public int displayWidth = 0;
	public int displayHeight = 0;

	@Override
	public String toString()
	{
		return "{H264CodecConfigInfo: width:" + width + " height:" + height + " displayWidth:" + displayWidth + " displayHeight:" + displayHeight + "}";
	}
}
