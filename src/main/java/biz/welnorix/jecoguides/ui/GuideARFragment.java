/*
 * Shows a guide's points over the camera preview and on a radar, and keeps both in step with GPS
 * fixes, orientation sensors and a range slider. onViewCreated builds the shared EagleEyeSight,
 * loads the guide's points into it and wires the listeners. Each GPS fix sets the eye position,
 * and nothing is drawn until the first fix arrives. startAr, called from onResume, starts GPS,
 * sensors, the camera and a background loop that pushes azimuth, pitch and roll into the sight and
 * both views; stopAr, called from onPause, stops them. Tapping a shown point opens a panel, and
 * tapping that panel returns the point id to the hosting activity as its result.
 */
package biz.welnorix.jecoguides.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import biz.welnorix.jecoguides.JecoApp;
import biz.welnorix.jecoguides.JecoPreferences;
import biz.welnorix.jecoguides.R;
import biz.welnorix.jecoguides.helpers.LevelHelper;
import biz.welnorix.jecoguides.models.Guide;
import biz.welnorix.jecoguides.models.JecoPoint;

import it.app3.android.ar.EagleEyePoint;
import it.app3.android.ar.EagleEyeSight;
import it.app3.android.ar.camera.AbstractCameraFragment;
import it.app3.android.ar.camera.CameraManager;
import it.app3.android.ar.camera.CameraPreview;
import it.app3.android.ar.helpers.GPSHelper;
import it.app3.android.ar.helpers.SensorHelper;
import it.app3.android.ar.ui.widgets.EagleEyeView;
import it.app3.android.ar.ui.widgets.RadarView;
import it.app3.android.log.Log;
import it.app3.android.ut.helper.DialogHelper;
import it.app3.android.ut.helper.UiThread;

import java.text.DecimalFormat;

/**
 * Camera-backed AR view of a guide's points, with a radar and a slider that sets the range. AR
 * runs from onResume until onPause.
 */
public class GuideARFragment extends AbstractCameraFragment {
	protected final static String TAG = GuideARFragment.class.getSimpleName();
	protected static final boolean DEBUG_MODE = false;

	/**
	 * Holds the current loop thread. Each loop compares this field with itself, so assigning a new
	 * thread retires the old loop. The field is volatile because the loop thread reads it while
	 * startAr writes it.
	 */
	protected volatile Thread arThread;
	/**
	 * stopAr sets this flag and startAr clears it. The loop reads it only between passes, so one
	 * more update can run after stopAr.
	 */
	protected volatile boolean stopAr = false;

	protected SensorHelper sensorHelper;

	protected SeekBar radarSeekBar;
	protected EagleEyeView arView;
	protected RadarView radarView;
	protected EagleEyeSight eagleEyeSight;
	/**
	 * Stays null until the first GPS fix. updateAR draws nothing, and the slider changes only its
	 * label, while it is null.
	 */
	protected EagleEyePoint eyePos;

	protected Guide guide;

	protected DecimalFormat decimalFormat = new DecimalFormat("00.00");
	protected DecimalFormat precisionFormat = new DecimalFormat("00.0000");

