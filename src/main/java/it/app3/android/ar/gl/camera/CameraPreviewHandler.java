/*
 * Bridges camera preview frames to an OpenGL ES 2 view. It builds a GLSurfaceView driven by the
 * renderer, and a plain SurfaceView whose surface is handed to the camera as its preview display.
 * Each frame goes from onPreviewFrame to a background worker thread. The worker copies it into a
 * shared buffer under the renderer's frame lock, passes it to the renderer and requests a redraw.
 * setSize or initSize must run before frames arrive, because they allocate that buffer and tell
 * the renderer the frame dimensions.
 */
package it.app3.android.ar.gl.camera;

import android.content.Context;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantLock;

public class CameraPreviewHandler implements Camera.PreviewCallback,
		CameraGLRendererListener, SurfaceHolder.Callback {

	private static final String TAG = CameraPreviewHandler.class
			.getSimpleName();

	private CameraGLRenderer cameraGLRenderer;

	private int textureSize;
	private ByteBuffer frameBuffer;

	private CameraWorker cameraWorker;

	/**
	 * Held by the worker while it fills frameBuffer and hands it to the sink.
	 */
	private Object frameBufferLock = new Object();

	private GLSurfaceView cameraSurfaceView;
	private SurfaceView dummySurfaceView;

	/**
	 * Receiver of copied frames; the worker is given the renderer as its sink, so the renderer
	 * implements this.
	 */
	public interface PreviewFrameSink {
		public void setMode(int mode);

		public void setPreviewFrameSize(int textureSize, int previewWidth,
				int previewHeight);

		public void setNextFrame(ByteBuffer frame);

		public ReentrantLock getFrameLock();
	}

	public CameraPreviewHandler(Context context) {
		// Placeholder used only until setSize or initSize replaces it.
		textureSize = 256;

		cameraGLRenderer = new CameraGLRenderer(this);

		cameraSurfaceView = new GLSurfaceView(context);
		cameraSurfaceView.setEGLContextClientVersion(2);
		cameraSurfaceView.setRenderer(cameraGLRenderer);
		// The view redraws only when requestRender is called, which the worker does after each
		// copied frame.
		cameraSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

		dummySurfaceView = new SurfaceView(context);
		// This handler's surfaceChanged binds the dummy surface as the camera's preview display.
		dummySurfaceView.getHolder().addCallback(this);

		Log.d(TAG, "new CameraWorker");
		// The worker thread starts inside its own constructor.
		cameraWorker = new CameraWorker(cameraGLRenderer);

	}

	public SurfaceView getDummySurfaceView() {
		return dummySurfaceView;
	}

	public GLSurfaceView getGLSurfaceView() {
		return cameraSurfaceView;
	}

	public void initSize(int previewHeight, int previewWidth) {
		Log.d(TAG, "initSize " + previewHeight + "x" + previewWidth);
		// Example: 800x480 gives nextPowerOfTwo(800) = 1024 and a buffer of 1024*1024*3 bytes.
		textureSize = GenericFunctions.nextPowerOfTwo(Math.max(previewWidth, previewHeight));
		frameBuffer = GraphicsUtil.makeByteBuffer(textureSize * textureSize * 3);
		cameraGLRenderer.setPreviewFrameSize(textureSize, previewWidth, previewHeight);
		Log.d(TAG, "setPreviewFrameSize " + textureSize);
	}

	public void setSize(int size, int previewHeight, int previewWidth) {
		Log.d(TAG, "setSize " + size);
		// Stores the given byte count as textureSize as well as using it for the buffer capacity;
		// openDriver passes the NV21 frame size.
		this.textureSize = size;
		frameBuffer = GraphicsUtil.makeByteBuffer(size);
		cameraGLRenderer.setPreviewFrameSize(textureSize, previewWidth, previewHeight);
		Log.d(TAG, "setPreviewFrameSize " + textureSize);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.hardware.Camera.PreviewCallback#onPreviewFrame(byte[],
	 * android.hardware.Camera)
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Log.d(TAG, "onPreviewFrame");
		cameraWorker.nextFrame(data);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * it.app3.android.ar.gl.camera.CameraGLRendererListener#onRendererStart
	 * (it.app3.android.ar.gl.camera.CameraGLRenderer)
	 */
	@Override
	public void onRendererStart(CameraGLRenderer renderer) {

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * it.app3.android.ar.gl.camera.CameraGLRendererListener#onRendererDraw
	 * (it.app3.android.ar.gl.camera.CameraGLRenderer)
	 */
	@Override
	public void onRendererDraw(CameraGLRenderer renderer) {

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.view.SurfaceHolder.Callback#surfaceChanged(android.view.SurfaceHolder
	 * , int, int, int)
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// Every surface change rebinds the camera's preview display to this holder.
		CameraGLManager.get().setPreviewDisplay(holder);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.view.SurfaceHolder.Callback#surfaceCreated(android.view.SurfaceHolder
	 * )
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.view.SurfaceHolder.Callback#surfaceDestroyed(android.view.SurfaceHolder
	 * )
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

	}

	class CameraWorker extends Thread {
		private byte[] curFrame;
		private boolean newFrame = false;

		private PreviewFrameSink frameSink;

		public CameraWorker(PreviewFrameSink frameSink) {
			// A daemon thread does not keep the process alive.
			setDaemon(true);
			this.frameSink = frameSink;
			start();
		}

		/**
		 * The whole loop holds this thread's monitor; wait() releases it so nextFrame can take it
		 * to notify.
		 */
		public synchronized void run() {
			setName("CameraWorker");

			while (true) {
				// Rechecks the flag after each wake-up, so a spurious or interrupted wake-up just
				// waits again.
				while (!newFrame) {
					try {
						wait();
					} catch (InterruptedException ignored) {

					}
				}
				newFrame = false;

				Log.d("CameraWorker", "starting work on frame");

				// copy the raw preview frame into the shared buffer and hand it
				// to the renderer
				synchronized (frameBufferLock) {

					// The local lock is taken before the sink's lock; other code that needs both
					// must take them in the same order.
					frameSink.getFrameLock().lock();

					frameBuffer.position(0);
					// frameBuffer must have at least curFrame.length bytes remaining, otherwise
					// put throws.
					frameBuffer.put(curFrame);
					frameBuffer.position(0);

					frameSink.setNextFrame(frameBuffer);

					frameSink.getFrameLock().unlock();
				}

				cameraSurfaceView.requestRender();

				yield();
			}
		}

		final void nextFrame(byte[] frame) {
			Log.d(TAG, "nextFrame");
			// frames arriving while the worker is busy are dropped
			if (getState() == Thread.State.WAITING) {
				this.curFrame = frame;
				newFrame = true;
				synchronized (this) {
					notify();
				}
			}
		}
	}

}
