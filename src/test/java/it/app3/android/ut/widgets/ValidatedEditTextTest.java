/*
 * Each test wires new ValidatedEditText fields to validators whose messages are set through
 * with(), then drives them only through setText, validate, getError and focus changes. errorFor()
 * ties together the two ways a result shows, so every case also checks that validate() returns
 * true exactly when no error is set. The focus steps at the end need both fields in the activity's
 * window, which is why they are added to a layout set as its content.
 */
package it.app3.android.ut.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.widget.LinearLayout;
import biz.welnorix.jecoguides.R;
import it.app3.android.ut.widgets.validators.AbstractValidator;
import it.app3.android.ut.widgets.validators.EmailValidator;
import it.app3.android.ut.widgets.validators.EmptyValidator;
import it.app3.android.ut.widgets.validators.MinLengthValidator;

/**
 * The e-mail and password fields as the account screens set them up (NewAccountActivity: e-mail;
 * minimum 8 and not empty), their messages, and validation on leaving a field.
 */
@RunWith(RobolectricTestRunner.class)
public class ValidatedEditTextTest {

	/**
	 * Initializers run in textual order, so the activity exists before the two messages below are
	 * read from its resources; JUnit makes a new instance, and so a new activity, for each test.
	 */
	private Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private String emailError = activity.getString(R.string.username_error);
	private String passwordError = activity.getString(R.string.password_error);

	@Test
	public void fieldsShowTheMessageOfTheirBrokenRule() {
		ValidatedEditText email = field(with(new EmailValidator(activity), emailError));
		ValidatedEditText password = field(with(new MinLengthValidator(activity, 8), passwordError),
				with(new EmptyValidator(activity), passwordError));
		LinearLayout root = new LinearLayout(activity);
		root.addView(email);
		root.addView(password);
		activity.setContentView(root);

		for (String bad : new String[] { "", "a@b", "mario.rossi@", "@example.com", "mario rossi@example.com" })
			assertEquals(bad, emailError, errorFor(email, bad));
		for (String good : new String[] { "mario.rossi@example.com", "a@b.it" })
			assertNull(good, errorFor(email, good));

		assertEquals(passwordError, errorFor(password, ""));
		// Seven characters fail the minimum of 8 and "segreta1" has eight and passes, so the
		// length bound is inclusive.
		assertEquals(passwordError, errorFor(password, "segret1"));
		assertNull(errorFor(password, "segreta1"));

		// leaving a field, not entering it, validates it
		email.requestFocus();
		email.setText("mario.rossi");
		assertNull(email.getError());
		password.requestFocus();
		// getError() gives a CharSequence, so it is turned into a String before the comparison.
		assertEquals(emailError, String.valueOf(email.getError()));
	}

	private ValidatedEditText field(AbstractValidator... validators) {
		ValidatedEditText field = new ValidatedEditText(activity);
		for (AbstractValidator validator : validators)
			field.addValidator(validator);
		return field;
	}

	private static AbstractValidator with(AbstractValidator validator, String message) {
		validator.setErrorMessage(message);
		return validator;
	}

	/** The error shown after validating the text, null when valid (validate agrees). */
	private static String errorFor(ValidatedEditText field, String text) {
		field.setText(text);
		boolean valid = field.validate();
		String error = field.getError() == null ? null : field.getError().toString();
		// The text is the assertion message, so a failing case names the input that broke it.
		assertEquals(text, valid, error == null);
		return error;
	}
}
