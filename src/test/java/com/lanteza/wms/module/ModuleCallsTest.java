/*
 * Drives server module entry points with the AMF parameter lists a client sends: getStreamLength
 * over two MP3 files, the connect bandwidth check flag, caster validation by the advanced stream
 * monitor, and the file mover when its copy fails. Each test builds its vhost, application,
 * instance and stream from RTPTestSupport.answering, given maps keyed by method name. Real files
 * are touched only in temporary folders that the tests delete at the end. writeMP3 makes
 * zero-bodied MPEG-1 layer III files. NotingMP3Reader records the durations the MP3 reader
 * computes, so a test can see which file each length came from.
 */
package com.lanteza.wms.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.ApplicationInstanceTestSupport;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.rtp.RTPTestSupport;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamList;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Calls a client makes of the server modules, with their parameters as the client sends them.
 */
public class ModuleCallsTest
{
	/** The MP3 reader, noting each duration it gives */
	public static class NotingMP3Reader extends MediaReaderMP3
	{
		/**
		 * Static because the reader is created by class name from the media reader list; the test
		 * clears it before the call it checks.
		 */
		static List<Long> durations = new ArrayList<Long>();

		public long getDuration()
		{
			long duration = super.getDuration();
			durations.add(Long.valueOf(duration));
			return duration;
		}
	}

	// an MP3 file of the given number of MPEG-1 layer III frames (128 kbps, 44.1 kHz: 1152 samples a frame)
	private static void writeMP3(File file, int frames) throws Exception
	{
		FileOutputStream out = new FileOutputStream(file);
		for (int i = 0; i < frames; i++)
		{
			// 417 bytes per frame, 144 * 128000 / 44100 rounded down, with everything after the
			// header left zero.
			byte[] frame = new byte[417];
			frame[0] = (byte)0xff;
			frame[1] = (byte)0xfb;
			frame[2] = (byte)0x90;
			out.write(frame);
		}
		out.close();
	}

