/*
 * Builds a depacketizer by reflection from an item's class name, hands it properties, then
 * initialises it; any failure is logged and yields null.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;

/**
 * Creates the depacketizer an item names. Its properties are the item's, then the application
 * instance's RTP properties.
 */
public class RTPDePacketizerFactory
{
	/**
	 * Same as the three-argument form with no application instance, so only the item's properties
	 * are set.
	 */
	public static IRTPDePacketizer createInstance(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		return createInstance(rtpContext, item, null);
	}

	public static IRTPDePacketizer createInstance(RTPContext rtpContext, RTPDePacketizerItem item, IApplicationInstance appInstance)
	{
		try
		{
			// Needs an accessible no-argument constructor and a class that implements
			// IRTPDePacketizer; otherwise the exception lands in the catch below.
			IRTPDePacketizer dePacketizer = (IRTPDePacketizer)Class.forName(item.getClassName()).getDeclaredConstructor().newInstance();
			dePacketizer.setProperties(item.getProperties());
			if (appInstance != null)
				dePacketizer.setProperties(appInstance.getRTPProperties());
			// init runs only after the properties are set, so it can read them.
			dePacketizer.init(rtpContext, item);
			return dePacketizer;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error("RTPDePacketizerFactory.createInstance: "+item.getClassName()+": "+e.toString());
			return null;
		}
	}
}
