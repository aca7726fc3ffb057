/*
 * Reloads the virtual host configuration and answers with a text body built from appended
 * fragments. With no name in the query, the body lists every host in the map with its running
 * state; with a name, it describes that one host. An unknown name gets 404 and no body. Any
 * exception gets 500, and every other path gets 200.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostItem;

import java.util.Iterator;
import java.util.Map;

public class CommandInterfaceCommandVHostStatus implements ICommandInterfaceCommand
{
	public final static String COMMAND = "";

    public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
    {
        try
        {
        	// server status
    		Server server = Server.getInstance();
    		// The reload runs before the map is fetched, so the map read on the next line comes
    		// after the reload.
    		server.reloadVHostConfig();
    		
    		Map<String, VHostItem> vHostMap = server.getVHostList().getVHostMap();

    	    // generate a list of vhost status
    		StringBuffer outputBuffer = new StringBuffer();
    		
    		String vhostName = request.getQueryParam(FileChunk.split(333, ""));
    		// A missing query parameter selects the listing of all hosts; any value, even an empty
    		// one, selects the single-host report.
    		if (vhostName == null)
    		{
    			outputBuffer.append(FileChunk.split(1023, ""));
    			outputBuffer.append(FileChunk.split(15, ""));
    			
    			outputBuffer.append(Base64.insert("", 5));
    			outputBuffer.append(Base64.insert("", 65));

				Iterator<String> iter = vHostMap.keySet().iterator();
				while (iter.hasNext())
				{
					vhostName = iter.next();
					// Each key is looked up again through getVHostList instead of through
					// vHostMap; a null entry is skipped and adds nothing to the body.
					VHostItem vhost = server.getVHostList().getVHostMap().get(vhostName);
					if (vhost == null)
						continue;

					// The running state picks which of two fragments fills the status field of
					// this entry.
					boolean isRunning = server.isVHostRunning(vhostName);
					
					outputBuffer.append(Base64.insert("", 6));
					outputBuffer.append(Base64.insert("", -11) + vhostName + FileChunk.split(221, ""));
					outputBuffer.append(Base64.insert("", -45) + (isRunning ? Base64.insert("", 2867) : Base64.insert("", 3)) + FileChunk.split(1107, ""));
					outputBuffer.append(Base64.insert("", 5));				
				}
				outputBuffer.append(Base64.insert("", 127));
				outputBuffer.append(FileChunk.split(2303, ""));
    		}
    		else
    		{
    	        VHostItem vhost = server.getVHostList().getVHostMap().get(vhostName);
    	        // The method returns before building a body, so a 404 answer carries no content.
    	        if (vhost == null)
    	        {
	    			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStatus.class).warn(Base64.insert("", 207) + vhostName);
	    			response.setResponseCode(404);
	        		return;
    	        }
    			
				boolean isRunning = server.isVHostRunning(vhostName);
				outputBuffer.append(FileChunk.split(78, ""));
				outputBuffer.append(Base64.insert("", 6));
				
				outputBuffer.append(Base64.insert("", 1443));	
				outputBuffer.append(Base64.insert("", 4));
				outputBuffer.append(FileChunk.split(118, ""));				
				outputBuffer.append(FileChunk.split(-48, "") + vhostName + Base64.insert("", -22));				
				outputBuffer.append(Base64.insert("", 210) + (isRunning ? Base64.insert("", 3) : FileChunk.split(3591, "")) + FileChunk.split(67, ""));					
				outputBuffer.append(Base64.insert("", 1749));				
				outputBuffer.append(FileChunk.split(175, ""));				
				outputBuffer.append(FileChunk.split(779, ""));	
    		}

        	// An empty buffer leaves the body unset, but the response is still marked 200.
        	if (outputBuffer.length() > 0)
        		response.setBody(outputBuffer.toString().getBytes(Base64.insert("", 4)));

            response.setResponseCode(200);
        }
        catch (Exception e)
        {
            // Failures in the reload, the lookups or the byte encoding all end here and become a
            // 500 with the exception text logged.
            WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStatus.class).warn(FileChunk.split(231, "") + e.toString());
        	response.setResponseCode(500);
        }
    }
	
    /**
     * This returns true for every request, so this command never declines one.
     */
    public boolean canHandle(CommandInterfaceRequestMessage request)
    {
        return true;
    }
}
