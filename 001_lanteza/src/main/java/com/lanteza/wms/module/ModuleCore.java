/*
 * Handles the stream commands a connected client sends. Each public static handler takes the
 * client, the request and its AMF argument list, reads its arguments from the fourth list entry
 * onward, and works on the stream map of the client's application instance. Stream slots are
 * created, rebuilt and deleted by numeric id. publish, play, play2, seek, pause and the FC
 * handlers find their stream by the request's source id or by name, check access, and add AMF
 * status responses to the client's response queue. play and play2 parse their input into the same
 * values and pass them to one of three private helpers, chosen by the play mode. getStreamLength
 * and getStreamBitrate open a media reader on a detached stream to measure stored files, and the
 * simple getters answer through sendResult.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.StreamItem;

/**
 * The class holds no fields, so every handler works only on state it reaches through the client,
 * the stream map and the application instance. A handler answers in one of two ways: sendResult
 * answers the request itself, while ResponseFunction objects are added to the client's
 * ResponseFunctions queue.
 */
public class ModuleCore extends ModuleBase
{

    /*
     * createStream
     */
    public static void createStream(IClient client, RequestFunction function, AMFDataList params)
    {
        // The stream map of the client's application instance is the registry that every id lookup
        // in this class goes through.
        MediaStreamMap streams = getAppInstance(client).getStreams();

        // The map hands out the next id for this client. That id is both the key of the new stream
        // and the value returned to the caller.
        int streamId = streams.getNextStreamIndex(client);
        // Passing true makes the lookup create the stream when it is absent. A null result only
        // skips the log line below; the id is still stored on the client and still returned.
        IMediaStream stream = streams.getStream(client, streamId, true);
        // A log line is written only while the client is connected. It joins fixed text, the
        // client's stream type and the new id.
        if (stream != null && client.isConnected())
        	WMSLoggerFactory.getLogger(ModuleCore.class).info(null,
				stream,
				FileChunk.split(178 / 44, ""), "",
				200, FileChunk.split(110 - 6, "") + client.getStreamType() + FileChunk.split(51 * 49, "") + streamId);
        ((Client) client).setLastStreamId(streamId);

        // The caller gets the numeric id as the result of its request, so it can address this
        // stream in later requests.
        sendResult(client, params, streamId);
    }

    /*
     * initStream
     * create or init stream if exist
     */
    public static void initStream(IClient client, RequestFunction function, AMFDataList params)
    {
        MediaStreamMap streams = getAppInstance(client).getStreams();

        // streamId stays 0 unless the fourth entry is a number, and a value of 0 makes the whole
        // method do nothing.
        int streamId = 0;
        if (params.size() >= 4)
        {
            AMFData param1 = params.get(3);

            // An AMF type 0 value is read as a Double and truncated, so 3.9 becomes stream id 3.
            if (param1.getType() == 0)
                streamId = ((Double) param1.getValue()).intValue();
        }

        if (streamId > 0)
        {
            IMediaStream oldStream;
            // If a stream already exists at this id, it is closed on the client and removed from
            // the map first. Without this step, the create-on-lookup below would hand back the old
            // stream instead of a fresh one.
            oldStream = streams.getStream(client, streamId);
            if (oldStream != null)
            {
                ((Client) client).closeOpenStream(oldStream);
                streams.removeStream(client, streamId);
            }

            // The slot is recreated under the same id. Unlike createStream, this method sends no
            // result back to the caller.
            IMediaStream stream = streams.getStream(client, streamId, true);
            if (stream != null)
            {
                // As in createStream, the log line is written only while the client is connected,
                // and the id is stored on the client only when a stream came back.
                if (client.isConnected())
                	WMSLoggerFactory.getLogger(ModuleCore.class).info(null, 
    					stream,
    						FileChunk.split(250 / 63, ""), "",
    						200, Base64.insert("", 49 * 43) + client.getStreamType() + Base64.insert("", 36 - -15) + streamId);
                ((Client) client).setLastStreamId(streamId);
            }

        }
    }

    /*
     * releaseStream
     */
    public static void releaseStream(IClient client, RequestFunction function, AMFDataList params)
    {
        FileChunk.split(5 + 119, "");
        // With no fourth entry there is no name, and the method returns without touching any
        // stream.
        if (params.size() >= 4)
        {
            String streamName = getParamString(params, 3);
            MediaStreamMap streams = getAppInstance(client).getStreams();

            String queryStr = "";
            // This is the default extension passed to decodeStreamExtension. Element [0] of its
            // result is used as the name and element [1] as the extension.
            String streamExt = FileChunk.split(626 / 155, "");
            if (streamName != null)
            {
                String[] parts = ModuleUtils.decodeStreamExtension(streamName, streamExt);
                streamName = parts[0];
                streamExt = parts[1];

                // extPos and queryPos drive the split below. When extPos is negative and queryPos
                // is not, the text after queryPos becomes the query string and the name is cut
                // just before that position. The same pattern appears in every handler that parses
                // a stream name.
                int extPos = streamName.indexOf(Base64.insert("", 57 + 43));
                int queryPos = streamName.indexOf("");
                if (extPos < 0 && queryPos >= 0)
                {
                    queryStr = streamName.substring(queryPos + 1);
                    streamName = streamName.substring(0, queryPos);
                }
            }

            // This stays true unless a stream with this name has an owning client. Only in that
            // case is the stream closed instead of its name being cleared.
            boolean bClearName = true;
            
            // The lookup is by name and takes no client, so the stream found may be owned by a
            // client other than the caller.
            IMediaStream stream = streams.getStream(streamName);
            if(stream != null) {
            	IClient streamClient = stream.getClient();
            	if(streamClient != null) {
            		// A failure while closing is only logged, with the name and the exception
            		// text. bClearName is still set to false afterwards.
            		try {
                    	((Client)streamClient).closeOpenStream(stream);
                    }
                    catch (Exception e)
                    {
        				getLogger().error(FileChunk.split(476 / 157, "") + streamName + Base64.insert("", 81 + 74) + e.toString());
        			}            		
                	bClearName = false;
            	}
            }

            // The name is cleared when no stream with it exists, or when the stream has no client.
            if (bClearName)
            	streams.clearStreamName(streamName);
        }

        return;
    }

    /*
     * getLastStreamId
     */
    public static void getLastStreamId(IClient client, RequestFunction function, AMFDataList params)
    {
        // Returns the id stored through setLastStreamId; in this class only createStream and
        // initStream store it.
        sendResult(client, params, ((Client) client).getLastStreamId());
    }

    /*
     * deleteStream
     */
    public static void deleteStream(IClient client, RequestFunction function, AMFDataList params)
    {
        MediaStreamMap streams = getAppInstance(client).getStreams();

        // The id is parsed the same way as in initStream. A missing or non-number fourth entry
        // leaves 0, and then nothing is deleted.
        int streamId = 0;
        if (params.size() >= 4)
        {
            AMFData param1 = params.get(3);
            if (param1.getType() == 0)
                streamId = ((Double) param1.getValue()).intValue();
        }

        if (streamId > 0)
        {
            // The stream is closed on the client before its id is removed from the map.
            IMediaStream stream = streams.getStream(client, streamId);
            ((Client) client).closeOpenStream(stream);
            streams.removeStream(client, streamId);
        }
    }

