/*
 * Builds a self-contained fixture for the RTP code. A VHost subclass resolves only the application
 * name "app" and returns the shared RTPContext. Proxy doubles of IApplication and
 * IApplicationInstance answer from maps keyed by method name. A MediaStreamMap hands every lookup
 * the same recording media stream. createTrack sets an RTPStream up the way a served stream is set
 * up and attaches one interleaved track, whose writes reach the recording stream. There they are
 * captured as WrittenPacket entries that carry the timecodes current at each packet start.
 */
package com.lanteza.wms.rtp;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Test support for the RTP tests: a vhost of the test application, the application and its
 * instance (interface doubles answering only what the RTP code asks), an RTP stream created through
 * RTPStream.createStream whose media stream records every packet written to it, and helpers to
 * split interleaved RTP output into packets.
 */
public class RTPTestSupport
{
	/** One packet written to the recording media stream: FLV type, timecode and bytes */
	public static class WrittenPacket
	{
		/**
		 * Set by the recording stream: 8 audio, 9 video, 18 data.
		 */
		public int type;
		public long timecode;
		public ByteArrayOutputStream data = new ByteArrayOutputStream();

		public byte[] bytes()
		{
			return data.toByteArray();
		}
	}

	public List<WrittenPacket> written = new ArrayList<WrittenPacket>();
	public IVHost vhost;
	public IApplication application;
	public IApplicationInstance appInstance;
	public IMediaStream mediaStream;
	public RTPContext rtpContext;
	/**
	 * Read only inside createTrack, so a test must change it before creating its track.
	 */
	public int avSyncMethod = RTPStream.AVSYNCMETHODS_RTPTIMECODE;
	/** What the media stream gives as its audio codec config packet (the AAC packetizer asks) */
	public AMFPacket audioCodecConfigPacket = null;

	/**
	 * Running per-type timecodes kept from setAudioTC, setVideoTC and setDataTC; each packet
	 * copies its type's value when it starts.
	 */
	private long audioTC = 0;
	private long videoTC = 0;
	private long dataTC = 0;
	/**
	 * The packet most recently started; each addXxxData call appends to it whatever its type.
	 */
	private WrittenPacket current = null;

