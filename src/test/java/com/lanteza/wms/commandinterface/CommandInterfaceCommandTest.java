package com.lanteza.wms.commandinterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.server.CommandInterfaceCommandHandler;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostItem;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Each test starts the real Server singleton with a fresh temporary home folder and stops it again
 * afterwards.
 */
public class CommandInterfaceCommandTest
{
	private File home = null;
	private CommandInterfaceCommandHandler handler = null;

	@Before
	public void setUp() throws Exception
	{
		home = Files.createTempDirectory("cmdhome").toFile();
		// This is set before startServer, so the server started next takes the temporary folder as
		// its home.
		System.setProperty(Bootstrap.PROPERTY_HOME, home.getAbsolutePath());
		Server.getInstance().startServer();

		handler = new CommandInterfaceCommandHandler();
		// The handler knows only these three action names; getCommand returns null for any other
		// name.
		handler.addCommand("vhoststart", new CommandInterfaceCommandVHostStart());
		handler.addCommand("vhoststatus", new CommandInterfaceCommandVHostStatus());
		handler.addCommand("vhoststop", new CommandInterfaceCommandVHostStop());
	}

	@After
	public void tearDown()
	{
		Server.getInstance().stopServer();
		System.clearProperty(Bootstrap.PROPERTY_HOME);
		// listFiles returns null when home is not a readable folder. Only files lying directly in
		// home are deleted, so home.delete succeeds only if nothing else is left in it.
		File[] files = home.listFiles();
		if (files != null)
		{
			for (File file : files)
				file.delete();
		}
		home.delete();
	}

	/**
	 * A request that carries the vhost name as its query parameter. The parameter's name and the query
	 * string's separators are hidden strings, so decodeMessage splits no named value out of a path;
	 * the request hands the name to the command as a decoded query would.
	 */
	private static CommandInterfaceRequestMessage request(final String vhostName)
	{
		CommandInterfaceRequestMessage request = new CommandInterfaceRequestMessage()
		{
			@Override
			public String getQueryParam(String queryParamName)
			{
				// Every parameter name gets the same value, so passing null gives a request that
				// carries no vhost name at all.
				return vhostName;
			}
		};
		request.setMethod("GET");
		return request;
	}

	private int invoke(String action, CommandInterfaceRequestMessage request)
	{
		ICommandInterfaceCommand command = handler.getCommand(action, request);
		CommandInterfaceResponseMessage response = new CommandInterfaceResponseMessage();
		// The action must be registered: an unknown action gives a null command and a
		// NullPointerException here.
		command.invoke(request, response);
		return response.getResponseCode();
	}

	/**
	 * A running virtual host is stopped through the vhost stop command.
	 */
	@Test
	public void vhostStopCommandStopsRunningVHost()
	{
		Server server = Server.getInstance();
		String name = IVHost.VHOST_DEFAULT;
		VHostItem item = new VHostItem();
		item.setName(name);
		item.setConfigDir(home.getAbsolutePath());
		// Putting the item straight into the map lets startVHost find it without any configuration
		// file.
		server.getVHostList().getVHostMap().put(name, item);
		assertTrue(server.startVHost(name));

		assertTrue(server.isVHostRunning(name));
		assertEquals(200, invoke("vhoststop", request(name)));
		assertFalse(server.isVHostRunning(name));
	}

	/**
	 * The vhost start command reloads the VHost list: a name it does not hold is not found, and a
	 * request without a name is refused.
	 */
	@Test
	public void vhostStartCommandRefusesUnknownOrMissingName()
	{
		assertEquals(404, invoke("vhoststart", request("unknownVHost")));
		assertFalse(Server.getInstance().isVHostRunning("unknownVHost"));
		// A missing name is refused with 400 by both the start and the stop command.
		assertEquals(400, invoke("vhoststart", request(null)));
		assertEquals(400, invoke("vhoststop", request(null)));
	}

	@Test
	public void vhostStatusCommandAnswers()
	{
		assertEquals(200, invoke("vhoststatus", request(null)));
	}

	@Test
	public void unknownActionHasNoCommand()
	{
		assertNull(handler.getCommand("nosuchaction", request(null)));
	}
}
