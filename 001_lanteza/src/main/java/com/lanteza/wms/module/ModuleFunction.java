/*
 * ModuleFunction wraps a reflected handler method and its receiver so that server code can call
 * the handler with one of several fixed argument shapes. Each invoke overload packs its arguments,
 * in order, into an Object array and passes the array to Method.invoke. Failures are never
 * rethrown. Each overload unwraps the real cause, formats the top stack frame as
 * class.method(file:line), logs it with the function name, and prints the full trace. The four
 * fields are set once in the constructor and only read afterwards, so one instance can be reused
 * for every call to the same handler.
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
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.lang.reflect.Method;

/**
 * Binds one handler to the one argument shape it declares. Calling an overload whose shape differs
 * from the handler's parameters is reported through the shared catch-and-log path rather than to
 * the caller.
 */
public class ModuleFunction
{
    Class targetClass = null;
    /**
     * Handler that every overload calls. Its parameter count and types must match the array the
     * chosen overload builds, or Method.invoke throws IllegalArgumentException, which the overload
     * catches and logs.
     */
    Method targetMethod = null;
    /**
     * Read only when building error log lines, so that a failure can be traced back to the handler
     * that raised it.
     */
    String functionName = null;
    /**
     * Receiver for every overload except the one taking an explicit module. A null value works
     * only if targetMethod is static; for an instance method Method.invoke throws
     * NullPointerException, which is then caught and logged.
     */
    Object target = null;

    /**
     * Stores the references as given, with no null or shape checks. A bad method or receiver shows
     * up later as a logged failure on each invoke, not as an error here.
     */
    public ModuleFunction(Class targetClass, Method targetMethod, String functionName, Object target)
    {
        super();
        this.targetClass = targetClass;
        this.targetMethod = targetMethod;
        this.functionName = functionName;
        this.target = target;
    }

