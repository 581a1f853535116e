package it.app3.android.ut.store;

import android.content.Context;

import it.app3.android.log.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * A key/value store of one file per key. Persistent lives in the app files dir, Cache in the app
 * cache dir (the system may purge it). Files hold raw bytes (storeFile) or a serialized object
 * (storeObject). Keys must be file-name safe. All stores of the process share one lock, so they
 * can be used from worker threads.
 */
public class AndroidStore {

	protected static final String TAG = AndroidStore.class.getSimpleName();
	private static final String FOLDER = "store";
	private static final Object LOCK = new Object();

	public static enum StoreType {
		Persistent, Cache
	}

	protected final File persistentDir;
	protected final File cacheDir;

	public AndroidStore(Context context) {
		persistentDir = new File(context.getFilesDir(), FOLDER);
		cacheDir = new File(context.getCacheDir(), FOLDER);
	}

	protected File getFile(String key, StoreType type) {
		return new File(type == StoreType.Cache ? cacheDir : persistentDir, key);
	}

	/**
	 * Absolute path of the file stored under key, or null when there is none.
	 */
	public String getFilePath(String key, StoreType type) {
		synchronized (LOCK) {
			File file = getFile(key, type);
			return file.exists() ? file.getAbsolutePath() : null;
		}
	}

	/**
	 * Writes the bytes unchanged under key; false on error. The file is written aside and then
	 * renamed, so a reader of getFilePath never sees it half written.
	 */
	public boolean storeFile(String key, byte[] data, StoreType type) {
		synchronized (LOCK) {
			File file = getFile(key, type);
			File tmp = new File(file.getPath() + ".tmp");
			file.getParentFile().mkdirs();
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(tmp);
				out.write(data);
				out.close();
				out = null;
				return tmp.renameTo(file);
			} catch (Exception e) {
				Log.e(TAG, e);
				return false;
			} finally {
				close(out);
				tmp.delete();
			}
		}
	}

	/**
	 * Serializes the object under key; a null object removes the key. The object must be
	 * Serializable. False on error.
	 */
	public boolean storeObject(String key, Object object, StoreType type) {
		synchronized (LOCK) {
			if (object == null) {
				return removeObject(key, type);
			}
			File file = getFile(key, type);
			file.getParentFile().mkdirs();
			ObjectOutputStream out = null;
			try {
				out = new ObjectOutputStream(new FileOutputStream(file));
				out.writeObject(object);
				return true;
			} catch (Exception e) {
				Log.e(TAG, e);
				file.delete();
				return false;
			} finally {
				close(out);
			}
		}
	}

	/**
	 * The object stored under key, or null when there is none or it cannot be read.
	 */
	public Object getObject(String key, StoreType type) {
		synchronized (LOCK) {
			File file = getFile(key, type);
			if (!file.exists()) {
				return null;
			}
			ObjectInputStream in = null;
			try {
				in = new ObjectInputStream(new FileInputStream(file));
				return in.readObject();
			} catch (Exception e) {
				Log.e(TAG, e);
				return null;
			} finally {
				close(in);
			}
		}
	}

	/**
	 * Removes what is stored under key; true when nothing is left.
	 */
	public boolean removeObject(String key, StoreType type) {
		synchronized (LOCK) {
			File file = getFile(key, type);
			return !file.exists() || file.delete();
		}
	}

	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (Exception e) {
			}
		}
	}
}
