/*
 * Sends HTTP requests through HttpURLConnection on background threads, one queue per start call.
 * Each start overload wraps a request in a new sync queue, registers it in mQueues and hands it to
 * start(Queue), whose driver thread spawns a worker per request and, for sync queues, waits on a
 * latch before taking the next. The worker calls execute, which builds the URL, headers and body,
 * consults the request's cache before and after the network, checks the status and parses the
 * bytes. Results and errors reach the request through notifyFinish and notifyError, which stay
 * silent once the queue is stopped.
 */
package it.app3.android.blowfish;

import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import it.app3.android.blowfish.auth.Credentials;
import it.app3.android.blowfish.cache.CacheUtils;
import it.app3.android.blowfish.cache.ResponseCacheEntry;
import it.app3.android.blowfish.exception.BlowFishError;
import it.app3.android.blowfish.exception.ConsumeRawResponseError;
import it.app3.android.blowfish.exception.ConsumeResponseError;
import it.app3.android.blowfish.exception.CreateConnectionError;
import it.app3.android.blowfish.exception.EncodingError;
import it.app3.android.blowfish.exception.GenericStatusCodeError;
import it.app3.android.blowfish.exception.InternalServerError;
import it.app3.android.blowfish.exception.MethodNotAllowedError;
import it.app3.android.blowfish.exception.NetworkError;
import it.app3.android.blowfish.exception.NotFoundError;
import it.app3.android.blowfish.exception.ParseErrorResponseError;
import it.app3.android.blowfish.exception.ParseResponseError;
import it.app3.android.blowfish.exception.StatusCodeError;
import it.app3.android.blowfish.exception.UnauthorizedError;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

public class BlowFishClient {

	protected static final String TAG = BlowFishClient.class.getSimpleName();
	
	// Workers add and remove queues while stopAll iterates, so the list copies on write.
	protected final List<Queue> mQueues = new CopyOnWriteArrayList<Queue>();
	// Stop and the callbacks lock this, not the list, which may lock itself on add: a callback
	// that starts a request must not wait for the lock that its own notify holds.
	protected final Object mStopLock = new Object();

	/**
	 * Instances come from newInstance or a subclass; each client keeps its own queue list and stop
	 * lock.
	 */
	protected BlowFishClient() {
	}

	public static BlowFishClient newInstance() {
		return new BlowFishClient();
	}
	
	/**
	 * Iterates a snapshot of the list, so queues added or removed meanwhile are not seen. Holding
	 * mStopLock makes it wait for any onFinish or onError in progress, and once it returns no
	 * stopped queue gets a further onFinish or onError; each driver loop ends at its next
	 * isStopped check.
	 */
	public void stopAll() {
		synchronized (mStopLock) {
			Iterator<Queue> it = mQueues.iterator();
			while(it.hasNext()) {
				Queue queue = it.next();
				if (queue != null) {
					queue.stop();
				}
			}
		}
	}
	
	public void stop(Queue queue) {
		synchronized (mStopLock) {
			queue.stop();
		}
	}

	/**
	 * The stopped check and the callback run under one lock, so a stop cannot land between them; a
	 * callback that calls stop on the same thread re-enters the lock, as Java monitors are
	 * reentrant.
	 */
	protected <T> void notifyFinish(Queue queue, Request<T> request,
			T response, boolean fromCache) {
		synchronized (mStopLock) {
			if (!queue.isStopped()) {
				request.onFinish(response, fromCache);
			}
		}
	}

	/**
	 * Same rule as notifyFinish: an error on a stopped queue is dropped without calling onError.
	 */
	protected void notifyError(Queue queue, Request<?> request,
			BlowFishError error) {
		synchronized (mStopLock) {
			if (!queue.isStopped()) {
				request.onError(error);
			}
		}
	}

	/**
	 * Each overload builds a fresh sync queue holding just this request. It is registered before
	 * the driver thread starts, so stopAll can reach it at once; the driver removes it when done.
	 */
	public void start(Request<?> request) {
		Queue queue = Queue.createSyncQueue(null);
		queue.addRequest(request);
		mQueues.add(queue);
		start(queue);
	}

	public void start(Request<?> request, Handler handler) {
		Queue queue = Queue.createSyncQueue(handler);
		queue.addRequest(request);
		mQueues.add(queue);
		start(queue);
	}

