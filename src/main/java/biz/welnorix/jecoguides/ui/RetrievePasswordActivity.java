/*
 * Asks the server to start password recovery for an email address. The retrieve button runs
 * validate, then retrievePass sends a PasswordRequest through JecoApp.getBFC() behind a progress
 * dialog. Success shows a confirmation whose button closes the activity; failure shows an error
 * dialog and leaves the form open for another try.
 */
package biz.welnorix.jecoguides.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import biz.welnorix.jecoguides.JecoApp;
import biz.welnorix.jecoguides.R;
import biz.welnorix.jecoguides.net.api.PasswordRequest;

import it.app3.android.blowfish.OnErrorListener;
import it.app3.android.blowfish.OnFinishListener;
import it.app3.android.blowfish.exception.BlowFishError;
import it.app3.android.ut.helper.DialogHelper;
import it.app3.android.ut.widgets.ValidatedEditText;
import it.app3.android.ut.widgets.validators.EmailValidator;

public class RetrievePasswordActivity extends Activity {
    protected static final String TAG = RetrievePasswordActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.retrive_password_activity);

        EmailValidator emailValidator = new EmailValidator(this);
        emailValidator.setErrorMessage(getString(R.string.username_error));
        ((ValidatedEditText)findViewById(R.id.retrieve_email_edittext)).addValidator(emailValidator);

        findViewById(R.id.retrieve_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validate()) {
                    retrievePass();
                }
            }
        });
    }

    private boolean validate() {
        // Returns the verdict of the field's own validators, so the single EmailValidator added in
        // onCreate decides whether a request is sent.
        return ((ValidatedEditText) findViewById(R.id.retrieve_email_edittext)).validate();
    }

    private void retrievePass() {
        String email = ((ValidatedEditText)findViewById(R.id.retrieve_email_edittext)).getText().toString();
        final ProgressDialog dialog = ProgressDialog.show(this, "", getString(R.string.please_wait));
        PasswordRequest passwordRequest = new PasswordRequest(email);
        // The Boolean response is not inspected; reaching onFinish alone counts as success.
        passwordRequest.setOnFinishListener(new OnFinishListener<Boolean>() {
            @Override
            public void onFinish(Boolean response, boolean fromCache) {
                dialog.dismiss();
                DialogHelper.showDialog(
                        RetrievePasswordActivity.this,
                        getString(R.string.riceverai_a_breve_una_email_con_le_istruzioni_grazie),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The activity finishes only when the user dismisses the
                                // confirmation, not when the request completes.
                                RetrievePasswordActivity.this.finish();
                            }
                        });
            }
        });
        passwordRequest.setOnErrorListener(new OnErrorListener() {
            @Override
            public void onError(BlowFishError error) {
                // Dismissed first so the progress dialog does not stay over the error dialog.
                dialog.dismiss();
                DialogHelper.showDialog(
                        RetrievePasswordActivity.this,
                        getString(R.string.impossibile_recuperare_la_password_controllare_l_email_e_riprovare_grazie),
                        null);
            }
        });
        JecoApp.getBFC().start(passwordRequest);
    }


}
