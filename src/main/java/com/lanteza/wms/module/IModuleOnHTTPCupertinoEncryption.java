package com.lanteza.wms.module;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

/**
 * This interface defines the event methods the application needs to implement to generate the encrypted key data.
 * Encryption modes are defined below.
 * <ul>
 * 	<li><b>KEYDATA_MODE_INIT</b> - Encryption key requested</li>
 * 	<li><b>KEYDATA_MODE_PLAYLIST</b> - Encryption key requested for generation of playlist</li>
 * 	<li><b>KEYDATA_MODE_ENCRYPT</b> - Encryption key requested for media encryption</li>
 * </ul>
 */
public interface IModuleOnHTTPCupertinoEncryption
{
	/**
	 * Passed as a mode to identify why key data is wanted. 1 is the initial key request, 2 is
	 * playlist generation, and 3 is media encryption. These values identify the mode and must stay
	 * distinct.
	 */
	public static final int KEYDATA_MODE_INIT = 1;
	/**
	 * Used while the playlist is built, when the key reference, not the media, is being prepared.
	 */
	public static final int KEYDATA_MODE_PLAYLIST = 2;
	/**
	 * Used when segment payloads are about to be encrypted with the key.
	 */
	public static final int KEYDATA_MODE_ENCRYPT = 3;

	/**
	 * This event is called when a request for the encryption key is received
	 * @param session session information
	 * @param req request object
	 * @param resp response object
	 */
	public void onHTTPCupertinoEncryptionKeyRequest(HTTPStreamerSessionCupertino session, IHTTPRequest req, IHTTPResponse resp);
	
	/**
	 * This event is called when the encryption data is availble to be returned
	 * @param session session information
	 * @param req request object
	 * @param resp response object
	 * @param encKeyData encryption key
	 */
	public void onHTTPCupertinoEncryptionKeyData(HTTPStreamerSessionCupertino session, IHTTPRequest req, IHTTPResponse resp, byte[] encKeyData);

	/**
	 * This event is called when a VOD file is to be encrypted
	 * @param session session information
	 * @param encKey encryption key
	 */
	public void onHTTPCupertinoEncryptionKeyCreateVOD(HTTPStreamerSessionCupertino session, byte[] encKey);

	/**
	 * This event is called for a VOD file before the a chunk is returned
	 * @param session session information
	 * @param cupertinoIndex index segments
	 * @param seg segment info
	 * @param streamCupertinoPosition position in valid segments
	 * @param streamCupertinoPositionOffset segment offset
	 */
	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino session, IHTTPStreamerCupertinoIndex cupertinoIndex, CupertinoEncInfo seg, long streamCupertinoPosition, int streamCupertinoPositionOffset);

	/**
	 * This event is called when a live stream is to be encrypted
	 * @param appInstance application instance
	 * @param streamingMethodName name of the streaming method
	 * @param encKey encryption key
	 */
	public void onHTTPCupertinoEncryptionKeyCreateLive(IApplicationInstance appInstance, String streamingMethodName, byte[] encKey);

	/**
	 * This event is called for a live file before the a chunk is returned
	 * @param livePacketizerCupertino Cupertino packetizer for the stream
	 * @param streamingMethodName name of the streaming method
	 * @param encInfo encryption settings of the chunk
	 * @param streamCupertinoPosition position in valid segments
	 * @param streamCupertinoPositionOffset segment offset
	 */
	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer livePacketizerCupertino, String streamingMethodName, CupertinoEncInfo encInfo, long streamCupertinoPosition, int streamCupertinoPositionOffset);
}
