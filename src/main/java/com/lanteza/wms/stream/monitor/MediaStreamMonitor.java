/*
 * Samples a stream's play packet list on each monitor() call and reduces what it finds to a single
 * integer health state. Each call reads only the packets added since the previous call, tracked by
 * sequence number, and checks timecode jumps between packets of the same type and the gap between
 * the latest audio and video timecodes. It then tests startup and idle timeouts and the enabled
 * tolerance checks in a fixed priority order. All mutable state and settings share one lock, which
 * getLock() exposes, and reset() returns the monitor to its not-started state. A stream must be
 * supplied through init() or setStream() before monitor() can see packets; until then only the
 * stream startup timeout can fire.
 */
package com.lanteza.wms.stream.monitor;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.util.List;

public class MediaStreamMonitor
{
	/**
	 * When true, each monitor() call writes one info line with the window's counts; init()
	 * switches it on if the logger is at debug level, and this class never switches it back off.
	 */
	public boolean debugLog = false;

	/**
	 * Health codes: 0 is healthy and 1 is the initial state, and codes 2 to 14 are faults. The
	 * order of checks in monitor() decides which fault is reported, not the numeric value.
	 */
	public static final int MONITORSTATE_HEALTHY = 0;
	public static final int MONITORSTATE_NOTSTARTED = 1;
	public static final int MONITORSTATE_STREAMSTARTUPTIMEOUT = 2;
	public static final int MONITORSTATE_STREAMTIMEOUT = 3;
	public static final int MONITORSTATE_VIDEOOUTOFNEGTOLERANCE = 4;
	public static final int MONITORSTATE_VIDEOOUTOFPOSTOLERANCE = 5;
	public static final int MONITORSTATE_AUDIOOUTOFNEGTOLERANCE = 6;
	public static final int MONITORSTATE_AUDIOOUTOFPOSTOLERANCE = 7;
	public static final int MONITORSTATE_DATAOUTOFNEGTOLERANCE = 8;
	public static final int MONITORSTATE_DATAOUTOFPOSTOLERANCE = 9;
	public static final int MONITORSTATE_AVSYNCOUTOFTOLERANCE = 10;

	public static final int MONITORSTATE_VIDEOSTARTUPTIMEOUT = 11;
	public static final int MONITORSTATE_VIDEOTIMEOUT = 12;
	public static final int MONITORSTATE_AUDIOSTARTUPTIMEOUT = 13;
	public static final int MONITORSTATE_AUDIOTIMEOUT = 14;

    /**
     * Guards every mutable field below, settings included; callers can hold it through getLock()
     * to read several values consistently.
     */
    protected Object lock = new Object();
	protected IMediaStream stream = null;

	/**
	 * A fault, once stored, stays until reset() or a later fault overwrites it, because monitor()
	 * only ever moves this from not-started to healthy.
	 */
	protected int healthState = MONITORSTATE_NOTSTARTED;
	/**
	 * Sequence number of the last packet read; -1 makes the next call read the whole list.
	 */
	protected long lastSeq = -1;

	/**
	 * Latest absolute timecode per packet type; -1 means none seen since the last soft reset,
	 * which skips the jump check for the first packet of that type.
	 */
	protected long lastVideoTC = -1;
	protected long lastAudioTC = -1;
	protected long lastDataTC = -1;
	
	/**
	 * Wall-clock milliseconds of the monitor() call in which each type was last read, not when the
	 * packet arrived; lastNewPacketsRT marks the last call that read any unread packet.
	 */
	protected long lastVideoRT = -1;
	protected long lastAudioRT = -1;
	protected long lastDataRT = -1;
	protected long lastNewPacketsRT = -1;
	
	/**
	 * Despite the suffix these hold wall-clock times: the first call since reset() and the
	 * previous call, the latter used only for the logged interval.
	 */
	protected long firstMonitorTC = -1;
	protected long lastMonitorTC = -1;
    
	protected boolean isStreamStarted = false;

	/**
	 * Accumulate across all calls since reset(), whether or not the matching tolerance check is
	 * enabled.
	 */
	protected int audioOutOfToleranceCount = 0;
	protected int videoOutOfToleranceCount = 0;
	protected int dataOutOfToleranceCount = 0;
	protected int avSyncOutOfToleranceCount = 0;