	/**
	 * Packs the arguments under the keys that onViewCreated reads back when it loads the guide.
	 */
	public static GuideARFragment newInstance(int guideId, String language, boolean isPreview) {
		GuideARFragment f = new GuideARFragment();
		Bundle args = new Bundle();
		args.putInt("guideId", guideId);
		args.putBoolean("isPreview", isPreview);
		args.putString("language", language);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.guide_ar_fragment, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Log.d(TAG, "onViewCreated");

		sensorHelper = new SensorHelper(getActivity());

		JecoPreferences prefs = new JecoPreferences(getActivity());

		// eyePos can still be null here, so the sight is built before any fix and receives its eye
		// position later from the GPS listener.
		eagleEyeSight = new EagleEyeSight(eyePos, 20000);
		eagleEyeSight.setMaxPoints(prefs.getNumberPoi());

		radarSeekBar = (SeekBar) getActivity().findViewById(R.id.radius_seekbar);

		arView = (EagleEyeView) getActivity().findViewById(R.id.ar_view);
		radarView = (RadarView) getActivity().findViewById(R.id.points_view);
		// Each fix replaces the eye position, re-applies the slider range and re-initialises both
		// views with the new range and altitude.
		GPSHelper.get().setListener(new GPSHelper.EagleEyeLocationListener() {
			@Override
			public void onLocationChanged(final Location location) {
				eyePos = new EagleEyePoint(location.getLatitude(), location.getLongitude(), (int) location.getAltitude());
				eagleEyeSight.setEyePos(eyePos);

				// A slider at its maximum means no limit and maps to 1000000 m. With a max of
				// 100000, progress 100000 gives 1000000 m, while progress 25000 gives 25000 m.
				if (radarSeekBar.getProgress() == radarSeekBar.getMax()) {
					eagleEyeSight.setMaxDistanceMt(1000 * 1000);
				} else {
					eagleEyeSight.setMaxDistanceMt(radarSeekBar.getProgress());
				}

				radarView.init(eagleEyeSight.getMaxLatitude());
				arView.init(eagleEyeSight.getMaxDistanceMt(), eyePos.getAltitudeMt());

				updateSignalStrength(location);

				// Text views are updated through UiThread.run. The range is applied a second time
				// here, together with its label.
				UiThread.run(getActivity(), new Runnable() {
					@Override
					public void run() {
						((TextView) getActivity().findViewById(R.id.gps_acc_textview)).setText("GPS Acc: "
								+ location.getAccuracy() + "m");
						if (radarSeekBar.getProgress() == radarSeekBar.getMax()) {
							eagleEyeSight.setMaxDistanceMt(1000 * 1000);
							((TextView) getActivity().findViewById(R.id.radius_textview)).setText(getString(R.string.radius)
									+ ":" + getString(R.string.infinito));
						} else {
							// The label uses integer division, so progress 25500 reads as 25km.
							eagleEyeSight.setMaxDistanceMt(radarSeekBar.getProgress());
							((TextView) getActivity().findViewById(R.id.radius_textview)).setText(getString(R.string.radius)
									+ ":" + radarSeekBar.getProgress() / 1000 + "km");
						}
					}
				});

			}
		});

		radarView.enablePortraitMode();
		arView.enablePortraitMode();

		arView.setKeepScreenOn(true);

		// The slider tops out at 100000 m. Its progress then starts from the sight's current
		// range, and the SeekBar clamps that value to the max.
		radarSeekBar.setMax(100000);
		radarSeekBar.setProgress((int) eagleEyeSight.getMaxDistanceMt());
		radarSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			// The range is applied only when the user lets go, so the views are not re-initialised
			// at every step of a drag.
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Before the first fix only the label changes. The next GPS fix reads the slider
				// and applies the range itself.
				if (eyePos != null) {
					if (seekBar.getProgress() == seekBar.getMax()) {
						eagleEyeSight.setMaxDistanceMt(1000 * 1000);
						((TextView) getActivity().findViewById(R.id.radius_textview)).setText("R: "
								+ getString(R.string.infinito));
					} else {
						eagleEyeSight.setMaxDistanceMt(seekBar.getProgress());
						((TextView) getActivity().findViewById(R.id.radius_textview)).setText("R: "
								+ seekBar.getProgress() / 1000 + "km");
					}

					radarView.init(eagleEyeSight.getMaxLatitude());
					arView.init(eagleEyeSight.getMaxDistanceMt(), eyePos.getAltitudeMt());
				} else {
					if (seekBar.getProgress() == seekBar.getMax()) {
						((TextView) getActivity().findViewById(R.id.radius_textview)).setText("R: "
								+ getString(R.string.infinito));
					} else {
						((TextView) getActivity().findViewById(R.id.radius_textview)).setText("R: " + seekBar.getProgress()
								/ 1000 + "km");
					}
				}
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}
		});

		((TextView) getActivity().findViewById(R.id.radius_textview)).setText(getString(R.string.radius) + ":"
				+ eagleEyeSight.getMaxDistanceMt() / 1000 + "km");

		// Loads the guide with the values stored by newInstance. If the guide is null,
		// updatePoints leaves the sight empty and logs an error.
		guide = JecoApp.getDM(getActivity()).loadGuide(getArguments().getInt("guideId"),
				getArguments().getString("language"), getArguments().getBoolean("isPreview"));
		updatePoints();

		// Each time the camera preview changes size, the AR overlay is resized to the same width
		// and height.
		final CameraPreview cameraPreview = (CameraPreview) getView().findViewById(R.id.camera_preview);
		cameraPreview.setOnSizeChangeListener(new CameraPreview.OnSizeChangeListener() {
			@Override
			public void onSizeChange(int width, int height) {
				if (arView != null) {
					Log.d(TAG, "onSizeChange " + width + "x" + height);
					arView.setLayoutParams(new FrameLayout.LayoutParams(width, height));
				}
			}
		});

		Toast.makeText(getActivity(), getString(R.string.waiting_gps_fix), Toast.LENGTH_LONG).show();
	}

	/**
	 * Rebuilds the sight's point list from the guide. It skips points whose level LevelHelper
	 * reports as hidden for this guide and colours every kept point green.
	 */
	public void updatePoints() {
		if (guide != null) {
			eagleEyeSight.clearPoints();
			for (JecoPoint point : guide.getPoints()) {
				if (!LevelHelper.isLevelHidden(guide.getId(), point.getIdLevel())) {
					EagleEyePoint p = new EagleEyePoint(point.getLatitude(), point.getLongitude(), point.getAltitude(),
							point.getTitle(), point.getId(), point.getSummary(), point.getMaxDistance());
					p.setColor(Color.GREEN);
					eagleEyeSight.addPoint(p);
				}
			}
		} else {
			Log.e(TAG, "guide null");
		}
	}

	/**
	 * Picks a GPS icon from the fix accuracy in metres: exactly 0 gives ic_gps_0, 30 or more gives
	 * ic_gps_1, 10 up to 30 gives ic_gps_2, and anything else gives ic_gps_3. For example, 12 m
	 * gives ic_gps_2 and 5 m gives ic_gps_3.
	 */
	public void updateSignalStrength(Location location) {
		final double accuracy = location.getAccuracy();
		Log.d(TAG, "accuracy " + accuracy);
		UiThread.run(getActivity(), new Runnable() {
			@Override
			public void run() {
				if (accuracy == 0) {
					((ImageView) getActivity().findViewById(R.id.gps_imageview)).setImageResource(R.drawable.ic_gps_0);
				} else if (accuracy >= 30) {
					((ImageView) getActivity().findViewById(R.id.gps_imageview)).setImageResource(R.drawable.ic_gps_1);
				} else if (accuracy >= 10) {
					((ImageView) getActivity().findViewById(R.id.gps_imageview)).setImageResource(R.drawable.ic_gps_2);
				} else {
					((ImageView) getActivity().findViewById(R.id.gps_imageview)).setImageResource(R.drawable.ic_gps_3);
				}
			}
		});
	}

	/**
	 * Refreshes the AR state about every 60 ms. When an update takes 60 ms or longer, the next one
	 * starts without sleeping. A thread that a later startAr has replaced leaves its loop.
	 */
	protected void createArThread() {
		arThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!stopAr && arThread == Thread.currentThread()) {
					long time = SystemClock.uptimeMillis();
					updateAR(sensorHelper.getAzimuth(), sensorHelper.getPitch(), sensorHelper.getRoll());
					time = SystemClock.uptimeMillis() - time;
					// For example, an update that takes 15 ms is followed by a 45 ms sleep. An
					// interrupt only cuts that sleep short; the loop still checks its exit
					// conditions.
					if (time < 60) {
						try {
							Thread.sleep(60 - time);
						} catch (InterruptedException e) {
						}
					}
				}
				Log.d(TAG, "ar thread exiting");
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		startAr();
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
		stopAr();
	}

	/**
	 * If GPSHelper cannot start, asks the user to open location settings: yes opens them and no
	 * finishes the activity. Sensors, camera and the loop start only when GPS has started.
	 */
	protected void startAr() {
		Log.d(TAG, "starting ar");
		if (!GPSHelper.get().start(getActivity())) {
			DialogHelper.showDialog(getActivity(), getString(R.string.gps_question), getString(R.string.yes),
					getString(R.string.no), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == AlertDialog.BUTTON1) {
								startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
							} else {
								getActivity().finish();
							}
						}
					});
		} else {
			sensorHelper.enable();
			initCamera(false);

			// The flag is cleared before the new thread starts so that its first check passes.
			// Replacing arThread also makes any older loop still running exit.
			stopAr = false;
			createArThread();
			arThread.start();
		}
	}

	/**
	 * Setting the flag ends the loop after its current pass. The thread is not joined, so one
	 * update may still run while the camera and sensors shut down.
	 */
	protected void stopAr() {
		Log.d(TAG, "stopping ar");
		stopAr = true;
		stopCamera();
		GPSHelper.get().stop();
		sensorHelper.disable();
	}

	/**
	 * Takes the camera's reported angles in degrees and converts them to radians; a reported 0
	 * keeps the sight's current angle. It then passes the angles to the AR view and re-initialises
	 * both views.
	 */
	@Override
	protected void onCameraReady() {
		super.onCameraReady();

		if (CameraManager.get().getHorizontalAngle() != 0) {
			eagleEyeSight.setViewingAngleH(Math.toRadians(CameraManager.get().getHorizontalAngle()));
		}
		if (CameraManager.get().getVerticalAngle() != 0) {
			eagleEyeSight.setViewingAngleV(Math.toRadians(CameraManager.get().getVerticalAngle()));
		}

		eagleEyeSight.setMaxDistanceMt(eagleEyeSight.getMaxDistanceMt());

		arView.setHorizontalFocal(eagleEyeSight.getViewingAngleH());
		arView.setVerticalFocal(eagleEyeSight.getViewingAngleV());
		// The AR view needs the eye altitude, so it is initialised here only after a fix.
		// Otherwise the GPS listener initialises it later.
		if (eyePos != null) {
			arView.init(eagleEyeSight.getMaxDistanceMt(), eyePos.getAltitudeMt());
		}
		radarView.init(eagleEyeSight.getMaxLatitude());
	}

	/**
	 * Runs on the loop thread, so the views are redrawn with postInvalidate. It does nothing while
	 * the fragment is hidden or before the first fix. The AR view receives only the visible
	 * points, while the radar receives all of them.
	 */
	public void updateAR(double azimuth, double pitch, double roll) {
		if (!isHidden() && eyePos != null) {
			eagleEyeSight.setAzimuthAngle(azimuth);
			eagleEyeSight.setRollAngle(roll);
			eagleEyeSight.setPitchAngle(pitch);

			arView.setAzimuthAngle(azimuth);
			arView.setRollAngle(roll);
			arView.setPitchAngle(pitch);

			radarView.setRollAngle(roll);

			eagleEyeSight.calculateVisiblePoints();
			arView.setPoints(eagleEyeSight.getVisiblePoints(), itemClickListener);
			arView.postInvalidate();
			radarView.setPoints(eagleEyeSight.getPoints());
			radarView.postInvalidate();
		}
	}

	/**
	 * Handles taps on AR points. A null point hides the description panel. Otherwise the panel
	 * shows the point's name and description, its close button hides it again, and a tap on the
	 * panel itself returns the point id with RESULT_OK and finishes the activity.
	 */
	private final EagleEyeView.EagleEyePointClickListener itemClickListener = new EagleEyeView.EagleEyePointClickListener() {
		@Override
		public void onClick(final EagleEyePoint point) {
			// Ignores the tap once the fragment has no view, since the panel to update lives in
			// that view.
			if (getView() != null) {
				UiThread.run(getActivity(), new Runnable() {
					@Override
					public void run() {
						final View v = getView().findViewById(R.id.item_desc_layout);
						if (point == null) {
							v.setVisibility(View.GONE);
						} else {
							((TextView) v.findViewById(R.id.item_title_textview)).setText(point.getName());
							((TextView) v.findViewById(R.id.item_description_textview)).setText(point.getDescription());
							v.setVisibility(View.VISIBLE);
							v.findViewById(R.id.item_close_button).setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View close) {
									v.setVisibility(View.GONE);
								}
							});
							v.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View panel) {
									Intent data = new Intent();
									data.putExtra(GuideARActivity.EXTRA_RETURN_POI_ID, point.getId());
									getActivity().setResult(Activity.RESULT_OK, data);
									getActivity().finish();
								}
							});
						}
					}
				});
			}
		}
	};
}
