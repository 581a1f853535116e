/*
 * Owns the single shared android Camera used for the GL preview. openDriver opens the camera if it
 * is not already open, works out preview size, view angles and focus support once, then configures
 * NV21 auto-focus preview and registers the handler as the preview callback. Callers must run
 * openDriver before setDisplayOrientationClockwise or startPreview. Those two, and stopPreview and
 * closeDriver, do nothing while no camera is open. closeDriver releases the camera, but the
 * computed parameters stay cached for the next open.
 */
package it.app3.android.ar.gl.camera;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Build;
import android.view.SurfaceHolder;

import it.app3.android.log.Log;

import java.io.IOException;
import java.util.List;

/**
 * This object wraps the Camera service object and expects to be the only one
 * talking to it.
 * 
 */
public class CameraGLManager {

	protected static final String TAG = "CameraManager";

	/**
	 * Created lazily by get() and kept for the whole process, so every caller shares the same
	 * camera state.
	 */
	private static CameraGLManager instance;

	private Camera camera;
	private byte[] previewBuffer;
	private CameraGLParameters cameraParameters;
	private CameraPreviewHandler cameraPreviewHandler;

	/**
	 * @return the cameraParameters
	 */
	public CameraGLParameters getCameraParameters() {
		return cameraParameters;
	}

	/**
	 * @return instance
	 */
	public static synchronized CameraGLManager get() {
		if (instance == null) {
			instance = new CameraGLManager();
		}
		return instance;
	}

	private CameraGLManager() {
	}

	/**
	 * Opens and sets up the camera, delivering preview frames to the handler
	 * 
	 * @param cameraPreviewHandler
	 * @throws IOException
	 *             if the camera cannot be opened
	 */
	public void openDriver(CameraPreviewHandler cameraPreviewHandler)
			throws IOException {
		Log.d(TAG, "openDriver");
		// A camera already open is reused; Camera.open() returns null when the device has no
		// back-facing camera, which is turned into an IOException here.
		if (camera == null) {
			camera = Camera.open();
			if (camera == null) {
				Log.d(TAG, "cannot open camera");
				throw new IOException();
			}
		}

		this.cameraPreviewHandler = cameraPreviewHandler;

		// Computed only on the first open and never reset, so later opens reuse the same preview
		// size and angles even after closeDriver.
		if (cameraParameters == null) {
			cameraParameters = initCameraParameters(camera);
		}

		// Any failure while configuring is only logged and not rethrown, so the caller still goes
		// on to start the preview.
		try {

			Camera.Parameters parameters = camera.getParameters();

			parameters.setPreviewSize(cameraParameters.getPreviewWidth(),
					cameraParameters.getPreviewHeight());
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			parameters.setPreviewFormat(ImageFormat.NV21);

			// NV21 uses 12 bits per pixel, i.e. 1.5 bytes, so an 800x480 preview needs 800*480*1.5
			// = 576000 bytes.
			int bits = ImageFormat.getBitsPerPixel(ImageFormat.NV21);
			double bytes = bits / 8.0;

			int previewBufferSize = (int) (cameraParameters.getPreviewWidth()
					* cameraParameters.getPreviewHeight() * bytes);

			Log.d(TAG, "previewBufferSize " + previewBufferSize);
			previewBuffer = new byte[previewBufferSize];
			camera.addCallbackBuffer(previewBuffer);

			// Argument order is byte size, then height, then width.
			cameraPreviewHandler.setSize(previewBufferSize,
					cameraParameters.getPreviewHeight(),
					cameraParameters.getPreviewWidth());

			camera.setPreviewCallback(cameraPreviewHandler);
			camera.setParameters(parameters);

		} catch (Exception e) {
			Log.d(TAG, "cannot set camera parameters");
			Log.t(TAG, e);
		}

	}

	public void setPreviewDisplay(SurfaceHolder holder) {

		try {

			// Dereferences camera, so this must only run after openDriver has opened it; only
			// IOException is caught.
			camera.setPreviewDisplay(holder);

		} catch (IOException e) {

			e.printStackTrace();
		}
	}

