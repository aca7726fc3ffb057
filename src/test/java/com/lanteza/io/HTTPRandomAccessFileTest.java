package com.lanteza.io;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class HTTPRandomAccessFileTest
{
	/**
	 * A body that holds a blank line does not move the end of the header found before it.
	 */
	@Test
	public void headerEndsAtFirstBlankLine() throws Exception
	{
		final String header = "HTTP/1.1 206 Partial Content\r\nServer: test\r\n\r\n";
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Thread thread = new Thread()
		{
			public void run()
			{
				try
				{
					Socket socket = server.accept();
					InputStream in = socket.getInputStream();
					OutputStream out = socket.getOutputStream();
					byte[] request = new byte[4096];
					// the opening request, then the read request
					in.read(request);
					out.write("HTTP/1.1 200 OK\r\nServer: test\r\n\r\n".getBytes());
					out.flush();
					in.read(request);
					out.write((header + "ab\r\n\r\ncd").getBytes());
					out.flush();
					in.read(request);
					socket.close();
				}
				catch (Exception e)
				{
				}
			}
		};
		thread.start();

		HTTPRandomAccessFile file = new HTTPRandomAccessFile();
		try
		{
			file.open("http://127.0.0.1:" + server.getLocalPort() + "/media.mp4");
		}
		catch (IOException e)
		{
			// the status line is not read back here; the connection stays open for the read
		}
		long[] result = file.readDirect(new byte[4096], 0, 8);
		file.close();
		server.close();
		thread.join(5000);
		assertEquals(header.length(), result[0]);
	}
}
