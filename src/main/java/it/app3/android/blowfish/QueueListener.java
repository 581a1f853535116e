/*
 * Queue posts these three callbacks through its Handler: stop, finish, error.
 */
package it.app3.android.blowfish;

public interface QueueListener {

	public void onStop();

	public void onFinish();

	public void onError();

}
