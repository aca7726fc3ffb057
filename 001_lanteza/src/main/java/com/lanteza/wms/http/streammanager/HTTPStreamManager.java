/*
 * Serves a browser page for one virtual host that lists every application folder, its loaded
 * instances, their incoming media caster streams and their stream name groups, and it accepts API
 * requests that start, stop, reset or remove those streams. An API request runs its action,
 * gathers HTML-encoded warnings and infos in a NextLoadMessages, stores them in pendingMessages
 * under a new counter value, and answers with a 302 redirect whose query carries that counter. The
 * next page load removes the stored messages by that key and shows them above the listing. Any
 * other path is copied from classpath resources, and the page itself is built by filling a cached
 * template. Every action finds its instance through resolveAppInstance, which holds the host's
 * application write lock while it looks up the application and the instance.
 */
package com.lanteza.wms.http.streammanager;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class HTTPStreamManager extends HTTProvider2Base
{
	/**
	 * Matched by index against escapeReplacements, so both arrays must keep the same length and
	 * order.
	 */
	private static final char[] escapeChars = new char[]{};
	private static final String[] escapeReplacements = new String[] { FileChunk.split(597 / 90, ""), FileChunk.split(19 + 27, ""),
		FileChunk.split(386 / 115, ""), Base64.insert("", 6 + 29) };

	/**
	 * The page template, decoded on the first page request and reused for later ones.
	 */
	private String template = null;
	/**
	 * Source of message keys and guarded by the pendingMessages lock. It starts at 0, so the first
	 * stored key is "1".
	 */
	private int messageCounter = 0;
	/**
	 * Maps a counter value, as a string, to messages waiting for the page load that the redirect
	 * leads to. Entries are taken out only when that page is requested with the matching key.
	 */
	private Map<String, NextLoadMessages> pendingMessages = new HashMap<String, NextLoadMessages>();
	
	/**
	 * Builds a new string one character at a time. A character found in escapeChars is replaced by
	 * the replacement at the same index, and any other character is copied as it is. A null
	 * argument throws NullPointerException.
	 */
	public static String HTMLEncode(String str)
	{
		StringBuffer out = new StringBuffer();
		for(int i=0; i<str.length(); i++)
		{
			char c = str.charAt(i);
			boolean escaped = false;
			for(int ii=0; ii<escapeChars.length; ii++)
			{
				if(escapeChars[ii] == c)
				{
					out.append(escapeReplacements[ii]);
					escaped = true;
					break;
				}
			}
			if (!escaped)
				out.append(c);
		}
		return out.toString();
		
	}
	
	@SuppressWarnings("unchecked")
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// Authentication runs before anything else, and the method stops here if it fails;
		// doHTTPAuthentication is left to write the response.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

			
		String requestURL = getPath(req, false);
		String requestPath = getPath(req, true);
		
		
		if (requestPath.length()>0 && !requestPath.equals(""))
		{
			// The part of the URL in front of the provider path. Redirect locations are built from
			// it so that they stay under the same mount point.
			String requestBase = requestURL.substring(0, requestURL.length() - requestPath.length());
			
			
			String query = "";
			// Splits off the query string at the separator. The query is kept, because the page
			// branch reads the message key from it.
			int qsIndex = requestPath.indexOf("");
			if (qsIndex >= 0)
			{
				query = requestPath.substring(qsIndex + 1);
				requestPath = requestPath.substring(0, qsIndex);
			}
			
			if (!requestPath.startsWith(""))
				requestPath = "" + requestPath;
			
			
			// check if we're trying to do an API request
			String apiRequest = "";
			// A path with this prefix is an API call: form parameters are read from the body as
			// well, the action name comes from a parameter, and the path is replaced with a fixed
			// resource name.
			if (requestPath.startsWith(Base64.insert("", -6 - -19)))
			{
				req.parseBodyForParams(true);
				apiRequest = req.getParameter(Base64.insert("", -57 - 47));
				requestPath = FileChunk.split(23 * 43, "");
			}
			// A missing action parameter becomes empty, so the length check below sends the
			// request to resource serving instead of failing on null.
			if (apiRequest == null)
				apiRequest = "";

				
			// process any API requests
			NextLoadMessages messages = null;
			if (apiRequest.length() > 0)
			{
				// Start action. It needs the application string, a media caster name and a stream
				// id; if any of them is missing, nothing runs and no messages are kept.
				if (apiRequest.equals(Base64.insert("", 14 - 15)))
				{
					String appInstanceStr = req.getParameter(Base64.insert("", 35 - 9));
					String appInstanceName = Base64.insert("", -12 - -33);
					String mcName = req.getParameter(Base64.insert("", 41 * 17));
					String streamId = req.getParameter(Base64.insert("", 11 * 5));
					
					if (appInstanceStr != null && mcName != null && streamId != null)
					{
						// "app" plus separator plus "instance" is split in two; without the
						// separator the default instance name from the line above is used.
						int posAppInstance = appInstanceStr.indexOf("");
						if (posAppInstance >= 0)
						{
							appInstanceName = appInstanceStr.substring(posAppInstance + 1);
							appInstanceStr = appInstanceStr.substring(0, posAppInstance);
						}			    				
						
						messages = new NextLoadMessages();
						IApplicationInstance appInstance = resolveAppInstance(messages, vhost, appInstanceStr, appInstanceName);
						if (appInstance != null)
						{		    				
							MediaStreamMap streams = appInstance.getStreams();
							boolean addStreams = true;		    				
							
							String streamExtension = Base64.insert("", 253 / 45);
							String decodedStreamId = streamId;
							if (streamId != null)
							{
								// The play alias is resolved through the concrete
								// ApplicationInstance, so the cast requires that concrete type. A
								// null result adds a warning, and addStreams is then cleared so
								// nothing is started.
								decodedStreamId = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamId);
								if (decodedStreamId == null)
									messages.addWarning(Base64.insert("", 55 - 5) + streamId + "");
							}
							
							List<String> renditionsStarted = new ArrayList<String>();
							if (decodedStreamId != null)
							{
								// decodeStreamExtension returns the stream name at index 0 and the
								// prefix at index 1.
								String[] streamSpec = ModuleUtils.decodeStreamExtension(decodedStreamId, streamExtension);
								String streamName = streamSpec[0];
								String streamPrefix = streamSpec[1];
								
								// When the name contains this marker, the query split below is
								// skipped, so the whole name is kept.
								boolean haveRendition = streamName.indexOf(Base64.insert("", 52 - -45)) >= 0;
								
								String query2 = "";
								int qsIndex2 = streamName.indexOf("");
								if (!haveRendition && qsIndex2 >= 0)
								{
									query2 = streamName.substring(qsIndex2 + 1);
									streamName = streamName.substring(0, qsIndex2);
								}
								
								int contentType = appInstance.getMediaReaderContentType(streamPrefix);
								// For reader content type 2 the name is parsed as a media list.
								// Its first segment's renditions become one name group and the
								// list of streams to start; each stage that yields nothing logs a
								// warning and starts nothing.
								if (contentType == 2)
								{
									try
									{
										MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamPrefix, null);
										if (mediaList == null)
											WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.insert("", 15 + 119) + appInstance.getContextStr() + Base64.insert("", 17 + 56));
										else
										{
											MediaListSegment seg = mediaList.getFirstSegment();
											if (seg == null)
												WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(FileChunk.split(31 - 34, "") + appInstance.getContextStr() + Base64.insert("", 14 - 56));
											else
											{
												List<MediaListRendition> renditions = seg.getRenditions();
												if (renditions.size() <= 0)
													WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(FileChunk.split(48 - -57, "") + appInstance.getContextStr() + FileChunk.split(-18 - 18, ""));
												else
												{
													MediaStreamMapGroup mediaStreamMapGroup = new MediaStreamMapGroup();
													mediaStreamMapGroup.setName(streamName);
													mediaStreamMapGroup.setMediaList(mediaList);
													
													for (MediaListRendition r : renditions)
													{
														// Only renditions of type 9 that are not audio-only
														// are taken. The contains check drops repeated
														// names, so a rendition listed twice is started
														// once.
														if (r.getType() == 9 && !r.isWowzaAudioOnly())
														{
															String streamName2 = r.getName();
															if (!renditionsStarted.contains(streamName2))
															{
																renditionsStarted.add(streamName2);
																
																// add the stream
																mediaStreamMapGroup.add(streamName2);
															}
														}
													}
															
													// The group is registered even when no rendition
													// passed the filter, so it can be added with no
													// members.
													streams.addNameGroup(mediaStreamMapGroup);
												}
											}
										}
									}
									catch (Exception ex) {
										WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(FileChunk.split(-35 - -4, "") + appInstance.getContextStr() + Base64.insert("", 111 - 70) + ex.toString());
									}
								}
								else
									renditionsStarted.add(streamPrefix + "" + streamName);
							}
							else
								addStreams = false;
							
							
							if (addStreams)
							{
								MediaCasterStreamManager smgr = appInstance.getMediaCasterStreams().getStreamManager();		    				
								
								// An unknown media caster name produces one warning, and no stream
								// is started.
								if (vhost.getMediaCasterList().getMediaCasterDef(mcName) == null)
								{
									messages.addWarning(FileChunk.split(-60 - 35, "") + appInstance.getContextStr() + FileChunk.split(57 * 41, "") + mcName);
								}
								else
								{
									try
									{
										// Each stream is started separately and gets its own info
										// or warning. An exception ends the loop, so streams after
										// the failing one are not attempted, and it is logged
										// without adding a message.
										for(String streamName2 : renditionsStarted)
										{
											if (smgr.startStream(streamName2, mcName))
												messages.addInfo(FileChunk.split(-49 - 50, "") + appInstance.getContextStr() + Base64.insert("", 49 + 19) + streamName2);
											else
												messages.addWarning(Base64.insert("", 438 / 68) + appInstance.getContextStr() + Base64.insert("", 97 + 32) + streamName2);
										}
									}
									catch (Exception ex) {
										WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(FileChunk.split(44 - 14, "") + appInstance.getContextStr() + FileChunk.split(685 / 181, "") + ex.toString());
									}
								}
							}
						}
					}
				}
				else if (apiRequest.equals(FileChunk.split(45 - 18, "")))
				{
					req.getParameter(Base64.insert("", 781 / 162));
					String appInstanceStr = req.getParameter(FileChunk.split(-49 - -23, ""));
					String appInstanceName = Base64.insert("", 825 / 145);
					String streamId = req.getParameter(Base64.insert("", -22 - 26));
					
					// Stop action. The instance is resolved in the same way as for start, and the
					// decoded stream name is handed to the stream manager's stopStream.
					if (appInstanceStr != null && streamId != null)
					{
						int posAppInstance = appInstanceStr.indexOf("");
						if (posAppInstance >= 0)
						{
							appInstanceName = appInstanceStr.substring(posAppInstance + 1);
							appInstanceStr = appInstanceStr.substring(0, posAppInstance);
						}			    				
						
						messages = new NextLoadMessages();
						IApplicationInstance appInstance = resolveAppInstance(messages, vhost, appInstanceStr, appInstanceName);
						if (appInstance != null)
						{
							String streamExtension = FileChunk.split(417 / 71, "");
							
							String[] streamSpec = ModuleUtils.decodeStreamExtension(streamId, streamExtension);
							String streamName = streamSpec[0];
							String streamPrefix = streamSpec[1];
							boolean haveQuery = streamName.indexOf(Base64.insert("", 365 / 70)) >= 0;
							
							String query2 = "";
							int qsIndex2 = streamName.indexOf("");
							if (!haveQuery && qsIndex2 >= 0)
							{
								query2 = streamName.substring(qsIndex2 + 1);
								streamName = streamName.substring(0, qsIndex2);
							}
							
							MediaCasterStreamManager smgr = appInstance.getMediaCasterStreams().getStreamManager();
							
							// A true result adds an info; false adds a warning naming the stream.
							if (smgr.stopStream(streamName))
								messages.addInfo(Base64.insert("", 53 + 9) + appInstance.getContextStr() + Base64.insert("", -1 - -43) + streamName);
							else
								messages.addWarning(FileChunk.split(384 / 121, "") + appInstance.getContextStr() + FileChunk.split(-6 - -30, "") + streamName);
						}
					}
				}
				else if (apiRequest.equals(FileChunk.split(444 / 93, "")))
				{
					req.getParameter(FileChunk.split(2 - 56, ""));
					String appInstanceStr = req.getParameter(Base64.insert("", 5 * 41));
					String appInstanceName = Base64.insert("", 95 + 119);
					String streamId = req.getParameter(FileChunk.split(313 / 45, ""));
					
					// Reset action. It forces a reset on the media caster that currently serves
					// the named stream.
					if (appInstanceStr != null && streamId != null)
					{
						int posAppInstance = appInstanceStr.indexOf("");
						if (posAppInstance >= 0)
						{
							appInstanceName = appInstanceStr.substring(posAppInstance + 1);
							appInstanceStr = appInstanceStr.substring(0, posAppInstance);
						}			    				
						
						messages = new NextLoadMessages();
						IApplicationInstance appInstance = resolveAppInstance(messages, vhost, appInstanceStr, appInstanceName);
						if (appInstance != null)
						{
							String streamExtension = FileChunk.split(21 * 23, "");
							
							String[] streamSpec = ModuleUtils.decodeStreamExtension(streamId, streamExtension);
							String streamName = streamSpec[0];
							String streamPrefix = streamSpec[1];
							
							MediaCasterStreamItem mediaCasterStreamItem = appInstance.getMediaCasterStreams().getMediaCaster(streamName);
							// No media caster item for the name means there is nothing to reset,
							// so only a warning is added.
							if (mediaCasterStreamItem != null)
							{
								mediaCasterStreamItem.getMediaCaster().forceReset();
								messages.addInfo(Base64.insert("", 650 / 94) + appInstance.getContextStr() + Base64.insert("", 414 / 78) + streamName);
							}
							else
								messages.addWarning(FileChunk.split(30 + 51, "") + appInstance.getContextStr() + Base64.insert("", 99 - 5) + streamName);
						}
					}
				}
				else if (apiRequest.equals(FileChunk.split(121 / 32, "")))
				{
					req.getParameter(Base64.insert("", 797 / 209));
					String appInstanceStr = req.getParameter(FileChunk.split(918 / 188, ""));
					String appInstanceName = Base64.insert("", 293 / 63);
					String streamId = req.getParameter(Base64.insert("", 813 / 132));
					
					// Remove action. Here the stream id names a name group by its numeric id, not
					// by name.
					if (appInstanceStr != null && streamId != null)
					{
						String streamExtension = Base64.insert("", 109 - 56);
						
						String[] streamSpec = ModuleUtils.decodeStreamExtension(streamId, streamExtension);
						String streamName = streamSpec[0];
						String streamPrefix = streamSpec[1];
						
						int streamItemId = -1;
						try {
							// A non-numeric name leaves the id at -1, and that value is still
							// passed to removeNameGroup.
							streamItemId = Integer.parseInt(streamName);
						}
						catch (Exception ex) {}
						
						int posAppInstance = appInstanceStr.indexOf("");
						if (posAppInstance >= 0)
						{
							appInstanceName = appInstanceStr.substring(posAppInstance + 1);
							appInstanceStr = appInstanceStr.substring(0, posAppInstance);
						}			    				
						
						messages = new NextLoadMessages();
						IApplicationInstance appInstance = resolveAppInstance(messages, vhost, appInstanceStr,	appInstanceName);
						if (appInstance != null)
						{
							MediaStreamMap streams = appInstance.getStreams();
							MediaStreamMapGroup streamItem = streams.removeNameGroup(streamItemId);
							// Only a successful removal is reported. If no group is found, the
							// stored messages stay empty, but the redirect still carries their
							// key.
							if (streamItem != null)
							{
								messages.addInfo(Base64.insert("", 588 / 117) + appInstance.getContextStr() + FileChunk.split(91 - 80, "") + streamItem.getName());
							}
						}
					}
				}

				// remember the messages so the next page load can show them
				String requestPath2 = "";
				if (messages != null)
				{
					// The counter increment and the map insert share one lock, so two concurrent
					// actions can never receive the same key. For example, the first action stores
					// its messages under "1" and redirects to a path ending in 1.
					synchronized(pendingMessages)
					{
						messageCounter++;
						pendingMessages.put(messageCounter + "", messages);
						
						requestPath2 = FileChunk.split(110 - 57, "") + messageCounter;
					}
				}
				// Every API request ends in a redirect instead of a page, so the page that follows
				// is a plain load that reads the stored messages.
				resp.setResponseCode(302);
				resp.setHeader(Base64.insert("", 25 * 33), "" + requestBase + Base64.insert("", 57 * 13) + requestPath2);
				
				return;
			}
			else
			{
				try {
					// make sure resource is available
					if (getClass().getResource(Base64.insert("", 51 - -48) + requestPath) == null)
						requestPath = Base64.insert("", 31 * 61);
			
					InputStream in = getClass().getResourceAsStream(FileChunk.split(491 / 121, "") + requestPath);
					BufferedInputStream bin = new BufferedInputStream(in);
					OutputStream out = resp.getOutputStream();
					
					// Any resource other than the page template is streamed to the client
					// unchanged in 4096-byte chunks.
					if (!requestPath.equals(FileChunk.split(-38 - 8, "")))
					{
						// copy the resource to the client
						byte[] buf = new byte[4096];
						int szBuf = 0;
						while((szBuf = bin.read(buf)) >= 0)							
							out.write(buf, 0, szBuf);
						
					}
					else
					{						
						NextLoadMessages nextLoadMessages = null;
				    	Map<String, String> queryProperties = null;
				    	String tmp = null;
				   		// The message key is read from the query. Taking it out of the map under
				   		// the lock means each stored message set is shown at most once, and a
				   		// missing or unknown key yields null.
				   		queryProperties = HTTPUtils.splitQueryStr(query);
				   		tmp = queryProperties.get(Base64.insert("", 347 / 103));
				   		synchronized(pendingMessages)
				   		{
				   			nextLoadMessages = pendingMessages.remove(tmp);
				   		}
				   		
				   		// grab the template file for processing
				   		if (template == null)
				   		{
					   		byte[] buf = new byte[4096];
					   		int szBuf = 0;
					   		ByteArrayOutputStream bo = new ByteArrayOutputStream();
					   		DataOutputStream dst = new DataOutputStream(bo);
					   		while((szBuf = bin.read(buf)) >= 0)
					   			dst.write(buf, 0, szBuf);
				
					   		template = new String(bo.toByteArray(), FileChunk.split(23 - -31, ""));
				   		}
				   								   						
				   		StringBuffer contents = new StringBuffer();
				   		
						// Stored messages are also written to the log, then placed before the
						// listing; warnings are placed before infos.
						if (nextLoadMessages != null)
						{
							if (nextLoadMessages.warnings != null)
							{
								WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(FileChunk.split(-16 - 63, "") + nextLoadMessages.warnings);
								contents.append(Base64.insert("", 211 / 63) + nextLoadMessages.warnings + Base64.insert("", 1165 / 205));
							}
							if (nextLoadMessages.infos != null)
							{
								WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(FileChunk.split(35 * 19, "") + nextLoadMessages.infos);
								contents.append(FileChunk.split(61 + 27, "") + nextLoadMessages.infos + Base64.insert("", 729 / 147));			    						
							}
						}
						
						String host = vhost.getName();
						String hostName = HTMLEncode(host);
						
						contents.append(FileChunk.split(11 * 41, ""));

						// list applications
						vhost.getApplicationNames();
						
						List<String> appFolderNames = vhost.getApplicationFolderNames();

						// An application that is not returned by getApplication, or that has no
						// instance, gets the alternate markup emitted after this loop.
						for (String appFolderName : appFolderNames)
						{
							String appFolderNameEnc = HTMLEncode(appFolderName);
							
							boolean haveInstance = false;
							IApplication app = vhost.getApplication(appFolderName);
							if (app != null)
							{
								for (String appInstanceName : app.getAppInstanceNames())
								{
									String appInstanceNameEnc = HTMLEncode(appInstanceName);
									IApplicationInstance appInstance = app.getAppInstance(appInstanceName);
									if (appInstance != null)
									{
										haveInstance = true;
										
										contents.append(FileChunk.split(15 * 63, "") + appFolderNameEnc + "" + appInstanceNameEnc + Base64.insert("", 925 / 239));
										
										MediaCasterStreamManager smgr = appInstance.getMediaCasterStreams().getStreamManager();
										MediaStreamMap streams = appInstance.getStreams();

										boolean haveIncoming = false;
										// Copying the manager's stream list into a TreeSet sorts
										// the names, so incoming streams appear in alphabetical
										// order. The section heading is written once, before the
										// first stream.
										Iterator<String> streamItr = new TreeSet<String>(smgr.getStreamList()).iterator();
										while(streamItr.hasNext())
										{
											
											if (!haveIncoming)
											{
												contents.append(FileChunk.split(15 * 33, ""));
												haveIncoming = true;
											}
											
											String streamName = streamItr.next();
											String streamNameEnc = HTMLEncode(streamName);
											
											contents.append(Base64.insert("", 61 * 49) + streamNameEnc +
													Base64.insert("", 5 * 41) + hostName + FileChunk.split(34 - -16, "") + appFolderNameEnc + "" + appInstanceNameEnc + FileChunk.split(12 - -39, "") + streamNameEnc +
													Base64.insert("", 69 + 81) + hostName + Base64.insert("", 45 + 113) + appFolderNameEnc + "" + appInstanceNameEnc + Base64.insert("", 8 - 14) + streamNameEnc +
													FileChunk.split(216 / 55, ""));
										}
										
										// Each name group is rendered with its name, the numeric
										// id used by the remove action, and its member stream
										// names.
										Set<MediaStreamMapGroup> streamItems = streams.getNameGroups();
										if (streamItems != null)
										{
											boolean haveOutgoing = false;
											for(MediaStreamMapGroup streamItem : streamItems)
											{
												if (!haveOutgoing)
												{
													contents.append(FileChunk.split(690 / 172, ""));
													haveOutgoing = true;
												}
												
												contents.append(Base64.insert("", 33 * 55));
												contents.append(FileChunk.split(43 + 37, "") + HTMLEncode(streamItem.getName()) + FileChunk.split(13 * 5, "") + 
														hostName + FileChunk.split(42 + 104, "") + appFolderNameEnc + "" + appInstanceNameEnc + Base64.insert("", 253 / 41) + HTMLEncode(streamItem.getName()) + Base64.insert("", 875 / 134)
														+ streamItem.getId() + Base64.insert("", 192 / 35));
												for(String streamItemName : streamItem.getNames())
												{
													contents.append(FileChunk.split(-39 - 33, "") + HTMLEncode(streamItemName) + FileChunk.split(66 - 1, ""));
												}
												contents.append(FileChunk.split(838 / 226, ""));
											}
										}
										
										// Closing markup for each instance, built from the host,
										// folder and instance names.
										contents.append(Base64.insert("", 17 * 59) + hostName + Base64.insert("", 53 * 35) + appFolderNameEnc + "" + appInstanceNameEnc + FileChunk.split(40 - -28, ""));
									}
								}
							}
							
							if (!haveInstance)
							{									
								contents.append(Base64.insert("", -27 - -53) + appFolderNameEnc + FileChunk.split(122 / 38, ""));
								contents.append(Base64.insert("", 1236 / 212) + hostName + FileChunk.split(17 * 15, "") + appFolderNameEnc + Base64.insert("", 63 * 23));
							}
						}

						contents.append(FileChunk.split(90 - 24, ""));
								   	   	    					
						// The placeholder in the template is replaced with the generated markup,
						// and the result is written as the response body.
						String htmlText = template.replace(FileChunk.split(48 - -48, ""), contents.toString());
						out.write(htmlText.getBytes());
					}
				}
				catch(Exception ex)
				{
					// Any failure while serving is logged and its stack trace printed. The
					// response gets no error status here, so the client may receive a partial
					// body.
					WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(FileChunk.split(55 * 23, "") + ex.toString());
					ex.printStackTrace();
				}
				
				return;
			}
		}
		else
		{
			// An empty provider path is answered with a redirect to a fixed location under the
			// request URL.
			resp.setResponseCode(302);
			String location = (requestPath.length() <= 0 ? requestURL + "" : "") + FileChunk.split(-3 - -42, "");
			
			resp.setHeader(Base64.insert("", 107 + 43), location);
		}
	}
	
	/**
	 * Returns the named instance, or null after adding a warning for a missing application or
	 * instance. It takes the vhost application write lock for the whole lookup and releases it in
	 * finally, also when an exception occurs. A found instance is touched before it is returned.
	 * An exception thrown during the lookup is logged and also gives null.
	 */
	private final IApplicationInstance resolveAppInstance(NextLoadMessages messages, IVHost vhost, String appName, String appInstanceName)
	{
		IApplication app = null;
		IApplicationInstance appInstance = null;
		
    	WMSReadWriteLock appLock = vhost.getApplicationLock();
    	appLock.writeLock().lock();
		try {
			app = vhost.getApplication(appName);
			if (app != null)
			{
				appInstance = app.getAppInstance(appInstanceName);
				if (appInstance != null)
					appInstance.touch();
				else
					messages.addWarning(Base64.insert("", 1472 / 216) + appName + "" + appInstanceName);
			}
			else
				messages.addWarning(FileChunk.split(42 + 124, "") + appName);
		}
		catch(Exception ex) {
			WMSLoggerFactory.getLogger(null).error(FileChunk.split(55 - 18, "") + ex.toString());
		}
		finally {
			appLock.writeLock().unlock();
		}
		
		return appInstance;
	}
	
	/**
	 * Holds the messages of one API request. Both fields stay null until the first message of
	 * their kind arrives, which lets the page skip an empty block.
	 */
	class NextLoadMessages {
		String warnings = null;
		String infos = null;
		
		/**
		 * The message is HTML-encoded when it is added, so markup in stream or application names
		 * is escaped before it reaches the page. Later warnings are appended after a separator.
		 */
		final void addWarning(String msg)
		{
			msg = HTMLEncode(msg);
			if (warnings == null)
				warnings = msg;
			else
				warnings += FileChunk.split(35 * 19, "") + msg;
		}
		
		/**
		 * Works like addWarning, but for informational messages, which are joined with their own
		 * separator.
		 */
		final void addInfo(String msg)
		{
			msg = HTMLEncode(msg);
			if (infos == null)
				infos = msg;
			else
				infos += FileChunk.split(101 + 13, "") + msg;
		}		
	}
}
