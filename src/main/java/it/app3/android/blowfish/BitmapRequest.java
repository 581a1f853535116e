/*
 * Request that decodes its raw response bytes into a Bitmap, with scale passed to BitmapFactory as
 * inSampleSize, so 2 gives half width and height. Any exception while decoding, a null byte array
 * included, becomes ConsumeRawResponseError; undecodable bytes come back as a null Bitmap.
 */
package it.app3.android.blowfish;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import it.app3.android.blowfish.exception.ConsumeRawResponseError;

public abstract class BitmapRequest extends Request<Bitmap> {
	
	protected int scale = 1;
	
	public BitmapRequest(String path) {
		super();
		setPath(path);
	}
	
	public BitmapRequest(String path, int responseMaxBytesSize) {
		super();
		setPath(path);
		setResponseMaxBytesSize(responseMaxBytesSize);
	}
	
	public void setScale(int scale) {
		this.scale = scale;
	}
	
	@Override
	public Bitmap parseRawResponse(byte[] rawResponse, boolean fromCache)
			throws ConsumeRawResponseError {
		
		try {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			
			opt.inSampleSize = scale;
			
			return BitmapFactory.decodeByteArray(rawResponse, 0, rawResponse.length, opt);
		} catch (Exception e) {
			throw new ConsumeRawResponseError();
		} 
	}

}
