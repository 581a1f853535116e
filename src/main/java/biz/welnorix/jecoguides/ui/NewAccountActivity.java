/*
 * Registers a new account. onCreate attaches validators to the email and password fields and wires
 * a license button and an enter button. The enter button runs validate, which checks the fields,
 * the password confirmation and the acceptance toggle; only then does setUser send a
 * SetUserRequest through JecoApp.getBFC(). On success the credentials and the returned user id are
 * stored in JecoApp and the task restarts at MainActivity; on failure a dialog explains and stored
 * credentials are cleared. The license button copies a bundled PDF to app-specific external
 * storage once and hands it to an app that views PDFs.
 */
package biz.welnorix.jecoguides.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ToggleButton;

import biz.welnorix.jecoguides.JecoApp;
import biz.welnorix.jecoguides.R;
import biz.welnorix.jecoguides.net.api.SetUserRequest;

import it.app3.android.blowfish.OnErrorListener;
import it.app3.android.blowfish.OnFinishListener;
import it.app3.android.blowfish.exception.BlowFishError;
import it.app3.android.blowfish.exception.StatusCodeError;
import it.app3.android.log.Log;
import it.app3.android.ut.helper.DialogHelper;
import it.app3.android.ut.widgets.ValidatedEditText;
import it.app3.android.ut.widgets.validators.EmailValidator;
import it.app3.android.ut.widgets.validators.EmptyValidator;
import it.app3.android.ut.widgets.validators.MinLengthValidator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class NewAccountActivity extends Activity {
    protected static final String TAG = NewAccountActivity.class.getSimpleName();
    /**
     * MIME type set on the viewing intent so the system offers an app that handles PDFs.
     */
    public static final String MIMETYPE_PDF = "application/pdf";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_account_activity);

        ((EditText)findViewById(R.id.new_account_password_edittext)).setTypeface(Typeface.DEFAULT);
        ((EditText)findViewById(R.id.new_account_confirm_password_edittext)).setTypeface(Typeface.DEFAULT);

        EmailValidator emailValidator = new EmailValidator(this);
        emailValidator.setErrorMessage(getString(R.string.username_error));
        ((ValidatedEditText)findViewById(R.id.new_account_email_edittext)).addValidator(emailValidator);

        // The password field gets two validators, a MinLengthValidator built with 8 and an
        // EmptyValidator, both reporting password_error; the confirm field gets none and is
        // checked by hand in validate.
        MinLengthValidator minLengthValidator = new MinLengthValidator(this, 8);
        minLengthValidator.setErrorMessage(getString(R.string.password_error));
        ((ValidatedEditText)findViewById(R.id.new_account_password_edittext)).addValidator(minLengthValidator);

        EmptyValidator emptyValidatorPassword = new EmptyValidator(this);
        emptyValidatorPassword.setErrorMessage(getString(R.string.password_error));
        ((ValidatedEditText)findViewById(R.id.new_account_password_edittext)).addValidator(emptyValidatorPassword);

        findViewById(R.id.new_account_license_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                readLicense();
            }
        });
        findViewById(R.id.new_account_enter_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is sent unless every check in validate passes, so a failed check leaves
                // the form on screen with its errors shown.
                if (validate()) {
                    setUser();
                }
            }
        });
    }

    /**
     * Gathers every check into one flag instead of returning at the first failure, so the user
     * sees all field errors at once.
     */
    private boolean validate() {
        boolean valid = ((ValidatedEditText)findViewById(R.id.new_account_email_edittext)).validate();
        // The compound &= does not short-circuit, so the password field is validated and shows its
        // error even when the email already failed.
        valid &= ((ValidatedEditText)findViewById(R.id.new_account_password_edittext)).validate();

        // The confirm field's error is cleared when both texts are equal, so a message from an
        // earlier attempt disappears once the mismatch is fixed.
        if (((ValidatedEditText)findViewById(R.id.new_account_password_edittext)).getText().toString()
                .equals(((ValidatedEditText)findViewById(R.id.new_account_confirm_password_edittext)).getText().toString())) {
            ((ValidatedEditText)findViewById(R.id.new_account_confirm_password_edittext)).setError(null);
        } else {
            ((ValidatedEditText)findViewById(R.id.new_account_confirm_password_edittext)).setError(getString(R.string.confirm_password_error));
            valid = false;
        }

        // The agreement toggle is checked last and only when everything else passed, so its dialog
        // never appears on top of field errors.
        if (valid && !((ToggleButton)findViewById(R.id.new_account_i_have_read_togglebutton)).isChecked()) {
            DialogHelper.showDialog(this, getString(R.string.e__necessario_accettare_il_contratto_per_poter_proseguire), null);
            valid = false;
        }
        return valid;
    }

    private void setUser() {
        final String username = ((ValidatedEditText)findViewById(R.id.new_account_email_edittext)).getText().toString();
        final String password = ((ValidatedEditText)findViewById(R.id.new_account_password_edittext)).getText().toString();
        // The progress dialog is captured by both callbacks and dismissed on each path.
        final ProgressDialog dialog = ProgressDialog.show(this, "", getString(R.string.please_wait));
        SetUserRequest setUserRequest = new SetUserRequest(username, password);
        setUserRequest.setOnFinishListener(new OnFinishListener<Integer>() {
            @Override
            public void onFinish(Integer response, boolean fromCache) {
                dialog.dismiss();
                // Credentials are stored only after the server accepted the request, so a failed
                // registration does not leave them saved.
                JecoApp.storeUserCredentials(username, password);
                JecoApp.storeUserId(response);
                Intent intent = new Intent(NewAccountActivity.this, MainActivity.class);
                // CLEAR_TASK together with NEW_TASK empties the current task and makes
                // MainActivity its root, so Back does not return to this form.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        setUserRequest.setOnErrorListener(new OnErrorListener() {
            @Override
            public void onError(BlowFishError error) {
                dialog.dismiss();
                // A StatusCodeError with HTTP 409 (Conflict) is reported as an already registered
                // user; any other error, including ones without a status code, gets the generic
                // connection message.
                if (error instanceof StatusCodeError && ((StatusCodeError)error).getErrorCode() == 409) {
                    DialogHelper.showDialog(
                            NewAccountActivity.this,
                            getString(R.string.user_already_registered),
                            null);
                } else {
                    DialogHelper.showDialog(
                            NewAccountActivity.this,
                            getString(R.string.problemi_di_connessione),
                            null);
                }
                // Runs on every failure, wiping credentials or an id stored earlier.
                JecoApp.clearUserCredentials();
                JecoApp.clearUserId();
            }
        });
        JecoApp.getBFC().start(setUserRequest);
    }

    private void readLicense() {
        try {
            // A null Uri means the copy failed; a missing PDF viewer surfaces as
            // ActivityNotFoundException from startActivity and is caught below.
            Uri pdfUri = createExternalStorageFile();
            if (pdfUri != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(pdfUri, MIMETYPE_PDF);
                startActivity(intent);
            } else {
                DialogHelper.showDialog(this, getString(R.string.write_error_sdcard), null);
            }
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            DialogHelper.showDialog(this, getString(R.string.pdf_error), null);
        }
    }

    /**
     * Returns a file Uri for the contract PDF in the app's external files directory, copying it
     * from the raw resource only when the file does not exist yet; an existing file is reused as
     * is. Returns null when the copy throws.
     */
    private Uri createExternalStorageFile() {
        Uri uri = null;
        File file = new File(getExternalFilesDir(null), "contratto_utente.pdf");
        if (!file.exists()) {
            InputStream inputStream = null;
            OutputStream outputStream = null;
            try {
                inputStream = getResources().openRawResource(R.raw.contratto_utente);
                outputStream= new FileOutputStream(file);
                // The buffer is sized from available() and filled by a single read, then written
                // in one call.
                byte[] data = new byte[inputStream.available()];
                inputStream.read(data);
                outputStream.write(data);
                inputStream.close();
                outputStream.close();
            } catch (IOException e) {
                Log.d("ExternalStorage", "Error writing: " + file);
                // A partial copy is removed, so a later call copies again instead of reusing it.
                file.delete();
                return uri;
            } finally {
                // Closes whichever streams were opened, ignoring any failure while closing.
                try {
                    if (inputStream != null)
                        inputStream.close();
                    if (outputStream != null)
                        outputStream.close();
                } catch (IOException e) { }
            }
            uri = Uri.fromFile(file);
        } else {
            uri = Uri.fromFile(file);
        }
        return uri;
    }

}
