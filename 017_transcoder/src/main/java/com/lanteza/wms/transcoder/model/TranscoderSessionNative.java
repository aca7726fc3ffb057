/*
 * Declares the JNI bridge to a native transcoding library. A static initializer loads the native
 * libraries and then calls nativeInitialize. After that, callers get a session handle from
 * createInstance and pass it as the instance argument to the other native calls. Video and audio
 * decoders and encoders are driven by long ids and status values. Outputs come back through
 * TranscoderLongByReference holders, caller-supplied frame objects or lists that the native side
 * fills. Libraries are loaded one by one from a list file in the native library directory, and
 * each failure is logged rather than thrown.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.List;

public class TranscoderSessionNative
{
	public static final long AAC_SAMPLEBUFFER_SIZE = 1024;
	public static final long MP3_SAMPLEBUFFER_SIZE = 2048;

	public static final long CODEC_IMPL_DEFAULT = 0;

	/**
	 * Each decode result flag is a distinct single bit, so one result can carry several of them;
	 * for example FRAMEDONE with FRAMEVALID is 0x01 | 0x04 = 0x05, and each flag is tested with a
	 * bitwise AND.
	 */
	public static final long DECODERESULT_FRAMEDONE = 0x00000001;
	public static final long DECODERESULT_FRAMEREADY = 0x00000002;
	public static final long DECODERESULT_FRAMEVALID = 0x00000004;
	public static final long DECODERESULT_FRAMESKIP = 0x00000008;
	public static final long DECODERESULT_FRAMEERROR = 0x00000010;
	public static final long DECODERESULT_SEQHEADER = 0x00000020;
	public static final long DECODERESULT_ERROR = 0x00000040;

	/**
	 * These H.264 selectors run consecutively from 0 to 26, with LAST_H264_TYPE = 27 closing that
	 * range; HD_DVD_BD_MV stands apart at 64.
	 */
	public static final long H264_BASELINE = 0;
	public static final long H264_CIF = 1;
	public static final long H264_MAIN = 2;
	public static final long H264_SVCD = 3;
	public static final long H264_D1 = 4;
	public static final long H264_HIGH = 5;
	public static final long H264_DVD = 6;
	public static final long H264_HD_DVD = 7;
	public static final long H264_BD = 8;
	public static final long H264_BD_HDMV = 9;
	public static final long H264_PSP = 10;
	public static final long H264_HDTV_720p = 11;
	public static final long H264_HDTV_1080i = 12;
	public static final long H264_iPOD = 13;
	public static final long H264_AVCHD = 14;
	public static final long H264_iPOD_640x480 = 15;
	public static final long H264_1SEG = 16;
	public static final long H264_INTRA_HIGH_10 = 17;
	public static final long H264_INTRA_CLASS_50 = 18;
	public static final long H264_INTRA_CLASS_100 = 19;
	public static final long H264_PSP_480x270 = 20;
	public static final long H264_PSP_640x480 = 21;
	public static final long H264_DIVX = 22;
	public static final long H264_FLASH_LOWRES = 23;
	public static final long H264_FLASH_HIGHRES = 24;
	public static final long H264_3GP = 25;
	public static final long H264_SILVERLIGHT = 26;
	public static final long H264_LAST_H264_TYPE = 27;
	public static final long H264_HD_DVD_BD_MV = 64;

	/**
	 * Starts true and is cleared on the first pass through the static block, so the library
	 * loading below runs at most once.
	 */
	private static boolean loaded = true;

	/**
	 * Guards the check and clear of loaded, so two threads can't both enter the loading block.
	 */
	private static Object lock = new Object();

	static
	{
		synchronized(lock)
		{
			if (loaded)
			{
				loaded = false;

				// This directory is the base both for locating the list file and for entries that
				// are not already full paths.
				String libpath = Bootstrap.getNativeLibPath();

				BufferedReader reader = null;
				try
				{
					// The list file name is appended straight onto the directory. If the file is
					// missing, only a warning is logged and nothing is loaded here, but
					// nativeInitialize is still called further down.
					File dummyDll = new File(libpath + Base64.insert("", -44 - -3));
					if (!dummyDll.exists())
					{
						WMSLoggerFactory.getLogger(TranscoderSessionNative.class).warn(FileChunk.split(19*37, "") + libpath);
					}
					else
					{
						WMSLoggerFactory.getLogger(TranscoderSessionNative.class).info(Base64.insert("", 691/153) + libpath + Base64.insert("", 81+78));
						// Each remaining line names one library, and libraries are loaded in file
						// order; System.load resolves one library's dependencies only against what
						// is already loaded.
						reader = new BufferedReader(new FileReader(dummyDll));
						String line;
						while ((line = reader.readLine()) != null)
						{
							// Trimming first means padded entries are tested and joined without
							// their surrounding whitespace.
							line = line.trim();
							if (line.startsWith("") || line.length() == 0)
								continue;

							String fullpath = line;
							if (!line.startsWith(""))
								fullpath = libpath + "" + line;

							WMSLoggerFactory.getLogger(TranscoderSessionNative.class).debug(Base64.insert("", -65-51) + fullpath);
							try
							{
								// System.load needs an absolute path. Catching Throwable matters
								// because UnsatisfiedLinkError is an Error, not an Exception; one
								// bad entry is logged and the loop moves on to the next line.
								System.load(fullpath);
							}
							catch(Throwable e)
							{
								WMSLoggerFactory.getLogger(TranscoderSessionNative.class).warn(FileChunk.split(-7-0, "") + libpath + "" + line);
							}
						}
					}
				}
				catch (Exception e)
				{
					// An Exception from opening or reading the list file ends the loop early and
					// is only logged; any library already loaded stays loaded.
					WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error(Base64.insert("", -23 - -22) + libpath);
				}
				// The close sits after the try/catch, so the reader is released whether reading
				// finished normally or stopped on an Exception.
				try {if (reader != null) reader.close(); reader=null;}
				catch (Exception e) {WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error(FileChunk.split(629/95, "") + e.toString());}
				
				// nativeInitialize is an instance method, so a throwaway object is made to call
				// it. This runs even if loading failed, and an unbound native method then throws
				// UnsatisfiedLinkError, which makes class initialization fail.
				TranscoderSessionNative nativePresence = new TranscoderSessionNative();
				nativePresence.nativeInitialize();
			}
		}
	}

	public native long nativeInitialize();

	/**
	 * Returns the session handle; destroyInstance and every other native method here take a long
	 * of the same role as their instance argument.
	 */
	public native long createInstance();

	public native long destroyInstance(long instance);

	/**
	 * The challenge value comes back through challengeRef rather than through the return value.
	 */
	public native long getLicenseChallenge(long instance, TranscoderLongByReference challengeRef);
	public native long setLicenseResponse(long instance, long responseSize);

	// Video Decoder
	public native long videoDecoderCreate(long instance, long codecID, long sampleCount, long frameSize);
	public native long videoDecoderCreate(long instance, long codecId, long configSize);

	public native long videoDecoderBuffersCreate(long instance, long decoder);
	public native long videoDecoderBufferGetVideoFrame(long instance, long buffer, TranscoderNativeVideoFrame videoFrame);
	public native long videoDecoderBufferSetOverlayVideoFrame(long instance, long buffer, TranscoderNativeVideoFrame videoFrame);

	public native long videoDecoderSetGPUID(long instance, long deviceId);
	public native long videoDecoderSetParameterValues(long instance, TranscoderNativeParameterValue[] parameterValues);
	public native long videoDecoderGetParameterValues(long instance, TranscoderNativeParameterValue[] parameterValues);

	public native long videoDecoderInitialize(long instance);
	public native long videoDecoderDecodeCodecConfig(long instance, byte[] codecConfig, long codecConfigCount, long codecConfigSize);
	public native long videoDecoderAddFrame(long instance, byte[] inputFrame, long inputFrameOffset, long inputFrameSize, long timestamp, long flags);
	public native long videoDecoderDecode(long instance, long decoderresult, TranscoderLongByReference decoderBufferID);
	public native long videoDecoderTransferFrame(long instance, long decoderBufferID, long frameBuffer);

	// Video Encoder
	public native long videoEncoderBufferSetsCreate(long instance, long videoEncoderID);
	/**
	 * This overload and the next differ only in their middle arguments; both hand back the new
	 * buffer id through bufferID.
	 */
	public native long videoEncoderBufferAdd(long instance, long videoEncoderID, long count, long depth, long channels, TranscoderLongByReference bufferID);
	public native long videoEncoderBufferAdd(long instance, long videoEncoderID, long frameWidth, long frameHeight, TranscoderLongByReference bufferID);
	public native long videoEncoderBufferGetVideoFrame(long instance, long videoEncoderBufferId, long thread, TranscoderNativeVideoFrame videoFrame);
	public native long videoEncoderBufferSetOverlayVideoFrame(long instance, long videoEncoderBufferId, long thread, TranscoderNativeVideoFrame videoFrame);
	public native long videoEncoderBufferSetCrop(long instance, long videoEncoderBufferId, long[] crop);
	public native long videoEncoderBufferSetSourceRect(long instance, long videoEncoderBufferId, long[] crop);
	/**
	 * The new encoder id is written to encoderID; the videoEncoder setters below take that kind of
	 * id as videoEncoderID.
	 */
	public native long videoEncoderAdd(long instance, long bufferSetID, long frameFormat, TranscoderLongByReference encoderID);
	public native long videoEncoderSetDefaults(long instance, long videoEncoderID, long width, long height);
	public native long videoEncoderSetBitrate(long instance, long videoEncoderID, long bitrate);
	public native long videoEncoderSetFrameSize(long instance, long videoEncoderID, long width, long height);
	public native long videoEncoderSetKeyFrameFollow(long instance, long videoEncoderID, long keyFrameFollow);
	public native long videoEncoderSetFrameRate(long instance, long videoEncoderID, double frameRate);
	public native long videoEncoderSetGPUID(long instance, long videoEncoderID, long gpuID);
	public native long videoEncoderGetParameterValues(long instance, long videoEncoderID, TranscoderNativeParameterValue[] parameterValues);
	public native long videoEncoderSetParameterValues(long instance, long videoEncoderID, TranscoderNativeParameterValue[] parameterValues);
	public native long videoEncoderInitialize(long instance, long videoEncoderID);
	public native long videoEncoderAddFrame(long instance, long videoEncoderID, long frameIndex, long timestamp, long flags);
	/**
	 * Encoded output is delivered by filling the caller-supplied list of TranscoderPacket.
	 */
	public native long videoEncoderGetEncodedFrames(long instance, long videoEncoderID, List<TranscoderPacket> encodersList);

	// Audio Decoder
	public native long audioDecoderCreate(long instance, long codecID, long frequency, long channels);
	public native long audioDecoderCreate(long instance, long codecID, long configSize);
	public native long audioDecoderSetParameterValues(long instance, TranscoderNativeParameterValue[] parameterValues);
	public native long audioDecoderGetParameterValues(long instance, TranscoderNativeParameterValue[] parameterValues);
	public native long audioDecoderInitialize(long instance);
	public native long audioDecoderDecodeCodecConfig(long instance, byte[] codecConfig, long codecConfigCount, long codecConfigSize);
	public native long audioDecoderIsFirstFrameDecoded(long instance);
	public native long audioDecoderDecodeFirstFrame(long instance, byte[] inputFrame, long inputFrameSize, long timestamp);
	public native long audioDecoderDecodeFrame(long instance, byte[] inputFrame, long inputFrameOffset, long inputFrameSize, long timestamp, long eos);
	public native long audioDecoderResetDecodedFrameState(long instance);
	public native long audioDecoderGetSampleRate(long instance, TranscoderLongByReference sampleRate);
	public native long audioDecoderGetChannels(long instance, TranscoderLongByReference channels);
	public native long audioDecoderBuffersCreate(long instance, long bufferSetID);
	public native long audioDecoderBuffersAllocate(long instance, long aacdecoder, long bufferSetID, long maxSamples);

	// Audio Encoder
	public native long audioEncoderAdd(long instance, long bufferSetID, long frameFormat, TranscoderLongByReference encoderID);
	public native long audioEncoderSetSampleRate(long instance, long audioEncoderID, long sampleRate);
	public native long audioEncoderSetChannels(long instance, long audioEncoderID, long channels);
	public native long audioEncoderSetQuality(long instance, long audioEncoderID, double quality);
	public native long audioEncoderSetBitrate(long instance, long audioEncoderID, long bitrate);
	public native long audioEncoderSetParameterValues(long instance, long audioEncoderID, TranscoderNativeParameterValue[] parameterValues);
	public native long audioEncoderGetParameterValues(long instance, long audioEncoderID, TranscoderNativeParameterValue[] parameterValues);
	public native long audioEncoderInitialize(long instance, long audioEncoderID);
	/**
	 * Encoder headers and, below, packets made from a sample buffer come back by filling the
	 * caller's outputList.
	 */
	public native long audioEncoderGetHeaders(long instance, long audioEncoderID, List<TranscoderPacket> outputList);
	public native long audioEncoderAddSampleBuffer(long instance, long audioEncoderID, long sampleBuffer, List<TranscoderPacket> outputList);

	// Logs
	public native long getLogStatements(long instance, List<TranscoderLogStatement> logList);
}
