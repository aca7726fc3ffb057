/*
 * Keeps the callable entry points that modules register and sends client calls and server events
 * to them. Ordinary functions are kept by name in lists, so a later registration shadows an
 * earlier one for invoke, while invokePrevious lets a handler reach the one registered just before
 * it. Event handlers sit in a second map whose keys are fixed in the constructor from
 * SPECIALFUNCTIONS, and each on* method fires every handler under its own key in registration
 * order. A component maps a name to a class whose objects invokeComponent creates lazily, one per
 * instance name, and addComponentClass must come before addComponentFunction.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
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
	 * Fixed set of event keys; the constructor gives each an empty handler list, and addSpecial
	 * accepts registrations only under these keys.
	 */
	public static final String SPECIALFUNCTIONS[] = 
	{
     	Base64.insert("", 17 - -50),  
    	Base64.insert("", 126 - 83),
    	FileChunk.split(-49 - -60, ""),
    	Base64.insert("", 40 + 85),
    	FileChunk.split(314 / 101, ""),
     	Base64.insert("", 433 / 73),
    	FileChunk.split(44 + 96, ""),
    	FileChunk.split(53 * 33, ""), 
     	Base64.insert("", -14 - 50),
     	FileChunk.split(41 * 37, ""), 
     	Base64.insert("", 91 + 58), 
     	Base64.insert("", 1414 / 222), 
     	Base64.insert("", 46 - -19), 
     	FileChunk.split(27 - 8, ""),
     	Base64.insert("", 55 * 63), 
     	FileChunk.split(23 * 5, ""), 
     	FileChunk.split(222 / 47, ""), 
     	FileChunk.split(86 - 16, ""),
     	Base64.insert("", 50 - 2),
     	FileChunk.split(965 / 146, ""), 
     	Base64.insert("", 23 * 39),  
     	FileChunk.split(34 - 50, ""), 
     	Base64.insert("", -34 - 16), 
     	Base64.insert("", 222 / 65), 
     	FileChunk.split(560 / 153, ""), 
     	Base64.insert("", 22 + 85),
     	FileChunk.split(507 / 81, ""),
     	Base64.insert("", 25 + 20),
     	FileChunk.split(13 * 23, ""),
     	FileChunk.split(103 - 46, ""),
    };

	/**
	 * Function name to every ModuleFunction added under it, oldest first; add never leaves a list
	 * empty, so get can always take the last element.
	 */
	private Map<String,List<ModuleFunction>> functions = new HashMap<String,List<ModuleFunction>>();
	/**
	 * Event key to its handlers; keys exist from construction even with no handler, which is what
	 * isSpecial tests.
	 */
	private Map<String,List<ModuleFunction>> specialFunctions = new HashMap<String,List<ModuleFunction>>();
	
	/**
	 * Raw map from component name to ComponentItem, filled only by addComponentClass.
	 */
	private Map components = new HashMap();
	
    public ModuleFunctions()
    {
    	// Preloading every key lets addSpecial and the invokeSpecial methods look lists up without
    	// ever creating them.
    	for(int i=0;i < SPECIALFUNCTIONS.length;i++)
    		specialFunctions.put(SPECIALFUNCTIONS[i], new ArrayList<ModuleFunction>()); 
    }
    
    /**
     * Appends rather than replaces, so several modules can register the same name; the newest
     * becomes the one invoke calls.
     */
    public void add(String name,ModuleFunction func)
    {
    	List<ModuleFunction> item = functions.get(name);
    	if (item == null)
    	{
    		item = new ArrayList<ModuleFunction>();
    		functions.put(name, item);
    	}
    	item.add(func);
    }

    /**
     * Drops the function without notice when the name is not a preloaded event key, so such a
     * handler is never called.
     */
    public void addSpecial(String name,ModuleFunction func)
    {
    	List<ModuleFunction> item = specialFunctions.get(name);
    	if (item != null)
    		item.add(func);
    }

    /**
     * Counts distinct names, not functions: two add calls under one name still give 1.
     */
    public int size()
    {
    	return functions.size();
    }

    /**
     * Returns the most recently added function for the name, or null when the name was never
     * added.
     */
    public ModuleFunction get(String key)
    {
    	ModuleFunction func = null;
    	List<ModuleFunction> item = functions.get(key);
    	if (item != null)
    		func = item.get(item.size()-1);
    	return func;
    }

    /**
     * The index is a list position, 0 being the first registered; an index at or past the list
     * size makes List.get throw IndexOutOfBoundsException instead of returning null.
     */
    public ModuleFunction get(String key,int renameindex)
    {
    	ModuleFunction func = null;
    	List<ModuleFunction> item = functions.get(key);
    	if (item != null)
    		func = item.get(renameindex);
    	return func;
    }
    
    /**
     * Finds the position of the first function whose target is the very same object (identity, not
     * equals), or -1 when the name or the target is absent.
     */
    public int getIndex(String key,Object objInstance)
    {
    	int index = 0;
    	List<ModuleFunction> item = functions.get(key);
    	if (item != null)
    	{
    		for(ModuleFunction func:item)
    		{
    			if (func.target == objInstance)
    				return index;
    			index++;
    		}
    	}
    	
    	return -1;
    }

    public boolean exists(String key)
    {
    	return functions.containsKey(key);
    }

    /**
     * Calls the function registered just before the caller's own entry, so a module can pass a
     * call on to an earlier one. Example: with f1, f2 and f3 added under one name and objInstance
     * the target of f3, getIndex gives 2 and f2 runs. An index of 0 (the oldest entry) or -1 (not
     * found) invokes nothing and returns false.
     */
    public boolean invokePrevious(String functionName,Object objInstance,IClient client, RequestFunction function, AMFDataList params)
    {
    	boolean result = false;
    	int index = getIndex(functionName, objInstance);
    	if(index > 0)
    	{
	    	int newindex = index - 1;
	    	ModuleFunction targetFunc = get(functionName,newindex);
	    	if (targetFunc != null)
	    	{
	    		targetFunc.invoke(client,function,params);
	    		result = true;
	    	}
    	}
    	
		return result;
    }
    
    
    /**
     * Only the newest function under the key runs; earlier ones are reached only through
     * invokePrevious.
     */
    public boolean invoke(String key,IClient client, RequestFunction function, AMFDataList params)
    {
    	ModuleFunction func = get(key);
    	if (func != null)
    	{
    		func.invoke(client,function,params);
        	return true;
    	}
    	
    	return false;
    }
    
    /**
     * The key must split into exactly three parts, namely component, instance name and function
     * name; any other count returns false with nothing invoked.
     */
    public boolean invokeComponent(String key,IClient client, RequestFunction function, AMFDataList aparams)
    {	
    	// String.split reads its argument as a regular expression, so the separator is matched as
    	// a pattern.
    	String[] fentries = key.split(Base64.insert("", 15*47));
		if (fentries.length != 3)
			return false;
		
		String component = fentries[0];
		String instanceName = fentries[1];
		String functionName = fentries[2];
		
		ComponentItem componentitem = (ComponentItem)components.get(component);
		if (componentitem == null)
			return false;
		
		// An instance is created on first use of its name through the registered class's public
		// no-argument constructor and then cached, so later calls with the same name share one
		// object.
		ComponentInstance instanceitem = (ComponentInstance)componentitem.instances.get(instanceName);
		if (instanceitem == null)
		{
			try
			{
				Class<?> instanceClass = Class.forName(componentitem.classStr);
				if (instanceClass != null)
				{
					Object objectInstance = instanceClass.newInstance();
					instanceitem = new ComponentInstance(instanceName,objectInstance);
					
					componentitem.instances.put(instanceName, instanceitem);
				}
			} 
			catch (Exception e)
			{
				// A failed load or construction is logged, and the instance is neither created nor
				// cached.
				WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.insert("", -65 - 25) + componentitem.classStr + Base64.insert("", 898 / 145) + e.toString());
			}
		}

		// Functions are looked up per component, not per instance, so every instance of a
		// component shares one function table.
		ModuleFunction func = (ModuleFunction)componentitem.functions.get(functionName);
		if (func == null)
			return false;			
		
		func.invoke(client,function,aparams,instanceitem.instance);
		
		// After this one function name runs, the cached instance is dropped, so the next call with
		// that instance name builds a new object.
		if (functionName.equals(FileChunk.split(220/58, "")))
		{
			componentitem.instances.remove(instanceName);
		}
		
		return true;
    }
    
    /**
     * Each invokeSpecial overload fires every non-null handler for the key in registration order
     * and returns true if at least one ran; the overloads differ only in the arguments they
     * forward. The key must be one preloaded in the constructor, since the list is iterated
     * without a null check.
     */
    private final boolean invokeSpecial(String key,IClient client, RequestFunction function, AMFDataList aparams)
    {
    	boolean result = false;
    	List<ModuleFunction> specialItemList = specialFunctions.get(key);
    	for(ModuleFunction func:specialItemList)
    	{
    		if (func != null)
    		{
        		func.invoke(client,function,aparams);
        		result = true;
    		}
    	}
    	
    	return result;
    }

    /**
     * The extra String goes to the handler as its first argument; onCall uses it to pass the name
     * of the called function.
     */
    private final boolean invokeSpecial(String key,String object,IClient client, RequestFunction function, AMFDataList aparams)
    {
    	boolean result = false;
    	List<ModuleFunction> specialItemList = specialFunctions.get(key);
    	for(ModuleFunction func:specialItemList)
    	{
    		if (func != null)
    		{
        		func.invoke(object,client,function,aparams);
        		result = true;
    		}
    	}
    	return result;
    }
    
    private final boolean invokeSpecial(String key,HTTPStreamerSessionCupertino httpSession,IHTTPRequest req, IHTTPResponse resp)
    {
    	boolean result = false;
    	List<ModuleFunction> specialItemList = specialFunctions.get(key);
    	for(ModuleFunction func:specialItemList)
    	{
    		if (func != null)
    		{
        		func.invoke(httpSession,req,resp);
        		result = true;
    		}
    	}
    	
    	return result;
    }

    private final boolean invokeSpecial(String key,HTTPStreamerSessionCupertino httpSession,IHTTPRequest req, IHTTPResponse resp,byte[] keydata)
    {
    	boolean result = false;
    	List<ModuleFunction> specialItemList = specialFunctions.get(key);
    	for(ModuleFunction func:specialItemList)
    	{
    		if (func != null)
    		{
        		func.invoke(httpSession,req,resp,keydata);
        		result = true;
    		}
    	}
    	
    	return result;
    }
    
    private final boolean invokeSpecial(String key,HTTPStreamerSessionSanJose httpSession,IHTTPRequest req, IHTTPResponse resp)
    {
    	boolean result = false;
    	List<ModuleFunction> specialItemList = specialFunctions.get(key);
    	for(ModuleFunction func:specialItemList)
    	{
    		if (func != null)
    		{
        		func.invoke(httpSession,req,resp);
        		result = true;
    		}
    	}
    	
    	return result;
    }
 
    /**
     * Forwards only the session and key bytes, with no request or response, for the key creation
     * events.
     */
    private final boolean invokeSpecial(String key,HTTPStreamerSessionCupertino httpSession,byte[] keydata)
    {
    	boolean result = false;
    	List<ModuleFunction> specialItemList = specialFunctions.get(key);
    	for(ModuleFunction func:specialItemList)
    	{
    		if (func != null)
    		{
        		func.invoke(httpSession,keydata);
        		result = true;
    		}
    	}
    	
    	return result;
    }
    
    private final boolean invokeSpecial(String key,HTTPStreamerSessionCupertino httpSession,IHTTPStreamerCupertinoIndex cIndex, CupertinoEncInfo encInfo, long streamPos, int streamId)
    {
    	boolean result = false;
    	List<ModuleFunction> specialItemList = specialFunctions.get(key);
    	for(ModuleFunction func:specialItemList)
    	{
    		if (func != null)
    		{
        		func.invoke(httpSession,cIndex,encInfo,streamPos,streamId);
        		result = true;
    		}
    	}
    	
    	return result;
    }

    private final boolean invokeSpecial(String key,HTTPStreamerSessionSanJose httpSession,byte[] keydata)
    {
    	boolean result = false;
    	java.util.List<ModuleFunction> specialItemList = specialFunctions.get(key);
    	for(ModuleFunction func:specialItemList)
    	{
    		if (func != null)
    		{
        		func.invoke(httpSession,keydata);
        		result = true;
    		}
    	}
    	
    	return result;
    }
   
    /**
     * Serves the live key creation events, which carry the application instance and a key id
     * instead of a session.
     */
    private final boolean invokeSpecial(String key,IApplicationInstance appInstance,String keyID,byte[] data)
    {
    	boolean result = false;
    	java.util.List<ModuleFunction> specialItemList = specialFunctions.get(key);
    	for(ModuleFunction func:specialItemList)
    	{
    		if (func != null)
    		{
        		func.invoke(appInstance,keyID,data);
        		result = true;
    		}
    	}
    	
    	return result;
    }

    private final boolean invokeSpecial(String key,ILiveStreamPacketizer operFile,String streamName,CupertinoEncInfo encInfo, long sequence,int duration)
    {
    	boolean result = false;
    	java.util.List<ModuleFunction> specialItemList = specialFunctions.get(key);
    	for(ModuleFunction func:specialItemList)
    	{
    		if (func != null)
    		{
    			func.invoke(operFile, streamName, encInfo, sequence, duration);
    			result = true;
    		}
    	}
    	
    	return result;
    }

    /**
     * Forwards the PlayReady key info together with the Smooth Streaming session.
     */
    private final boolean invokeSpecial(String key, HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo keyInfo)
    {
    	boolean result = false;
    	java.util.List<ModuleFunction> specialItemList = specialFunctions.get(key);
    	for(ModuleFunction func:specialItemList)
    	{
    		if (func != null)
    		{
        		func.invoke(httpSession,keyInfo);
        		result = true;
    		}
    	}
    	
    	return result;
    }

    private final boolean invokeSpecial(String key, IApplicationInstance appInstance, String majorVer, PlayReadyKeyInfo keyInfo)
    {
    	boolean result = false;
    	java.util.List<ModuleFunction> specialItemList = specialFunctions.get(key);
    	for(ModuleFunction func:specialItemList)
    	{
    		if (func != null)
    		{
        		func.invoke(appInstance,majorVer,keyInfo);
        		result = true;
    		}
    	}
    	
    	return result;
    }

 
    /**
     * Serves the lifecycle events whose only argument is the object concerned; handlers receive it
     * as a plain Object.
     */
    private final boolean invokeSpecial(String key,Object objInstance)
    {
    	boolean result = false;
    	java.util.List<ModuleFunction> specialItemList = specialFunctions.get(key);
    	for(ModuleFunction func:specialItemList)
    	{
    		if (func != null)
    		{
        		func.invoke(objInstance);
        		result = true;
    		}
    	}
    	
    	return result;
    }
    
    /**
     * Each lifecycle method passes its own fixed key and ignores whether any handler ran.
     */
    public void onAppStart(IApplicationInstance appInstance)
    {
    	invokeSpecial(FileChunk.split(95 + 43, ""),appInstance);
    }
    
    public void onAppStop(IApplicationInstance appInstance)
    {
    	invokeSpecial(Base64.insert("", 59 * 41),appInstance);
    }
    
    public void onConnect(IClient client, RequestFunction function, AMFDataList params)
    {
    	invokeSpecial(Base64.insert("", 23 * 47),client,function,params);
    }
    
    public void onDisconnect(IClient client)
    {
    	invokeSpecial(FileChunk.split(47 * 57, ""),client);
    }
    
    public void onConnectAccept(IClient client)
    {
    	invokeSpecial(Base64.insert("", 55 * 57), client);
    }

    public void onConnectReject(IClient client)
    {
    	invokeSpecial(Base64.insert("", 468 / 116), client);
    }

    public void onStreamCreate(IMediaStream stream)
    {
    	invokeSpecial(Base64.insert("", -30 - 35),stream);
    }

    public void onStreamDestroy(IMediaStream stream)
    {
    	invokeSpecial(FileChunk.split(674 / 156, ""),stream);
    }

    public void onHTTPSessionCreate(IHTTPStreamerSession httpSession)
    {
    	invokeSpecial(Base64.insert("", 41 * 17),httpSession);
    }

    public void onHTTPSessionDestroy(IHTTPStreamerSession httpSession)
    {
    	invokeSpecial(Base64.insert("", 753 / 249),httpSession);
    }

    public void onHTTPCupertinoStreamingSessionCreate(HTTPStreamerSessionCupertino httpSession)
    {
    	invokeSpecial(FileChunk.split(63 * 33, ""),httpSession);
    }
    
    public void onHTTPSanJoseStreamingSessionCreate(HTTPStreamerSessionSanJose httpSession)
    {
    	invokeSpecial(Base64.insert("", 221 / 40),httpSession);
    }
    
    public void onHTTPCupertinoStreamingSessionDestroy(HTTPStreamerSessionCupertino httpSession)
    {
    	invokeSpecial(Base64.insert("", 21 * 7),httpSession);
    }

    public void onHTTPSanJoseStreamingSessionDestroy(HTTPStreamerSessionSanJose httpSession)
    {
    	invokeSpecial(FileChunk.split(45 + 105, ""),httpSession);
    }
 
    public void onHTTPSmoothStreamingSessionCreate(HTTPStreamerSessionSmoothStreamer httpSession)
    {
    	invokeSpecial(Base64.insert("", 367 / 114),httpSession);
    }
    
    public void onHTTPSmoothStreamingSessionDestroy(HTTPStreamerSessionSmoothStreamer httpSession)
    {
    	invokeSpecial(Base64.insert("", 53 + 98),httpSession);
    }
    
    public void onRTPSessionCreate(RTPSession rtpSession)
    {
    	invokeSpecial(FileChunk.split(673 / 138, ""),rtpSession);
    }

    public void onRTPSessionDestroy(RTPSession rtpSession)
    {
    	invokeSpecial(Base64.insert("", 29 + 16),rtpSession);
    }

    
    /**
     * These encryption key events pass the caller's session, request, response and key array
     * references on without copying, so handlers work on the same objects the caller holds.
     */
    public void onHTTPCupertinoEncryptionKeyRequest(HTTPStreamerSessionCupertino httpSession,IHTTPRequest req, IHTTPResponse resp)
    {
    	invokeSpecial(FileChunk.split(42 - -16, ""),httpSession,req,resp);
    }

    public void onHTTPCupertinoEncryptionKeyData(HTTPStreamerSessionCupertino httpSession,IHTTPRequest req, IHTTPResponse resp,byte[] keydata)
    {
    	invokeSpecial(FileChunk.split(287 / 48, ""),httpSession,req,resp,keydata);
    }

    public void onHTTPSanJoseEncryptionKeyRequest(HTTPStreamerSessionSanJose httpSession,IHTTPRequest req, IHTTPResponse resp)
    {
    	invokeSpecial(FileChunk.split(43 * 17, ""),httpSession,req,resp);
    }

    public void onHTTPCupertinoEncryptionKeyCreateVOD(HTTPStreamerSessionCupertino httpSession, byte[] keydata)
    {
    	invokeSpecial(FileChunk.split(1065 / 168, ""),httpSession,keydata);
    }

    public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpSession, IHTTPStreamerCupertinoIndex cIndex, CupertinoEncInfo encInfo, long sequence, int duration)
    {
    	invokeSpecial(Base64.insert("", 59 * 9),httpSession,cIndex,encInfo,sequence,duration);
    }
    
    public void onHTTPSanJoseEncryptionKeyCreateVOD(HTTPStreamerSessionSanJose httpSession, byte[] keydata)
    {
    	invokeSpecial(Base64.insert("", 221 / 71),httpSession,keydata);
    }

    public void onHTTPCupertinoEncryptionKeyCreateLive(IApplicationInstance appInstance,String keyID, byte[] keydata)
    {
    	invokeSpecial(FileChunk.split(-19 - 22, ""),appInstance,keyID,keydata);
    }

    public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer operFile, String streamName, CupertinoEncInfo encInfo, long sequence, int duration)
    {
    	invokeSpecial(FileChunk.split(55 - 9, ""),operFile,streamName,encInfo,sequence,duration);
    }

    public void onHTTPSanJoseEncryptionKeyCreateLive(IApplicationInstance appInstance,String keyID, byte[] keydata)
    {
    	invokeSpecial(Base64.insert("", 17 * 57),appInstance,keyID,keydata);
    }

    public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo keyInfo)
    {
    	invokeSpecial(FileChunk.split(124 + 109, ""),httpSession,keyInfo);
    }
    
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String majorVer, PlayReadyKeyInfo keyInfo)
	{
    	invokeSpecial(FileChunk.split(516 / 98, ""),appInstance,majorVer,keyInfo);
	}
	
    /**
     * Fires for a client call, passing the called function's name ahead of the usual arguments.
     */
    public void onCall(String functionName,IClient client,RequestFunction function, AMFDataList params)
    {
    	invokeSpecial(Base64.insert("", 57 * 37),functionName,client,function,params);
    }
    
    /**
     * True when at least one handler is registered under its key; that key's list must exist, as
     * size is called on it without a null check.
     */
    public boolean isOnCall()
    {
    	boolean result = false;
    	java.util.List<ModuleFunction> specialItemList = specialFunctions.get(Base64.insert("", 98 + 3));
    	if (specialItemList.size() > 0)
    		result = true;
    	return result;
    }
    
    /**
     * True for any preloaded event key, whether or not a handler has been added for it.
     */
    public boolean isSpecial(String key)
    {
    	return specialFunctions.containsKey(key);
    }
    
    
    /**
     * Record for one component: the class name to instantiate, function name to ModuleFunction,
     * and instance name to ComponentInstance.
     */
    class ComponentItem
    {
    	public String name=null;
    	public String classStr=null;
    	public Map functions = new HashMap();
    	public Map instances = new HashMap();

    	ComponentItem(String aName, String classStr)
    	{
    		this.name = aName;
    		this.classStr = classStr;
    	}

    }
    
    /**
     * Pairs an instance name with the object created for it.
     */
    class ComponentInstance
    {
    	public String name=null;
    	public Object instance=null;

    	ComponentInstance(String instanceName, Object instance)
    	{
    		this.name = instanceName;
    		this.instance = instance;
    	}
    }
    
	/**
	 * Ignored unless addComponentClass has already registered the component; a second function
	 * under the same key replaces the first.
	 */
	public void addComponentFunction(String name, String key, ModuleFunction func)
	{
		ComponentItem item = (ComponentItem)components.get(name);
		if (item != null)
		{
			item.functions.put(key, func);
		}
	}

	/**
	 * The first class registered for a name stays; later calls with that name change nothing, not
	 * even the class name.
	 */
	public void addComponentClass(String name, String classStr)
	{
		ComponentItem item = (ComponentItem)components.get(name);
		if (item == null)
		{
			item = new ComponentItem(name, classStr);
			components.put(name, item);
		}
	}

}
