/*
 * Provides the shared machinery for live stream packetizers. Packet, start and reset calls are
 * queued as events and drained in order by at most one pool thread at a time, which calls the
 * subclass's internal handlers. init merges configuration into the properties, reads the timeout
 * settings and registers with the virtual host's idle workers. Their onIdle calls drive a periodic
 * timeout check that removes the packetizer from the application's streams once the source stops
 * touching it. shutdown clears the active flag and unregisters from the idle workers.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.IIdleNotify;

import java.util.ArrayList;
import java.util.List;

public abstract class LiveStreamPacketizerBase implements ILiveStreamPacketizer, IIdleNotify, Runnable
{
	
	protected LiveStreamPacketizerItem liveStreamPacketizerItem = null;
	protected IApplicationInstance appInstance = null;
	
	protected  int streamTimeout = 12000;
	/**
	 * Computed at field initialization from the default streamTimeout, so it defaults to 24000 ms
	 * and does not follow a streamTimeout property unless streamStartupTimeout is also set.
	 */
	protected int streamStartupTimeout = streamTimeout*2;
	protected int maxEventsPerRun = MAXEVENTSPERRUN;
	/**
	 * -1 means touch has not been called yet; checkTimeout then measures from its own first check
	 * instead.
	 */
	protected long lastStreamUpdate = -1;
	protected long lastStreamStartTime = -1;
	protected long lastCheckTime = -1;
	protected int checkTimeoutInterval = 250;
	protected Object timeoutLock = new Object();
	protected String streamName = null;
	protected String packetizerName = null;
	protected boolean isActive = true;
	protected WMSProperties properties = new WMSProperties();
	protected boolean isRepeater = false;
	protected boolean isRepeaterEdge = false;	// true if this entity is an edge
	protected List<PacketizerEventHolder> events = new ArrayList<PacketizerEventHolder>();
	/**
	 * Guarded by runnerLock; it is true while a run is submitted or executing, so at most one
	 * thread drains events at a time.
	 */
	protected boolean isRunning = false;
	protected Object runnerLock = new Object();
	protected int id = -1;
	protected boolean packetizeAudio = true;
	protected boolean packetizeVideo = true;
	protected boolean packetizeData = true;
	protected IMediaStream startStream = null;
	
	public static final int EVENT_PACKET = 0;
	public static final int EVENT_STARTSTREAM = 1;
	public static final int EVENT_RESETSTREAM = 2;
	
	public static final int MAXEVENTSPERRUN = 20;
	
	/**
	 * One queued call; packet stays null for start and reset events.
	 */
	class PacketizerEventHolder
	{
		int event = 0;
		IMediaStream stream = null;
		AMFPacket packet = null;
		public PacketizerEventHolder(int event, IMediaStream stream, AMFPacket packet)
		{
			this.event = event;
			this.stream = stream;
			this.packet = packet;
		}
		public PacketizerEventHolder(int event, IMediaStream stream)
		{
			this.event = event;
			this.stream = stream;
		}
	}
	
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem)
	{
		this.streamName = streamName;
		this.packetizerName = packetizerName;
		this.appInstance = appInstance;
		this.liveStreamPacketizerItem = liveStreamPacketizerItem;
		
		isRepeater = liveStreamPacketizerItem.isRepeater();
		
		// Application instance properties are added after the item's, so on a shared key the
		// application instance value wins.
		properties.putAll(liveStreamPacketizerItem.getProperties());
		properties.putAll(appInstance.getLiveStreamPacketizerProperties());
		
		this.streamTimeout = properties.getPropertyInt("streamTimeout", this.streamTimeout);
		this.streamStartupTimeout = properties.getPropertyInt("streamStartupTimeout", this.streamStartupTimeout);
		this.checkTimeoutInterval = properties.getPropertyInt("checkTimeoutInterval", this.checkTimeoutInterval);
		this.maxEventsPerRun = properties.getPropertyInt("maxEventsPerRun", maxEventsPerRun);
							
		// Registration makes onIdle get called; shutdown must unregister it again.
		this.appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
	}
	
	abstract public void internalStartStream(IMediaStream stream);
	abstract public void internalResetStream(IMediaStream stream);
	abstract public void internalHandlePacket(IMediaStream stream, AMFPacket amfPacket);
	
	public void run()
	{
		boolean rerun = false;
		int counter = 0;
		
		PacketizerEventHolder curEvent = null;
		
		// Each pass first runs the event taken in the previous pass and then takes the next one
		// under the lock, so the handlers run without holding runnerLock.
		while(true)
		{
			if (curEvent != null)
			{
				switch (curEvent.event)
				{
					case EVENT_PACKET:
						internalHandlePacket(curEvent.stream,curEvent.packet);
						break;
					case EVENT_STARTSTREAM:
						internalStartStream(curEvent.stream);
						break;
					case EVENT_RESETSTREAM:
						internalResetStream(curEvent.stream);
						break;
				}
				counter++;
			}
			
			synchronized(runnerLock)
			{
				// counter is checked after processing, so with the default limit of 20 the loop
				// runs 21 events before giving up the thread.
				if (counter > this.maxEventsPerRun)
				{
					rerun = true;
					this.isRunning = false;
					break;
				}
				
				if (this.events.size()>0)
				{
					curEvent = this.events.remove(0);
				}
				else
				{
					// isRunning is cleared under the same lock that addPacketizerEvent uses, so an
					// event added after this point starts a new run instead of staying queued.
					this.isRunning = false;
					break;
				}
			}
		}
		
		// too many events in one pass: hand the rest to a new pool run
		if (rerun)
		{
			synchronized(runnerLock)
			{
				// Another thread may already have added an event and submitted a run since the
				// loop ended; this check keeps a second runner from starting.
				if (!this.isRunning)
				{
					this.isRunning = true;
					this.appInstance.getVHost().getHandlerThreadPool().execute(this);
				}
			}			
		}
		
	}

	protected void addPacketizerEvent(PacketizerEventHolder peh)
	{
		synchronized(runnerLock)
		{
			this.events.add(peh);
			if (!this.isRunning)
			{
				this.isRunning = true;
				this.appInstance.getVHost().getHandlerThreadPool().execute(this);
			}
		}
	}
	
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		addPacketizerEvent(new PacketizerEventHolder(EVENT_PACKET, stream,amfPacket));
	}

	public IMediaStream getStartStream()
	{
		return startStream;
	}
	
	public void startStream(IMediaStream stream)
	{
		// The start stream is recorded at once on the caller's thread, while internalStartStream
		// runs later on the pool thread; resetStream does the same.
		this.startStream = stream; 
		addPacketizerEvent(new PacketizerEventHolder(EVENT_STARTSTREAM, stream));
	}

	public void resetStream(IMediaStream stream)
	{
		this.startStream = stream; 
		addPacketizerEvent(new PacketizerEventHolder(EVENT_RESETSTREAM, stream));
	}

	public IApplicationInstance getApplicationInstance()
	{
		return appInstance;
	}
	
	public String getContextStr()
	{
		return appInstance.getApplication().getName()+"/"+appInstance.getName()+"/"+streamName;
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public void onIdle(long curTime)
	{
		// Limits the timeout check to once per checkTimeoutInterval ms (250 by default), however
		// often the idle workers call.
		if (lastCheckTime == -1 || curTime - lastCheckTime >= checkTimeoutInterval)
		{
			lastCheckTime = curTime;
			checkTimeout(curTime);
		}
	}
	
	public void shutdown()
	{
		synchronized(timeoutLock)
		{
			isActive = false;
		}
		appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
	}

	public boolean isActive()
	{
		synchronized(timeoutLock)
		{
			return isActive;
		}
	}
	
	public void touch(long curTime)
	{
		synchronized(timeoutLock)
		{
			this.lastStreamUpdate = curTime;
		}
	}
	
	protected void checkTimeout(long curTime)
	{
		boolean doRemove = false;
		
		// Repeaters and repeater edges never time out here.
		if (isRepeater)
			return;

		if (isRepeaterEdge)
			return;

		synchronized(timeoutLock)
		{
			// Before any touch, the first check starts the startup timer, and with defaults the
			// packetizer is removed once more than 24000 ms pass without a touch. After a touch,
			// more than streamTimeout (12000 ms by default) since the last touch removes it.
			if (lastStreamUpdate == -1)
			{
				if (lastStreamStartTime == -1)
					lastStreamStartTime = curTime;
				else if(curTime-lastStreamStartTime>streamStartupTimeout)
					doRemove = true;
			}
			else if (curTime-lastStreamUpdate>streamTimeout)
			{
				doRemove = true;
			}
		}

		// Removal is called after timeoutLock is released, so the registry call never runs while
		// this lock is held.
		if (doRemove)
			appInstance.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
	}

	public int getStreamTimeout()
	{
		synchronized(timeoutLock)
		{
			return streamTimeout;
		}
	}

	public void setStreamTimeout(int streamTimeout)
	{
		synchronized(timeoutLock)
		{
			this.streamTimeout = streamTimeout;
		}
	}

	public int getStreamStartupTimeout()
	{
		synchronized(timeoutLock)
		{
			return streamStartupTimeout;
		}
	}

	public void setStreamStartupTimeout(int streamStartupTimeout)
	{
		synchronized(timeoutLock)
		{
			this.streamStartupTimeout = streamStartupTimeout;
		}
	}
	
	/**
	 * Both repeater lookups add nothing to the list in this class, and getRepeaterLastSequence
	 * returns -1.
	 */
	public void getRepeaterItems(List<CupertinoRepeaterHolder> repeaterItems, long lastSequence)
	{
		
	}
	
	public void getRepeaterItemsSanJose(List<SanJoseRepeaterHolder> sjRepeaterItems, long lastSequence)
	{
		
	}
	
	public long getRepeaterLastSequence()
	{
		return -1;
	}

	public int getLiveStreamPacketizerId()
	{
		return id;
	}

	public void setLiveStreamPacketizerId(int id)
	{
		this.id = id;
	}

	public boolean isRepeaterEdge()
	{
		return isRepeaterEdge;
	}

	public void setRepeaterEdge(boolean isRepeaterEdge)
	{
		this.isRepeaterEdge = isRepeaterEdge;
	}
	
	public boolean isPacketizeAudio()
	{
		return packetizeAudio;
	}

	public void setPacketizeAudio(boolean packetizeAudio)
	{
		this.packetizeAudio = packetizeAudio;
	}

	public boolean isPacketizeVideo()
	{
		return packetizeVideo;
	}

	public void setPacketizeVideo(boolean packetizeVideo)
	{
		this.packetizeVideo = packetizeVideo;
	}

	public boolean isPacketizeData()
	{
		return packetizeData;
	}

	public void setPacketizeData(boolean packetizeData)
	{
		this.packetizeData = packetizeData;
	}
}
