package com.lanteza.wms.server;

import org.apache.mina.common.IoSession;

/**
 * The protocol side of one connection: takes the bytes that arrive and the close.
 */
public interface IConnectionAdapter
{
	/**
	 * Gets each non-empty chunk of the connection as its own byte array.
	 */
	public void handleBytes(IoSession session, byte[] data) throws Exception;

	public void handleClose(IoSession session);
}
