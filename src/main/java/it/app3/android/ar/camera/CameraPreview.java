/*
 * Lays out a single SurfaceView child and runs the camera preview on it. On the first measure
 * after setCamera, onMeasure picks a preview size from the camera's supported list. onLayout
 * places the child, reports size changes and tries to start the preview; surfaceCreated tries too,
 * so whichever of them comes last starts it. The previewing and hasSurface flags, which setCamera
 * and surfaceDestroyed reset, keep startPreview to one successful run per camera and surface.
 */
package it.app3.android.ar.camera;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import it.app3.android.log.Log;

import java.util.List;

/**
 * Shows the live preview of a Camera in a SurfaceView child. The preview starts once both the
 * camera (setCamera) and the surface exist. The child is sized to the preview's aspect ratio (in
 * the view's own orientation) at the top left, and its size is reported to the
 * OnSizeChangeListener so an overlay can match it.
 */
public class CameraPreview extends ViewGroup implements SurfaceHolder.Callback {

	protected static final String TAG = CameraPreview.class.getSimpleName();

	public interface OnSizeChangeListener {
		public void onSizeChange(int width, int height);
	}

	private final SurfaceView surfaceView;
	private Camera camera;
	private Camera.Size previewSize;
	private boolean hasSurface;
	private boolean previewing;
	private OnSizeChangeListener onSizeChangeListener;
	/**
	 * Starting at -1 makes the first layout always report, because measured sizes are never
	 * negative.
	 */
	private int reportedWidth = -1, reportedHeight = -1;

	@SuppressWarnings("deprecation")
	public CameraPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		surfaceView = new SurfaceView(context);
		addView(surfaceView);
		SurfaceHolder holder = surfaceView.getHolder();
		holder.addCallback(this);
		// needed before Android 3.0
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	public void setOnSizeChangeListener(OnSizeChangeListener listener) {
		this.onSizeChangeListener = listener;
	}

	/**
	 * A null camera detaches the preview. The previous camera is never touched: its owner has
	 * already released it.
	 */
	public void setCamera(Camera camera) {
		this.camera = camera;
		// Clearing the size makes the next onMeasure choose one for the new camera, and
		// requestLayout makes sure that measure happens. previewing is reset so that startPreview
		// runs again.
		previewSize = null;
		previewing = false;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		setMeasuredDimension(width, height);

		int childWidth = width, childHeight = height;
		// Without a camera, or before the view has a size, the child simply fills the whole view.
		if (camera != null && width > 0 && height > 0) {
			if (previewSize == null) {
				previewSize = getOptimalPreviewSize(width, height);
			}
			if (previewSize != null) {
				int pw = previewSize.width, ph = previewSize.height;
				// When the orientations of the view and the preview size differ, the size's sides
				// are swapped. Example: a 640 x 480 size in a 720 x 1280 view becomes 480 x 640.
				if ((width > height) != (pw > ph)) {
					pw = previewSize.height;
					ph = previewSize.width;
				}
				// Comparing cross products avoids floating point, and the side that is too long is
				// cut down. Example: for 720 x 1280 with 480 x 640, 460800 is not greater than
				// 614400, so the height becomes 720*640/480 = 960 and the child is 720 x 960.
				if (width * ph > height * pw) {
					childWidth = height * pw / ph;
				} else {
					childHeight = width * ph / pw;
				}
			}
		}
		surfaceView.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int width = surfaceView.getMeasuredWidth();
		final int height = surfaceView.getMeasuredHeight();
		surfaceView.layout(0, 0, width, height);

		// Reports only changes. width and height are captured as final values, so each posted
		// report carries the size from its own layout pass.
		if (width != reportedWidth || height != reportedHeight) {
			reportedWidth = width;
			reportedHeight = height;
			// posted: the listener changes other views' layout params
			post(new Runnable() {
				@Override
				public void run() {
					onSizeChangeListener.onSizeChange(width, height);
				}
			});
		}
		// Layout is the first point at which previewSize is known, so the preview can start here
		// if the surface already exists.
		startPreview();
	}

	/**
	 * The supported size closest to the view's aspect ratio (within 0.1), then to its short side.
	 */
	private Camera.Size getOptimalPreviewSize(int width, int height) {
		List<Camera.Size> sizes = camera.getParameters().getSupportedPreviewSizes();
		// Ratios are always long side over short side, so orientation does not matter. Example: a
		// 1280 x 720 view gives a target of about 1.78 and a short side of 720.
		double targetRatio = (double) Math.max(width, height) / Math.min(width, height);
		int targetShort = Math.min(width, height);
		Camera.Size optimal = null;
		double minDiff = Double.MAX_VALUE;
		// Pass 0 keeps only sizes within 0.1 of the target ratio. If none qualifies, pass 1
		// ignores the ratio and takes the size whose short side is nearest. Ties keep the size
		// listed first, and an empty list gives null, in which case the child fills the view.
		for (int pass = 0; pass < 2 && optimal == null; pass++) {
			for (Camera.Size size : sizes) {
				double ratio = (double) Math.max(size.width, size.height) / Math.min(size.width, size.height);
				if (pass == 0 && Math.abs(ratio - targetRatio) > 0.1) {
					continue;
				}
				int diff = Math.abs(Math.min(size.width, size.height) - targetShort);
				if (diff < minDiff) {
					optimal = size;
					minDiff = diff;
				}
			}
		}
		return optimal;
	}

	private void startPreview() {
		// Needs all four conditions: not yet running, a camera, a surface and a chosen size.
		// Otherwise a later layout or surfaceCreated call starts the preview.
		if (previewing || camera == null || !hasSurface || previewSize == null) {
			return;
		}
		try {
			Camera.Parameters parameters = camera.getParameters();
			parameters.setPreviewSize(previewSize.width, previewSize.height);
			camera.setParameters(parameters);
			camera.setPreviewDisplay(surfaceView.getHolder());
			camera.startPreview();
			previewing = true;
		} catch (Exception e) {
			// Failures are only logged. previewing stays false, so the next layout or surface
			// creation tries again.
			Log.e(TAG, e);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// the camera's owner stops and releases it
		hasSurface = false;
		// Reset so that the preview starts again once a new surface is created.
		previewing = false;
	}
}
