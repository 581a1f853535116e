/*
 * Shows guide snapshots in four tabs, each backed by its own adapter keyed by radio-button id, and
 * loads them from the network. Every search goes through startSnapshotSearch: tab clicks, the
 * refresh button, the filter field, the language flag and the "more" footer all call it.
 * startSnapshotSearch builds a SnapshotRequest from the selected tab's adapter, runs it, and fills
 * that adapter when it finishes. The chosen language in mLanguage and the last tab id are shared
 * by all these callbacks. onViewCreated must run before onHiddenChanged or any search, because it
 * creates the adapters.
 */
package biz.welnorix.jecoguides.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import biz.welnorix.jecoguides.JecoApp;
import biz.welnorix.jecoguides.R;
import biz.welnorix.jecoguides.adapters.SnapshotDtoAdapter;
import biz.welnorix.jecoguides.adapters.SnapshotDtoLocationAdapter;
import biz.welnorix.jecoguides.dto.LanguageDto;
import biz.welnorix.jecoguides.dto.SnapshotDto;
import biz.welnorix.jecoguides.helpers.LocationHelper;
import biz.welnorix.jecoguides.helpers.NetworkHelper;
import biz.welnorix.jecoguides.models.Language;
import biz.welnorix.jecoguides.models.Snapshot;
import biz.welnorix.jecoguides.net.api.LanguagesListRequest;
import biz.welnorix.jecoguides.net.api.SnapshotRequest;
import biz.welnorix.jecoguides.net.api.SnapshotRequest.Mode;
import biz.welnorix.jecoguides.ui.widgets.ActionBar;

import it.app3.android.blowfish.OnErrorListener;
import it.app3.android.blowfish.OnFinishListener;
import it.app3.android.blowfish.OnStopListener;
import it.app3.android.blowfish.exception.BlowFishError;
import it.app3.android.blowfish.image.ImageHelper;
import it.app3.android.log.Log;
import it.app3.android.ut.adapter.AbstractDto;
import it.app3.android.ut.adapter.SimpleDtoAdapter;
import it.app3.android.ut.helper.DialogHelper;
import it.app3.android.ut.helper.DialogHelper.OnListItemSelectedlistener;
import it.app3.android.ut.helper.UiThread;

import java.util.List;

public class StoreFragment extends Fragment {

	protected static final String TAG = StoreFragment.class.getSimpleName();
	private SnapshotRequest snapshotRequest;
	/**
	 * Maps each tab's radio-button id to the adapter that holds that tab's snapshots, last filter
	 * and pagination query string; the proximity tab gets a location-aware adapter, the others
	 * differ only by Mode.
	 */
	protected SparseArray<SnapshotDtoAdapter<Snapshot, SnapshotDto>> adapters;
	/**
	 * Filled once, the first time the flag is tapped; a count of zero is what triggers the
	 * language download.
	 */
	protected SimpleDtoAdapter<Language, LanguageDto> languageAdapter;

