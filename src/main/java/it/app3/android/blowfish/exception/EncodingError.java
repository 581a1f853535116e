/*
 * BlowFishError subtype with no message or fields, told apart only by type.
 */
package it.app3.android.blowfish.exception;

public class EncodingError extends BlowFishError {

	private static final long serialVersionUID = 8208194368992586450L;

	public EncodingError() {
		super();
	}

}