	@SuppressWarnings("unchecked")
	public static <T> T answering(Class<T> iface, final Map<String, Object> answers)
	{
		return (T)Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[]{iface}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if (method.getName().equals("hashCode"))
					return Integer.valueOf(System.identityHashCode(proxy));
				if (method.getName().equals("equals"))
					return Boolean.valueOf(proxy == args[0]);
				if (method.getName().equals("toString"))
					return "double";
				// containsKey rather than a null check lets a map entry answer null on purpose.
				if (answers.containsKey(method.getName()))
					return answers.get(method.getName());
				Class<?> rt = method.getReturnType();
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

	public RTPTestSupport()
	{
		Map<String, Object> appAnswers = new HashMap<String, Object>();
		Map<String, Object> instAnswers = new HashMap<String, Object>();
		// The overrides read the application and rtpContext fields when called, so those fields
		// can still be assigned further down this constructor.
		vhost = new VHost("_vhost_")
		{
			public IApplication getApplication(String appName)
			{
				return "app".equals(appName) ? application : null;
			}

			public RTPContext getRTPContext()
			{
				return rtpContext;
			}
		};
		// Both doubles are created before their answer maps are filled, because each map needs the
		// other double or the vhost.
		application = answering(IApplication.class, appAnswers);
		appInstance = answering(IApplicationInstance.class, instAnswers);

		appAnswers.put("getName", "app");
		appAnswers.put("getVHost", vhost);
		appAnswers.put("getAppInstance", appInstance);

		// Made before the map below, whose lookups all return this field.
		mediaStream = recordingStream();
		// Every stream lookup yields the one recording stream, and the next stream index is always
		// 1.
		MediaStreamMap streams = new MediaStreamMap(appInstance)
		{
			public IMediaStream getStreamClientless(int id, String streamType)
			{
				return mediaStream;
			}

			public int getNextStreamIndex()
			{
				return 1;
			}

			public IMediaStream getStream(String streamName)
			{
				return mediaStream;
			}
		};

		instAnswers.put("getName", "inst");
		instAnswers.put("getVHost", vhost);
		instAnswers.put("getApplication", application);
		instAnswers.put("getStreams", streams);
		instAnswers.put("getRTPProperties", new WMSProperties());
		instAnswers.put("getStreamType", "live");
		instAnswers.put("getContextStr", "app/inst");

		// Assigned last; the vhost's getRTPContext returns this field whenever it is called.
		rtpContext = new RTPContext(vhost);
	}

	/**
	 * An RTP stream of the test application with one track of the given type (8 audio, 9 video),
	 * its media stream created by the stream itself; RTP is interleaved (written to an output stream)
	 */
	public RTPTrack createTrack(int trackType, int timescale)
	{
		return createTrack(trackType, timescale, "test");
	}

	public RTPTrack createTrack(int trackType, int timescale, String streamName)
	{
		// The stream's context name is "app/inst/" plus the stream name, for example
		// "app/inst/test".
		RTPStream rtpStream = new RTPStream(rtpContext, "app/inst/" + streamName);
		rtpStream.setAppName("app");
		rtpStream.setAppInstanceName("inst");
		rtpStream.setStreamName(streamName);
		RTPSession session = new RTPSession("session-" + streamName);
		session.setVHost(vhost);
		// The stream joins a session that carries the vhost before createStream runs.
		session.addRTSPStream(rtpStream);
		rtpStream.createStream(new RTPRequestStatus());
		rtpStream.setAVSyncMethod(avSyncMethod);
		rtpStream.setCheckSSRC(false);

		// Type 9 names the track "video"; any other type names it "audio".
		RTPTrack track = new RTPTrack(trackType == 9 ? "video" : "audio");
		rtpStream.addTrack(track);
		track.setTrackType(trackType);
		track.setTimescale(timescale);
		track.setInterleaved(true);
		track.setWaitForFirstEnd(false);	// as RTPTrack.setup has it for an interleaved track
		// Out ports 0 and 1 match the interleaved channels that splitInterleaved reads as RTP and
		// RTCP.
		track.setRTPOutPortNum(0);
		track.setRTCPOutPortNum(1);
		return track;
	}

	/**
	 * The packets of one channel of interleaved output ('$', channel, 16 bit length, packet):
	 * channel 0 carries RTP, channel 1 RTCP
	 */
	public static List<byte[]> splitInterleaved(byte[] out, int channel)
	{
		List<byte[]> packets = new ArrayList<byte[]>();
		int pos = 0;
		// Stops at the first frame that does not start with '$' or has fewer than 4 header bytes
		// left. A length running past the end makes arraycopy throw.
		while (pos + 4 <= out.length && out[pos] == '$')
		{
			// Big-endian 16-bit length, e.g. bytes 0x01 0x2C give 300.
			int len = ((out[pos+2] & 0xff) << 8) | (out[pos+3] & 0xff);
			byte[] packet = new byte[len];
			System.arraycopy(out, pos + 4, packet, 0, len);
			if (out[pos+1] == channel)
				packets.add(packet);
			// Frames of other channels are skipped but still stepped over.
			pos += 4 + len;
		}
		return packets;
	}

	private IMediaStream recordingStream()
	{
		return (IMediaStream)Proxy.newProxyInstance(IMediaStream.class.getClassLoader(), new Class<?>[]{IMediaStream.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				String name = method.getName();
				if (name.equals("setAudioTC") || name.equals("setVideoTC") || name.equals("setDataTC"))
				{
					long tc = ((Long)args[0]).longValue();
					// With no second argument the value is absolute. With false it is added:
					// setVideoTC(1000) then setVideoTC(40, false) leaves 1040.
					boolean abs = args.length < 2 || ((Boolean)args[1]).booleanValue();
					if (name.equals("setAudioTC"))
						audioTC = abs ? tc : audioTC + tc;
					else if (name.equals("setVideoTC"))
						videoTC = abs ? tc : videoTC + tc;
					else
						dataTC = abs ? tc : dataTC + tc;
				}
				else if (name.equals("startAudioPacket") || name.equals("startVideoPacket") || name.equals("startDataPacket"))
				{
					current = new WrittenPacket();
					current.type = name.equals("startAudioPacket") ? 8 : name.equals("startVideoPacket") ? 9 : 18;
					// The timecode is copied at the start, so later setXxxTC calls do not change
					// this packet.
					current.timecode = current.type == 8 ? audioTC : current.type == 9 ? videoTC : dataTC;
					written.add(current);
				}
				else if (name.equals("addAudioData") || name.equals("addVideoData") || name.equals("addDataData"))
					current.data.write((byte[])args[0], ((Integer)args[1]).intValue(), ((Integer)args[2]).intValue());
				else if (name.equals("getMediaIOPerformance"))
					return new IOPerformanceCounter();
				else if (name.equals("getProperties"))
					return new WMSProperties();
				else if (name.equals("getName"))
					return "test";
				else if (name.equals("getAudioCodecConfigPacket"))
					return audioCodecConfigPacket;
				else if (name.equals("hashCode"))
					return Integer.valueOf(System.identityHashCode(proxy));
				else if (name.equals("equals"))
					return Boolean.valueOf(proxy == args[0]);
				Class<?> rt = method.getReturnType();
				if (rt == boolean.class)
					return Boolean.FALSE;
				if (rt == int.class)
					return Integer.valueOf(0);
				if (rt == long.class)
					return Long.valueOf(0);
				return null;
			}
		});
	}

	/** The packets written of one FLV type */
	public List<WrittenPacket> written(int type)
	{
		// Keeps write order.
		List<WrittenPacket> ret = new ArrayList<WrittenPacket>();
		for (WrittenPacket p : written)
			if (p.type == type)
				ret.add(p);
		return ret;
	}
}
