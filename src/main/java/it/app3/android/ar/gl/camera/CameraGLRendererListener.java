/*
 * Lets the owner react when the renderer's GL surface is ready and after each frame is drawn.
 */
package it.app3.android.ar.gl.camera;

public interface CameraGLRendererListener {

	public void onRendererStart(CameraGLRenderer renderer);

	public void onRendererDraw(CameraGLRenderer renderer);
}
