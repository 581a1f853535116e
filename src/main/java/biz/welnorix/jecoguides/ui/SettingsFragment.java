/*
 * Shows and edits the app's user settings: distance unit, map layout, number of points of
 * interest, auto view, linked Facebook and Twitter accounts, a guide language and paged "about"
 * screens. Each choice dialog writes the pick into the shared field selectedValue, and only the
 * "done" button saves it to JecoPreferences before refreshUI redraws every label from the stored
 * values. Social logins send their tokens to the server through updateUserData, and the about
 * buttons fill a pager overlay that onBackPressed can close. Whether the build is stand-alone
 * decides which rows are shown.
 */
package biz.welnorix.jecoguides.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import biz.welnorix.jecoguides.JecoApp;
import biz.welnorix.jecoguides.JecoPreferences;
import biz.welnorix.jecoguides.R;
import biz.welnorix.jecoguides.dto.LanguageDto;
import biz.welnorix.jecoguides.models.Language;
import biz.welnorix.jecoguides.net.api.LanguagesListRequest;
import biz.welnorix.jecoguides.net.api.UpdateUserRequest;
import biz.welnorix.jecoguides.social.SocialHelper;
import biz.welnorix.jecoguides.ui.widgets.AboutFragment;
import biz.welnorix.jecoguides.ui.widgets.ActionBar;

import it.app3.android.blowfish.OnErrorListener;
import it.app3.android.blowfish.OnFinishListener;
import it.app3.android.blowfish.exception.BlowFishError;
import it.app3.android.log.Log;
import it.app3.android.ut.adapter.AbstractDto;
import it.app3.android.ut.adapter.FragmentPagerAdapter;
import it.app3.android.ut.adapter.SimpleDtoAdapter;
import it.app3.android.ut.helper.DialogHelper;
import it.app3.android.ut.helper.UiThread;

import java.util.List;

public class SettingsFragment extends Fragment {

