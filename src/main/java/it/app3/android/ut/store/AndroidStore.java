/*
 * Maps each key to a file under a store folder in either the files or the cache directory, chosen
 * by StoreType. Objects go through Java serialization into a byte array, then through storeFile.
 * That method writes to a temporary file and renames it, all under one process-wide lock, while
 * reads and deletes take no lock. Failures are logged and become no-ops or null returns, never
 * exceptions.
 */
package it.app3.android.ut.store;

import android.content.Context;

import it.app3.android.log.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * A key/value store of one file per key. Persistent lives in the app files dir, Cache in the app
 * cache dir (the system may purge it). Files hold raw bytes (storeFile) or a serialized object
 * (storeObject). Keys must be file-name safe. Errors are logged.
 */
public class AndroidStore {

	protected static final String TAG = AndroidStore.class.getSimpleName();
	private static final String FOLDER = "store";
	// All stores of the process share the folders; worker threads write too.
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

	/**
	 * Only the type picks the folder: any value other than Cache, null included, selects the
	 * persistent one.
	 */
	protected File getFile(String key, StoreType type) {
		return new File(type == StoreType.Cache ? cacheDir : persistentDir, key);
	}

	/**
	 * Absolute path of the file stored under key, or null when there is none.
	 */
	public String getFilePath(String key, StoreType type) {
		File file = getFile(key, type);
		return file.exists() ? file.getAbsolutePath() : null;
	}

	/**
	 * Writes the bytes unchanged under key. The file is written aside and then renamed, so a reader
	 * never sees it half written.
	 */
	public void storeFile(String key, byte[] data, StoreType type) {
		synchronized (LOCK) {
			File file = getFile(key, type);
			// The temporary file sits beside its target, so the rename stays inside one directory.
			File tmp = new File(file.getPath() + ".tmp");
			// The constructor never creates the folder; the first write does, so reads before any
			// write simply find no file.
			file.getParentFile().mkdirs();
			try {
				FileOutputStream out = new FileOutputStream(tmp);
				try {
					out.write(data);
				} finally {
					out.close();
				}
				tmp.renameTo(file);
			} catch (IOException e) {
				Log.e(TAG, e);
				// On a failed write the partial temporary is removed, and any earlier file under
				// the same key is left as it was.
				tmp.delete();
			}
		}
	}

	/**
	 * Stores the object (Serializable) under key.
	 */
	public void storeObject(String key, Object object, StoreType type) {
		// Serializing into memory first means nothing reaches disk when the object cannot be
		// serialized.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(object);
			out.close();
		} catch (IOException e) {
			Log.e(TAG, e);
			// NotSerializableException is an IOException, so an object that is not Serializable is
			// logged here and not stored.
			return;
		}
		storeFile(key, bytes.toByteArray(), type);
	}

	/**
	 * The object stored under key, or null when there is none or it cannot be read.
	 */
	public Object getObject(String key, StoreType type) {
		File file = getFile(key, type);
		if (!file.exists()) {
			return null;
		}
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
			try {
				return in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			// Catching Exception also covers ClassNotFoundException and damaged streams, so an
			// unreadable file reads as absent.
			Log.e(TAG, e);
			return null;
		}
	}

	public void removeObject(String key, StoreType type) {
		// The boolean from delete is dropped, so removing an absent key is a silent no-op.
		getFile(key, type).delete();
	}
}
