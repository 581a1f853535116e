/*
 * Callback that Request.onStop posts through its Handler when stopping.
 */
package it.app3.android.blowfish;

public interface OnStopListener {

	public void onStop();

}
