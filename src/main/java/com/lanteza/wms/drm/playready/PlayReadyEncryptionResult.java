package com.lanteza.wms.drm.playready;

import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.util.ArrayList;
import java.util.List;

/**
 * One encrypted sample: its IV, its data as clear and encrypted fragments in order, and its
 * subsample segments ({clear bytes, encrypted bytes} each).
 */
public class PlayReadyEncryptionResult
{
	private byte[] iv = null;
	private RTPPacketFragmentList fragments = new RTPPacketFragmentList();
	private List<int[]> segments = new ArrayList<int[]>();

	public byte[] getIv()
	{
		return iv;
	}

	public void setIv(byte[] iv)
	{
		this.iv = iv;
	}

	public RTPPacketFragmentList getFragments()
	{
		return fragments;
	}

	/**
	 * Segments are appended in call order, so add them in the order of the sample's bytes.
	 */
	public void addSegment(int clearBytes, int encryptedBytes)
	{
		segments.add(new int[]{clearBytes, encryptedBytes});
	}

	/**
	 * This is the live list, not a copy.
	 */
	public List<int[]> getSegments()
	{
		return segments;
	}
}
