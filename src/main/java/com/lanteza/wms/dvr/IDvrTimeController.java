package com.lanteza.wms.dvr;

/**
 * The DVR time (milliseconds) of a stream store and its purge schedule.
 */
public interface IDvrTimeController
{
	public long getCurrentTime();

	public long getLastPurgeTime();

	public void setLastPurgeTime(long lastPurgeTime);

	public long getNextPurgeTime();

	/**
	 * These setters take seconds, while the times returned here are milliseconds.
	 */
	public void setDvrStorageWindowSeconds(int dvrStorageWindowSeconds);

	public void setPurgeFrequencySeconds(int purgeFrequencySeconds);

	public boolean shouldPurge();
}