	@Test
	public void streamLengthsOfSeveralStreams() throws Exception
	{
		File contentDir = Files.createTempDirectory("modulecalls").toFile();
		MediaReaderList mediaReaders = new MediaReaderList();
		// Registering the noting reader for the mp3 extension makes the stream lookup use it for
		// these files.
		MediaReaderItem mp3Reader = new MediaReaderItem("", NotingMP3Reader.class.getName());
		mp3Reader.setFileExtension("mp3");
		mediaReaders.getMediaReaderDefs().put("", mp3Reader);

		Map<String, Object> vhostAnswers = new HashMap<String, Object>();
		Map<String, Object> appAnswers = new HashMap<String, Object>();
		IVHost vhost = RTPTestSupport.answering(IVHost.class, vhostAnswers);
		IApplication application = RTPTestSupport.answering(IApplication.class, appAnswers);
		// Answers go into the maps after both objects exist, so the application can return the
		// vhost object from getVHost.
		vhostAnswers.put("getName", "_vhost_");
		vhostAnswers.put("getApplicationLock", new WMSReentrantReadWriteLock());
		vhostAnswers.put("getStreamTypes", new StreamList());
		vhostAnswers.put("getMediaReaders", mediaReaders);
		appAnswers.put("getName", "app");
		appAnswers.put("getVHost", vhost);
		appAnswers.put("getApplicationPath", contentDir.getPath());
		// Points into a folder that the test never creates.
		appAnswers.put("getConfigPath", new File(contentDir, "no-such-dir/Application.xml").getPath());
		ApplicationInstance appInstance = ApplicationInstanceTestSupport.create("inst", application);
		Client client = new Client(vhost, 12);
		client.setAppInstance(appInstance);

		// one-letter names: the stream file mapper finds them as files of these names in the storage folder
		writeMP3(new File(appInstance.getStreamStoragePath(), "a"), 10);
		writeMP3(new File(appInstance.getStreamStoragePath(), "b"), 40);

		AMFDataMixedArray streamNames = new AMFDataMixedArray();
		streamNames.put("0", "a");
		streamNames.put("1", "b");
		// Layout of an AMF call: method name, transaction id 0, a null command object, then the
		// arguments, here a mixed array of stream names keyed 0 and 1.
		AMFDataList params = new AMFDataList();
		params.add("getStreamLength");
		params.add(new AMFDataItem(0));
		params.add(new AMFDataItem());
		params.add(streamNames);

		// each stream's own length is read: 10 and 40 frames
		NotingMP3Reader.durations.clear();
		ModuleCore.getStreamLength(client, null, params);
		// Durations in milliseconds, in the order of the names: 10 * 1152 / 44100 = 0.261 s and 40
		// * 1152 / 44100 = 1.045 s.
		assertEquals(Arrays.asList(Long.valueOf(261), Long.valueOf(1045)), NotingMP3Reader.durations);
		// Reverse order deletes files before the folders that hold them.
		Files.walk(contentDir.toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
	}

	@Test
	public void bandwidthCheckAsTheClientAsks()
	{
		IVHost vhost = RTPTestSupport.answering(IVHost.class, new HashMap<String, Object>());
		ModuleFLVPlayback module = new ModuleFLVPlayback();
		for (boolean doCheck : new boolean[] {false, true})
		{
			// A new client on each pass, so a pending response from the first pass cannot reach
			// the second.
			Client client = new Client(vhost, 13);
			AMFDataList params = new AMFDataList();
			params.add("connect");
			params.add(new AMFDataItem(1));
			params.add(new AMFDataItem());
			// The first connect argument, read as the bandwidth check request.
			params.add(doCheck);
			module.onConnect(client, null, params);
			module.onConnectAccept(client);
			// A pending response function is expected only when the client asked for the check.
			assertEquals(doCheck, client.getRespFunctions().isPending());
		}
	}

	@Test
	public void healthyCasterIsValid() throws Exception
	{
		Map<String, Object> casterAnswers = new HashMap<String, Object>();
		IMediaCaster caster = RTPTestSupport.answering(IMediaCaster.class, casterAnswers);
		casterAnswers.put("getStream", RTPTestSupport.answering(IMediaStream.class, new HashMap<String, Object>()));
		ModuleMediaCasterStreamMonitorAdvanced module = new ModuleMediaCasterStreamMonitorAdvanced();
		module.appInstance = RTPTestSupport.answering(IApplicationInstance.class, new HashMap<String, Object>());
		// With a start timeout of 1, the 20 ms sleep below puts the second validation past it.
		module.streamMonitorStreamStartTimeout = 1;

		// not started yet: healthy
		assertTrue(module.onValidateMediaCaster(module.appInstance, caster));
		// still no packets after the start timeout: failed
		Thread.sleep(20);
		assertFalse(module.onValidateMediaCaster(module.appInstance, caster));
	}

	@Test
	public void fileMoverKeepsSourceWhenCopyFails() throws Exception
	{
		File dir = Files.createTempDirectory("filemover").toFile();
		File source = new File(dir, "rec.flv");
		writeMP3(source, 1);
		// the destination is a folder that can be neither removed nor written as a file
		File target = new File(dir, "out");
		// A folder holding a file can be neither deleted nor opened as a file, so the copy to it
		// fails.
		target.mkdir();
		new File(target, "other").createNewFile();

		Map<String, Object> appAnswers = new HashMap<String, Object>();
		Map<String, Object> instAnswers = new HashMap<String, Object>();
		Map<String, Object> streamAnswers = new HashMap<String, Object>();
		appAnswers.put("getName", "app");
		instAnswers.put("getName", "inst");
		instAnswers.put("getVHost", RTPTestSupport.answering(IVHost.class, new HashMap<String, Object>()));
		instAnswers.put("getApplication", RTPTestSupport.answering(IApplication.class, appAnswers));
		streamAnswers.put("getName", "rec");
		// The stream's map of streams leads the module back to the instance, application and vhost
		// answers.
		streamAnswers.put("getStreams", new MediaStreamMap(RTPTestSupport.answering(IApplicationInstance.class, instAnswers)));
		ModuleMediaWriterFileMover module = new ModuleMediaWriterFileMover();
		module.outputPath = target.getPath();
		module.extension = ".flv";
		module.keepExistingVersions = false;
		// deleteSource is set, so a source that still exists shows the failed copy stopped the
		// delete.
		module.deleteSource = true;

		module.onWriteComplete(RTPTestSupport.answering(IMediaStream.class, streamAnswers), source);
		assertTrue(source.exists());
		Files.walk(dir.toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
	}
}