	/**
	 * The config goes to the queue; a sync queue still prefers the request's own configuration
	 * where one is set, see prepareConnection and prepareRequestUri.
	 */
	public void start(Request<?> request, NetworkConfig config) {
		Queue queue = Queue.createSyncQueue(null);
		queue.setConfiguration(config);
		queue.addRequest(request);
		mQueues.add(queue);
		start(queue);
	}

	public void start(Request<?> request, NetworkConfig config, Handler handler) {
		Queue queue = Queue.createSyncQueue(handler);
		queue.setConfiguration(config);
		queue.addRequest(request);
		mQueues.add(queue);
		start(queue);
	}
	
	public void startAll() {
		throw new RuntimeException("NOT implemented yet");
	}
	
	/**
	 * Returns at once; all work runs on a new driver thread. The queue is not added to mQueues
	 * here, only the start(Request...) overloads add one, but it is removed from the list at the
	 * end.
	 */
	public void start(final Queue queue) {
		Log.d(TAG, "queue starting");
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The loop ends when the queue drains or is stopped; a stop while a sync request
				// is in flight takes effect after that request's latch opens.
				while (!queue.isEmpty() && !queue.isStopped()) {
					// A new latch is made each iteration. It is counted down only after the
					// request is removed, so the next getFirst sees the next request. An Async
					// queue doesn't wait, so its request leaves the queue before it starts.
					final CountDownLatch queueLatch = new CountDownLatch(1);
					final Request<?> currentRequest = Queue.Type.Sync.equals(queue.getType()) ? queue.getFirst() : queue.pop();
					new Thread(new Runnable() {
						@Override
						public void run() {
				                try {
				                	execute(queue, currentRequest);
				                } catch (BlowFishError e) {
				                	// Error path: the request hears onError unless the queue is
				                	// stopped, then the queue hears onError. A mandatory request
				                	// stops the queue, so the loop exits and onFinish below is
				                	// skipped; a non-mandatory failure lets the next request run.
				                	notifyError(queue, currentRequest, e);
				                	queue.onError();
				                	if (currentRequest.isMandatory()) {
				                		queue.stop();
				                		queue.onStop();
				                	}
				                } finally {
				                	// also after a runtime exception, or the queue waits forever
				                	queue.remove(currentRequest);
				                	queueLatch.countDown();
				                }
						}
					}).start();
					// a sync queue runs one request at a time
					if (Queue.Type.Sync.equals(queue.getType())) {
                    	Log.d(TAG, "waiting for previous request to finish");
                        try {
							queueLatch.await();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
                    }
				}
				// onFinish fires only for a queue that was not stopped, but the queue leaves
				// mQueues either way.
				if (!queue.isStopped()) {
					queue.onFinish();
				}
				mQueues.remove(queue);
			}
		}).start();

	}

	/**
	 * Synchronized on this client, so across all its queues and worker threads only one execute
	 * runs at a time; async queues also reach the network one request after another. Steps run in
	 * order: connection, headers, then timeouts, auth and raw body, then form body; an exception
	 * in the last two becomes CreateConnectionError.
	 */
	protected synchronized <T> void execute(Queue queue, Request<T> request)
			throws it.app3.android.blowfish.exception.NoSuchMethodError, NetworkError, ParseErrorResponseError,
			ConsumeRawResponseError, StatusCodeError, ConsumeResponseError,
			ParseResponseError, EncodingError, CreateConnectionError {

		Log.d(TAG, "executing request: " + request.toString());
		HttpURLConnection connection = createConnection(queue, request);

		// set headers before a body is written, which opens the connection
		prepareHeaders(queue, request, connection);
		
		try {
			prepareConnection(queue, request, connection);
			madeRequest(request, connection);
		} catch (Exception e) {
			e.printStackTrace();
			throw new CreateConnectionError();
		}

		Log.d(TAG, "url: " + connection.getURL().toString());

		InputStream is = null;

		// if there is cache configuration for this request try to load data
		// from cache
		String cacheKey = CacheUtils.getKey(connection.getURL().toString());
		// The key comes from the full URL, query string included for GET; request bodies are not
		// part of it, so POSTs to one URL share an entry. On a hit getResponseCode is never
		// called.
		byte[] rawResponse = getCachedDataBeforeNetwork(request, cacheKey);

		if (rawResponse != null) {
			Log.d(TAG, "found in cache before network with key: " + cacheKey);
			// data found in cache, consume data response
			consumeRawResponse(queue, rawResponse, request, true);
		} else {
			// data not found in cache, continue with network
			try {
				// start http connection
				int statusCode = connection.getResponseCode();
				// Only 200 passes; for example 201 or 204 throw GenericStatusCodeError and are
				// handled as failures.
				checkHttpStatus(statusCode);

				is = connection.getInputStream();
				// Exceptions from consumeInputStream are not StatusCodeError, so they fall into
				// the cache fallback below and end as NetworkError when nothing is cached.
				rawResponse = request.consumeInputStream(is, connection);
			} catch (StatusCodeError sce) {
				if (request.mustParseBodyOnError()) {
					String errorResponse = getErrorResponse(connection.getErrorStream());
					request.onErrorResponse(errorResponse, sce.getErrorCode());
				}
				throw sce;
			} catch (Exception e) {
				// the connection has timeout or some kind of errors
				e.printStackTrace();
				// check if there is some cache configuration
				if (hasCache(request)) {
					// try to load data from cache
					rawResponse = getCachedDataAfterNetwork(request, cacheKey);
					if (rawResponse != null) {
						Log.d(TAG, "found in cache after network with key: "
								+ cacheKey);
						// an error occurred during network request, but a
						// valid old data cached is found
						consumeRawResponse(queue, rawResponse, request, true);
						// Returning here keeps the stale bytes from being parsed twice or stored
						// again under a fresh timestamp.
						return;
					}
				}
				// no cached data found
				throw new NetworkError();
			}

			// put byte response into cache
			if (rawResponse != null) {
				// Stamped with the current time; a null body is not cached but is still passed on
				// to consumeRawResponse.
				putResponseInCache(request, rawResponse, cacheKey);
			}

			consumeRawResponse(queue, rawResponse, request, false);

		}

	}

	/**
	 * True only when the request has a configuration with a cache; the queue's configuration is
	 * never consulted for caching.
	 */
	protected boolean hasCache(Request<?> request) {
		return request.getConfiguration() != null
				&& request.getConfiguration().getCache() != null;
	}

	/**
	 * Returns the cached bytes, or null when there is no cache or no entry; which entries qualify
	 * is up to the cache's getBeforeNetwork.
	 */
	protected byte[] getCachedDataBeforeNetwork(Request<?> request,
			String cacheKey) {
		if (hasCache(request)) {
			ResponseCacheEntry entryCache = request.getConfiguration()
					.getCache().getBeforeNetwork(cacheKey);
			if (entryCache != null) {
				return entryCache.mData;
			}
		}
		return null;
	}

	/**
	 * Same as the before-network lookup but through getAfterNetwork, and used only after the
	 * network attempt has thrown.
	 */
	protected byte[] getCachedDataAfterNetwork(Request<?> request,
			String cacheKey) {
		if (hasCache(request)) {
			ResponseCacheEntry entryCache = request.getConfiguration()
					.getCache().getAfterNetwork(cacheKey);
			if (entryCache != null) {
				return entryCache.mData;
			}
		}
		return null;
	}

	protected void putResponseInCache(Request<?> request, byte[] rawResponse,
			String cacheKey) {
		if (hasCache(request) && rawResponse != null) {
			ResponseCacheEntry entry = new ResponseCacheEntry(rawResponse,
					System.currentTimeMillis());
			request.getConfiguration().getCache().put(cacheKey, entry);
		}
	}

	/**
	 * A null error stream makes InputStreamReader throw NullPointerException, which is caught here
	 * and reported as ParseErrorResponseError.
	 */
	protected String getErrorResponse(InputStream is)
			throws ParseErrorResponseError {
		try {
			return parseString(is);
		} catch (Exception e) {
			e.printStackTrace();
			throw new ParseErrorResponseError();
		}
	}

	/**
	 * Parse first, then onResponse, which runs even on a stopped queue and outside mStopLock, then
	 * onFinish through notifyFinish, which is skipped when stopped. A failure in either of the
	 * first two never reaches notifyFinish.
	 */
	protected <T> void consumeRawResponse(Queue queue, byte[] rawResponse,
			Request<T> request, boolean fromCache)
			throws ConsumeRawResponseError, ConsumeResponseError {
		T response = request.parseRawResponse(rawResponse, fromCache);
		request.onResponse(response, fromCache);
		notifyFinish(queue, request, response, fromCache);
	}

	/**
	 * A sync queue uses the request's configuration whole when it has one, with no merging; every
	 * other case, async queues included, uses the queue's. A null result here throws
	 * NullPointerException, which execute turns into CreateConnectionError.
	 */
	protected void prepareConnection(Queue queue, Request<?> request,
			HttpURLConnection connection) throws IOException {
		NetworkConfig params;
		if (Queue.Type.Sync.equals(queue.getType())
				&& request.getConfiguration() != null) {
			params = request.getConfiguration();
		} else {
			params = queue.getConfiguration();
		}
		connection.setReadTimeout(params.getReadTimeout());
		connection.setConnectTimeout(params.getConnectionTimeout());
		
		if(params.getAuthenticator() != null){
			Credentials credentials = params.getAuthenticator().getCredentials();
			// Basic auth is added only when username and password are both non-null; for example
			// user and pw give user:pw, sent as Basic dXNlcjpwdw==.
			if(credentials != null && credentials.getUsername() != null && credentials.getPassword() != null){
				String creds = String.format("%s:%s", credentials.getUsername(), credentials.getPassword());
				// US-ASCII turns any non-ASCII character into '?'; NO_WRAP keeps the value on one
				// line, since a line break would split the header.
				String base64EncodedCredentials = Base64.encodeToString(
					    creds.getBytes("US-ASCII"), Base64.NO_WRAP);
				connection.addRequestProperty("Authorization",
					    "Basic " + base64EncodedCredentials);
			}
		}
		
		// check if is set request body string
		if(request.getRequestBody() != null){
			// Required before getOutputStream; the body is written here for any method, GET
			// included, before madeRequest adds form data.
			connection.setDoOutput(true);
			DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
			// the body as it is, in UTF-8
			outputStream.write(request.getRequestBody().getBytes("UTF-8"));
			outputStream.flush();
			outputStream.close();
		} 
		
	}

	/**
	 * Returns an empty string or ?query built from the string parameters; createConnection appends
	 * it only for GET.
	 */
	protected String prepareUrl(Request<?> request) {
		String params = "";
		// if request has parameter set it in the url encoded string
		if (!request.getStringParameters().isEmpty()) {
			String query = UrlUtils.createQuery(request.getStringParameters());
			params = "?" + query;
		}
		return params;
	}

	/**
	 * GET and DELETE send no form body. Otherwise multipart is chosen when any file or byte
	 * parameter exists, url-encoded when url-encoded parameters exist, and nothing is written when
	 * neither holds.
	 */
	protected void madeRequest(Request<?> request, URLConnection connection)
			throws IOException {
		if (Request.Method.Get.equals(request.getMethod())
				|| Request.Method.Delete.equals(request.getMethod())) {
			return;
		}
		// HttpURLConnection refuses getOutputStream() without it, and refuses to set it once a
		// request body has opened the connection.
		if (!connection.getDoOutput()) {
			connection.setDoOutput(true);
		}
		// The boundary is the current time in milliseconds as decimal digits; it goes into
		// Content-Type and before every part.
		String boundary = Long.toString(System.currentTimeMillis());

		// In this branch the form-data parameters go out as text parts and the url-encoded
		// parameters are not written at all.
		if (request.getFileParams().size() > 0
				|| request.getByteParameters().size() > 0) {
			connection.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=" + boundary);

			DataOutputStream outputStream = new DataOutputStream(
					connection.getOutputStream());

			for (Map.Entry<String, String> parameter : request
					.getFormDataParameters().entrySet()) {
				String key = parameter.getKey();
				String value = parameter.getValue();
				// Entries with a null key or value are dropped without error.
				if (key == null || value == null) {
					continue;
				}
				Log.d(TAG, "POST form parameter key " + key + ": " + value);
				// Each part is --boundary, its headers, a blank line, the value and CRLF; the
				// closing --boundary-- follows the last file.
				outputStream.writeBytes("--" + boundary + "\r\n");
				outputStream.writeBytes("Content-Type: form-data; charset=utf-8\r\n");
				outputStream
						.writeBytes("Content-Disposition: form-data; name=\""
								+ key + "\"" + "\r\n\r\n");
				// in UTF-8, as the part declares
				outputStream.write(value.getBytes("UTF-8"));
				outputStream.writeBytes("\r\n");
			}

			for (ByteParameter parameter : request.getByteParameters()) {
				Log.d(TAG, "POST binary multipart parameter "
						+ parameter.getName());
				outputStream.writeBytes("--" + boundary + "\r\n");
				outputStream
						.writeBytes("Content-Disposition: form-data; name=\""
								+ parameter.getName() + "\"\r\n");
				outputStream
						.writeBytes("Content-Type: application/octet-stream\r\n\r\n");
				outputStream.write(parameter.getValue());
				outputStream.writeBytes("\r\n");
			}

			for (FileParameter parameter : request.getFileParams()) {
				Log.d(TAG,
						"POST file multipart parameter "
								+ parameter.getMimeType() + ": "
								+ parameter.getFileName());
				outputStream.writeBytes("--" + boundary + "\r\n");
				// The file name serves as both the form field name and the filename.
				outputStream
						.writeBytes("Content-Disposition: form-data; name=\""
								+ parameter.getFileName() + "\"; filename=\""
								+ parameter.getFileName() + "\"" + "\r\n");
				outputStream.writeBytes("Content-Type: "
						+ parameter.getMimeType() + "\r\n\r\n");

				FileInputStream fileInputStream = new FileInputStream(
						parameter.getFile());

				try {
					// For a regular file available() is the bytes not yet read, capped at 1 MiB
					// per read. For example 2,500,000 bytes: a 1,048,576-byte buffer reads
					// 1,048,576, 1,048,576 and 402,848, then available() is 0, a read of length 0
					// returns 0 and the loop stops. An empty file gets a zero-length buffer and
					// writes nothing.
					int bytesAvailable = fileInputStream.available();
					int maxBufferSize = 1 * 1024 * 1024;
					int bufferSize = Math.min(bytesAvailable, maxBufferSize);
					byte[] buffer = new byte[bufferSize];

					int bytesRead = fileInputStream
							.read(buffer, 0, bufferSize);

					while (bytesRead > 0) {
						outputStream.write(buffer, 0, bytesRead);
						bytesAvailable = fileInputStream.available();
						bufferSize = Math.min(bytesAvailable, maxBufferSize);
						bytesRead = fileInputStream.read(buffer, 0, bufferSize);
					}
				} finally {
					// Closed even when a write throws, so the file handle is released.
					fileInputStream.close();
				}
				outputStream.writeBytes("\r\n");
			}

			// end parameters
			outputStream.writeBytes("--" + boundary + "--\r\n");
			outputStream.flush();
			outputStream.close();

		} else if (!request.getUrlEncodedParameters().isEmpty()) {
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");

			String params = UrlUtils.createQuery(request
					.getUrlEncodedParameters());
			// The length counts chars, which matches the bytes sent because writeBytes emits one
			// byte per char.
			connection.setRequestProperty("Content-Length",
					Integer.toString(params.length()));
			Log.d(TAG, "POST x-www-form-urlencoded parameters " + params);

			DataOutputStream outputStream = new DataOutputStream(
					connection.getOutputStream());
			outputStream.writeBytes(params);
			outputStream.flush();
			outputStream.close();
		}
	}

	protected String prepareRequestUri(Queue queue, Request<?> request) {
		StringBuilder uri = new StringBuilder();

		if (Queue.Type.Sync.equals(queue.getType())
				&& request.getConfiguration() != null) {
			NetworkConfig reqParams = request.getConfiguration();
			NetworkConfig queParams = queue.getConfiguration();

			uri.append(reqParams.getScheme() != null ? reqParams.getScheme()
					.toString() : queParams.getScheme().toString());
			uri.append("://");
			uri.append(reqParams.getHost() != null ? reqParams.getHost()
					.toString() : queParams.getHost());
			uri.append(":");
			uri.append(reqParams.getPort() != 0 ? reqParams.getPort() : queParams.getPort());
			if (reqParams.getBaseUrl() != null
					|| (queParams != null && queParams.getBaseUrl() != null)) {
				String baseUrl;
				if (reqParams.getBaseUrl() != null) {
					baseUrl = reqParams.getBaseUrl();
				} else {
					baseUrl = queParams.getBaseUrl();
				}
				if (!baseUrl.startsWith("/")) {
					uri.append("/");
				}
				uri.append(baseUrl);
			}
			uri.append(request.getPath());
		} else {
			// Every other case, async queues included, uses the queue's configuration alone.
			NetworkConfig queParams = queue.getConfiguration();
			uri.append(queParams.getScheme().toString());
			uri.append("://");
			uri.append(queParams.getHost());
			uri.append(":");
			uri.append(queParams.getPort());
			if (queParams.getBaseUrl() != null) {
				if (!queParams.getBaseUrl().startsWith("/")) {
					uri.append("/");
				}
				uri.append(queParams.getBaseUrl());
			}
			uri.append(request.getPath());
		}

		return uri.toString();
	}

	/**
	 * Only GET gets the query string; POST, PUT and DELETE use the bare URI. openConnection does
	 * not connect yet, so headers and timeouts can still be set. Any exception thrown inside, a
	 * malformed URL included, becomes CreateConnectionError.
	 */
	protected final HttpURLConnection createConnection(Queue queue, Request<?> request)
			throws it.app3.android.blowfish.exception.NoSuchMethodError, CreateConnectionError {
		try {
			String uri = prepareRequestUri(queue, request);
			Log.d(TAG, "request uri: " + uri);

			HttpURLConnection conn;

			if (Request.Method.Get.equals(request.getMethod())) {
				String queryParams = prepareUrl(request);
				URL url = new URL(uri + queryParams);
				conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("GET");
				conn.setDoInput(true);
			} else if (Request.Method.Post.equals(request.getMethod())) {
				URL url = new URL(uri);
				conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("POST");
				conn.setDoInput(true);
			} else if (Request.Method.Put.equals(request.getMethod())) {
				URL url = new URL(uri);
				conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("PUT");
				conn.setDoInput(true);
			} else if (Request.Method.Delete.equals(request.getMethod())) {
				URL url = new URL(uri);
				conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("DELETE");
				conn.setDoInput(true);
			} else {
				throw new it.app3.android.blowfish.exception.NoSuchMethodError();
			}

			return conn;
		} catch (Exception e) {
			e.printStackTrace();
			throw new CreateConnectionError();
		}
	}

	/**
	 * Request headers are set first and queue headers second; setRequestProperty replaces, so on a
	 * shared key the queue's value wins, e.g. Accept a then Accept b sends b. A request header
	 * named Accept-Encoding likewise overrides the identity value set when gzip is disabled.
	 */
	protected void prepareHeaders(Queue queue, Request<?> request,
			HttpURLConnection connection) {
		if (request.getConfiguration() != null) {
			if (!request.getConfiguration().isEnableGzipCompression()) {
				connection.setRequestProperty("Accept-Encoding", "identity");
			}

			for (Header header : request.getConfiguration().getHeaders()) {
				Log.d(TAG, "header " + header.getKey() + ": "
						+ header.getValue());
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
		}

		if (queue.getConfiguration() != null) {
			for (Header header : queue.getConfiguration().getHeaders()) {
				Log.d(TAG, "header " + header.getKey() + ": "
						+ header.getValue());
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
		}
	}

	// status code
	protected void checkHttpStatus(int statusCode) throws StatusCodeError {
		Log.d(TAG, "status code: " + statusCode);
		// Only 200 returns normally; 401, 500, 404 and 405 get their own error types and every
		// other code carries its number in GenericStatusCodeError.
		switch (statusCode) {
		case HttpURLConnection.HTTP_OK:
			return;

		case HttpURLConnection.HTTP_UNAUTHORIZED:
			throw new UnauthorizedError();

		case HttpURLConnection.HTTP_INTERNAL_ERROR:
			throw new InternalServerError();

		case HttpURLConnection.HTTP_NOT_FOUND:
			throw new NotFoundError();

		case HttpURLConnection.HTTP_BAD_METHOD:
			throw new MethodNotAllowedError();

		default:
			throw new GenericStatusCodeError(statusCode);
		}
	}

	/**
	 * Reads the whole stream as UTF-8 in chunks of up to 4096 chars until end of stream; an empty
	 * stream gives an empty string.
	 */
	protected String parseString(InputStream stream) throws IOException,
			UnsupportedEncodingException {
		Reader reader = new InputStreamReader(stream, "UTF-8");
		// read to the end: available() counts only the bytes that have arrived so far
		StringBuilder text = new StringBuilder();
		char[] buffer = new char[4096];
		for (int n; (n = reader.read(buffer)) != -1;) {
			text.append(buffer, 0, n);
		}
		return text.toString();
	}

}
