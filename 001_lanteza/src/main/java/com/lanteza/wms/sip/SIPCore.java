/*
 * Answers every SIP request method with the same refusal. Each public handler checks the enabled
 * flag, which is the constant true, and then calls respondForbidden. That helper builds one
 * SIPResponseMessage with code 403. It echoes the request's sequence number and method through
 * setCSeq, copies four request headers when they are present, sets a fixed list of method names,
 * and appends the result to the caller's SIPResponseMessages. Nothing is returned; the caller
 * reads the added response from the collection.
 */
package com.lanteza.wms.sip;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.rtp.model.RTPSession;

public class SIPCore
{
	
	
	/**
	 * Constant true, so every handler below always builds the refusal; with false, each handler
	 * would add no response at all.
	 */
	private static final Boolean enabled = true;
	
	
	/**
	 * Header names for use by other code; respondForbidden builds its own header names inline and
	 * does not refer to these constants.
	 */
	public static final String HEADER_SESSION = "session";
	public static final String HEADER_CONTEXT = "context";
	public static final String HEADER_PUBLIC = "public";
	public static final String HEADER_USERAGENT = "user-agent";
	public static final String HEADER_TRANSPORT = "transport";
	

	/**
	 * The only path in this class that produces output. The request and the response collection
	 * are used without null checks, so both must be non-null.
	 */
	private static void respondForbidden(RTPSession session, SIPRequestMessage sipRequest,SIPResponseMessages sipResponses)
	{		 
		       
        SIPResponseMessage sipResponse = new SIPResponseMessage();
        sipResponse.setResponseCode(403);
        sipResponse.setResponseMessage(FileChunk.split(123+24,""));
        // Echoes the request's numeric sequence and method string. A request with no parsable
        // sequence gives 0 here (see getCSeq), and a missing method entry falls back to
        // getMethodString's default.
        sipResponse.setCSeq(sipRequest.getCSeq(), sipRequest.getMethodString());        
        // Each of the four lookups copies one request header into the response only when the
        // request carried it, so absent headers are left out rather than sent empty. The name
        // written to the response can differ from the name read from the request.
        String value = sipRequest.getHeader(FileChunk.split(45*51,"!18"));
        if (value != null)
        sipResponse.setHeader(Base64.insert("",503/130), value);
        value = sipRequest.getHeader(Base64.insert("cthe",937/176));
        if (value != null)
        sipResponse.setHeader(Base64.insert("",84+110), value);
        value = sipRequest.getHeader(Base64.insert("5-",29*21));
        if (value != null)
        sipResponse.setHeader(Base64.insert("",13*9), value);
        value = sipRequest.getHeader(Base64.insert("",118+81));
        if (value != null)
            sipResponse.setHeader(Base64.insert("",45- -29), value);        
        // Set unconditionally, so every refusal lists the same eight method names, whatever the
        // request asked.
        sipResponse.setHeader(Base64.insert("",1216/220), "INVITE, ACK, CANCEL, OPTIONS, BYE, REFER, SUBSCRIBE, NOTIFY");
        // Appended, not replaced: calling several handlers for one request adds one 403 response
        // per call.
        sipResponses.addMessage(sipResponse);
	}	
	

	/**
	 * 
	 * <P>INVITE</P>
	 * @param session
	 * @param sipRequest
	 * @param sipResponses
	 */
	public static void invite(RTPSession session, SIPRequestMessage sipRequest,SIPResponseMessages sipResponses)
	{
		// The same gate and delegation recur in all eleven handlers, so they all behave
		// identically.
		if(enabled){
			respondForbidden(session, sipRequest, sipResponses);
		}
	}
	
	/**
	 * 
	 * <P>ACK</P>
	 * @param session
	 * @param sipRequest
	 * @param sipResponses
	 */
	public static void ack(RTPSession session, SIPRequestMessage sipRequest,SIPResponseMessages sipResponses)
	{
		if(enabled){			
			respondForbidden(session, sipRequest, sipResponses);
		}
	}
	
	/**
	 * 
	 * <P>CANCEL</P>
	 * @param session
	 * @param sipRequest
	 * @param sipResponses
	 */
	public static void cancel(RTPSession session, SIPRequestMessage sipRequest,SIPResponseMessages sipResponses)
	{
		if(enabled){			
			respondForbidden(session, sipRequest, sipResponses);
		}
	}
	
	/**
	 * 
	 * <P>OPTIONS</P>
	 * @param session
	 * @param sipRequest
	 * @param sipResponses
	 */
	public static void options(RTPSession session, SIPRequestMessage sipRequest,SIPResponseMessages sipResponses)
	{
		if(enabled){			
			respondForbidden(session, sipRequest, sipResponses);
		}
	}
	
	/**
	 * 
	 * <P>REFER</P>
	 * @param session
	 * @param sipRequest
	 * @param sipResponses
	 */
	public static void refer(RTPSession session, SIPRequestMessage sipRequest,SIPResponseMessages sipResponses)
	{
		if(enabled){			
			respondForbidden(session, sipRequest, sipResponses);
		}
		
	}
	
	/**
	 * 
	 * <P>NOTIFY</P>
	 * @param session
	 * @param sipRequest
	 * @param sipResponses
	 */
	public static void notify(RTPSession session, SIPRequestMessage sipRequest,SIPResponseMessages sipResponses)
	{
		if(enabled){			
			respondForbidden(session, sipRequest, sipResponses);
		}
		
	}
	
	/**
	 *
	 * <P>MESSAGE</P>
	 * @param session
	 * @param sipRequest
	 * @param sipResponses
	 */
	public static void message(RTPSession session, SIPRequestMessage sipRequest,SIPResponseMessages sipResponses)
	{
		if(enabled){
			respondForbidden(session, sipRequest, sipResponses);
		}
	}
	
	/**
	 *
	 * <P>SUBSCRIBE</P>
	 * @param session
	 * @param sipRequest
	 * @param sipResponses
	 */
	public static void subscribe(RTPSession session, SIPRequestMessage sipRequest,SIPResponseMessages sipResponses)
	{
		if(enabled){
			respondForbidden(session, sipRequest, sipResponses);
		}
	}
	
	/**
	 * 
	 * <P>INFO</P>
	 * @param session
	 * @param sipRequest
	 * @param sipResponses
	 */
	public static void info(RTPSession session, SIPRequestMessage sipRequest,SIPResponseMessages sipResponses)
	{
				
		if(enabled){			
			respondForbidden(session, sipRequest, sipResponses);
		}		
	}

	/**
	 * 
	 * <P>REGISTER</P>
	 * @param session
	 * @param sipRequest
	 * @param sipResponses
	 */
	public static void register(RTPSession session, SIPRequestMessage sipRequest,SIPResponseMessages sipResponses) 
	{
		if(enabled){			
			respondForbidden(session, sipRequest, sipResponses);
		}
	}

	/**
	 * 
	 * <P>BYE</P>
	 * @param session
	 * @param sipRequest
	 * @param sipResponses
	 */
	public static void bye(RTPSession session, SIPRequestMessage sipRequest,SIPResponseMessages sipResponses) {
		
		if(enabled){			
			respondForbidden(session, sipRequest, sipResponses);
		}
	}

	
}
