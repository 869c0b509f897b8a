/*
 * Tests RestManager against a JDK HttpServer on a free local port that is started before each test
 * and stopped after it. The one handler records the method, raw query, Accept and Content-Type
 * headers and body of each request in volatile fields, then answers with the status and reply that
 * serve() last set. Each test calls serve before making its RestManager call, because the handler
 * reads those values while answering. The test then blocks on a Callback's latch and checks the
 * recorded request and the callback values. The last test checks Escape.unescape directly.
 */
package netdb.softwarestudio.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Drives RestManager against the JDK's own HttpServer on 127.0.0.1, playing the REST service.
 */
public class RestManagerTest {
	
	public static class Item {
		public String text;
	}
	
	/**
	 * Records the first callback RestManager makes.
	 */
	static class Callback implements RestToolCallbackDelegate {
		final CountDownLatch done = new CountDownLatch(1);
		Object success;
		String fail;
		
		public void success(Object object) {
			success = object;
			done.countDown();
		}
		
		public void fail(String error) {
			fail = error;
			done.countDown();
		}
		
		Callback await() throws InterruptedException {
			// This fails the test if neither success nor fail arrives within 10 seconds.
			assertTrue("no callback", done.await(10, TimeUnit.SECONDS));
			return this;
		}
	}
	
	private HttpServer server;
	private String base;
	/**
	 * status and reply are written by the test thread and read by the server thread, hence
	 * volatile.
	 */
	private volatile int status;
	private volatile String reply;
	/** What the server thread last received, read by the test thread. */
	private volatile String method, query, accept, contentType, body;
	
	@Before
	public void start() throws Exception {
		// Port 0 lets the system pick a free port.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			method = exchange.getRequestMethod();
			query = exchange.getRequestURI().getRawQuery();
			accept = exchange.getRequestHeaders().getFirst("Accept");
			contentType = exchange.getRequestHeaders().getFirst("Content-Type");
			ByteArrayOutputStream received = new ByteArrayOutputStream();
			InputStream request = exchange.getRequestBody();
			for (int b ; (b = request.read()) >= 0 ; )
				received.write(b);
			body = received.toString("UTF-8");
			byte[] sent = reply.getBytes("UTF-8");
			// A length of -1 tells HttpServer there is no body, which is what the empty DELETE
			// reply needs.
			exchange.sendResponseHeaders(status, sent.length == 0 ? -1 : sent.length);
			try (OutputStream response = exchange.getResponseBody()) {
				response.write(sent);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/items";
	}
	
	@After
	public void stop() {
		server.stop(0);
	}
	
	private void serve(int status, String reply) {
		this.status = status;
		this.reply = reply;
	}
	
	private static Item item(String text) {
		Item item = new Item();
		item.text = text;
		return item;
	}
	
	/**
	 * Takes alternating keys and values, so ("a", 1) gives {a=1}. LinkedHashMap keeps insertion
	 * order, which makes the expected query strings exact.
	 */
	private static Map<String, Object> parameters(Object... pairs) {
		Map<String, Object> parameters = new LinkedHashMap<String, Object>();
		for (int i = 0 ; i < pairs.length ; i += 2)
			parameters.put((String) pairs[i], pairs[i + 1]);
		return parameters;
	}
	
	@Test
	public void getObjectSendsQueryAndMapsTheDecodedReply() throws Exception {
		// The reply holds %XX and %uXXXX escapes, which must arrive decoded in Item.text.
		serve(200, "{\"text\":\"Caf%E9 %u4E2D%0Asaid %22hi%22\"}");
		Callback callback = new Callback();
		RestManager.getObject(base, parameters("a", 1, "b", "x y&z"), Item.class, callback);
		callback.await();
		
		assertEquals("GET", method);
		// The space is encoded as + and the & as %26, so it cannot split the pair.
		assertEquals("a=1&b=x+y%26z", query);
		assertEquals("application/json", accept);
		assertNull(callback.fail);
		assertEquals("Caf\u00e9 \u4e2d\nsaid \"hi\"", ((Item) callback.success).text);
	}
	
	@Test
	public void postObjectSendsJsonAndMapsReplyOrGivesStatus() throws Exception {
		serve(201, "{\"text\":\"saved\"}");
		Callback callback = new Callback();
		RestManager.postObject(base, item("new"), Item.class, Item.class, callback);
		callback.await();
		
		assertEquals("POST", method);
		assertEquals("application/json;charset=UTF-8", contentType);
		assertEquals("{\"text\":\"new\"}", body);
		assertEquals("saved", ((Item) callback.success).text);
		
		callback = new Callback();
		RestManager.postObject(base, item("new"), Item.class, null, callback);
		// With a null result class, success receives the status as a string, here "201".
		assertEquals("201", callback.await().success);
	}
	
	@Test
	public void putObjectSendsQueryAndJsonAndMapsReply() throws Exception {
		serve(200, "{\"text\":\"changed\"}");
		Callback callback = new Callback();
		RestManager.putObject(base, parameters("id", 7, "note", "a b"), item("changed"), Item.class, Item.class, callback);
		callback.await();
		
		assertEquals("PUT", method);
		assertEquals("id=7&note=a+b", query);
		assertEquals("{\"text\":\"changed\"}", body);
		assertEquals("changed", ((Item) callback.success).text);
	}
	
	@Test
	public void deleteObjectSendsQueryAndGivesStatus() throws Exception {
		serve(200, "");
		Callback callback = new Callback();
		RestManager.deleteObject(base, parameters("name", "Green tea"), null, callback);
		callback.await();
		
		assertEquals("DELETE", method);
		assertEquals("name=Green+tea", query);
		assertEquals("200", callback.success);
	}
	
	@Test
	public void failuresReachFail() throws Exception {
		serve(404, "{\"error\":\"no such item\"}");
		Callback callback = new Callback();
		RestManager.getObject(base, null, Item.class, callback);
		// A 404 passes the raw reply body to fail.
		assertEquals("{\"error\":\"no such item\"}", callback.await().fail);
		assertNull(callback.success);
		
		int closed;
		// The socket is opened and closed only to get a port with nothing listening, so the
		// connection is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		callback = new Callback();
		RestManager.deleteObject("http://127.0.0.1:" + closed + "/items", null, null, callback);
		assertTrue(callback.await().fail, callback.fail.contains("Connection refused"));
	}
	
	@Test
	public void unescapeKeepsPercentWithoutValidHex() {
		assertEquals("%zz %u12G %4 100%", Escape.unescape("%zz %u12G %4 100%"));
		// %E9 becomes é. %u4E has too few digits for %u, and u is not hex, so it stays as it is.
		assertEquals("\u00e9%u4E", Escape.unescape("%E9%u4E"));
	}
}
