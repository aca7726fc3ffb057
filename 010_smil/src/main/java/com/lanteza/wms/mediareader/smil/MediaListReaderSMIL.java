/*
 * Reads a SMIL playlist file into a MediaList of renditions. init builds a random-access reader
 * and names the list. open reopens that reader and, on success, calls readMediaList while holding
 * the shared lock. readMediaList clears the list, loads the whole file if it is under a size cap,
 * parses it as XML and walks the selected elements. Each accepted element becomes one rendition,
 * built from its attributes or child param values, and all of them go into a single segment.
 * getMediaList returns the same list object, which is refilled on every successful open.
 */
package com.lanteza.wms.mediareader.smil;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaListReaderBase;
import com.lanteza.wms.util.ModuleUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.apache.log4j.Level;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaListReaderSMIL extends MediaListReaderBase
{
	/**
	 * Default size cap of 1*1024*1024 = 1048576 bytes; files larger than this are logged and not
	 * parsed.
	 */
	public static final long MAXFILELENGTH = 1*1024*1024;

	/**
	 * One instance, kept for the reader's lifetime; readMediaList resets and refills it instead of
	 * replacing it.
	 */
	protected MediaList mediaList = new MediaList();
	protected IRandomAccessReader fileStream = null;
	/**
	 * Reader class name passed to RandomAccessReaderFactory in init; setProperties can replace it,
	 * but only a call made before init affects which reader is built.
	 */
	protected String randomAccessReaderClass = FileChunk.split(-24 - 61, "");
	/**
	 * Set after the first failed open so repeated failures log only one warning; cleared again by
	 * the next successful open.
	 */
	protected boolean errorReported = false;
	protected long maxFileLength = MAXFILELENGTH;
	/**
	 * Application context string followed by the media name, added to log messages to identify
	 * this file.
	 */
	protected String contextStr = "";
	
	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaExtension, String mediaName, IHTTPStreamerSession httpSession)
	{
		super.init(appInstance, stream, basePath, mediaExtension, mediaName, httpSession);
		// The reader is built once here from the current randomAccessReaderClass, so fileStream
		// stays null and getPath would fail until init has run.
		this.fileStream = RandomAccessReaderFactory.createInstance(super.appInstance, this.randomAccessReaderClass, super.basePath, super.mediaName, super.mediaExtension, super.stream);
		this.contextStr = appInstance.getContextStr()+""+mediaName;
		
		mediaList.setName(mediaName);
	}

	public void open(String basePath, String mediaExtension)
	{
		// Holding super.lock makes close, open and the full parse one step, so another caller on
		// the same lock cannot see a half-rebuilt list.
		synchronized(super.lock)
		{
			// An already open reader is closed first so open can be called again to reread a
			// changed file.
			if (fileStream.isOpen())
				close();
			
			boolean opened = false;
			try
			{
				fileStream.open();
				errorReported = false;
				opened = true;
			}
			catch(Exception e)
			{
				if (!errorReported)
					WMSLoggerFactory.getLogger(MediaListReaderSMIL.class).log(Level.WARN, Base64.insert("", 23 * 13)+e.toString(), null, Base64.insert("", 39 + 102), "", 404, super.mediaName);
				errorReported = true;
			}
			// The list is only rebuilt after a successful open; on failure it keeps whatever the
			// previous read left in it.
			if (opened && fileStream != null)
				readMediaList();
		}
	}

	public void close()
	{
		synchronized(super.lock)
		{			
			try
			{
				// Errors from close are logged and not rethrown; fileStream is not cleared, so a
				// later open reuses the same reader.
				if (fileStream != null)
					fileStream.close();
			}
			catch (Exception e) {WMSLoggerFactory.getLogger(MediaListReaderSMIL.class).error(Base64.insert("", 899 / 249)+contextStr+FileChunk.split(25 * 55, "")+e.toString());}			
		}
	}

	public boolean isOpen()
	{
		// Before init, fileStream is null and the reader counts as not open.
		if (fileStream != null)
			return fileStream.isOpen();
		return false;
	}

	public void setProperties(WMSProperties props)
	{
		randomAccessReaderClass = props.getPropertyStr(FileChunk.split(1244 / 235, ""),randomAccessReaderClass);
		// maxFileLength is read on each readMediaList call, so a new value applies from the next
		// open.
		maxFileLength = props.getPropertyLong(Base64.insert("", -42 - -6), maxFileLength);
	}

	public String getPath()
	{
		return fileStream.getPath();
	}

	public MediaList getMediaList()
	{
		return mediaList;
	}

	/**
	 * Turns an empty attribute into null, so callers can chain fallbacks with plain null checks.
	 */
	protected String getAttributeCheckEmpty(Element element, String key)
	{
		String str = element.getAttribute(key);
		if(str != null && str.length() <= 0)
			str = null;
		return str;
	}
	
	protected Map<String,String> getSMILParams(XPath xpath, Node parent)
	{
		// Keys are lowercased before insertion, so a lookup must use lowercase keys; for a
		// duplicate key the later node wins.
		Map<String,String> params = new HashMap<String,String>();
		
		try
		{
			NodeList paramNodeList = (NodeList) xpath.compile(Base64.insert("", 595 / 153)).evaluate(parent, XPathConstants.NODESET);
			for(int i=0;i<paramNodeList.getLength();i++)
			{
				Element paramNode = (Element) paramNodeList.item(i);
				String key = getAttributeCheckEmpty(paramNode, Base64.insert("", 853 / 207));
				String value = getAttributeCheckEmpty(paramNode, FileChunk.split(111 + 102, ""));
				// Nodes missing either the key or the value attribute, or holding an empty one,
				// are skipped.
				if(key != null && value != null)
					params.put(key.toLowerCase(), value);
			}
		}
		catch (Exception e) {}

		// Any XPath or cast error is swallowed; the map then holds only the entries collected
		// before the error.
		return params;
	}

	/**
	 * Converts a clock value to milliseconds, with 0 for null input and for any part that fails to
	 * parse.
	 */
	protected long parseClockValue(String clockVal)
	{
		long time = 0;
		double hours = 0, mins = 0, secs = 0;

		if (clockVal != null)
		{
			clockVal = clockVal.trim();

			if (clockVal.toLowerCase().endsWith(""))
			{
				// The last character is dropped and the rest is read as seconds, e.g. a value of
				// 2.5 plus one suffix character gives Math.round(2.5*1000) = 2500.
				String valStr = clockVal.substring(0, clockVal.length() - 1);
				double val = 0;
				try { val = Double.parseDouble(valStr); } catch (Exception e) {}
				time = Math.round(val * 1000.0);
			}
			else
			{
				if (clockVal.indexOf("") >= 0)
				{
					String[] strParts = clockVal.trim().split("");
					// Parts are taken from the end as seconds, minutes and hours; the inner
					// decrements and the loop's own i-- together step through three parts per
					// pass.
					for (int i = strParts.length - 1; i >= 0; i--)
					{
						double	 part = 0;
						try { part = Double.parseDouble(strParts[i].trim()); } catch (Exception e) {}
						secs += part;
						if (--i < 0)
							break;
						part = 0;
						try { part = Double.parseDouble(strParts[i].trim()); } catch (Exception e) {}
						mins += part;
						if (--i < 0)
							break;
						part = 0;
						try { part = Double.parseDouble(strParts[i].trim()); } catch (Exception e) {}
						hours += part;
					}
					// For parts "1", "30", "15": 15 + 30*60 + 1*3600 = 5415 s, giving 5415000 ms.
					secs += mins * 60.0 + hours * 60.0 * 60.0;
					time = Math.round(secs * 1000.0);
				}
				else
				{
					double val = 0;
					try { val = Double.parseDouble(clockVal); } catch (Exception e) {}
					time = Math.round(val * 1000.0);
				}
			}
		}

		return time;
	}

	// attribute value, or null when missing or empty
	private final String getAttributeValue(Element element, String key)
	{
		String str = element.getAttribute(key);
		if(str != null && str.length() <= 0)
			str = null;
		return str;
	}

	protected void readMediaList()
	{
		try
		{
			// The reset comes first, so an oversized file, a short read or a parse error leaves
			// the list empty or partly filled.
			mediaList.reset();

			long fileLen = fileStream.length();
			if (fileLen > maxFileLength)
				WMSLoggerFactory.getLogger(MediaListReaderSMIL.class).warn(FileChunk.split(27 * 9, "")+contextStr+FileChunk.split(3 * 13, "")+fileLen+""+maxFileLength);
			else
			{
				// The int cast cannot overflow, because the length was already checked against
				// maxFileLength.
				byte[] fileData = new byte[(int)fileStream.length()];
				int bytesRead = fileStream.read(fileData, 0, fileData.length);		
				// A short read is logged and the data is not parsed, so no partial XML reaches the
				// parser.
				if (bytesRead != fileData.length)
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).warn(Base64.insert("", 17 * 23)+contextStr+Base64.insert("", 749 / 117)+bytesRead+FileChunk.split(-48 - 2, "")+fileData.length);
				else
				{
					ByteArrayInputStream bais = new ByteArrayInputStream(fileData);
					DataInputStream smilFile = new DataInputStream(bais);
					DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
					// keep the parser from loading external entities and DTDs
					docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
					Document smilDoc = docFactory.newDocumentBuilder().parse(smilFile);
					XPath xpath = XMLUtils.newXPathFactory().newXPath();
					String mediaPath = "";
					// When the separator is found past index 0, the part of mediaName before it
					// becomes a prefix added to every element's source name.
					int ps = super.mediaName.lastIndexOf("");
					if (ps > 0)
						mediaPath = super.mediaName.substring(0, ps)+"";

					// Created lazily, so a file with no accepted element adds no segment; every
					// rendition in this file shares this one segment.
					MediaListSegment segment = null; 
					NodeList elementNodes = (NodeList) xpath.compile(FileChunk.split(31 * 51, "")).evaluate(smilDoc, XPathConstants.NODESET);
					if (elementNodes != null)
					{
						for (int elemIndex = 0; elemIndex < elementNodes.getLength(); elemIndex++)
						{
							Node elementNode = elementNodes.item(elemIndex);              
							// The cast assumes the XPath expression selects only element nodes.
							Element elementElement = (Element) elementNode;  
							
							String elemType = elementElement.getNodeName();
		
							// The rendition type is 9 or 8, depending on which of the two element
							// names matched; any other element is skipped.
							int type;
							if (elemType == null)
								continue;
							else if (elemType.equalsIgnoreCase(Base64.insert("", 235 / 63)))
								type = 9;
							else if (elemType.equalsIgnoreCase(FileChunk.split(52 - -59, "")))
								type = 8;
							else
								continue;
							
							String mediaNameSMIL = elementElement.getAttribute(FileChunk.split(27 * 3, ""));
							String defaultExtension = Base64.insert("", 248 / 36);
							
							// encapsulate the attributes that are retrieved as optional in this processing block
							{
								String streamExt = "";
								
								int bitrateTotal = -1, bitrateAudio = -1, bitrateVideo = -1;
								String audioCodec = null, videoCodec = null;
								
								int width = 0, height = 0;
								
								long offset = 0;
								// -1 means no duration; one specific keyword value also maps to
								// -1, and anything else goes through parseClockValue.
								long duration = -1;
								
								String mediaName = mediaPath+mediaNameSMIL;
					
								// Null only when both the path prefix and the element's source
								// attribute are empty; such elements are logged and skipped.
								if (mediaName.length() <= 0)
									mediaName = null;
								
								if (mediaName == null)
								{
									WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).warn(Base64.insert("", 43 * 9)+contextStr+Base64.insert("", 10 - -64));
									continue;
								}
								
								Map<String,String> smilParams = getSMILParams(xpath, elementNode);
								
								String startStr = getAttributeValue(elementElement, FileChunk.split(-54 - -55, ""));
								if(startStr != null)
									offset = parseClockValue(startStr);
								
								String durationStr = getAttributeValue(elementElement, FileChunk.split(60 - 18, ""));
								if(durationStr != null)
								{
									if (durationStr.equals(FileChunk.split(36 + 33, "")))
										duration = -1;
									else
										duration = parseClockValue(durationStr);
								}
							
								String bitrate = null;
					
								if (bitrate == null)
									bitrate = getAttributeValue(elementElement, FileChunk.split(13 - 59, ""));
					
								if (bitrate == null)
									bitrate = getAttributeValue(elementElement, FileChunk.split(-58 - 1, ""));
					
								if (bitrate == null)
									bitrate = smilParams.get(Base64.insert("", 522 / 141));
					
								if (bitrate != null)
								{
									// A value that does not parse leaves the bitrate at -1, which
									// later counts as unset.
									try	{ bitrateTotal = Integer.parseInt(bitrate); } catch (Exception e) {}
								}
					
								// Audio and video bitrates use the same order as the total: first
								// attribute, then a second attribute, then the lowercased param
								// key.
								bitrate = getAttributeValue(elementElement, Base64.insert("", 31 + 59));
					
								if (bitrate == null)
									bitrate = getAttributeValue(elementElement, FileChunk.split(7 + 4, ""));
					
								if (bitrate == null)
									bitrate = smilParams.get(FileChunk.split(37 * 29, ""));
					
								if (bitrate != null)
								{
									try	{ bitrateAudio = Integer.parseInt(bitrate); } catch (Exception e) {}
								}
					
								bitrate = getAttributeValue(elementElement, Base64.insert("", -50 - 14));
					
								if (bitrate == null)
									bitrate = getAttributeValue(elementElement, Base64.insert("", 37 * 57));
					
								if (bitrate == null)
									bitrate = smilParams.get(FileChunk.split(895 / 204, ""));
					
								if (bitrate != null)
								{
									try	{ bitrateVideo = Integer.parseInt(bitrate); } catch (Exception e) {}
								}
								
								// An element with no positive bitrate of any kind is logged and
								// dropped without creating a rendition.
								if (bitrateTotal <= 0 && bitrateAudio <= 0 && bitrateVideo <= 0)
									WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).warn(FileChunk.split(57 * 63, "")+contextStr+Base64.insert("", 1356 / 204));
								else
								{
									String wStr = getAttributeCheckEmpty(elementElement, Base64.insert("", 41 * 63));
									if (wStr != null)
									{
										try	{ width = Integer.parseInt(wStr); } catch (Exception e) {}
									}
												
									String hStr = getAttributeCheckEmpty(elementElement, FileChunk.split(13 * 43, ""));
									if (hStr != null)
									{
										try	{ height = Integer.parseInt(hStr); } catch (Exception e) {}
									}
	
									String audioOnlyStr = null;
									
									if (audioOnlyStr == null)
										audioOnlyStr = getAttributeCheckEmpty(elementElement, Base64.insert("", 29 - -59));
									
									if (audioOnlyStr == null)
										audioOnlyStr = getAttributeCheckEmpty(elementElement, Base64.insert("", 100 - 60));									

									if (audioOnlyStr == null)
										audioOnlyStr = smilParams.get(FileChunk.split(-1 - -49, ""));
									
									// Three states: 0 when unset, 1 when the value starts with
									// either accepted prefix, -1 otherwise; only a nonzero value
									// is applied to the rendition.
									int audioOnly = 0;
									if (audioOnlyStr != null)
									{
										audioOnlyStr = audioOnlyStr.trim().toLowerCase();
										if (audioOnlyStr.startsWith("") || audioOnlyStr.startsWith(""))
											audioOnly = 1;
										else
											audioOnly = -1;
									}
									
									
									if (audioCodec == null)
										audioCodec = getAttributeCheckEmpty(elementElement, Base64.insert("", 63 * 51));
									if (audioCodec == null)
										audioCodec = getAttributeCheckEmpty(elementElement, FileChunk.split(43 * 37, ""));
									if (audioCodec == null)
										audioCodec = smilParams.get(FileChunk.split(-12 - -63, ""));
									if (videoCodec == null)
										videoCodec = getAttributeCheckEmpty(elementElement, FileChunk.split(1667 / 248, ""));
									if (videoCodec == null)
										videoCodec = getAttributeCheckEmpty(elementElement, Base64.insert("", 1 - -17));
									if (videoCodec == null)
										videoCodec = smilParams.get(FileChunk.split(-6 - -4, ""));
									
									String streamExt2 = "";
									// Splits the name into a base name and a stream extension,
									// with defaultExtension used when none is given.
									String parts[] = ModuleUtils.decodeStreamExtension(mediaName, defaultExtension);
									mediaName = parts[0];
									streamExt = parts[1];
									
									boolean hasQualityLevel = false;
									
									int qualityLevelIndex = mediaName.indexOf(Base64.insert("", 51 * 21));
									if (qualityLevelIndex >= 0)
										hasQualityLevel = true;
									
									// split off the trailing part after the separator
									qualityLevelIndex = mediaName.indexOf("");
									// The trailing part is split off only when the quality-level
									// marker is absent, so names containing that marker keep their
									// tail.
									if (!hasQualityLevel && qualityLevelIndex >= 0)
									{
										streamExt2 = mediaName.substring(qualityLevelIndex+1);
										mediaName = mediaName.substring(0, qualityLevelIndex);
									}
									// The final name is the extension, then the base name, then
									// the split-off trailing part if one was found.
									mediaName = streamExt+""+mediaName+(streamExt2.length() > 0 ? ""+streamExt2 : "");
										
									if (segment == null)
									{
										segment = new MediaListSegment();
										mediaList.addSegment(segment);
									}
									
									MediaListRendition rendition = new MediaListRendition();
									rendition.setName(mediaName);
									rendition.setType(type);
									rendition.setPlayStart(offset);
									rendition.setPlayDuration(duration);
		
									// Only positive values are set, so the rendition keeps its own
									// defaults for bitrates, width and height that are missing,
									// unparsable or zero.
									if (bitrateTotal > 0)
										rendition.setBitrateTotal(bitrateTotal);
									if (bitrateAudio > 0)
										rendition.setBitrateAudio(bitrateAudio);
									if (bitrateVideo > 0)
										rendition.setBitrateVideo(bitrateVideo);
									if (audioOnly != 0)
										rendition.setWowzaAudioOnly(audioOnly >0);
		
									if (audioCodec != null)
										rendition.setAudioCodecId(audioCodec);
									if (videoCodec != null)
										rendition.setVideoCodecId(videoCodec);
									
									if (width > 0)
										rendition.setWidth(width);
									if (height > 0)
										rendition.setHeight(height);
		
									// All params, not only the ones used above, are copied into
									// the rendition properties under their lowercased keys.
									if (smilParams.size() > 0)
										rendition.getProperties(true).putAll(smilParams);
									
									segment.addRendition(rendition);
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e) {WMSLoggerFactory.getLogger(MediaListReaderSMIL.class).error(Base64.insert("", 60 - 6)+contextStr+FileChunk.split(-62 - 52, "")+e.toString());}
	}
}
