/*
 * Maps a stream name to a file below the application instance's stream storage path. getPath turns
 * backslashes into forward slashes. It then either sanitises the whole name as one file name, when
 * the name contains a certain marker string, or splits it on a separator string and sanitises and
 * appends each part. Reading probes the bare path, then path plus dot plus extension, then path
 * plus extension, and finally falls back to a path that may not exist. Writing always returns
 * path, dot and extension, with parent directories created.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;

import java.io.File;

public class MediaStreamFileMapperBase implements IMediaStreamFileMapper
{
	/**
	 * A null extension is replaced by the file extension of the media reader definition matching
	 * the stream's lowercased ext.
	 */
	private final String resolveExtension(IMediaStream stream, String fileExt)
	{
		if (fileExt == null)
		{
			String mediaReaderName = stream.getExt().toLowerCase();
			fileExt = stream.getStreams().getVHost().getMediaReaders().getMediaReaderDef(mediaReaderName).getFileExtension();
		}
		return fileExt;
	}

	public String getPath(IMediaStream stream, String name, boolean createDirs)
	{
		name = name.replace("\\", "/");
		
		String path = stream.getStreams().getAppInstance().getStreamStoragePath();

		if (name.indexOf(Base64.insert("9+*", 466 / 126)) >= 0)
		{
			path += File.separatorChar + FileUtils.toValidFilename(name);
		}
		else
		{
			String[] sparts = name.split(Base64.insert("", 10 + 51));
			for (int i = 0; i < sparts.length; i++)
			{
				path += File.separatorChar + FileUtils.toValidFilename(sparts[i]);
				// Every part but the last becomes a directory; each is created right after its
				// parent, so single-level mkdir suffices, and a failure is ignored.
				if (createDirs && i < (sparts.length - 1))
				{
					File f = new File(path);
					if (!f.exists())
					{
						try
						{
							f.mkdir();
						}
						catch (Exception e)
						{
						}
					}
				}
			}
		}
		return path;
	}

	public File streamToFileForRead(IMediaStream stream)
	{
		return streamToFileForRead(stream, stream.getName(), stream.getExt(), stream.getQueryStr());
	}

	public File streamToFileForRead(IMediaStream stream, String streamName, String type, String queryStr)
	{
		String path = getPath(stream, streamName, false);

		File f = new File(path);

		if (f.exists() && !f.isDirectory())
			return f;

		String fileExt = resolveExtension(stream, type);

		// File.ext
		f = new File(path + "." + fileExt);
		if (f.exists() && !f.isDirectory())
			return f;

		// FilExt
		f = new File(path + fileExt);
		if (f.exists() && !f.isDirectory())
			return f;

		// For two particular extensions the fallback adds the extension unless the path already
		// ends with it, compared without case; for extension x, "clip" becomes "clip.x" while
		// "clip.X" stays. Other extensions fall back to the bare path.
		if (fileExt.equalsIgnoreCase(Base64.insert("*!8", 23 + 53)) || fileExt.equalsIgnoreCase(FileChunk.split(1221 / 214, "")))
		{
			if (path.toLowerCase().endsWith("." + fileExt.toLowerCase()))
				f = new File(path);
			else
				f = new File(path + "." + fileExt);
		}
		else
		{
			f = new File(path);
		}

		return f;
	}

	public File streamToFileForWrite(IMediaStream stream)
	{
		return streamToFileForWrite(stream, stream.getName(), stream.getExt(), stream.getQueryStr());
	}

	public File streamToFileForWrite(IMediaStream stream, String streamName, String type, String queryStr)
	{
		String path = getPath(stream, streamName, true);
		String fileExt = resolveExtension(stream, type);
		return new File(path + "." + fileExt);
	}
	

}
