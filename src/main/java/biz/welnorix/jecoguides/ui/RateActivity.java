/*
 * Lets the user rate and comment on a guide whose id comes in the intent. The send button, added
 * to the custom ActionBar, is enabled only when the comment is non-empty and a non-zero guide id
 * was received; enableSendButton rechecks this on each text or rating change. Sending posts a
 * SetCommentRequest with the text and a whole-star rating and finishes with RESULT_OK on success,
 * or stays open with an error dialog.
 */
package biz.welnorix.jecoguides.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import biz.welnorix.jecoguides.JecoApp;
import biz.welnorix.jecoguides.R;
import biz.welnorix.jecoguides.net.api.SetCommentRequest;
import biz.welnorix.jecoguides.ui.widgets.ActionBar;

import it.app3.android.blowfish.OnErrorListener;
import it.app3.android.blowfish.OnFinishListener;
import it.app3.android.blowfish.exception.BlowFishError;
import it.app3.android.ut.helper.DialogHelper;

public class RateActivity extends Activity {
    protected static final String TAG = RateActivity.class.getSimpleName();
    public static final String EXTRA_IDGUIDE_INT = "Extra_IdGuide_Int";

    /**
     * Stays 0 when the extra is missing, and 0 keeps sending disabled.
     */
    private int idGuide;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rate_activity);

        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey(EXTRA_IDGUIDE_INT)) {
            this.idGuide = extras.getInt(EXTRA_IDGUIDE_INT);
        }

        ActionBar actionBar = (ActionBar)findViewById(R.id.actionbar);
        // The button returned by createRightButton gets the id send_button so enableSendButton can
        // find it; this must happen before the first enableSendButton call.
        actionBar.createRightButton(getString(R.string.conferma),new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendRate();
            }
        }).setId(R.id.send_button);
        enableSendButton();

        ((EditText)findViewById(R.id.rate_edit_edittext)).addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                enableSendButton();
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {}
        });

        ((RatingBar)findViewById(R.id.rate_value_ratingbar)).setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Snaps the rating to whole stars: 3.5 becomes 4 and 2.4 becomes 2, since
                // Math.round rounds halves up.
                ratingBar.setRating(Math.round(rating));
                enableSendButton();
            }
        });
    }

    private void enableSendButton() {
        EditText edit = ((EditText)findViewById(R.id.rate_edit_edittext));
        boolean enabled = false;
        // Only the comment text is checked; a rating of zero does not block sending.
        if (!edit.getText().toString().equals("")) {
            enabled = true;
        }
        if (this.idGuide == 0) {
            enabled = false;
        }
        findViewById(R.id.send_button).setEnabled(enabled);
    }

    private void sendRate() {
        final EditText edit = ((EditText)findViewById(R.id.rate_edit_edittext));
        final RatingBar ratingBar = ((RatingBar)findViewById(R.id.rate_value_ratingbar));
        final ProgressDialog dialog = ProgressDialog.show(this, "", getString(R.string.please_wait));
        // The rating is rounded again when sent, so the request always carries an integer.
        SetCommentRequest setCommentRequest = new SetCommentRequest(this.idGuide, edit.getText().toString(), Math.round(ratingBar.getRating()));
        setCommentRequest.setOnFinishListener(new OnFinishListener<Integer>() {
            @Override
            public void onFinish(Integer response, boolean fromCache) {
                dialog.dismiss();
                // The caller learns of success through RESULT_OK; on error the activity stays open
                // so the user can retry.
                RateActivity.this.setResult(Activity.RESULT_OK);
                RateActivity.this.finish();
            }
        });
        setCommentRequest.setOnErrorListener(new OnErrorListener() {
            @Override
            public void onError(BlowFishError error) {
                dialog.dismiss();
                DialogHelper.showDialog(
                        RateActivity.this,
                        getString(R.string.problemi_di_connessione),
                        null);
            }
        });
        JecoApp.getBFC().start(setCommentRequest);
    }
}
