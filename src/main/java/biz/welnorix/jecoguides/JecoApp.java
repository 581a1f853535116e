/*
 * Holds process-wide state in static fields that onCreate fills once: the application context, one
 * shared client, the store, the build's guide id and the credentials read back from the persistent
 * store. Every other static method reads those fields, so none may run before onCreate. The
 * NetworkConfig factories build a fresh config on each call from a host, a base path and the
 * shared scheme, and getAuthConfig copies the credentials at that moment. Credentials, user id,
 * installed versions and the extraction flag all go through the same store as persistent entries,
 * so they survive restarts, and the in-memory username and password mirror what is stored.
 */
package biz.welnorix.jecoguides;

import android.app.Application;
import android.content.Context;

import biz.welnorix.jecoguides.download.DownloadManager;
import biz.welnorix.jecoguides.models.Version;

import it.app3.android.blowfish.BlowFishClient;
import it.app3.android.blowfish.NetworkConfig;
import it.app3.android.blowfish.auth.BasicAuthenticator;
import it.app3.android.blowfish.auth.Credentials;
import it.app3.android.blowfish.cache.ImageCache;
import it.app3.android.log.Log;
import it.app3.android.ut.store.AndroidStore;
import it.app3.android.ut.store.AndroidStore.StoreType;

import java.util.ArrayList;
import java.util.List;

/**
 * The application: network configurations, the shared client, download manager and store, the
 * logged user and, in a stand-alone build, the guide and its installed versions.
 */
public class JecoApp extends Application {

	protected static final String TAG = JecoApp.class.getSimpleName();

	// REST API, the same host and base that URLWithParams names
	private static final String API_HOST = "www.tourapp.example";
	private static final String API_BASE_URL = "/mobile3/api";

	// static files, the same host that JecoPoint and Level name for the markers
	private static final String STATIC_HOST = "www.travelguides.example";
	private static final String ZIP_BASE_URL = "/Server/Zip";
	// Ends with "/" because some image paths come without a leading one.
	private static final String IMAGES_BASE_URL = "/Server/Img/";
	private static final String FLAGS_BASE_URL = "/Server/Img";
	private static final String MARKERS_BASE_URL = "/Server/Img/Marker/And";

	// the login LoginActivity.loginAsGuest stores
	private static final String GUEST_USERNAME = "Anonymous";

	// Persistent store keys
	private static final String KEY_USERNAME = "user_username";
	private static final String KEY_PASSWORD = "user_password";
	private static final String KEY_USER_ID = "user_id";
	private static final String KEY_VERSIONS = "guide_versions";
	private static final String KEY_ASSETS_EXTRACTED = "assets_extracted";

	/**
	 * Set in onCreate; the image configs pass it to ImageCache.newInternal, so they depend on
	 * onCreate having run first.
	 */
	private static Context context;
	private static BlowFishClient blowFishClient;
	private static DownloadManager downloadManager;
	private static AndroidStore store;
	private static int guideId;
	/**
	 * volatile so that a login or logout on one thread is seen by configs built on another;
	 * username and password are still written one after the other, not as a pair.
	 */
	private static volatile String username;
	private static volatile String password;

	@Override
	public void onCreate() {
		super.onCreate();

		context = getApplicationContext();
		blowFishClient = BlowFishClient.newInstance();
		// Left null here and built on first use by getDM, which tries again on later calls while
		// construction keeps throwing.
		downloadManager = null;
		store = new AndroidStore(context);

		// The normal build's guide_id is 0: no guide.
		guideId = Integer.parseInt(getString(R.string.guide_id));

		// Casts the stored objects back to String; with nothing stored both are null, so the user
		// counts as logged out and isGuest returns false.
		username = (String) store.getObject(KEY_USERNAME, StoreType.Persistent);
		password = (String) store.getObject(KEY_PASSWORD, StoreType.Persistent);
	}

	// Network configurations: a new instance on every call, because callers change the one they get
	// (SnapshotRequest sets a cache).

	private static NetworkConfig newConfig(String host, String baseUrl) {
		// The scheme enum is looked up by name from SystemStrings.API_SCHEME, so valueOf throws
		// IllegalArgumentException when that string matches no Scheme constant.
		return NetworkConfig.getDefaults(host, baseUrl, NetworkConfig.Scheme.valueOf(SystemStrings.API_SCHEME));
	}

	/**
	 * REST API without authentication.
	 */
	public static NetworkConfig getConfig() {
		return newConfig(API_HOST, API_BASE_URL);
	}

	/**
	 * REST API with the credentials stored at the time of the call. With none stored the client
	 * sends no Authorization header.
	 */
	public static NetworkConfig getAuthConfig() {
		NetworkConfig config = newConfig(API_HOST, API_BASE_URL);
		// The current strings go into the Credentials now, so a later login or logout does not
		// change a config that was already built.
		config.setAuthenticator(new BasicAuthenticator(new Credentials(getUsername(), getPassword())));
		return config;
	}

