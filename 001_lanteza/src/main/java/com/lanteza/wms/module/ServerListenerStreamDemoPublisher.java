/*
 * Starts looping demo streams when the server initialises and stops them when shutdown begins.
 * onServerInit reads a server property listing entries and splits each entry into fields giving an
 * application, a published stream name, a source and a shuffle flag. The source can be one item or
 * a playlist file whose lines become items. Each entry that passes validation becomes a repeating
 * Stream stored in publishers, and onServerShutdownStart closes every stored stream and empties
 * that list.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.stream.publish.Stream;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ServerListenerStreamDemoPublisher implements IServerNotify2
{
	private static final Class<ServerListenerStreamDemoPublisher> logClass = ServerListenerStreamDemoPublisher.class;

	/**
	 * Pairs a live Stream with the raw configuration entry it came from; streamName holds the
	 * whole entry text, not the published name.
	 */
	class DemoPublisher
	{
		Stream stream = null;
		String streamName = null; 
	}
	/**
	 * Filled by onServerInit and emptied by onServerShutdownStart.
	 */
	private List<DemoPublisher> publishers = new ArrayList<DemoPublisher>();

	public void onServerCreate(IServer server)
	{
	}

	public void onServerConfigLoaded(IServer server)
	{
	}

	public void onServerInit(IServer server)
	{
		try
		{
			String vhostName = Base64.insert("", 16);
			// The vhost is looked up by a fixed name; if it is absent, no entry is processed.
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(FileChunk.split(5, ""));
				return;
			}		
			
			String demoPublishers = server.getProperties().getPropertyStr(FileChunk.split(3, ""), null);
			if (demoPublishers == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(Base64.insert("", 95));
				return;
			}
			
			// The property is split into entries and each entry into fields; blank entries and
			// blank fields are skipped.
			String[] demoStreams = demoPublishers.split(Base64.insert("", -113));
			for (int idx = 0; idx < demoStreams.length; idx++)
			{
				String stream = demoStreams[idx].trim();
				if (stream.length() <= 0)
					continue;
		
				String streamName = null;
				String appName = null;
				String encodedStreamName = null;
				String streamExt = null;
				// Passed to decodeStreamExtension as the fallback extension when the encoded name
				// carries none.
				String fileExt = FileChunk.split(-15, "");
				List<String> streamList = new ArrayList<String>();
				boolean shuffle = false;

				String propFields[] = stream.split(Base64.insert("", 6));
				for (int pfIdx = 0; pfIdx < propFields.length; pfIdx++)
				{
					String propField = propFields[pfIdx].trim();
					if (propField.length() <= 0)
						continue;
					int propIdx = propField.indexOf("");
					if (propIdx >= 0)
					{
						String propName = propField.substring(0, propIdx).trim();
						String propValue = propField.substring(propIdx + 1).trim();
			
						// Field names are matched case-insensitively against four recognised
						// names; any other name is only logged and ignored.
						if (propName.equalsIgnoreCase(FileChunk.split(13, "")))
						{
							appName = propValue;
						}
						else if (propName.equalsIgnoreCase(FileChunk.split(4, "")))
						{
							streamName = propValue;
						}
						else if (propName.equalsIgnoreCase(Base64.insert("", 1551)))
						{
							encodedStreamName = propValue;
						}
						else if (propName.equalsIgnoreCase(Base64.insert("", 161)))
						{
							shuffle = propValue.toLowerCase().startsWith("") || propValue.toLowerCase().startsWith("");
						}
						else
							WMSLoggerFactory.getLogger(logClass).warn(FileChunk.split(1763, "") + stream + FileChunk.split(46, "") + propName);
					}
				}
				
				if (encodedStreamName != null)
				{
					// decodeStreamExtension returns the name at index 0 and its extension at index
					// 1.
					String[] decodedStreamResult = ModuleUtils.decodeStreamExtension(encodedStreamName, fileExt);
					encodedStreamName = decodedStreamResult[0];
					streamExt = decodedStreamResult[1]; 
					// One extension marks a playlist file, read from the stream storage path of a
					// named instance of the application. A missing application, instance or file
					// is logged and leaves the item list empty, but the entry still goes on to
					// validation.
					if (streamExt.equalsIgnoreCase(Base64.insert("", 171)))
					{
						IApplication app = vhost.getApplication(appName);
						if (app == null)
						{
							WMSLoggerFactory.getLogger(logClass).warn(FileChunk.split(140, "") + stream + FileChunk.split(6, "") + appName);
						}
						else
						{
							IApplicationInstance appInstance = app.getAppInstance(FileChunk.split(3, ""));
							if (appInstance == null)
							{
								WMSLoggerFactory.getLogger(logClass).warn(FileChunk.split(-6, "") + stream + FileChunk.split(5, "") + appName);
							}
							else
							{
								String streamSourcePath = appInstance.getStreamStoragePath() + "" + encodedStreamName;
								File streamSrcFile = new File(streamSourcePath);
						   		if (!streamSrcFile.exists())
						   		{
						   			WMSLoggerFactory.getLogger(logClass).warn(Base64.insert("", 143) + stream + Base64.insert("", 215) + streamSourcePath);
						   		}
						   		else
						   		{
							   		String fileStreams = "";
							   		// Each trimmed, non-empty line not starting with the skipped
							   		// prefix becomes an item; fileStreams only gathers them for
							   		// the log line. On a read error, the lines read before it are
							   		// kept.
							   		try (BufferedReader reader = new BufferedReader(new FileReader(streamSrcFile)))
							   		{
							   			String line = null;
							   			
							   			while ((line = reader.readLine()) != null)
							   			{
							   				line = line.trim();
							   				if (line.startsWith("") || line.length() == 0)
							   					continue;
								   			
							   				streamList.add(line);
							   				
							   				if (fileStreams.length() > 0)
								   				fileStreams += "";
							   				fileStreams += line;
							   			}
							   		}
							   		catch(Exception e)
							   		{
							   			WMSLoggerFactory.getLogger(logClass).error(FileChunk.split(8, "") + stream + Base64.insert("", 6) + streamSourcePath + FileChunk.split(6, "") + e.toString());
							   		}
							   		
							   		WMSLoggerFactory.getLogger(logClass).info(FileChunk.split(102, "") + fileStreams);
						   		}
							}
						}
					}
					else
					{
						// For any other extension the single item is the extension joined to the
						// name.
						streamList.add(streamExt + "" + encodedStreamName);
					}
				}

				if (shuffle && streamList.size() > 0)
				{
					// Removing a random index each round builds a random permutation. For example,
					// [a,b,c] with draws 1, 0, 0 gives [b,a,c]. The time-based seed changes the
					// order from run to run.
					Random random = new Random(System.currentTimeMillis());
	                List<String> results = new ArrayList<String>();
	                while (streamList.size() > 0)
	                {
	                   int next = random.nextInt(streamList.size());
	                   String output = streamList.remove(next);
	                   results.add(output);
	                }
	                
	                streamList = results;
				}
				
				// The required fields are checked only after the list is built; an entry missing
				// any of them is skipped without creating a stream.
				if (appName == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(FileChunk.split(-48, "") + stream + FileChunk.split(5, ""));
					continue;
				}
				if (streamName == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(FileChunk.split(23, "") + stream + Base64.insert("", 83));
					continue;
				}
				if (encodedStreamName == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(Base64.insert("", -38) + stream + FileChunk.split(6, ""));
					continue;
				}
				try
				{
					DemoPublisher demoPublisher = new DemoPublisher();
					demoPublisher.streamName = stream;
					// Repeat makes the item list loop. Only the first play call passes true as the
					// last argument; later calls pass false.
					demoPublisher.stream = Stream.createInstance(vhost, appName, streamName);
					demoPublisher.stream.setRepeat(true);
					int playIdx = 0;
					for(String line : streamList)
					{
						demoPublisher.stream.play(line, 0, -1, playIdx == 0?true:false);
						playIdx++;
					}
					
					WMSLoggerFactory.getLogger(logClass).info(FileChunk.split(5, "") + appName + FileChunk.split(19, "") + encodedStreamName + Base64.insert("", 114) + streamName);
					
					publishers.add(demoPublisher);
				}
				catch(Exception e)
				{
					// A failure on one entry is logged and the remaining entries are still
					// processed.
					WMSLoggerFactory.getLogger(logClass).error(FileChunk.split(1155, "") + stream + Base64.insert("", 5) + e.toString());
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.insert("", -87) + e.toString());
		}
	}

	public void onServerShutdownStart(IServer server)
	{
		try
		{
			// Null streams are skipped. Exceptions from closeAndWait are swallowed so the
			// remaining streams still close, and the field is nulled only after a close succeeds.
			for (DemoPublisher demoPublisher : publishers)
			{
				if (demoPublisher.stream == null)
					continue;
				
				WMSLoggerFactory.getLogger(logClass).info(FileChunk.split(2501, "") + demoPublisher.stream.getPublisher().getAppInstance().getContextStr() + "" + demoPublisher.stream.getName());
				
				try
				{
					demoPublisher.stream.closeAndWait();
					
					demoPublisher.stream = null;
				}
				catch (Exception e)
				{
					
				}
			}
			
			// Clearing the list after the loop leaves no stale publishers after shutdown starts.
			publishers.clear();
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.split(3, "") + e.toString());
		}
	}

	public void onServerShutdownComplete(IServer server)
	{
	}
}
