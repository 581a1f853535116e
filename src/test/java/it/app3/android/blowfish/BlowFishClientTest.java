package it.app3.android.blowfish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import biz.welnorix.jecoguides.Screens;
import it.app3.android.blowfish.auth.BasicAuthenticator;
import it.app3.android.blowfish.auth.Credentials;
import it.app3.android.blowfish.cache.AfterCache;
import it.app3.android.blowfish.exception.GenericStatusCodeError;
import it.app3.android.blowfish.exception.InternalServerError;
import it.app3.android.blowfish.exception.MethodNotAllowedError;
import it.app3.android.blowfish.exception.NetworkError;
import it.app3.android.blowfish.exception.NotFoundError;
import it.app3.android.blowfish.exception.StatusCodeError;
import it.app3.android.blowfish.exception.UnauthorizedError;

/**
 * The client against a small HTTP server on a free port: what goes out (query, form, Basic header),
 * how statuses come back, and the after-network cache.
 */
@RunWith(RobolectricTestRunner.class)
public class BlowFishClientTest {

	private HttpServer server;
	private final BlowFishClient client = BlowFishClient.newInstance();

	@Before
	public void startServer() throws IOException {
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
		assertTrue(echo, echo.contains("Titolo=Arena+di+Verona") && echo.contains("Language=it"));

		Text post = new Text(config(), Request.Method.Post, "/echo");
		post.addUrlEncodedParameter("Login", "mario@example.com");
		post.addUrlEncodedParameter("Password", "a b&c");
		echo = (String) run(post);
		assertTrue(echo, echo.startsWith("POST|null|application/x-www-form-urlencoded|null|"));
		assertTrue(echo, echo.contains("Login=mario%40example.com") && echo.contains("Password=a+b%26c"));

		// the header is one line, or the connection refuses it
		NetworkConfig auth = config();
		auth.setAuthenticator(new BasicAuthenticator(new Credentials("mario@example.com", "segreta")));
		assertEquals("GET|null|null|Basic bWFyaW9AZXhhbXBsZS5jb206c2VncmV0YQ==|",
				run(new Text(auth, Request.Method.Get, "/echo")));

		// no stored credentials: no header
		auth = config();
		auth.setAuthenticator(new BasicAuthenticator(new Credentials(null, null)));
		assertEquals("GET|null|null|null|", run(new Text(auth, Request.Method.Get, "/echo")));
	}

	@Test
	public void statusCodesBecomeTheirErrors() {
		Class<?>[] errors = { UnauthorizedError.class, NotFoundError.class, MethodNotAllowedError.class,
				InternalServerError.class, GenericStatusCodeError.class };
		int[] codes = { 401, 404, 405, 500, 409 };
		for (int i = 0; i < codes.length; i++) {
			Object error = run(new Text(config(), Request.Method.Get, "/status/" + codes[i]));
			assertEquals(errors[i], error.getClass());
			assertEquals(codes[i], ((StatusCodeError) error).getErrorCode());
		}
	}

	@Test
	public void afterCacheAnswersWhenTheNetworkFails() {
		AfterCache cache = AfterCache.newInternal(RuntimeEnvironment.getApplication());
		String fresh = (String) run(titled(cache, "Arena"));
		assertTrue(fresh, fresh.startsWith("GET|Titolo=Arena|"));

		server.stop(0);
		assertEquals(fresh + " (cache)", run(titled(cache, "Arena")));
		assertEquals(NetworkError.class, run(titled(cache, "Duomo")).getClass());
		assertEquals(NetworkError.class, run(titled(null, "Arena")).getClass());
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
	private Object run(Text request) {
		final Object[] result = new Object[1];
		request.setOnFinishListener((response, fromCache) -> result[0] = fromCache ? response + " (cache)" : response);
		request.setOnErrorListener(error -> result[0] = error);
		client.start(request);
		Screens.waitUntil(() -> result[0] != null);
		return result[0];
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
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;)
			bytes.write(buffer, 0, n);
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}
}
