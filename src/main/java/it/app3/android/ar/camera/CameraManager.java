/*
 * Keeps one process-wide Camera behind a lazily created singleton. openDriver opens the camera
 * once, attaches it to the given preview and caches its view angles. closeDriver releases the
 * camera and detaches it from the last preview, so openDriver must run first, since closeDriver
 * uses the preview it stored.
 */
package it.app3.android.ar.camera;

import android.hardware.Camera;

import it.app3.android.log.Log;

import java.io.IOException;

public class CameraManager {
	protected final static String TAG = "CameraManager";
	private static CameraManager instance;
	private CameraPreview cameraPreview;
	private Camera camera;
	private float horizontalAngle, verticalAngle;

	public float getHorizontalAngle(){
		return horizontalAngle;
	}
	
	public float getVerticalAngle(){
		return verticalAngle;
	}
	
	public static synchronized CameraManager get() {
		if (instance == null) {
			instance = new CameraManager();
		}
		return instance;
	}

	private CameraManager() {
	}

	/**
	 * Repeated calls reuse the open camera but rebind it to the new preview and read the angles
	 * again.
	 */
	public void openDriver(CameraPreview preview) throws IOException {
		if (camera == null) {
			camera = Camera.open();
			// Camera.open returns null when the device has no back-facing camera.
			if (camera == null) {
				Log.d(TAG, "cannot open camera");
				throw new IOException();
			}
		}
		
		this.cameraPreview = preview;
		preview.setCamera(camera);
		initCameraParameters(camera);
	}

	private void initCameraParameters(Camera camera){
		
		Camera.Parameters currentParameters = camera.getParameters();
		
		try {
			
			Log.d(TAG, "Angle View: Horizontal: "+currentParameters.getHorizontalViewAngle()+" - Vertical: "+currentParameters.getVerticalViewAngle());
			
			horizontalAngle = currentParameters.getHorizontalViewAngle();
			verticalAngle = currentParameters.getVerticalViewAngle();
			
		} catch (Exception e) {
			Log.e(TAG, "cannot get camera viewing angles. using default values: 50 degrees");
			horizontalAngle = 50.0F;
			verticalAngle = 50.0F;
		}
		
	}
	
	
	public void setDisplayOrientationClockwise(){
		if(camera!=null)
			camera.setDisplayOrientation(90);
	}

	public void closeDriver() {
		if (camera != null) {
			Log.d(TAG, "close driver");
			camera.release();
			// Clearing the field lets a later openDriver open the camera anew instead of reusing a
			// released one.
			camera = null;
			cameraPreview.setCamera(null);
		}
	}
}