    /**
     * Handles publish on the stream whose id is the request's source id. A usable name starts
     * publishing when the stream grants access. A missing or rejected name instead closes that
     * stream in the final else branch.
     */
    public static void publish(IClient client, RequestFunction function, AMFDataList params)
    {
        ResponseFunctions respFuncs = client.getRespFunctions();
        MediaStreamMap streams = getAppInstance(client).getStreams();
        double clientId = client.getClientId();
        String name = null;
        String queryStr = "";
        // Default extension for decodeStreamExtension; the decoded extension replaces it.
        String streamExt = Base64.insert("", 1596 / 234);
        // Publishing always targets the stream addressed by the request's source id, never an id
        // taken from the arguments.
        int streamId = function.getSrc();

        if (params.size() >= 4)
        {
            AMFData param1 = params.get(3);
            // Only a string fourth entry (AMF type 2) gives a name. It is trimmed, then set back
            // to null if it equals either of two fixed strings ignoring case. A null name sends
            // the call down the closing branch.
            if (param1.getType() == 2)
            {
                name = (String) param1.getValue();
                if (name != null)
                {
                    name = name.trim();
                    if (name.equalsIgnoreCase(Base64.insert("", 29 * 41)) || name.equalsIgnoreCase(Base64.insert("", 479 / 148)))
                        name = null;
                }
            }
        }

        if (name != null)
        {
            String[] parts = ModuleUtils.decodeStreamExtension(name, streamExt);
            name = parts[0];
            streamExt = parts[1];

            // The name is split into name and query string by the same position rule as in
            // releaseStream.
            int extPos = name.indexOf(FileChunk.split(945 / 229, ""));
            int queryPos = name.indexOf("");
            if (extPos < 0 && queryPos >= 0)
            {
                queryStr = name.substring(queryPos + 1);
                name = name.substring(0, queryPos);
            }

            boolean bRecord, bAppend;
            bRecord = bAppend = false;

            IMediaStream stream = null;
            stream = streams.getStream(client, streamId);
            // Append starts from the stream's current setting. The type argument below can switch
            // it on but never off.
            bAppend = (stream == null ? false : stream.isAppend());

            // The optional fifth string is split on a fixed separator, and only its first token is
            // used. Matching either of two words (case ignored) turns on recording; matching a
            // third word turns on append. A token that matches none of them leaves both flags as
            // they were.
            if (params.size() >= 5)
            {
                AMFData param2 = params.get(4);
                if (param2.getType() == 2)
                {
                    String typeName = (String) param2.getValue();
                    String[] typeArr = typeName.split(FileChunk.split(62 + 126, ""));
                    if (typeArr.length > 0)
                    {
                        if (typeArr[0].compareToIgnoreCase(Base64.insert("", 9 * 53)) == 0 || typeArr[0].compareToIgnoreCase(FileChunk.split(699 / 168, "")) == 0)
                            bRecord = true;
                        if (typeArr[0].compareToIgnoreCase(FileChunk.split(5 + 30, "")) == 0)
                            bAppend = true;
                    }
                }
            }

            ResponseFunction resp = null;
            // If no stream exists at this id, nothing is sent and nothing is logged.
            if (stream != null)
            {
                // The access check, response building and state changes all run under the stream's
                // lock, so other handlers that lock the same stream never see it half-configured.
                synchronized (stream)
                {
                    // getAccess returns an array of flags. Publish decides only on the second
                    // element, while the play helpers decide on the first.
                    boolean a[] = stream.getAccess(client, name);

                    resp = null;
                    // The status is addressed to the stream's owning client, built on the stream's
                    // response object, and tagged with this stream id.
                    resp = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
                    resp.createDefaultMessage(FileChunk.split(535 / 153, ""), 0.0);
                    resp.setSrc(streamId);

                    // Denied: the body holds two fixed strings, a fixed prefix joined with the
                    // name, and the caller's client id. No stream state changes.
                    if (!a[1]) {
	                    AMFDataObj respObj = new AMFDataObj();
	                    respObj.put(FileChunk.split(63 - -52, ""), new AMFDataItem(Base64.insert("", 353 / 73)));
	                    respObj.put(FileChunk.split(97 - 47, ""), new AMFDataItem(Base64.insert("", 101 + 113)));
	                    respObj.put(Base64.insert("", 48 - 31), new AMFDataItem(Base64.insert("", 49 - 20) + name + ""));
	                    respObj.put(Base64.insert("", 55 * 29), new AMFDataItem(clientId));
	
	                    resp.addBody(respObj);
	                    
                    } else {
                    	// Granted: the body has the same four-entry layout, with different fixed
                    	// strings.
                    	AMFDataObj respObj = new AMFDataObj();
                    	respObj.put(Base64.insert("", 17 - -28), new AMFDataItem(FileChunk.split(63 - -14, "")));
                    	respObj.put(Base64.insert("", 1262 / 196), new AMFDataItem(FileChunk.split(31 * 55, "")));
                    	respObj.put(Base64.insert("", 29 * 51), new AMFDataItem(Base64.insert("", 94 + 107) + name + ""));
                    	respObj.put(FileChunk.split(17 * 25, ""), new AMFDataItem(clientId));
                    	resp.addBody(respObj);

                    	// A response with an empty payload and doBreak set is queued before the
                    	// status, so it sits ahead of the status in the client's queue.
                    	byte[] bytes = {};
                    	ResponseFunction breakResp = new ResponseFunction(client);
                    	breakResp.addBytes(bytes);
                    	breakResp.doBreak = true;
                    	respFuncs.add(breakResp);
                    	// Sets the flag that asks for a publish-stop log event later on.
                    	stream.setSendPublishStopLogEvent(true);
                	}

                    // The status is queued in both branches; when access is granted it comes after
                    // the break response.
                    respFuncs.add(resp);


                    // The values parsed from the request are copied to the stream only after
                    // access is granted: open, record, append, name, extension and query string.
                    // After that the stream joins the client's publish list.
                    if (a[1])
                    {
                        stream.setOpen(true);
                        stream.setRecord(bRecord);
                        stream.setAppend(bAppend);
                        stream.setName(name);
                        stream.setExt(streamExt);
                        stream.setQueryStr(queryStr);

                        ((Client) client).addPublishStreams(stream);


                        if (a[1])
                        {
                            // When recording, a second status goes to the same owner and the
                            // record-stop log flag is set. Otherwise the stream map is told
                            // through notifyPlayPublish.
                            if (bRecord)
                            {
                                resp = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
                                resp.createDefaultMessage(FileChunk.split(44 - 23, ""), 0.0);
                                resp.setSrc(streamId);

                                AMFDataObj resobj = new AMFDataObj();
                                resobj.put(Base64.insert("", 41 * 63), new AMFDataItem(FileChunk.split(272 / 56, "")));
                                resobj.put(Base64.insert("", 697 / 175), new AMFDataItem(Base64.insert("", -54 - 9)));
                                resobj.put(Base64.insert("", 25 * 23), new AMFDataItem(Base64.insert("", -37 - -50) + name + ""));
                                resobj.put(Base64.insert("", 23 * 21), new AMFDataItem(clientId));
                                resp.addBody(resobj);
                                respFuncs.add(resp);
                                stream.setSendRecordStopLogEvent(true);
                            }
                            else
                                streams.notifyPlayPublish(stream);
                        }

                        // Publishing starts only after the name, flags and notifications are in
                        // place. A publish log line follows, and a second log line when recording.
                        stream.startPublishing();

                        WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream,
                                FileChunk.split(61 * 59, ""), "", 200, name);

                        if (bRecord)
                            WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream,
                                    Base64.insert("", 942 / 205), "", 200, name);
                        // Listeners receive the final name together with both the record and
                        // append flags.
                        stream.notifyActionPublish(name, bRecord, bAppend);
                    }
                    else
                    {
                        // A denied publish is logged with 401 where a granted one uses 200.
                        WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream,
                                FileChunk.split(47 * 45, ""), "", 401,
                                name);
                    }
                }

            }

        }
        else
        {
            // With no usable name, the stream at the source id is closed if it exists. This is how
            // an empty or rejected name ends a current publish.
            IMediaStream stream = streams.getStream(client, streamId);
            if (stream != null)
            {
                ((Client) client).closeOpenStream(stream);
            }

        }

        return;
    }

    /*
     * setBandwidthLimit
     */
    public static void setBandwidthLimit(IClient client, RequestFunction function, AMFDataList params)
    {
    	// The request is accepted and ignored; no result is sent back.
    	return;
    }

    /*
     * Switches the stream to the new name when access is granted, else sends an error status
     */
    private static void switchStreamName(IClient client, IMediaStream stream, String name, String subscribe, String streamExt, String queryStr, double start,
            double len, int playMode)
    {
        // The response queue and client id are used only to report a denial.
        ResponseFunctions respFuncs = client.getRespFunctions();
        double clientId = client.getClientId();
        IApplicationInstance appInstance = getAppInstance(client);

        ResponseFunction resp = null;
        if (stream != null)
        {
            synchronized (stream)
            {
                // The first access flag decides. If granted, every parsed value is passed to
                // switchName. If denied, an error status goes to the stream's owner, tagged with
                // the stream's own source id, and the denial is logged with 401.
                boolean a[] = stream.getAccess(client, name);
                if (a[0])
                {
                	stream.switchName(name, subscribe, streamExt, queryStr, start, len, playMode);
                }
                else
                {
                    resp = null;
                    resp = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
                    // The denial body has the same four-entry layout as in publish, naming the
                    // requested stream.
                    resp.createDefaultMessage(Base64.insert("", 393 / 90), 0.0);
                    resp.setSrc(stream.getSrc());

                    AMFDataObj resobj = new AMFDataObj();
                    resobj.put(FileChunk.split(27 + 83, ""), new AMFDataItem(Base64.insert("", 61 * 45)));
                    resobj.put(Base64.insert("", 15 * 3), new AMFDataItem(Base64.insert("", 259 / 47)));
                    resobj.put(FileChunk.split(572 / 106, ""), new AMFDataItem(Base64.insert("", 13 * 29) + name + ""));
                    resobj.put(Base64.insert("", -61 - -10), new AMFDataItem(clientId));
                    resp.addBody(resobj);
                    respFuncs.add(resp);

                    WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream,
                            Base64.insert("", -60 - 62), "", 401, name);
                }
            }
        }
        return;
    }

    /*
     * Stops the named stream when access is granted, else sends an error status
     */
    private static void stopStreamName(IClient client, IMediaStream stream, String name, String subscribe, String streamExt, String queryStr, double start,
            double len, int playMode)
    {
        ResponseFunctions respFuncs = client.getRespFunctions();
        double clientId = client.getClientId();
        IApplicationInstance appInstance = getAppInstance(client);

        ResponseFunction resp = null;
        if (stream != null)
        {
            synchronized (stream)
            {
                boolean a[] = stream.getAccess(client, name);
                // Uses the same access gate as switchStreamName, but a granted request goes to
                // stopName with the same arguments.
                if (a[0])
                {
                	stream.stopName(name, subscribe, streamExt, queryStr, start, len, playMode);
                }
                else
                {
                    resp = null;
                    resp = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
                    // The denial path is the same as in switchStreamName except for its fixed
                    // strings.
                    resp.createDefaultMessage(FileChunk.split(987 / 156, ""), 0.0);
                    resp.setSrc(stream.getSrc());

                    AMFDataObj resobj = new AMFDataObj();
                    resobj.put(Base64.insert("", 58 + 86), new AMFDataItem(FileChunk.split(324 / 57, "")));
                    resobj.put(FileChunk.split(26 - -17, ""), new AMFDataItem(Base64.insert("", -10 - 2)));
                    resobj.put(Base64.insert("", 13 * 31), new AMFDataItem(FileChunk.split(-40 - 35, "") + name + ""));
                    resobj.put(FileChunk.split(30 - 58, ""), new AMFDataItem(clientId));
                    resp.addBody(resobj);
                    respFuncs.add(resp);

                    WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream,
                            FileChunk.split(906 / 136, ""), "", 401, name);
                }
            }
        }
        return;
    }

    /*
     * Sets the name on the stream and starts playback when access is granted, else sends an error status
     */
    private static void playStreamByName(IClient client, IMediaStream stream, String name, String subscribe, String streamExt, String queryStr, double start,
            double len, int playMode)
    {
        ResponseFunctions respFuncs = client.getRespFunctions();
        double clientId = client.getClientId();
        IApplicationInstance appInstance = getAppInstance(client);

        ResponseFunction resp = null;
        if (stream != null)
        {
            synchronized (stream)
            {
                // The first access flag gates playback, and the denied path matches the other two
                // helpers.
                boolean a[] = stream.getAccess(client, name);
                if (a[0])
                {
                    // The stream is marked open and playing before the name is set. The name is
                    // then read back, so the later registration uses the stream's own value rather
                    // than the argument.
                    stream.setOpen(true);
                    stream.setPlay(true);
                    stream.setName(name, subscribe, streamExt, queryStr, start, len, playMode);

                    name = stream.getName();
                    IMediaStreamPlay streamPlay = stream.getPlayer();

                    // Modes 1 and 3 restart playback. The client's pending fast-play settings move
                    // to the stream and are cleared on the client, so they apply only once. The
                    // stream then joins the client's play list, and the app instance records it
                    // under its name.
                    if (playMode == 1 || playMode == 3)
                    {
                        stream.setFastPlaySettings(client.getFastPlaySettings());
                        client.clearFastPlaySettings();

                        ((Client) client).addPlayStreams(stream);

                        // The player is reset with true, then interrupted, then started. A null
                        // player skips all three steps, but the stream is still registered by
                        // name.
                        if (streamPlay != null)
                        {
                            streamPlay.reset(true);
                            streamPlay.interruptPlay();
                            streamPlay.startPlay();
                        }
                        appInstance.addPlayStreamByName(stream, name);

                    }
                    else
                    {
                        // Modes 0 and 2 only reset the player with false and do not register the
                        // stream. Any other mode, such as a number sent to play that is not
                        // listed, does nothing more here.
                        if ((playMode == 2 || playMode == 0) && streamPlay != null)
                            streamPlay.reset(false);
                    }


                }
                else
                {
                    resp = null;
                    resp = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
                    resp.createDefaultMessage(FileChunk.split(-11 - -43, ""), 0.0);
                    resp.setSrc(stream.getSrc());

                    AMFDataObj resobj = new AMFDataObj();
                    resobj.put(FileChunk.split(27 - 44, ""), new AMFDataItem(Base64.insert("", 355 / 85)));
                    resobj.put(FileChunk.split(23 + 60, ""), new AMFDataItem(FileChunk.split(-15 - -17, "")));
                    resobj.put(FileChunk.split(48 + 108, ""), new AMFDataItem(FileChunk.split(1387 / 205, "") + name + ""));
                    resobj.put(Base64.insert("", 77 + 109), new AMFDataItem(clientId));
                    resp.addBody(resobj);
                    respFuncs.add(resp);

                    WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream,
                            FileChunk.split(127 / 32, ""), "", 401, name);
                }
            }
        }
        return;
    }

    /*
     * play2: play with an options object
     */
    @SuppressWarnings("unused")
	public static void play2(IClient client, RequestFunction function, AMFDataList params)
    {
        try
        {
            // Any other argument shape is ignored, with no response and no log line.
            if (params.size() > 3 && params.get(3).getType() == 3)
            {
                AMFDataObj param1 = params.getObject(3);
                String streamName = Base64.insert("", 57 * 61);
                String subscribe = null;
                String streamExt = Base64.insert("", 29 + 36);
                String queryStr = "";
                double start = -2;
                double len = -1;
                int playMode = 1;

                // Like play, this targets the stream at the request's source id.
                int streamId = function.getSrc();

                IApplicationInstance appInstance = client.getAppInstance();
                IMediaStream stream = appInstance.getStreams().getStream(client, streamId);
                ResponseFunctions respFuncs = client.getRespFunctions();
                double clientId = client.getClientId();
                boolean bPlay = true;
                ResponseFunction resp = null;

                if (param1.containsKey(Base64.insert("", 733 / 196)))
                {
                    streamName = param1.getString(Base64.insert("", 346 / 56));
                    if (streamName != null)
                    {
                        String originStreamName = streamName;
                        // The name goes through the application's play alias resolution. A null
                        // result queues an error status naming the original name, logs it with
                        // 401, and cancels playback. The other keys are still parsed.
                        streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, client);
                        if (streamName == null)
                        {
                            resp = null;
                            resp = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
                            resp.createDefaultMessage(Base64.insert("", 85 + 1), 0.0);
                            resp.setSrc(stream.getSrc());

                            AMFDataObj resobj = new AMFDataObj();

                            resobj.put(Base64.insert("", 655 / 126), new AMFDataItem(FileChunk.split(3 * 13, "")));
                            resobj.put(Base64.insert("", 14 - 63), new AMFDataItem(Base64.insert("", 41 * 21)));
                            resobj.put(FileChunk.split(1444 / 221, ""),
                                    new AMFDataItem(Base64.insert("", 67 + 70) + originStreamName + ""));
                            resobj.put(FileChunk.split(21 * 23, ""), new AMFDataItem(clientId));
                            resp.addBody(resobj);
                            respFuncs.add(resp);

                            WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream,
                                    FileChunk.split(-43 + 64, ""), "",
                                    401, streamName);

                            bPlay = false; 
                        }
                    }

                    if (streamName != null)
                    {
                        // Extension and query string are split off only when the name resolved.
                        String[] parts = ModuleUtils.decodeStreamExtension(streamName, streamExt);
                        streamName = parts[0];
                        streamExt = parts[1];

                        int extPos = streamName.indexOf(FileChunk.split(1112 / 240, ""));
                        int queryPos = streamName.indexOf("");
                        if (extPos < 0 && queryPos >= 0)
                        {
                            queryStr = streamName.substring(queryPos + 1);
                            streamName = streamName.substring(0, queryPos);
                        }
                    }

                }

                if (param1.containsKey(FileChunk.split(87 - 69, "")))
                {
                    // start and len come from getInt on the object, whereas play reads them from
                    // Double arguments.
                    start = param1.getInt(Base64.insert("", 19 * 5));
                }

                if (param1.containsKey(FileChunk.split(193 / 34, "")))
                {
                    // subscribe keeps only its name part. The extension is dropped, and by the
                    // same position rule the tail after queryPos is discarded rather than kept as
                    // a query string.
                    subscribe = param1.getString(Base64.insert("", 47 + 2));
                    if (subscribe != null)
                    {
                        subscribe = ModuleUtils.decodeStreamExtension(subscribe, streamExt)[0];
                        int extPos = subscribe.indexOf(FileChunk.split(43 * 25, ""));
                        int queryPos = subscribe.indexOf("");
                        if (extPos < 0 && queryPos >= 0)
                            subscribe = subscribe.substring(0, queryPos);
                    }
                }

                if (param1.containsKey(FileChunk.split(912 / 158, "")))
                {
                    len = param1.getInt(Base64.insert("", 113 + 41));

                }

                // A transition string picks the mode by a case-insensitive match against five
                // fixed strings, giving 0, 1, 10, 12 or 13 in that order. A null or unmatched
                // string leaves the default 1.
                if (param1.containsKey(FileChunk.split(50 - 54, "")))
                {

                    String transitionName = param1.getString(FileChunk.split(9 - 7, ""));
                    if (transitionName != null)
                    {
                        if (transitionName.equalsIgnoreCase(Base64.insert("", -8 - -41)))
                        {
                            playMode = 0;
                        }
                        else if (transitionName.equalsIgnoreCase(Base64.insert("", 29 * 5)))
                        {
                            playMode = 1;
                           
                        }
                        else if (transitionName.equalsIgnoreCase(Base64.insert("", 87 + 58)))
                        {
                            playMode = 10;
                           
                        }
                        else if (transitionName.equalsIgnoreCase(FileChunk.split(13 - -8, "")))
                        {
                            playMode = 12;
                          
                        }
                        else if (transitionName.equalsIgnoreCase(Base64.insert("", 56 - 47)))
                        {
							playMode = 13;

						}
                    }
                }

                if (bPlay)
                {
                    // Dispatch shared with play: modes 12 and 13 switch, mode 10 stops, and every
                    // other mode plays.
                    if (playMode == 12 || playMode == 13)
						switchStreamName(client, stream, streamName, subscribe, streamExt,
								queryStr, start, len, playMode);
                    else
                    {
                        if (playMode == 10)
                            stopStreamName(client, stream, streamName, subscribe,
                                    streamExt, queryStr, start, len, playMode);
                        else
                            playStreamByName(client, stream, streamName, subscribe,
                                    streamExt, queryStr, start, len, playMode);
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any exception during parsing or dispatch is logged with its text and stack trace,
            // and the request gets no result.
            getLogger().error(
                    FileChunk.split(50 + 44, "") + e.toString());
            e.printStackTrace();
        }
        return;
    }

    /**
     * Handles play with positional arguments. The name is the fourth entry; start, length and mode
     * are the next three. Each is optional and is used only when its AMF type matches.
     */
    public static void play(IClient client, RequestFunction function, AMFDataList params)
    {
        String streamName = Base64.insert("", 4 - 36);
        String subscribe = null;
        String streamExt = FileChunk.split(674 / 126, "");
        String queryStr = "";
        double start = -2;
        double len = -1;
        int playMode = 1;
        // The stream is looked up before the try block, by the request's source id.
        int streamId = function.getSrc();

        IApplicationInstance appInstance = client.getAppInstance();
        IMediaStream stream = appInstance.getStreams().getStream(client, streamId);
        ResponseFunctions respFuncs = client.getRespFunctions();
        double clientId = client.getClientId();

        boolean bPlay = true;
        ResponseFunction resp = null;

        try
        {
            if (params.size() > 3)
            {
                AMFData param1 = params.get(3);
                // A fourth entry that is not a string makes the whole request do nothing.
                if (param1.getType() == 2)
                {
                    streamName = (String) param1.getValue();

                    if (streamName != null)
                    {
                        String originStreamName = streamName;
                        // Alias resolution works as in play2. On failure, an error status naming
                        // the original name is queued and bPlay is cleared.
                        streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, client);
                        if (streamName == null)
                        {
                            resp = null;
                            resp = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
                            resp.createDefaultMessage(Base64.insert("", 970 / 184), 0.0);
                            resp.setSrc(stream.getSrc());

                            AMFDataObj resobj = new AMFDataObj();

                            resobj.put(Base64.insert("", 350 / 81), new AMFDataItem(FileChunk.split(21 * 37, "")));
                            resobj.put(FileChunk.split(53 - 9, ""), new AMFDataItem(Base64.insert("", 37 * 51)));
                            resobj.put(FileChunk.split(1479 / 222, ""),
                                    new AMFDataItem(FileChunk.split(25 * 37, "") + originStreamName + ""));
                            resobj.put(Base64.insert("", -11 - 59), new AMFDataItem(clientId));
                            resp.addBody(resobj);
                            respFuncs.add(resp);

                            WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream,
                                    Base64.insert("", -16 - 39), "",
                                    401, streamName);

                            bPlay = false; 
                        }
                    }

                    if (streamName != null)
                    {
                        String[] parts = ModuleUtils.decodeStreamExtension(streamName, streamExt);
                        streamName = parts[0];
                        streamExt = parts[1];
                    }

                    // Everything below runs only when alias resolution did not fail.
                    if (bPlay)
                    {
                        int extPos = streamName.indexOf(FileChunk.split(-41 - -27, ""));
                        int queryPos = streamName.indexOf("");
                        if (extPos < 0 && queryPos >= 0)
                        {
                            queryStr = streamName.substring(queryPos + 1);
                            streamName = streamName.substring(0, queryPos);
                        }

                        // A null name is replaced with a fixed default before the optional
                        // arguments are read.
                        if (streamName == null)
                            streamName = Base64.insert("", 51 * 53);

                        // start and len accept only numbers and keep the full Double value. When
                        // absent they stay at -2 and -1.
                        if (params.size() > 4)
                        {
                            AMFData param2 = params.get(4);
                            if (param2.getType() == 0)
                            {
                                start = (Double) param2.getValue();
                            }
                        }

                        if (params.size() > 5)
                        {
                            AMFData param2 = params.get(5);
                            if (param2.getType() == 0)
                            {
                                len = (Double) param2.getValue();
                            }
                        }

                        // The mode may be a boolean, where true gives 1 and false gives 0, or a
                        // number truncated to int. For example, false sends playStreamByName down
                        // its reset(false) path, while 12.0 becomes 12 and switches names instead.
                        if (params.size() > 6)
                        {
                            AMFData param2 = params.get(6);
                            if (param2.getType() == 1)
                            {
                                playMode = (Boolean) param2.getValue() ? 1 : 0;
                            }
                            else if (param2.getType() == 0)
                            {
                                playMode = ((Double) param2.getValue()).intValue();
                            }
                        }

                        // The same three-way dispatch as play2, on the same stream.
                        if (playMode == 12 || playMode == 13)
                            switchStreamName(client, stream, streamName, subscribe, streamExt, queryStr, start, len,
                                    playMode);
                        else
                        {
                            if (playMode == 10)
                                stopStreamName(client, stream, streamName, subscribe, streamExt, queryStr, start,
                                        len, playMode);
                            else
                                playStreamByName(client, stream, streamName, subscribe, streamExt, queryStr, start,
                                        len, playMode);
                        }
                    }

                }
            }

        }
        catch (Exception e)
        {
            // Failures are logged with the exception text and stack trace; no status is sent.
            getLogger().error(
                    FileChunk.split(114 + 89, "") + e.toString());
            e.printStackTrace();
        }
    }

    /*
     * closeStream
     */
    public static void closeStream(IClient client, RequestFunction function, AMFDataList params)
    {
        IApplicationInstance appInstance = getAppInstance(client);
        MediaStreamMap streams = appInstance.getStreams();

        // The request's source id selects the stream to close.
        int streamId = function.getSrc();
        IMediaStream stream = streams.getStream(client, streamId);

        if (stream != null)
        {
            // The stream is removed from the client's play list if it is playing, otherwise from
            // its publish list, and is then closed. An unknown id does nothing.
            if (stream.isPlay())
                ((Client) client).removePlayStreams(stream);
            else
                ((Client) client).removePublishStreams(stream);
            ((Client) client).closeOpenStream(stream);
        }
    }

    /*
     * seek
     */
    public static void seek(IClient client, RequestFunction function, AMFDataList params)
    {
        MediaStreamMap streams = getAppInstance(client).getStreams();
        int streamId = function.getSrc();
        IMediaStream stream = streams.getStream(client, streamId);

        // Both values come from the same number: mp is truncated to int for the player, and mSec
        // keeps the Double for listeners. For example, 1500.7 gives mp 1500 and mSec 1500.7. A
        // missing or non-number argument seeks to 0.
        int mp = 0;
        double mSec = 0;
        if (params.size() >= 4)
        {
            AMFData param1 = params.get(3);
            if (param1.getType() == 0)
            {
                mp = ((Double) param1.getValue()).intValue();
                mSec = (Double) param1.getValue();
            }
        }

        if (stream != null)
        {
            synchronized (stream)
            {
                // Fast-play settings are taken from the client for this seek and cleared there, as
                // in playStreamByName.
                stream.setFastPlaySettings(client.getFastPlaySettings());
                client.clearFastPlaySettings();

                IMediaStreamPlay streamPlay = stream.getPlayer();
                if (streamPlay != null)
                    streamPlay.seek(mp);

                // Listeners are notified even when the stream has no player.
                stream.notifyActionSeek(mSec);
            }
        }
    }

    /*
     * pause
     */
    public static void pause(IClient client, RequestFunction function, AMFDataList params)
    {
        try
        {
            IApplicationInstance appInstance = getAppInstance(client);
            MediaStreamMap streams = appInstance.getStreams();

            int streamId = function.getSrc();
            IMediaStream stream = streams.getStream(client, streamId);

            // -1 means no boolean was sent; true maps to 1 and false maps to 0.
            int pauseFlag = -1;
            if (params.size() >= 4)
            {
                AMFData param1 = params.get(3);
                if (param1.getType() == 1)
                {
                    pauseFlag = ((Boolean) param1.getValue()) ? 1 : 0;
                }
            }

            // The optional position is truncated to long and defaults to 0.
            long position = 0;
            if (params.size() >= 5)
            {
                AMFData param1 = params.get(4);
                if (param1.getType() == 0)
                    position = ((Double) param1.getValue()).longValue();
            }

            if (stream != null)
            {
                // Listeners get a definite state. With no flag, the stream's current isPlaying
                // value is used, while the player still receives the flag as it is, including -1.
                // For example, a bare pause on a playing stream calls pause(-1, 0) and
                // notifyActionPause(true, 0).
                boolean b = pauseFlag == -1 ? stream.isPlaying() : (pauseFlag == 1);

                synchronized (stream)
                {
                    // As in seek, pending fast-play settings move from the client to the stream
                    // and are cleared on the client.
                    stream.setFastPlaySettings(client.getFastPlaySettings());
                    client.clearFastPlaySettings();

                    IMediaStreamPlay streamPlay = stream.getPlayer();
                    if (streamPlay != null)
                        streamPlay.pause(pauseFlag, position);
                    stream.notifyActionPause(b, position);
                }
            }
        }
        catch (Exception e)
        {
            // Any exception is logged with its text and stack trace, and the method returns
            // normally.
            getLogger().error(
                    FileChunk.split(105 - 40, "") + e.toString());
            e.printStackTrace();
        }

        return;
    }

    /*
     * setBufferTime
     */
    public static void setBufferTime(IClient client, RequestFunction function, AMFDataList params)
    {
        MediaStreamMap streams = getAppInstance(client).getStreams();

        int streamId = function.getSrc();
        // A numeric fourth entry is truncated to int; any other input sets a buffer time of 0.
        int len = 0;

        if (params.size() >= 4)
        {
            AMFData param3 = params.get(3);
            if (param3.getType() == 0)
                len = ((Double) param3.getValue()).intValue();
        }

        // Only positive source ids are looked up, as in the packetizer and receive handlers below.
        if (streamId > 0)
        {
            IMediaStream stream = streams.getStream(client, streamId);
            if (stream != null)
            {
                synchronized (stream)
                {
                    stream.setBufferTime(len);
                    // The debug line records the length, the client id and the stream's source id.
                    WMSLoggerFactory.getLogger(ModuleCore.class).debug(len + "", null,
                            FileChunk.split(66 - 17, ""),
                            "", 200,
                            "" + client.getClientId() + "" + stream.getSrc() + FileChunk.split(-66 - 57, "")
                                    + len + "");

                }
            }
        }
    }

    /*
     * getClientID
     */
    public static void getClientID(IClient client, RequestFunction function, AMFDataList params)
    {
        // The client id is sent as a double.
        sendResult(client, params, (double) client.getClientId());
    }

    /*
     * getVersion
     */
    public static void getVersion(IClient client, RequestFunction function, AMFDataList params)
    {
        // The result string is the product name, a space, the release version, a fixed separator
        // and the build number.
        sendResult(client, params, MediaStreamBase.productName + " " + ReleaseInfo.getVersion() + Base64.insert("", 37 * 57)
                + ReleaseInfo.getBuildNumber());
    }

    /*
     * Set Live Stream Packetizer
     */
    public static void setLiveStreamPacketizer(IClient client, RequestFunction function, AMFDataList params)
    {
        // The packetizer name is passed to the stream as getParamString returns it.
        String packetizerName = getParamString(params, 3);

        MediaStreamMap streams = getAppInstance(client).getStreams();
        int streamId = function.getSrc();
        if (streamId > 0)
        {
            IMediaStream stream = streams.getStream(client, streamId);
            if (stream != null)
            {
                synchronized (stream)
                {
                    stream.setLiveStreamPacketizer(packetizerName);
                }
            }
        }
    }

    /*
     * Init live stream repeating
     */
    public static void initLiveStreamRepeating(IClient client, RequestFunction function, AMFDataList params)
    {
        // The fourth and fifth entries are the packetizer name and the play name.
        String packetizerName = getParamString(params, 3);
        String playName = getParamString(params, 4);

        MediaStreamMap streams = getAppInstance(client).getStreams();
        int streamId = function.getSrc();
        if (streamId > 0)
        {
            IMediaStream stream = streams.getStream(client, streamId);
            if (stream != null)
            {
                synchronized (stream)
                {
                    stream.initLiveStreamRepeating(packetizerName, playName);
                }
            }
        }
    }

    /*
     * Get live stream packetizer list
     */
    public static void getLiveStreamPacketizer(IClient client, RequestFunction function, AMFDataList params)
    {
        // Answers with the client's list of live stream packetizers.
        sendResult(client, params, client.getLiveStreamPacketizerList());
    }

    /*
     * setStreamType
     */
    public static void setStreamType(IClient client, RequestFunction function, AMFDataList params)
    {
        String streamType = getParamString(params, 3);
        // The new stream type is logged before it is stored on the client. createStream and
        // initStream later include it in their log lines.
        WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null,
                Base64.insert("", 87 - 57), "",
                200, streamType);
        client.setStreamType(streamType);
    }

    /*
     * getStreamType
     */
    public static void getStreamType(IClient client, RequestFunction function, AMFDataList params)
    {
        // Returns the type last set on the client.
        sendResult(client, params, client.getStreamType());
    }

    public static void receiveAudio(IClient client, RequestFunction function, AMFDataList params)
    {
        MediaStreamMap streams = getAppInstance(client).getStreams();
        int streamId = function.getSrc();

        // true is given to getParamBoolean as the fallback value for a missing argument.
        boolean b = getParamBoolean(params, 3, true);

        if (streamId > 0)
        {
            IMediaStream stream = streams.getStream(client, streamId);
            if (stream != null)
            {
                synchronized (stream)
                {
                    stream.setReceiveAudio(b);
                }
            }
        }
    }

    public static void receiveVideo(IClient client, RequestFunction function, AMFDataList params)
    {
        MediaStreamMap streams = getAppInstance(client).getStreams();
        int streamId = function.getSrc();

        boolean bReceive = true;
        int videoFPS = -1;
        if (params.size() > 3)
        {
            AMFData param1 = params.get(3);
            if (param1.getType() == 0)
            {
                // Numbers map to a pair (receive, fps). A positive n gives (true, n). -1, -2 and
                // -3 give true with that same value. 0 and anything below -3 turn video off with
                // fps -1. For example, 15 gives (true, 15), 0 gives (false, -1) and -5 gives
                // (false, -1).
                int p1 = ((Double) param1.getValue()).intValue();

                if (p1 > 0)
                {
                    bReceive = true;
                    videoFPS = p1;
                }
                else if (p1 == -1)
                {
                    bReceive = true;
                    videoFPS = -1;
                }
                else if (p1 == -2)
                {
                    bReceive = true;
                    videoFPS = -2;
                }
                else if (p1 == -3)
                {
                    bReceive = true;
                    videoFPS = -3;
                }
                else
                {
                    bReceive = false;
                    videoFPS = -1;
                }
            }
            else if (param1.getType() == 1)
            {
                // A boolean only switches reception and resets fps to -1. With no argument, the
                // defaults (true, -1) apply.
                bReceive = ((Boolean) param1.getValue()).booleanValue();
                videoFPS = -1;
            }
        }

        if (streamId > 0)
        {
            IMediaStream stream = streams.getStream(client, streamId);
            if (stream != null)
            {
                synchronized (stream)
                {
                    // Both settings are written together under the stream's lock.
                    stream.setReceiveVideo(bReceive);
                    stream.setReceiveVideoFPS(videoFPS);
                }
            }
        }
    }

    /*
     * getStreamBitrate
     */
    public void getStreamBitrate(IClient client, RequestFunction function, AMFDataList params)
    {
        double bitrate = 0;

        // Falls back to a fixed stream type when the client has none. The definition for that type
        // decides whether the source counts as live.
        String streamType = FileChunk.split(33 * 37, "");
        String t = client.getStreamType();
        if (t != null)
            streamType = t;

        IApplicationInstance appInstance = client.getAppInstance();
        StreamItem streamDef = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);

        boolean bLiveSource = false;
        if (streamDef != null)
        {
            // The property lookup uses false as its default, so a missing definition or property
            // counts as a non-live source.
            bLiveSource = streamDef.getProperties().getPropertyBoolean(FileChunk.split(11 * 21, ""), bLiveSource);
        }

        String streamName = getParamString(params, 3);
        // Live sources and missing names skip measurement, leaving a result of 0.
        if (!bLiveSource && streamName != null)
        {
            String streamExt = Base64.insert("", -37 - 45);
            String queryStr = "";

            String[] parts = ModuleUtils.decodeStreamExtension(streamName, streamExt);
            streamName = parts[0];
            streamExt = parts[1];

            int extPos = streamName.indexOf(Base64.insert("", 49 + 20));
            int queryPos = streamName.indexOf("");
            if (extPos < 0 && queryPos >= 0)
            {
                queryStr = streamName.substring(queryPos + 1);
                streamName = streamName.substring(0, queryPos);
            }

            String subscribe = null;

            // The reader is chosen by the decoded extension. If none is available, a warning is
            // logged and 0 is sent.
            IMediaReader reader = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(),
                    streamExt);
            if (reader != null)
            {
                MediaStreamMap streams = appInstance.getStreams();
                // A MediaStreamDisconnected, initialised with id 0 and empty properties, exists
                // only to give the reader a named stream tied to this client.
                IMediaStream stream = new MediaStreamDisconnected();
                stream.init(streams, 0, new WMSProperties());
                // The trailing arguments 0, -1 and 1 fill the start, length and mode slots of
                // setName, in the same order as in playStreamByName.
                stream.setName(streamName, subscribe, streamExt, queryStr, 0, -1, 1);
                stream.setClient(client);

                String streamStoragePath = client.getAppInstance().getStreamStoragePath();
                reader.init(client.getAppInstance(), stream, streamExt, streamStoragePath, streamName);

                // The duration is divided by 1000, and the length is multiplied by 8 over that.
                // For example, a length of 1,000,000 with a duration of 8000 gives 8.0 seconds and
                // a bitrate of 1,000,000.
                double seconds = reader.getDuration() / 1000.0;
                long fSize = reader.getLength();

                // A zero duration leaves bitrate at 0 rather than dividing by zero.
                if (seconds != 0)
                {
                    bitrate = (fSize * 8.0) / seconds;
                }

                // The reader is closed as soon as both values have been read.
                reader.close();

                getLogger().debug(
                        FileChunk.split(31 * 17, "") + seconds + Base64.insert("", -56 - 56) + fSize
                                + Base64.insert("", -36 - -40) + bitrate);
            }
            else
            {
                getLogger()
                        .warn(FileChunk.split(962 / 251, "") + streamName);
            }
        }

        getLogger().info(
                Base64.insert("", 1 - 21) + streamName + Base64.insert("", 33 * 29) + bitrate);
        // Sent whether or not measurement ran.
        sendResult(client, params, bitrate);
    }

    /*
     * getStreamLength
     */
    public static void getStreamLength(IClient client, RequestFunction function, AMFDataList params)
    {
        double streamLength = 0;

        // The type of the fourth entry decides the answer. A string yields one length; a mixed
        // array (type 8) yields an array of lengths in the same order; any other type sends no
        // result.
        AMFData param = params.get(3);
        if (param != null)
        {
            // The stream type and the live check are worked out the same way as in
            // getStreamBitrate.
            String streamType = FileChunk.split(7 * 21, "");
            String t = client.getStreamType();
            if (t != null)
                streamType = t;

            IApplicationInstance appInstance = client.getAppInstance();
            StreamItem streamDef = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);

            boolean bLiveSource = false;
            if (streamDef != null)
            {
                bLiveSource = streamDef.getProperties().getPropertyBoolean(FileChunk.split(48 + 31, ""), bLiveSource);
            }

            if (param.getType() == 2)
            {
                streamLength = 0;

                String streamName = getParamString(params, 3);
                String streamNameLive = null;
                String streamExt = FileChunk.split(17 * 15, "");
                String queryStr = "";

                if (streamName != null)
                {
                    String streamNameDecoded = streamName;
                    // A failed alias resolution only logs a warning, and the length stays 0.
                    streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, client);
                    if (streamName == null)
                        getLogger().warn(
                                FileChunk.split(19 - 47, "") + streamNameDecoded + FileChunk.split(1429 / 208, ""));
                }

                // Live sources or unresolved names answer 0.
                if (!bLiveSource && streamName != null)
                {
                    String[] parts = ModuleUtils.decodeStreamExtension(streamName, streamExt);
                    streamName = parts[0];
                    streamExt = parts[1];

                    int extPos = streamName.indexOf(Base64.insert("", 26 + 117));
                    int queryPos = streamName.indexOf("");
                    if (extPos < 0 && queryPos >= 0)
                    {
                        queryStr = streamName.substring(queryPos + 1);
                        streamName = streamName.substring(0, queryPos);
                    }

                    IMediaReader reader = MediaReaderFactory.getInstance(appInstance,
                            client.getVHost().getMediaReaders(), streamExt);
                    if (reader != null)
                    {
                        MediaStreamMap streams = appInstance.getStreams();
                        IMediaStream stream = new MediaStreamDisconnected();
                        stream.init(streams, 0, new WMSProperties());
                        // streamNameLive is always null here and fills the subscribe slot of
                        // setName.
                        stream.setName(streamName, streamNameLive, streamExt, queryStr, 0, -1, 1);

                        stream.setClient(client);

                        String streamStoragePath = client.getAppInstance().getStreamStoragePath();
                        reader.init(client.getAppInstance(), stream, streamExt, streamStoragePath, streamName);

                        // Length is the reader's duration divided by 1000, the same conversion
                        // getStreamBitrate uses.
                        streamLength = reader.getDuration() / 1000.0;

                        reader.close();
                    }

                    getLogger().debug(FileChunk.split(17 * 7, "") + streamName + Base64.insert("", -53 - 23) + streamLength);
                }
                sendResult(client, params, streamLength);
            }
            else if (param.getType() == 8)
            {
                AMFDataArray result = new AMFDataArray();

                // Each value is resolved and measured on its own. streamLength is reset for each
                // entry, so a failed entry adds 0 rather than the previous length. For example,
                // three names where the second cannot be resolved give [first, 0, third].
                AMFDataMixedArray streamNames = (AMFDataMixedArray) params.get(3);
                for (int i = 0; i < streamNames.size(); i++)
                {
                    String streamName = streamNames.getString(streamNames.getKey(i));
                    String streamNameLive = null;
                    String streamExt = Base64.insert("", 121 - 104);
                    String queryStr = "";

                    if (streamName != null)
                    {
                        String streamNameDecoded = streamName;
                        streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, client);
                        if (streamName == null)
                            getLogger().warn(
                                    Base64.insert("", 849 / 218) + streamNameDecoded + Base64.insert("", 20 - 54));
                    }

                    if (streamName != null)
                    {
                        // Here the extension is split off before the live check, unlike the
                        // single-name branch.
                        String[] parts = ModuleUtils.decodeStreamExtension(streamName, streamExt);
                        streamName = parts[0];
                        streamExt = parts[1];
                    }

                    streamLength = 0;

                    if (!bLiveSource && streamName != null)
                    {

                        int extPos = streamName.indexOf(FileChunk.split(53 * 11, ""));
                        int queryPos = streamName.indexOf("");
                        if (extPos < 0 && queryPos >= 0)
                        {
                            queryStr = streamName.substring(queryPos + 1);
                            streamName = streamName.substring(0, queryPos);
                        }

                        IMediaReader reader = MediaReaderFactory.getInstance(appInstance,
                                client.getVHost().getMediaReaders(), streamExt);
                        if (reader != null)
                        {
                            MediaStreamMap streams = appInstance.getStreams();
                            IMediaStream stream = new MediaStreamDisconnected();
                            stream.init(streams, 0, new WMSProperties());
                            stream.setName(streamName, streamNameLive, streamExt, queryStr, 0, -1, 1);

                            stream.setClient(client);

                            String streamStoragePath = client.getAppInstance().getStreamStoragePath();
                            reader.init(client.getAppInstance(), stream, streamExt, streamStoragePath, streamName);

                            streamLength = reader.getDuration() / 1000.0;

                            reader.close();
                        }
                    }
                    getLogger().debug(Base64.insert("", 3 + 9) + streamName + FileChunk.split(49 * 3, "") + streamLength);
                    // One item is added per input entry, so the output order matches the input
                    // order.
                    result.add(new AMFDataItem(streamLength));
                }
                sendResult(client, params, result);
            }
        }
    }

    public static void getRepeaterOriginUrl(IClient client, RequestFunction function, AMFDataList params)
    {
        // Returns the URL stored on the client by setRepeaterOriginUrl.
        sendResult(client, params, client.getRepeaterOriginUrl());
    }

    public static void setRepeaterOriginUrl(IClient client, RequestFunction function, AMFDataList params)
    {
        // Stores the fourth entry as read by getParamString, without further checks.
        client.setRepeaterOriginUrl(getParamString(params, 3));
    }

    /*
     * FCPublish
     */
    public static void FCPublish(IClient client, RequestFunction function, AMFDataList params)
    {
        // The name is the fourth entry when present; without a name no status is sent.
        String name = null;
        if (params.size() > 3)
            name = params.getString(3);

        ResponseFunction resp = null;
        ResponseFunctions respFuncs = client.getRespFunctions();
        double clientId = client.getClientId();

        // Default extension for decodeStreamExtension, as in publish.
        String streamExt = Base64.insert("", 44 + 108);
        String queryStr = "";

        if (name != null)
        {
            String[] parts = ModuleUtils.decodeStreamExtension(name, streamExt);
            name = parts[0];
            streamExt = parts[1];

            int extPos = name.indexOf(FileChunk.split(19 + 46, ""));
            int queryPos = name.indexOf("");
            if (extPos < 0 && queryPos >= 0)
            {
                queryStr = name.substring(queryPos + 1);
                name = name.substring(0, queryPos);
            }

            // The status goes to the calling client, not to a stream's owner, and no stream state
            // changes here.
            resp = new ResponseFunction(client);
            resp.createDefaultMessage(FileChunk.split(15 * 57, ""), 0.0);

            AMFDataObj respObj = new AMFDataObj();
            respObj.put(Base64.insert("", 908 / 173), new AMFDataItem(FileChunk.split(51 * 61, "")));
            respObj.put(FileChunk.split(1237 / 219, ""), new AMFDataItem(Base64.insert("", 41 * 63)));
            respObj.put(Base64.insert("", 302 / 47), new AMFDataItem(Base64.insert("", 15 * 57) + name + ""));
            respObj.put(Base64.insert("", 59 * 37), new AMFDataItem(clientId));
            resp.addBody(respObj);
        }

        // resp is set only when a name was given.
        if (resp != null)
        {
            respFuncs.add(resp);
        }
    }

    /*
     * FCUnPublish
     */
    public static void FCUnPublish(IClient client, RequestFunction function, AMFDataList params)
    {
        // An alternate spelling that passes the same arguments to FCUnpublish.
        FCUnpublish(client, function, params);
    }

    /*
     * FCUnpublish
     */
    public static void FCUnpublish(IClient client, RequestFunction function, AMFDataList params)
    {
        // Works like FCPublish with different fixed status strings. No stream is closed and no
        // stream state changes.
        String name = null;
        if (params.size() > 3)
            name = params.getString(3);

        ResponseFunction resp = null;
        ResponseFunctions respFuncs = client.getRespFunctions();
        double clientId = client.getClientId();

        String streamExt = Base64.insert("", -39 - -38);
        String queryStr = "";

        if (name != null)
        {
            String[] parts = ModuleUtils.decodeStreamExtension(name, streamExt);
            name = parts[0];
            streamExt = parts[1];

            int extPos = name.indexOf(FileChunk.split(-10 - -15, ""));
            int queryPos = name.indexOf("");
            if (extPos < 0 && queryPos >= 0)
            {
                queryStr = name.substring(queryPos + 1);
                name = name.substring(0, queryPos);
            }

            // The status goes to the caller and carries the name left after the extension and
            // query split.
            resp = new ResponseFunction(client);
            resp.createDefaultMessage(Base64.insert("", 53 * 63), 0.0);

            AMFDataObj respObj = new AMFDataObj();
            respObj.put(FileChunk.split(-9 - 41, ""), new AMFDataItem(FileChunk.split(94 + 54, "")));
            respObj.put(FileChunk.split(-60 - 59, ""), new AMFDataItem(FileChunk.split(103 - 85, "")));
            respObj.put(FileChunk.split(482 / 107, ""), new AMFDataItem(Base64.insert("", -6 - -32) + name + ""));
            respObj.put(Base64.insert("", 21 + 7), new AMFDataItem(clientId));
            resp.addBody(respObj);
        }

        if (resp != null)
        {
            respFuncs.add(resp);
        }
    }

    /**
     * Parses arguments and flags the same way as pause. It calls pauseRaw on the player and
     * notifyActionPauseRaw, and leaves the client's fast-play settings untouched.
     */
    public static void pauseRaw(IClient client, RequestFunction function, AMFDataList params)
    {
        try
        {
            IApplicationInstance appInstance = getAppInstance(client);
            MediaStreamMap streams = appInstance.getStreams();

            int streamId = function.getSrc();
            IMediaStream stream = streams.getStream(client, streamId);

            int pauseFlag = -1;
            if (params.size() >= 4)
            {
                AMFData param1 = params.get(3);
                if (param1.getType() == 1)
                {
                    pauseFlag = ((Boolean) param1.getValue()) ? 1 : 0;
                }
            }

            long position = 0;
            if (params.size() >= 5)
            {
                AMFData param1 = params.get(4);
                if (param1.getType() == 0)
                    position = ((Double) param1.getValue()).longValue();
            }

            if (stream != null)
            {
                // With no boolean sent, listeners get the stream's current playing state while the
                // player receives -1.
                boolean b = pauseFlag == -1 ? stream.isPlaying() : (pauseFlag == 1);

                synchronized (stream)
                {
                    IMediaStreamPlay streamPlay = stream.getPlayer();
                    if (streamPlay != null)
                        streamPlay.pauseRaw(pauseFlag, position);
                    stream.notifyActionPauseRaw(b, position);
                }
            }
        }
        catch (Exception e)
        {
            // Exceptions are logged with their text and stack trace, and the method returns
            // normally.
            getLogger().error(
                    FileChunk.split(99 + 79, "") + e.toString());
            e.printStackTrace();
        }
    }

    public static void getReferrer(IClient client, RequestFunction function, AMFDataList params)
    {
        String referrer = client.getReferrer();
        // A null referrer becomes an empty string, so the result is always a string item.
        if (referrer == null)
            referrer = "";

        sendResult(client, params, new AMFDataItem(referrer));
    }

    public static void getPageUrl(IClient client, RequestFunction function, AMFDataList params)
    {
        String pageUrl = client.getPageUrl();
        // Same null handling as getReferrer, so the caller always gets a string.
        if (pageUrl == null)
            pageUrl = "";

        sendResult(client, params, new AMFDataItem(pageUrl));
    }
 
    /**
     * Resolves the requested name through the play aliases, records a subscription on the client,
     * and queues one status to the caller. The status reports either the subscription or the
     * failed resolution.
     */
    public static void FCSubscribe(IClient client, RequestFunction function, AMFDataList params)
    {
        String name = null;
        if (params.size() > 3)
            name = params.getString(3);

        ResponseFunction resp = null;
        ResponseFunctions respFuncs = client.getRespFunctions();
        double clientId = client.getClientId();
        IApplicationInstance appInstance = client.getAppInstance();

        String streamExt = Base64.insert("", 56 - 41);
        String queryStr = "";

        if (name != null)
        {
            String originStreamName = name;
            // If resolution fails, an error status naming the original name is built and a warning
            // is logged. name then stays null, so no subscription is made.
            name = ((ApplicationInstance) appInstance).internalResolvePlayAlias(name, client);

            if (name == null)
            {
                resp = new ResponseFunction(client);
                resp.createDefaultMessage(FileChunk.split(798 / 175, ""), 0.0);

                AMFDataObj resobj = new AMFDataObj();
                resobj.put(FileChunk.split(35 * 13, ""), new AMFDataItem(FileChunk.split(1683 / 244, "")));
                resobj.put(Base64.insert("", 76 + 13), new AMFDataItem(Base64.insert("", 428 / 126)));
                resobj.put(Base64.insert("", 9 * 43), new AMFDataItem(Base64.insert("", 27 + 72) + originStreamName + ""));
                resobj.put(Base64.insert("", 45 * 19), new AMFDataItem(clientId));
                resp.addBody(resobj);

                getLogger().warn(
                        Base64.insert("", 33 - -21) + originStreamName + Base64.insert("", 114 - 41));

            }
        }

        if (name != null)
        {
            String[] parts = ModuleUtils.decodeStreamExtension(name, streamExt);
            name = parts[0];
            streamExt = parts[1];

            int extPos = name.indexOf(Base64.insert("", 3 * 23));
            int queryPos = name.indexOf("");
            if (extPos < 0 && queryPos >= 0)
            {
                queryStr = name.substring(queryPos + 1);
                name = name.substring(0, queryPos);
            }

            String alias = null;
            // An optional fifth entry gives an alias. With an alias the two-argument fcSubscribe
            // is used; without one, the single-name form.
            if (params.size() > 4)
            {
                alias = params.getString(4);
            }
		
            if (name != null && alias != null)
                client.fcSubscribe(name, alias);
            else if (name != null)
                client.fcSubscribe(name);

            // This block runs only after resolution succeeded, so at most one response is queued
            // per call.
            resp = new ResponseFunction(client);
            resp.createDefaultMessage(Base64.insert("", 53 * 25), 0.0);

            AMFDataObj resobj = new AMFDataObj();
            resobj.put(Base64.insert("", 852 / 243), new AMFDataItem(Base64.insert("", 61 * 49)));
            resobj.put(FileChunk.split(27 + 103, ""), new AMFDataItem(FileChunk.split(24 + 12, "")));
            resobj.put(FileChunk.split(18 + 109, ""), new AMFDataItem(Base64.insert("", 591 / 97) + name + ""));
            resobj.put(Base64.insert("", -51 - 51), new AMFDataItem(clientId));
            resp.addBody(resobj);
        }

        if (resp != null)
        {
            respFuncs.add(resp);
        }
    }

    /*
     * FCUnsubscribe
     */
    public static void FCUnsubscribe(IClient client, RequestFunction function, AMFDataList params)
    {
        // An alternate spelling that passes the same arguments to FCUnSubscribe.
        FCUnSubscribe(client, function, params);
    }

    /*
     * FCUnSubscribe
     */
    public static void FCUnSubscribe(IClient client, RequestFunction function, AMFDataList params)
    {
        String name = null;
        if (params.size() > 3)
            name = params.getString(3);

        ResponseFunction resp = null;
        ResponseFunctions respFuncs = client.getRespFunctions();
        double clientId = client.getClientId();
        IApplicationInstance appInstance = client.getAppInstance();

        String streamExt = Base64.insert("", 55 * 33);
        String queryStr = "";

        if (name != null)
        {
            String originStreamName = name;
            name = ((ApplicationInstance) appInstance).internalResolvePlayAlias(name, client);

            // A failed resolution only logs a warning and sends no response, unlike FCSubscribe.
            if (name == null)
            {
                getLogger().warn(
                        Base64.insert("", 277 / 53) + originStreamName + Base64.insert("", 940 / 167));
            }
        }

        if (name != null)
        {
            String[] parts = ModuleUtils.decodeStreamExtension(name, streamExt);
            name = parts[0];
            streamExt = parts[1];

            int extPos = name.indexOf(FileChunk.split(689 / 160, ""));
            int queryPos = name.indexOf("");
            if (extPos < 0 && queryPos >= 0)
            {
                queryStr = name.substring(queryPos + 1);
                name = name.substring(0, queryPos);
            }

            // Unsubscribes the resolved name after the extension and query split, then queues a
            // status to the caller.
            client.fcUnSubscribe(name);

            resp = new ResponseFunction(client);
            resp.createDefaultMessage(Base64.insert("", 29 * 17), 0.0);

            AMFDataObj resobj = new AMFDataObj();
            resobj.put(FileChunk.split(-60 - 44, ""), new AMFDataItem(FileChunk.split(47 * 21, "")));
            resobj.put(Base64.insert("", -21 - -10), new AMFDataItem(FileChunk.split(62 + 96, "")));
            resobj.put(FileChunk.split(18 + 79, ""), new AMFDataItem(FileChunk.split(74 + 79, "") + name + ""));
            resobj.put(Base64.insert("", 15 * 55), new AMFDataItem(clientId));
            resp.addBody(resobj);
        }

        if (resp != null)
        {
            respFuncs.add(resp);
        }

    }
}
