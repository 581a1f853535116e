package biz.welnorix.jecoguides.volley;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Utils class.
 */
public class Utils {

    /**
     * 8192 bytes, shared by the disk cache's buffered streams.
     */
    public static final int IO_BUFFER_SIZE = 8 * 1024;

    /**
     * Check if external storage is built-in or removable.
     *
     * @return True if external storage is removable (like an SD card), false otherwise.
     */
    @SuppressLint("NewApi")
    public static boolean isExternalStorageRemovable() {

        // Older releases lack this API and are treated as removable, so unmounted storage falls
        // back to the internal cache.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            return Environment.isExternalStorageRemovable();
        }
        return true;
    }

    /**
     * Get the external app cache directory.
     *
     * @param context current context
     * @return external app cache directory
     */
    public static File getExternalCacheDir(Context context) {

        if (hasExternalCacheDir()) {
            return context.getExternalCacheDir();
        }

        // Before Froyo we need to construct the external cache dir ourselves
        final String cacheDir = "/Android/data/" + context.getPackageName() + "/cache/";

        // Only a path is built here; the directory is not created.
        return new File(Environment.getExternalStorageDirectory().getPath() + cacheDir);
    }

    /**
     * Check if OS version has external cache dir support.
     *
     * @return <code>true</code> if OS version has external cache dir support
     */
    public static boolean hasExternalCacheDir() {

        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    }

    /**
     * Create a Base64 encoded MD5 hash from a given string.
     *
     * @param url a string (usually a url)
     * @return Base64 encoded MD5 hash
     */
    public static String toKey(String url) {

        String key = null;

        try {

            MessageDigest md = MessageDigest.getInstance("MD5");

            byte[] md5data = md.digest(url.getBytes());

            // URL_SAFE uses '-' and '_' instead of '+' and '/', so the key works as a file name.
            // Without NO_WRAP a trailing newline is added and is turned into '-'. A 16-byte MD5
            // becomes 24 characters plus that '-', 25 in all.
            key = Base64.encodeToString(md5data, Base64.URL_SAFE);

            key = key.replace("\n", "-");
            key = key.replace("\r", "-");
        }
        catch (NoSuchAlgorithmException e) {

            e.printStackTrace();

            // fall back to encoding the plain string
            key = Base64.encodeToString(url.getBytes(), Base64.URL_SAFE);
            // In the fallback the key length grows with the url.
            key = key.replace("\n", "-");
            key = key.replace("\r", "-");
        }

        return key;
    }
}
