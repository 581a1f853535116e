/*
 * Shows one guide as a set of tab fragments: a detail tab always, plus POI-list and map tabs once
 * a guide is loaded. onCreate finds the guide in one of two ways: from a Snapshot passed in the
 * intent, or, in standalone mode, from a guide id and language, building a Snapshot from the
 * loaded Guide. The guide and snapshot fields are then read by the fragments through getGuide and
 * getSnapshot, and by the download, uninstall, AR, layer and settings flows. Results from the
 * activities started here come back through onActivityResult, which routes them by request code.
 * Location updates run only between onResume and onPause.
 */
package biz.welnorix.jecoguides.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import biz.welnorix.jecoguides.JecoApp;
import biz.welnorix.jecoguides.JecoPreferences;
import biz.welnorix.jecoguides.R;
import biz.welnorix.jecoguides.download.DownloadManager;
import biz.welnorix.jecoguides.helpers.LocationHelper;
import biz.welnorix.jecoguides.models.Guide;
import biz.welnorix.jecoguides.models.JecoPoint;
import biz.welnorix.jecoguides.models.Snapshot;

import it.app3.android.log.Log;
import it.app3.android.ut.helper.DialogHelper;
import it.app3.android.ut.helper.UiThread;

import java.util.List;
import java.util.Locale;

public class GuideActivity extends TabFragmentActivity

{

	public static final String EXTRA_SNAPSHOT = "Extra_Snapshot";

	public static final String EXTRA_STANDALONE_GUIDE_ID_INT = "ExtraStandaloneGuideIdInt";

	public static final String EXTRA_STANDALONE_GUIDE_LANGUAGE_STRING = "ExtraGuideStandAloneLanguageString";

	public static final String EXTRA_MODE_INT = "Extra_Mode_Int";

	/**
	 * The MODE_ values are also the tab indices passed to setCurrent, getFragment and
	 * removeFragment, so they must follow the order in which fragments are added: detail, then POI
	 * list, then map. MODE_AR gets no fragment here; setSelection only highlights its button.
	 */
	public static final int MODE_DETAIL = 0;

	public static final int MODE_POILIST = 1;

	public static final int MODE_MAP = 2;

	public static final int MODE_AR = 3;

	protected static final String TAG = GuideActivity.class.getSimpleName();

	protected Snapshot snapshot;
	protected Guide guide;
	/**
	 * These request codes pick the branch in onActivityResult; any other code goes to the detail
	 * fragment, and only when that tab is current.
	 */
	public static final int REQUEST_LAYER_CODE = 1234;
	public static final int REQUEST_AR_CODE = 4321;
	public static final int SETTINGS_REQUEST_CODE = 25386;