	/**
	 * Timeouts in milliseconds; zero or below disables a check. By default only the stream startup
	 * (20 s) and stream idle (12 s) checks are active.
	 */
	protected int streamMonitorStreamStartTimeout = 20000;
    protected int streamMonitorStreamTimeout = 12000;
    protected int streamMonitorVideoStartTimeout = 0;
    protected int streamMonitorVideoTimeout = 0;
    protected int streamMonitorAudioStartTimeout = 0;
    protected int streamMonitorAudioTimeout = 0;
    
    /**
     * A jump between consecutive same-type timecodes is out of tolerance when above the positive
     * limit or below the negative one. With the defaults, video at 1000 then 4500 gives 3500 >
     * 3000 (positive), while 1000 then 400 gives -600 < -500 (negative). The enable flags only
     * decide whether a jump becomes the health state.
     */
    protected boolean streamMonitorVideoTCToleranceEnable = false;
    protected int streamMonitorVideoTCPosTolerance = 3000;
    protected int streamMonitorVideoTCNegTolerance = -500;

    protected boolean streamMonitorAudioTCToleranceEnable = false;
    protected int streamMonitorAudioTCPosTolerance = 3000;
    protected int streamMonitorAudioTCNegTolerance = -500;

    protected boolean streamMonitorDataTCToleranceEnable = false;
    protected int streamMonitorDataTCPosTolerance = 3000;
    protected int streamMonitorDataTCNegTolerance = -500;

	/**
	 * Maximum allowed absolute difference between the latest video and audio timecodes.
	 */
	protected boolean streamMonitorAVSyncToleranceEnable = false;
    protected int streamMonitorAVSyncTolerance = 1500;

    public MediaStreamMonitor()
	{
	}
	
