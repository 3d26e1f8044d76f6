/*
 * Turns a module class named in configuration into callable entries in an application's function
 * registry, and offers helpers for stream-name parsing and password checks. addModuleToApp and
 * addComponentModuleToApp load the class by name, walk its public methods, and register those with
 * a void (client, RequestFunction, AMFDataList) signature through the application's
 * ModuleFunctions. addModuleToApp also registers any method the registry reports as special. Load
 * and reflection failures are logged, not thrown. The int overload of decodeStreamExtension finds
 * the "ext:" separator that the String[] overload uses to split a stream name, and
 * checkModulePassword compares one request parameter with a configured password.
 */
package com.lanteza.wms.util;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleFunction;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.request.RequestFunction;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class ModuleUtils
{
	/**
	 * Names of methods every class inherits from java.lang.Object; they are copied into the
	 * per-call skip list so they are not registered as module functions.
	 */
	static final public String SKIPSTATICS[] = { "hashCode", "getClass", "wait", "equals", "notify", "notifyAll", "toString" };
	
	/**
	 * Returns the one module instance shared by every function registered for the class, or null
	 * when the class fails to load, no method is accepted, or construction throws.
	 */
	static public Object addModuleToApp(IApplicationInstance appInstance, String name, String className)
	{
		Class moduleClass = null;
		Object moduleInstance = null;
		
		try
		{
			// A class that cannot be loaded leaves moduleClass null, which leads to the warning
			// branch instead of an exception.
			moduleClass = Class.forName(className);
		}
		catch(Exception e)
		{}
		
		try
		{
			if (moduleClass != null)
			{
				ModuleFunctions functions = appInstance.getModFunctions();

				WMSLogger logger = WMSLoggerFactory.getLogger(ModuleUtils.class);
				if (!logger.isDebugEnabled()) logger = null;
				
				List<String> skipStatics = new ArrayList<String>();
				
				if (logger != null) 
				{
					for(int i=0;i<SKIPSTATICS.length;i++)
						skipStatics.add(SKIPSTATICS[i]);
					logger.debug("load module: name:"+name+" class:"+className);
				}
				
				// getMethods yields only public methods, inherited ones included, so Object's
				// methods show up here alongside the module's own.
				Method methodList[] = moduleClass.getMethods();
				for (int i = 0; i < methodList.length; i++)
				{
					Method method = methodList[i];
					String methodName = method.getName();
					Class paramTypes[] = method.getParameterTypes();
					Class returnType = method.getReturnType();
					boolean isStatic = Modifier.isStatic(method.getModifiers());
					// only non-static methods named in the skip list are ignored
					boolean mustSkipStatic = !isStatic && skipStatics.contains(methodName);
					if (mustSkipStatic)
						continue;
					// Special names bypass the signature check below and are stored through
					// addSpecial rather than add.
					if (functions.isSpecial(methodName))
					{
						if (logger != null) logger.debug("  add method (event): " + methodName);
						// The instance is created on the first accepted method and then reused, so
						// all ModuleFunctions of this class share one object. If construction
						// throws, this function gets null and the next accepted method tries
						// again.
						if (moduleInstance == null)
						{
							try
							{
								moduleInstance = moduleClass.newInstance();
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(ModuleUtils.class).error("loadModFunctions.newInstance: "+e.toString());
								e.printStackTrace();
							}
						}
						ModuleFunction modfunc = new ModuleFunction(moduleClass, method, methodName, moduleInstance);
						functions.addSpecial(methodName, modfunc);
					}
					else
					{
						// The return type is compared by name, so a method such as foo(IClient,
						// RequestFunction, AMFDataList) that returns int is rejected here.
						if (paramTypes.length != 3 || returnType.getName().compareTo("void") != 0)
						{
							if (logger != null) logger.debug("  skip method (InvalidParameterCount): " + methodName);
							continue;
						}
						// The first parameter must be exactly IClient or Client. Classes are
						// compared with !=, so a subclass of Client does not match.
						if ((paramTypes[0] != IClient.class && paramTypes[0] != Client.class) || paramTypes[1] != RequestFunction.class || paramTypes[2] != AMFDataList.class)
						{
							if (logger != null) logger.debug("  skip method (InvalidSignature): " + methodName);
							continue;
						}
						
						if (logger != null) logger.debug("  add method (method): " + methodName);
						if (moduleInstance == null)
						{
							try
							{
								moduleInstance = moduleClass.newInstance();
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(ModuleUtils.class).error("loadModFunctions.newInstance: "+e.toString());
								e.printStackTrace();
							}
						}
						ModuleFunction modfunc = new ModuleFunction(moduleClass, method, methodName, moduleInstance);
						functions.add(methodName, modfunc);
					}
				}
			}
			else
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn("loadModFunctions["+appInstance.getContextStr()+"]: Module class not found or could not be loaded. Check [install-dir]/conf/"+ appInstance.getApplication().getName() + "/Application.xml to be sure all Modules/Module/Class paths are correct: name:"+name+" class:"+className);
		}
		catch(Exception e)
		{
			// An exception from any registry call ends the loop early; methods already added stay
			// registered.
			WMSLoggerFactory.getLogger(ModuleUtils.class).error("loadModFunctions["+appInstance.getContextStr()+"]: name:"+name+" class:"+className+" error:"+e.toString());
		}
		
		return moduleInstance;
	}

	/**
	 * Uses the same loading and signature filter as addModuleToApp, but methods go into the table
	 * for componentName and special names get no separate handling. No instance is ever created,
	 * so moduleInstance stays null for each ModuleFunction.
	 */
	static public void addComponentModuleToApp(IApplicationInstance appInstance, String componentName, String name, String className)
	{
		Class moduleClass = null;
		Object moduleInstance = null;
		
		try
		{
			moduleClass = Class.forName(className);
		}
		catch(Exception e)
		{}
		
		try
		{
			if (moduleClass != null)
			{
				ModuleFunctions functions = appInstance.getModFunctions();
				// The component class is recorded before any method is examined, so it stays
				// registered even when none of its methods pass the filter.
				functions.addComponentClass(componentName, className);

				WMSLogger logger = WMSLoggerFactory.getLogger(ModuleUtils.class);
				if (!logger.isDebugEnabled()) logger = null;
				
				List<String> skipStatics = new ArrayList<String>();
				
				if (logger != null) 
				{
					for(int i=0;i<SKIPSTATICS.length;i++)
						skipStatics.add(SKIPSTATICS[i]);
					logger.debug("load module: name:"+name+" class:"+className);
				}
				
				Method methodList[] = moduleClass.getMethods();
				for (int i = 0; i < methodList.length; i++)
				{
					Method method = methodList[i];
					String methodName = method.getName();
					Class paramTypes[] = method.getParameterTypes();
					Class returnType = method.getReturnType();
					boolean isStatic = Modifier.isStatic(method.getModifiers());
					// only non-static methods named in the skip list are ignored
					boolean mustSkipStatic = !isStatic && skipStatics.contains(methodName);
					if (mustSkipStatic)
						continue;
					if (paramTypes.length != 3 || returnType.getName().compareTo("void") != 0)
					{
						if (logger != null) logger.debug("  skip method (InvalidParameterCount): " + methodName);
						continue;
					}
					if ((paramTypes[0] != IClient.class && paramTypes[0] != Client.class) || paramTypes[1] != RequestFunction.class || paramTypes[2] != AMFDataList.class)
					{
						if (logger != null) logger.debug("  skip method (InvalidSignature): " + methodName);
						continue;
					}
					
					if (logger != null) logger.debug("  add method (method): " + methodName);
					
					ModuleFunction modfunc = new ModuleFunction(moduleClass, method, methodName, moduleInstance);
					functions.addComponentFunction(componentName, methodName, modfunc);
				}
			}
			else
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn("loadModFunctions["+appInstance.getContextStr()+"]: Module class not found or could not be loaded. Check [install-dir]/conf/"+ appInstance.getApplication().getName() + "/Application.xml to be sure all Modules/Module/Class paths are correct: name:"+name+" class:"+className);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleUtils.class).error("loadModFunctions["+appInstance.getContextStr()+"]: name:"+name+" class:"+className+" error:"+e.toString());
		}
	}

	
	
	
	/**
	 * Returns {streamName, extension}. For "folder/mp4:video.mp4" the colon is at index 10, giving
	 * streamExt "folder/mp4" and streamName "video.mp4". The last slash then moves "folder/" back
	 * onto the name, yielding {"folder/video.mp4", "mp4"}. Without a usable colon the result is
	 * the whole name and defaultStreamExt.
	 */
	static public String[] decodeStreamExtension(String fullStreamName, String defaultStreamExt)
	{
		String ret[] = new String[2];
		
		// Every ".." sequence is stripped from the name, both here and on the split result, so
		// "a/../b" becomes "a//b".
		ret[0] = fullStreamName.replace("..", "");
		ret[1] = defaultStreamExt;
		
		
		int p = decodeStreamExtension(fullStreamName);
		if (p >= 0)
		{
			String streamExt = fullStreamName.substring(0, p);
			String streamName = fullStreamName.substring(p + 1);
			p = streamExt.lastIndexOf("/");
			if (p >= 0)
			{
				streamName = streamExt.substring(0, p + 1) + streamName;
				streamExt = streamExt.substring(p + 1);
			}
			ret[0] = streamName.replace("..", "");
			ret[1] = streamExt;
		}
		
		return ret;
	}

	static public int decodeStreamExtension(String streamName)
	{
		int pos = streamName.indexOf(":");
		if (pos >= 0)
		{
			int pd = streamName.indexOf("://");
			if (pd < 0)
				return pos;
			if (pos == pd) // this is a URL
				pos = -1;
		}
		return pos;
	}
	
	/**
	 * Returns true only when streamStarterPassword is set and the parameter at paramIndex exists
	 * and equals it exactly. An index at or past params.size() counts as a missing password, and
	 * any exception yields false.
	 */
	static public boolean checkModulePassword(AMFDataList params, int paramIndex, String streamStarterPassword)
	{
		boolean passwordIsCorrect = false;
		try
		{
			if (streamStarterPassword == null)
			{
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn("ModuleUtils.checkPassword: The streamStarterPassword property is missing. This property must be set in Application.xml");
			}
			else
			{
				String requestPassword = null;
				if (paramIndex < params.size())
					requestPassword = params.getString(paramIndex);
	
				if (requestPassword == null)
				{
					WMSLoggerFactory.getLogger(ModuleUtils.class).warn("ModuleUtils.checkPassword: First parameter must be streamStarterPassword.");
				}
				else if (!requestPassword.equals(streamStarterPassword))
				{
					WMSLoggerFactory.getLogger(ModuleUtils.class).warn("ModuleUtils.checkPassword: Incorrect password.");
				}
				else
				{
					passwordIsCorrect = true;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleUtils.class).error("ModuleUtils.checkPassword: " + e.toString());
		}
			
		return passwordIsCorrect;
	}	

	
}