	private CameraGLParameters initCameraParameters(Camera camera) {
		Log.d(TAG, "inizialize parameters");
		CameraGLParameters cameraParameters = new CameraGLParameters();

		Camera.Parameters currentParameters = camera.getParameters();

		try {
			Log.d(TAG, "Angle View: Horizontal: "
					+ currentParameters.getHorizontalViewAngle()
					+ " - Vertical: "
					+ currentParameters.getVerticalViewAngle());
			cameraParameters.setHorizontalAngle(currentParameters
					.getHorizontalViewAngle());
			cameraParameters.setVerticalAngle(currentParameters
					.getVerticalViewAngle());
		} catch (Exception e) {
			Log.e(TAG,
					"cannot get camera viewing angles. using default values: 50 degrees");
			cameraParameters.setHorizontalAngle(50);
			cameraParameters.setVerticalAngle(50);
		}

		int max_w = 800;
		int max_h = 480;

		List<Camera.Size> supportedPreviewSizes = currentParameters
				.getSupportedPreviewSizes();

		// pick the largest supported preview size within max_w x max_h
		for (Camera.Size supportPreviewSize : supportedPreviewSizes) {
			Log.d(TAG, "camera supported preview size "
					+ supportPreviewSize.width + "x"
					+ supportPreviewSize.height);

			// Example: with 1280x720, 800x480 and 640x480 supported, 1280x720 is over the limit
			// and 800x480 (384000 pixels) beats 640x480 (307200).
			if (supportPreviewSize.width <= max_w
					&& supportPreviewSize.height <= max_h) {
				// If no supported size fits, previewSize stays null and the preview width and
				// height read as 0.
				if (cameraParameters.getPreviewSize() == null) {
					cameraParameters.setPreviewSize(supportPreviewSize);
				} else if ((supportPreviewSize.width * supportPreviewSize.height) > (cameraParameters
						.getPreviewWidth() * cameraParameters
						.getPreviewHeight())) {
					cameraParameters.setPreviewSize(supportPreviewSize);
				}
			}
		}

		Log.d(TAG, "camera chosen preview size "
				+ cameraParameters.getPreviewWidth() + "x"
				+ cameraParameters.getPreviewHeight());

		List<String> supportedFocusModes = currentParameters
				.getSupportedFocusModes();

		// Focus flags are only recorded; openDriver always requests FOCUS_MODE_AUTO regardless of
		// them.
		for (String supportFocusMode : supportedFocusModes) {
			Log.d(TAG, "camera supported focus mode " + supportFocusMode);
			if (Camera.Parameters.FOCUS_MODE_MACRO.equals(supportFocusMode)) {
				cameraParameters.setSupportFocusModeMacro(true);
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD
					&& Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
							.equals(supportFocusMode)) {
				cameraParameters.setSupportFocusModeContinuousPicture(true);
			}
		}

		List<Integer> supportedPreviewFormats = currentParameters
				.getSupportedPreviewFormats();

		// Formats are only logged; NV21 is requested without checking this list.
		for (Integer supportPreviewFormat : supportedPreviewFormats) {
			Log.d(TAG, "camera supported preview format "
					+ supportPreviewFormat);
		}

		return cameraParameters;
	}

	public void setDisplayOrientationClockwise() {
		if (camera != null) {
			// Rotates the preview by 90 degrees.
			camera.setDisplayOrientation(90);
		}	
	}

	/**
	 * Closes the camera driver if still in use.
	 */
	public void closeDriver() {

		if (camera != null) {
			Log.d(TAG, "close driver");
			camera.release();
			// Clearing the reference makes the next openDriver call Camera.open() again.
			camera = null;
		}
	}

	/**
	 * Asks the camera hardware to begin drawing preview frames to the screen.
	 */
	public void startPreview() {
		if (camera != null) {
			Log.d(TAG, "start preview");
			camera.startPreview();
		} else {
			Log.d(TAG, "cannot start camera preview because it was null");
		}
	}

	/**
	 * Tells the camera to stop drawing preview frames.
	 */
	public void stopPreview() {

		if (camera != null) {
			Log.d(TAG, "stop preview");
			camera.stopPreview();
		}
	}

}
