/*
 * Keeps a registry of module handlers and dispatches server events and client calls to them.
 * Ordinary functions map a name to a list of handlers in registration order: invoke runs the
 * newest one, and invokePrevious lets a handler hand the call to the one added just before it.
 * Event names are a fixed table created in the constructor, and each event runs every handler
 * registered for it, in order. Components map a component name to a class name, a function table
 * and objects created on demand for each instance name, all addressed as
 * "component.instance.function".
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
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModuleFunctions
{
    /**
     * The constructor makes each of these names a key in specials. addSpecial drops any name not
     * in this table, and isSpecial reports whether a name is in it.
     */
    public static final String[] SPECIALFUNCTIONS=
        {
            "onAppStart","onAppStop",
            "onConnect","onDisconnect","onConnectAccept","onConnectReject","onStreamCreate","onStreamDestroy","onCall",
            "onHTTPSessionCreate","onHTTPSessionDestroy",
            "onHTTPCupertinoStreamingSessionCreate","onHTTPCupertinoStreamingSessionDestroy",
            "onHTTPSanJoseStreamingSessionCreate","onHTTPSanJoseStreamingSessionDestroy",
            "onHTTPSmoothStreamingSessionCreate","onHTTPSmoothStreamingSessionDestroy",
            "onRTPSessionCreate","onRTPSessionDestroy",
            "onHTTPCupertinoEncryptionKeyRequest","onHTTPCupertinoEncryptionKeyData",
            "onHTTPCupertinoEncryptionKeyCreateVOD","onHTTPCupertinoEncryptionKeyVODChunk",
            "onHTTPCupertinoEncryptionKeyCreateLive","onHTTPCupertinoEncryptionKeyLiveChunk",
            "onHTTPSanJoseEncryptionKeyRequest",
            "onHTTPSanJoseEncryptionKeyCreateVOD",
            "onHTTPSanJoseEncryptionKeyCreateLive",
            "onHTTPSmoothStreamingPlayReadyCreateVOD",
            "onHTTPSmoothStreamingPlayReadyCreateLive"
        };

    /**
     * Holds the handler lists for ordinary function names, kept in the order of add calls; the
     * last entry is the one invoke runs.
     */
    private Map<String, List<ModuleFunction>> functions = new HashMap<String, List<ModuleFunction>>();
    /**
     * Every key exists from construction, possibly with an empty list. The invokeSpecial helpers
     * rely on this because they iterate specials.get(name) without a null check.
     */
    private Map<String, List<ModuleFunction>> specials = new HashMap<String, List<ModuleFunction>>();
    /**
     * Raw map from component name to ComponentItem, filled only by addComponentClass.
     */
    private Map components = new HashMap();

    public ModuleFunctions()
    {
        // Seeds one empty list per event name so that later lookups by these names never return
        // null.
        for(int i=0;i<SPECIALFUNCTIONS.length;i++)
            specials.put(SPECIALFUNCTIONS[i], new ArrayList<ModuleFunction>());
    }

    /**
     * Appends and allows duplicates. For example, add("play", A) then add("play", B) leaves [A, B]
     * under "play", and get("play") returns B.
     */
    public void add(String name, ModuleFunction module)
    {
    	List<ModuleFunction> list = functions.get(name);
    	if (list == null)
    	{
    		list = new ArrayList<ModuleFunction>();
    		functions.put(name, list);
    	}
        list.add(module);
    }

    /**
     * A name outside SPECIALFUNCTIONS has no list, so the handler is ignored without any error.
     */
    public void addSpecial(String name, ModuleFunction module)
    {
    	List<ModuleFunction> list = specials.get(name);
        if (list != null)
        	list.add(module);
    }

    /**
     * Counts distinct function names, not handlers; two handlers under one name count once.
     */
    public int size()
    {
        return functions.size();
    }

    /**
     * Lists are created only by add, which appends straight away, so a name that is present always
     * has at least one entry and size()-1 is valid.
     */
    public ModuleFunction get(String name)
    {
    	List<ModuleFunction> list = functions.get(name);
        if (list != null)
        	return list.get(list.size()-1);
        return null;
    }

    /**
     * Index 0 is the oldest handler. An out-of-range index is not checked here, so ArrayList
     * throws IndexOutOfBoundsException instead of this method returning null.
     */
    public ModuleFunction get(String name, int index)
    {
    	List<ModuleFunction> list = functions.get(name);
        if (list != null)
        	return list.get(index);
        return null;
    }

    /**
     * Matches on object identity (==) against each handler's instance field, not equals. If the
     * same instance was added twice, the first position is returned; an unknown name or no match
     * gives -1.
     */
    public int getIndex(String name, Object instance)
    {
    	int index = 0;
    	List<ModuleFunction> list = functions.get(name);
        if (list != null)
        {
        	for(ModuleFunction func : list)
        	{
        		if (func.instance == instance)
        			return index;
        		index++;
        	}
        }
        return -1;
    }

    public boolean exists(String name)
    {
        return functions.containsKey(name);
    }

    /**
     * Trace with the list [A, B, C] under funcName: C's instance is at index 2, so B is invoked
     * and true is returned. For A the index is 0, and for an unregistered instance it is -1;
     * neither is above 0, so nothing runs and false is returned.
     */
    public boolean invokePrevious(String funcName, Object instance, IClient client, RequestFunction function, AMFDataList params)
    {
    	
        boolean invoked=false;
    	int index = getIndex(funcName, instance);
        if (index > 0)
        {
        	index--;
        	ModuleFunction moduleFunc = get(funcName, index);
        	if (moduleFunc != null)
        	{
        		moduleFunc.invoke(client, function, params);
        		invoked=true;
        	}
        }
    	return invoked;
    }
    
    /**
     * Runs only the newest handler for the name. Earlier handlers are reached only when a handler
     * chains back through invokePrevious.
     */
    public boolean invoke(String name, IClient client, RequestFunction function, AMFDataList params)
    {
        ModuleFunction module=get(name);
        if(module != null)
        {
            module.invoke(client, function, params);
            return true;
        }
        return false;
    }

    /**
     * Expects "component.instance.function"; returns false for any other shape, an unknown
     * component, an unknown function, or a component class that cannot be constructed.
     */
    public boolean invokeComponent(String funcFullName, IClient client, RequestFunction function, AMFDataList params)
    {
        // Splits on a literal dot. "chat.room1.send" yields three parts. String.split drops
        // trailing empty strings, so "chat.room1." yields two parts and the call returns false.
        String[] arr = funcFullName.split("[.]");
        if (arr.length != 3)					//name.instance.function
            return false;

        String name=arr[0];
        String instanceName=arr[1];
        String funcName=arr[2];
        	
        // The component must first be registered through addComponentClass; otherwise the lookup
        // gives null and the method returns false.
        ComponentItem componentItem=(ComponentItem)components.get(name);
        if (componentItem != null)
        {
        	// Instances are created the first time an instance name is called and reused by later
        	// calls with that name, so state held in the object persists between calls.
        	ComponentInstance componentInstance=(ComponentInstance)componentItem.instances.get(instanceName);
        	if (componentInstance == null)
        	{
				try
				{
					// A failure to load or construct the class is logged and leaves
					// componentInstance unset, so the call returns false.
					Class componentClass=Class.forName(componentItem.classStr);
	    			// Class.newInstance needs an accessible no-argument constructor; any exception
	    			// it throws lands in the catch below.
	    			Object instance = componentClass.newInstance();
	    			componentInstance=new ComponentInstance(instanceName,instance);
	    			componentItem.instances.put(instanceName, componentInstance);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleFunction.class).error("invokeComponent: createClass("+componentItem.classStr+"): "+e.toString());
				}
				
        	}
        	// The function is looked up only after the instance step. An unknown function name
        	// therefore still leaves a newly created instance stored in instances.
        	ModuleFunction module=(ModuleFunction)componentItem.functions.get(funcName);
        	if (module != null && componentInstance != null)
        	{
                module.invoke(client, function, params, componentInstance.instance);
                // After the onDisconnect function runs, its instance is removed, so a later call
                // with the same instance name builds a fresh object.
                if (funcName.equals("onDisconnect"))
                {
                	componentItem.instances.remove(instanceName);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Each invokeSpecial overload runs every non-null handler for the event in registration order.
     * It returns true if at least one ran, and false for an empty list. This overload also passes
     * callName, so one onCall handler can serve any method name.
     */
    private boolean invokeSpecial(String name, String callName, IClient client, RequestFunction function, AMFDataList params)
    {
        boolean invoked=false;
        List<ModuleFunction> list = specials.get(name);
        // The list is never null for names from SPECIALFUNCTIONS. A name outside that table would
        // make this loop throw NullPointerException, so every caller passes a literal from the
        // table.
        for(ModuleFunction module : list)
        {
            if(module != null)
            {
                module.invoke(callName, client, function, params);
                invoked=true;
            }
        }
        return invoked;
    }

    /**
     * This overload is used by onConnect and takes the same client, function and params as an
     * ordinary call.
     */
    private boolean invokeSpecial(String name, IClient client, RequestFunction function, AMFDataList params)
    {
        boolean invoked=false;
        List<ModuleFunction> list = specials.get(name);
        for(ModuleFunction module : list)
        {
            if(module != null)
            {
                module.invoke(client, function, params);
                invoked=true;
            }
        }
        return invoked;
    }

    /**
     * The overloads from here on differ only in argument shape. Java picks one at compile time
     * from the static types that each public on* method passes.
     */
    private boolean invokeSpecial(String name, HTTPStreamerSessionCupertino httpSession, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
    {
        boolean invoked=false;
        List<ModuleFunction> list = specials.get(name);
        for(ModuleFunction module : list)
        {
            if(module != null)
            {
                module.invoke(httpSession, httpRequest, httpResponse);
                invoked=true;
            }
        }
        return invoked;
    }

    private boolean invokeSpecial(String name, HTTPStreamerSessionCupertino httpSession, IHTTPRequest httpRequest, IHTTPResponse httpResponse, byte[] b)
    {
        boolean invoked=false;
        List<ModuleFunction> list = specials.get(name);
        for(ModuleFunction module : list)
        {
            if(module != null)
            {
                module.invoke(httpSession, httpRequest, httpResponse, b);
                invoked=true;
            }
        }
        return invoked;
    }

    private boolean invokeSpecial(String name, HTTPStreamerSessionSanJose session, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
    {
        boolean invoked=false;
        List<ModuleFunction> list = specials.get(name);
        for(ModuleFunction module : list)
        {
            if(module != null)
            {
                module.invoke(session, httpRequest, httpResponse);
                invoked=true;
            }
        }
        return invoked;
    }

    /**
     * Takes a Cupertino session with a byte array. The SanJose version below has the same shape
     * and is chosen only by the static session type.
     */
    private boolean invokeSpecial(String name, HTTPStreamerSessionCupertino session, byte[] b)
    {
        boolean invoked=false;
        List<ModuleFunction> list = specials.get(name);
        for(ModuleFunction module : list)
        {
            if(module != null)
            {
                module.invoke(session, b);
                invoked=true;
            }
        }
        return invoked;
    }

    private boolean invokeSpecial(String name, HTTPStreamerSessionCupertino session, IHTTPStreamerCupertinoIndex chunkList, CupertinoEncInfo encInfo, long startAt, int minDuration)
    {
        boolean invoked=false;
        List<ModuleFunction> list = specials.get(name);
        for(ModuleFunction module : list)
        {
            if(module != null)
            {
                module.invoke(session, chunkList, encInfo, startAt, minDuration);
                invoked=true;
            }
        }
        return invoked;
    }

    private boolean invokeSpecial(String name, HTTPStreamerSessionSanJose session, byte[] b)
    {
        boolean invoked=false;
        List<ModuleFunction> list = specials.get(name);
        for(ModuleFunction module : list)
        {
            if(module != null)
            {
                module.invoke(session, b);
                invoked=true;
            }
        }
        return invoked;
    }

    /**
     * Shares its first two parameter types with the PlayReadyKeyInfo overload further down. The
     * third argument's type, a byte array or PlayReadyKeyInfo, decides which one runs.
     */
    private boolean invokeSpecial(String name, IApplicationInstance appInstance, String streamName, byte[] b)
    {
        boolean invoked=false;
        List<ModuleFunction> list = specials.get(name);
        for(ModuleFunction module : list)
        {
            if(module != null)
            {
                module.invoke(appInstance, streamName, b);
                invoked=true;
            }
        }
        return invoked;
    }

    private boolean invokeSpecial(String name, ILiveStreamPacketizer streamPacketizer, String profileName, CupertinoEncInfo encInfo, long duration, int seqNum)
    {
        boolean invoked=false;
        List<ModuleFunction> list = specials.get(name);
        for(ModuleFunction module : list)
        {
            if(module != null)
            {
                module.invoke(streamPacketizer, profileName, encInfo, duration, seqNum);
                invoked=true;
            }
        }
        return invoked;
    }

    private boolean invokeSpecial(String name, HTTPStreamerSessionSmoothStreamer session, PlayReadyKeyInfo keyInfo)
    {
        boolean invoked=false;
        List<ModuleFunction> list = specials.get(name);
        for(ModuleFunction module : list)
        {
            if(module != null)
            {
                module.invoke(session, keyInfo);
                invoked=true;
            }
        }
        return invoked;
    }

    private boolean invokeSpecial(String name, IApplicationInstance appInstance, String streamingName, PlayReadyKeyInfo keyInfo)
    {
        boolean invoked=false;
        List<ModuleFunction> list = specials.get(name);
        for(ModuleFunction module : list)
        {
            if(module != null)
            {
                module.invoke(appInstance, streamingName, keyInfo);
                invoked=true;
            }
        }
        return invoked;
    }

    /**
     * Handles every single-argument event. With only two arguments, no more specific overload
     * exists, so IClient, IMediaStream, RTPSession and the session types all resolve here.
     */
    private boolean invokeSpecial(String name, Object obj)
    {
        boolean invoked=false;
        List<ModuleFunction> list = specials.get(name);
        for(ModuleFunction module : list)
        {
            if(module != null)
            {
                module.invoke(obj);
                invoked=true;
            }
        }
        return invoked;
    }

    /**
     * The public on* methods forward to invokeSpecial and discard its boolean, so their callers
     * cannot tell whether any handler ran.
     */
    public void onAppStart(IApplicationInstance appInstance)
    {
        invokeSpecial("onAppStart", appInstance);
    }

    public void onAppStop(IApplicationInstance appInstance)
    {
        invokeSpecial("onAppStop", appInstance);
    }

    public void onConnect(IClient client, RequestFunction function, AMFDataList params)
    {
        invokeSpecial("onConnect", client, function, params);
    }

    public void onDisconnect(IClient client)
    {
        invokeSpecial("onDisconnect", client);
    }

    public void onConnectAccept(IClient client)
    {
        invokeSpecial("onConnectAccept", client);
    }

    public void onConnectReject(IClient client)
    {
        invokeSpecial("onConnectReject", client);
    }

    public void onStreamCreate(IMediaStream stream)
    {
        invokeSpecial("onStreamCreate", stream);
    }

    public void onStreamDestroy(IMediaStream stream)
    {
        invokeSpecial("onStreamDestroy", stream);
    }

    public void onHTTPSessionCreate(IHTTPStreamerSession httpSession)
    {
        invokeSpecial("onHTTPSessionCreate", httpSession);
    }

    public void onHTTPSessionDestroy(IHTTPStreamerSession httpSession)
    {
        invokeSpecial("onHTTPSessionDestroy", httpSession);
    }

    public void onHTTPCupertinoStreamingSessionCreate(HTTPStreamerSessionCupertino httpSession)
    {
        invokeSpecial("onHTTPCupertinoStreamingSessionCreate", httpSession);
    }

    public void onHTTPSanJoseStreamingSessionCreate(HTTPStreamerSessionSanJose session)
    {
        invokeSpecial("onHTTPSanJoseStreamingSessionCreate", session);
    }

    public void onHTTPCupertinoStreamingSessionDestroy(HTTPStreamerSessionCupertino httpSession)
    {
        invokeSpecial("onHTTPCupertinoStreamingSessionDestroy", httpSession);
    }

    public void onHTTPSanJoseStreamingSessionDestroy(HTTPStreamerSessionSanJose session)
    {
        invokeSpecial("onHTTPSanJoseStreamingSessionDestroy", session);
    }

    public void onHTTPSmoothStreamingSessionCreate(HTTPStreamerSessionSmoothStreamer session)
    {
        invokeSpecial("onHTTPSmoothStreamingSessionCreate", session);
    }

    public void onHTTPSmoothStreamingSessionDestroy(HTTPStreamerSessionSmoothStreamer session)
    {
        invokeSpecial("onHTTPSmoothStreamingSessionDestroy", session);
    }

    public void onRTPSessionCreate(RTPSession rtpSession)
    {
        invokeSpecial("onRTPSessionCreate", rtpSession);
    }

    public void onRTPSessionDestroy(RTPSession rtpSession)
    {
        invokeSpecial("onRTPSessionDestroy", rtpSession);
    }

    public void onHTTPCupertinoEncryptionKeyRequest(HTTPStreamerSessionCupertino httpSession, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
    {
        invokeSpecial("onHTTPCupertinoEncryptionKeyRequest", httpSession, httpRequest, httpResponse);
    }

    public void onHTTPCupertinoEncryptionKeyData(HTTPStreamerSessionCupertino httpSession, IHTTPRequest httpRequest, IHTTPResponse httpResponse, byte[] b)
    {
        invokeSpecial("onHTTPCupertinoEncryptionKeyData", httpSession, httpRequest, httpResponse, b);
    }

    public void onHTTPSanJoseEncryptionKeyRequest(HTTPStreamerSessionSanJose session, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
    {
        invokeSpecial("onHTTPSanJoseEncryptionKeyRequest", session, httpRequest, httpResponse);
    }

    public void onHTTPCupertinoEncryptionKeyCreateVOD(HTTPStreamerSessionCupertino session, byte[] b)
    {
        invokeSpecial("onHTTPCupertinoEncryptionKeyCreateVOD", session, b);
    }

    public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino session, IHTTPStreamerCupertinoIndex chunkList, CupertinoEncInfo encInfo, long startAt, int minDuration)
    {
        invokeSpecial("onHTTPCupertinoEncryptionKeyVODChunk", session, chunkList, encInfo, startAt, minDuration);
    }

    public void onHTTPSanJoseEncryptionKeyCreateVOD(HTTPStreamerSessionSanJose session, byte[] b)
    {
        invokeSpecial("onHTTPSanJoseEncryptionKeyCreateVOD", session, b);
    }

    public void onHTTPCupertinoEncryptionKeyCreateLive(IApplicationInstance appInstance, String streamName, byte[] b)
    {
        invokeSpecial("onHTTPCupertinoEncryptionKeyCreateLive", appInstance, streamName, b);
    }

    public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer streamPacketizer, String profileName, CupertinoEncInfo encInfo, long duration, int seqNum)
    {
        invokeSpecial("onHTTPCupertinoEncryptionKeyLiveChunk", streamPacketizer, profileName, encInfo, duration, seqNum);
    }

    public void onHTTPSanJoseEncryptionKeyCreateLive(IApplicationInstance appInstance, String streamName, byte[] b)
    {
        invokeSpecial("onHTTPSanJoseEncryptionKeyCreateLive", appInstance, streamName, b);
    }
    
    public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer session, PlayReadyKeyInfo keyInfo)
    {
        invokeSpecial("onHTTPSmoothStreamingPlayReadyCreateVOD", session, keyInfo);
    }

    public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamingName, PlayReadyKeyInfo keyInfo)
    {
        invokeSpecial("onHTTPSmoothStreamingPlayReadyCreateLive", appInstance, streamingName, keyInfo);
    }
    
    
    
    /**
     * Unlike invoke, this hands the requested method name to every onCall handler.
     */
    public void onCall(String callName, IClient client, RequestFunction function, AMFDataList params)
    {
        invokeSpecial("onCall", callName, client, function, params);
    }

    /**
     * The "onCall" list always exists from construction, so this returns true exactly when at
     * least one onCall handler has been added.
     */
    public boolean isOnCall()
    {
        return (specials.get("onCall").size() > 0);
    }

    /**
     * Reports membership in the fixed event table, not whether any handler is registered for the
     * name.
     */
    public boolean isSpecial(String name)
    {
        return specials.containsKey(name);
    }

    /**
     * An inner class tied to this registry. Its functions map holds one ModuleFunction per
     * function name, and a second put under the same name replaces the first. Its instances map
     * holds ComponentInstance objects keyed by instance name.
     */
    class ComponentItem
    {
        public String name=null;
        public String classStr=null;
        public Map functions=new HashMap();
        public Map instances=new HashMap();

        ComponentItem(String componentName, String className)
        {
            name=componentName;
            classStr=className;
        }
    }

    /**
     * Pairs an instance name with the object that invokeComponent passes as the target of
     * module.invoke.
     */
    class ComponentInstance
    {
        public String name=null;
        public Object instance=null;

        ComponentInstance(String instanceName, Object instanceObj)
        {
            name=instanceName;
            instance=instanceObj;
        }
    }

    /**
     * Requires an earlier addComponentClass for componentName; otherwise the handler is dropped
     * without notice. Registering the same function name again replaces the earlier handler.
     */
    public void addComponentFunction(String componentName, String name, ModuleFunction module)
    {
        ComponentItem component=(ComponentItem)components.get(componentName);
        if(component == null)
            return;

        component.functions.put(name, module);
    }

    /**
     * The first registration wins. A later call with the same componentName but a different class
     * keeps the original classStr and leaves any existing functions and instances untouched.
     */
    public void addComponentClass(String componentName, String classStr)
    {
        ComponentItem component=(ComponentItem)components.get(componentName);
        if (component == null)
        {
            component=new ComponentItem(componentName, classStr);
            components.put(componentName, component);
        }
    }
}
