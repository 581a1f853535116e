/*
 * Status-code error whose getErrorCode always returns HttpURLConnection.HTTP_INTERNAL_ERROR, which
 * is 500.
 */
package it.app3.android.blowfish.exception;

import java.net.HttpURLConnection;

public class InternalServerError extends StatusCodeError {

	private static final long serialVersionUID = -4280196459905803087L;

	@Override
	public int getErrorCode(){
		return HttpURLConnection.HTTP_INTERNAL_ERROR;
	}
	
}
