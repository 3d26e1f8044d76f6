/*
 * Binds one reflected module method to the object it is called on. The public invoke overloads
 * cover the call shapes of RTMP commands, HTTP streamer sessions, encryption and packetizer hooks,
 * and a generic object. Each overload passes its arguments, in order, to a shared private call
 * method. That method runs the reflected method, discards its return value, and logs any failure
 * so the caller's loop over modules can go on.
 */
package com.lanteza.wms.module;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * One public method of a module, called on the module's instance. A failing call is logged and
 * does not stop the other modules.
 */
public class ModuleFunction
{
	/**
	 * Used only in log messages, to name where a failing method lives.
	 */
	public Class moduleClass = null;
	/**
	 * The method's parameter list must match, in count and types, the arguments of the overload
	 * used to call it.
	 */
	public Method method = null;
	/**
	 * Used in log messages only; the reflected method is called by its Method object, not by this
	 * name.
	 */
	public String name = null;
	/**
	 * Used as the target by every overload except the component one. For a static method,
	 * Method.invoke ignores the target.
	 */
	public Object instance = null;

	public ModuleFunction(Class moduleClass, Method method, String name, Object instance)
	{
		this.moduleClass = moduleClass;
		this.method = method;
		this.name = name;
		this.instance = instance;
	}

	/**
	 * The varargs become the argument array of Method.invoke. Primitive values must already be
	 * boxed, which is why the long and int overloads wrap them.
	 */
	private void call(Object target, Object... args)
	{
		try
		{
			method.invoke(target, args);
		}
		catch (InvocationTargetException e)
		{
			// InvocationTargetException wraps whatever the module method threw. The wrapped
			// exception is logged with its stack trace, and the wrapper is logged only when it has
			// no cause.
			Throwable cause = e.getCause() == null ? e : e.getCause();
			WMSLoggerFactory.getLogger(ModuleFunction.class).error("ModuleFunction.invoke["+moduleClass.getName()+"."+name+"]: "+cause.toString(), cause);
		}
		catch (Exception e)
		{
			// Reflection failures such as IllegalAccessException, or IllegalArgumentException from
			// an argument mismatch, are logged without a stack trace.
			WMSLoggerFactory.getLogger(ModuleFunction.class).error("ModuleFunction.invoke["+moduleClass.getName()+"."+name+"]: "+e.toString());
		}
	}

	public void invoke(IClient client, RequestFunction function, AMFDataList params)
	{
		call(instance, client, function, params);
	}

	/**
	 * Calls the method on the given instance, as for a component.
	 */
	public void invoke(IClient client, RequestFunction function, AMFDataList params, Object componentInstance)
	{
		call(componentInstance, client, function, params);
	}

	public void invoke(String callName, IClient client, RequestFunction function, AMFDataList params)
	{
		// The method receives the command name before the client, as a catch-all handler needs.
		call(instance, callName, client, function, params);
	}

	public void invoke(HTTPStreamerSessionCupertino httpSession, IHTTPRequest req, IHTTPResponse resp)
	{
		call(instance, httpSession, req, resp);
	}

	public void invoke(HTTPStreamerSessionCupertino httpSession, IHTTPRequest req, IHTTPResponse resp, byte[] b)
	{
		call(instance, httpSession, req, resp, b);
	}

	public void invoke(HTTPStreamerSessionSanJose httpSession, IHTTPRequest req, IHTTPResponse resp)
	{
		call(instance, httpSession, req, resp);
	}

	public void invoke(HTTPStreamerSessionCupertino httpSession, byte[] b)
	{
		call(instance, httpSession, b);
	}

	public void invoke(HTTPStreamerSessionCupertino httpSession, IHTTPStreamerCupertinoIndex index, CupertinoEncInfo encInfo, long startAt, int minDuration)
	{
		// Boxed by hand because the method's parameters are long and int.
		call(instance, httpSession, index, encInfo, Long.valueOf(startAt), Integer.valueOf(minDuration));
	}

	public void invoke(HTTPStreamerSessionSanJose httpSession, byte[] b)
	{
		call(instance, httpSession, b);
	}

	public void invoke(IApplicationInstance appInstance, String streamName, byte[] b)
	{
		call(instance, appInstance, streamName, b);
	}

	public void invoke(ILiveStreamPacketizer packetizer, String profileName, CupertinoEncInfo encInfo, long duration, int seqNum)
	{
		call(instance, packetizer, profileName, encInfo, Long.valueOf(duration), Integer.valueOf(seqNum));
	}

	public void invoke(HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo keyInfo)
	{
		call(instance, httpSession, keyInfo);
	}

	public void invoke(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo keyInfo)
	{
		call(instance, appInstance, streamName, keyInfo);
	}

	public void invoke(Object obj)
	{
		// For methods that take one argument of any type.
		call(instance, obj);
	}
}
