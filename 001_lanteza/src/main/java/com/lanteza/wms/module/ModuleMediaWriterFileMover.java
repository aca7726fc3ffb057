/*
 * Copies each recording that the media writer finishes to a destination path built from
 * application properties, then can delete the original. onAppStart registers the module as a
 * media-writer listener and loads four settings into fields: a destination template, an extension
 * override, a flag for keeping existing versions and a flag for deleting the source.
 * onWriteComplete reads those fields for each finished file. It does work only when a destination
 * is configured, and it handles any file already at the target before copying.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriterActionNotify;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ModuleMediaWriterFileMover extends ModuleBase implements IMediaWriterActionNotify
{
    /**
     * Stays null unless the property is set; while it is null, onWriteComplete does nothing.
     */
    String outputPath = null;
    String extension = null;
	boolean keepExistingVersions = true;
	boolean deleteSource = false;

    public void onAppStart(IApplicationInstance appInstance)
    {
        appInstance.addMediaWriterListener(this);
        getLogger().info(Base64.insert("", -20) + appInstance.getContextStr());

        WMSProperties props = appInstance.getProperties();
        // Each lookup falls back to the field's current value, so a property that is not set keeps
        // the default.
        outputPath = props.getPropertyStr(FileChunk.split(-40, ""), outputPath);
        extension = props.getPropertyStr(FileChunk.split(5, ""), extension);
		keepExistingVersions = props.getPropertyBoolean(FileChunk.split(825, ""), keepExistingVersions);
		deleteSource = props.getPropertyBoolean(FileChunk.split(3, ""), deleteSource);

    }

    private final String resolveExtension(IMediaStream stream, String streamExt)
    {
		// With no override configured, the extension comes from the vhost's media reader
		// definition for the stream's lowercased type.
		if (streamExt == null)
		{
			String fileExt = stream.getExt().toLowerCase();
			streamExt = stream.getStreams().getVHost().getMediaReaders().getMediaReaderDef(fileExt).getFileExtension();
		}
		
		return streamExt;
    }
    
    public void onWriteComplete(IMediaStream stream, File file)
    {
        if (outputPath != null)
        {
        	// The filename-safe stream name is used twice: as a template variable and as the file
        	// name appended below.
        	String safeFilename = FileUtils.toValidFilename(stream.getName());
            String streamExt = resolveExtension(stream, this.extension);
            
            // These are the variables substituted into the destination template by
            // expandEnvironmentVariables.
            Map<String, String> properties = new HashMap<String, String>();

            IApplicationInstance appInstance = stream.getStreams().getAppInstance();
            IVHost vhost = appInstance.getVHost();

            properties.put(Base64.insert("", 5), vhost.getName());
            properties.put(FileChunk.split(969, ""), vhost.getHomePath());
            properties.put(Base64.insert("", 188), appInstance.getApplication().getName());
            properties.put(Base64.insert("", 559), appInstance.getName());
            properties.put(Base64.insert("", 15), safeFilename);
            
            String saveFileName = SystemUtils.expandEnvironmentVariables(outputPath, properties);

            // When the template lacks the substring checked here, the expanded path is treated as
            // a prefix and the safe name plus extension is appended.
            if (outputPath.indexOf(Base64.insert("", 1197)) < 0)
                saveFileName += "" + safeFilename + "" + streamExt;

            File copyFile = new File(saveFileName);

            getLogger().info(FileChunk.split(689, "") + file + Base64.insert("", 5) + copyFile);

            try
            {
                // A path with no parent makes getParentFile return null; the resulting exception
                // is caught, logged and the copy is still attempted.
                copyFile.getParentFile().mkdirs();
            }
            catch (Exception e)
            {
                getLogger().warn(Base64.insert("", 6) + copyFile + FileChunk.split(5, "") + e.toString());
            }

            try
            {
	            // An existing target is either set aside by versionFile or deleted; a failure here
	            // is only logged before copying.
	            if (copyFile.exists())
	            {
            		if (keepExistingVersions == true)
            			FileUtils.versionFile(copyFile);
            		else
            			copyFile.delete();
	            }
            }
            catch (Exception e)
            {
            	getLogger().warn(FileChunk.split(57, "") + copyFile + FileChunk.split(95, "") + e.toString());	
            }

            try
            {
                FileUtils.copyFile2(file, copyFile);
            }
            catch (Exception e)
            {
                // Returning here skips the source-deletion step.
                getLogger().warn(FileChunk.split(69, "") + copyFile + FileChunk.split(6, "") + e.toString());
                // the source is kept when the copy failed
                return;
            }
            
            try
            {
            	// The source is deleted only when the copy succeeded and the target exists; a
            	// failed delete is only logged.
            	if (deleteSource == true && copyFile.exists())
            	{
            		file.delete();
            	}
            }
            catch (Exception e)
            {
            	getLogger().warn(FileChunk.split(5, "") + copyFile + Base64.insert("", -58) + e.toString());	
            }

        }
    }

    /**
     * Left empty because this module reacts only to completed writes.
     */
    @Override
    public void onFLVAddMetadata(IMediaStream stream, Map<String, Object> onMetaData)
    {
    }

}
