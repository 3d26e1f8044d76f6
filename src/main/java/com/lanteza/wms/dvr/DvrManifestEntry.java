/*
 * Holds one manifest record, a chunk artifact with its start and stop timecodes, its index and its
 * channel type, which DvrManifestBase routes by getType and groups by getIndex.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.DebugUtils;

public class DvrManifestEntry
{
	private long start;
	private long stop;
	private int index;
	private int type;
	
	private DvrChunkArtifact artifact;
	
	
	
	public DvrManifestEntry(DvrChunkArtifact dvrArtifact, long timeCodeStart, long timeCodeStop, int index, int type)
	{
		this.artifact = dvrArtifact;
		this.start = timeCodeStart;
		this.stop = timeCodeStop;
		this.index = index;
		this.type = type;
	}

	public DvrChunkArtifact getDvrArtifact()
	{
		return artifact;
	}
	
	public long getStartTimecode()
	{
		return start;
	}

	public long getStopTimecode()
	{
		return stop;
	}
	
	public long getDuration()
	{
		// Worked out from the stored timecodes: 1000 to 3000 gives 2000, and a stop before the
		// start gives a negative duration.
		return stop - start;
	}
	
	public int getType()
	{
		return type;
	}
	
	public int getIndex()
	{
		return index;
	}
	
	public String toString()
	{
		return String.format("[DvrManifestEntry #%d ty=%d %s-%s  dur=%s artifact=%s]", index,type,DebugUtils.formatMilliseconds(start), DebugUtils.formatMilliseconds(stop), DebugUtils.formatMilliseconds(stop-start),artifact);													
	}
}
