package com.lanteza.wms.dvr;

import com.lanteza.wms.application.IApplicationInstance;

/**
 * Adapts a DVR store to a player request for playlists by converting entries to the playlist type requested.
 *
 */
public interface IDvrPlayerAdapter
{
	/**
	 * Request a delta playlist for the given stream.
	 * 
	 * @param store
	 * @param appInstance
	 *            the application instance
	 * @param streamName
	 *            name of the entity stream
	 * @param playlistName
	 *            name of the playlist
	 * @param time
	 *            pts for which to sync
	 * @return a delta playlist byte stream
	 */
	byte[] getDeltaPlaylist(String store, IApplicationInstance appInstance, String streamName, String playlistName, long time);

	/**
	 * Request an absolute playlist for the given stream.
	 * 
	 * @param store
	 * @param appInstance
	 *            the application instance
	 * @param streamName
	 *            name of the entity stream
	 * @param playlistName
	 *            name of the playlist
	 * @param time
	 *            pts for which to sync
	 * @return an absolute playlist byte stream
	 */
	byte[] getAbsolutePlaylist(String store, IApplicationInstance appInstance, String streamName, String playlistName, long time);

	/**
	 * Convert the range of chunks between the start and end entries
	 * 
	 * @param startEntry
	 * @param startChunk
	 * @param endEntry
	 * @param endChunk
	 * @return
	 */
	Object convertDvrChunks(DvrManifestEntry startEntry, DvrChunk startChunk, DvrManifestEntry endEntry, DvrChunk endChunk);

    /**
     * Check if the playlist is empty: no video chunk from time on.
     * @param appName
     * @param appInstance
     * @param dvrStoreName
     * @param streamName
     * @param time
     *            DVR time (milliseconds) from which to look
     * @return
     */
    boolean isPlaylistEmpty(String appName, IApplicationInstance appInstance, String dvrStoreName, String streamName, long time);

    /**
     * Test if the playlist is ready: more than the store's minimum of video chunks from time on.
     * @param appName
     * @param appInstance
     * @param dvrStoreName
     * @param streamName
     * @param time
     *            DVR time (milliseconds) from which to look
     * @return
     */
    boolean isPlaylistReady(String appName, IApplicationInstance appInstance, String dvrStoreName, String streamName, long time);

    /**
     * Query parameter names a player request can carry to select DVR playback, a delta playlist,
     * and a time to sync to.
     */
    static final public String QUERY_PARAM_DVR = "DVR";
    static final public String QUERY_PARAM_DELTA = "delta";
    static final public String QUERY_PARAM_TIME = "time";
}
