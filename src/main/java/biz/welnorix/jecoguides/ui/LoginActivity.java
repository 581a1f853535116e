/*
 * Signs a user in with email and password, or lets them continue as a guest. onCreate attaches
 * validators to both fields and wires the buttons; the enter button runs validate and then login,
 * which sends a LoginRequest through the shared BFC client. On success, and on the guest path,
 * MainActivity is started on a cleared stack and this screen finishes. On failure the stored
 * credentials and user id are cleared and an error dialog is shown.
 */
package biz.welnorix.jecoguides.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import biz.welnorix.jecoguides.JecoApp;
import biz.welnorix.jecoguides.R;
import biz.welnorix.jecoguides.models.User;
import biz.welnorix.jecoguides.net.api.LoginRequest;

import it.app3.android.blowfish.OnErrorListener;
import it.app3.android.blowfish.OnFinishListener;
import it.app3.android.blowfish.exception.BlowFishError;
import it.app3.android.log.Log;
import it.app3.android.ut.helper.DialogHelper;
import it.app3.android.ut.widgets.ValidatedEditText;
import it.app3.android.ut.widgets.validators.EmailValidator;
import it.app3.android.ut.widgets.validators.EmptyValidator;

public class LoginActivity extends Activity {

    protected static final String TAG = LoginActivity.class
            .getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login_activity);

        // email address
        EmailValidator emailValidator = new EmailValidator(this);
        // The email field must pass EmailValidator; the field shows this message when its validate
        // call fails.
        emailValidator.setErrorMessage(getString(R.string.username_error));
        ((ValidatedEditText) findViewById(R.id.login_email_edittext))
                .addValidator(emailValidator);

        // password
        EmptyValidator passwordValidator = new EmptyValidator(this);
        // The password only needs to be non-empty.
        passwordValidator.setErrorMessage(getString(R.string.password_error));
        ((ValidatedEditText) findViewById(R.id.login_password_edittext))
                .addValidator(passwordValidator);

        // button: register
        findViewById(R.id.login_create_account_button).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(v.getContext(),
                                NewAccountActivity.class);
                        startActivity(intent);
                    }
                });

        // button: login
        findViewById(R.id.login_enter_button).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Nothing is sent to the server while either field fails validation.
                        if (validate()) {
                            login();
                        }
                    }
                });

        // text: forgot password
        findViewById(R.id.login_forgot_password_textview).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(v.getContext(),
                                RetrievePasswordActivity.class);
                        startActivity(intent);

                    }
                });

        // text: later
        findViewById(R.id.login_later_textview).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loginAsGuest();

                    }
                });

        // Resets the password field to the default typeface, because password input types
        // otherwise switch to monospace and would not match the email field.
        EditText password = (EditText) findViewById(R.id.login_password_edittext);
        password.setTypeface(Typeface.DEFAULT);
        // Keeps the soft keyboard hidden when the screen opens, until the user taps a field.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     * Uses &= rather than && so both fields are validated and both show their error, e.g. a bad
     * email with an empty password returns false with two messages.
     */
    private boolean validate() {
        boolean ret = true;

        ret &= ((ValidatedEditText) findViewById(R.id.login_email_edittext))
                .validate();

        ret &= ((ValidatedEditText) findViewById(R.id.login_password_edittext))
                .validate();

        return ret;
    }

    private void loginAsGuest() {
        // Guest mode stores fixed credentials and a fixed user id, then opens MainActivity without
        // any network call.
        JecoApp.storeUserCredentials("Anonymous",
                "GUEST_PASSWORD_PLACEHOLDER");
        JecoApp.storeUserId(4);

        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP with NEW_TASK removes activities above MainActivity, and finish removes this
        // screen, so back does not return to login.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    private void login() {
        String email = ((ValidatedEditText) findViewById(R.id.login_email_edittext))
                .getText().toString();
        String password = ((ValidatedEditText) findViewById(R.id.login_password_edittext))
                .getText().toString();

        // The request runs asynchronously; this dialog stays up until one of the two listeners
        // fires and dismisses it.
        final ProgressDialog dialog = ProgressDialog.show(this, "",
                getString(R.string.please_wait));
        LoginRequest loginRequest = new LoginRequest(email, password);
        loginRequest.setOnFinishListener(new OnFinishListener<User>() {
            @Override
            public void onFinish(User result,
                    boolean cached) {
                // The returned User is not read here; success only moves on to MainActivity the
                // same way the guest path does.
                dialog.dismiss();

                Intent intent = new Intent(LoginActivity.this,
                        MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        });
        loginRequest.setOnErrorListener(new OnErrorListener() {
            @Override
            public void onError(BlowFishError error) {
                dialog.dismiss();

                // A rejected login clears any stored credentials and user id, leaving the app with
                // no signed-in user.
                JecoApp.clearUserCredentials();
                JecoApp.clearUserId();

                Log.d(TAG, "login error: " + error.toString());

                DialogHelper.showDialog(LoginActivity.this,
                        getString(R.string.nome_utente_o_password_non_validi),
                        null);
            }
        });
        JecoApp.getBFC().start(loginRequest);
    }
}
