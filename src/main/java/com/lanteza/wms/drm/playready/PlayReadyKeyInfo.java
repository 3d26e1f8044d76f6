/*
 * A mutable holder for one stream's PlayReady content-key settings, filled through setters and
 * read through getters; the byte-array and URL fields start as null and the algorithm id starts at
 * 1.
 */
package com.lanteza.wms.drm.playready;

/**
 * Content-key settings of one stream: key id, content key, seed, checksum, algorithm (1 AES-CTR,
 * the default; 2 AES-CBC) and licence URL.
 */
public class PlayReadyKeyInfo
{
	/**
	 * The setters store the given arrays as they are, without copying, so a caller that later
	 * changes an array also changes this key info.
	 */
	private byte[] keyId = null;
	private byte[] contentKey = null;
	private byte[] checksum = null;
	private byte[] seed = null;
	private String licenseURL = null;
	private int algorithmId = 1;

	public byte[] getKeyId()
	{
		return keyId;
	}

	public void setKeyId(byte[] keyId)
	{
		this.keyId = keyId;
	}

	public byte[] getContentKey()
	{
		return contentKey;
	}

	public void setContentKey(byte[] contentKey)
	{
		this.contentKey = contentKey;
	}

	public byte[] getChecksum()
	{
		return checksum;
	}

	public void setChecksum(byte[] checksum)
	{
		this.checksum = checksum;
	}

	public byte[] getSeed()
	{
		return seed;
	}

	public void setSeed(byte[] seed)
	{
		this.seed = seed;
	}

	public String getLicenseURL()
	{
		return licenseURL;
	}

	public void setLicenseURL(String licenseURL)
	{
		this.licenseURL = licenseURL;
	}

	public int getAlgorithmId()
	{
		return algorithmId;
	}

	public void setAlgorithmId(int algorithmId)
	{
		this.algorithmId = algorithmId;
	}
}
