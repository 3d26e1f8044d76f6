/*
 * Tracks how much of a response has been queued, written and completed on a MINA session, using
 * RTPResponseTracker objects. getPendingTracker creates the tracker that later queued write
 * requests are charged to. Each queued request is keyed by the identity hash of its message, so
 * the write and complete callbacks can find the same tracker again. onResponseWriteStop detaches
 * the tracker, and requests queued after that go unrecorded until getPendingTracker is called
 * again. All methods synchronize on the listener, so the I/O callbacks and the getters see one
 * consistent state.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IResponseListener;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.support.IWriteListener;

public class RTPWriteListener implements IWriteListener, IResponseListener
{
	private RTPSession rtpSession = null;
	/**
	 * Tracker that newly queued requests are charged to; while it is null, onQueueWriteRequest
	 * records nothing.
	 */
	private RTPResponseTracker pendingTracker = null;
	/**
	 * Tracker that most recently had written bytes subtracted from it; returned by getLastTracker.
	 */
	private RTPResponseTracker lastTracker = null;
	private Map<Long, RTPResponseTracker> pendingRequests = new HashMap<Long, RTPResponseTracker>();
	private boolean multiSessionDetected = false;
	
	public RTPWriteListener(RTPSession session)
	{
		rtpSession = session;
	}
	
	/**
	 * Clears the references held here; trackers already handed out through the getters keep their
	 * own counts.
	 */
	public synchronized void unhook()
	{
		rtpSession = null;
		pendingTracker = null;
		lastTracker = null;
		pendingRequests.clear();
	}
	
	public synchronized void onQueueWriteRequest(IoFilter.WriteRequest req)
	{
		if (pendingTracker != null)
		{
			int packetSize = 0;
			Object writeReqMsg = req.getMessage();
			
			// Only ByteBuffer messages have a known size; any other message is still counted as a
			// packet, but with 0 bytes.
			if (writeReqMsg instanceof ByteBuffer)
				packetSize = ((ByteBuffer)writeReqMsg).limit();
			else
			{
				WMSLoggerFactory.getLogger(null).warn("RTPWriteListener.onQueueWriteRequest: cannot calculate packetSize");
			}
			
			long remaining = pendingTracker.incTotalSize(packetSize);
			pendingTracker.incPacketCount();
			// The send time is stamped only when the count returned after adding equals this
			// packet's size, that is, when this buffer is the only outstanding data on the
			// tracker.
			if(remaining == packetSize)
				pendingTracker.setSendTime(System.currentTimeMillis());
			
			pendingRequests.put(Long.valueOf(System.identityHashCode(req.getMessage())), pendingTracker);
		}
	}
	
	public synchronized void onWriteWriteRequest(IoFilter.WriteRequest req, long bytesWritten)
	{
		long writeId = System.identityHashCode(req.getMessage());
		// Negative identity hashes are skipped, both here and in onCompleteWriteRequest.
		if(writeId < 0)
			return;
		
		RTPResponseTracker tracker = pendingRequests.get(writeId);
		if (tracker != null)
		{
			tracker.decRemainingSize(bytesWritten);
			lastTracker = tracker;
		}
	}
	
	public synchronized void onCompleteWriteRequest(IoFilter.WriteRequest req)
	{
		long writeId = System.identityHashCode(req.getMessage());
		if(writeId < 0)
			return;
		
		RTPResponseTracker tracker = pendingRequests.remove(writeId);
		if (tracker != null)
		{
			tracker.decPacketCount();
			// Once every counted packet has completed, any bytes still counted as remaining are
			// subtracted so the tracker reads zero before its completion time is set.
			if (tracker.getPacketCount() == 0)
			{
				long remaining = tracker.getRemaining();
				if (remaining != 0)
					tracker.decRemainingSize(remaining);
				tracker.setCompleteTime(System.currentTimeMillis());
			}
		}
	}
	
	public synchronized void onResponseWriteStart(RtmpResponseMessage rtmpResponseMessage)
	{
	}
	
	public synchronized void onResponseWriteStop(RtmpResponseMessage rtmpResponseMessage)
	{
		pendingTracker = null;
	}
	
	public synchronized RTPResponseTracker getLastTracker()
	{
		return lastTracker;
	}
	
	/**
	 * Created lazily; repeated calls return the same tracker until onResponseWriteStop or unhook
	 * clears it.
	 */
	public synchronized RTPResponseTracker getPendingTracker()
	{
		if (pendingTracker == null)
			pendingTracker = new RTPResponseTracker();
		return pendingTracker;
	}

}
