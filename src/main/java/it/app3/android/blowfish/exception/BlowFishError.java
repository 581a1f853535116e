/*
 * Base checked exception with no message; the library's specific errors subclass it.
 */
package it.app3.android.blowfish.exception;

public class BlowFishError extends Exception {

	private static final long serialVersionUID = -1374722491815527389L;


	
	public BlowFishError(){
		
	}
	

}
