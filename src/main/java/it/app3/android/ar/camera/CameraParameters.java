/*
 * Holds camera settings that callers fill in through the setters: preview size, focus-mode support
 * flags, white balance and view angles. The preview getters stay usable before a size is set,
 * returning zero for width and height and 1 for the aspect ratio. toString joins every field into
 * one line for logging.
 */
package it.app3.android.ar.camera;

import android.hardware.Camera;

public class CameraParameters {

	/**
	 * May stay null; only the three preview getters below guard against it, while toString prints
	 * it as is.
	 */
	private Camera.Size previewSize; 
    private boolean supportFocusModeContinuousPicture;
    private boolean supportFocusModeMacro;
    private String whiteBalance;
    
    private float horizontalAngle, verticalAngle;
	
	public Camera.Size getPreviewSize() {
		return previewSize;
	}
	
	public void setPreviewSize(Camera.Size size) {
		this.previewSize = size;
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
	
	public int getPreviewWidth(){
		return this.previewSize!=null?previewSize.width:0;
	}
	
	public int getPreviewHeight(){
		return this.previewSize!=null?previewSize.height:0;
	}
	
	
	
	/**
	 * The cast keeps the fractional part: a 640 by 480 preview gives 1.333, while integer division
	 * would give 1.
	 */
	public double getPreviewAspectRatio(){
		return this.previewSize!=null?(double)previewSize.width/previewSize.height:1;
	}

	public float getHorizontalAngle(){
		return horizontalAngle;
	}
	
	public void setHorizontalAngle(float angle){
		horizontalAngle=angle;
	}
	
	public float getVerticalAngle(){
		return verticalAngle;
	}
	
	public void setVerticalAngle(float angle){
		verticalAngle=angle;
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
