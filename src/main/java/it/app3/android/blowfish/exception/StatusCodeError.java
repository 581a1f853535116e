/*
 * Abstract BlowFishError base; concrete subclasses must report a numeric status through
 * getErrorCode.
 */
package it.app3.android.blowfish.exception;

public abstract class StatusCodeError extends BlowFishError {

	private static final long serialVersionUID = 1216067338945251697L;

	public abstract int getErrorCode();
}
