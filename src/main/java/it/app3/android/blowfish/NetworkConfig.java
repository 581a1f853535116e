/*
 * Holds the settings a Request connects with: scheme, host, base URL prefix, port, timeouts,
 * redirect and gzip flags, authenticator, custom headers and response cache. Objects come only
 * from the static factories, because the constructor is private; each factory fills a fresh
 * object, and the setters adjust it afterwards. Fields a factory leaves alone keep their
 * initializers: port 80, connection timeout 5000, read timeout 15000, redirects off with a limit
 * of one, gzip on. The header list is shared and mutable, so every request holding the same config
 * sees headers added to it, which is why FileRequest adds its Range header to a copy.
 */
package it.app3.android.blowfish;

import it.app3.android.blowfish.auth.BlowfishAuthenticator;
import it.app3.android.blowfish.cache.ResponseCache;

import java.util.ArrayList;
import java.util.List;

public final class NetworkConfig {

	/** Porta di default */
	public static final int DEFAULT_PORT = 80;
	/** Timeout di connessione di default */
	public static final int DEFAULT_CONNECTION_TIMEOUT = 5000;
	/** Timeout di lettura di default */
	public static final int DEFAULT_SOCKET_TIMEOUT = 15000;
	/** Scheme */
	protected Scheme mScheme;
	/** Host */
	protected String mHost;
	/** Prefisso dell'API */
	protected String mBaseUrl;
	/** Porta a cui connettersi */
	protected int mPort = DEFAULT_PORT;
	/** Timeout di connessione */
	protected int mConnectionTimeout = DEFAULT_CONNECTION_TIMEOUT;
	/** Timeout di lettura */
	protected int mReadTimeout = DEFAULT_SOCKET_TIMEOUT;
	/** Abilita la gestione automatica dei redirect */
	protected boolean mHandleRedirects;
	/** Numero massimo di redirect da seguire */
	protected int mMaxRedirects = 1;
	/** Abilita supporto per Gzip */
	protected boolean mEnableGzipCompression = true;
	/** Authenticator per la gestione automatica dell'autenticazione */
	protected BlowfishAuthenticator mAuthenticator;
	/** Headers custom da aggiungere */
	protected List<Header> mHeaders = new ArrayList<Header>();
	/** Cache delle risposte */
	protected ResponseCache mCache;

	/**
	 * Private, so instances exist only through the factories below.
	 */
	private NetworkConfig() {
	}

	public boolean isHandleRedirects() {
		return mHandleRedirects;
	}

	public void setHandleRedirects(boolean handleRedirects) {
		mHandleRedirects = handleRedirects;
	}

	public int getMaxRedirects() {
		return mMaxRedirects;
	}

	public void setMaxRedirects(int maxRedirects) {
		this.mMaxRedirects = maxRedirects;
	}

	public boolean isEnableGzipCompression() {
		return mEnableGzipCompression;
	}

	public void setEnableGzipCompression(boolean enableGzipCompression) {
		this.mEnableGzipCompression = enableGzipCompression;
	}

	public BlowfishAuthenticator getAuthenticator() {
		return mAuthenticator;
	}

	public void setAuthenticator(BlowfishAuthenticator authenticator) {
		mAuthenticator = authenticator;
	}

	/**
	 * Appends without checking, so the same header name can end up in the list twice.
	 */
	public void addHeader(Header header) {
		mHeaders.add(header);
	}

	public void clearHeaders() {
		mHeaders.clear();
	}

	/**
	 * Returns the live list rather than a copy; changes made through it alter this config for
	 * every holder.
	 */
	public List<Header> getHeaders() {
		return mHeaders;
	}

	public Scheme getScheme() {
		return mScheme;
	}

	public void setScheme(Scheme scheme) {
		mScheme = scheme;
	}

	public String getHost() {
		return mHost;
	}

	public void setHost(String host) {
		this.mHost = host;
	}

	public String getBaseUrl() {
		return mBaseUrl;
	}

	public void setBaseUrl(String baseUrl) {
		mBaseUrl = baseUrl;
	}

