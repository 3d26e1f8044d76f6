package com.lanteza.wms.dvr;

/**
 * Decides the chunk group (the container) a chunk of a DVR stream store goes in.
 */
public interface IDvrChunker
{
	/**
	 * @param chunkGroupingSeconds seconds of DVR time per chunk group
	 */
	public void setChunkGroupDuration(int chunkGroupingSeconds);

	/**
	 * The value is in seconds. DvrArtifactChunker never returns 0 or less here.
	 */
	public int getChunkGroupDuration();
}
