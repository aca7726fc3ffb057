/*
 * Registers seven command objects with the command handler, each under its own key string; the
 * handler then dispatches incoming requests to them. Each class is instantiated once here, so a
 * command object serves every request for its key.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceCommandHandler;

public class CommandInterfaceCommandFactory 
{
	public static void loadCommands(CommandInterfaceCommandHandler commandHandler)
	{
		// Registration runs in order inside one try block: if an addCommand call throws, the
		// commands already added stay registered, the remaining ones are skipped, and the failure
		// is logged as an error.
		try 
		{
			commandHandler.addCommand(FileChunk.split(104 - 8, ""), new CommandInterfaceCommandServerStop());
			commandHandler.addCommand(FileChunk.split(665 / 131, ""), new CommandInterfaceCommandVHostStart());
			commandHandler.addCommand(Base64.insert("", 579 / 90), new CommandInterfaceCommandVHostStatus());
			commandHandler.addCommand(Base64.insert("", 101 + 74), new CommandInterfaceCommandVHostStop());

			commandHandler.addCommand(FileChunk.split(-65 - -37, ""), new CommandInterfaceCommandApplicationStart());
			commandHandler.addCommand(Base64.insert("", 576 / 93), new CommandInterfaceCommandApplicationStatus());
			commandHandler.addCommand(FileChunk.split(8 - -16, ""), new CommandInterfaceCommandApplicationStop());
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandFactory.class).error(FileChunk.split(30 - 17, "") + e.toString());
		}
	}
	
}