	/**
	 * Id of the tab last searched; it is re-checked whenever the fragment is shown again.
	 */
	protected int lastRadioButtonIdSelected;
	/**
	 * Progress dialog for snapshot searches only; the language download uses its own local dialog.
	 */
	private ProgressDialog dialog;
	private SimpleDtoAdapter.OnClickListener onClickSnapshotListener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.store_fragment, null);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);

		// On becoming visible, re-selects the last tab, replaces the action bar buttons with a
		// single refresh button and reloads the current tab.
		if (!hidden) {
			RadioButton radioButton = (RadioButton) getActivity().findViewById(lastRadioButtonIdSelected);
			radioButton.setChecked(true);

			ActionBar actionBar = (ActionBar) getActivity().findViewById(R.id.actionbar);
			actionBar.removeLeftButton();
			actionBar.removeRightButton();

			actionBar.createRightButton(R.drawable.ic_refresh, new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Passes true as forceCreation to the adapter's createRequest, unlike the
					// automatic reload below, which passes false.
					startSnapshotSearch(null, false, null, mLanguage, true);
				}
			});
			startSnapshotSearch(null, false, null, mLanguage, false);
		}
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		ListView listView = (ListView) view.findViewById(R.id.store_listview);
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// showFooter finds this row again by R.id.more_guides to toggle it after each search.
		View footer = inflater.inflate(R.layout.more_guides, null, false);
		listView.addFooterView(footer);
		footer.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// With pagination true, the request is built from the tab's stored pagination
				// query string and results are appended rather than replacing the list.
				startSnapshotSearch(null, true, null, mLanguage, false);
			}
		});

		// Shared by every SnapshotDto created in onFinish; it opens the preview with request code
		// 0, whose result onActivityResult handles.
		onClickSnapshotListener = new SimpleDtoAdapter.OnClickListener() {

			@Override
			public void onClick(AbstractDto<?> dto, SimpleDtoAdapter<?, ?> adapter, View clickedView) {
				Intent intent = new Intent(getActivity(), GuidePreviewActivity.class);
				intent.putExtra("Extra_Snapshot", ((SnapshotDto) dto).getItem());
				startActivityForResult(intent, 0);
			}
		};


		languageAdapter = new SimpleDtoAdapter<Language, LanguageDto>(getActivity());
		adapters = new SparseArray<SnapshotDtoAdapter<Snapshot, SnapshotDto>>();
		adapters.append(R.id.store_proximity_radiobutton, new SnapshotDtoLocationAdapter<Snapshot, SnapshotDto>(
				getActivity(), Mode.LIST));
		adapters.append(R.id.store_news_radiobutton, new SnapshotDtoAdapter<Snapshot, SnapshotDto>(getActivity(),
				Mode.LIST));
		adapters.append(R.id.store_high_radiobutton, new SnapshotDtoAdapter<Snapshot, SnapshotDto>(getActivity(),
				Mode.HIGH));
		adapters.append(R.id.store_top_radiobutton, new SnapshotDtoAdapter<Snapshot, SnapshotDto>(getActivity(),
				Mode.TOP));

		// Default tab until the user picks another.
		lastRadioButtonIdSelected = R.id.store_proximity_radiobutton;

		final EditText filterEditText = (EditText) view.findViewById(R.id.store_filter_edittext);
		filterEditText.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Passes the typed text as a non-null filter, so the adapter's last filter is not
				// reloaded into the field.
				startSnapshotSearch(null, false, v.getText().toString(), mLanguage, false);
				return true;
			}
		});
		filterEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The clear icon is visible only while the field holds text.
				if (filterEditText.getText() == null || "".equals(filterEditText.getText().toString())) {
					view.findViewById(R.id.store_clear_imageview).setVisibility(View.GONE);
				}
				else {
					view.findViewById(R.id.store_clear_imageview).setVisibility(View.VISIBLE);
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		final ImageView flagImageView = (ImageView) view.findViewById(R.id.store_fragment_flag_filter);
		flagImageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// The first tap downloads the languages before showing the picker; later taps
				// reuse the filled adapter.
				if (languageAdapter.getCount() == 0) {

					final Dialog dialog = DialogHelper.showProgressDialog(getActivity(), getString(R.string.please_wait));
					LanguagesListRequest languagesRequest = new LanguagesListRequest();
					languagesRequest.setOnFinishListener(new OnFinishListener<List<Language>>() {

						@Override
						public void onFinish(List<Language> response, boolean isCached) {
							dialog.dismiss();
							// set the global language
							Language language = new Language();
							// A synthetic "global" entry goes first so the user can drop the
							// language filter.
							language.setGlobal(true);
							language.setName(getString(R.string.global_flag));
							languageAdapter.add(new LanguageDto(language));
							for (Language l : response) {
								languageAdapter.add(new LanguageDto(l));
							}
							DialogHelper.showListDialog(getActivity(), getString(R.string.dialog_select_language),
									languageAdapter, new OnListItemSelectedlistener<Language>() {

										@Override
										public void onSelected(AbstractDto<Language> dto) {
											mLanguage = dto.getItem();
											ImageView imageView = (ImageView) view
													.findViewById(R.id.store_fragment_flag_filter);
											// Picking the global entry sets mLanguage back to
											// null, so searches send no language, and shows the
											// multi-language flag; any other entry loads that
											// language's icon into the flag.
											if (mLanguage.isGlobal()) {
												mLanguage = null;
												imageView.setImageResource(R.drawable.jeco_multilang_flag);
											}
											else {
												ImageHelper.using(JecoApp.getBFC()).load(mLanguage.getIcon2xPath())
														.with(JecoApp.getFlagNetConfig()).into(imageView);
											}
											// Reruns the current tab with the new language and
											// forceCreation true.
											refreshData();
										}
									});
						}
					});
					languagesRequest.setOnErrorListener(new OnErrorListener() {

						@Override
						public void onError(BlowFishError error) {
							dialog.dismiss();
							UiThread.run(getActivity(), new Runnable() {

								@Override
								public void run() {
									DialogHelper.showDialog(getActivity(),
											getString(R.string.problemi_di_connessione), null);
								}
							});
						}
					});
					// Started only after both listeners are attached.
					JecoApp.getBFC().start(languagesRequest);
				}
				else {
					DialogHelper.showListDialog(getActivity(), getString(R.string.dialog_select_language),
							languageAdapter, new OnListItemSelectedlistener<Language>() {

								@Override
								public void onSelected(AbstractDto<Language> dto) {
									mLanguage = dto.getItem();
									ImageView imageView = (ImageView) view.findViewById(R.id.store_fragment_flag_filter);
									if (mLanguage.isGlobal()) {
										mLanguage = null;
										imageView.setImageResource(R.drawable.jeco_multilang_flag);
									}
									else {
										ImageHelper.using(JecoApp.getBFC()).load(mLanguage.getIcon2xPath())
												.with(JecoApp.getFlagNetConfig()).into(imageView);
									}
									refreshData();
								}
							});
				}
			}
		});

		getActivity().findViewById(R.id.store_clear_imageview).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				((EditText) getActivity().findViewById(R.id.store_filter_edittext)).setText("");
				// The filter passed is the empty string, not null, so the search runs unfiltered
				// instead of restoring the adapter's last filter.
				startSnapshotSearch(null, false, filterEditText.getText().toString(), mLanguage, false);
			}
		});

		OnClickListener listener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The clicked button itself is passed, so its id picks the new tab's adapter.
				startSnapshotSearch(v, false, null, mLanguage, false);
			}
		};

		getActivity().findViewById(R.id.store_proximity_radiobutton).setOnClickListener(listener);
		getActivity().findViewById(R.id.store_news_radiobutton).setOnClickListener(listener);
		getActivity().findViewById(R.id.store_high_radiobutton).setOnClickListener(listener);
		getActivity().findViewById(R.id.store_top_radiobutton).setOnClickListener(listener);

	}

	private Language mLanguage;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The cast requires the host activity to be MainActivity.
		if (resultCode == GuidePreviewActivity.RESULT_GO_MY_GUIDES) {
			((MainActivity) getActivity()).goToMyGuidesFragment(true);
		}
	}

	/**
	 * Any exception is printed and swallowed, leaving the field as it was.
	 */
	protected void showDialog() {
		try {
			dialog = ProgressDialog.show(getActivity(), "", getString(R.string.please_wait));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void hideDialog() {
		try {
			dialog.dismiss();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows a message and stops when the network is unreachable. A null radioButton falls back to
	 * the group's checked button and returns if none is checked. Otherwise it records the tab,
	 * shows progress, and builds either a page request from the stored query string or a fresh
	 * request. A null filter means the tab's last filter, which is also written back into the
	 * field.
	 */
	public void startSnapshotSearch(View radioButton, final boolean pagination, String filter, Language language,
			boolean forceCreation) {
		if (NetworkHelper.networkIsUnreachable(getActivity())) {
			DialogHelper.showDialog(getActivity(), getString(R.string.non_sei_connesso), null);
			return;
		}

		if (radioButton == null) {
			RadioGroup radioGroup = (RadioGroup) getActivity().findViewById(R.id.store_radio_group);
			radioButton = getActivity().findViewById(radioGroup.getCheckedRadioButtonId());
			if (radioButton == null)
				return;
		}

		Log.d(TAG, "startSnapshotSearch " + radioButton.toString());

		// Adapters exist only for the four tab ids appended in onViewCreated.
		final SnapshotDtoAdapter<Snapshot, SnapshotDto> adapter = adapters.get(radioButton.getId());
		lastRadioButtonIdSelected = radioButton.getId();
		final ListView list = (ListView) getActivity().findViewById(R.id.store_listview);
		showDialog();
		// prepara la richiesta in base ai parametri della UI
		if (pagination) {
			// Without a stored pagination query string there is no request to run.
			if (adapter.getPaginationQueryString() != null) {
				snapshotRequest = new SnapshotRequest(adapter.getMode(), adapter.getPaginationQueryString());
			}
			else {
				snapshotRequest = null;
			}
		}
		else {
			EditText filterEditText = (EditText) getActivity().findViewById(R.id.store_filter_edittext);
			if (filter == null) {
				filter = adapter.getLastFilter();
				filterEditText.setText(adapter.getLastFilter());
			}
			// Only the proximity tab sends a location: the last one LocationHelper holds.
			Location location = radioButton.getId() == R.id.store_proximity_radiobutton ? LocationHelper.get()
					.getLastLocation() : null;
			snapshotRequest = adapter.createRequest(location, null, filter, language, forceCreation);
		}
		// listener per la risposta
		OnFinishListener<List<Snapshot>> finishListener = new OnFinishListener<List<Snapshot>>() {

			@Override
			public void onFinish(List<Snapshot> response, boolean isCached) {
				// se è paginato allora aggiungo l'elenco sotto agli altri,
				// altrimenti cancello tutto e reimposto la lista
				if (!pagination)
					adapter.clear();
				for (Snapshot s : response) {
					adapter.add(new SnapshotDto(getActivity(), s, false, onClickSnapshotListener));
				}
				// accendi/spegni bottone per aggiungere altre guide
				// nella lista
				showFooter(list, snapshotRequest.hasPagination());
				adapter.notifyDataSetChanged();
				// Stored so the next footer click can request the following page; after the last
				// page the tab has none.
				if (snapshotRequest.hasPagination()) {
					adapter.setPaginationQueryString(snapshotRequest.getPagination().getPaginationQueryString());
				}
				else {
					adapter.setPaginationQueryString(null);
				}
				hideDialog();
			}
		};

		OnErrorListener errorListener = new OnErrorListener() {

			@Override
			public void onError(BlowFishError error) {
				hideDialog();
				DialogHelper.showDialog(getActivity(), getString(R.string.problemi_di_connessione), null);
			}
		};

		OnStopListener stopListener = new OnStopListener() {

			@Override
			public void onStop() {
				hideDialog();
			}
		};

		// A new search swaps the list to this tab's adapter; a page request keeps it and appends.
		if (!pagination) {
			list.setAdapter(adapter);
		}

		// Hidden while loading; onFinish shows it again if the response reports more pages.
		showFooter(list, false);

		// A null request happens only when paging with no stored query string, for example a
		// footer click after the last page set it to null. The footer then stays hidden and the
		// dialog closes without any network call.
		if (snapshotRequest == null) {
			showFooter(list, adapter.getPaginationQueryString() != null);
			dialog.dismiss();
		}
		else {
			snapshotRequest.setOnFinishListener(finishListener);
			snapshotRequest.setOnErrorListener(errorListener);
			snapshotRequest.setOnStopListener(stopListener);
			JecoApp.getBFC().start(snapshotRequest);
		}
	}

	/**
	 * Reloads the current tab with the current language and forceCreation true.
	 */
	public void refreshData() {
		startSnapshotSearch(null, false, null, mLanguage, true);
	}

	private void showFooter(ListView list, boolean show) {
		View footer = getActivity().findViewById(R.id.more_guides);
		if (show) {
			footer.setVisibility(View.VISIBLE);
		}
		else {
			// GONE removes the row from layout instead of leaving blank space.
			footer.setVisibility(View.GONE);
		}
	}

}
