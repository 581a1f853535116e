/*
 * Fluent builder that loads a bitmap from a path into an ImageView. using creates the helper
 * around a client, chained setters fill its fields, and into runs the load with whatever they hold
 * at that moment. into first looks up the path's cache key in the memory cache; a hit is shown at
 * once, while a miss shows the placeholder and starts a BitmapRequest through the client. Each
 * view change and success callback is posted through one Handler, so it runs on the looper of the
 * thread that built the helper.
 */
package it.app3.android.blowfish.image;

import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageView;

import it.app3.android.blowfish.BitmapRequest;
import it.app3.android.blowfish.BlowFishClient;
import it.app3.android.blowfish.NetworkConfig;
import it.app3.android.blowfish.Request;
import it.app3.android.blowfish.cache.CacheUtils;
import it.app3.android.blowfish.cache.ImageMemoryCache;
import it.app3.android.blowfish.exception.ConsumeResponseError;

public class ImageHelper {

	/**
	 * networks stuff
	 */
	protected BlowFishClient mBlowFishClient;
	/**
	 * Passed unchanged to the request's setConfiguration; stays null unless with is called.
	 */
	protected NetworkConfig mParameters;

	/**
	 * data to load on image
	 */
	protected String mPath;

	/**
	 * ids to set on image
	 */
	protected int mPlaceholderId = 0;
	/**
	 * Zero means no resource: into and the error callback skip setImageResource when the id is 0.
	 */
	protected int mFallbackId = 0;

	protected ImageView mImageView;
	protected ImageListener mListener;
	
	/**
	 * Forwarded to the BitmapRequest constructor; stays 1 unless scale is called.
	 */
	protected int mScale = 1;
	protected int mMaxSizeBytes = Request.DEFAULT_RESPONSE_MAX_BYTES_SIZE;
	
	/**
	 * Bound to the constructing thread's Looper, so the helper must be built on a thread that has
	 * one, normally the main thread.
	 */
	protected Handler mHandler = new Handler();
	
	protected ImageMemoryCache mMemoryCache = new ImageMemoryCache();

	public interface ImageListener {
		public void onImageLoaded();
		public void onImageLoadError();
	}

	/**
	 * Private so instances come only from using, which sets the client first.
	 */
	private ImageHelper(){
		
	}

	public ImageHelper with(NetworkConfig params){
		mParameters = params;
		return this;
	}

	public static ImageHelper using(BlowFishClient blowFishClient){
		ImageHelper imageHelper = new ImageHelper();
		imageHelper.mBlowFishClient = blowFishClient;
		return imageHelper;
	}

	public ImageHelper load(String path){
		mPath = path;
		return this;
	}

	public ImageHelper placeholder(int placeholderId){
		mPlaceholderId = placeholderId;
		return this;
	}

	public ImageHelper fallback(int fallbackId){
		mFallbackId = fallbackId;
		return this;
	}	

	public ImageHelper listener(ImageListener listener){
		mListener = listener;
		return this;
	}
	
	public ImageHelper scale(int scale){
		mScale = scale;
		return this;
	}
	
	public ImageHelper maxSize(int maxBytes){
		mMaxSizeBytes = maxBytes;
		return this;
	}

	public void into(ImageView imageView){
		mImageView = imageView;
		
		// A cache hit skips both the placeholder and the network request.
		Bitmap cachedBitmap = mMemoryCache.get(CacheUtils.getKey(mPath));
		if(cachedBitmap != null){
			setBitmap(cachedBitmap);
		} else {
			if(mPlaceholderId != 0){
				mHandler.post(new Runnable(){
	
					@Override
					public void run() {
						mImageView.setImageResource(mPlaceholderId);
					}
					
				});
				
			}

			BitmapRequest bitmapRequest = new BitmapRequest(mPath, mScale) {

				@Override
				public void onResponse(Bitmap response, boolean fromCache) throws ConsumeResponseError {
					// Display is posted before caching, so the view may update before the bitmap
					// is stored under the path's key.
					setBitmap(response);
					// cache bitmap
					mMemoryCache.put(response, CacheUtils.getKey(mPath));
				}

				@Override
				public void onErrorResponse(String errorResponse, int httpErrorCode) throws ConsumeResponseError {

					// The fallback, if set, replaces the placeholder; the listener is called
					// straight from onErrorResponse rather than posted.
					if(mFallbackId != 0){
						mHandler.post(new Runnable(){
							@Override
							public void run() {
								mImageView.setImageResource(mFallbackId);
							}
						});

					}

					if(mListener != null)
						mListener.onImageLoadError();
				}

			};
			
			// Configuration and size limit must be set before start so the request carries them.
			bitmapRequest.setConfiguration(mParameters);
			bitmapRequest.setResponseMaxBytesSize(mMaxSizeBytes);
	
			mBlowFishClient.start(bitmapRequest);
		}
	}

	protected void setBitmap(final Bitmap bitmap){

		mHandler.post(new Runnable() {

			@Override
			public void run() {
				mImageView.setImageBitmap(bitmap);

				// Success is reported only after the bitmap is on the view, inside the same posted
				// task.
				if(mListener != null)
					mListener.onImageLoaded();

			}
		});
	}
}
