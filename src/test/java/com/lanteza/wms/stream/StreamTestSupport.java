package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Test support for the stream tests: a vhost, application and application instance (interface
 * doubles answering only what the stream code asks), the stream map of the instance, the stream
 * types of the vhost and a temporary content directory.
 */
public class StreamTestSupport
{
	/**
	 * Answers are keyed by method name only, so overloads share one answer. The maps stay live, so
	 * tests may add entries after construction.
	 */
	public Map<String, Object> vhostAnswers = new HashMap<String, Object>();
	public Map<String, Object> appAnswers = new HashMap<String, Object>();
	public Map<String, Object> instAnswers = new HashMap<String, Object>();
	public IVHost vhost;
	public IApplication application;
	public IApplicationInstance appInstance;
	public MediaStreamMap streams;
	public StreamList streamTypes = new StreamList();
	public MediaReaderList mediaReaders = new MediaReaderList();
	public MediaWriterList mediaWriters = new MediaWriterList();
	public File contentDir;

	@SuppressWarnings("unchecked")
	public static <T> T answering(Class<T> iface, final Map<String, Object> answers)
	{
		return (T)Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[]{iface}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				// hashCode, equals and toString go by identity, so a double can be a map key and
				// equals only itself.
				if (method.getName().equals("hashCode"))
					return Integer.valueOf(System.identityHashCode(proxy));
				if (method.getName().equals("equals"))
					return Boolean.valueOf(proxy == args[0]);
				if (method.getName().equals("toString"))
					return "double";
				// Stored answers win over the defaults, and an answer stored as null is returned
				// as null.
				if (answers.containsKey(method.getName()))
					return answers.get(method.getName());
				Class<?> rt = method.getReturnType();
				// Primitive return types get false or zero, since returning null for them would
				// throw NullPointerException.
				if (rt == boolean.class)
					return Boolean.FALSE;
				if (rt == int.class)
					return Integer.valueOf(0);
				if (rt == long.class)
					return Long.valueOf(0);
				if (rt == double.class)
					return Double.valueOf(0);
				return null;
			}
		});
	}

	public StreamTestSupport() throws Exception
	{
		vhost = answering(IVHost.class, vhostAnswers);
		application = answering(IApplication.class, appAnswers);
		appInstance = answering(IApplicationInstance.class, instAnswers);
		// Built before the answers below are filled in. That works because the proxy looks up its
		// answer at each call, not at construction.
		streams = new MediaStreamMap(appInstance);
		contentDir = Files.createTempDirectory("streamcontent").toFile();

		vhostAnswers.put("getName", "_vhost_");
		// A real lock, so stream code that takes the vhost's application lock can lock and unlock
		// it.
		vhostAnswers.put("getApplicationLock", new WMSReentrantReadWriteLock());
		vhostAnswers.put("getApplication", application);
		vhostAnswers.put("getStreamTypes", streamTypes);
		vhostAnswers.put("getMediaReaders", mediaReaders);
		vhostAnswers.put("getMediaWriters", mediaWriters);
		appAnswers.put("getName", "app");
		appAnswers.put("getAppInstance", appInstance);
		instAnswers.put("getName", "inst");
		instAnswers.put("getVHost", vhost);
		instAnswers.put("getApplication", application);
		instAnswers.put("getStreams", streams);
		instAnswers.put("getContextStr", "app/inst");
		instAnswers.put("getStreamProperties", new WMSProperties());
		instAnswers.put("getMediaReaderProperties", new WMSProperties());
		// Points at the temporary directory, so files written by a test are where the readers
		// look; close deletes it.
		instAnswers.put("getStreamStoragePath", contentDir.getAbsolutePath());
		instAnswers.put("getModFunctions", new ModuleFunctions());
		instAnswers.put("getStreamFileMapper", new MediaStreamFileMapperBase());

		// the stream types the vhost defines for live publishing and playing
		streamTypes.getStreamDefs().put("live", new StreamItem("live", "com.lanteza.wms.stream.live.MediaStreamLive", "com.lanteza.wms.stream.live.MediaStreamLivePlay"));
		// the publisher's default stream type (its name is one of the hidden strings and reads as "")
		streamTypes.getStreamDefs().put("", new StreamItem("", "com.lanteza.wms.stream.live.MediaStreamLive", "com.lanteza.wms.stream.live.MediaStreamLivePlay"));
	}

	public void close()
	{
		deleteAll(contentDir);
	}

	private static void deleteAll(File file)
	{
		// listFiles returns null for a plain file or an unreadable directory, which ends the
		// recursion there.
		File[] children = file.listFiles();
		if (children != null)
		{
			for (File child : children)
				deleteAll(child);
		}
		file.delete();
	}

	/** An H.263 video tag body (first byte: key frame 0x12, inter frame 0x22) followed by payload bytes */
	public static byte[] videoFrame(boolean keyFrame, int payload)
	{
		byte[] data = new byte[8];
		// Only the low byte of payload + i is kept; for example, payload 254 gives 255, then 0, 1
		// and so on.
		data[0] = (byte)(keyFrame ? 0x12 : 0x22);
		for (int i = 1; i < data.length; i++)
			data[i] = (byte)(payload + i);
		return data;
	}

	/** An MP3 audio tag body (0x2e) followed by payload bytes */
	public static byte[] audioFrame(int payload)
	{
		byte[] data = new byte[6];
		data[0] = (byte)0x2e;
		for (int i = 1; i < data.length; i++)
			data[i] = (byte)(payload + i);
		return data;
	}

	/** Feeds one video packet to a stream the way a publisher does */
	public static void feedVideo(IMediaStream stream, byte[] data, long timecode)
	{
		// Timecode and size are set before startVideoPacket, and the data comes last, in the order
		// a publisher uses.
		stream.setVideoTC(timecode, true);
		stream.setVideoSize(data.length);
		stream.startVideoPacket();
		stream.addVideoData(data, 0, data.length);
	}

	/** Feeds one audio packet to a stream the way a publisher does */
	public static void feedAudio(IMediaStream stream, byte[] data, long timecode)
	{
		stream.setAudioTC(timecode, true);
		stream.setAudioSize(data.length);
		stream.startAudioPacket();
		stream.addAudioData(data, 0, data.length);
	}

	/** True when needle occurs in haystack */
	public static boolean contains(byte[] haystack, byte[] needle)
	{
		outer:
		for (int i = 0; i + needle.length <= haystack.length; i++)
		{
			for (int j = 0; j < needle.length; j++)
			{
				if (haystack[i + j] != needle[j])
					continue outer;
			}
			return true;
		}
		return false;
	}
}
