/*
 * Lets the user type a message and submit it as a SendMailRequest, optionally tied to a guide id
 * passed in the launching intent. onCreate reads the id, adds a confirm button to the custom
 * action bar and re-checks on every text change whether that button should be enabled. Pressing it
 * calls sendMessage, which shows a progress dialog, builds the request and hands it to the app's
 * request runner with finish and error listeners. Both listeners dismiss the same progress dialog
 * before showing their own message.
 */
package biz.welnorix.jecoguides.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import biz.welnorix.jecoguides.JecoApp;
import biz.welnorix.jecoguides.R;
import biz.welnorix.jecoguides.net.api.SendMailRequest;
import biz.welnorix.jecoguides.ui.widgets.ActionBar;

import it.app3.android.blowfish.OnErrorListener;
import it.app3.android.blowfish.OnFinishListener;
import it.app3.android.blowfish.exception.BlowFishError;
import it.app3.android.ut.helper.DialogHelper;

public class SendMessageActivity extends Activity {
	@SuppressWarnings("unused")
	protected static final String TAG = SendMessageActivity.class
			.getSimpleName();
	public final static String EXTRA_IDGUIDE_INT = "Extra_IdGuide_Int";
	/**
	 * Stays 0 when the intent has no extras or no guide key, and sendMessage reads 0 as no guide.
	 */
	private int idGuide = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.send_message_activity);

		Bundle extras = this.getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey(EXTRA_IDGUIDE_INT)) {
				this.idGuide = extras.getInt(EXTRA_IDGUIDE_INT);
			}
		}

		ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);

		actionBar.createRightButton(
				getString(R.string.conferma), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						sendMessage();
					}
				}).setId(R.id.send_button);
		enableSendButton();

		((EditText) findViewById(R.id.send_message_edit_edittext))
				.addTextChangedListener(new TextWatcher() {
					@Override
					public void afterTextChanged(Editable s) {
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
						// Re-evaluated on each edit, so clearing the field by hand disables the
						// button again.
						enableSendButton();
					}
				});
	}

	private void enableSendButton() {
		EditText editText = (EditText) findViewById(R.id.send_message_edit_edittext);

		// The send button is only enabled when there is some text to send
		boolean enabled = !editText.getText().toString().equals("");

		findViewById(R.id.send_button).setEnabled(enabled);
	}

	private void sendMessage() {
		final EditText editText = (EditText) findViewById(R.id.send_message_edit_edittext);
		final ProgressDialog progressDialog = ProgressDialog.show(
				SendMessageActivity.this, "",
				getString(R.string.please_wait));

		final OnFinishListener<Boolean> finishListener = new OnFinishListener<Boolean>() {

			@Override
			public void onFinish(Boolean value, boolean isFromCache) {
				// On success the progress dialog closes and a confirmation dialog replaces it.
				progressDialog.dismiss();

				AlertDialog.Builder builder = new AlertDialog.Builder(
						SendMessageActivity.this);
				builder.setTitle(getString(R.string.jeco));
				builder.setMessage("\n"
						+ getString(R.string.invio_effettuato_con_successo)
						+ "\n");

				builder.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The activity closes only after the user acknowledges the success
								// message.
								finish();
							}
						});

				AlertDialog alert = builder.create();
				alert.show();
			}
		};
		OnErrorListener errorListener = new OnErrorListener() {
			@Override
			public void onError(BlowFishError error) {
				// The activity stays open with the typed text still in place, and the failure is
				// shown.
				progressDialog.dismiss();
				DialogHelper.showDialog(SendMessageActivity.this, getString(R.string.problemi_di_connessione), null);
			}
		};

		// A guide id of 0 means the message is not related to a guide
		SendMailRequest request;
		if (idGuide == 0) {
			// For example, idGuide 0 takes the one-argument constructor, while idGuide 42 passes
			// 42 as the second argument.
			request = new SendMailRequest(editText.getText().toString());
		} else {
			request = new SendMailRequest(editText.getText().toString(),
					idGuide);
		}

		request.setOnFinishListener(finishListener);
		request.setOnErrorListener(errorListener);
		// Both listeners are attached before start, so the runner already has them in place when
		// it reports a result.
		JecoApp.getBFC().start(request);
	}
}
