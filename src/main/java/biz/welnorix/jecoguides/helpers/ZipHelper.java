/*
 * Unpacks a zip file entry by entry into a folder, either synchronously through unZip or on a new
 * thread through extractFile, which reports the start and the result on the main thread. unZip
 * returns false on any I/O error, and the files written before the failure stay on disk.
 */
package biz.welnorix.jecoguides.helpers;

import android.os.Handler;
import android.os.Looper;

import it.app3.android.log.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipHelper {

	protected static final String TAG = ZipHelper.class.getSimpleName();

	public interface ZipListener {
		void unzipStarted();

		void unzipFinished(boolean success);
	}

	/**
	 * Extracts every entry under destinationFolder, keeping the entry paths. Synchronous; the zip
	 * is not deleted.
	 */
	public static boolean unZip(File zip, String destinationFolder) {
		ZipInputStream in = null;
		try {
			in = new ZipInputStream(new FileInputStream(zip));
			// One buffer serves every entry.
			byte[] buffer = new byte[8192];
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				File target = new File(destinationFolder, entry.getName());
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				// Parent folders are created here because a file entry may come without a
				// directory entry before it.
				target.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(target);
				try {
					int read;
					// read returns -1 at the end of the current entry, not of the whole archive,
					// so this loop copies a single file.
					while ((read = in.read(buffer)) != -1) {
						out.write(buffer, 0, read);
					}
				} finally {
					// Closed in finally so a failed write does not leave the file open; the
					// exception still reaches the outer catch.
					out.close();
				}
			}
			return true;
		} catch (IOException e) {
			Log.e(TAG, "unzip of " + zip + " failed: " + e.getMessage());
			return false;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Extracts on a worker thread. Both callbacks are posted to the main thread, started before
	 * the work and finished after it, so they arrive in that order.
	 */
	public static void extractFile(final String zipPath, final String destinationFolder, final ZipListener listener) {
		// The Handler is bound to the main looper, so the posted callbacks run on the UI thread
		// whichever thread calls this method.
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.unzipStarted();
					}
				});
				// Runs on the worker thread. Both posted callbacks call the listener without a
				// check, so it must not be null.
				final boolean success = unZip(new File(zipPath), destinationFolder);
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.unzipFinished(success);
					}
				});
			}
		}).start();
	}

}
