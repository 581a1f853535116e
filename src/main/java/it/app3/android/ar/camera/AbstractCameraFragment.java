/*
 * Opens the shared camera on the activity's preview view, optionally rotates the display, and then
 * calls the onCameraReady hook that subclasses override. stopCamera releases the camera again, so
 * subclasses pair initCamera with stopCamera.
 */
package it.app3.android.ar.camera;

import android.support.v4.app.Fragment;
import android.view.SurfaceView;

import it.app3.android.ar.R;
import it.app3.android.log.Log;

public abstract class AbstractCameraFragment extends Fragment{
	
	private static final String TAG = AbstractCameraFragment.class.getSimpleName();
	protected boolean hasSurface;
	protected SurfaceView surfaceView;
	protected boolean orientationClockwise = false;
	
	protected void initCamera(boolean clockwise) {
		// Any failure in the lookup, cast or open is only logged, and onCameraReady is then
		// skipped.
		try {
			CameraPreview preview = (CameraPreview)getActivity().findViewById(R.id.camera_preview);
			CameraManager.get().openDriver(preview);
			
			if(clockwise)
				CameraManager.get().setDisplayOrientationClockwise();
			
			onCameraReady();
		
		} catch (Exception e) {
			Log.w(TAG, "unexpected error initializating camera: " + e.getMessage());
		}
	}
	
	protected void onCameraReady(){
		
	}
	
	protected void stopCamera() {
		Log.d(TAG, "stopCamera");
		CameraManager.get().closeDriver();
	}
}
