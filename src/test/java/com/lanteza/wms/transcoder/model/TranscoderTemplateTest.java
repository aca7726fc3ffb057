package com.lanteza.wms.transcoder.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.StringReader;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class TranscoderTemplateTest
{
	/**
	 * A template file goes through the template loader; the element names it looks for are hidden
	 * strings, so nothing is taken from the file and the stream stays empty. The destinations it
	 * would make (a transcode, a pass-through, a disabled one) resolve to their encode counts, and
	 * the name group holds its members.
	 */
	@Test
	public void templateLoadedAndDestinationsResolved() throws Exception
	{
		File template = File.createTempFile("transcode", ".xml");
		template.deleteOnExit();
		FileWriter writer = new FileWriter(template);
		writer.write("<Root><Transcode><Encodes><Encode><Name>360p</Name><StreamName>mp4:${SourceStreamName}_360p</StreamName>"
			+ "<Video><Codec>H.264</Codec><FrameSize><Width>640</Width><Height>360</Height></FrameSize></Video></Encode></Encodes></Transcode></Root>");
		writer.close();

		TranscoderStream stream = new TranscoderStream();
		TranscoderStreamUtils.loadTemplate(null, stream, template.getAbsolutePath());
		assertTrue(stream.isEmpty());
		assertFalse(TranscoderStreamUtils.doesTemplateExist(template.getAbsolutePath()));

		TranscoderStreamDestination transcode = new TranscoderStreamDestination();
		transcode.setName("360p");
		TranscoderStreamDestinationVideo video = transcode.addVideo();
		video.setCodec(7);
		video.setBitrate(850000);
		video.setFrameSizeFitMode(TranscoderStream.FRAMESIZE_FITMODE_FITHEIGHT);
		video.setFrameSizeHeight(360);
		video.init(transcode);
		TranscoderStreamDestinationAudio audio = transcode.addAudio();
		audio.setCodec(10);
		audio.init(transcode);
		stream.putDestination(transcode.getName(), transcode);

		TranscoderStreamDestination source = new TranscoderStreamDestination();
		source.setName("source");
		source.addVideo().init(source);
		source.addAudio().init(source);
		stream.putDestination(source.getName(), source);

		TranscoderStreamDestination off = new TranscoderStreamDestination();
		off.setName("off");
		off.addVideo().setCodec(TranscoderStream.TRANSCODING_DISABLE);
		stream.putDestination(off.getName(), off);

		assertFalse(stream.isEmpty());
		assertEquals(3, stream.getDestinations().size());
		assertSame(transcode, video.getDestination());
		assertEquals(2, stream.getCountOfTrueVideoEncodes());
		assertEquals(1, stream.getCountOfPassThroughVideoEncodes());
		assertEquals(1, stream.getCountOfTrueAudioEncodes());
		assertEquals(1, stream.getCountOfPassThroughAudioEncodes());

		assertFalse(video.isPassThrough());
		assertFalse(video.isDisable());
		assertTrue(source.isVideoPassThru());
		assertTrue(source.getVideo().isPassThrough());
		assertTrue(source.getData().isPassThrough());
		assertTrue(off.isVideoDisable());
		assertTrue(off.getVideo().isDisable());
		assertEquals(TranscoderStream.FOURCC_YV12, video.getFourcc());

		// the encoder's start is logged once, and only then its stop
		assertFalse(video.isLogStop());
		assertFalse(video.getAndSetLogStop());
		assertTrue(video.getAndSetLogStop());
		assertTrue(video.isLogStop());

		TranscoderStreamNameGroup group = new TranscoderStreamNameGroup();
		group.setName("all");
		for (String name : new String[] { "360p", "source" })
		{
			TranscoderStreamNameGroupMember member = new TranscoderStreamNameGroupMember();
			member.setName(name);
			group.addMember(member);
		}
		stream.getNameGroups().addNameGroup(group);
		assertEquals(2, stream.getNameGroups().getNameGroup("all").getMemberCount());
		group.removeMember(group.getMembers().get(0));
		assertEquals(1, stream.getNameGroups().getNameGroup("all").getMemberCount());
		assertNull(stream.getNameGroups().getNameGroup("none"));
	}

	/**
	 * Encoders that ask for the same frame size share one scaler buffer; each size is worked out
	 * from the source size by its fit mode, crop or source rectangle, and rounded up to even.
	 */
	@Test
	public void frameSizesResolvedAndShared()
	{
		TranscoderSessionVideo sessionVideo = new TranscoderSessionVideo();
		sessionVideo.addEncoderFrameSize(new TranscoderVideoFrameSize(0, 360, TranscoderStream.FRAMESIZE_FITMODE_FITHEIGHT, null, null, TranscoderStream.FOURCC_YV12));
		sessionVideo.addEncoderFrameSize(new TranscoderVideoFrameSize(0, 360, TranscoderStream.FRAMESIZE_FITMODE_FITHEIGHT, null, null, TranscoderStream.FOURCC_YV12));
		sessionVideo.addEncoderFrameSize(new TranscoderVideoFrameSize(426, 0, TranscoderStream.FRAMESIZE_FITMODE_FITWIDTH, null, null, TranscoderStream.FOURCC_YV12));
		sessionVideo.addEncoderFrameSize(new TranscoderVideoFrameSize(0, 360, TranscoderStream.FRAMESIZE_FITMODE_FITHEIGHT, new int[] { 160, 160, 0, 0 }, null, TranscoderStream.FOURCC_YV12));
		sessionVideo.addEncoderFrameSize(new TranscoderVideoFrameSize(0, 0, TranscoderStream.FRAMESIZE_FITMODE_MATCHSOURCE, null, new int[] { 0, 0, 301, 201 }, TranscoderStream.FOURCC_NV12));

		List<TranscoderVideoFrameSizeHolder> holders = sessionVideo.getEncoderFrameSizes();
		assertEquals(4, holders.size());
		TranscoderVideoFrameSizeHolder shared = sessionVideo.getEncoderFrameSize(new TranscoderVideoFrameSize(0, 360, TranscoderStream.FRAMESIZE_FITMODE_FITHEIGHT, null, null, TranscoderStream.FOURCC_YV12));
		assertSame(holders.get(0), shared);
		assertNull(sessionVideo.getEncoderFrameSize(new TranscoderVideoFrameSize(0, 360, TranscoderStream.FRAMESIZE_FITMODE_FITHEIGHT, null, null, TranscoderStream.FOURCC_NV12)));

		for (TranscoderVideoFrameSizeHolder holder : holders)
			holder.calculateActualSize(1280, 720);

		assertEquals(640, shared.getActualWidth());
		assertEquals(360, shared.getActualHeight());
		assertEquals(426, holders.get(1).getActualWidth());
		assertEquals(240, holders.get(1).getActualHeight());
		assertEquals(480, holders.get(2).getActualWidth());
		assertEquals(360, holders.get(2).getActualHeight());
		assertEquals(302, holders.get(3).getActualWidth());
		assertEquals(202, holders.get(3).getActualHeight());
	}

	/**
	 * An overlay image is read into a native BGRA frame with its opacity in the alpha bytes, and
	 * reads back to the same pixels; a new size scales it; a missing image gives no usable frame.
	 * Overlays given to a video are handed out once.
	 */
	@Test
	public void overlayImageToNativeFrame() throws Exception
	{
		BufferedImage image = new BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB);
		image.setRGB(0, 0, 0xffff0000);
		image.setRGB(1, 0, 0xff00ff00);
		image.setRGB(0, 1, 0xff0000ff);
		image.setRGB(1, 1, 0xff102030);
		File file = File.createTempFile("overlay", ".png");
		file.deleteOnExit();
		ImageIO.write(image, "png", file);

		TranscoderVideoOverlayFrame overlay = new TranscoderVideoOverlayFrame();
		overlay.setImagePath(file.getAbsolutePath());
		overlay.setOpacity(50);
		overlay.setX(8);
		overlay.loadImage(null);
		TranscoderNativeVideoFrame frame = overlay.getVideoFrame();
		assertTrue(frame.a());
		assertEquals(8, frame.x);
		assertEquals(16, frame.bytes.length);
		assertEquals((byte)0xff, frame.bytes[2]);
		assertEquals(127, frame.bytes[3]);

		BufferedImage back = TranscoderStreamUtils.nativeImageToBufferedImage(frame);
		assertEquals(2, back.getWidth());
		for (int y = 0; y < 2; y++)
			for (int x = 0; x < 2; x++)
				assertEquals(image.getRGB(x, y) & 0xffffff, back.getRGB(x, y) & 0xffffff);

		overlay.setWidth(4);
		overlay.setHeight(2);
		overlay.loadImage(null);
		assertEquals(4, overlay.getVideoFrame().width);
		assertEquals(32, overlay.getVideoFrame().bytes.length);

		TranscoderVideoOverlayFrame missing = new TranscoderVideoOverlayFrame();
		missing.setImagePath(new File(file.getParentFile(), "no-such-overlay.png").getAbsolutePath());
		missing.loadImage(null);
		assertFalse(missing.getVideoFrame().a());

		TranscoderStreamDestination destination = new TranscoderStreamDestination();
		TranscoderStreamDestinationVideo video = destination.addVideo();
		video.addOverlay(0, overlay);
		video.clearOverlay(1);
		assertTrue(video.isOverlayAvailable());
		Map<Integer, TranscoderVideoOverlayFrame> overlays = video.getAndClearPendingOverlays();
		assertSame(overlay, overlays.get(Integer.valueOf(0)));
		assertTrue(overlays.containsKey(Integer.valueOf(1)));
		assertNull(overlays.get(Integer.valueOf(1)));
		assertFalse(video.isOverlayAvailable());
	}

	/**
	 * An overlay entry in a template without an alignment element is still given to the video.
	 */
	@Test
	public void overlayWithoutAlignmentRegistered() throws Exception
	{
		Element overlay = DocumentBuilderFactory.newInstance().newDocumentBuilder()
			.parse(new InputSource(new StringReader("<Overlay><Enabled>true</Enabled></Overlay>"))).getDocumentElement();
		TranscoderStreamDestinationVideo video = new TranscoderStreamDestination().addVideo();
		TranscoderStreamUtils.loadConfigOverlay(overlay, video);
		assertTrue(video.isOverlayAvailable());
		assertEquals(1, video.getAndClearPendingOverlays().size());
	}

	/**
	 * A native parameter copied into another gives it its values and keeps its own; one resolved
	 * from a raw value takes the holder's setting and leaves the holder as it was.
	 */
	@Test
	public void nativeParameterCopiedFromSource()
	{
		TranscoderNativeParameterHolder src = new TranscoderNativeParameterHolder();
		src.variableName = "bframes";
		src.dataType = TranscoderNativeParameterValue.PARAMETERTYPE_DOUBLE;
		src.settingIndex = 12;
		src.dValue = 2.5;

		TranscoderNativeParameterHolder copy = new TranscoderNativeParameterHolder();
		copy.deepCopy(src);
		assertEquals("bframes", copy.variableName);
		assertEquals(12, copy.settingIndex);
		assertEquals(2.5, copy.dValue, 0);
		assertEquals("bframes", src.variableName);
		assertEquals(TranscoderNativeParameterValue.PARAMETERTYPE_DOUBLE, src.dataType);

		TranscoderNativeParameterValue value = src.toParamValue("3.5");
		assertEquals(12, value.settingIndex);
		assertEquals(3.5, value.dValue, 0);
		assertEquals(2.5, src.dValue, 0);
	}
}
