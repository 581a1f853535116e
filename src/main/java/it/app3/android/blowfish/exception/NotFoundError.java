/*
 * Status-code error whose getErrorCode always returns HttpURLConnection.HTTP_NOT_FOUND, which is
 * 404.
 */
package it.app3.android.blowfish.exception;

import java.net.HttpURLConnection;

public class NotFoundError extends StatusCodeError {

	private static final long serialVersionUID = -4074109750815822496L;

	@Override
	public int getErrorCode(){
		return HttpURLConnection.HTTP_NOT_FOUND;
	}
}
