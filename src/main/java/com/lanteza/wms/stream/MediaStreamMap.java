package com.lanteza.wms.stream;

import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.dvr.IDvrStore;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The streams of an application instance, and the live stream packetizers of each published
 * stream name. A packetizer outlives its stream until it times out, and is reset when the name is
 * published again. It also holds the instance's DVR stores, one a name.
 */
public class MediaStreamMap
{
	private ApplicationInstance appInstance = null;
	private Map<String, MediaStream> streams = new HashMap<String, MediaStream>();
	/**
	 * Stream name, then packetizer name, to packetizer. The inner map is a LinkedHashMap, so
	 * packetizers keep the order in which they were configured.
	 */
	private Map<String, Map<String, ILiveStreamPacketizer>> liveStreamPacketizers = new HashMap<String, Map<String, ILiveStreamPacketizer>>();
	/**
	 * Ids increase across all names of this instance and are never reused, even when a start
	 * fails.
	 */
	private int nextPacketizerId = 0;
	private Map<String, IDvrStore> dvrStores = new HashMap<String, IDvrStore>();

	public MediaStreamMap(ApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public synchronized MediaStream getStream(String name)
	{
		return streams.get(name);
	}

	/**
	 * Creates the published stream of that name (or returns the existing one), starts the
	 * application's live stream packetizers on it and sends onStreamCreate.
	 */
	public MediaStream createStream(String name)
	{
		MediaStream stream = null;
		// The lookup, put and packetizer start share one lock, so two publishers of one name get
		// the same stream.
		synchronized (this)
		{
			stream = streams.get(name);
			if (stream != null)
				return stream;
			stream = new MediaStream(this, appInstance, name);
			stream.getProperties().putAll(appInstance.getStreamProperties());
			streams.put(name, stream);
			startLiveStreamPacketizers(stream);
		}
		// onStreamCreate runs outside the lock, so a module can call back into this map. A stream
		// that already existed returned above and gets no second event.
		appInstance.getModFunctions().onStreamCreate(stream);
		return stream;
	}

	/**
	 * Removes a stream and sends onStreamDestroy.
	 */
	public void destroyStream(IMediaStream stream)
	{
		synchronized (this)
		{
			// Only the object registered under the name is removed. A stale stream with the same
			// name leaves the current one in place and sends no event.
			if (streams.get(stream.getName()) != stream)
				return;
			streams.remove(stream.getName());
		}
		appInstance.getModFunctions().onStreamDestroy(stream);
	}

	/**
	 * Runs with this map's lock held, from createStream.
	 */
	private void startLiveStreamPacketizers(MediaStream stream)
	{
		Map<String, ILiveStreamPacketizer> packetizers = liveStreamPacketizers.get(stream.getName());
		if (packetizers == null)
		{
			packetizers = new LinkedHashMap<String, ILiveStreamPacketizer>();
			liveStreamPacketizers.put(stream.getName(), packetizers);
		}

		for (LiveStreamPacketizerItem item : appInstance.getLiveStreamPacketizerItems())
		{
			ILiveStreamPacketizer packetizer = packetizers.get(item.getName());
			// A packetizer kept from an earlier publish of the name is reset onto the new stream
			// instead of being created again.
			if (packetizer != null)
			{
				packetizer.resetStream(stream);
				continue;
			}
			try
			{
				// The configured class needs an accessible no-argument constructor; otherwise the
				// exception is logged below.
				packetizer = (ILiveStreamPacketizer)Class.forName(item.getClassName()).getDeclaredConstructor().newInstance();
				packetizer.setLiveStreamPacketizerId(nextPacketizerId++);
				packetizer.init(stream.getName(), item.getName(), appInstance, item);
				// Registered before startStream, so a packetizer whose start throws stays in the
				// map.
				packetizers.put(item.getName(), packetizer);
				packetizer.startStream(stream);
			}
			catch (Exception e)
			{
				// A failing packetizer is logged and skipped; the remaining ones still start.
				WMSLoggerFactory.getLogger(MediaStreamMap.class).error("MediaStreamMap.startLiveStreamPacketizers["+stream.getContextStr()+"]: "+item.getName()+": "+e.toString());
			}
		}
	}

	public synchronized List<ILiveStreamPacketizer> getLiveStreamPacketizers(String streamName)
	{
		Map<String, ILiveStreamPacketizer> packetizers = liveStreamPacketizers.get(streamName);
		// Returns a copy, so callers iterate without the lock; an unknown name gives an empty
		// list.
		return packetizers == null ? new ArrayList<ILiveStreamPacketizer>() : new ArrayList<ILiveStreamPacketizer>(packetizers.values());
	}

	/**
	 * Removes a stream's live stream packetizer and shuts it down.
	 */
	public void removeLiveStreamPacketizer(String streamName, String packetizerName)
	{
		ILiveStreamPacketizer packetizer = null;
		synchronized (this)
		{
			Map<String, ILiveStreamPacketizer> packetizers = liveStreamPacketizers.get(streamName);
			if (packetizers != null)
			{
				packetizer = packetizers.remove(packetizerName);
				// The name's map is dropped with its last packetizer, so the next publish creates
				// fresh ones.
				if (packetizers.isEmpty())
					liveStreamPacketizers.remove(streamName);
			}
		}
		if (packetizer != null)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info("MediaStreamMap.removeLiveStreamPacketizer["+appInstance.getContextStr()+"/"+streamName+"]: "+packetizerName);
			// Shutdown runs outside the lock.
			packetizer.shutdown();
		}
	}

