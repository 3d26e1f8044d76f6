/*
 * Two callbacks on an RtmpResponseMessage: one when writing it starts, one when writing it stops.
 */
package com.lanteza.wms.server;

public interface IResponseListener
{
	public void onResponseWriteStart(RtmpResponseMessage rtmpResponseMessage);

	public void onResponseWriteStop(RtmpResponseMessage rtmpResponseMessage);
}
