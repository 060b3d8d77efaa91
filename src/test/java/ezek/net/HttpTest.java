package ezek.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Posts and gets against a small server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class HttpTest {
	private HttpServer server;
	private String base;
	private String contentType;
	private byte[] received;

	@Before
	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				contentType = ex.getRequestHeaders().getFirst("Content-Type");
				received = read(ex.getRequestBody());
				String path = ex.getRequestURI().getPath();
				byte[] body = path.equals("/missing") ? new byte[0]
						: ("{\"result\":\"1\",\"path\":\"" + path + "\",\"name\":\"道路\"}").getBytes("UTF-8");
				ex.sendResponseHeaders(path.equals("/missing") ? 404 : 200, body.length == 0 ? -1 : body.length);
				OutputStream os = ex.getResponseBody();
				os.write(body);
				os.close();
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private static byte[] read(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int n;
		while ((n = is.read(b)) != -1) {
			bos.write(b, 0, n);
		}
		return bos.toByteArray();
	}

	@Test
	public void sendPostsTextAndFilePartsAsMultipart() throws Exception {
		HttpPostUtil conn = new HttpPostUtil(base + "/upload.aspx");
		conn.addTextParameter("ADDR", "臺中市西屯區");
		conn.addFileParameter("photo1", new byte[] { 1, 2, 3 });

		assertTrue(conn.send().contains("\"path\":\"/upload.aspx\""));
		String boundary = contentType.substring(contentType.indexOf("boundary=") + 9);
		assertTrue(contentType.startsWith("multipart/form-data"));
		String body = new String(received, "ISO-8859-1");
		String text = "Content-Disposition: form-data; name=\"ADDR\"";
		assertTrue(body.contains(text));
		assertTrue(new String(received, "UTF-8").contains("臺中市西屯區\r\n--" + boundary));
		assertTrue(body.contains("name=\"photo1\"; filename=\"photo1\"\r\nContent-Type: application/octet-stream\r\n\r\n\u0001\u0002\u0003\r\n--" + boundary + "--"));
		assertEquals("臺中市西屯區", conn.textParams.get("ADDR"));
	}

	@Test
	public void transportGetsTheBodyAndDownloadSavesIt() throws Exception {
		assertTrue(TransportFactory.getInstance().transport(base + "/list.aspx?a=1").contains("道路"));
		try {
			TransportFactory.getInstance().transport(base + "/missing");
			fail("a 404 must throw");
		} catch (IOException expected) {
		}

		File dir = Files.createTempDirectory("dl").toFile();
		assertTrue(TransportFactory.downLoadFile(base + "/app.apk", "app.apk", dir.getPath() + "/sub/"));
		assertTrue(new String(Files.readAllBytes(new File(dir, "sub/app.apk").toPath()), "UTF-8").contains("/app.apk"));
		assertFalse(TransportFactory.downLoadFile(base + "/missing", "x.apk", dir.getPath() + "/"));
	}
}
