/*
 * Immutable: x and y are final and set only by the constructor.
 */
package it.app3.android.ar;

/**
 * A 2-D point in metres.
 */
public class SimplePoint {

	public final double x;
	public final double y;

	public SimplePoint(double x, double y) {
		this.x = x;
		this.y = y;
	}
}
