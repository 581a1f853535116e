package it.app3.android.blowfish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import biz.welnorix.jecoguides.Screens;
import it.app3.android.blowfish.auth.BasicAuthenticator;
import it.app3.android.blowfish.auth.Credentials;
import it.app3.android.blowfish.cache.AfterCache;
import it.app3.android.blowfish.cache.ResponseCacheEntry;
import it.app3.android.blowfish.cache.TimeCache;
import it.app3.android.blowfish.exception.GenericStatusCodeError;
import it.app3.android.blowfish.exception.InternalServerError;
import it.app3.android.blowfish.exception.MethodNotAllowedError;
import it.app3.android.blowfish.exception.NetworkError;
import it.app3.android.blowfish.exception.NotFoundError;
import it.app3.android.blowfish.exception.StatusCodeError;
import it.app3.android.blowfish.exception.UnauthorizedError;

/**
 * The client against a small HTTP server on a free port: what goes out (query, form, body, parts,
 * Basic and Range headers), how queues run, how statuses and error bodies come back, and the caches.
 */
@RunWith(RobolectricTestRunner.class)
public class BlowFishClientTest {

	/**
	 * A new server before every test; config reads its port, so config only works while it is
	 * bound.
	 */
	private HttpServer server;
	private final BlowFishClient client = BlowFishClient.newInstance();

	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system choose a free port; a backlog of 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// echoes method | query | content type | Authorization | body
		server.createContext("/api/echo", ex -> answer(ex, 200, ex.getRequestMethod() + "|" + ex.getRequestURI().getRawQuery()
				+ "|" + ex.getRequestHeaders().getFirst("Content-Type") + "|" + ex.getRequestHeaders().getFirst("Authorization")
				+ "|" + read(ex.getRequestBody())));
		// answers the status at the end of the path
		server.createContext("/api/status/", ex -> {
			String path = ex.getRequestURI().getPath();
			answer(ex, Integer.parseInt(path.substring(path.lastIndexOf('/') + 1)), "{}");
		});
		// an error body that arrives in two pieces
		server.createContext("/api/slow", ex -> {
			// A length of 0 sends the body chunked, so it can go out in pieces.
			ex.sendResponseHeaders(409, 0);
			try (OutputStream out = ex.getResponseBody()) {
				out.write("{\"Message\":".getBytes(StandardCharsets.UTF_8));
				out.flush();
				// The pause splits the body, so a reader that stopped at the first piece would
				// miss the message.
				Thread.sleep(300);
				out.write("\"Versione già acquistata\"}".getBytes(StandardCharsets.UTF_8));
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		});
		// answers the Range header
		server.createContext("/api/range", ex -> answer(ex, 200, String.valueOf(ex.getRequestHeaders().getFirst("Range"))));
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void sendsQueryFormAndBasicCredentials() {
		Text get = new Text(config(), Request.Method.Get, "/echo");
		get.addParameter("Titolo", "Arena di Verona");
		get.addParameter("Language", "it");
		String echo = (String) run(get);
		assertTrue(echo, echo.startsWith("GET|"));
		// Query parameters are form-encoded, so spaces become +.
		assertTrue(echo, echo.contains("Titolo=Arena+di+Verona") && echo.contains("Language=it"));

		Text post = new Text(config(), Request.Method.Post, "/echo");
		post.addUrlEncodedParameter("Login", "mario@example.com");
		post.addUrlEncodedParameter("Password", "a b&c");
		echo = (String) run(post);
		// Form parameters travel in the body with the urlencoded type, not in the query: @ becomes
		// %40, & becomes %26, and a space becomes +.
		assertTrue(echo, echo.startsWith("POST|null|application/x-www-form-urlencoded|null|"));
		assertTrue(echo, echo.contains("Login=mario%40example.com") && echo.contains("Password=a+b%26c"));

		// the header is one line, or the connection refuses it
		NetworkConfig auth = config();
		auth.setAuthenticator(new BasicAuthenticator(new Credentials("mario@example.com", "segreta")));
		// The expected value is Basic followed by the Base64 of login and password.
		assertEquals("GET|null|null|Basic bWFyaW9AZXhhbXBsZS5jb206c2VncmV0YQ==|",
				run(new Text(auth, Request.Method.Get, "/echo")));

		// no stored credentials: no header
		auth = config();
		auth.setAuthenticator(new BasicAuthenticator(new Credentials(null, null)));
		assertEquals("GET|null|null|null|", run(new Text(auth, Request.Method.Get, "/echo")));
	}

	@Test
	public void sendsBodiesAndMultipartParts() {
		// a body, with a header from the config, goes out as it is
		NetworkConfig json = config();
		// A header added to the config goes out on every request built with that config.
		json.addHeader(new Header("Content-Type", "application/json; charset=utf-8"));
		Text post = new Text(json, Request.Method.Post, "/echo");
		post.setRequestBody("{\"Testo\":\"Città bellissima\"}");
		assertEquals("POST|null|application/json; charset=utf-8|null|{\"Testo\":\"Città bellissima\"}", run(post));

		// one part each, closed by the last boundary
		Text upload = new Text(config(), Request.Method.Post, "/echo");
		// The text part is sent as UTF-8, non-Latin characters included.
		upload.getFormDataParameters().put("Testo", "Città 東京");
		upload.addByteParameter(new ByteParameter("foto", "JPEG".getBytes(StandardCharsets.UTF_8)));
		String echo = (String) run(upload);
		// The boundary differs per request, so it is cut from the echo between boundary= (9
		// characters) and the start of the body.
		String b = echo.substring(echo.indexOf("boundary=") + 9, echo.indexOf("|null|--"));
		// Each part opens with -- and the boundary; the text part gives its charset before its
		// name, the byte part is octet-stream, and the body closes with the boundary followed by
		// --.
		assertEquals("POST|null|multipart/form-data; boundary=" + b + "|null|--" + b + "\r\n"
				+ "Content-Type: form-data; charset=utf-8\r\nContent-Disposition: form-data; name=\"Testo\"\r\n\r\nCittà 東京\r\n--" + b + "\r\n"
				+ "Content-Disposition: form-data; name=\"foto\"\r\nContent-Type: application/octet-stream\r\n\r\nJPEG\r\n--" + b + "--\r\n", echo);
	}

	@Test
	public void queuesRunEachRequestOnceAndMoveOn() throws InterruptedException {
		// an Async queue starts each of its requests once
		Queue async = Queue.createAsyncQueue(config());
		List<Object> answers = Collections.synchronizedList(new ArrayList<Object>());
		for (String title : new String[] { "Arena", "Duomo" }) {
			// No config of its own; the queue was built with one.
			Text request = new Text(null, Request.Method.Get, "/echo");
			request.addParameter("Titolo", title);
			request.setOnFinishListener((response, fromCache) -> answers.add(response));
			async.addRequest(request);
		}
		client.start(async);
		// After two answers arrive, the sleep and the drained main looper give any extra answer
		// time to land before the count is checked.
		Screens.waitUntil(() -> answers.size() >= 2);
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(answers.toString(), 2, answers.size());

		// a Sync queue goes on after a request whose answer its callback can't take
		Queue sync = Queue.createSyncQueue();
		// Its callback throws; the following request must still run.
		sync.addRequest(new Text(config(), Request.Method.Get, "/echo") {
			@Override
			public void onResponse(String response, boolean fromCache) {
				throw new IllegalStateException("unexpected answer " + response);
			}
		});
		Text next = new Text(config(), Request.Method.Get, "/echo");
		next.setOnFinishListener((response, fromCache) -> answers.add("next"));
		sync.addRequest(next);
		client.start(sync);
		Screens.waitUntil(() -> answers.contains("next"));
	}

	@Test
	public void statusCodesBecomeTheirErrors() {
		// 409 has no class of its own and maps to GenericStatusCodeError; every error keeps its
		// code.
		Class<?>[] errors = { UnauthorizedError.class, NotFoundError.class, MethodNotAllowedError.class,
				InternalServerError.class, GenericStatusCodeError.class };
		int[] codes = { 401, 404, 405, 500, 409 };
		for (int i = 0; i < codes.length; i++) {
			Object error = run(new Text(config(), Request.Method.Get, "/status/" + codes[i]));
			assertEquals(errors[i], error.getClass());
			assertEquals(codes[i], ((StatusCodeError) error).getErrorCode());
		}

		// the error body is read to its end
		String[] body = new String[1];
		Text slow = new Text(config(), Request.Method.Get, "/slow") {
			@Override
			public void onErrorResponse(String errorResponse, int httpErrorCode) {
				body[0] = errorResponse;
			}
		};
		// Asks for the error body, which onErrorResponse receives whole although the server sends
		// it in two pieces 300 ms apart.
		slow.setParseBodyOnError(true);
		assertEquals(GenericStatusCodeError.class, run(slow).getClass());
		assertEquals("{\"Message\":\"Versione già acquistata\"}", body[0]);
	}

	@Test
	public void afterCacheAnswersWhenTheNetworkFails() {
		AfterCache cache = AfterCache.newInternal(RuntimeEnvironment.getApplication());
		String fresh = (String) run(titled(cache, "Arena"));
		assertTrue(fresh, fresh.startsWith("GET|Titolo=Arena|"));

		// With the server down, Arena comes from the cache marked (cache); Duomo was never cached,
		// and a config without a cache, so both fail with NetworkError.
		server.stop(0);
		assertEquals(fresh + " (cache)", run(titled(cache, "Arena")));
		assertEquals(NetworkError.class, run(titled(cache, "Duomo")).getClass());
		assertEquals(NetworkError.class, run(titled(null, "Arena")).getClass());

		// a month-long time cache still holds an entry of twenty days
		TimeCache month = TimeCache.newOnInternalMemory(RuntimeEnvironment.getApplication(), TimeCache.TTL_ONE_MONTH, "month");
		// Stamped 20 days before now: 20 * 24 * 3600 * 1000 = 1,728,000,000 ms, inside the
		// month-long lifetime.
		month.put("Arena", new ResponseCacheEntry(new byte[] { 1 }, System.currentTimeMillis() - 20 * 24 * 3600 * 1000L));
		assertNotNull(month.getBeforeNetwork("Arena"));
	}

	@Test
	public void resumedDownloadLeavesItsConfigAlone() throws IOException {
		File dir = RuntimeEnvironment.getApplication().getCacheDir();
		File part = new File(dir, "it.zip");
		// A two-byte part file, so the resumed download asks for the bytes from offset 2 on.
		Files.write(part.toPath(), "PK".getBytes(StandardCharsets.UTF_8));
		File fresh = new File(dir, "en.zip");
		NetworkConfig shared = config();
		assertEquals(part, run(new Download(shared, part)));
		// The range path echoes the Range header, which becomes the file's content.
		assertEquals("Bytes=2-", new String(Files.readAllBytes(part.toPath()), StandardCharsets.UTF_8));
		run(new Download(shared, fresh));
		// The same config reused for a new file sends no Range, so the resume header stayed off
		// the shared config.
		assertEquals("null", new String(Files.readAllBytes(fresh.toPath()), StandardCharsets.UTF_8));
	}

	private Text titled(AfterCache cache, String title) {
		NetworkConfig config = config();
		config.setCache(cache);
		Text request = new Text(config, Request.Method.Get, "/echo");
		request.addParameter("Titolo", title);
		return request;
	}

	private NetworkConfig config() {
		return NetworkConfig.getHttp("127.0.0.1", "/api", server.getAddress().getPort());
	}

	/** Starts the request as the app does; its text ("(cache)" added when from cache) or its error. */
	private <T> Object run(Request<T> request) {
		final Object[] result = new Object[1];
		// Cache answers get (cache) appended, which the cache test compares against.
		request.setOnFinishListener((response, fromCache) -> result[0] = fromCache ? response + " (cache)" : response);
		request.setOnErrorListener(error -> result[0] = error);
		client.start(request);
		// Waits until either listener has set a result.
		Screens.waitUntil(() -> result[0] != null);
		return result[0];
	}

	private static class Download extends FileRequest {
		Download(NetworkConfig config, File file) {
			// Built with true, so the existing part file is resumed with a Range header for the
			// bytes already on disk.
			super("/range", file, true, config);
		}

		/**
		 * Empty: results are read through run's listener.
		 */
		@Override
		public void onResponse(File response, boolean fromCache) {
		}
	}

	private static class Text extends StringRequest {
		Text(NetworkConfig config, Method method, String path) {
			setConfiguration(config);
			setMethod(method);
			setPath(path);
		}

		@Override
		public void onResponse(String response, boolean fromCache) {
		}
	}

	private static void answer(HttpExchange ex, int status, String body) throws IOException {
		// The length counts bytes, not characters, since accented and non-Latin text takes more
		// bytes in UTF-8.
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Reads to the end of the stream in 4 KB chunks.
		for (int n; (n = in.read(buffer)) != -1;)
			bytes.write(buffer, 0, n);
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}
}
