package com.lanteza.wms.media.aac;

/**
 * What is known about an AAC stream or frame: from an AudioSpecificConfig (size 0) or from an
 * ADTS header. size is the whole ADTS frame length, the 7 (or 9) header bytes included, as in
 * the header's frame_length field.
 */
public class AACFrame
{
	/**
	 * The default is AAC LC, the type the encoders also fall back to.
	 */
	private int profileObjectType = 2;
	/**
	 * -1 means no index is known; the encoders then use the table rate nearest to sampleRate.
	 */
	private int sampleRateIndex = -1;
	private int sampleRate = 0;
	private int channels = 0;
	/**
	 * ADTS frames with several raw data blocks multiply this by the block count.
	 */
	private int sampleCount = AACUtils.SAMPLES_PER_FRAME;
	/**
	 * Stays 0 for frames decoded from an AudioSpecificConfig.
	 */
	private int size = 0;

	/**
	 * MPEG-4 audio object type, e.g. 2 for AAC LC. An ADTS profile p is object type p+1.
	 */
	public int getProfileObjectType()
	{
		return profileObjectType;
	}

	public void setProfileObjectType(int profileObjectType)
	{
		this.profileObjectType = profileObjectType;
	}

	/**
	 * The 4-bit sampling frequency index, 15 when the rate is given explicitly.
	 */
	public int getSampleRateIndex()
	{
		return sampleRateIndex;
	}

	public void setSampleRateIndex(int sampleRateIndex)
	{
		this.sampleRateIndex = sampleRateIndex;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	/**
	 * Number of channels (channel configuration 7 is 8 channels; 0 means unknown/PCE).
	 */
	public int getChannels()
	{
		return channels;
	}

	public void setChannels(int channels)
	{
		this.channels = channels;
	}

	/**
	 * Samples per frame: 1024 per raw data block (960 with the short frame length flag).
	 */
	public int getSampleCount()
	{
		return sampleCount;
	}

	public void setSampleCount(int sampleCount)
	{
		this.sampleCount = sampleCount;
	}

	/**
	 * Whole ADTS frame length in bytes, header included.
	 */
	public int getSize()
	{
		return size;
	}

	/**
	 * frameToADTSBuffer keeps only the low 13 bits, so a size above 8191 wraps.
	 */
	public void setSize(int size)
	{
		this.size = size;
	}

	@Override
	public String toString()
	{
		return "{AACFrame: objectType:" + profileObjectType + " sampleRateIndex:" + sampleRateIndex + " sampleRate:" + sampleRate + " channels:" + channels + " sampleCount:" + sampleCount + " size:" + size + "}";
	}
}
