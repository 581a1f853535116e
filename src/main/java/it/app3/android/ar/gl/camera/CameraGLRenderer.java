/*
 * Renders camera frames on the GL thread of a GLSurfaceView. The camera side hands over the frame
 * size and buffers under the lock returned by getFrameLock. onDrawFrame takes the same lock to
 * upload the latest buffer once into the texture created in onSurfaceCreated, and DirectVideo then
 * draws that texture through the matrix set in onSurfaceChanged. The listener hears when the
 * surface is ready and after every drawn frame.
 */
package it.app3.android.ar.gl.camera;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the camera preview frames handed over by the CameraWorker: the luminance (Y) plane of
 * each NV21 frame is uploaded as a GL_TEXTURE_2D and drawn by DirectVideo, so the image is grey.
 */
public class CameraGLRenderer implements GLSurfaceView.Renderer, CameraPreviewHandler.PreviewFrameSink {

	private final CameraGLRendererListener listener;
	/**
	 * Shared with the frame producer: setNextFrame expects it to be held, and the GL thread holds
	 * it while reading the buffer, so the buffer cannot be replaced in the middle of an upload.
	 */
	private final ReentrantLock frameLock = new ReentrantLock();
	private final float[] mvpMatrix = new float[16];

	private ByteBuffer nextFrame;
	/**
	 * True from the moment a buffer arrives until it is uploaded. Frames arriving between two
	 * draws overwrite nextFrame, so only the latest one is shown.
	 */
	private boolean newFrame;
	private int previewWidth, previewHeight;

	private int textureId;
	private DirectVideo directVideo;

	public CameraGLRenderer(CameraGLRendererListener listener) {
		this.listener = listener;
		Matrix.setIdentityM(mvpMatrix, 0);
	}

	/**
	 * Must run on a thread with a current GL context, such as inside the renderer callbacks.
	 */
	public static int loadShader(int type, String shaderCode) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, shaderCode);
		GLES20.glCompileShader(shader);
		return shader;
	}

	@Override
	public void setMode(int mode) {
	}

	/**
	 * Only the preview size is used; textureSize may be a texture side or a frame byte count.
	 */
	@Override
	public void setPreviewFrameSize(int textureSize, int previewWidth, int previewHeight) {
		frameLock.lock();
		try {
			this.previewWidth = previewWidth;
			this.previewHeight = previewHeight;
		} finally {
			frameLock.unlock();
		}
	}

	/**
	 * Called with the frame lock held.
	 */
	@Override
	public void setNextFrame(ByteBuffer frame) {
		nextFrame = frame;
		newFrame = true;
	}

	@Override
	public ReentrantLock getFrameLock() {
		return frameLock;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		GLES20.glClearColor(0f, 0f, 0f, 1f);
		int[] textures = new int[1];
		GLES20.glGenTextures(1, textures, 0);
		textureId = textures[0];
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		// Luminance rows take one byte per pixel. The default unpack alignment of 4 would skew
		// rows whose width is not a multiple of 4, so it is set to 1.
		GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
		// a new GL context: the next frame must be uploaded again
		newFrame = nextFrame != null;
		directVideo = new DirectVideo(textureId);
		// Called last, after the texture and DirectVideo exist.
		listener.onRendererStart(this);
	}

	/**
	 * DirectVideo's quad is 1.5 x 2: this projection fills the view's height with it.
	 */
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		GLES20.glViewport(0, 0, width, height);
		// Example: a 1080 x 1920 view gives a ratio of 0.5625, so x runs from -0.5625 to 0.5625
		// and y from -1 to 1.
		float ratio = (float) width / height;
		Matrix.orthoM(mvpMatrix, 0, -ratio, ratio, -1, 1, -1, 1);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);

		frameLock.lock();
		try {
			// Uploads only when a new frame has arrived, the size is known and the buffer holds at
			// least the whole Y plane; the NV21 chroma bytes after it are ignored. Example: 640 x
			// 480 needs 307200 bytes. A frame that fails this check stays pending and is tested
			// again at the next draw.
			if (newFrame && previewWidth > 0 && previewHeight > 0
					&& nextFrame.capacity() >= previewWidth * previewHeight) {
				// Rewinds the buffer, because glTexImage2D reads from the buffer's current
				// position.
				nextFrame.position(0);
				GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, previewWidth, previewHeight, 0,
						GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, nextFrame);
				newFrame = false;
			}
		} finally {
			frameLock.unlock();
		}

		// Draws on every frame, reusing the last uploaded texture when no new frame has arrived.
		directVideo.draw(mvpMatrix);
		listener.onRendererDraw(this);
	}
}
