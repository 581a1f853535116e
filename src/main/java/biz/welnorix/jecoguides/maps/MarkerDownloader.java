/*
 * Fetches marker icons by URL with a disk cache in front. getMarkerIcon first decodes the cached
 * file named by getKey of the URL. Only on a miss does it download the image over HTTP, scale it
 * from xhdpi to the screen density and store it back as PNG. A failed download is logged and gives
 * null, which is not cached, so the next call tries the network again. Network I/O runs on the
 * calling thread.
 */
package biz.welnorix.jecoguides.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.DisplayMetrics;

import it.app3.android.log.Log;
import it.app3.android.ut.store.AndroidStore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MarkerDownloader {

	protected Context mContext;
	protected AndroidStore mStore;
	
	public MarkerDownloader(Context c) {
		mStore = new AndroidStore(c);
		mContext = c;
	}
	
	//Read the image from the cache storage
    private Bitmap readFromFile(String fileName) {
    	Bitmap bitmap = null;
    	// A null path from the store counts as a cache miss, and a file that fails to decode also
    	// gives null.
    	String filePath = mStore.getFilePath(getKey(fileName), AndroidStore.StoreType.Cache);
    	if (filePath != null)
			bitmap = BitmapFactory.decodeFile(filePath);
    	return bitmap;
    }
	
	//Write the image to the cache storage
    private void storeImage(Bitmap image, String fileName) {
        if(image != null) 
        	mStore.storeFile(getKey(fileName), convertToByteArray(image), AndroidStore.StoreType.Cache);
    }
    
	//Convert a Bitmap to byte Array 
    private byte[] convertToByteArray(Bitmap bitmap) {
    	ByteArrayOutputStream bos=new ByteArrayOutputStream();
    	// PNG is lossless, so compress ignores the quality value 75.
    	bitmap.compress(Bitmap.CompressFormat.PNG, 75, bos);		                                   
    	return bos.toByteArray();
    }
	    
	public Bitmap getMarkerIcon(String url) {
		Bitmap result = readFromFile(url);
		if (result == null) {
			result = downloadBitmap(url);
			if (result != null)
				storeImage(result, url);
		}
		return result;
		
	}
	
    protected Bitmap downloadBitmap(String url) {
        Bitmap bitmap = null;
        InputStream stream = null;
        try {
                URL markerUrl = new URL(url);
                HttpURLConnection connection = (HttpURLConnection) markerUrl.openConnection();
                connection.connect();
                stream = connection.getInputStream();
                Log.d("MARKER", "load bitmap from url " +markerUrl);
                int densityDpi = mContext.getResources().getDisplayMetrics().densityDpi;
                Log.d("MARKER", "densityDpi " +densityDpi);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // inDensity and inTargetDensity make decodeStream scale the image: on a 240 dpi
                // screen a 64 px xhdpi (320 dpi) icon decodes to 48 px.
                options.inScaled = true;
                // Source images are xhdpi
                options.inDensity = DisplayMetrics.DENSITY_XHIGH;
                // Set the scale with target density for canvas
                options.inTargetDensity = densityDpi;

                bitmap = BitmapFactory.decodeStream(stream, null, options);              
        } catch (Exception e) {
                e.printStackTrace();
        } finally {
                // The stream is closed whether or not decoding succeeded.
                if(stream != null) {
                        try {
                                stream.close();
                        } catch (IOException e) {
                                e.printStackTrace();
                        }
                }
        }
        return bitmap;
    }
    
    /**
     * Turns a URL into a cache file name: the MD5 digest in URL-safe Base64, with line breaks
     * replaced by '-'. A 16-byte digest gives 24 characters, and the newline the encoder appends
     * without NO_WRAP becomes a trailing '-'.
     */
    public static String getKey(String url) {
	    String str = null;
	    try {
	    	MessageDigest digester = MessageDigest.getInstance("MD5"); 
	    	byte[] hash = digester.digest(url.getBytes());
	    	str = Base64.encodeToString(hash, Base64.URL_SAFE).replace("\n", "-").replace("\r", "-");
	    } catch (NoSuchAlgorithmException e) {
            e.printStackTrace(); 
	    	// Without MD5 the raw URL bytes are encoded instead, so the key grows with the URL's
	    	// length.
	    	str = Base64.encodeToString(url.getBytes(), Base64.URL_SAFE).replace("\n", "-").replace("\r", "-");
	    }
	    return str;
    }
}
