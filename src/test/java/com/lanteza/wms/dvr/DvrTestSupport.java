package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.impl.DvrLiveStreamManager;
import com.lanteza.wms.dvr.impl.io.DvrDefaultFileSystem;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds what the DVR tests need around a stream manager: an application instance that answers the
 * few questions the DVR classes ask, a manager set up as its init would set it up, packets and entries.
 */
class DvrTestSupport
{
	static final String APP_CONTEXT = "dvrapp";

	/**
	 * @return an implementation of an interface answering the named methods with the given values,
	 * every other method with null, zero or false
	 */
	@SuppressWarnings("unchecked")
	static <T> T answering(Class<T> type, final Map<String, Object> answers)
	{
		// toString, hashCode and equals are answered first, so that a proxy equals only itself and
		// logs readably.
		InvocationHandler handler = new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if (method.getName().equals("toString") && method.getParameterCount() == 0)
					return "answering" + answers.keySet();
				if (method.getName().equals("hashCode") && method.getParameterCount() == 0)
					return System.identityHashCode(proxy);
				if (method.getName().equals("equals") && method.getParameterCount() == 1)
					return proxy == args[0];
				// Answers are keyed by method name only, so every overload of a name gets the same
				// value. That value must fit each overload's return type, or the proxy call throws
				// ClassCastException.
				if (answers.containsKey(method.getName()))
					return answers.get(method.getName());
				// Primitive return types need a boxed default. If the handler returned null for
				// them, the proxy call would throw NullPointerException.
				Class<?> rt = method.getReturnType();
				if (rt == boolean.class)
					return false;
				if (rt == int.class || rt == short.class || rt == byte.class)
					return 0;
				if (rt == long.class)
					return 0L;
				if (rt == double.class)
					return 0.0;
				if (rt == float.class)
					return 0.0f;
				if (rt == char.class)
					return (char)0;
				return null;
			}
		};
		return (T)Proxy.newProxyInstance(DvrTestSupport.class.getClassLoader(), new Class<?>[] {type}, handler);
	}

	static IApplicationInstance appInstance(File storageDir)
	{
		Map<String, Object> appAnswers = new HashMap<String, Object>();
		// The application is named like APP_CONTEXT.
		appAnswers.put("getName", "dvrapp");
		IApplication application = answering(IApplication.class, appAnswers);

		DvrApplicationContext dvrContext = new DvrApplicationContext(null);
		// DVR stores of this instance are placed under this folder.
		dvrContext.setStorageDir(storageDir.getAbsolutePath());

		Map<String, Object> answers = new HashMap<String, Object>();
		answers.put("getContextStr", APP_CONTEXT);
		answers.put("getName", "_definst_");
		answers.put("getApplication", application);
		answers.put("getDvrApplicationContext", dvrContext);
		// The DVR properties are empty.
		answers.put("getDvrProperties", new WMSProperties());
		return answering(IApplicationInstance.class, answers);
	}

	/**
	 * A DVR stream manager of a live stream, with the state its init sets from the application's DVR settings.
	 */
	static class TestDvrStreamManager extends DvrLiveStreamManager
	{
		TestDvrStreamManager(IApplicationInstance appInstance, String streamName, File storageDir, boolean hasStorage, int windowSeconds)
		{
			// The fields are set directly here instead of running init against a real application.
			super();
			this.appInstance = appInstance;
			this.streamName = streamName;
			this.packetizerName = "dvrstreamingpacketizer";
			this.dvrStorageDirectory = storageDir.getAbsolutePath();
			this.dvrFileSystemClass = DvrDefaultFileSystem.class.getName();
			this.dvrWindowSeconds = windowSeconds;
			// Both origin and edge managers are recorders; only hasStorage differs between them.
			this.isRecorder = true;
			this.hasStorage = hasStorage;
		}
	}

	/**
	 * Puts the packets of a chunk into the chunk as they are. The store's own converter writes its
	 * atoms with type names from the hidden string tables, which this build leaves empty.
	 */
	static class PacketBytesConverter implements IDvrPacketConverter
	{
		private DvrChunk createChunk(long dvrStart, int duration, DvrPacketHolder packetHolder)
		{
			DvrChunk chunk = new DvrChunk();
			chunk.setDvrStart(dvrStart);
			chunk.setDuration(duration);
			chunk.setUtcStart(packetHolder.getUtcTimecode());
			chunk.setPacketStart(packetHolder.getPacketTimecode());
			chunk.setPacketStart90(packetHolder.getPacketTimecode90());
			java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
			// A single packet is handled like a group of one.
			List<DvrPacketHolder> holders = packetHolder.isGroup() ? packetHolder.getHolders() : java.util.Collections.singletonList(packetHolder);
			for (DvrPacketHolder holder : holders)
				bytes.write(holder.getPacket().getData(), 0, holder.getPacket().getSize());
			chunk.setBytes(bytes.toByteArray());
			return chunk;
		}

		public DvrChunk createDvrAudioChunk(long dvrStart, int sequence, int duration, DvrPacketHolder packetHolder)
		{
			return createChunk(dvrStart, duration, packetHolder);
		}

		public DvrChunk createDvrVideoChunk(long dvrStart, int sequence, int duration, DvrPacketHolder packetHolder)
		{
			return createChunk(dvrStart, duration, packetHolder);
		}

		public DvrChunk createDvrDataChunk(long dvrStart, int sequence, int duration, DvrPacketHolder packetHolder)
		{
			return createChunk(dvrStart, duration, packetHolder);
		}

		public DvrChunk createDvrOnMetadataChunk(long dvrStart, long packetTimecode, AMFPacket metadataPacket)
		{
			DvrChunk chunk = new DvrChunk();
			chunk.setDvrStart(dvrStart);
			chunk.setPacketStart(packetTimecode);
			// A metadata chunk has no duration; its bytes are the packet data as it is.
			chunk.setBytes(metadataPacket.getData());
			return chunk;
		}
	}

	/**
	 * @return the recording store the manager starts, its chunks made by the packet bytes converter
	 */
	static IDvrStreamStore startRecording(TestDvrStreamManager manager)
	{
		IDvrStreamStore store = manager.startRecording();
		// This is set right after start, before any chunk is stored. Stores that are not a
		// DvrStreamStoreBase keep their own converter.
		if (store instanceof DvrStreamStoreBase)
			((DvrStreamStoreBase)store).packetConverter = new PacketBytesConverter();
		return store;
	}

	static AMFPacket videoPacket(long timecode, boolean key)
	{
		// Key and non-key frames differ only in the first byte.
		byte[] data = new byte[] {(byte)(key ? 0x17 : 0x27), 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x02, 0x09, 0x10};
		AMFPacket packet = new AMFPacket(9, 1, data.length);
		packet.addData(data, 0, data.length);
		// Position is carried by the absolute timecode; the relative timecode is the same for
		// every packet.
		packet.setTimecode(33);
		packet.setAbsTimecode(timecode);
		return packet;
	}

	static AMFPacket audioPacket(long timecode)
	{
		byte[] data = new byte[] {(byte)0xaf, 0x01, 0x21, 0x10, 0x04, 0x60, (byte)0x8c, 0x1c};
		AMFPacket packet = new AMFPacket(8, 1, data.length);
		packet.addData(data, 0, data.length);
		packet.setTimecode(23);
		packet.setAbsTimecode(timecode);
		return packet;
	}

	/**
	 * @return a group of packets of one type from start to start + duration, one every step milliseconds
	 */
	static DvrPacketHolder holder(int type, long start, int duration, int step, long utcStart)
	{
		DvrPacketHolder group = new DvrPacketHolder();
		group.setType(type);
		// The end is exclusive. Start 0, duration 2000 and step 500 give packets at 0, 500, 1000
		// and 1500.
		for (long t = start; t < start + duration; t += step)
		{
			// Only the group's first video packet is a key frame, so each video group starts with
			// one.
			AMFPacket packet = type == 9 ? videoPacket(t, t == start) : audioPacket(t);
			// The second timecode is in 90 kHz ticks, so 500 ms gives 45000.
			DvrPacketHolder holder = new DvrPacketHolder(packet, type, type == 9 ? 7 : 10, false, t, t * 90);
			holder.setKey(type == 9 && t == start);
			// A packet's UTC is offset like its time. With start 2000 and utcStart 1002000, the
			// packet at 2500 gets 1002500.
			holder.setUtcTimecode(utcStart + (t - start));
			group.addHolder(holder);
		}
		group.setUtcTimecode(utcStart);
		if (type == 9)
		{
			MediaCodecInfoVideo codecInfo = new MediaCodecInfoVideo();
			codecInfo.setVideoWidth(320);
			codecInfo.setVideoHeight(240);
			group.setCodecInfo(codecInfo);
		}
		else
			group.setCodecInfo(new MediaCodecInfoAudio());
		return group;
	}

	/**
	 * @return the manifest entries of a recording of video chunks of the given duration: a time map
	 * entry at the start and one at each gap (a packet time jump) and one chunk entry for each chunk
	 */
	static List<DvrManifestEntry> videoEntries(int count, int chunkDuration, long packetStart, int gapAfter, long gapPacketTime)
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		long packetTime = packetStart;
		int timeMapIndex = 0;
		for (int i = 0; i < count; i++)
		{
			// DVR time stays continuous across a gap; only the packet time jumps.
			long dvrStart = (long)i * chunkDuration;
			// If gapAfter is 0, the gap is added before the first chunk and only one time map
			// entry is made. A gapAfter outside 1..count-1 adds no gap.
			if (i == 0 || i == gapAfter)
			{
				if (i == gapAfter)
					packetTime += gapPacketTime;
				// UTC is always 1000000 plus the packet time. Example: count 4, duration 2000,
				// packetStart 0, gapAfter 2, gap 10000 gives packet times 0, 2000, 14000 and 16000
				// against DVR 0, 2000, 4000 and 6000.
				TimeMapRecord record = new TimeMapRecord(dvrStart, packetTime, 1000000L + packetTime);
				// The time map entry records the index of the chunk it precedes.
				entries.add(new DvrManifestTimeMapEntry(timeMapIndex++, i, dvrStart, packetTime, 1000000L + packetTime, record));
			}
			DvrChunkArtifact artifact = new DvrChunkArtifact("00", "v" + i, 5000);
			entries.add(new DvrManifestChunkEntry(9, i, dvrStart, dvrStart + chunkDuration, packetTime, 1000000L + packetTime, artifact));
			packetTime += chunkDuration;
		}
		return entries;
	}
}
