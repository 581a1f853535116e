package biz.welnorix.jecoguides.volley;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Class for caching images in ram and disk.
 */
public class ImageCache {

    /**
     * Heap limit in kilobytes; the memory cache gets one eighth. For example, a 64 MB heap gives
     * 65536 KB, so the budget is 8192 KB.
     */
    final int mMaxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
    final int mCacheSize = mMaxMemory / 8;

    protected LruCache<String, Bitmap> mMemoryCache;

    // Disk Cache
    protected static final int DISK_CACHE_SIZE = 1024 * 1024 * 5; // disk cache size in bytes
    protected static final String DISK_CACHE_SUBDIR = "thumbnails";

    /**
     * Guards mDiskLruCache and mDiskCacheStarting, and is also the monitor readers wait on.
     */
    protected final Object mDiskCacheLock = new Object();
    /**
     * Starts true so disk reads block until the background open has finished or failed.
     */
    protected boolean mDiskCacheStarting = true;

    protected DiskLruCache mDiskLruCache;
    protected boolean mEnableDiskCache;

    /**
     * Initialise image cache. Set enableDiskCache to enable caching on disk.
     *
     * @param context the context
     * @param enableDiskCache enable caching on disk
     */
    public ImageCache(Context context, boolean enableDiskCache) throws IOException {

        mEnableDiskCache = enableDiskCache;

        mMemoryCache = new LruCache<String, Bitmap>(mCacheSize) {
            // Weight must use the same kilobyte unit as mCacheSize. For a 100x100 ARGB_8888
            // bitmap, 400 bytes per row times 100 rows is 40000 bytes, or 39 KB. Bitmaps under 1
            // KB weigh 0.
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size needs to be calculated, in kilobytes.

                return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
            }
        };

