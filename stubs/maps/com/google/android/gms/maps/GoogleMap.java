// Stand-in for Google Maps Android API v2's GoogleMap (com.google.android.gms.maps, not on Maven
// Central; a map renderer). It draws no map: it keeps the map type, the camera, the markers and shapes
// and the listeners it is given. As on the real map, a camera change reaches the camera listener
// afterwards on the main looper, and an animation ends there (at once) unless another move cancels it.
// A tap on the map's view goes to the topmost marker near it (its click listener, else its info window
// opens and the camera moves to it) or else to the map click listener; a click on the open info
// window goes to the info window click listener.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

	public static final int MAP_TYPE_NONE = 0;
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	public static final int MAP_TYPE_TERRAIN = 3;
	public static final int MAP_TYPE_HYBRID = 4;

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	/**
	 * Fixed limits here; on the Maps API the maximum depends on the map type and the place shown.
	 */
	private static final float MIN_ZOOM = 2f;
	private static final float MAX_ZOOM = 21f;
	/** A marker takes taps in a box this many dp wide and high standing on its point. */
	private static final int MARKER_DP = 48;

	private final FrameLayout mView;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final UiSettings mUiSettings = new UiSettings();
	/** Markers, polylines and polygons, in the order they were added. */
	private final List<Object> mItems = new ArrayList<Object>();
	private int mMapType = MAP_TYPE_NORMAL;
	private CameraPosition mCamera = new CameraPosition.Builder().target(new LatLng(0d, 0d)).zoom(MIN_ZOOM).build();
	private Runnable mAnimation;
	private CancelableCallback mAnimationCallback;
	private Marker mInfoMarker;
	private View mInfoWindow;

	private OnCameraChangeListener mCameraChangeListener;
	private OnMarkerClickListener mMarkerClickListener;
	private OnMapClickListener mMapClickListener;
	private OnInfoWindowClickListener mInfoWindowClickListener;
	private InfoWindowAdapter mInfoWindowAdapter;

	GoogleMap(Context context) {
		mView = new FrameLayout(context) {
			@Override
			public boolean onTouchEvent(MotionEvent event) {
				// Every ACTION_UP counts as a tap, even at the end of a drag; the Maps API pans on
				// drags and treats none of them as a tap.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					tap(event.getX(), event.getY());
				}
				return true;
			}
		};
	}

	View getView() {
		return mView;
	}

	public void setMapType(int type) {
		mMapType = type;
	}

	public int getMapType() {
		return mMapType;
	}

	public UiSettings getUiSettings() {
		return mUiSettings;
	}

	public float getMaxZoomLevel() {
		return MAX_ZOOM;
	}

	public float getMinZoomLevel() {
		return MIN_ZOOM;
	}

	public CameraPosition getCameraPosition() {
		return mCamera;
	}

	public Projection getProjection() {
		return new Projection(mCamera, mView.getWidth(), mView.getHeight(), density());
	}

	public void moveCamera(CameraUpdate update) {
		cancelAnimation();
		mCamera = positionFor(update);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				cameraChanged();
			}
		});
	}

	public void animateCamera(CameraUpdate update) {
		animateCamera(update, null);
	}

	public void animateCamera(CameraUpdate update, final CancelableCallback callback) {
		cancelAnimation();
		final CameraPosition position = positionFor(update);
		mAnimationCallback = callback;
		mAnimation = new Runnable() {
			@Override
			public void run() {
				mAnimation = null;
				mAnimationCallback = null;
				mCamera = position;
				cameraChanged();
				if (callback != null) {
					callback.onFinish();
				}
			}
		};
		mHandler.post(mAnimation);
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		mCameraChangeListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		mMarkerClickListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mMapClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		mInfoWindowClickListener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		mInfoWindowAdapter = adapter;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options, this, mItems);
		mItems.add(marker);
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options, mItems);
		mItems.add(polyline);
		return polyline;
	}

	public Polygon addPolygon(PolygonOptions options) {
		Polygon polygon = new Polygon(options, mItems);
		mItems.add(polygon);
		return polygon;
	}

	public void clear() {
		hideInfoWindow();
		mItems.clear();
	}

	private float density() {
		return mView.getResources().getDisplayMetrics().density;
	}

	private void cancelAnimation() {
		if (mAnimation != null) {
			mHandler.removeCallbacks(mAnimation);
			CancelableCallback callback = mAnimationCallback;
			mAnimation = null;
			mAnimationCallback = null;
			if (callback != null) {
				callback.onCancel();
			}
		}
	}

	private void cameraChanged() {
		if (mCameraChangeListener != null) {
			mCameraChangeListener.onCameraChange(mCamera);
		}
		placeInfoWindow();
	}

	private CameraPosition positionFor(CameraUpdate update) {
		LatLng target = mCamera.target;
		float zoom = mCamera.zoom;
		float bearing = mCamera.bearing;
		if (update.position != null) {
			target = update.position.target;
			zoom = update.position.zoom;
			bearing = update.position.bearing;
		} else if (update.target != null) {
			target = update.target;
		} else {
			if (mView.getWidth() == 0 || mView.getHeight() == 0) {
				throw new IllegalStateException("Map size can't be 0: the map view has not been laid out yet");
			}
			double[] sw = Projection.world(update.bounds.southwest);
			double[] ne = Projection.world(update.bounds.northeast);
			// a southwest east of the northeast crosses the 180th meridian
			double dx = (ne[0] >= sw[0]) ? ne[0] - sw[0] : ne[0] + 1d - sw[0];
			double dy = sw[1] - ne[1];
			double tile = 256d * density();
			double scale = Math.min((mView.getWidth() - 2 * update.padding) / (tile * dx),
					(mView.getHeight() - 2 * update.padding) / (tile * dy));
			zoom = (float) (Math.log(scale) / Math.log(2d));
			target = Projection.latLng(sw[0] + dx / 2d, (sw[1] + ne[1]) / 2d);
			bearing = 0f;
		}
		zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
		return new CameraPosition.Builder().target(target).zoom(zoom).bearing((bearing % 360f + 360f) % 360f).build();
	}

	private void tap(float x, float y) {
		Projection projection = getProjection();
		// Every marker takes the same box whatever its icon or anchor, unlike the Maps API, which
		// hits the drawn icon.
		float size = MARKER_DP * density();
		for (int i = mItems.size() - 1; i >= 0; i--) {
			if (mItems.get(i) instanceof Marker) {
				Marker marker = (Marker) mItems.get(i);
				Point p = projection.toScreenLocation(marker.getPosition());
				if (Math.abs(x - p.x) <= size / 2 && y <= p.y && y >= p.y - size) {
					// false from the listener asks for the default: info window and camera on the marker
					if (mMarkerClickListener == null || !mMarkerClickListener.onMarkerClick(marker)) {
						showInfoWindow(marker);
						animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
					}
					return;
				}
			}
		}
		hideInfoWindow();
		if (mMapClickListener != null) {
			mMapClickListener.onMapClick(projection.fromScreenLocation(new Point((int) x, (int) y)));
		}
	}

	/**
	 * Called by a tap and by Marker.showInfoWindow(), the stand-in's own way in (the real map has
	 * no such member).
	 */
	public void showInfoWindow(final Marker marker) {
		hideInfoWindow();
		View window = null;
		if (mInfoWindowAdapter != null) {
			window = mInfoWindowAdapter.getInfoWindow(marker);
			if (window == null) {
				// Contents are shown bare here, without the default window frame that the Maps API
				// puts around them.
				window = mInfoWindowAdapter.getInfoContents(marker);
			}
		}
		// the default window shows the title and snippet, and none without a title
		if (window == null && marker.getTitle() != null) {
			TextView text = new TextView(mView.getContext());
			text.setText(marker.getSnippet() != null ? marker.getTitle() + "\n" + marker.getSnippet() : marker.getTitle());
			window = text;
		}
		if (window != null) {
			// The window is a live view added over the map, whereas the Maps API draws it as a
			// picture, so views inside it here can still take their own clicks.
			window.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mInfoWindowClickListener != null) {
						mInfoWindowClickListener.onInfoWindowClick(marker);
					}
				}
			});
			mInfoMarker = marker;
			mInfoWindow = window;
			mView.addView(window);
			placeInfoWindow();
		}
	}

	/**
	 * Puts the info window above its marker's box, or closes it once the marker has left the map.
	 */
	private void placeInfoWindow() {
		if (mInfoWindow != null) {
			if (!mItems.contains(mInfoMarker)) {
				hideInfoWindow();
			} else {
				Point p = getProjection().toScreenLocation(mInfoMarker.getPosition());
				mInfoWindow.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
						View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				params.leftMargin = p.x - mInfoWindow.getMeasuredWidth() / 2;
				// The height of the 48 dp tap box stands in for the icon here, whatever the
				// marker's real icon height or anchor.
				params.topMargin = p.y - Math.round(MARKER_DP * density()) - mInfoWindow.getMeasuredHeight();
				mInfoWindow.setLayoutParams(params);
			}
		}
	}

	private void hideInfoWindow() {
		if (mInfoWindow != null) {
			mView.removeView(mInfoWindow);
			mInfoWindow = null;
			mInfoMarker = null;
		}
	}
}
