/*
 * Buffer helper for the GL camera code. The capacity is in bytes, and the returned buffer starts
 * at position 0.
 */
package it.app3.android.ar.gl.camera;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class GraphicsUtil {

	/**
	 * A direct buffer in native byte order, as GL needs.
	 */
	public static ByteBuffer makeByteBuffer(int capacity) {
		ByteBuffer buffer = ByteBuffer.allocateDirect(capacity);
		buffer.order(ByteOrder.nativeOrder());
		return buffer;
	}
}