	public int getPort() {
		return mPort;
	}

	public void setPort(int port) {
		this.mPort = port;
	}

	public int getConnectionTimeout() {
		return mConnectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout) {
		this.mConnectionTimeout = connectionTimeout;
	}

	public int getReadTimeout() {
		return mReadTimeout;
	}

	public void setReadTimeout(int readTimeout) {
		this.mReadTimeout = readTimeout;
	}

	public ResponseCache getCache() {
		return mCache;
	}

	public void setCache(ResponseCache cache) {
		this.mCache = cache;
	}

	public static NetworkConfig getHttpsDefaults(String host, String baseUrl) {

		NetworkConfig params = new NetworkConfig();

		params.mScheme = Scheme.https;
		params.mHost = host;
		// Set explicitly; without it the port would stay at DEFAULT_PORT, 80.
		params.mPort = 443;
		params.mBaseUrl = baseUrl;

		return params;

	}

	public static NetworkConfig getHttpDefaults(String host, String baseUrl) {

		NetworkConfig params = new NetworkConfig();

		params.mScheme = Scheme.http;
		params.mHost = host;
		// Port is not set, so it stays at its initializer, 80.
		params.mBaseUrl = baseUrl;

		return params;

	}

	/**
	 * Restituisce un oggetto NetworkConfig con i parametri di default per lo Scheme indicato
	 */
	public static NetworkConfig getDefaults(String host, String baseUrl, Scheme scheme) {

		// Any scheme other than http, null included, yields the https defaults.
		return (scheme == Scheme.http ? getHttpDefaults(host, baseUrl) : getHttpsDefaults(host, baseUrl));

	}

	public static NetworkConfig getHttps(String host, String baseUrl, int port) {

		NetworkConfig params = new NetworkConfig();

		params.mScheme = Scheme.https;
		params.mHost = host;
		params.mBaseUrl = baseUrl;
		params.mPort = port;

		return params;

	}

	public static NetworkConfig getHttp(String host, String baseUrl, int port) {

		NetworkConfig params = new NetworkConfig();

		params.mScheme = Scheme.http;
		params.mHost = host;
		params.mBaseUrl = baseUrl;
		params.mPort = port;

		return params;

	}

	/**
	 * Restituisce un oggetto NetworkConfig con i parametri passati per argomento
	 */
	public static NetworkConfig get(Scheme scheme,
	 	String host, String baseUrl, int port, int connectionTimeout, int socketTimeout) {

		// Sets timeouts as well, but redirect, gzip, authenticator, headers and cache keep their
		// defaults, so a caller copying a config, as FileRequest does, must carry those over
		// itself.
		NetworkConfig params = new NetworkConfig();

		params.mScheme = scheme;
		params.mHost = host;
		params.mBaseUrl = baseUrl;
		params.mPort = port;
		params.mConnectionTimeout = connectionTimeout;
		params.mReadTimeout = socketTimeout;

		return params;

	}

	/**
	 * Scheme, host and base URL stay null and the port stays 80; only the cache is set, and the
	 * rest must come through the setters.
	 */
	public static NetworkConfig getWithCache(ResponseCache cache) {

		NetworkConfig params = new NetworkConfig();
		params.setCache(cache);

		return params;

	}

	public static enum Scheme {

		http,
		https;

	};

	@Override
	public String toString() {

		// Prints mReadTimeout under the label mSocketTimeout and leaves out the gzip flag.
		return "RequestConfig [mScheme=" + mScheme + ", mHost=" + mHost + ", mBaseUrl=" + mBaseUrl + ", mPort=" + mPort
				+ ", mConnectionTimeout=" + mConnectionTimeout + ", mSocketTimeout=" + mReadTimeout + ", mHandleRedirects=" + mHandleRedirects
				+ ", mMaxRedirects=" + mMaxRedirects + ", mAuthenticator=" + mAuthenticator + ", mCache=" + mCache + ", mHeaders=" + mHeaders + "]";

	}

}
