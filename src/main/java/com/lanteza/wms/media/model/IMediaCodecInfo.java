package com.lanteza.wms.media.model;

/**
 * The codec description carried with a DVR chunk.
 */
public interface IMediaCodecInfo
{
	/**
	 * The codec config bytes (AudioSpecificConfig, AVCDecoderConfigurationRecord) without the FLV
	 * header bytes.
	 */
	public byte[] getCodecConfig();
}
