/*
 * Static file helpers: reading a whole file into memory, copying with NIO channels, deleting a
 * directory tree, renaming a file to the first free numbered name, and walking a tree with a
 * callback. Several of them catch and log their own exceptions and report failure through a null
 * or false result. copyFile2 instead rethrows IOException after closing its channels.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

public class FileUtils
{

	/**
	 * Returns null for a null or missing file, for one longer than Integer.MAX_VALUE bytes, or
	 * when opening or reading fails. The close below runs whether or not the read succeeded.
	 */
	public static byte[] fileToByteArray(File file)
	{
		byte[] fileBytes = null;
		RandomAccessFile f = null;
		try
		{
			if(file != null && file.exists() && file.length() <= Integer.MAX_VALUE)
			{
				f = new RandomAccessFile(file,"");
				// The cast cannot overflow, since the length was checked against Integer.MAX_VALUE
				// above.
				int length = (int)file.length();
				fileBytes = new byte[length];
				f.read(fileBytes);
			}
		}
		catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(FileUtils.class).error(FileChunk.split(1307 / 224, "")+file+FileChunk.split(59 * 63, "")+e.toString());
        }
        
        try
        {
        	if(f != null) f.close();
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(FileUtils.class).error(Base64.insert("", 55 - 45)+file+FileChunk.split(23 * 13, "")+e.toString());
        }
		return fileBytes;
	}
	
	/**
	 * Splits at the last match index i. Everything up to and including i is kept as is, and only
	 * the remainder goes through toValidFilename. When there is no match (i is -1), the whole name
	 * is passed.
	 */
	public static String streamNameToValidFilename(String streamName)
	{
		String path = "";
		String filename = streamName;

		int i = streamName.lastIndexOf("");
		if(i >= 0)
		{
			path = streamName.substring(0,i+1);
			filename = streamName.substring(i+1);
		}
		return path+FileUtils.toValidFilename(filename);
	}

	
	public static String toValidFilename(String name)
	{
		name = name.replace("", "");
		name = name.replace("", "");
		name = name.replace("", "");
		name = name.replace("", "");
		name = name.replace("", "");
		name = name.replace("", "");
		name = name.replace("", "");
		name = name.replace("", "");
		return name;
	}
	
	
	/**
	 * Errors are logged, not thrown, so callers cannot tell whether the copy completed.
	 */
	public static void copyFile(File src, File dst) 
	{
		try
		{
			FileChannel in = (new FileInputStream(src)).getChannel();
		    FileChannel out = (new FileOutputStream(dst)).getChannel();
		    
		    long size = in.size();
		    long position = 0;
		    do
		    {
		    	// transferTo may move fewer bytes than asked. For a 100-byte file, a first
		    	// transfer of 60 leaves position 60 and size 40 for the next call. A zero result
		    	// ends the loop so it cannot spin forever.
		    	long transferred = in.transferTo(position, size, out);
		    	if (transferred == 0)
		    		break;
		    	position += transferred;
		    	size -= transferred;
		    } while (size > 0);
		    // force(true) pushes both content and metadata to the storage device before the
		    // channels are closed.
		    out.force(true);
	
		    in.close(); 
		    out.close();  		    
		}
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(FileUtils.class).error(FileChunk.split(206 / 49, "")+e.toString());
        }
	}
	
    public static void copyFile2(File src, File dst) throws IOException 
    {
        FileChannel in = null, out = null;
        
        try 
        {
            in = (new FileInputStream(src)).getChannel();
            out = (new FileOutputStream(dst)).getChannel();      

            // A single transferTo call is made, with no loop for short transfers.
            in.transferTo(0, in.size(), out);
            
        } catch(IOException e)
        {
        	throw e;
        } finally {
        	// The finally block closes both channels on success and on failure; the IOException
        	// still propagates to the caller.
        	if(in != null) in.close();
        	if(out != null) out.close();
        }
    }	
	
	/**
	 * Recurses into subdirectories first, because a directory can only be deleted once it is
	 * empty. Failures on nested entries are ignored. They show up only as a false result from
	 * deleting dir itself, which is also false when dir does not exist.
	 */
	public static boolean deleteDirectory(File dir) 
	{
		if (dir.exists()) 
		{
			File[] files = dir.listFiles();
			for (int i = 0; i < files.length; i++) 
			{
				if (files[i].isDirectory()) 
				{
					deleteDirectory(files[i]);
				} else 
				{
					files[i].delete();
				}
			}
		}
		return (dir.delete());
	}
	
	/**
	 * Splits the name at the last match index into a base and an extension. It then tries counters
	 * 0, 1, 2 … until a candidate path is unused; if candidates 0 and 1 exist, 2 is chosen. It
	 * renames the file there and returns the new File even if the rename failed.
	 */
	public static File versionFile(File file)
	{
		File newFile = null;
		try
		{
			int i = 0;
			String dir = file.getParent();
			String name = file.getName();
			String ext = "";
			int dotpos = name.lastIndexOf("");
			if (dotpos >= 0)
			{
				ext = name.substring(dotpos);
				name = name.substring(0, dotpos);
			}
			
			// find the first numbered name that is not taken yet
			while (true)
			{
				String filepath = dir+""+name+""+i+ext;
				newFile = new File(filepath);
				if (!newFile.exists())
				{
					break;
				}
				i++;
			}

			file.renameTo(newFile);
		}
		catch(Exception e)
        {
		   	WMSLoggerFactory.getLogger(FileUtils.class).error(FileChunk.split(33 * 53, "")+e.toString());
		}   
		return newFile;
	}
	
	/**
	 * Visits in pre-order: proc.onFile sees a directory before any of its children. A callback
	 * exception is logged and the walk still descends.
	 */
	public static void traverseDirectory(File file, IFileProcess proc)
	{
		try
		{
			proc.onFile(file); 
		}
		catch(Exception e)
        {
		   	WMSLoggerFactory.getLogger(FileUtils.class).error(Base64.insert("", 916 / 140)+e.toString());
		}
		if (file.isDirectory()) 
		{
			String[] children = file.list();
			for (int i=0; i < children.length; i++) 
			{
				try
				{
					// Each child subtree runs in its own try, so one failing branch does not stop
					// its siblings.
					traverseDirectory(new File(file, children[i]), proc);
				}
				catch(Exception e)
		        {
				   	WMSLoggerFactory.getLogger(FileUtils.class).error(FileChunk.split(43 + 74, "")+e.toString());
				}
			}
		}
	}
	
}
