/*
 * Power-of-two helpers; nextPowerOfTwo rounds up through base-2 logarithm, e.g. 800 gives 1024.
 */
package it.app3.android.ar.gl.camera;

public class GenericFunctions {
	final static boolean isPowerOfTwo(int n) {
		return n != 0 && (n & -n) == n;
	}

	public static final int nextPowerOfTwo(int x) {
		return (int) Math.pow(2, Math.ceil(log2(x)));
	}

	public static final double log2(double x) {
		return Math.log(x) / Math.log(2);
	}
}
