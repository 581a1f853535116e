/*
 * Receives the parsed response and whether it came from cache.
 */
package it.app3.android.blowfish;

public interface OnFinishListener<T> {

	public void onFinish(T response, boolean fromCache);

}
