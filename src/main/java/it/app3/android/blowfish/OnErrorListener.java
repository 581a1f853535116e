/*
 * Receives the error that Request.onError posts through its Handler.
 */
package it.app3.android.blowfish;

import it.app3.android.blowfish.exception.BlowFishError;

public interface OnErrorListener {

	public void onError(BlowFishError error);

}
