/*
 * Adapts java.net HttpURLConnection to the MIDP HttpConnection interface. The constructor opens an
 * unconnected HttpURLConnection for the URL and sets input, output and timeout from its arguments;
 * every other method delegates to the URL or to that connection. As with HttpURLConnection, the
 * request goes out on the first call to getResponseCode, a stream method or a response header
 * getter. setRequestMethod and setRequestProperty must therefore come before those.
 */
package com.nordanex.impl;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class AndroidHttpConnection implements HttpConnection
{

	private java.net.URL url;
	private java.net.HttpURLConnection httpURLConnection;

	public AndroidHttpConnection(String urlString, int mode, boolean timeouts) throws IOException
	{
		// Both catches rethrow unchanged, so a bad URL reaches the caller as MalformedURLException
		// and an open failure as IOException.
		try
		{
			url = new java.net.URL(urlString);
			httpURLConnection = (HttpURLConnection) (url.openConnection());
			Log.d("HTTPConnection", "Connection " + url + " established.");
		} catch (MalformedURLException e)
		{
			throw e;
		} catch (IOException e)
		{
			throw e;
		}
		httpURLConnection.setDoInput(true);
		// Output is enabled for any mode but READ; without it openOutputStream fails.
		if (mode != Connector.READ)
			httpURLConnection.setDoOutput(true);
		// Only the connect timeout, 10000 ms, is set; reads keep the default wait.
		if (timeouts)
			httpURLConnection.setConnectTimeout(10000);
	}

	public void close()
	{
		httpURLConnection.disconnect();
	}

	public long getDate()
	{
		return httpURLConnection.getDate();
	}

	public String getEncoding()
	{
		return httpURLConnection.getContentEncoding();
	}

	public long getExpiration()
	{
		return httpURLConnection.getExpiration();
	}

	public String getFile()
	{
		return url.getFile();
	}

	public String getHeaderField(int n)
	{
		return httpURLConnection.getHeaderField(n);
	}

	public String getHeaderField(String name)
	{
		return httpURLConnection.getHeaderField(name);
	}

	public long getHeaderFieldDate(String name, long def)
	{
		return httpURLConnection.getHeaderFieldDate(name, def);
	}

	public int getHeaderFieldInt(String name, int def)
	{
		return httpURLConnection.getHeaderFieldInt(name, def);
	}

	public String getHeaderFieldKey(int n)
	{
		return httpURLConnection.getHeaderFieldKey(n);
	}

	public String getHost()
	{
		return url.getHost();
	}

	public long getLastModified()
	{
		return httpURLConnection.getLastModified();
	}

	public long getLength()
	{
		// -1 when the response gives no content length.
		return httpURLConnection.getContentLength();
	}

	public int getPort()
	{
		// Returns the scheme's default port (80 for http) when the URL names no port.
		return url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
	}

	public String getProtocol()
	{
		return url.getProtocol();
	}

	public String getQuery()
	{
		return url.getQuery();
	}

	public String getRef()
	{
		return url.getRef();
	}

	public String getRequestMethod()
	{
		return httpURLConnection.getRequestMethod();
	}

	public String getRequestProperty(String key)
	{
		return httpURLConnection.getRequestProperty(key);
	}

	public int getResponseCode() throws IOException
	{
		// Sends the request if it hasn't been sent yet, and logs the code with the URL.
		int responseCode = httpURLConnection.getResponseCode();
		Log.d("HTTPConnection", "Connection " + url + " response " + responseCode);
		return responseCode;
	}

	public String getResponseMessage() throws IOException
	{
		return httpURLConnection.getResponseMessage();
	}

	public String getType()
	{
		return httpURLConnection.getContentType();
	}

	public String getURL()
	{
		// Returns the whole URL: scheme, host, port, path and query.
		return url.toString();
	}

	public DataInputStream openDataInputStream() throws IOException
	{
		return new DataInputStream(openInputStream());
	}

	public DataOutputStream openDataOutputStream() throws IOException
	{
		return new DataOutputStream(openOutputStream());
	}

	public InputStream openInputStream() throws IOException
	{
		return httpURLConnection.getInputStream();
	}

	public OutputStream openOutputStream() throws IOException
	{
		// Connects if not yet connected, so the request method and headers must already be set.
		return httpURLConnection.getOutputStream();
	}

	public void setRequestMethod(String method) throws ProtocolException
	{
		// Throws ProtocolException for an unknown method or once connected.
		httpURLConnection.setRequestMethod(method);
	}

	public void setRequestProperty(String key, String value)
	{
		httpURLConnection.setRequestProperty(key, value);
	}

}
