package com.lanteza.wms.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.mediareader.smil.MediaListReaderSMIL;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.StreamTestSupport;

import java.io.File;
import java.io.FileWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MediaListUtilsTest
{
	private StreamTestSupport support;

	@Before
	public void setUp() throws Exception
	{
		support = new StreamTestSupport();
	}

	@After
	public void tearDown()
	{
		support.close();
	}

	/** A SMIL reader that tells the reader type and extension its init keeps */
	private static class TypeReader extends MediaListReaderSMIL
	{
		String readerType()
		{
			return mediaReaderType + "/" + mediaReaderExt;
		}
	}

	/**
	 * The media list reader keeps the reader type it is made for, in lower case, as its type and extension.
	 */
	@Test
	public void readerKeepsItsType() throws Exception
	{
		MediaReaderItem item = new MediaReaderItem("smil", MediaListReaderSMIL.class.getName());
		item.setFileExtension("smil");
		TypeReader reader = new TypeReader();
		reader.setMediaReaderItem(item);
		reader.init(support.appInstance, null, "SMIL", support.contentDir.getAbsolutePath(), "a", null);
		assertEquals("smil/smil", reader.readerType());
	}

	/**
	 * A SMIL file of the application instance's content folder is opened and read as its media
	 * list; a name with no file gives no list.
	 */
	@Test
	public void smilListIsRead() throws Exception
	{
		MediaReaderItem item = new MediaReaderItem("smil", MediaListReaderSMIL.class.getName());
		item.setFileExtension("smil");
		support.mediaReaders.getMediaReaderDefs().put("smil", item);
		FileWriter writer = new FileWriter(new File(support.contentDir, "a.smil"));
		writer.write("<smil><body><switch><video src=\"a.mp4\"/></switch></body></smil>");
		writer.close();

		MediaList mediaList = MediaListUtils.parseMediaList(support.appInstance, "a", "smil", null);
		assertNotNull(mediaList);
		assertEquals("a", mediaList.getName());
		assertNull(MediaListUtils.parseMediaList(support.appInstance, "b", "smil", null));
	}
}
