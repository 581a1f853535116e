/*
 * Message-less BlowFishError subtype; importing it hides java.lang.NoSuchMethodError by simple
 * name.
 */
package it.app3.android.blowfish.exception;

public class NoSuchMethodError extends BlowFishError {

	private static final long serialVersionUID = 236148340175178425L;

	
	public NoSuchMethodError(){
		super();
	}
	
}
