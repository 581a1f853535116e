/*
 * Status-code error that reports whatever code it was built with, e.g. new
 * GenericStatusCodeError(503).getErrorCode() returns 503.
 */
package it.app3.android.blowfish.exception;

public class GenericStatusCodeError extends StatusCodeError {

	private static final long serialVersionUID = -4280196459905803087L;

	protected final int mCode;
	
	public GenericStatusCodeError(int code){
		super();
		mCode = code;
	}

	@Override
	public int getErrorCode(){
		return mCode;
	}

}