	/**
	 * Stores the stream and samples the logger's debug level once; later level changes are not
	 * picked up.
	 */
	public void init(IMediaStream stream)
	{
		this.stream=stream;
		if (WMSLoggerFactory.getLogger(MediaStreamMonitor.class).isDebugEnabled())
			debugLog = true;
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	/**
	 * Drops the stream without taking the lock; later monitor() calls read no packets.
	 */
	public void close()
	{
		stream = null;	
	}

	/**
	 * Clears the sequence position and per-type history so the next read starts fresh, but keeps
	 * health state, the startup window and the counters.
	 */
	private void softReset()
	{
		lastSeq = -1;
		lastVideoTC = -1;
		lastAudioTC = -1;
		lastDataTC = -1;
		lastVideoRT = -1;
		lastAudioRT = -1;
		lastDataRT = -1;
		lastNewPacketsRT = -1;
	}
	
	/**
	 * Full reset to the not-started state; the log line is written before the lock is taken.
	 */
	public void reset()
	{
		WMSLoggerFactory.getLogger(MediaStreamMonitor.class).info("MediaStreamMonitor.reset["+getContextStr()+"]");

		synchronized(lock)
		{
			healthState = MONITORSTATE_NOTSTARTED;
			softReset();
			
			firstMonitorTC = -1;
			lastMonitorTC = -1;
		 	isStreamStarted = false;
			
		 	audioOutOfToleranceCount = 0;
			videoOutOfToleranceCount = 0;
			dataOutOfToleranceCount = 0;
			avSyncOutOfToleranceCount = 0;
		}
	}
	
	private String getContextStr()
	{
		return stream == null?"unknown":stream.getContextStr();
	}
	
	
	/**
	 * Meant to be called periodically. Reads new packets, updates per-type history and counters,
	 * then chooses at most one fault and stores it. Every step after the clock reading runs under
	 * the lock.
	 */
	public void monitor()
	{
		long curRT = System.currentTimeMillis(); // real time
		// Milliseconds since the previous call, 0 on the first; it is only logged.
		long inc = 0;
		if (lastMonitorTC > 0)
			inc = curRT - lastMonitorTC;
		lastMonitorTC = curRT;

		// -1 means no fault has been found in this call.
		int newHealthState = -1;
		long firstSeq = -1, lastRangeSeq = -1;

		try
		{
			// Used as 0/1 flags, not counts: the first is set when the list holds any packet, the
			// second when at least one unread packet was read.
			int packetsSinceLastCheck = 0;
			int newPacketsSinceLastCheck = 0;
			boolean videoOutOfPosTolerance = false;
			boolean dataOutOfPosTolerance = false;
			boolean audioOutOfPosTolerance = false;
			boolean videoOutOfNegTolerance = false;
			boolean audioOutOfNegTolerance = false;
			boolean dataOutOfNegTolerance = false;
			boolean avSyncOutOfTolerance = false;
			int totalCount = 0;
			int videoCount = 0;
			int audioCount = 0;
			int dataCount = 0;
			long audioDelta = 0;
			long videoDelta = 0;
			long dataDelta = 0;
			
			synchronized(lock)
			{
				// The start of the window for the stream, video and audio startup timeouts. Only
				// reset() clears it, under the same lock.
				if (firstMonitorTC < 0)
					firstMonitorTC = curRT;

				if (stream != null)
				{
					List<AMFPacket> packetList = stream.getPlayPackets();
					if (packetList != null)
					{
						int packetCount = packetList.size();
						if (packetCount > 0)
						{
							packetsSinceLastCheck = 1;
							
							AMFPacket lastPacket = packetList.get(packetCount-1);
							// Position of the first unread packet, assuming consecutive sequence
							// numbers. With 10 packets, the last at seq 110 and lastSeq 105, the
							// index is 10 - 5 = 5, so seqs 106 to 110 are read. When lastSeq is
							// 110 the index is 10 and nothing is read.
							int packetIndex = lastSeq < 0 ? 0 : (int) (packetCount - (lastPacket.getSeq() - lastSeq));
							// A negative index means more packets arrived than the list now holds;
							// an index past the end means the numbering restarted lower. The
							// per-type history is dropped so stale timecodes are not compared
							// against the new run, and the whole list is read again.
							if (packetIndex < 0 || packetIndex > packetCount) // wrap or restart, so we need to get all
							{
								softReset();
								packetIndex = 0;
							}
							
							// count of packets since last check
							for(int i = packetIndex; i < packetCount; i++)
							{
								// lastSeq advances per packet, so if an exception stops the loop,
								// the next call resumes after the last packet handled.
								AMFPacket packet = packetList.get(i);
								lastSeq = packet.getSeq();
								
								totalCount++;
								int type = packet.getType();
								long packetTC = packet.getAbsTimecode();
								
								// firstSeq and lastRangeSeq only feed the debug log line.
								if(firstSeq < 0)
									firstSeq = lastSeq;
								lastRangeSeq = lastSeq;
								
								switch(type)
								{
									case 9: // video
										// The previous timecode may come from an earlier call, so
										// jumps across call boundaries are caught. videoDelta
										// keeps only the latest offending delta, and both
										// direction flags can be set in one call.
										if (lastVideoTC >= 0)
										{
											if (packetTC - lastVideoTC > streamMonitorVideoTCPosTolerance)
											{
												videoOutOfPosTolerance = true;
												videoDelta = packetTC - lastVideoTC;
												videoOutOfToleranceCount++;
											}
											else if (packetTC - lastVideoTC < streamMonitorVideoTCNegTolerance)
											{
												videoOutOfNegTolerance = true;
												videoDelta = packetTC - lastVideoTC;
												videoOutOfToleranceCount++;
											}
										}
										lastVideoTC = packetTC;
										// Records the call time, which the video idle timeout
										// below measures from.
										lastVideoRT = curRT;
										videoCount++;
										break;

									case 8: // audio
										if (lastAudioTC >= 0)
										{
											if (packetTC - lastAudioTC > streamMonitorAudioTCPosTolerance)
											{
												audioOutOfPosTolerance = true;
												audioDelta = packetTC - lastAudioTC;
												audioOutOfToleranceCount++;
											}
											else if (packetTC - lastAudioTC < streamMonitorAudioTCNegTolerance)
											{
												audioOutOfNegTolerance = true;
												audioDelta = packetTC - lastAudioTC;
												audioOutOfToleranceCount++;
											}
										}
										lastAudioTC = packetTC;
										lastAudioRT = curRT;
										audioCount++;
										break;

									// Types 15 and 18 share one history, so a jump is measured
									// between any two data packets of either type.
									case 15: // data
									case 18:
										if (lastDataTC >= 0)
										{
											if (packetTC - lastDataTC > streamMonitorDataTCPosTolerance)
											{
												dataOutOfPosTolerance = true;
												dataDelta = packetTC - lastDataTC;
												dataOutOfToleranceCount++;
											}
											else if (packetTC - lastDataTC < streamMonitorDataTCNegTolerance)
											{
												dataOutOfNegTolerance = true;
												dataDelta = packetTC - lastDataTC;
												dataOutOfToleranceCount++;
											}
										}
										lastDataTC = packetTC;
										lastDataRT = curRT;
										dataCount++;
										break;
								}
								
								// Checked after every audio or video packet once both have been
								// seen, so a sustained drift adds one to the counter per packet.
								// With video at 5000 and audio at 3200, the gap is 1800 > 1500.
								if (lastVideoTC >= 0 && lastAudioTC >= 0 && (type == 9 || type == 8))
								{
									if (Math.abs(lastVideoTC - lastAudioTC) > streamMonitorAVSyncTolerance)
									{
										avSyncOutOfTolerance = true;
										avSyncOutOfToleranceCount++;
									}
								}
							}
							if (totalCount > 0)
								newPacketsSinceLastCheck = 1;
						}
					}
				}
				// The stream counts as started as soon as the list holds a packet, even one
				// already read; until then only the startup timeout applies.
				if (!isStreamStarted)
				{
					if (packetsSinceLastCheck != 0)
					{
						isStreamStarted = true;
					}
					else
					{
						// Measured from the first call: with the 20000 default, the startup
						// timeout fires only when more than 20000 ms have passed with an empty
						// list.
						if ((curRT - firstMonitorTC > streamMonitorStreamStartTimeout) && streamMonitorStreamStartTimeout > 0)
						{
							newHealthState = MONITORSTATE_STREAMSTARTUPTIMEOUT;
						}
					}
				}
				// Priority after start: stream idle first, then video startup or idle, then audio,
				// then the tolerance checks. Among those, later enabled checks overwrite earlier
				// ones, so AV sync beats data, data beats audio and audio beats video.
				if (isStreamStarted && newHealthState < 0)
				{
					if (newPacketsSinceLastCheck != 0)
						lastNewPacketsRT = curRT;
					else if ((curRT - lastNewPacketsRT > streamMonitorStreamTimeout) && streamMonitorStreamTimeout > 0)
						newHealthState = MONITORSTATE_STREAMTIMEOUT;
					
					if (newHealthState < 0)
					{
						// No video timecode since the last soft reset, so the startup timeout
						// measured from the first call applies, including after a wrap or restart
						// has cleared the history.
						if (lastVideoTC < 0)
						{
							if (streamMonitorVideoStartTimeout > 0 && (curRT - firstMonitorTC > streamMonitorVideoStartTimeout))
								newHealthState = MONITORSTATE_VIDEOSTARTUPTIMEOUT;
						}
						else
						{
							// Video is idle only if this call read no video and the last call that
							// did is older than the timeout.
							if (videoCount <= 0 && (streamMonitorVideoTimeout > 0) && (curRT - lastVideoRT > streamMonitorVideoTimeout))
								newHealthState = MONITORSTATE_VIDEOTIMEOUT;
						}
						if (newHealthState < 0)
						{
							if (lastAudioTC < 0)
							{
								if (streamMonitorAudioStartTimeout > 0 && (curRT - firstMonitorTC > streamMonitorAudioStartTimeout))
									newHealthState = MONITORSTATE_AUDIOSTARTUPTIMEOUT;
							}
							else
							{
								if (audioCount <= 0 && (streamMonitorAudioTimeout > 0) && (curRT - lastAudioRT > streamMonitorAudioTimeout))
									newHealthState = MONITORSTATE_AUDIOTIMEOUT;
							}
							if (newHealthState < 0)
							{
								if (streamMonitorVideoTCToleranceEnable)
								{
									// Within one type a negative jump outranks a positive one
									// found in the same call.
									if (videoOutOfNegTolerance)
										newHealthState = MONITORSTATE_VIDEOOUTOFNEGTOLERANCE;
									else if (videoOutOfPosTolerance)
										newHealthState = MONITORSTATE_VIDEOOUTOFPOSTOLERANCE;
								}
								if (streamMonitorAudioTCToleranceEnable)
								{
									if (audioOutOfNegTolerance)
										newHealthState = MONITORSTATE_AUDIOOUTOFNEGTOLERANCE;
									else if (audioOutOfPosTolerance)
										newHealthState = MONITORSTATE_AUDIOOUTOFPOSTOLERANCE;
								}
								if (streamMonitorDataTCToleranceEnable)
								{
									if (dataOutOfNegTolerance)
										newHealthState = MONITORSTATE_DATAOUTOFNEGTOLERANCE;
									else if (dataOutOfPosTolerance)
										newHealthState = MONITORSTATE_DATAOUTOFPOSTOLERANCE;
								}
								if (streamMonitorAVSyncToleranceEnable)
								{
									if (avSyncOutOfTolerance)
										newHealthState = MONITORSTATE_AVSYNCOUTOFTOLERANCE;
								}
							}
						}
					}
				}
				// Stores a found fault; otherwise the only transition made is from not-started to
				// healthy.
				if (newHealthState  >= 0)
					healthState = newHealthState;
				else
				{
					if (healthState == MONITORSTATE_NOTSTARTED && isStreamStarted)
						healthState = MONITORSTATE_HEALTHY;
				}
				
				// One line per call: the interval, sequence range read, state, counts by type, and
				// each check's total, enable flag and latest delta.
				if (debugLog)
				{
					StringBuffer outstr = new StringBuffer();
					outstr.append("MediaStreamMonitor.monitor["+getContextStr()+"]:");
					outstr.append(" inc:"+inc);
					outstr.append(" range:"+firstSeq+"-"+lastRangeSeq+":"+lastSeq);
					outstr.append(" state:"+healthState);
					outstr.append(" t/a/v/d:"+totalCount+"/"+audioCount+"/"+videoCount+"/"+dataCount);
					outstr.append(" aTol:"+audioOutOfToleranceCount+":"+streamMonitorAudioTCToleranceEnable+":"+audioDelta);
					outstr.append(" vTol:"+videoOutOfToleranceCount+":"+streamMonitorVideoTCToleranceEnable+":"+videoDelta);
					outstr.append(" dTol:"+dataOutOfToleranceCount+":"+streamMonitorDataTCToleranceEnable+":"+dataDelta);
					outstr.append(" sTol:"+avSyncOutOfToleranceCount+":"+streamMonitorAVSyncToleranceEnable);
					WMSLoggerFactory.getLogger(MediaStreamMonitor.class).info(outstr.toString());
				}
			}
		}
		catch(Exception e)
		{
			// Any exception is only logged; state updated before the failure is kept and
			// healthState is left as it was.
			WMSLoggerFactory.getLogger(MediaStreamMonitor.class).error("MediaStreamMonitor.monitor: "+e.toString());
		}
	}
	
	/**
	 * Reads under the lock, so it never sees a partly finished monitor() pass.
	 */
	public int getHealthState()
	{
		synchronized(lock)
		{
			return healthState;
		}
	}
	
    /**
     * Returns "unknown" for any code outside 0 to 14.
     */
    static public String healthStateToName(int state)
    {
        String out = "unknown";

		switch(state)
		{
			case MONITORSTATE_HEALTHY:
		    	out = "healthy";
		    	break;
			case MONITORSTATE_NOTSTARTED:
		    	out = "not started";
		    	break;
			case MONITORSTATE_STREAMSTARTUPTIMEOUT:
		    	out = "stream startup timeout";
		    	break;
			case MONITORSTATE_STREAMTIMEOUT:
		    	out = "stream timeout";
		    	break;
			case MONITORSTATE_VIDEOOUTOFNEGTOLERANCE:
		    	out = "video out of neg tolerance";
		    	break;
			case MONITORSTATE_VIDEOOUTOFPOSTOLERANCE:
		    	out = "video out of pos tolerance";
		    	break;
			case MONITORSTATE_AUDIOOUTOFNEGTOLERANCE:
		    	out = "audio out of neg tolerance";
		    	break;
			case MONITORSTATE_AUDIOOUTOFPOSTOLERANCE:
		    	out = "audio out of pos tolerance";
		    	break;
			case MONITORSTATE_DATAOUTOFNEGTOLERANCE:
		    	out = "data out of neg tolerance";
		    	break;
			case MONITORSTATE_DATAOUTOFPOSTOLERANCE:
		    	out = "data out of pos tolerance";
		    	break;
			case MONITORSTATE_AVSYNCOUTOFTOLERANCE:
		    	out = "avsync out of tolerance";
		    	break;
			case MONITORSTATE_VIDEOSTARTUPTIMEOUT:
				out = "video startup timeout";
				break;
			case MONITORSTATE_VIDEOTIMEOUT:
				out = "video timeout";
				break;
			case MONITORSTATE_AUDIOSTARTUPTIMEOUT:
				out = "audio startup timeout";
				break;
			case MONITORSTATE_AUDIOTIMEOUT:
				out = "audio timeout";
				break;
		}

        return out;
    }

	/**
	 * Settings are in milliseconds and take effect on the next monitor() call; each accessor takes
	 * the lock.
	 */
	public int getStreamMonitorStreamStartTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorStreamStartTimeout;
		}
	}

	public void setStreamMonitorStreamStartTimeout(int streamMonitorStreamStartTimeout)
	{
		synchronized(lock)
		{
			this.streamMonitorStreamStartTimeout = streamMonitorStreamStartTimeout;
		}
	}

	public int getStreamMonitorStreamTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorStreamTimeout;
		}
	}

	public void setStreamMonitorStreamTimeout(int streamMonitorStreamTimeout)
	{
		synchronized(lock)
		{
			this.streamMonitorStreamTimeout = streamMonitorStreamTimeout;
		}
	}

	/**
	 * Enabling a tolerance check does not change counting: the counters grow whether or not the
	 * flag is set.
	 */
	public boolean isStreamMonitorVideoTCToleranceEnable()
	{
		synchronized(lock)
		{
			return streamMonitorVideoTCToleranceEnable;
		}
	}

	public void setStreamMonitorVideoTCToleranceEnable(boolean streamMonitorVideoTCToleranceEnable)
	{
		synchronized(lock)
		{
			this.streamMonitorVideoTCToleranceEnable = streamMonitorVideoTCToleranceEnable;
		}
	}

	public int getStreamMonitorVideoTCPosTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorVideoTCPosTolerance;
		}
	}

	public void setStreamMonitorVideoTCPosTolerance(int streamMonitorVideoTCPosTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorVideoTCPosTolerance = streamMonitorVideoTCPosTolerance;
		}
	}

	public int getStreamMonitorVideoTCNegTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorVideoTCNegTolerance;
		}
	}

	public void setStreamMonitorVideoTCNegTolerance(int streamMonitorVideoTCNegTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorVideoTCNegTolerance = streamMonitorVideoTCNegTolerance;
		}
	}

	public boolean isStreamMonitorAudioTCToleranceEnable()
	{
		synchronized(lock)
		{
			return streamMonitorAudioTCToleranceEnable;
		}
	}

	public void setStreamMonitorAudioTCToleranceEnable(boolean streamMonitorAudioTCToleranceEnable)
	{
		synchronized(lock)
		{
			this.streamMonitorAudioTCToleranceEnable = streamMonitorAudioTCToleranceEnable;
		}
	}

	public int getStreamMonitorAudioTCPosTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorAudioTCPosTolerance;
		}
	}

	public void setStreamMonitorAudioTCPosTolerance(int streamMonitorAudioTCPosTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorAudioTCPosTolerance = streamMonitorAudioTCPosTolerance;
		}
	}

	public int getStreamMonitorAudioTCNegTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorAudioTCNegTolerance;
		}
	}

	public void setStreamMonitorAudioTCNegTolerance(int streamMonitorAudioTCNegTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorAudioTCNegTolerance = streamMonitorAudioTCNegTolerance;
		}
	}

	public boolean isStreamMonitorDataTCToleranceEnable()
	{
		synchronized(lock)
		{
			return streamMonitorDataTCToleranceEnable;
		}
	}

	public void setStreamMonitorDataTCToleranceEnable(boolean streamMonitorDataTCToleranceEnable)
	{
		synchronized(lock)
		{
			this.streamMonitorDataTCToleranceEnable = streamMonitorDataTCToleranceEnable;
		}
	}

	public int getStreamMonitorDataTCPosTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorDataTCPosTolerance;
		}
	}

	public void setStreamMonitorDataTCPosTolerance(int streamMonitorDataTCPosTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorDataTCPosTolerance = streamMonitorDataTCPosTolerance;
		}
	}

	public int getStreamMonitorDataTCNegTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorDataTCNegTolerance;
		}
	}

	public void setStreamMonitorDataTCNegTolerance(int streamMonitorDataTCNegTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorDataTCNegTolerance = streamMonitorDataTCNegTolerance;
		}
	}

	public boolean isStreamMonitorAVSyncToleranceEnable()
	{
		synchronized(lock)
		{
			return streamMonitorAVSyncToleranceEnable;
		}
	}
	
	public void setStreamMonitorAVSyncToleranceEnable(boolean streamMonitorAVSyncToleranceEnable)
	{
		synchronized(lock)
		{
			this.streamMonitorAVSyncToleranceEnable = streamMonitorAVSyncToleranceEnable;
		}
	}

	public int getStreamMonitorAVSyncTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorAVSyncTolerance;
		}
	}

	public void setStreamMonitorAVSyncTolerance(int streamMonitorAVSyncTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorAVSyncTolerance = streamMonitorAVSyncTolerance;
		}
	}

	/**
	 * Wall-clock start of the startup windows, or -1 before the first monitor() call after
	 * reset().
	 */
	public long getFirstMonitorTC()
	{
		synchronized(lock)
		{
			return firstMonitorTC;
		}
	}

	/**
	 * Total out-of-tolerance events since reset(), counted per offending packet.
	 */
	public int getAudioOutOfToleranceCount()
	{
		synchronized(lock)
		{
			return audioOutOfToleranceCount;
		}
	}

	public int getVideoOutOfToleranceCount()
	{
		synchronized(lock)
		{
			return videoOutOfToleranceCount;
		}
	}

	public int getDataOutOfToleranceCount()
	{
		synchronized(lock)
		{
			return dataOutOfToleranceCount;
		}
	}

	public int getAvSyncOutOfToleranceCount()
	{
		synchronized(lock)
		{
			return avSyncOutOfToleranceCount;
		}
	}

	/**
	 * Unlike close(), replaces the stream under the lock; sequence history is kept, so a new
	 * stream's lower numbers trigger the restart path on the next read.
	 */
	public void setStream(IMediaStream stream)
    {
        synchronized (lock)
        {
        	this.stream = stream;
        }
    }

	/**
	 * Zero, the default, disables the per-type video and audio startup and idle checks.
	 */
	public int getStreamMonitorVideoStartTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorVideoStartTimeout;
		}
	}

	public void setStreamMonitorVideoStartTimeout(int streamMonitorVideoStartTimeout)
	{
		synchronized(lock)
		{
			this.streamMonitorVideoStartTimeout = streamMonitorVideoStartTimeout;
		}
	}

	public int getStreamMonitorVideoTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorVideoTimeout;
		}
	}

	public void setStreamMonitorVideoTimeout(int streamMonitorVideoTimeout)
	{
		synchronized(lock)
		{
			this.streamMonitorVideoTimeout = streamMonitorVideoTimeout;
		}
	}

	public int getStreamMonitorAudioStartTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorAudioStartTimeout;
		}
	}

	public void setStreamMonitorAudioStartTimeout(int streamMonitorAudioStartTimeout)
	{
		synchronized(lock)
		{
			this.streamMonitorAudioStartTimeout = streamMonitorAudioStartTimeout;
		}
	}

	public int getStreamMonitorAudioTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorAudioTimeout;
		}
	}

	public void setStreamMonitorAudioTimeout(int streamMonitorAudioTimeout)
	{
		synchronized(lock)
		{
			this.streamMonitorAudioTimeout = streamMonitorAudioTimeout;
		}
	}
}
