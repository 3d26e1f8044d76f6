package com.lanteza.wms.application;

import com.lanteza.wms.dvr.IDvrStore;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

public interface IApplicationInstance
{
	public static final String DEFAULT_APPINSTANCE_NAME = "_definst_";

	public String getName();

	public String getContextStr();

	public IApplication getApplication();

	public IVHost getVHost();

	public ModuleFunctions getModFunctions();

	/**
	 * The instance's counter; ConnectionCounter describes when it refuses new connections.
	 */
	public ConnectionCounter getConnectionCounter();

	public MediaStreamMap getStreams();

	/**
	 * The Properties of the LiveStreamPacketizers section, applied to every live stream
	 * packetizer.
	 */
	public WMSProperties getLiveStreamPacketizerProperties();

	/**
	 * The Properties of the RTP section: RTP and RTSP settings of the instance's streams.
	 */
	public WMSProperties getRTPProperties();

	/**
	 * The Properties of the MediaCaster section: settings of the streams pulled from sources.
	 */
	public WMSProperties getMediaCasterProperties();

	/**
	 * The domains (Connections/AllowDomains, comma separated) whose clients may connect, or null
	 * when every domain may.
	 */
	public String[] getAllowDomains();

	/**
	 * The Properties of the DVR section, applied to every DVR store of the instance.
	 */
	public WMSProperties getDvrStoreProperties();

	/**
	 * The folder of the instance's stored content: Streams/StorageDir, where
	 * ${com.lanteza.wms.context.VHostConfigHome} is the virtual host's home; the home's content
	 * folder by default.
	 */
	public String getStreamStorageDir();

	/**
	 * These are notifications from the instance's DVR stores: a store destroyed, and a stream
	 * store of streamName initialized or destroyed.
	 */
	public void notifyDvrStoreDestroy(IDvrStore dvrStore);

	public void notifyDvrStreamStoreInit(IDvrStore dvrStore, IDvrStreamStore streamStore, String streamName);

	public void notifyDvrStreamStoreDestroy(IDvrStore dvrStore, IDvrStreamStore streamStore, String streamName);
}