	/**
	 * The wait dialog that guideDownloaded shows and then dismisses in a later UI-thread runnable.
	 */
	protected ProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide_activity);

		Bundle extra = getIntent().getExtras();

		// Stays false here and is passed to both loadGuide and calcDimension.
		boolean lookForPrivateGuide = false;

		if (extra != null && extra.containsKey(EXTRA_SNAPSHOT)) {
			snapshot = (Snapshot) extra.get(EXTRA_SNAPSHOT);

			// The guide is loaded only if it is already downloaded; otherwise it stays null and
			// only the detail tab is built, from which downloadGuide can fetch it.
			if (JecoApp.getDM(this).isGuideDownloaded(snapshot)) {
				guide = JecoApp.getDM(this).loadGuide(snapshot);
			}
		} else {
			// standalone mode: guide id and language come from the extras
			if (!JecoApp.isStandAlone()) {
				// Outside standalone mode there is nothing to open without a snapshot, so the
				// activity closes.
				finish();
				return;
			}

			if (extra == null || !extra.containsKey(EXTRA_STANDALONE_GUIDE_ID_INT)) {
				finish();
				return;
			}

			String language;

			int id = extra.getInt(EXTRA_STANDALONE_GUIDE_ID_INT);
			if (extra.containsKey(EXTRA_STANDALONE_GUIDE_LANGUAGE_STRING)) {
				language = extra.getString(EXTRA_STANDALONE_GUIDE_LANGUAGE_STRING);
			} else {
				// getting default language from prefs
				JecoPreferences pref = new JecoPreferences(this);
				// Example: the preferred language is "it", the installed languages are ["en","de"]
				// and the device language is "de", so "de" is chosen; if neither matches, "en",
				// the first entry, is used.
				List<String> availableLanguage = JecoApp.getDM(this).getGuideInstalledLanguages(id);
				// Language fallback order: the preferred language, then the device language,
				// then the first installed language.
				if (availableLanguage.contains(pref.getLanguage())) {
					language = pref.getLanguage();
				} else if (availableLanguage.contains(Locale.getDefault().getLanguage())) {
					language = Locale.getDefault().getLanguage();
				} else {
					language = availableLanguage.get(0);
				}

			}

			guide = JecoApp.getDM(this).loadGuide(id, language, lookForPrivateGuide);
			long dimension = JecoApp.getDM(this).calcDimension(id, language, lookForPrivateGuide);
			// Building a Snapshot here lets the later flows (AR, layers, uninstall, download) read
			// the same fields as in snapshot mode.
			snapshot = createSnapshotFromGuide(dimension);
			SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
			// Stores the guide's snapshot id in the default shared preferences, keyed by the
			// language code; commit writes synchronously.
			edit.putInt(language, guide.getIdSnapshot());
			edit.commit();

		}

		// getInt returns 0 when the extra is absent, so the activity opens on MODE_DETAIL by
		// default.
		int mode = extra.getInt(EXTRA_MODE_INT);

		// The action-bar title and caption replace the logo only when the snapshot has an
		// organization.
		if (snapshot != null && snapshot.getOrganization() != null) {
			((TextView) findViewById(R.id.actionbar_title_textview)).setText(snapshot.getTitle());
			((TextView) findViewById(R.id.actionbar_caption_textview)).setText(snapshot.getOrganization().getName());
			findViewById(R.id.actionbar_title_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.actionbar_logo_imageview).setVisibility(View.GONE);
		}

		setFragmentContainer(R.id.fragment_container);
		GuideDetailFragment detailFragment = new GuideDetailFragment();
		addFragment(detailFragment);

		// Without a guide, the mode extra is ignored and only the detail tab exists, with the
		// starter layout hidden.
		if (guide == null) {
			// show no guide
			findViewById(R.id.fragment_starter_layout).setVisibility(View.GONE);
			setCurrent(MODE_DETAIL);
			setSelection(MODE_DETAIL);

		} else {
			GuidePoiFragment poiListFragment = new GuidePoiFragment();
			GuideMapFragment mapFragment = new GuideMapFragment();
			addFragment(poiListFragment);
			addFragment(mapFragment);
			setCurrent(mode);
			setSelection(mode);

		}
	}

	/**
	 * Copies the loaded guide's fields into a new Snapshot. It needs guide to be set, and the
	 * dimension comes from calcDimension.
	 */
	private Snapshot createSnapshotFromGuide(long dimension) {

		Snapshot s = new Snapshot();
		s.setId(guide.getIdSnapshot());
		s.setIdGuide(guide.getId());
		s.setIdCentralPoint(guide.getCentralPointId());
		s.setCreationDate(guide.getCreationDate());
		s.setTitle(guide.getTitle());
		s.setSummary(guide.getSummary());
		s.setContent(guide.getContents());
		s.setCover(guide.getCover());
		s.setNumberOfPoints(guide.getPointsNumber());
		s.setChangeLog(guide.getChangelog());
		s.setWebUrl(guide.getWebUrl());
		s.setPreview(guide.isPreview());
		s.setLanguage(guide.getLanguage());
		s.setOrganization(guide.getOrganization());
		s.setDimension(dimension);
		return s;
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "stopping location helper");
		LocationHelper.get().stop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "starting location helper");
		// The minimum distance is set again on every resume, just before the helper starts.
		LocationHelper.get().setMinDistance(1);
		LocationHelper.get().start(this);
	}

	/**
	 * Runs from the download listener once unzipping succeeds. It adds the POI and map tabs when a
	 * guide is available, or removes them when none is. Either way it returns to the detail tab
	 * and then asks the detail fragment to refresh.
	 */
	private void guideDownloaded(final Guide loadedGuide) {

		UiThread.run(this, new Runnable() {

			@Override
			public void run() {
				dialog = ProgressDialog.show(GuideActivity.this, "", getString(R.string.please_wait));
			}
		});
		// A null result keeps whatever guide is already held, so the tabs are rebuilt only if some
		// guide exists.
		if (loadedGuide != null) {
			guide = loadedGuide;
		}

		if (guide != null) {
			GuidePoiFragment poiListFragment = new GuidePoiFragment();
			GuideMapFragment mapFragment = new GuideMapFragment();
			addFragment(poiListFragment);
			addFragment(mapFragment);
			setCurrent(MODE_DETAIL);
			setSelection(MODE_DETAIL);

			UiThread.run(this, new Runnable() {

				@Override
				public void run() {
					findViewById(R.id.fragment_starter_layout).setVisibility(View.VISIBLE);
					dialog.dismiss();

				}
			});
		} else {
			// case of couldn't instantiate guide
			removeFragment(MODE_MAP);
			removeFragment(MODE_POILIST);
			setCurrent(MODE_DETAIL);
			setSelection(MODE_DETAIL);
			UiThread.run(this, new Runnable() {

				@Override
				public void run() {
					findViewById(R.id.fragment_starter_layout).setVisibility(View.GONE);
					dialog.dismiss();

				}
			});
		}
		// notifies detail fragment that guide has been downloaded and installed
		((GuideDetailFragment) getFragment(MODE_DETAIL)).refreshUi();
	}

	public Guide getGuide() {
		return guide;
	}

	public Snapshot getSnapshot() {
		return snapshot;
	}

	/**
	 * Does nothing when the requested tab is already current, which avoids resetting the same tab.
	 */
	private void setCurrentMode(int currentMode) {
		if (getCurrent() != currentMode) {
			setCurrent(currentMode);
			setSelection(currentMode);
		}

	}

	public void OnButtonListClick(View view) {
		setCurrentMode(MODE_POILIST);
	}

	public void OnButtonMapClick(View view) {
		setCurrentMode(MODE_MAP);
	}

	public void OnButtonRealityClick(View view) {

		PackageManager packageManager = getPackageManager();
		// AR needs both a compass and a gyroscope; without them an alert is shown instead.
		if(packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS) && packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE)){
			Intent intent = new Intent(this, GuideARActivity.class);
			intent.putExtra("Extra_GuideId", snapshot.getIdGuide());
			intent.putExtra("Extra_isPreview", snapshot.isPreview());
			intent.putExtra("Extra_language", snapshot.getLanguage());
			startActivityForResult(intent, REQUEST_AR_CODE);
		} else {
			DialogHelper.showDialog(this, getString(R.string.no_compass_alert), null);
		}

	}

	public void showLayersManager() {

		Intent intent = new Intent(this, CategoryActivity.class);
		intent.putExtra("Extra_Guide_id_int", guide.getId());
		intent.putExtra("Extra_Guide_is_preview_bool", snapshot.isPreview());
		intent.putExtra("Extra_Guide_lang", snapshot.getLanguage());

		startActivityForResult(intent, REQUEST_LAYER_CODE);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Returning from the layer manager redraws the map with the changed categories.
		if (requestCode == REQUEST_LAYER_CODE) {
			((GuideMapFragment) getFragment(MODE_MAP)).updateMap();
		} else if (requestCode == REQUEST_AR_CODE && data != null && data.getExtras() != null && data.getExtras().containsKey("Return_Extra_PoiId")) {
			int poiId = data.getExtras().getInt("Return_Extra_PoiId");
			showPoiDetails(poiId);
		} else if (requestCode == SETTINGS_REQUEST_CODE) {
			// The settings result restarts this activity in standalone mode with the same guide id
			// and the returned language, then finishes this one; without extras nothing happens.
			Intent intent = new Intent(GuideActivity.this, GuideActivity.class);
			if (data != null && data.getExtras() != null) {
				Bundle extras = data.getExtras();
				intent.putExtra(EXTRA_STANDALONE_GUIDE_ID_INT, guide.getId());
				intent.putExtra(EXTRA_STANDALONE_GUIDE_LANGUAGE_STRING, extras.getString(EXTRA_STANDALONE_GUIDE_LANGUAGE_STRING));
				startActivity(intent);
				finish();
			}
		} else if (getCurrent()==MODE_DETAIL && getFragment(getCurrent()) instanceof GuideDetailFragment){
			getFragment(getCurrent()).onActivityResult(requestCode, resultCode, data);
		}

	}

	/**
	 * Scans the guide's points linearly and opens the first one whose id matches; an unknown id
	 * does nothing.
	 */
	public void showPoiDetails(int poiId) {
		for (JecoPoint poi : getGuide().getPoints()) {
			if (poi.getId() == poiId) {
				Intent intent = new Intent(GuideActivity.this, PoiDetailActivity.class);
				intent.putExtra("Extra_Snapshot", getSnapshot());
				intent.putExtra("Extra_Poi", poi);
				startActivityForResult(intent, 0);
				break;
			}
		}
	}

	/**
	 * Switches to the map tab first so that the map fragment is the visible one when it jumps to
	 * the point.
	 */
	public void zoomToJecoPoint(JecoPoint poi) {

		if (getCurrent() != MODE_MAP) {
			setCurrentMode(MODE_MAP);
		}

		((GuideMapFragment) getFragment(MODE_MAP)).jumpToJecoPoint(poi, true);

	}

	/**
	 * Works in two phases: a percent dialog tracks the download and is closed when the download
	 * succeeds or fails, then a progress dialog covers unzipping. The cancel button's listener
	 * takes no action.
	 */
	public void downloadGuide() {
		if (snapshot != null) {
			final ProgressDialog percentDialog = DialogHelper.showPercentDialog(this, "download", "Annulla", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			JecoApp.getDM(this).startDownload(snapshot, new DownloadManager.OnDownloadListener() {
				// Set on the UI thread by onUnzipStarted and dismissed by onUnzipSuccess or
				// onUnzipError.
				Dialog dialog;

				@Override
				public void onUnzipSuccess(Guide loadedGuide) {
					guideDownloaded(loadedGuide);
					dialog.dismiss();
				}

				@Override
				public void onUnzipStarted() {
					UiThread.run(GuideActivity.this, new Runnable() {

						@Override
						public void run() {
							dialog = DialogHelper.showProgressDialog(GuideActivity.this, getString(R.string.caricamento));

						}
					});

				}

				@Override
				public void onUnzipError() {
					dialog.dismiss();
				}

				@Override
				public void onDownloadSuccess() {
					percentDialog.dismiss();
				}

				@Override
				public void onDownloadProgress(double percent) {
					// Progress is truncated to an int, so 42.7 percent shows as 42.
					percentDialog.setProgress((int) percent);
				}

				@Override
				public void onDownloadError() {
					percentDialog.dismiss();
				}
			});
		}
	}

	public void uninstallGuide() {

		if (snapshot != null) {
			// Asks for confirmation first; the positive button removes the guide on a background
			// thread and then finishes the activity.
			DialogHelper.showDialog(this, getString(R.string.tieni_questa_guida_sulla_cloud), getString(R.string.conferma), getString(R.string.annulla),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == Dialog.BUTTON_POSITIVE) {
								new Thread(new Runnable() {

									@Override
									public void run() {
										JecoApp.getDM(GuideActivity.this).removeGuide(snapshot.getIdGuide());
										finish();
									}
								}).start();
							}
						}
					});

		}

	}

	public void startSettingsActivity() {
		Intent intent = new Intent(this, StandAloneSettingsActivity.class);

		// The settings screen gets the guide id; its result returns under SETTINGS_REQUEST_CODE.
		intent.putExtra("extra_guide_id", guide.getId());
		
		startActivityForResult(intent, SETTINGS_REQUEST_CODE);
	}

	/**
	 * Clears all three button highlights, then selects the one for mode. MODE_DETAIL and unknown
	 * values leave none selected.
	 */
	public void setSelection(int mode) {
		findViewById(R.id.icon_list_button).setSelected(false);
		findViewById(R.id.icon_map_button).setSelected(false);
		findViewById(R.id.icon_reality_button).setSelected(false);

		switch (mode) {
		default:
		case MODE_DETAIL:
			// nothing
			break;
		case MODE_POILIST:
			findViewById(R.id.icon_list_button).setSelected(true);
			break;
		case MODE_MAP:
			findViewById(R.id.icon_map_button).setSelected(true);
			break;
		case MODE_AR:
			findViewById(R.id.icon_reality_button).setSelected(true);
			break;
		}
	}

}