        if (mEnableDiskCache) {
            File diskCacheDir = getDiskCacheDir(context, DISK_CACHE_SUBDIR);
            // Opened off the calling thread. Until it finishes, disk reads wait and disk writes
            // are skipped.
            new InitDiskCacheTask(context).execute(diskCacheDir);
        }
    }

    /**
     * Get the disk cache directory.
     *
     * @param context current context
     * @param uniqueName unique cache directory name
     * @return the disk cache directory
     */
    protected File getDiskCacheDir(Context context, String uniqueName) {

        // External cache is used when mounted or built in; otherwise the app's internal cache dir.
        final String cachePath =
            Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ||
            !Utils.isExternalStorageRemovable() ? Utils.getExternalCacheDir(context).getPath() :
                context.getCacheDir().getPath();

        return new File(cachePath + File.separator + uniqueName);
    }

    /**
     * Get Bitmap from the memory or disk cache.
     *
     * @param url image file url
     * @return Bitmap from the memory or disk cache
     */
    public synchronized Bitmap getBitmap(String url) {

        // Memory and disk share the same hashed key, so a disk hit can be promoted directly.
        String imageKey = Utils.toKey(url);

        Log.d("CACHE", "getBitmap: " + imageKey);

        Bitmap result = null;

        // try to get the bitmap from memory
        result = mMemoryCache.get(imageKey);
        if (result == null) {

            Log.d("CACHE", "not found in ram");

            // try to get it from disk
            result = getBitmapFromDiskCache(imageKey);
            if (result != null) {

                Log.d("CACHE", "loaded from disk");

                // Promoting a disk hit means the next lookup skips decoding.
                mMemoryCache.put(imageKey, result);
            }
        }

        return result;
    }

    /**
     * Put Bitmap on the memory cache and if enabled on the disk cache.
     *
     * @param url image file url
     * @param bitmap the bitmap
     */
    public synchronized void putBitmap(String url, Bitmap bitmap) {

        String imageKey = Utils.toKey(url);

        Log.d("CACHE", "putBitmap: " + imageKey);

        // If the key is already in memory nothing is stored, so a newer bitmap for the same url
        // does not replace the cached one.
        Bitmap existing = mMemoryCache.get(imageKey);

        if (existing == null) {
            mMemoryCache.put(imageKey, bitmap);

            Log.d("CACHE", "max: " + mCacheSize);
            Log.d("CACHE", "size: " + mMemoryCache.size());

            if (mEnableDiskCache) {

                Log.d("CACHE", "put on disk: " + imageKey);

                putBitmapOnDisk(imageKey, bitmap);
            }
        }
    }

    /**
     * Put bitmap on the disk cache.
     *
     * @param key key of the image (hash of the url)
     * @param bitmap the bitmap
     */
    protected void putBitmapOnDisk(String key, Bitmap bitmap) {

        synchronized (mDiskCacheLock) {

            DiskLruCache.Editor editor = null;
            DiskLruCache.Snapshot snapshot = null;

            try {
                // A null cache means it is still opening or failed to open. Writes do not wait, so
                // the bitmap then lives only in memory. Keys already on disk are not rewritten.
                if (mDiskLruCache != null && (snapshot = mDiskLruCache.get(key)) == null) {

                    editor = mDiskLruCache.edit(key);
                    if (editor != null) {
                        if (writeBitmapToFile(bitmap, editor)) {

                            mDiskLruCache.flush();
                            editor.commit();
                        }
                        else {
                            editor.abort();
                        }
                    }
                }
                else if (snapshot != null) {
                    snapshot.close();
                }
            }
            catch (IOException e) {

                e.printStackTrace();

                // Abort so the unfinished edit is not committed.
                if (editor != null) {
                    try {

                        editor.abort();
                    }
                    catch (IOException ignored) {
                    }
                }
            }
        }
    }

    /**
     * Write bitmap to the file given in the editor.
     *
     * @param bitmap the bitmap
     * @param editor editor containing the output stream to the file
     * @return true if success, else false
     * @throws java.io.IOException
     * @throws java.io.FileNotFoundException
     */
    protected boolean writeBitmapToFile(Bitmap bitmap, DiskLruCache.Editor editor)
            throws IOException, FileNotFoundException {

        OutputStream out = null;
        try {
            // Index 0 is the only value per entry, matching valueCount 1 in DiskLruCache.open.
            out = new BufferedOutputStream(editor.newOutputStream(0), Utils.IO_BUFFER_SIZE);
            // PNG is lossless, so Bitmap.compress ignores the quality value 95.
            return bitmap.compress(Bitmap.CompressFormat.PNG, 95, out);
        }
        finally {
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Load bitmap from the disk.
     *
     * @param key key of the image file (hash of the url)
     * @return the bitmap
     */
    public Bitmap getBitmapFromDiskCache(String key) {

        // The disk cache is never started when it is disabled
        if (!mEnableDiskCache) {
            return null;
        }

        Bitmap bitmap = null;

        synchronized (mDiskCacheLock) {
            // Wait while disk cache is started from background thread
            while (mDiskCacheStarting) {
                try {
                    mDiskCacheLock.wait();
                }
                catch (InterruptedException e) {
                }
            }

            // Still null after startup means the open failed, and every read is a miss.
            if (mDiskLruCache == null) {
                return null;
            }

            DiskLruCache.Snapshot snapshot = null;
            try {

                snapshot = mDiskLruCache.get(key);
                if (snapshot == null) {
                    return null;
                }

                final InputStream in = snapshot.getInputStream(0);
                if (in != null) {
                    final BufferedInputStream buffIn = new BufferedInputStream(in, Utils.IO_BUFFER_SIZE);
                    // decodeStream returns null for undecodable data, which callers see as a miss.
                    bitmap = BitmapFactory.decodeStream(buffIn);
                }
            }
            catch (IOException e) {

                e.printStackTrace();
            }
            finally {
                if (snapshot != null) {
                    snapshot.close();
                }
            }

            return bitmap;
        }
    }

    /**
     * A task for initialising the disk cache.
     */
    class InitDiskCacheTask extends AsyncTask<File, Void, Void> {

        protected Context mContext;

        public InitDiskCacheTask(Context context) {

            mContext = context;
        }

        @Override
        protected Void doInBackground(File... params) {

            // Stays 0 if the package lookup fails, and is then passed to open as the app version.
            int version = 0;
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                version = pInfo.versionCode;
            }
            catch (PackageManager.NameNotFoundException e) {

                e.printStackTrace();
            }

            synchronized (mDiskCacheLock) {

                File cacheDir = params[0];
                try {

                    // One value per key, with a size limit of 5 * 1024 * 1024 = 5242880 bytes.
                    mDiskLruCache = DiskLruCache.open(cacheDir, version, 1, DISK_CACHE_SIZE);

                    mDiskCacheStarting = false; // Finished initialisation
                    mDiskCacheLock.notifyAll(); // Wake any waiting threads
                }
                catch (IOException e) {

                    e.printStackTrace();

                    // Release waiting threads even though the disk cache could not be opened
                    mDiskCacheStarting = false;
                    mDiskCacheLock.notifyAll();
                }
                return null;
            }
        }
    }
}
