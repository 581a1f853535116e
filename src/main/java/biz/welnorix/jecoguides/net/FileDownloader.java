/*
 * Downloads one file by numeric id from the API's "/AggiuntaFile/<id>" endpoint into a local path
 * given at construction. The constructor builds the full URL once through URLWithParams.
 * download() then opens an HttpURLConnection, adds Basic authentication from the app's stored
 * credentials, and copies the response body to the file in 1024-byte chunks. It returns the File
 * on success or null after any exception, and it blocks until the transfer ends, so on Android it
 * must run off the main thread.
 */
package biz.welnorix.jecoguides.net;

import android.os.Build;
import android.util.Base64;

import biz.welnorix.jecoguides.JecoApp;

import it.app3.android.log.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownloader {

	protected static final String TAG = FileDownloader.class.getSimpleName();
	
	protected static final String URL = "/AggiuntaFile";
	protected static final String PROTOCOL_CONTENT_TYPE = "application/octet-stream";
	
	protected final String mUrl;
	protected final String mFilePath;
	protected final DownloadListener mDownloadListener;

	/**
	 * Sends "Basic " plus the Base64 of "username:password", and NO_WRAP keeps a line break out of
	 * the header value. Below API 16 no Authorization header is added at all.
	 */
	private void setJellyBeanAuth(HttpURLConnection httpConn) {
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			
			String base64 = Base64.encodeToString((JecoApp.getUsername() + ":" + JecoApp.getPassword()).getBytes(), Base64.NO_WRAP);
			httpConn.setRequestProperty("Authorization", "Basic " + base64);
			
		}
		
	}
	
	public File download() {

	    InputStream input = null;
	    HttpURLConnection urlConnection = null;
	    FileOutputStream output = null;
	    File file = null;
	    
	    try {
	    	
	        URL url = new URL(mUrl);
	        urlConnection = (HttpURLConnection) url.openConnection();
	        setJellyBeanAuth(urlConnection);

	        input = new BufferedInputStream(urlConnection.getInputStream());
	        file = new File(mFilePath);
	        output = new FileOutputStream(file);
	        
	        byte data[] = new byte[1024];
	        int count;
	        
	        while ((count = input.read(data)) > 0) {
	        	
	            output.write(data, 0, count);
	            
	        }
	    } catch (Exception e) {
	    	
	    	// Any failure (bad URL, HTTP error status, read or write error) is logged and turns
	    	// the result into null, while bytes already written stay in the file at mFilePath.
	    	Log.e(TAG, e);
	    	file = null;
	        
	    } finally {

	    	try {
	    		
				// Output is closed before input and the connection is disconnected last. Errors
				// while closing are ignored, so they cannot change the returned value.
				if (output != null)
					output.close();
				if (input != null)
					input.close();
		        urlConnection.disconnect();
		        
			} catch (Exception e) { }
	        
	    }
	        
	    return file;
		
	}
	
	public FileDownloader(int id, String where, DownloadListener downloadListener) {
		
		// With no parameters added, create() ends the URL with "?", so id 7 gives the API base
		// plus "/AggiuntaFile/7?".
		mUrl = new URLWithParams(URL + "/" + id).create();
		mFilePath = where;
		mDownloadListener = downloadListener;
		
	}
	
	/**
	 * Callback contract: onFinish receives the downloaded file and onError receives a message.
	 */
	public interface DownloadListener {
		
		public abstract void onFinish(File file);
		public abstract void onError(String error);
		
	}
	
}
