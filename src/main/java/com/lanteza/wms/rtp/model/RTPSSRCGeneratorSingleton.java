/*
 * Issues random nonzero 32-bit SSRC values from one shared instance, remembering each one so none
 * repeats.
 */
package com.lanteza.wms.rtp.model;

import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Set;

/**
 * Hands out random 32-bit SSRC values, each once.
 */
public class RTPSSRCGeneratorSingleton
{
	private static RTPSSRCGeneratorSingleton instance = new RTPSSRCGeneratorSingleton();

	private SecureRandom random = new SecureRandom();
	private Set<Long> used = new HashSet<Long>();

	public static RTPSSRCGeneratorSingleton getInstance()
	{
		return instance;
	}

	public synchronized long getNextSSRC()
	{
		long ssrc = 0;
		do
		{
			// The mask reads the signed int as unsigned: -1 becomes 4294967295.
			ssrc = random.nextInt() & 0xffffffffL;
		}
		while (ssrc == 0 || !used.add(ssrc));
		return ssrc;
	}
}