	/**
	 * The DVR store of that name, created and initialized from the DVR section of Application.xml
	 * when create is true; null when it does not exist or cannot be created.
	 */
	public IDvrStore getDvrStore(String name, boolean create)
	{
		// DVR stores use their own lock, separate from the one guarding the streams.
		synchronized (dvrStores)
		{
			IDvrStore dvrStore = dvrStores.get(name);
			if (dvrStore == null && create)
			{
				// With no item of that name, the resulting exception is caught below and null is
				// returned.
				DvrStoreItem item = appInstance.getDvrStoreItem(name);
				try
				{
					dvrStore = (IDvrStore)Class.forName(item.getClassName()).getDeclaredConstructor().newInstance();
					dvrStore.init(name, appInstance, item);
					// Only a store whose init succeeded is kept, so a failed one is tried again on
					// the next call with create.
					dvrStores.put(name, dvrStore);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStreamMap.class).error("MediaStreamMap.getDvrStore["+appInstance.getContextStr()+"]: "+item+": "+e.toString());
					dvrStore = null;
				}
			}
			return dvrStore;
		}
	}

	/**
	 * Shuts every live stream packetizer down, then the DVR stores, when the instance stops.
	 */
	public void shutdown()
	{
		// Names are gathered under the lock and removed afterwards, because
		// removeLiveStreamPacketizer takes the lock itself and shuts down outside it.
		List<String[]> names = new ArrayList<String[]>();
		synchronized (this)
		{
			for (Map.Entry<String, Map<String, ILiveStreamPacketizer>> entry : liveStreamPacketizers.entrySet())
			{
				for (String packetizerName : entry.getValue().keySet())
					names.add(new String[]{entry.getKey(), packetizerName});
			}
		}
		for (String[] name : names)
			removeLiveStreamPacketizer(name[0], name[1]);

		List<IDvrStore> stores = null;
		synchronized (dvrStores)
		{
			stores = new ArrayList<IDvrStore>(dvrStores.values());
			// The map is cleared before the stores shut down, so a getDvrStore call with create
			// during shutdown makes a new store instead of returning a closing one.
			dvrStores.clear();
		}
		for (IDvrStore dvrStore : stores)
			dvrStore.shutdown();
	}
}
