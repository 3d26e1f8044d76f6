package com.lanteza.wms.rtp.model;

import com.lanteza.wms.util.IIdleNotify;

/**
 * The idle callback of a playing RTP session: each call feeds the new packets of its live stream
 * to the packetizers. A handler that its session no longer holds takes itself off the idle
 * workers.
 */
public class RTPIdleHandler implements IIdleNotify
{
	private RTPSession rtpSession = null;

	public RTPIdleHandler(RTPSession rtpSession)
	{
		this.rtpSession = rtpSession;
	}

	public void onIdle(long curTime)
	{
		// A session can switch handlers, so an old handler may still be called.
		RTPStream rtpStream = rtpSession.getRTSPStream();
		if (rtpSession.getIdleHandler() != this || rtpStream == null)
		{
			if (rtpStream != null)
				rtpStream.getVHost().getIdleWorkers().unregisterIdleClient(this);
			return;
		}
		rtpStream.onIdle(curTime);
	}
}
