package com.lanteza.wms.dvr;

/**
 * Puts the chunks of each chunkGroupingSeconds of DVR time into one container, named by its
 * number (00000000, 00000001, ...).
 */
public class DvrArtifactChunker implements IDvrChunker
{
	private int chunkGroupingSeconds = IDvrStore.DEFAULT_CHUNK_GROUPING_SECONDS;

	public DvrArtifactChunker(IDvrStreamStore streamStore, int chunkGroupingSeconds)
	{
		setChunkGroupDuration(chunkGroupingSeconds);
	}

	/**
	 * A value of 0 or less means the default, 600.
	 */
	public void setChunkGroupDuration(int chunkGroupingSeconds)
	{
		this.chunkGroupingSeconds = chunkGroupingSeconds > 0 ? chunkGroupingSeconds : IDvrStore.DEFAULT_CHUNK_GROUPING_SECONDS;
	}

	public int getChunkGroupDuration()
	{
		return chunkGroupingSeconds;
	}

	/**
	 * The container of a chunk starting at dvrTime (milliseconds).
	 */
	public String determineChunkGroupIdentifier(long dvrTime)
	{
		// The 1000L keeps the product a long; as an int it would overflow once
		// chunkGroupingSeconds exceeds 2,147,483. With 600 s, dvrTime 1,250,000 ms gives group 2,
		// "00000002".
		return String.format("%08d", dvrTime / (chunkGroupingSeconds * 1000L));
	}
}
