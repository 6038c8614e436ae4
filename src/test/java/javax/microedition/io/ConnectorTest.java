/*
 * Tests Connector.open on the port. One test serves "hello" from a local HttpServer and checks the
 * connection's class, URL, status, length and body. The other test checks that an unsupported
 * scheme throws IOException. Each test builds an AndroidSystem before it opens anything.
 */
package javax.microedition.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.nordanex.achieve.AndroidSystem;
import com.nordanex.impl.AndroidHttpConnection;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import host.PortRunner;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PortRunner.class)
public class ConnectorTest {

	@Test
	public void httpUrlReturnsTheServersBody() throws Exception {
		new AndroidSystem();
		// Port 0 lets the system pick a free port, which is read back for the URL. A backlog of 0
		// means the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				byte[] body = "hello".getBytes("UTF-8");
				// A positive length sends Content-Length 5, which getLength then reports.
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		try {
			Connection connection = Connector.open("http://127.0.0.1:" + server.getAddress().getPort() + "/x");
			assertTrue(connection instanceof AndroidHttpConnection);
			HttpConnection http = (HttpConnection) connection;
			assertEquals("http://127.0.0.1:" + server.getAddress().getPort() + "/x", http.getURL());
			assertEquals(200, http.getResponseCode());
			// The array is sized from Content-Length, so readFully takes exactly the 5 body bytes.
			byte[] body = new byte[(int) http.getLength()];
			DataInputStream in = http.openDataInputStream();
			in.readFully(body);
			in.close();
			http.close();
			assertEquals("hello", new String(body, "UTF-8"));
		} finally {
			// Stopping with a delay of 0 frees the port at once, even when an assertion has
			// failed.
			server.stop(0);
		}
	}

	@Test
	public void unknownSchemeRaisesIOException() {
		new AndroidSystem();
		try {
			Connector.open("ftp://127.0.0.1/x");
			// fail() throws AssertionError, not IOException, so the catch below does not swallow
			// it.
			fail();
		} catch (IOException expected) {
		}
	}
}
