/*
 * Status-code error whose getErrorCode always returns HttpURLConnection.HTTP_BAD_METHOD, which is
 * 405.
 */
package it.app3.android.blowfish.exception;

import java.net.HttpURLConnection;

public class MethodNotAllowedError extends StatusCodeError {
	
	private static final long serialVersionUID = 1216067338945251697L;

	@Override
	public int getErrorCode(){
		return HttpURLConnection.HTTP_BAD_METHOD;
	}

}
