/*
 * Receives the cumulative count of bytes read so far, posted by Request.onProgress.
 */
package it.app3.android.blowfish;

public interface OnProgressListener {

	public void onProgress(int bytesDownloaded);

}