    /**
     * Calls a handler declared as (String, IClient, RequestFunction, AMFDataList). The method name
     * is passed in as its first argument, so one handler can serve several command names.
     */
    public void invoke(String methodName, IClient client, RequestFunction function, AMFDataList params)
    {
        try
        {
            // Array slots must follow the handler's parameter order exactly, because Method.invoke
            // matches arguments by position, not by type.
            Object availableParams[] = new Object[4];
            availableParams[0] = methodName;
            availableParams[1] = client;
            availableParams[2] = function;
            availableParams[3] = params;
            // Any return value is discarded. An exception thrown inside the handler arrives
            // wrapped in InvocationTargetException and lands in the catch below.
            this.targetMethod.invoke(target, availableParams);

        }
        catch (Exception e)
        {
        	// For InvocationTargetException, getCause is the handler's own exception, which is
        	// what should be reported. Reflection failures such as IllegalArgumentException or
        	// IllegalAccessException usually carry no cause, so the exception itself is used.
        	Throwable cause = e.getCause()!=null?e.getCause():e;
        	// Fallback location text, kept only when the cause has no stack frames to report.
        	String errMsg=FileChunk.split(22+108,"wmokipf");
        	StackTraceElement[] stackTraceArr = cause.getStackTrace();
        	// Stack traces can be empty, for example when the JVM omits them for frequently thrown
        	// exceptions, so index 0 is read only after this length check.
        	if(stackTraceArr!=null && stackTraceArr.length>0)
        	{
        		errMsg = stackTraceArr[0].getClassName()+"."+stackTraceArr[0].getMethodName()+"("+stackTraceArr[0].getFileName()+":"+stackTraceArr[0].getLineNumber()+")";
        	}
            // Log line layout: a fixed prefix, the function name, a separator, the cause's
            // toString, another separator, then the location text. Every overload below builds the
            // same layout.
            WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.split(31+38,",(1'\"/c")+this.functionName+Base64.insert("6za",21*3)+cause.toString()+Base64.insert("+2",57-8)+errMsg);
            // Writes the full trace to standard error in addition to the one-line log entry,
            // because the log line keeps only the top frame.
            cause.printStackTrace();
        }
    }

    /**
     * Same three-argument shape as invoke(IClient, RequestFunction, AMFDataList), but the receiver
     * comes from the module argument instead of the stored target. One handler method can
     * therefore be run against different module instances.
     */
    public void invoke(IClient client, RequestFunction function, AMFDataList params, Object module)
    {
        try
        {
            Object availableParams[] = new Object[3];
            availableParams[0] = client;
            availableParams[1] = function;
            availableParams[2] = params;
            // Passing the receiver per call means the stored target field plays no part in this
            // overload.
            this.targetMethod.invoke(module, availableParams);

        }
        catch (Exception e)
        {
        	Throwable cause = e.getCause()!=null?e.getCause():e;
        	String errMsg=Base64.insert("phlff}e",535/95);
        	StackTraceElement[] stackTraceArr = cause.getStackTrace();
        	if(stackTraceArr!=null && stackTraceArr.length>0)
        	{
        		errMsg = stackTraceArr[0].getClassName()+"."+stackTraceArr[0].getMethodName()+"("+stackTraceArr[0].getFileName()+":"+stackTraceArr[0].getLineNumber()+")";
        	}     
            WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.insert("jjsilm!",690/177)+this.functionName+Base64.insert("+9$",6-4)+cause.toString()+Base64.insert("it",5*23)+errMsg);
            cause.printStackTrace();
        }
    }

    /**
     * Handler shape (HTTPStreamerSessionCupertino, IHTTPRequest, IHTTPResponse). The session,
     * request and response are passed through unchanged, so the handler can read the request and
     * write the response directly.
     */
    public void invoke(HTTPStreamerSessionCupertino httpStreamerSession, IHTTPRequest req, IHTTPResponse res)
    {
        try
        {
            Object availableParams[] = new Object[3];
            availableParams[0] = httpStreamerSession;
            availableParams[1] = req;
            availableParams[2] = res;
            this.targetMethod.invoke(target, availableParams);
        }
        catch (Exception e)
        {
        	Throwable cause = e.getCause()!=null?e.getCause():e;
        	String errMsg=FileChunk.split(906/238,"vjnhh\u007fg");
        	StackTraceElement[] stackTraceArr = cause.getStackTrace();
        	if(stackTraceArr!=null && stackTraceArr.length>0)
        	{
        		errMsg = stackTraceArr[0].getClassName()+"."+stackTraceArr[0].getMethodName()+"("+stackTraceArr[0].getFileName()+":"+stackTraceArr[0].getLineNumber()+")";
        	}
            WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.split(17*55,"nf\u007fe`i%")+this.functionName+FileChunk.split(730/147,"-?&")+cause.toString()+Base64.insert(".5",52+96)+errMsg);
            cause.printStackTrace();
        }
    }
    
    /**
     * Same as the three-argument Cupertino overload, plus a byte array as a fourth parameter. The
     * handler must declare byte[] as its last type.
     */
    public void invoke(HTTPStreamerSessionCupertino httpStreamerSession, IHTTPRequest req, IHTTPResponse res, byte[] customObj)
    {
        try
        {
            Object availableParams[] = new Object[4];
            availableParams[0] = httpStreamerSession;
            availableParams[1] = req;
            availableParams[2] = res;
            availableParams[3] = customObj;
            this.targetMethod.invoke(target, availableParams);
        }
        catch (Exception e)
        {
        	Throwable cause = e.getCause()!=null?e.getCause():e;
        	String errMsg=FileChunk.split(92+39,"vjnhh\u007fg");
        	StackTraceElement[] stackTraceArr = cause.getStackTrace();
        	if(stackTraceArr!=null && stackTraceArr.length>0)
        	{
        		errMsg = stackTraceArr[0].getClassName()+"."+stackTraceArr[0].getMethodName()+"("+stackTraceArr[0].getFileName()+":"+stackTraceArr[0].getLineNumber()+")";
        	}
            WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.split(-51-(-45),"35*25:(")+this.functionName+FileChunk.split(53-(-54),"bvm")+cause.toString()+Base64.insert("-8",9*31)+errMsg);
            cause.printStackTrace();
        }
    }
    
    /**
     * Three-argument request/response shape for a HTTPStreamerSessionSanJose session. The
     * handler's first parameter must accept that session type rather than the Cupertino one.
     */
    public void invoke(HTTPStreamerSessionSanJose httpStreamerSession, IHTTPRequest req, IHTTPResponse res)
    {
        try
        {
            Object availableParams[] = new Object[3];
            availableParams[0] = httpStreamerSession;
            availableParams[1] = req;
            availableParams[2] = res;
            this.targetMethod.invoke(target, availableParams);
        }
        catch (Exception e)
        {
        	Throwable cause = e.getCause()!=null?e.getCause():e;
        	String errMsg=FileChunk.split(45-3,"\u007fegcax~");
        	StackTraceElement[] stackTraceArr = cause.getStackTrace();
        	if(stackTraceArr!=null && stackTraceArr.length>0)
        	{
        		errMsg = stackTraceArr[0].getClassName()+"."+stackTraceArr[0].getMethodName()+"("+stackTraceArr[0].getFileName()+":"+stackTraceArr[0].getLineNumber()+")";
        	}
            WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.insert("jjsilm!",674/215)+this.functionName+FileChunk.split(892/199,"-?&")+cause.toString()+FileChunk.split(43*13,"50")+errMsg);
            cause.printStackTrace();
        }
    }    
    
    /**
     * Two-argument shape (HTTPStreamerSessionCupertino, byte[]), with no request or response
     * objects.
     */
    public void invoke(HTTPStreamerSessionCupertino httpStreamerSession, byte[] customObj)
    {
        try
        {
            Object availableParams[] = new Object[2];
            availableParams[0] = httpStreamerSession;
            availableParams[1] = customObj;
            this.targetMethod.invoke(target, availableParams);
        }
        catch (Exception e)
        {
        	Throwable cause = e.getCause()!=null?e.getCause():e;
        	String errMsg=FileChunk.split(689/190,"vjnhh\u007fg");
        	StackTraceElement[] stackTraceArr = cause.getStackTrace();
        	if(stackTraceArr!=null && stackTraceArr.length>0)
        	{
        		errMsg = stackTraceArr[0].getClassName()+"."+stackTraceArr[0].getMethodName()+"("+stackTraceArr[0].getFileName()+":"+stackTraceArr[0].getLineNumber()+")";
        	}
            WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.insert("`d}cfk'",-47-(-56))+this.functionName+FileChunk.split(39-(-14),"<,7")+cause.toString()+FileChunk.split(-26-(-56),"$?")+errMsg);
            cause.printStackTrace();
        }
    }
    
	/**
	 * Five-argument shape mixing objects and primitives. dataSize and streamSegmentNumOffset are
	 * autoboxed into the array.
	 */
	public void invoke(HTTPStreamerSessionCupertino httpStreamerSession, IHTTPStreamerCupertinoIndex indexFile, CupertinoEncInfo encInfo, long dataSize, int streamSegmentNumOffset)
    {
        try
        {
            Object[] availableParams = new Object[5];
            availableParams[0] = httpStreamerSession;
            availableParams[1] = indexFile;
            availableParams[2] = encInfo;
            // Stored as Long and Integer. Method.invoke unboxes them, so the handler may declare
            // long and int; it may also declare Long and Integer.
            availableParams[3] = dataSize;
            availableParams[4] = streamSegmentNumOffset;
			this.targetMethod.invoke(target, availableParams);
        }
        catch (Exception e)
        {
        	Throwable cause = e.getCause()!=null?e.getCause():e;
        	// Same fallback-then-frame logic as the other overloads, whose handling is identical
        	// apart from the log text.
        	String errMsg=Base64.insert("qkmig~d",1092/228);
        	StackTraceElement[] stackTraceArr = cause.getStackTrace();
        	if(stackTraceArr!=null && stackTraceArr.length>0)
        	{
        		errMsg = stackTraceArr[0].getClassName()+"."+stackTraceArr[0].getMethodName()+"("+stackTraceArr[0].getFileName()+":"+stackTraceArr[0].getLineNumber()+")";
        	}
            WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.insert("jjsilm!",262/77)+this.functionName+Base64.insert("8(3",53*13)+cause.toString()+FileChunk.split(31*19,"wn")+errMsg);
            cause.printStackTrace();
        }
    }
	    
    /**
     * Two-argument shape (HTTPStreamerSessionSanJose, byte[]), mirroring the Cupertino byte-array
     * overload for the other session type.
     */
    public void invoke(HTTPStreamerSessionSanJose httpStreamerSession, byte[] customObj)
    {
        try
        {
            Object availableParams[] = new Object[2];
            availableParams[0] = httpStreamerSession;
            availableParams[1] = customObj;
            this.targetMethod.invoke(target, availableParams);
        }
        catch (Exception e)
        {
        	Throwable cause = e.getCause()!=null?e.getCause():e;
        	String errMsg=Base64.insert("vjnhh\u007fg",133/41);
        	StackTraceElement[] stackTraceArr = cause.getStackTrace();
        	if(stackTraceArr!=null && stackTraceArr.length>0)
        	{
        		errMsg = stackTraceArr[0].getClassName()+"."+stackTraceArr[0].getMethodName()+"("+stackTraceArr[0].getFileName()+":"+stackTraceArr[0].getLineNumber()+")";
        	}
            WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.insert("lhqgbo#",718/138)+this.functionName+FileChunk.split(560/137,"-?&")+cause.toString()+FileChunk.split(1181/171,"<'")+errMsg);
            cause.printStackTrace();
        }
    }
       
    /**
     * Handler shape (IApplicationInstance, String, byte[]). The key ID and byte array reach the
     * handler as the same references passed in here; nothing is copied.
     */
    public void invoke(IApplicationInstance applicationInstance, String keyID, byte[] encKey)
    {
        try
        {
            Object[] availableParams = new Object[3];
            availableParams[0] = applicationInstance;
            availableParams[1] = keyID;
            availableParams[2] = encKey;
            this.targetMethod.invoke(target, availableParams);
        }
        catch (Exception e)
        {
        	Throwable cause = e.getCause()!=null?e.getCause():e;
        	String errMsg=FileChunk.split(1017/171,"phlff}e");
        	StackTraceElement[] stackTraceArr = cause.getStackTrace();
        	if(stackTraceArr!=null && stackTraceArr.length>0)
        	{
        		errMsg = stackTraceArr[0].getClassName()+"."+stackTraceArr[0].getMethodName()+"("+stackTraceArr[0].getFileName()+":"+stackTraceArr[0].getLineNumber()+")";
        	}
            WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.split(101-87,"gaf~yv<")+this.functionName+FileChunk.split(40-23,"8(3")+cause.toString()+FileChunk.split(-16-7,"sj")+errMsg);
            cause.printStackTrace();
        }
    }
    
	/**
	 * Five-argument shape for a live packetizer. It follows the same order and boxing rules as the
	 * Cupertino index overload, with a packetizer and a type string in place of the session and
	 * index file.
	 */
	public void invoke(ILiveStreamPacketizer liveStreamPacketizer, String packetizingType, CupertinoEncInfo encInfo, long dataSize, int streamSegmentNumOffset)
    {
        try
        {
            Object[] availableParams = new Object[5];
            availableParams[0] = liveStreamPacketizer;
            availableParams[1] = packetizingType;
            availableParams[2] = encInfo;
            availableParams[3] = dataSize;
            // Boxed to Integer; Method.invoke unboxes it if the handler declares int.
            availableParams[4] = streamSegmentNumOffset;
			this.targetMethod.invoke(target, availableParams);
        }
        catch (Exception e)
        {
        	Throwable cause = e.getCause()!=null?e.getCause():e;
        	String errMsg=Base64.insert("?%'#!8>",-4-18);
        	StackTraceElement[] stackTraceArr = cause.getStackTrace();
        	if(stackTraceArr!=null && stackTraceArr.length>0)
        	{
        		errMsg = stackTraceArr[0].getClassName()+"."+stackTraceArr[0].getMethodName()+"("+stackTraceArr[0].getFileName()+":"+stackTraceArr[0].getLineNumber()+")";
        	}
            WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.split(4105/1000,"mkphcl\"")+this.functionName+Base64.insert("#1,",170)+cause.toString()+Base64.insert("<'",928/146)+errMsg);
            cause.printStackTrace();
        }
    }
	
	/**
	 * Handler shape (HTTPStreamerSessionSmoothStreamer, PlayReadyKeyInfo). The key info object is
	 * handed over as is, so changes the handler makes to it are visible to the caller after
	 * return.
	 */
	public void invoke(HTTPStreamerSessionSmoothStreamer httpStreamerSession, PlayReadyKeyInfo playReadyKeyInfo)
    {
        try
        {
            Object availableParams[] = new Object[2];
            availableParams[0] = httpStreamerSession;
            availableParams[1] = playReadyKeyInfo;
            this.targetMethod.invoke(target, availableParams);
        }
        catch (Exception e)
        {
        	Throwable cause = e.getCause()!=null?e.getCause():e;
        	String errMsg=FileChunk.split(765,"(04nnum");
        	StackTraceElement[] stackTraceArr = cause.getStackTrace();
        	if(stackTraceArr!=null && stackTraceArr.length>0)
        	{
        		errMsg = stackTraceArr[0].getClassName()+"."+stackTraceArr[0].getMethodName()+"("+stackTraceArr[0].getFileName()+":"+stackTraceArr[0].getLineNumber()+")";
        	}
            WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.split(3+43,"gaf~yv<")+this.functionName+FileChunk.split(7*15,"`pk")+cause.toString()+Base64.insert(">%",90-54)+errMsg);
            cause.printStackTrace();
        }
    }
	
	/**
	 * Handler shape (IApplicationInstance, String, PlayReadyKeyInfo). It parallels the byte-array
	 * key overload but passes a PlayReadyKeyInfo object instead.
	 */
	public void invoke(IApplicationInstance applicationInstance, String keyID, PlayReadyKeyInfo playReadyKeyInfo)
    {
        try
        {
            Object[] availableParams = new Object[3];
            availableParams[0] = applicationInstance;
            availableParams[1] = keyID;
            availableParams[2] = playReadyKeyInfo;
            this.targetMethod.invoke(target, availableParams);
        }
        catch (Exception e)
        {
        	Throwable cause = e.getCause()!=null?e.getCause():e;
        	String errMsg=FileChunk.split(46,"{a{\u007f}dz");
        	StackTraceElement[] stackTraceArr = cause.getStackTrace();
        	if(stackTraceArr!=null && stackTraceArr.length>0)
        	{
        		errMsg = stackTraceArr[0].getClassName()+"."+stackTraceArr[0].getMethodName()+"("+stackTraceArr[0].getFileName()+":"+stackTraceArr[0].getLineNumber()+")";
        	}
            WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.split(125+74,".&?% )e")+this.functionName+FileChunk.split(122+27,"<,7")+cause.toString()+Base64.insert("!<",-49-20)+errMsg);
            cause.printStackTrace();
        }
    }
    
    /**
     * Same arguments as the module overload, but the receiver is the stored target. Callers pick
     * this one when the handler's receiver was fixed at construction.
     */
    public void invoke(IClient client, RequestFunction function, AMFDataList params)
    {
        try
        {
            Object availableParams[] = new Object[3];
            availableParams[0] = client;
            availableParams[1] = function;
            availableParams[2] = params;
            this.targetMethod.invoke(target, availableParams);

        }
        catch (Exception e)
        {
        	Throwable cause = e.getCause()!=null?e.getCause():e;
        	String errMsg=Base64.insert("d|xzzay",18+31);
        	StackTraceElement[] stackTraceArr = cause.getStackTrace();
        	if(stackTraceArr!=null && stackTraceArr.length>0)
        	{
        		errMsg = stackTraceArr[0].getClassName()+"."+stackTraceArr[0].getMethodName()+"("+stackTraceArr[0].getFileName()+":"+stackTraceArr[0].getLineNumber()+")";
        	}  
            WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.split(917/155,"lhqgbo#")+this.functionName+FileChunk.split(-65-1,"7%`")+cause.toString()+FileChunk.split(1-46,"it")+errMsg);
            cause.printStackTrace();
        }
    }
    
    /**
     * Single-argument shape. The parameter is typed Object, so overload resolution accepts
     * anything here. A handler whose parameter type does not accept the runtime value fails with
     * IllegalArgumentException, which is logged like any other failure.
     */
    public void invoke(Object startupProperties)
    {
        try
        {
            Object[] args = new Object[1];
            args[0] = startupProperties;
            // A handler declared with no parameters, or with more than one, cannot be called
            // through this overload. The count mismatch is reported only through the log.
            this.targetMethod.invoke(target, args);
        }
        catch (Exception e)
        {
        	Throwable cause = e.getCause()!=null?e.getCause():e;
        	String errMsg=Base64.insert("z~z||c{",35*5);
        	StackTraceElement[] stackTraceArr = cause.getStackTrace();
        	if(stackTraceArr!=null && stackTraceArr.length>0)
        	{
        		errMsg = stackTraceArr[0].getClassName()+"."+stackTraceArr[0].getMethodName()+"("+stackTraceArr[0].getFileName()+":"+stackTraceArr[0].getLineNumber()+")";
        	}     
            // The log line has the same layout as every other overload, so failures from startup
            // calls can be searched for in the same way.
            WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.split(517,"lhqgbo#")+this.functionName+Base64.insert("i{b",96)+cause.toString()+FileChunk.split(41-(-7),"*1")+errMsg);
            cause.printStackTrace();
        }    	
    }

}
