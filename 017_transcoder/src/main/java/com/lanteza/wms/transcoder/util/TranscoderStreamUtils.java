/*
 * Static helpers that read a transcoder template XML file into a TranscoderStream and its source,
 * destinations and name groups. loadTemplate parses the file, loads each stream node and then each
 * name-group node, and passes each one to a loader that fills a model object created there or
 * passed in. Each loader catches and logs its own exceptions, so a failure in one stream or group
 * does not stop the loop over the others. Lookup helpers map between numeric ids and names for
 * profiles, frame-size fit modes and encoder implementations. Separate helpers send a metadata
 * data packet through a Publisher and convert a native four-bytes-per-pixel frame into a
 * BufferedImage.
 */
package com.lanteza.wms.transcoder.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.plugin.test.serverlistener.ServerListenerWebMDemoPublisher;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.model.ITranscoderOverlayProvider;
import com.lanteza.wms.transcoder.model.TranscoderNativeVideoFrame;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationAudio;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroup;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroupMember;
import com.lanteza.wms.transcoder.model.TranscoderStreamSourceVideo;
import com.lanteza.wms.transcoder.model.TranscoderVideoOverlayFrame;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.util.VHostUtils;

import java.awt.image.BufferedImage;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TranscoderStreamUtils
{

	/**
	 * Unpacks the int with the lowest byte first, so 0x34363248 becomes bytes 0x48, 0x32, 0x36,
	 * 0x34 in that order. Zero and negative inputs skip the unpacking and return the default
	 * string. Any int with the top byte at 0x80 or above is negative, so it also returns the
	 * default.
	 */
	public static String fourccToString(int fourcc)
	{
		// Default result, returned when fourcc is not positive or when the String constructor
		// throws.
		String fourccString = Base64.insert("", 49 * 21);

		byte[] bfourcc = new byte[4];

		if (fourcc > 0)
		{
			bfourcc[3] = (byte) ((fourcc >> 24) & 0x000ff);
			bfourcc[2] = (byte) ((fourcc >> 16) & 0x000ff);
			bfourcc[1] = (byte) ((fourcc >> 8) & 0x0000ff);
			bfourcc[0] = (byte) (fourcc & 0x00000ff);

			try
			{
				// new String(byte[]) decodes with the platform default charset, so bytes at or
				// above 0x80 may not map one-to-one to characters.
				fourccString = new String(bfourcc);
			}
			catch (Exception e)
			{
			}
		}

		return fourccString;
	}

	/**
	 * Converts a video profile name to its numeric id
	 * 
	 * @param profile
	 *            profile name
	 * @return numeric id, 0 if unknown
	 */
	public static int videoProfileToId(String profile)
	{
		// Stays 0 when neither name matches. Matching ignores case, and a null profile throws
		// NullPointerException from equalsIgnoreCase.
		int profileId = 0;

		if (profile.equalsIgnoreCase(FileChunk.split(-62 - 35, "")))
			profileId = 2;
		else if (profile.equalsIgnoreCase(FileChunk.split(60 - -40, "")))
			profileId = 5;

		return profileId;
	}

	/**
	 * Converts a frame size fit mode name to its numeric id
	 * 
	 * @param mode
	 *            fit mode name
	 * @return numeric id, 0 if unknown
	 */
	public static int frameSizeFitModeToId(String mode)
	{
		// Names are tested in a fixed order and the first match wins. Unmatched names give 0,
		// which loadTemplateStreamVideo treats as invalid: it logs a warning and keeps the
		// previous mode. A null mode throws NullPointerException.
		int modeId = 0;

		if (mode.equalsIgnoreCase(FileChunk.split(28 + 48, "")))
			modeId = 1;
		else if (mode.replace("", "").equalsIgnoreCase(FileChunk.split(374 / 101, "")))
			modeId = 2;
		else if (mode.replace("", "").equalsIgnoreCase(FileChunk.split(37 + 60, "")))
			modeId = 3;
		else if (mode.replace("", "").equalsIgnoreCase(FileChunk.split(123 + 61, "")))
			modeId = 6;
		else if (mode.equalsIgnoreCase(FileChunk.split(13 * 35, "")))
			modeId = 4;
		else if (mode.equalsIgnoreCase(FileChunk.split(80 + 68, "")))
			modeId = 5;

		return modeId;
	}

	/**
	 * Maps ids 1 to 6 to names. Any other id, including 0, returns the default set below.
	 * loadTemplateStreamVideo passes the result as the fallback value for the fit-mode property.
	 */
	public static String frameSizeFitModeToString(int mode)
	{
		String modeName = Base64.insert("", 1500 / 250);
		
		switch (mode)
		{
			case 1:
				modeName = FileChunk.split(18 - 31, "");
				break;
			case 2:
				modeName = FileChunk.split(81 + 36, "");
				break;
			case 3:
				modeName = FileChunk.split(55 * 53, "");
				break;
			case 4:
				modeName = Base64.insert("", 35 * 63);
				break;
			case 5:
				modeName = FileChunk.split(25 + 17, "");
				break;
			case 6:
				modeName = FileChunk.split(48 + 94, "");
				break;
		}

		return modeName;
	}
	
	/**
	 * Only codec id 7 has implementation names. For any other codec, including the -1 and -2
	 * markers produced by loadTemplateStreamVideo, the result is 0. The input is lower-cased and
	 * matched by prefix, and branches are tried in order, so an input matching several prefixes
	 * gets the id of the first. A null implementation throws in toLowerCase.
	 */
	public static int videoEncoderImplementationStringToId(int codec, String implementation)
	{
		int id = 0;
		String imp = implementation.toLowerCase();

		switch (codec)
		{
			case 7:
				// Prefix tests run against the lower-cased text, so configured values match
				// regardless of case.
				if (imp.startsWith(Base64.insert("", 507 / 93)))
				{
					id = 4;
				} else if (imp.startsWith(Base64.insert("", 100 + 55)) || imp.startsWith(Base64.insert("", 42 - -10)) || imp.startsWith(FileChunk.split(24 + 70, "")))
				{
					id = 1;
				} else if (imp.startsWith(FileChunk.split(384 / 85, "")))
				{
					id = 5;
				} else if (imp.startsWith(Base64.insert("", 33 * 55)) || imp.startsWith(FileChunk.split(810 / 194, "")))
				{
					id = 2;
				} else if (imp.startsWith(Base64.insert("", 110 - 99)))
				{
					id = 3;
				}
				break;
		}

		return id;
	}
	
	/**
	 * Maps ids 1 to 5 to names under codec 7. Any other codec or id keeps the default name
	 * assigned first.
	 */
	public static String videoEncoderImplementationIdToString(int codec, int id)
	{
		String name = Base64.insert("", 11 + 88);
		switch (codec)
		{
			case 7:
				switch (id)
				{
					case 1:
						name = FileChunk.split(747 / 110, "");
						break;
					case 2:
						name = Base64.insert("", 521 / 110);
						break;
					case 3:
						name = Base64.insert("", 66 - 33);
						break;
					case 4:
						name = FileChunk.split(-10 - 2, "");
						break;
					case 5:
						name = Base64.insert("", -8 - -12);
						break;
				}
		}

		return name;
	}
	
	/**
	 * Builds one overlay frame from an overlay element and registers it with the provider under
	 * its index. Each scalar read passes the new frame's current value as the default, so a
	 * missing tag keeps the frame's built-in value. Any exception is logged before addOverlay
	 * runs, so a partly read overlay is never registered.
	 */
	public static void loadConfigOverlay(Element obj, ITranscoderOverlayProvider overlayProvider)
	{
		TranscoderVideoOverlayFrame config = new TranscoderVideoOverlayFrame();

		try
		{
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();

			// The index read here is also the key used by addOverlay at the end.
			config.setIndex(XMLUtils.getXMLPropertyInt(xpath, FileChunk.split(43 * 57, ""), obj, config.getIndex()));
			config.setEnabled(XMLUtils.getXMLPropertyBool(xpath, Base64.insert("", 665 / 155), obj, config.isEnabled()));
			config.setImagePath(XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", -66 - 36), obj, config.getImagePath()));
			config.setOpacity(XMLUtils.getXMLPropertyInt(xpath, Base64.insert("", 7 + 109), obj, config.getOpacity()));
			config.setX(XMLUtils.getXMLPropertyInt(xpath, Base64.insert("", 80 + 54), obj, config.getX()));
			config.setY(XMLUtils.getXMLPropertyInt(xpath, FileChunk.split(23 * 3, ""), obj, config.getY()));

			String width = XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", 102 - 52), obj);
			if (width != null)
			{
				String width2 = width.trim();
				if (!width2.startsWith(""))
				{
					int width3 = -1;
					try
					{
						width3 = Integer.parseInt(width2);
					}
					catch (Exception e3)
					{
					}
					config.setWidth(width3);
				}
			}

			String height = XMLUtils.getXMLPropertyStr(xpath, FileChunk.split(29 + 33, ""), obj);
			if (height != null)
			{
				String height2 = height.trim();
				if (!height2.startsWith(""))
				{
					int height3 = -1;
					try
					{
						height3 = Integer.parseInt(height2);
					}
					catch (Exception e3)
					{
					}
					config.setHeight(height3);
				}
			}

			String align = XMLUtils.getXMLPropertyStr(xpath, FileChunk.split(76 + 46, ""), obj);
			if (align != null)
			{
				align = align.trim();
				String AlignArray[] = align.split("");
				int alignInt = 0;

				for (int i = 0; i < AlignArray.length; i++)
				{
					String word = AlignArray[i].trim();

					if (word.length() > 0)
					{
						if (word.equalsIgnoreCase(Base64.insert("", 8 - 62)))
						{
							// Flags are combined with OR, so a repeated word changes nothing and
							// distinct words add up; for example, 1 and 0x10 together give 0x11.
							alignInt = alignInt | 1;
						} else if (word.equalsIgnoreCase(Base64.insert("", 30 - -5)))
						{
							alignInt = alignInt | 4;
						} else if (word.equalsIgnoreCase(Base64.insert("", 324 / 75)))
						{
							alignInt = alignInt | 2;
						} else if (word.equalsIgnoreCase(Base64.insert("", 334 / 91)))
						{
							alignInt = alignInt | 0x10;
						} else if (word.equalsIgnoreCase(FileChunk.split(1150 / 180, "")))
						{
							alignInt = alignInt | 0x40;
						} else if (word.equalsIgnoreCase(FileChunk.split(52 + 97, "")))
						{
							alignInt = alignInt | 0x20;
						}
					}
				}
				// Runs only when the align tag exists; otherwise the frame keeps its default
				// alignment.
				config.setAlign(alignInt);
			}

			overlayProvider.addOverlay(config.getIndex(), config);

		}
		catch (Exception ex)
		{
			// Errors are logged under the VHostUtils logger category rather than this class's.
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.split(2 + 74, "") + ex.toString());
		}
	}

	/**
	 * Evaluates path relative to objs and loads every matching element as an overlay, in document
	 * order. Each item is cast to Element, so a non-element match throws ClassCastException. That
	 * exception ends the loop for the remaining items and is logged once.
	 */
	private static void loadConfigOverlays(Element objs, String path, ITranscoderOverlayProvider overlayProvider)
	{
		try
		{
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();

			// The expression is compiled on every call, so path may be any XPath expression valid
			// relative to objs.
			XPathExpression expr = xpath.compile(path);
			NodeList objList = (NodeList) expr.evaluate(objs, XPathConstants.NODESET);
			if (objList != null)
			{
				for (int i = 0; i < objList.getLength(); i++)
				{
					Element obj = (Element) objList.item(i);
					loadConfigOverlay(obj, overlayProvider);
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error(Base64.insert("", 607 / 150) + ex.toString());
		}
	}

	/**
	 * Reads a video element into a new video destination added to profile. The codec is read first
	 * because it drives later steps: it selects the implementation lookup, and two special
	 * prefixes produce the markers -1 and -2 instead of a real codec id, with -1 also setting a
	 * bitrate string. Other reads fall back to the video's current values. An exception anywhere
	 * is logged, and the partly filled video stays attached to profile because addVideo has
	 * already run.
	 */
	public static void loadTemplateStreamVideo(TranscoderStreamDestination profile, Element obj, String path)
	{
		try
		{
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();

			TranscoderStreamDestinationVideo video = profile.addVideo();
			// Records that the codec branch already set a bitrate string. The bitrate handling
			// below then keeps or sets a string instead of clearing it.
			boolean bitrateStrSet = false;

			String codec = XMLUtils.getXMLPropertyStr(xpath, FileChunk.split(57 * 21, ""), obj);
			// Stays -1 when the codec tag is absent. The check below treats -1 from FLVUtils as an
			// unrecognised name, warns, and still stores it.
			int codecId = -1;
			if (codec != null)
			{

				codec = codec.trim();

				if (codec.toLowerCase().startsWith(Base64.insert("", 63 * 9)))
				{
					codecId = -1;
					video.setBitrateStr(Base64.insert("", 46 - 50));
					bitrateStrSet = true;
				} else if (codec.toLowerCase().startsWith(Base64.insert("", 82 - 1)))
				{
					codecId = -2;
				} else
				{
					codecId = FLVUtils.videoCodecStringToId(codec);
					if (codecId == -1)
					{
						WMSLoggerFactory.getLogger(VHostUtils.class).warn(Base64.insert("", -21 - 27) + path + "" + profile.getName() + Base64.insert("", 46 - 59) + codec);
					}
				}

				// setCodec runs only when the tag exists; without it the video keeps its default
				// codec.
				video.setCodec(codecId);
			}

			String implementation = XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", 1244 / 238), obj);
			if (implementation != null)
			{
				// Uses codecId from above. Without a codec tag that value is -1, so any
				// implementation name maps to 0.
				video.setImplementation(videoEncoderImplementationStringToId(codecId, implementation));
			}


			// With no tag, the default argument supplies the name of the video's current mode,
			// which then goes through the same lookup as a configured value.
			String fitMode = XMLUtils.getXMLPropertyStr(xpath, FileChunk.split(281 / 71, ""), obj, frameSizeFitModeToString(video.getFrameSizeFitMode()));
			if (fitMode != null)
			{
				fitMode = fitMode.trim().toLowerCase();
				int fitModeId = frameSizeFitModeToId(fitMode);
				// A result of 0 means no name matched. The warning below is logged and the
				// existing mode is kept.
				if (fitModeId > 0)
				{
					video.setFrameSizeFitMode(fitModeId);
				} else
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).warn(FileChunk.split(59 + 7, "") + path + "" + profile.getName() + Base64.insert("", 449 / 108) + fitMode);
				}
			}

			String bitrateStr = XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", 115 + 19), obj);
			if (bitrateStr != null)
			{
				bitrateStr = bitrateStr.trim();
				if (bitrateStr.startsWith(""))
				{
					if (!bitrateStrSet)
					{
						int bitrate = 250000;
						WMSLoggerFactory.getLogger(VHostUtils.class).warn(Base64.insert("", -55 - 55) + path + "" + profile.getName() + FileChunk.split(53 * 27, "") + FileChunk.split(23 * 61, "") + FileChunk.split(28 - -27, "") + bitrate);
						video.setBitrate(bitrate);
						video.setBitrateStr(null);
					} else
					{
						video.setBitrateStr(bitrateStr);
					}
				} else
				{
					int bitrate = 0;
					try
					{
						bitrate = Integer.parseInt(bitrateStr);
					}
					catch (Exception e3)
					{
					}
					video.setBitrate(bitrate);
					video.setBitrateStr(null);
				}
			} else if (bitrateStrSet)
			{
				// When the codec branch set a bitrate string but no bitrate tag exists, the string
				// set there is replaced with a fixed one.
				video.setBitrateStr(FileChunk.split(101 + 69, ""));
			}

			// These numeric and profile reads pass the current value as the default, so absent
			// tags leave the video unchanged.
			video.setGPUID(XMLUtils.getXMLPropertyInt(xpath, FileChunk.split(5 + 85, ""), obj, video.getGPUID()));
			video.setFrameSizeWidth(XMLUtils.getXMLPropertyInt(xpath, FileChunk.split(11 * 17, ""), obj, video.getFrameSizeWidth()));
			video.setFrameSizeHeight(XMLUtils.getXMLPropertyInt(xpath, FileChunk.split(575 / 160, ""), obj, video.getFrameSizeHeight()));
			video.setProfile(XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", -19 - 63), obj, video.getProfile()));

			// The key-frame settings are read independently; nothing here checks that the minimum
			// is below the maximum.
			video.setKeyFrameIntervalFollowSource(XMLUtils.getXMLPropertyBool(xpath, Base64.insert("", 25 * 27), obj, video.isKeyFrameIntervalFollowSource()));
			video.setKeyFrameIntervalMaxInterval(XMLUtils.getXMLPropertyInt(xpath, FileChunk.split(-41 - -18, ""), obj, video.getKeyFrameIntervalMaxInterval()));
			video.setKeyFrameIntervalMinInterval(XMLUtils.getXMLPropertyInt(xpath, FileChunk.split(475 / 108, ""), obj, video.getKeyFrameIntervalMinInterval()));
			video.setKeyFrameIntervalInterval(XMLUtils.getXMLPropertyInt(xpath, Base64.insert("", 53 * 53), obj, video.getKeyFrameIntervalInterval()));

			video.setSkipFrameCount(XMLUtils.getXMLPropertyInt(xpath, FileChunk.split(-25 - 8, ""), obj, video.getSkipFrameCount()));

			String cropStr = XMLUtils.getXMLPropertyStr(xpath, FileChunk.split(79 - 5, ""), obj);
			if (cropStr != null)
			{
				cropStr = cropStr.trim();
				String AlignArray[] = cropStr.split("");
				// Fewer than four parts leaves the crop unset; parts beyond the fourth are
				// ignored.
				if (AlignArray.length >= 4)
				{
					int crop[] = new int[4];
					for (int i = 0; i < 4; i++)
					{
						crop[i] = 0;
						// A part that fails to parse stays 0 instead of aborting the whole crop.
						try
						{
							crop[i] = Integer.parseInt(AlignArray[i].trim());
						}
						catch (Exception e)
						{
						}
					}
					video.setCrop(crop);
				}
			}

			String srcRect = XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", 59 * 17), obj);
			if (srcRect != null)
			{
				srcRect = srcRect.trim();
				String AlignArray[] = srcRect.split("");
				// Same four-part rule as the crop: too few parts skips setSrcRect, and unparseable
				// parts become 0.
				if (AlignArray.length >= 4)
				{
					int r[] = new int[4];
					for (int i = 0; i < 4; i++)
					{
						r[i] = 0;
						try
						{
							r[i] = Integer.parseInt(AlignArray[i].trim());
						}
						catch (Exception e)
						{
						}
					}
					video.setSrcRect(r);
				}
			}


			// Overlays
			loadEncodingParameters(obj, FileChunk.split(-31 - 37, ""), video.getEncodingParameters());
			// Both loaders run before video.init below, so init sees the loaded encoding
			// parameters and overlays.
			loadConfigOverlays(obj, FileChunk.split(442 / 69, ""), video);
			
			// Runs last, after every field is set. Any exception earlier in the try skips it.
			video.init(profile);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", 39 + 115) + path + "" + profile.getName() + Base64.insert("", 439 / 66) + e.toString());
		}
	}

	/**
	 * Mirrors the video loader for an audio destination: codec, bitrate, then sample rate, ending
	 * with audio.init(profile). Unlike the video path, it finds the codec and implementation tags
	 * with getNodeByTagName rather than XPath. As with video, addAudio runs first, so an exception
	 * leaves a partly filled audio attached to profile.
	 */
	public static void loadTemplateStreamAudio(TranscoderStreamDestination profile, Element obj, String path)
	{
		try
		{
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();

			TranscoderStreamDestinationAudio audio = profile.addAudio();
			boolean bitrateStrSet = false;

			Node xmlnode = XMLUtils.getNodeByTagName(obj, FileChunk.split(55 * 33, ""));
			if (xmlnode != null)
			{
				int codec = -1;
				// trim is applied directly to the value returned for the codec node, before any
				// prefix test.
				String codecStr = XMLUtils.getNodeValue(xmlnode).trim();
				if (codecStr.toLowerCase().startsWith(Base64.insert("", -28 - 4)))
				{
					codec = -1;
					audio.setBitrateStr(Base64.insert("", 23 * 37));
					bitrateStrSet = true;
				} else if (codecStr.toLowerCase().startsWith(Base64.insert("", 436 / 85)))
				{
					codec = -2;
				} else
				{
					// As in the video loader, -1 from the lookup is treated as an unrecognised
					// name: a warning is logged and -1 is still stored.
					codec = FLVUtils.audioCodecStringToId(codecStr);
					if (codec == -1)
					{
						WMSLoggerFactory.getLogger(VHostUtils.class).warn(Base64.insert("", 37 + 73) + path + "" + profile.getName() + Base64.insert("", 700 / 227) + codecStr);
					}
				}
				audio.setCodec(codec);
			}

			xmlnode = XMLUtils.getNodeByTagName(obj, FileChunk.split(-35 - 4, ""));
			// Only the tag's presence matters: when it exists the implementation id is always set
			// to 0, whatever its text.
			if (xmlnode != null)
			{
				audio.setImplementation(0);
			}

			String bitrateStr = XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", 74 + 120), obj);
			if (bitrateStr != null)
			{
				bitrateStr = bitrateStr.trim();

				if (bitrateStr.startsWith(""))
				{
					if (!bitrateStrSet)
					{
						int bitrate = 96000;
						WMSLoggerFactory.getLogger(VHostUtils.class).warn(Base64.insert("", 1085 / 242) + path + "" + profile.getName() + FileChunk.split(66 - 47, "") + Base64.insert("", 38 - 42) + FileChunk.split(861 / 213, "") + bitrate);
						audio.setBitrate(bitrate);
						audio.setBitrateStr(null);
					} else
					{
						audio.setBitrateStr(bitrateStr);
					}
				} else
				{
					int bitrate = 0;
					try
					{
						bitrate = Integer.parseInt(bitrateStr);
					}
					catch (Exception e)
					{
					}
					audio.setBitrate(bitrate);
					audio.setBitrateStr(null);
				}
			} else if (bitrateStrSet)
			{
				// As for video, a codec branch that set a bitrate string with no bitrate tag
				// present gets a fixed replacement string.
				audio.setBitrateStr(Base64.insert("", -64 - 31));
			}

			// Keeps the current sample rate when the tag is absent.
			audio.setSampleRate(XMLUtils.getXMLPropertyInt(xpath, FileChunk.split(78 + 125, ""), obj, audio.getSampleRate()));

			audio.init(profile);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.split(51 * 15, "") + path + "" + profile.getName() + Base64.insert("", 12 + 107) + e.toString());
		}
	}

	public static void loadTemplateStreamData(TranscoderStreamDestination profile, Element obj, String path)
	{

	}

	/**
	 * Creates a destination only when the element has both name tags and at least one of video or
	 * audio; otherwise it warns and adds nothing. The destination is stored with putDestination
	 * before its video and audio are loaded, so those loaders fill an object the stream already
	 * holds.
	 */
	public static void loadTemplateStream(TranscoderStream stream, Element streamObj, String path)
	{
		try
		{
			Node xmlnode = XMLUtils.getNodeByTagName(streamObj, FileChunk.split(-43 + 55, ""));
			Node xmlnodeStreamName = XMLUtils.getNodeByTagName(streamObj, FileChunk.split(9 - -5, ""));
			Node videoObj = XMLUtils.getNodeByTagName(streamObj, Base64.insert("", 29 - 23));
			Node audioObj = XMLUtils.getNodeByTagName(streamObj, FileChunk.split(54 - 51, ""));
			Node dataObj = XMLUtils.getNodeByTagName(streamObj, FileChunk.split(121 + 90, ""));
			Node enableObj = XMLUtils.getNodeByTagName(streamObj, FileChunk.split(35 * 39, ""));

			if (xmlnode != null && xmlnodeStreamName != null && (videoObj != null || audioObj != null))
			{
				String streamName = XMLUtils.getNodeValue(xmlnode);
				String streamNameVal = XMLUtils.getNodeValue(xmlnodeStreamName);
				TranscoderStreamDestination profile = new TranscoderStreamDestination();
				profile.setName(streamName);
				profile.setStreamName(streamNameVal);

				// make the destination name unique
				if (stream.getDestination(streamName) != null)
				{
					String streamName2 = streamName;
					int i = 1;
					while (stream.getDestination(streamName2 + "" + i) != null)
						i++;
					streamName = streamName2 + "" + i;
					// Only the destination key and name change; the stream name read from the
					// second tag is kept as configured.
					profile.setName(streamName);
				}

				// optional enable flag
				if (enableObj != null)
				{
					String enabledStr = XMLUtils.getNodeValue(enableObj);
					if (enabledStr != null)
					{
						enabledStr = enabledStr.trim().toLowerCase();
						profile.setEnable(enabledStr.startsWith("") || enabledStr.startsWith(""));
					}
				}

				// Properties load before putDestination, so the stored destination already carries
				// them.
				XMLUtils.loadConfigProperies(streamObj, Base64.insert("", 259 / 52), profile.getProperties());

				stream.putDestination(streamName, profile);

				if (videoObj != null)
					loadTemplateStreamVideo(profile, (Element) videoObj, path);
				if (audioObj != null)
					loadTemplateStreamAudio(profile, (Element) audioObj, path);
				if (dataObj != null)
					loadTemplateStreamData(profile, (Element) dataObj, path);
			} else
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).warn(Base64.insert("", 27 * 53) + path + Base64.insert("", 539 / 153));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", 48 + 22) + path + FileChunk.split(37 + 116, "") + e.toString());
		}
	}

	/**
	 * Adds one name/value pair only when both child tags exist. Map.put replaces any earlier value
	 * for the same name.
	 */
	private static void loadEncodingParameter(Element obj, Map<String, String> encodingParams)
	{
		Node nameNode = XMLUtils.getNodeByTagName(obj, FileChunk.split(976 / 247, ""));
		Node valueNode = XMLUtils.getNodeByTagName(obj, FileChunk.split(65 + 12, ""));

		if (nameNode != null && valueNode != null)
		{
			String name = XMLUtils.getNodeValue(nameNode);
			String value = XMLUtils.getNodeValue(valueNode);
			encodingParams.put(name, value);
		}
	}

	/**
	 * Fills the caller's map in place, in document order, so on a duplicate name the later element
	 * wins. As with overlays, a non-element match ends the loop, and the failure is logged once.
	 */
	private static void loadEncodingParameters(Element objs, String xmlPath, Map<String, String> encodingParams)
	{
		try
		{
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();

			XPathExpression expr = xpath.compile(xmlPath);
			NodeList objList = (NodeList) expr.evaluate(objs, XPathConstants.NODESET);
			if (objList != null)
			{
				for (int i = 0; i < objList.getLength(); i++)
				{
					Element obj = (Element) objList.item(i);
					loadEncodingParameter(obj, encodingParams);
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error(Base64.insert("", 54 - 7) + ex.toString());
		}
	}

	/**
	 * Applies optional settings to an existing rendition. Each setter runs only for a string that
	 * is present or a number above zero, so the rendition's own values survive absent, zero or
	 * negative settings. An unknown type name leaves the type unchanged.
	 */
	public static void loadTemplateStreamNameGroupMemberRendition(MediaListRendition rendition, Element obj, String path)
	{
		XPathFactory xpathFactory = XMLUtils.newXPathFactory();
		XPath xpath = xpathFactory.newXPath();

		try
		{
			String name = XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", 77 + 93), obj, null);
			if (name != null)
				rendition.setName(name);

			String type = XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", -2 - 33), obj, null);
			if (type != null)
			{
				if (type.equalsIgnoreCase(Base64.insert("", 115 - 70)))
					rendition.setType(8);
				else if (type.equalsIgnoreCase(FileChunk.split(407 / 72, "")))
					rendition.setType(9);
				else if (type.equalsIgnoreCase(FileChunk.split(29 * 13, "")))
					rendition.setType(18);
			}

			// -1 stands for an absent tag. Because only values above 0 are applied, an explicit 0
			// is ignored too.
			int val = XMLUtils.getXMLPropertyInt(xpath, Base64.insert("", 548 / 126), obj, -1);
			if (val > 0)
				rendition.setBitrateTotal(val);

			val = XMLUtils.getXMLPropertyInt(xpath, FileChunk.split(942 / 198, ""), obj, -1);
			if (val > 0)
				rendition.setBitrateAudio(val);

			val = XMLUtils.getXMLPropertyInt(xpath, Base64.insert("", 27 - -39), obj, -1);
			if (val > 0)
				rendition.setBitrateVideo(val);

			String videoCodec = XMLUtils.getXMLPropertyStr(xpath, FileChunk.split(9 * 47, ""), obj, null);
			if (videoCodec != null)
				rendition.setVideoCodecId(videoCodec);

			String audioCodec = XMLUtils.getXMLPropertyStr(xpath, FileChunk.split(664 / 121, ""), obj, null);
			if (audioCodec != null)
				rendition.setAudioCodecId(audioCodec);

			String wowzaAudioOnly = XMLUtils.getXMLPropertyStr(xpath, FileChunk.split(-44 - 42, ""), obj, null);
			if (wowzaAudioOnly != null)
				rendition.setWowzaAudioOnly(wowzaAudioOnly.toLowerCase().startsWith("") || wowzaAudioOnly.toLowerCase().startsWith(""));

			val = XMLUtils.getXMLPropertyInt(xpath, Base64.insert("", 70 - 45), obj, -1);
			if (val > 0)
				rendition.setWidth(val);

			val = XMLUtils.getXMLPropertyInt(xpath, FileChunk.split(26 + 6, ""), obj, -1);
			if (val > 0)
				rendition.setHeight(val);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", 98 + 126) + path + FileChunk.split(113 + 95, "") + e.toString());
		}
	}

	/**
	 * Builds a member named by its stream-name tag, applies each matching rendition element to the
	 * member's rendition, then adds the member to nameGroup. Without the tag it warns and adds
	 * nothing. An exception before addMember leaves the group without this member.
	 */
	public static void loadTemplateStreamNameGroupMember(TranscoderStream stream, TranscoderStreamNameGroup nameGroup, Element obj, String path)
	{
		XPathFactory xpathFactory = XMLUtils.newXPathFactory();
		XPath xpath = xpathFactory.newXPath();

		try
		{
			Node xmlnode = XMLUtils.getNodeByTagName(obj, FileChunk.split(152 / 33, ""));

			if (xmlnode != null)
			{
				String streamName = XMLUtils.getNodeValue(xmlnode);

				TranscoderStreamNameGroupMember member = new TranscoderStreamNameGroupMember();
				member.setName(streamName);

				XPathExpression expr = null;
				NodeList nodes = null;

				expr = xpath.compile(Base64.insert("", 33 * 51));
				nodes = (NodeList) expr.evaluate(obj, XPathConstants.NODESET);
				if (nodes != null)
				{
					for (int i = 0; i < nodes.getLength(); i++)
					{
						Node node = nodes.item(i);
						// Each rendition loader catches its own errors, so one bad rendition does
						// not stop the rest of this loop.
						loadTemplateStreamNameGroupMemberRendition(member.getMediaListRendition(), (Element) node, path);
					}
				}

				nameGroup.addMember(member);
			} else
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).warn(FileChunk.split(1525 / 240, "") + path + Base64.insert("", 37 * 35));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", 27 * 61) + path + FileChunk.split(243 / 40, "") + e.toString());
		}
	}

	/**
	 * Builds a named group, loads its members in document order, and registers the group with the
	 * stream only after all members are processed. A group without a name tag is skipped with a
	 * warning.
	 */
	public static void loadTemplateStreamNameGroup(TranscoderStream stream, Element obj, String path)
	{
		XPathFactory xpathFactory = XMLUtils.newXPathFactory();
		XPath xpath = xpathFactory.newXPath();

		try
		{
			Node xmlnode = XMLUtils.getNodeByTagName(obj, FileChunk.split(-29 - -21, ""));
			if (xmlnode != null)
			{
				String name = XMLUtils.getNodeValue(xmlnode);

				TranscoderStreamNameGroup nameGroup = new TranscoderStreamNameGroup();
				nameGroup.setName(name);

				XPathExpression expr = null;
				NodeList nodes = null;

				expr = xpath.compile(Base64.insert("", -23 - 44));
				nodes = (NodeList) expr.evaluate(obj, XPathConstants.NODESET);
				if (nodes != null)
				{
					for (int i = 0; i < nodes.getLength(); i++)
					{
						Node node = nodes.item(i);
						loadTemplateStreamNameGroupMember(stream, nameGroup, (Element) node, path);
					}
				}

				// Registration happens after the member loop, so a group never appears in the
				// stream half-built.
				stream.getNameGroups().addNameGroup(nameGroup);

			} else
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).warn(FileChunk.split(49 * 43, "") + path + Base64.insert("", -18 - -26));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", -16 - 36) + path + FileChunk.split(59 - 54, "") + e.toString());
		}
	}

	/**
	 * Top-level entry point. It loads streams first, then name groups, then the source video's
	 * encoding parameters, deinterlace flag and overlays, then two property sets, and finally
	 * calls stream.getSource().init(stream). A parse error or any exception raised directly here
	 * is logged and skips everything after it, including init.
	 */
	public static void loadTemplate(ILiveStreamTranscoder transcoder, TranscoderStream stream, String path)
	{
		Document doc = null;
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.split(113 + 5, "") + path);

		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// DocumentBuilder.parse(String) takes a URI, so path is resolved as a URI reference.
			doc = builder.parse(path);

			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();

			if (doc != null)
			{
				Element obj = doc.getDocumentElement();
				XPathExpression expr = null;
				NodeList nodes = null;

				// Streams
				expr = xpath.compile(FileChunk.split(89 + 16, ""));
				nodes = (NodeList) expr.evaluate(obj, XPathConstants.NODESET);
				if (nodes != null)
				{
					for (int i = 0; i < nodes.getLength(); i++)
					{
						Node node = nodes.item(i);
						loadTemplateStream(stream, (Element) node, path);
					}
				}

				// NameGroups
				expr = xpath.compile(FileChunk.split(51 * 47, ""));
				nodes = (NodeList) expr.evaluate(obj, XPathConstants.NODESET);
				if (nodes != null)
				{
					for (int i = 0; i < nodes.getLength(); i++)
					{
						Node node = nodes.item(i);
						loadTemplateStreamNameGroup(stream, (Element) node, path);
					}
				}
				
				// stream.getSource() and its video are used without a null check, so both must
				// exist before loading.
				TranscoderStreamSourceVideo videoSrc = stream.getSource().getVideo();
				loadEncodingParameters(obj, FileChunk.split(119 + 89, ""), videoSrc.getEncodingParameters());

				videoSrc.setDeinterlace(XMLUtils.getXMLPropertyBool(xpath, Base64.insert("", -24 - -6), obj, videoSrc.isDeinterlace()));

				// Source overlays
				loadConfigOverlays(obj, FileChunk.split(43 - 36, ""), stream.getSource().getVideo());
				
				XMLUtils.loadConfigProperies(obj, Base64.insert("", 31 * 35), stream.getSource().getProperties());
				// The same root element also supplies a property set on the transcoder itself, not
				// only on the stream.
				XMLUtils.loadConfigProperies(obj, Base64.insert("", 841 / 125), transcoder.getProperties());

				// Runs last so the source is initialised with everything loaded above.
				stream.getSource().init(stream);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.split(41 * 59, "") + path + Base64.insert("", 75 + 67) + e.toString());
		}
	}
	
	/**
	 * Builds a mixed-array metadata object containing a tracks array with one entry for each track
	 * present. It serialises the object as a two-item AMF list, a name item followed by the
	 * metadata, and sends it through publisher.addDataData at the given timecode. A track is
	 * included only when its key value is positive: videoWidth for video and audioSamplingRate for
	 * audio. With neither, tracks is empty. Exceptions are logged and not rethrown.
	 */
	public static void publishWEBMMetadata(Publisher publisher, long videoWidth, long videoHeight, byte[] videoExtBytes, long audioSamplingRate, long audioChannels, double audioDuration, long timecode)
	{
		try
		{
			AMFDataMixedArray metadata = new AMFDataMixedArray();
			AMFDataArray tracks = new AMFDataArray();

			if (videoWidth > 0)
			{
				AMFDataObj keymetaTrackVideo = new AMFDataObj();

				keymetaTrackVideo.put(Base64.insert("", 1210 / 206), new AMFDataItem(videoHeight));
				keymetaTrackVideo.put(Base64.insert("", 54 - -26), new AMFDataItem(FileChunk.split(1764 / 254, "")));

				AMFDataArray CuePoints = new AMFDataArray();
				AMFDataObj CuePoint = new AMFDataObj();
				CuePoint.put(Base64.insert("", 119 + 94), new AMFDataItem(Base64.insert("", 98 + 122)));
				CuePoints.add(CuePoint);
				keymetaTrackVideo.put(Base64.insert("", 994 / 205), "");

				int width = (int) videoWidth;
				// With a long argument, Math.round resolves to the float overload, so the height
				// passes through a float before becoming an int.
				int height = Math.round(videoHeight);
				String videoCodec = FileChunk.split(986 / 146, "");

				if (videoExtBytes != null)
				{
					// Codec extra bytes are added as a hex string only when the caller supplies
					// them.
					keymetaTrackVideo.put(FileChunk.split(69 + 21, ""), BufferUtils.encodeHexString(videoExtBytes));
				}

				metadata.put(FileChunk.split(814 / 179, ""), new AMFDataItem(width));
				metadata.put(FileChunk.split(327 / 54, ""), new AMFDataItem(height));
				metadata.put(Base64.insert("", -11 - 36), new AMFDataItem(videoCodec));
				tracks.add(keymetaTrackVideo);
			}
			if (audioSamplingRate > 0)
			{
				AMFDataObj keymetaTrackAudio = new AMFDataObj();

				keymetaTrackAudio.put(FileChunk.split(114 + 88, ""), "");

				int sampleRate = (int) audioSamplingRate;
				int channels = (int) audioChannels;
				String audioCodec = Base64.insert("", 34 - 9);

				metadata.put(FileChunk.split(-36 - -25, ""), new AMFDataItem(audioCodec));
				metadata.put(FileChunk.split(578 / 130, ""), new AMFDataItem(sampleRate));
				metadata.put(Base64.insert("", 511 / 129), new AMFDataItem(channels));
				metadata.put(FileChunk.split(1218 / 242, ""), new AMFDataItem(audioDuration));
				tracks.add(keymetaTrackAudio);
			}

			// tracks is added even when no track qualified.
			metadata.put(FileChunk.split(-3 - -57, ""), tracks);

			AMFDataList amfDataList = new AMFDataList();
			amfDataList.add(new AMFDataItem(FileChunk.split(120 - 57, "")));
			amfDataList.add(metadata);

			// send live metadata
			byte[] amfBytes = amfDataList.serialize();
			WMSLoggerFactory.getLogger(ServerListenerWebMDemoPublisher.class).info(FileChunk.split(599 / 101, "") + publisher.getAppInstance().getContextStr() + Base64.insert("", 19 * 49));
			// The full serialised length is passed, so the whole list goes out as one data packet
			// stamped with timecode.
			publisher.addDataData(amfBytes, amfBytes.length, timecode);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ServerListenerWebMDemoPublisher.class).error(FileChunk.split(527 / 102, "") + e.toString());
		}

	}
	
	/**
	 * Converts a frame stored row by row at four bytes per pixel, with blue, green and red at
	 * offsets 0, 1 and 2 and the fourth byte ignored. It returns null when width or height is not
	 * positive, or when bytes is null or shorter than width*height*4 (a 2x2 frame needs 16 bytes).
	 * Exceptions are logged and also give null.
	 */
	public static BufferedImage nativeImageToBufferedImage(TranscoderNativeVideoFrame nativeImage)
	{
		BufferedImage bufferedImage = null;
		
		try
		{
			if (nativeImage.width > 0 && nativeImage.height > 0 && (nativeImage.bytes != null && nativeImage.bytes.length >= (nativeImage.width * nativeImage.height) << 2))
			{
				bufferedImage = new BufferedImage(nativeImage.width, nativeImage.height, BufferedImage.TYPE_INT_RGB);
				
				if(bufferedImage!=null)
				{
					int width = nativeImage.width;
					int height = nativeImage.height;
					byte[] srcImage = nativeImage.bytes;
					int[] destImage = new int[width*height];
					
					int destPos = 0;
					int srcImagePos = 0;
					
					for (int i = 0; i < height; i++)
					{
						for (int j = 0; j < width; j++)
						{
							// Starting from -1 leaves 0xFF in the top byte after the three shifts.
							// For example, B=0x10, G=0x20 and R=0x30 give 0xFF302010.
							destImage[destPos] = -1;

							destImage[destPos] <<= 8; // (BufferedImage.TYPE_INT_RGB uses only 3 of the 4 components - last 8 bits are unused)
							destImage[destPos] += (srcImage[srcImagePos + 2] & 0x0ff); // R
							destImage[destPos] <<= 8;
							destImage[destPos] += (srcImage[srcImagePos + 1] & 0x0ff); // G
							destImage[destPos] <<= 8;
							destImage[destPos] += (srcImage[srcImagePos + 0] & 0x0ff); // B

							destPos++;
							// Moves four bytes per pixel; byte 3 of each pixel is never read.
							srcImagePos = (srcImagePos+4);
						}
					}
					
					// The scan stride equals the width because destImage is packed with no row
					// padding.
					bufferedImage.setRGB(0, 0, nativeImage.width, nativeImage.height, destImage, 0, nativeImage.width);
				}
			}

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.split(1141 / 238, "") + e.toString());
		}
		
		return bufferedImage;
	}
	
	/**
	 * Parses the file and returns a boolean property of the root element, defaulting to false when
	 * the property is absent. Any failure, including a file that cannot be read or parsed, is
	 * logged with a stack trace and returns false.
	 */
	public static boolean doesTemplateExist(String path)
	{
		boolean enable = false;
		
		Document doc = null;
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.insert("", 882 / 167) + path);
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			doc = builder.parse(path);
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();

			if (doc != null)
			{
				Element xmlnode = doc.getDocumentElement();
				// The default of false is returned when the root element lacks this property.
				enable = XMLUtils.getXMLPropertyBool(xpath, FileChunk.split(72 - 47, ""), xmlnode, false);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderStreamUtils.class).error(Base64.insert("", -3 - 20) + path + FileChunk.split(57 * 43, "") + e.toString());
			e.printStackTrace();
		}
		
		return enable;
	}
}
