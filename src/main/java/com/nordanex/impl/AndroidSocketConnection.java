/*
 * Opens a TCP socket in the constructor and hands out its streams. Each Data form wraps the same
 * socket stream in a new wrapper on every call, and close shuts the socket, which ends every
 * stream handed out.
 */
package com.nordanex.impl;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.microedition.io.Connection;

/**
 * A "socket://host:port" connection on java.net.Socket. The mode is not checked; both streams
 * are always there.
 */
public class AndroidSocketConnection implements Connection
{
	private Socket socket;

	/** With timeouts the connect gives up after 10 s, as AndroidHttpConnection does. */
	public AndroidSocketConnection(String url, int mode, boolean timeouts) throws IOException
	{
		String address = url.substring("socket://".length());
		int colon = address.lastIndexOf(':');
		socket = new Socket();
		// A timeout of 0 means connect waits with no limit.
		socket.connect(new InetSocketAddress(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1))),
				timeouts ? 10000 : 0);
	}

	public InputStream openInputStream() throws IOException
	{
		return socket.getInputStream();
	}

	public OutputStream openOutputStream() throws IOException
	{
		return socket.getOutputStream();
	}

	public DataInputStream openDataInputStream() throws IOException
	{
		return new DataInputStream(openInputStream());
	}

	public DataOutputStream openDataOutputStream() throws IOException
	{
		return new DataOutputStream(openOutputStream());
	}

	public void close() throws IOException
	{
		socket.close();
	}
}
