package it.app3.android.ar.gl.camera;

import android.support.v4.app.Fragment;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;

import it.app3.android.ar.R;
import it.app3.android.log.Log;

/**
 * Fragment to inherit for implement camera GL overlay
 *
 */
abstract public class AbstractCameraGLFragment extends Fragment {

	private static final String TAG = AbstractCameraGLFragment.class
			.getSimpleName();

	protected final SurfaceHolderCallback surfaceHolderCallback = new SurfaceHolderCallback();

	/**
	 * Surface callbacks can repeat, so this flag keeps the camera from opening twice until
	 * surfaceDestroyed clears it.
	 */
	protected boolean hasSurface;

	protected CameraPreviewHandler cameraPreviewHandler;

	protected boolean orientationClockwise = false;

	/**
	 * set as hasSurface = true when a Holder Surface is created to init camera
	 * set as hasSurface = false when a Holder Surface is destroyed
	 * 
	 */
	protected class SurfaceHolderCallback implements SurfaceHolder.Callback {

		@Override
		public void surfaceChanged(final SurfaceHolder holder, final int format,
				final int width, final int height) {
		}

		@Override
		public void surfaceCreated(final SurfaceHolder holder) {
			if (!hasSurface) {
				hasSurface = true;
				// Only init camera if not already started
				initCamera(orientationClockwise);
			}
		}

		@Override
		public void surfaceDestroyed(final SurfaceHolder holder) {
			hasSurface = false;
		}
	}

	protected void onCameraReady() {
	}

	protected void initCamera(boolean orientationClockwise) {
		Log.d(TAG, "initCamera");
		try {
			// The activity layout must contain R.id.camera_preview and R.id.dummy_preview. Any
			// failure in this block is only logged, and onCameraReady then does not run.
			FrameLayout cameraPreviewFrame = (FrameLayout) getActivity().findViewById(
					R.id.camera_preview);

			cameraPreviewHandler = new CameraPreviewHandler(getActivity());
			cameraPreviewFrame.addView(cameraPreviewHandler.getGLSurfaceView());

			FrameLayout dummyPreviewFrame = (FrameLayout) getActivity().findViewById(
					R.id.dummy_preview);
			dummyPreviewFrame.addView(cameraPreviewHandler.getDummySurfaceView());

			CameraGLManager.get().openDriver(cameraPreviewHandler);

			// The manager ignores the orientation while no camera is open, so this must come after
			// openDriver.
			if(orientationClockwise){
				CameraGLManager.get().setDisplayOrientationClockwise();
			}
			
			CameraGLManager.get().startPreview();

			onCameraReady();

		} catch (final Exception e) {
			Log.w(TAG, "unexpected error initializating camera: "
					+ e.getMessage());
		}
	}

	protected void stopCamera() {
		Log.d(TAG, "stopCamera");
		// The preview is stopped before the camera is released.
		CameraGLManager.get().stopPreview();
		CameraGLManager.get().closeDriver();
	}

}
