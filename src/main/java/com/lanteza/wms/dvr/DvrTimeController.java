package com.lanteza.wms.dvr;

/**
 * DvrTimeController tracks the current DVR time of a stream store and decides when chunks outside the storage window should be purged.
 * <p>
 * <ul>
 * <li>keeps the current time, the last purge time and the next purge time
 * <li>calculates the purge bound from the storage window plus extra storage
 * </ul>
 *
 */
public class DvrTimeController implements IDvrTimeController
{
    private static final String CLASSNAME = DvrTimeController.class.getSimpleName();
    
    // Window management controls
    protected int purgeFrequencySeconds = IDvrStore.DEFAULT_PURGE_FREQUENCY_SECONDS;
    protected int dvrWindowSizeSeconds = IDvrStore.DVR_WINDOW_DURATION_UNLIMITED;
    /**
     * 0.9 means 90 percent extra storage kept beyond the window before purging.
     */
    protected float extraDvrStoragePercentage = 0.9f;
    /**
     * Derived from the window and extra percentage; only setDvrStorageWindowSeconds keeps it in
     * sync.
     */
    protected int dvrActualSizeSeconds = 0;
    /**
     * -1 marks a time not yet set.
     */
    protected long currentTimeMs = -1;
    protected long nextPurgeTimeMs = -1;
    protected long lastPurgeTimeMs = -1;

    /**
     * Create a time controller on a {@link DvrStreamStoreBase stream store} to determine when chunks in the stream should be purged
     *
     * @param streamStore stream store specifying the sliding window length and purge frequency. The extra storage percentage is hardcoded
     */
    public DvrTimeController(DvrStreamStoreBase streamStore)
    {
        // Goes through the setter so dvrActualSizeSeconds is derived from the stream store's
        // window, not left at 0.
        setDvrStorageWindowSeconds(streamStore.getDvrStorageWindowSeconds());
        purgeFrequencySeconds = streamStore.getPurgeFrequencySeconds();
    }

    /**
     * Set the current time used for managing the storage window.
     *
     * @param dvrTime current time in milliseconds
     */
    public void setCurrentDvrTime(long dvrTime)
    {
        currentTimeMs = dvrTime;
        recalculateNextDvrPurgeTime();
    }

    /**
     * Set the next purge time to current minus the window adjusted for the extra space percentage.
     */
    private void recalculateNextDvrPurgeTime()
    {
        // With an unlimited window (0 or less) nextPurgeTimeMs stays at its last value, -1 if
        // never set.
        if (dvrWindowSizeSeconds > 0)
        {
            // next purge = current time minus sliding window size plus extraPercentage
            nextPurgeTimeMs = currentTimeMs - (dvrActualSizeSeconds * 1000L);
        }
    }

    /*
     * Test if the controller should purge existing chunks in the stream.
     * @return true if the controller should request a purge
     */
    @Override
    public boolean shouldPurge()
    {
        // sliding window exists
        if (dvrWindowSizeSeconds <= 0)
        {
            // An unlimited or negative window never purges, whatever the frequency.
            return false;
        }
        // test if a number of seconds greater than the frequency has passed since the last purge
        else
        {
            // A last purge time of -1 forces the first purge; Math.abs makes a current time that
            // moves backward also count as elapsed time.
            return (lastPurgeTimeMs == -1 || (Math.abs(currentTimeMs - lastPurgeTimeMs) > (purgeFrequencySeconds * 1000)));
        }
    }

    @Override
    public void setLastPurgeTime(long lastPurgeTime)
    {
        this.lastPurgeTimeMs = lastPurgeTime;
    }
    
    /*
     * Configure the window length and the actual storage size including the extra storage percentage.
     *
     * @param newWindowSize window size in seconds
     */
    @Override
    public void setDvrStorageWindowSeconds(int newWindowSize)
    {
        dvrWindowSizeSeconds = newWindowSize;
        // Rounded to whole seconds; a 60 second window with 0.9 extra gives round(114.0) = 114.
        // The next purge time is not recomputed until the current time is set again.
        dvrActualSizeSeconds = Math.round(dvrWindowSizeSeconds * (1.0f + extraDvrStoragePercentage));
    }

    /*
     * Configure the minimum number of seconds between purges.
     *
     * @param newFrequency purge frequency in seconds
     */
    @Override
    public void setPurgeFrequencySeconds(int newFrequency)
    {
        // No lower bound; 0 makes every call after the first purge return true once any time has
        // passed.
        purgeFrequencySeconds = newFrequency;
    }

    /**
     * Current value of the next time where purge will occur.
     * @return next purge time
     */
    @Override
    public long getNextPurgeTime()
    {
        return this.nextPurgeTimeMs;
    }

    /**
     * Current value of the last purge time.
     * @return last purge time
     */
    @Override
    public long getLastPurgeTime()
    {
        return this.lastPurgeTimeMs;
    }

    /**
     * Current value of the current time
     * @return current time
     */
    @Override
    public long getCurrentTime()
    {
        return this.currentTimeMs;
    }

    @Override
    public String toString()
    {
        return String.format("[%s window=%d extra=%f windowPlus=%d freq=%d current=%d lastPurge=%d nextPurge=%d",
                CLASSNAME,
                dvrWindowSizeSeconds,
                extraDvrStoragePercentage,
                dvrActualSizeSeconds,
                purgeFrequencySeconds,
                currentTimeMs,
                lastPurgeTimeMs,
                nextPurgeTimeMs);
    }
}
