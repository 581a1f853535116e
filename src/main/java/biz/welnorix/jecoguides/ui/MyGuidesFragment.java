/*
 * Lists the user's guide snapshots, fetched from the server through a SnapshotRequest, or read
 * from the DownloadManager's cache when offline, after a request error, or for guests. Each
 * fetched list becomes masterList; handleResponse counts outdated snapshots for the activity's
 * badge, and applyFilteredList rebuilds the adapter from masterList using the checked radio button
 * and the filter text. Each of the four radio buttons keeps its own filter text in filterTexts,
 * which is put back into the edit text when that button is clicked. updateActionBar rebuilds the
 * action bar buttons for the current radio button, and those buttons start downloads or reload
 * from the server.
 */
package biz.welnorix.jecoguides.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import biz.welnorix.jecoguides.JecoApp;
import biz.welnorix.jecoguides.R;
import biz.welnorix.jecoguides.download.DownloadManager;
import biz.welnorix.jecoguides.dto.SnapshotDto;
import biz.welnorix.jecoguides.helpers.LocationHelper;
import biz.welnorix.jecoguides.helpers.NetworkHelper;
import biz.welnorix.jecoguides.models.Guide;
import biz.welnorix.jecoguides.models.Snapshot;
import biz.welnorix.jecoguides.models.SnapshotComparator;
import biz.welnorix.jecoguides.net.api.SnapshotRequest;
import biz.welnorix.jecoguides.ui.widgets.ActionBar;

