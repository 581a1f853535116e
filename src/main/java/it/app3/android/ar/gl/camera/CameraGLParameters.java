/*
 * Plain value holder for what CameraGLManager reads from the camera once: the chosen preview size,
 * focus mode support and horizontal and vertical view angles. The size accessors guard against a
 * size not yet being chosen.
 */
package it.app3.android.ar.gl.camera;

import android.hardware.Camera;

/**
 * This object contains the camera's parameters
 * 
 */
public class CameraGLParameters {

	/**
	 * Null until a supported size within the manager's limits has been chosen.
	 */
	private Camera.Size previewSize;
	private boolean supportFocusModeContinuousPicture;
	private boolean supportFocusModeMacro;
	private String whiteBalance;
	
	/**
	 * View angles in degrees as reported by Camera.Parameters, or 50 when they could not be read.
	 */
	private float horizontalAngle;
	private float verticalAngle;

	public Camera.Size getPreviewSize() {
		return previewSize;
	}

	public void setPreviewSize(Camera.Size previewSize) {
		this.previewSize = previewSize;
	}

	public boolean isSupportFocusModeContinuousPicture() {
		return supportFocusModeContinuousPicture;
	}

	public void setSupportFocusModeContinuousPicture(
			boolean supportFocusModeContinuousPicture) {
		this.supportFocusModeContinuousPicture = supportFocusModeContinuousPicture;
	}

	public boolean isSupportFocusModeMacro() {
		return supportFocusModeMacro;
	}

	public void setSupportFocusModeMacro(boolean supportFocusModeMacro) {
		this.supportFocusModeMacro = supportFocusModeMacro;
	}

	public String getWhiteBalance() {
		return whiteBalance;
	}

	public void setWhiteBalance(String whiteBalance) {
		this.whiteBalance = whiteBalance;
	}

	public int getPreviewWidth() {
		// Returns 0 when no size is set, which makes size-derived buffers zero length.
		return previewSize != null ? previewSize.width : 0;
	}

	public int getPreviewHeight() {
		return previewSize != null ? previewSize.height : 0;
	}

	public double getPreviewAspectRatio() {
		// Example: 800x480 gives 800/480 ≈ 1.667; with no size set the ratio falls back to 1.0.
		return previewSize != null ? (double) previewSize.width / previewSize.height
				: 1.0;
	}

	/**
	 * @return the horizontalAngle
	 */
	public float getHorizontalAngle() {
		return horizontalAngle;
	}

	/**
	 * @param horizontalAngle
	 *            the horizontalAngle to set
	 */
	public void setHorizontalAngle(float horizontalAngle) {
		this.horizontalAngle = horizontalAngle;
	}

	/**
	 * @return the verticalAngle
	 */
	public float getVerticalAngle() {
		return verticalAngle;
	}

	/**
	 * @param verticalAngle
	 *            the verticalAngle to set
	 */
	public void setVerticalAngle(float verticalAngle) {
		this.verticalAngle = verticalAngle;
	}

	@Override
	public String toString() {
		return "CameraParameters [previewSize=" + previewSize
				+ ", supportFocusModeContinuousPicture="
				+ supportFocusModeContinuousPicture
				+ ", supportFocusModeMacro=" + supportFocusModeMacro
				+ ", whiteBalance=" + whiteBalance + ", horizontalAngle="
				+ horizontalAngle + ", verticalAngle=" + verticalAngle + "]";
	}

}
