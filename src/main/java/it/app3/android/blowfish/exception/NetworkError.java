package it.app3.android.blowfish.exception;

/**
 * Raised when some error occurs while sending request/receiving response
 */
public class NetworkError extends BlowFishError{

	private static final long serialVersionUID = 8159109878755867921L;

	
	
	/**
	 * No cause is attached, so the underlying exception is not kept.
	 */
	public NetworkError(){
		super();
	}
	
}
