/*
 * Declares the MIDP HTTP calls: request setup by method and properties, response code and message,
 * headers by index or by name, typed header readers, URL parts, and the request and response
 * streams.
 */
package javax.microedition.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * MIDP HTTP connection; com.nordanex.impl.AndroidHttpConnection is the one implementation.
 */
public interface HttpConnection extends Connection {
	long getDate() throws IOException;

	String getEncoding();

	long getExpiration() throws IOException;

	String getFile();

	/**
	 * Headers can be reached by position, and getHeaderFieldKey gives the name at the same index.
	 */
	String getHeaderField(int n) throws IOException;

	String getHeaderField(String name) throws IOException;

	/**
	 * The two typed readers take def as the value to return in place of a parsed header.
	 */
	long getHeaderFieldDate(String name, long def) throws IOException;

	int getHeaderFieldInt(String name, int def) throws IOException;

	String getHeaderFieldKey(int n) throws IOException;

	String getHost();

	long getLastModified() throws IOException;

	long getLength();

	int getPort();

	String getProtocol();

	String getQuery();

	String getRef();

	String getRequestMethod();

	String getRequestProperty(String key);

	int getResponseCode() throws IOException;

	String getResponseMessage() throws IOException;

	String getType();

	String getURL();

	DataInputStream openDataInputStream() throws IOException;

	DataOutputStream openDataOutputStream() throws IOException;

	InputStream openInputStream() throws IOException;

	OutputStream openOutputStream() throws IOException;

	/**
	 * The request setters and every response getter declare IOException, unlike the URL-part
	 * getters.
	 */
	void setRequestMethod(String method) throws IOException;

	void setRequestProperty(String key, String value) throws IOException;
}
