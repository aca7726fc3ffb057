/*
 * A registry mapping action names to ordered lists of ICommandInterfaceCommand instances, with all
 * access guarded by one lock so sessions can share it. Commands are added either as instances or
 * by class name; a class name is loaded and instantiated through its no-argument constructor.
 * getCommand walks an action's list in order and returns the first command whose canHandle accepts
 * the request, so list position sets priority.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CommandInterfaceCommandHandler
{
	private Map<String, List<ICommandInterfaceCommand>> commands = new HashMap<String, List<ICommandInterfaceCommand>>();
	
	private Object lock = new Object();
	
	public CommandInterfaceCommandHandler()
	{
	}

	/**
	 * Appends the command to the end of the action's list.
	 */
	public void addCommand(String action, String classname)
	{
		addCommand(action, classname, -1);
	}

	public void addCommand(String action, ICommandInterfaceCommand command)
	{
		addCommand(action, command, -1);
	}
	
	/**
	 * If the class cannot be loaded, cast or instantiated, the error is logged and nothing is
	 * registered. The class needs an accessible no-argument constructor.
	 */
	public void addCommand(String action, String classname, int index)
	{
		ICommandInterfaceCommand command = null;
		
		try
		{
			Class cls = Class.forName(classname);
        	if (cls == null)
        	{
    			WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).warn(FileChunk.split(31*23,"") + classname);
        	}
        	else
        	{
    			command = (ICommandInterfaceCommand)cls.newInstance();
            	if (command == null)
            	{
        			WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).warn(Base64.insert("",14-5) + classname);
            	}
        	}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).error(Base64.insert("",327/48) + ex.toString());
		}
		
		if (command != null)
		{
			addCommand(action, command, index);
		}
	}

	/**
	 * An index that is out of range, including -1, appends; otherwise the command is inserted
	 * there and later ones shift. Example: with [A,B], index 0 gives [C,A,B] and index 5 gives
	 * [A,B,C]. Duplicates are kept.
	 */
	public void addCommand(String action, ICommandInterfaceCommand command, int index)
	{
		synchronized(lock)
		{
    		List<ICommandInterfaceCommand> list = commands.get(action);
    		if (list == null)
    		{
    			list = new ArrayList<ICommandInterfaceCommand>();
    			commands.put(action, list);
    		}
    		
    		if (index < 0 || index >= list.size())
    			list.add(command);
    		else
    			list.add(index, command);
		}
    }

	/**
	 * Returns a copy so callers can iterate without holding the lock.
	 */
	public Set<String> getCommandNames()
    {
		Set<String> names = new HashSet<String>();

		synchronized(lock)
		{
			names.addAll(commands.keySet());
		}
		
        return names;
    }

	/**
	 * Returns a copy, empty for an unknown action, so later registrations do not change it.
	 */
	public List<ICommandInterfaceCommand> getCommands(String action)
    {
		List<ICommandInterfaceCommand> list = new ArrayList<ICommandInterfaceCommand>();
		
		synchronized(lock)
		{
			List<ICommandInterfaceCommand> clist = commands.get(action);
			if (clist != null)
				list.addAll(clist);
		}
		
        return list;
    }

	public ICommandInterfaceCommand getCommand(String action, CommandInterfaceRequestMessage requestMsg)
    {
		ICommandInterfaceCommand selectedCommand = null;
		
		synchronized(lock)
		{
			List<ICommandInterfaceCommand> list = commands.get(action);
			if (list != null)
			{
				// first registered command that accepts the request wins
				for(ICommandInterfaceCommand c : list)
				{
					boolean chOk = false;
					try
					{
						// canHandle runs while the lock is held; if it throws, that counts as a
						// refusal and the next command is tried.
						chOk = c.canHandle(requestMsg);
					}
					catch (Exception e) { }
					if (chOk)
					{
						selectedCommand = c;
						break;
					}
				}
			}
		}
		
		// Null when the action is unknown or no command accepts the request.
		return selectedCommand;
    }

}