import it.app3.android.blowfish.OnErrorListener;
import it.app3.android.blowfish.OnFinishListener;
import it.app3.android.blowfish.OnStopListener;
import it.app3.android.blowfish.exception.BlowFishError;
import it.app3.android.ut.adapter.AbstractDto;
import it.app3.android.ut.adapter.SimpleDtoAdapter;
import it.app3.android.ut.helper.DialogHelper;
import it.app3.android.ut.helper.UiThread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class MyGuidesFragment extends Fragment {

	protected static final String TAG = MyGuidesFragment.class.getSimpleName();

	private SimpleDtoAdapter<Snapshot, SnapshotDto> adapter;
	private SimpleDtoAdapter.OnClickListener onClickSnapshotListener;
	/**
	 * Radio id recorded by applyFilteredList and checked again when the tab is shown; it is 0
	 * before any filtering has run, which onHiddenChanged's null check covers.
	 */
	private int lastRadioButtonIdSelected = 0;

	/**
	 * Empty until the first response, so filtering before then yields an empty list.
	 */
	private List<Snapshot> masterList = new ArrayList<Snapshot>();

	/**
	 * Maps each radio id to the filter text last applied under it; it starts as "" for all four
	 * and is updated by applyFilteredList.
	 */
	private SparseArray<String> filterTexts;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.myguides_fragment, null);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			// Checks the radio button that was in use when the list was last filtered, before
			// refiltering.
			RadioButton rb = (RadioButton) getActivity().findViewById(lastRadioButtonIdSelected);
			if (rb != null)
				rb.setChecked(true);
			refreshData(false);
			updateActionBar();
		}
	}

	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		ListView listView = (ListView) view.findViewById(R.id.myguides_listview);
		adapter = new SimpleDtoAdapter<Snapshot, SnapshotDto>(getActivity());
		listView.setAdapter(adapter);

		onClickSnapshotListener = new SimpleDtoAdapter.OnClickListener() {
			@Override
			public void onClick(AbstractDto<?> dto, SimpleDtoAdapter<?, ?> adapter, View subView) {
				openGuide(((SnapshotDto) dto).getItem());
			}
		};

		filterTexts = new SparseArray<String>();
		filterTexts.append(R.id.myguides_proximity_radiobutton, "");
		filterTexts.append(R.id.myguides_recent_radiobutton, "");
		filterTexts.append(R.id.myguides_authoring_radiobutton, "");
		filterTexts.append(R.id.myguides_update_radiobutton, "");

		final EditText filterEditText = (EditText) view.findViewById(R.id.myguides_filter_edittext);
		// Pressing the editor action applies the filter; plain typing only toggles the clear icon,
		// so the list changes only on the action.
		filterEditText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				refreshData(false);
				return true;
			}
		});

		filterEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (filterEditText.getText() != null && !"".equals(filterEditText.getText().toString()))
					view.findViewById(R.id.myguides_clear_imageview).setVisibility(View.VISIBLE);
				else
					view.findViewById(R.id.myguides_clear_imageview).setVisibility(View.GONE);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// Puts back the text saved for the clicked radio, then refilters, which saves it again.
		// For example, "rome" applied under proximity, then a switch to authoring, shows "", and
		// switching back restores "rome".
		View.OnClickListener radioListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				((EditText) getActivity().findViewById(R.id.myguides_filter_edittext)).setText(filterTexts
						.get(view.getId()));
				refreshData(false);
				updateActionBar();
			}
		};
		getActivity().findViewById(R.id.myguides_proximity_radiobutton).setOnClickListener(radioListener);
		getActivity().findViewById(R.id.myguides_recent_radiobutton).setOnClickListener(radioListener);
		getActivity().findViewById(R.id.myguides_authoring_radiobutton).setOnClickListener(radioListener);
		getActivity().findViewById(R.id.myguides_update_radiobutton).setOnClickListener(radioListener);

		getActivity().findViewById(R.id.myguides_clear_imageview).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				((EditText) getActivity().findViewById(R.id.myguides_filter_edittext)).setText("");
				refreshData(false);
			}
		});

		// Guests get no server fetch here; their cached list is loaded through refreshData.
		if (!JecoApp.isGuest()) {
			retrieveMyguidesFromServer();
		}
	}

	private void openGuide(Snapshot selectedGuide) {
		Intent intent = new Intent(getActivity(), GuideActivity.class);
		// The snapshot goes to GuideActivity under the key "Extra_Snapshot", with request code 0.
		intent.putExtra("Extra_Snapshot", selectedGuide);
		startActivityForResult(intent, 0);
	}

	public void retrieveMyguidesFromServer() {
		// Guests never fetch, even when the network is reachable.
		if (!NetworkHelper.networkIsUnreachable(getActivity()) && !JecoApp.isGuest()) {
			final ProgressDialog dialog = ProgressDialog.show(getActivity(), "", getString(R.string.please_wait));

			final SnapshotRequest snapshotRequest = new SnapshotRequest(getActivity(), SnapshotRequest.Mode.USER, null,
					0, null, null, null);

			snapshotRequest.setOnFinishListener(new OnFinishListener<List<Snapshot>>() {
				@Override
				public void onFinish(List<Snapshot> response, boolean fromCache) {
					// Each of finish, error and stop dismisses the progress dialog, so it never
					// stays open whichever way the request ends. A fragment that has left its
					// activity has no list to fill.
					dialog.dismiss();
					if (getActivity() != null)
						handleResponse(response);
				}
			});

			snapshotRequest.setOnErrorListener(new OnErrorListener() {
				@Override
				public void onError(BlowFishError error) {
					dialog.dismiss();
					if (getActivity() == null)
						return;

					// After an error the user is told of the connection problem and the cached
					// snapshots are shown instead, when the cache returns a list.
					DialogHelper.showDialog(getActivity(), getString(R.string.problemi_di_connessione), null);
					List<Snapshot> masterList = JecoApp.getDM(getActivity()).getSnapshots(null);
					if (masterList != null)
						handleResponse(masterList);

				}
			});
			snapshotRequest.setOnStopListener(new OnStopListener() {
				@Override
				public void onStop() {
					dialog.dismiss();
				}
			});

			// MainActivity.onStop calls stopAll on this same object.
			JecoApp.getBFC().start(snapshotRequest);

		} else {// When the app is offline or in guest mode, presents cached
				// guides

			List<Snapshot> masterList = JecoApp.getDM(getActivity()).getSnapshots(null);
			// This is the offline or guest path: the cached list is shown, and the not-connected
			// dialog appears only for signed-in users.
			if (masterList != null)
				handleResponse(masterList);

			if (!JecoApp.isGuest())
				DialogHelper.showDialog(getActivity(), getString(R.string.non_sei_connesso), null);
		}
	}

	public void handleResponse(List<Snapshot> snapshots) {
		// The given list is kept as is, not copied.
		masterList = snapshots;

		int numUpdates = 0;
		for (Snapshot snapshot : masterList) {
			// The badge counts outdated snapshots across the whole list, not the filtered one; for
			// example, 5 snapshots with 2 outdated give "2" under any filter. The cast below
			// assumes MainActivity is the host.
			if (JecoApp.getDM(getActivity()).isSnapshotOutdated(snapshot))
				numUpdates++;
		}

		((MainActivity) getActivity()).updateMyguidesNumber(numUpdates);

		applyFilteredList();
		// The shown tab's buttons follow the new list.
		if (!isHidden())
			updateActionBar();
	}

	public void refreshData(boolean updateMasterList) {
		// Guests always reload from the cache and ignore the flag; true fetches from the server,
		// and false only refilters the current masterList.
		if (JecoApp.isGuest()) {
			List<Snapshot> masterList = JecoApp.getDM(getActivity()).getSnapshots(null);
			if (masterList != null)
				handleResponse(masterList);
		} else if (updateMasterList) {
			retrieveMyguidesFromServer();

			// This notify runs before the server answers, so it redraws the old contents; the new
			// list arrives later through handleResponse.
			UiThread.run(getActivity(), new Runnable() {
				public void run() {
					adapter.notifyDataSetChanged();
				}
			});
		} else {
			applyFilteredList();
		}
	}

	private void applyFilteredList() {
		String filterString = ((EditText) getActivity().findViewById(R.id.myguides_filter_edittext)).getText()
				.toString();

		lastRadioButtonIdSelected = getCurrentRadioButtonId();

		ArrayList<Snapshot> filteredList = new ArrayList<Snapshot>();
		Locale defaultLocale = Locale.getDefault();
		for (Snapshot snapshot : masterList) {
			// Proximity and recent share one rule: non-preview snapshots only, matched
			// case-insensitively in the default locale on title or organization name; with a
			// filter set, a snapshot lacking a title, organization or organization name is
			// dropped. For example, "Art" matches the title "Modern art walk".
			if (lastRadioButtonIdSelected == R.id.myguides_proximity_radiobutton
					|| lastRadioButtonIdSelected == R.id.myguides_recent_radiobutton) {
				if (!snapshot.isPreview()) {
					if (!filterString.equals("")) {
						if (snapshot.getTitle() != null
								&& snapshot.getOrganization() != null
								&& snapshot.getOrganization().getName() != null
								&& (snapshot.getTitle().toLowerCase(defaultLocale)
										.contains(filterString.toLowerCase(defaultLocale)) || snapshot
										.getOrganization().getName().toLowerCase(defaultLocale)
										.contains(filterString.toLowerCase(defaultLocale)))) {
							filteredList.add(snapshot);
						}
					} else {
						filteredList.add(snapshot);
					}
				}
			} else if (lastRadioButtonIdSelected == R.id.myguides_authoring_radiobutton) {
				// Under authoring only preview snapshots are listed, and the filter text is not
				// applied.
				if (snapshot.isPreview()) {
					filteredList.add(snapshot);
				}
			} else if (lastRadioButtonIdSelected == R.id.myguides_update_radiobutton) {
				// Under update only outdated snapshots are listed, again without the text filter.
				if (JecoApp.getDM(getActivity()).isSnapshotOutdated(snapshot)) {
					filteredList.add(snapshot);
				}
			}
		}

		// Sorting
		if (lastRadioButtonIdSelected == R.id.myguides_proximity_radiobutton)
			Collections.sort(filteredList, new SnapshotComparator(LocationHelper.get().getLastLocation()));
		else
			Collections.sort(filteredList, new SnapshotComparator(null));

		// The adapter is rebuilt from scratch, each entry wired to open its guide on click.
		adapter.clear();
		for (Snapshot snapshot : filteredList) {
			SnapshotDto dto = new SnapshotDto(getActivity(), snapshot, true, onClickSnapshotListener);
			adapter.add(dto);
		}

		// The text is saved under the radio it was applied with, so each radio remembers its own
		// filter.
		filterTexts.put(lastRadioButtonIdSelected, filterString);

		// The notify is posted on the fragment's view, so this needs the view to exist.
		getView().post(new Runnable() {
			@Override
			public void run() {
				adapter.notifyDataSetChanged();
			}
		});
	}

	private int getCurrentRadioButtonId() {
		int result = R.id.myguides_proximity_radiobutton;
		RadioGroup rg = (RadioGroup) getActivity().findViewById(R.id.myguides_radio_group);
		// A value of -1 means no button is checked, in which case proximity is used.
		if (rg.getCheckedRadioButtonId() != -1)
			result = rg.getCheckedRadioButtonId();

		return result;
	}

	private void updateActionBar() {
		ActionBar actionBar = (ActionBar) getActivity().findViewById(R.id.actionbar);
		// Both buttons are removed first, so only those created below for the current radio
		// remain.
		actionBar.removeLeftButton();
		actionBar.removeRightButton();

		final int radioId = getCurrentRadioButtonId();

		if (radioId == R.id.myguides_proximity_radiobutton || radioId == R.id.myguides_recent_radiobutton) {
			// The list is taken from the adapter's items when the bar is built, not when the
			// button is clicked, and the button is disabled when it is empty.
			final List<Snapshot> snapshotsToBeDownloaded = getSnapshotsToBeDownloaded();

			actionBar.createLeftButton(getString(R.string.recupera_guide), new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					downloadSnapshots(snapshotsToBeDownloaded);
				}
			}).setEnabled(snapshotsToBeDownloaded.size() > 0);

			actionBar.createRightButton(R.drawable.ic_refresh, new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					refreshData(true);
				}
			});

		} else if (radioId == R.id.myguides_authoring_radiobutton) {
			actionBar.createRightButton(R.drawable.ic_refresh, new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					refreshData(true);
				}
			});
		} else if (radioId == R.id.myguides_update_radiobutton) {
			actionBar.createRightButton(getString(R.string.aggiorna_tutto), new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					List<Snapshot> updateableSnapshots = new ArrayList<Snapshot>();
					// Every listed item is downloaded; under this radio those are the outdated
					// snapshots. A server reload also follows right away, besides the one from the
					// download callbacks.
					for (SnapshotDto snapshotDto : adapter.getItems()) {
						updateableSnapshots.add(snapshotDto.getItem());
					}
					downloadSnapshots(updateableSnapshots);
					refreshData(true);
				}
			}).setEnabled(adapter.getCount() > 0);
		}
	}

	private List<Snapshot> getSnapshotsToBeDownloaded() {
		DownloadManager dm = JecoApp.getDM(getActivity());
		List<Snapshot> result = new ArrayList<Snapshot>();
		for (SnapshotDto snapshotDto : adapter.getItems()) {
			// These are the listed snapshots whose guide is not downloaded yet.
			if (!dm.isGuideDownloaded(snapshotDto.getItem()))
				result.add(snapshotDto.getItem());
		}
		return result;
	}

	/**
	 * Downloads and unzips the guides one after the other, as the stand-alone start does, then
	 * reloads the list from the server.
	 */
	private void downloadSnapshots(List<Snapshot> updateableSnapshots) {
		// The dialog is closed on download success or error, and both reload from the server if
		// the fragment is still attached; the unzip and progress callbacks do nothing.
		final Dialog dialog = DialogHelper.showProgressDialog(getActivity(), getString(R.string.please_wait));
		JecoApp.getDM(getActivity()).startDownloads(updateableSnapshots, new DownloadManager.OnDownloadListener() {
			@Override
			public void onDownloadSuccess() {
				dialog.dismiss();
				if (getActivity() != null)
					refreshData(true);
			}

			@Override
			public void onDownloadError() {
				dialog.dismiss();
				if (getActivity() != null)
					refreshData(true);
			}

			@Override
			public void onUnzipStarted() {
			}

			@Override
			public void onUnzipSuccess(Guide guide) {
			}

			@Override
			public void onUnzipError() {
			}

			@Override
			public void onDownloadProgress(double perc) {
			}
		});
	}

}