	/**
	 * Guide archives, path "/" + version id. No cache, and no gzip so that the bytes counted match
	 * the snapshot dimension.
	 */
	public static NetworkConfig getZipConfig() {
		NetworkConfig config = newConfig(STATIC_HOST, ZIP_BASE_URL);
		config.setEnableGzipCompression(false);
		return config;
	}

	public static NetworkConfig getImagesConfig() {
		NetworkConfig config = newConfig(STATIC_HOST, IMAGES_BASE_URL);
		// Each call creates a new ImageCache over internal storage; the flag and marker configs do
		// the same.
		config.setCache(ImageCache.newInternal(context));
		return config;
	}

	public static NetworkConfig getFlagNetConfig() {
		NetworkConfig config = newConfig(STATIC_HOST, FLAGS_BASE_URL);
		config.setCache(ImageCache.newInternal(context));
		return config;
	}

	public static NetworkConfig getMarkersConfig() {
		NetworkConfig config = newConfig(STATIC_HOST, MARKERS_BASE_URL);
		config.setCache(ImageCache.newInternal(context));
		return config;
	}

	public static BlowFishClient getBFC() {
		return blowFishClient;
	}

	/**
	 * Returns null while external storage is not mounted; a later call tries again.
	 */
	public static synchronized DownloadManager getDM(Context ctx) {
		// The null check runs under the class lock, so two threads cannot both build a manager;
		// after a failure the field stays null and the next call tries again.
		if (downloadManager == null) {
			try {
				// Uses the application context so the manager never holds on to the calling
				// activity.
				downloadManager = new DownloadManager(ctx.getApplicationContext());
			} catch (Exception e) {
				Log.e(TAG, "download manager not available: " + e.getMessage());
			}
		}
		return downloadManager;
	}

	public static AndroidStore getStore() {
		return store;
	}

	// Stand-alone build

	public static boolean isStandAlone() {
		// A positive guide_id resource marks a stand-alone build; 0 or a negative value means the
		// normal build.
		return guideId > 0;
	}

	public static int getGuideId() {
		return guideId;
	}

	// User

	public static boolean isGuest() {
		// The constant is the receiver of equals, so a null username (no login) gives false
		// instead of throwing.
		return GUEST_USERNAME.equals(username);
	}

	/**
	 * Writes the store before the fields; if the process dies in between, the persisted values
	 * win, because onCreate loads them next time.
	 */
	public static void storeUserCredentials(String user, String pass) {
		store.storeObject(KEY_USERNAME, user, StoreType.Persistent);
		store.storeObject(KEY_PASSWORD, pass, StoreType.Persistent);
		username = user;
		password = pass;
	}

	public static void clearUserCredentials() {
		store.removeObject(KEY_USERNAME, StoreType.Persistent);
		store.removeObject(KEY_PASSWORD, StoreType.Persistent);
		username = null;
		password = null;
	}

	public static String getUsername() {
		return username;
	}

	public static String getPassword() {
		return password;
	}

	public static void storeUserId(int id) {
		store.storeObject(KEY_USER_ID, Integer.valueOf(id), StoreType.Persistent);
	}

	/**
	 * null when no user id is stored.
	 */
	public static Integer retrieveUserId() {
		return (Integer) store.getObject(KEY_USER_ID, StoreType.Persistent);
	}

	public static void clearUserId() {
		store.removeObject(KEY_USER_ID, StoreType.Persistent);
	}

	// Installed guide versions (stand-alone build)

	/**
	 * Replaces the stored version of the same language.
	 */
	public static synchronized void addVersion(Version version) {
		// Reads, changes and writes back the whole list, under the same lock as retrieveVersions,
		// so two concurrent adds cannot overwrite each other. Example: stored [it v3, en v2] plus
		// a new it v4 leaves [en v2, it v4].
		List<Version> versions = retrieveVersions();
		// Walks backwards so that removing index i does not shift entries still to be checked;
		// every entry of that language is removed, not just the first.
		for (int i = versions.size() - 1; i >= 0; i--) {
			if (versions.get(i).getLanguage().equals(version.getLanguage())) {
				versions.remove(i);
			}
		}
		versions.add(version);
		store.storeObject(KEY_VERSIONS, versions, StoreType.Persistent);
	}

	/**
	 * Never null; empty when nothing is stored.
	 */
	@SuppressWarnings("unchecked")
	public static synchronized List<Version> retrieveVersions() {
		List<Version> versions = (List<Version>) store.getObject(KEY_VERSIONS, StoreType.Persistent);
		// The fallback list is new and stays unstored until addVersion writes it.
		return versions != null ? versions : new ArrayList<Version>();
	}

	public static boolean areAssetsExtracted() {
		// Boolean.TRUE.equals treats a missing value, or anything other than true, as false.
		return Boolean.TRUE.equals(store.getObject(KEY_ASSETS_EXTRACTED, StoreType.Persistent));
	}

	public static void setAssetsExtracted(boolean extracted) {
		store.storeObject(KEY_ASSETS_EXTRACTED, Boolean.valueOf(extracted), StoreType.Persistent);
	}

}
