package it.app3.android.blowfish.exception;

/**
 * Raised when cannot put data in a buffer because it exceeds a predefined limit
 */
public class MaxResponseSizeReachedError extends BlowFishError {

	private static final long serialVersionUID = 8208194368992586450L;

	
	
	/**
	 * Carries no size details: neither the limit nor the received amount.
	 */
	public MaxResponseSizeReachedError(){
		super();
	}
	
}