	protected static final String TAG = SettingsFragment.class.getSimpleName();
	/**
	 * Pending choice of the open dialog, written by its item listener and saved by its "done"
	 * button. It holds a preference value, not always a list index: for the POI dialog it is 20,
	 * 35 or 50.
	 */
	private int selectedValue;
	private JecoPreferences prefs;
	/**
	 * Pages of the about overlay; it is created at the end of onViewCreated, and each about button
	 * clears and refills it.
	 */
	private FragmentPagerAdapter adapter;
	/**
	 * Cache of installed languages for the language dialog; an empty adapter means the list must
	 * be fetched again.
	 */
	protected SimpleDtoAdapter<Language, LanguageDto> languageAdapter;
	/**
	 * Guide whose installed languages filter the language list, read from the host activity after
	 * each fetch.
	 */
	protected int mGuideId;
	protected SimpleDtoAdapter<Language, LanguageDto> mLanguageAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.settings_fragment, null);
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Created before refreshUI and the listeners so that the language dialog finds it empty on
		// first use.
		languageAdapter = new SimpleDtoAdapter<Language, LanguageDto>(getActivity());

		prefs = new JecoPreferences(getActivity());

		// Fills the labels from stored preferences before any listener can change them.
		refreshUI();

		view.findViewById(R.id.settings_unit_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// start from the stored value so "done" without a choice keeps it
				selectedValue = prefs.getUnit();
				// The stored unit index doubles as the preselected item, so 0 shows metres and 1
				// miles as checked.
				showDialog(getActivity(), //
						getString(R.string.unita_di_misura), //
						new String[] { getString(R.string.distanza_in_metri), getString(R.string.distanza_in_miglia) }, //
						prefs.getUnit(), //
						R.id.settings_unit_button, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								selectedValue = which;
							}
						});
			}
		});

		view.findViewById(R.id.settings_map_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same reset as the unit dialog, so pressing "done" without a tap saves the map
				// layout unchanged.
				selectedValue = prefs.getMapLayout();
				showDialog(getActivity(), //
						getString(R.string.google_map), //
						new String[] { getString(R.string.standard), getString(R.string.satellite), getString(R.string.hybrid), getString(R.string.terrain) }, //
						prefs.getMapLayout(), //
						R.id.settings_map_button, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								selectedValue = which;
							}
						});
			}
		});

		view.findViewById(R.id.settings_number_poi_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// selectedIndex is the list position, selectedValue the number of POIs
				int selectedIndex;
				// Any stored count other than 20 or 35 falls to the last item: a stored 42
				// preselects index 2 and sets selectedValue to 50, so "done" saves 50.
				if (prefs.getNumberPoi() == 20) {
					selectedIndex = 0;
					selectedValue = 20;
				} else if (prefs.getNumberPoi() == 35) {
					selectedIndex = 1;
					selectedValue = 35;
				} else {
					selectedIndex = 2;
					selectedValue = 50;
				}

				showDialog(getActivity(), //
						getString(R.string.numero_di_poi), //
						new String[] { getString(R.string._20_punti), getString(R.string._35_punti), getString(R.string._50_punti) }, //
						selectedIndex, //
						R.id.settings_number_poi_button, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Maps the list index back to a count, for example a tap on item 1
								// gives 35.
								if (which == 0) {
									selectedValue = 20;
								} else if (which == 1) {
									selectedValue = 35;
								} else {
									selectedValue = 50;
								}
							}
						});
			}
		});

		final ToggleButton toggle = (ToggleButton) view.findViewById(R.id.settings_auto_view_togglebutton);
		view.findViewById(R.id.settings_auto_view_togglebutton).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View clickedView) {
				// The toggle has already flipped when the click arrives, so isChecked gives the
				// new state, stored as 1 or 0; refreshUI then sets the toggle again from the
				// stored value.
				if (toggle.isChecked()) {
					prefs.setAutoView(1);
					refreshUI();
				} else {
					prefs.setAutoView(0);
					refreshUI();
				}
			}
		});

		Button buttonFacebook = (Button) view.findViewById(R.id.button_facebook);
		buttonFacebook.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View clickedView) {
				// With a saved session the button unlinks the account after confirmation; without
				// one it starts a login.
				if (SocialHelper.isFacebookSessionSaved()) {
					DialogHelper.showDialog(getActivity(), //
							getActivity().getString(R.string.sei_sicuro_di_voler_disconnettere_l_account_facebook), //
							getActivity().getString(R.string.disconnetti_facebook), //
							getActivity().getString(R.string.annulla),//
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Only the confirm button clears the data; cancel leaves the
									// session and the shown name unchanged.
									if (which == DialogInterface.BUTTON_POSITIVE) {
										SocialHelper.clearFacebookData();
										UiThread.run(getActivity(), new Runnable() {

											@Override
											public void run() {
												((TextView) getActivity().findViewById(R.id.facebook_name_textview)).setText("");
											}
										});
									}
								}
							});
				} else {
					// Login callbacks may arrive off the UI thread, so each view update is posted
					// through UiThread.
					SocialHelper.authorizeFacebook(getActivity(), new SocialHelper.AuthListener() {

						@Override
						public void onAuthFailure() {
							UiThread.run(getActivity(), new Runnable() {

								@Override
								public void run() {
									((TextView) getActivity().findViewById(R.id.facebook_name_textview)).setText("");
								}
							});

						}

						@Override
						public void onAuthComplete(final String name, String token, String secret) {
							UiThread.run(getActivity(), new Runnable() {

								@Override
								public void run() {
									((TextView) getActivity().findViewById(R.id.facebook_name_textview)).setText(name);
								}
							});
							// Only the Facebook token and name are sent; the secret is not used
							// and the Twitter fields stay null.
							updateUserData(token, name, null, null, null);
						}
					});
				}
			}
		});

		Button buttonTwitter = (Button) view.findViewById(R.id.button_twitter);
		buttonTwitter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View clickedView) {
				if (SocialHelper.isTwitterSessionSaved()) {
					DialogHelper.showDialog(getActivity(), //
							getActivity().getString(R.string.sei_sicuro_di_voler_disconnettere_l_account_twitter), //
							getActivity().getString(R.string.disconnetti_twitter), //
							getActivity().getString(R.string.annulla),//
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (which == DialogInterface.BUTTON_POSITIVE) {
										SocialHelper.clearTwitterData();
										UiThread.run(getActivity(), new Runnable() {

											@Override
											public void run() {
												((TextView) getActivity().findViewById(R.id.twitter_name_textview)).setText("");
											}
										});
									}
								}
							});
				} else {
					SocialHelper.authorizeTwitter(getActivity(), new SocialHelper.AuthListener() {

						@Override
						public void onAuthFailure() {
							Log.d(TAG, "onAuthFailure");
							UiThread.run(getActivity(), new Runnable() {

								@Override
								public void run() {
									((TextView) getActivity().findViewById(R.id.twitter_name_textview)).setText("");
								}
							});
						}

						@Override
						public void onAuthComplete(final String screenName, String token, String secret) {
							Log.d(TAG, "onAuthComplete " + screenName);
							UiThread.run(getActivity(), new Runnable() {

								@Override
								public void run() {
									((TextView) getActivity().findViewById(R.id.twitter_name_textview)).setText(screenName);
								}
							});
							// Twitter needs both token and secret, plus the screen name; the
							// Facebook fields stay null.
							updateUserData(null, null, token, secret, screenName);
						}
					});
				}
			}
		});

		final FrameLayout settingsMailLayout = (FrameLayout) view.findViewById(R.id.settings_mail_layout);

		final Button buttonAboutGuide = (Button) view.findViewById(R.id.button_about_guide);
		buttonAboutGuide.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View clickedView) {
				// Clearing first keeps pages from piling up when the overlay is opened more than
				// once.
				adapter.clear();
				adapter.add(new AboutFragment(getActivity(), R.drawable.aboutjeco_bg_01));
				adapter.add(new AboutFragment(getActivity(), R.drawable.aboutjeco_bg_02));
				ViewPager pager = (ViewPager) getActivity().findViewById(R.id.settings_pager);
				pager.setAdapter(adapter);
				// Pages are added before the dots are built, because setupPagerDots makes one dot
				// per page in the adapter.
				adapter.notifyDataSetChanged();
				setupPagerDots();

				// The overlay stays visible until onBackPressed hides it.
				getActivity().findViewById(R.id.pager_layout).setVisibility(View.VISIBLE);

				createAboutActionBar();
			}
		});

		final LinearLayout settingsSocialLayout = (LinearLayout) view.findViewById(R.id.settings_social_layout);
		final Button buttonAboutApp = (Button) view.findViewById(R.id.button_about_app);

		// Only the full app offers the app tour and the social and mail rows; the stand-alone
		// build keeps the language row instead.
		if (!JecoApp.isStandAlone()) {
			buttonAboutApp.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View clickedView) {
					adapter.clear();
					adapter.add(new AboutFragment(getActivity(), R.drawable.aboutapp_bg_01));
					adapter.add(new AboutFragment(getActivity(), R.drawable.aboutapp_bg_02));
					adapter.add(new AboutFragment(getActivity(), R.drawable.aboutapp_bg_03));
					adapter.add(new AboutFragment(getActivity(), R.drawable.aboutapp_bg_04));
					adapter.add(new AboutFragment(getActivity(), R.drawable.aboutapp_bg_05));
					adapter.add(new AboutFragment(getActivity(), R.drawable.aboutapp_bg_06));
					ViewPager pager = (ViewPager) getActivity().findViewById(R.id.settings_pager);
					pager.setAdapter(adapter);
					adapter.notifyDataSetChanged();
					setupPagerDots();

					getActivity().findViewById(R.id.pager_layout).setVisibility(View.VISIBLE);

					createAboutActionBar();
				}
			});

			buttonAboutApp.setVisibility(View.VISIBLE);
			// The language row picks an installed language of the stand-alone build's guide.
			view.findViewById(R.id.settings_language_layout).setVisibility(View.GONE);
		} else {
			// In the stand-alone build the guide button is the only about button, so it gets the
			// plain button background.
			buttonAboutGuide.setBackgroundResource(R.drawable.button);

			view.findViewById(R.id.settings_mail_title_textview).setVisibility(View.GONE);
			settingsSocialLayout.setVisibility(View.GONE);
			buttonAboutApp.setVisibility(View.GONE);
			settingsMailLayout.setVisibility(View.GONE);
		}

		// LANGUAGE
		this.mLanguageAdapter = new SimpleDtoAdapter<Language, LanguageDto>(getActivity());

		final Button settingsLanguageButton = (Button) view.findViewById(R.id.settings_language_button);
		// The label keeps its layout text until a language key has been stored.
		if (prefs.getLanguage() != null) {
			settingsLanguageButton.setText(prefs.getLanguage());
		}
		settingsLanguageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showLanguageSelectionDialog();
			}
		});
		// END LANGUAGE

		adapter = new FragmentPagerAdapter(getActivity().getSupportFragmentManager());

		((TextView) getActivity().findViewById(R.id.facebook_name_textview)).setText(SocialHelper.getFacebookName());
		((TextView) getActivity().findViewById(R.id.twitter_name_textview)).setText(SocialHelper.getTwitterName());
	}

	/**
	 * Sends linked account data for the logged-in user; with no stored user id nothing is sent and
	 * no dialog appears. The progress dialog is closed on both success and error, and the server's
	 * reply is not used.
	 */
	private void updateUserData(String fbToken, String fbUsername, String twToken, String twSecret, String twUsername) {
		Integer userId = JecoApp.retrieveUserId();

		if (userId != null) {
			final ProgressDialog dialog = ProgressDialog.show(getActivity(), "", getString(R.string.please_wait));
			UpdateUserRequest updateUserRequest = new UpdateUserRequest(userId, fbUsername, fbToken, twToken, twSecret, twUsername);
			updateUserRequest.setOnFinishListener(new OnFinishListener<Integer>() {

				@Override
				public void onFinish(Integer response, boolean fromCache) {
					dialog.dismiss();
				}
			});
			updateUserRequest.setOnErrorListener(new OnErrorListener() {

				@Override
				public void onError(BlowFishError error) {
					dialog.dismiss();
				}
			});
			JecoApp.getBFC().start(updateUserRequest);
		}
	}

	/**
	 * Builds one dot per adapter page with only the first enabled, matching the pager's start on
	 * page 0.
	 */
	private LinearLayout setupPagerDots() {
		LinearLayout dotsLayout = (LinearLayout) getActivity().findViewById(R.id.pager_counter_layout);
		dotsLayout.removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++) {
			ImageView spot = new ImageView(getActivity());
			spot.setImageResource(R.drawable.spot_pager);
			spot.setEnabled(i == 0);
			dotsLayout.addView(spot);
		}
		return dotsLayout;
	}

	/**
	 * Redraws every label from a fresh JecoPreferences read, so it also shows values changed
	 * elsewhere. A map layout outside 0 to 3 or a POI count other than 20, 35 or 50 leaves that
	 * label unchanged.
	 */
	private void refreshUI() {

		JecoPreferences prefs = new JecoPreferences(getActivity());

		// Guests have no account mail, so the mail title and row are hidden instead of filled.
		if (!JecoApp.isGuest()) {
			((TextView) getActivity().findViewById(R.id.settings_mail_textview)).setText(JecoApp.getUsername());
		} else {
			getActivity().findViewById(R.id.settings_mail_title_textview).setVisibility(View.GONE);
			getActivity().findViewById(R.id.settings_mail_layout).setVisibility(View.GONE);
		}

		((TextView) getActivity().findViewById(R.id.settings_unit_textview)).setText(prefs.getUnit() == 0 ? getString(R.string.distanza_in_metri)
				: getString(R.string.distanza_in_miglia));

		String layout;
		switch (prefs.getMapLayout()) {
		case 0:
			layout = getString(R.string.standard);
			((TextView) getActivity().findViewById(R.id.settings_map_textview)).setText(layout);
			break;

		case 1:
			layout = getString(R.string.satellite);
			((TextView) getActivity().findViewById(R.id.settings_map_textview)).setText(layout);
			break;

		case 2:
			layout = getString(R.string.hybrid);
			((TextView) getActivity().findViewById(R.id.settings_map_textview)).setText(layout);
			break;

		case 3:
			layout = getString(R.string.terrain);
			((TextView) getActivity().findViewById(R.id.settings_map_textview)).setText(layout);
			break;
		}

		String poi;
		switch (prefs.getNumberPoi()) {
		case 20:
			poi = getString(R.string._20_punti);
			((TextView) getActivity().findViewById(R.id.settings_number_poi_textview)).setText(poi);
			break;

		case 35:
			poi = getString(R.string._35_punti);
			((TextView) getActivity().findViewById(R.id.settings_number_poi_textview)).setText(poi);
			break;

		case 50:
			poi = getString(R.string._50_punti);
			((TextView) getActivity().findViewById(R.id.settings_number_poi_textview)).setText(poi);
			break;
		}

		ToggleButton toggle = (ToggleButton) getActivity().findViewById(R.id.settings_auto_view_togglebutton);
		toggle.setChecked(prefs.getAutoView() == 1);

		ViewPager pager = (ViewPager) getActivity().findViewById(R.id.settings_pager);
		// Keeps the dots in step with the page: when page 2 of the six-page app tour is selected,
		// only the third dot is enabled.
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int page) {
				LinearLayout layout = (LinearLayout) getActivity().findViewById(R.id.pager_counter_layout);
				for (int i = 0; i < layout.getChildCount(); i++) {
					layout.getChildAt(i).setEnabled(i == page);
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

	}

	/**
	 * Shows a single-choice dialog with selectedItem checked. Each tap calls actionListener, and
	 * the chosen value is saved only on "done", to the preference that idButton names. Cancel or
	 * dismissal leaves prefs untouched, and an idButton outside the three known ids saves nothing
	 * but still refreshes.
	 */
	private void showDialog(Context context, //
			String title, //
			String[] items, //
			int selectedItem, final int idButton, //
			DialogInterface.OnClickListener actionListener) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		// The item listener only records the tap; it does not close the dialog or save anything.
		builder.setSingleChoiceItems(items, selectedItem, actionListener);
		builder.setNegativeButton(R.string.annulla, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setPositiveButton(R.string.fatto, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (idButton == R.id.settings_unit_button) {
					prefs.setUnit(selectedValue);
				} else if (idButton == R.id.settings_map_button) {
					prefs.setMapLayout(selectedValue);
				} else if (idButton == R.id.settings_number_poi_button) {
					prefs.setNumberPoi(selectedValue);
				}
				// Redraws labels so the saved choice shows right after the dialog closes.
				refreshUI();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// When the fragment is shown again it restores the plain action bar and rereads
		// preferences.
		if (!hidden) {
			createActionBar();
			refreshUI();
		}
	}

	/**
	 * Plain settings bar: no buttons on either side.
	 */
	private void createActionBar() {
		ActionBar actionBar = (ActionBar) getActivity().findViewById(R.id.settings_actionbar);
		actionBar.removeLeftButton();
		actionBar.removeRightButton();
	}

	/**
	 * Action bar for the about overlay, with one right button that opens a feedback mail.
	 */
	private void createAboutActionBar() {
		ActionBar actionBar = (ActionBar) getActivity().findViewById(R.id.settings_actionbar);
		actionBar.removeLeftButton();
		actionBar.removeRightButton();

		actionBar.createRightButton(getString(R.string.scrivici), new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Send feedback mail
				Intent intent = new Intent(Intent.ACTION_SEND);
				// This MIME type makes the chooser offer mail apps rather than every app that can
				// share text.
				intent.setType("message/rfc822");
				intent.putExtra(Intent.EXTRA_EMAIL, new String[] { getString(R.string.mail_feedback_settings_address) });
				intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.mail_feedback_settings_subject));
				startActivity(Intent.createChooser(intent, getString(R.string.select_mail_client)));
			}
		});
	}

	/**
	 * Returns true when it consumed the press by closing the about overlay and restoring the plain
	 * bar; returns false when the overlay was already hidden.
	 */
	public boolean onBackPressed() {
		boolean canHandle = false;
		FrameLayout framePager = (FrameLayout) getActivity().findViewById(R.id.pager_layout);
		if (framePager.getVisibility() == View.VISIBLE) {
			getActivity().findViewById(R.id.pager_layout).setVisibility(View.GONE);
			canHandle = true;
			createActionBar();
		}
		return canHandle;
	}

	private void showLanguageSelectionDialog() {
		// c'è già stata una query per recuperare le lingue installate?
		if (languageAdapter.getCount() == 0) {
			// The first open fetches the full language list; later opens reuse the filled adapter.
			final Dialog dialog = DialogHelper.showProgressDialog(getActivity(), getString(R.string.please_wait));

			LanguagesListRequest request = new LanguagesListRequest();
			request.setOnFinishListener(new OnFinishListener<List<Language>>() {

				@Override
				public void onFinish(List<Language> response, boolean fromCache) {

					dialog.dismiss();

					// The host is a StandAloneSettingsActivity: the normal build hides the
					// language row.
					StandAloneSettingsActivity act = (StandAloneSettingsActivity) getActivity();
					// The guide id is read from the host each time the list is fetched, before it
					// is used to filter.
					SettingsFragment.this.mGuideId = act.getGuideId();
					// Lingue già installate
					List<String> availableLanguages = JecoApp.getDM(getActivity()).getGuideInstalledLanguages(mGuideId);

					// visualizzo nella lista solo le lingue installate
					for (Language language : response) {
						// Only languages whose key is installed for this guide are added; if none
						// match, the adapter stays empty and the next click fetches again.
						if (availableLanguages.contains(language.getKey())) {
							languageAdapter.add(new LanguageDto(language));
						}
					}

					DialogHelper.showListDialog(getActivity(), //
							getString(R.string.dialog_select_language), //
							languageAdapter, //
							new DialogHelper.OnListItemSelectedlistener<Language>() {

								@Override
								public void onSelected(AbstractDto<Language> dto) {
									Language language = dto.getItem();
									// The key is stored and also returned to the caller with
									// RESULT_OK before the activity finishes.
									prefs.setLanguage(language.getKey());

									Intent intent = new Intent();
									intent.putExtra("ExtraGuideStandAloneLanguageString", language.getKey());
									getActivity().setResult(Activity.RESULT_OK, intent);
									getActivity().finish();
								}
							});
				}
			});
			request.setOnErrorListener(new OnErrorListener() {

				@Override
				public void onError(BlowFishError error) {
					// The progress dialog is closed before the error message, so the two dialogs
					// never overlap.
					dialog.dismiss();
					UiThread.run(getActivity(), new Runnable() {

						@Override
						public void run() {
							DialogHelper.showDialog(getActivity(), //
									getString(R.string.problemi_di_connessione), //
									null);
						}
					});
				}
			});
			JecoApp.getBFC().start(request);
		} else {
			// Cached path: same list and selection handling as after a fetch, with no network
			// call.
			DialogHelper.showListDialog(getActivity(), //
					getString(R.string.dialog_select_language), //
					languageAdapter, //
					new DialogHelper.OnListItemSelectedlistener<Language>() {

						@Override
						public void onSelected(AbstractDto<Language> dto) {
							Language language = dto.getItem();
							prefs.setLanguage(language.getKey());

							Intent intent = new Intent();
							intent.putExtra("ExtraGuideStandAloneLanguageString", language.getKey());
							getActivity().setResult(Activity.RESULT_OK, intent);
							getActivity().finish();
						}
					});
		}
	}
}
