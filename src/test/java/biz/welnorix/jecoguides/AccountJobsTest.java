/*
 * Drives the account flows end to end under Robolectric. Each test starts the splash, follows the
 * intents it starts through Screens, types into fields and clicks buttons. It then checks the
 * screen reached, the field errors, the alerts and what JecoApp stored. Screens.startPhone runs
 * before every test. The accounts used, mario and autore, and their expected ids and social keys
 * are fixed values the runs rely on.
 */
package biz.welnorix.jecoguides;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import biz.welnorix.jecoguides.ui.LoginActivity;
import biz.welnorix.jecoguides.ui.MainActivity;
import biz.welnorix.jecoguides.ui.NewAccountActivity;
import biz.welnorix.jecoguides.ui.RetrievePasswordActivity;
import biz.welnorix.jecoguides.ui.SplashActivity;
import it.app3.android.ut.store.AndroidStore.StoreType;

/** Jobs 1 and 4-8: start and resume, log in, guest, new account, contract, forgotten password. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	@Before
	public void phoneWithStorage() {
		Screens.startPhone();
	}

	/** Starts the app from the launcher and returns the screen the splash opens. */
	private static Activity start() {
		// setup takes the splash through create, start and resume. The intent it starts is then
		// launched, so the returned activity is login or main, depending on what is stored.
		Robolectric.buildActivity(SplashActivity.class).setup();
		return Screens.launch(Screens.started());
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * Null means the field carries no error, which the tests use to confirm that an earlier
	 * message was cleared.
	 */
	private static String error(Activity a, int id) {
		CharSequence e = ((EditText) a.findViewById(id)).getError();
		return e == null ? null : e.toString();
	}

	/** Waits for an alert with this message. */
	private static AlertDialog dialog(Activity a, int message) {
		// The text is resolved before waiting because the condition compares against exactly this
		// string.
		String text = a.getString(message);
		// The wait ends only when the newest alert is showing with this message; an older alert
		// with another message never satisfies it.
		Screens.waitUntil(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && text.equals(String.valueOf(shadowOf(d).getMessage()));
		});
		// Returns the same latest alert the condition matched, so callers can click its buttons.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void noDialog() {
		// The always-true condition sets no requirement of its own; the check that follows
		// requires that no alert was shown at any point in the test.
		Screens.waitUntil(() -> true);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	/**
	 * Fills both fields and taps enter, then returns the same activity so a test can chain its
	 * checks on it.
	 */
	private static Activity login(Activity login, String email, String password) {
		type(login, R.id.login_email_edittext, email);
		type(login, R.id.login_password_edittext, password);
		login.findViewById(R.id.login_enter_button).performClick();
		return login;
	}

	@Test
	public void job1FreshStartShowsLoginAndAfterLoginNextStartShowsMain() {
		// With nothing stored, the splash opens login, whose texts include the create-account
		// label.
		Activity first = start();
		assertTrue(first instanceof LoginActivity);
		assertTrue(Screens.texts(first.getWindow().getDecorView()).contains(first.getString(R.string.crea_un_account)));
		login(first, "mario@example.com", "password1");
		assertEquals(MainActivity.class.getName(), Screens.started().getComponent().getClassName());

		// a new process reads the stored credentials again
		RuntimeEnvironment.getApplication().onCreate();
		// After the application's onCreate runs again, the splash finds the stored credentials and
		// goes straight to main.
		Activity main = start();
		assertTrue(main instanceof MainActivity);
		String texts = Screens.texts(main.getWindow().getDecorView());
		assertTrue(texts.contains(main.getString(R.string.intorno_a_me)) && texts.contains(main.getString(R.string.negozio)));
		// Around me is selected on entry; tapping store moves the selection, so only one tab is
		// selected at a time.
		assertTrue(main.findViewById(R.id.aroundme_button).isSelected());
		main.findViewById(R.id.store_button).performClick();
		assertTrue(main.findViewById(R.id.store_button).isSelected());
		assertFalse(main.findViewById(R.id.aroundme_button).isSelected());
	}

	@Test
	public void job4LoginStoresUserAndSocialKeys() {
		// autore must come back with user id 11 and a Twitter name, token and secret, each saved
		// in the persistent store under a fixed key.
		Activity login = login(start(), "autore@example.com", "password2");
		Intent main = Screens.started();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertTrue(login.isFinishing());
		assertEquals("autore@example.com", JecoApp.getUsername());
		assertEquals(Integer.valueOf(11), JecoApp.retrieveUserId());
		assertEquals("anna_guide", JecoApp.getStore().getObject("twitter_screen_name", StoreType.Persistent));
		assertEquals("tok", JecoApp.getStore().getObject("twitter_store_token", StoreType.Persistent));
		assertEquals("sec", JecoApp.getStore().getObject("twitter_store_secret", StoreType.Persistent));
		assertFalse(JecoApp.isGuest());
	}

	@Test
	public void job4LoginErrors() {
		// a malformed e-mail or an empty password: the field's message, nothing sent
		Activity login = login(start(), "mario@example", "password1");
		// mario@example fails the e-mail check, so that field gets username_error.
		assertEquals(login.getString(R.string.username_error), error(login, R.id.login_email_edittext));
		type(login, R.id.login_email_edittext, "mario@example.com");
		type(login, R.id.login_password_edittext, "");
		login.findViewById(R.id.login_enter_button).performClick();
		// Correcting the e-mail clears its error, and only the now empty password is flagged.
		assertNull(error(login, R.id.login_email_edittext));
		assertEquals(login.getString(R.string.password_error), error(login, R.id.login_password_edittext));
		noDialog();
		assertNull(JecoApp.getUsername());

		// a wrong password: the invalid-login dialog, credentials and user id cleared
		type(login, R.id.login_password_edittext, "wrong-password");
		login.findViewById(R.id.login_enter_button).performClick();
		dialog(login, R.string.nome_utente_o_password_non_validi);
		assertNull(JecoApp.getPassword());
		assertNull(JecoApp.retrieveUserId());
		// A null nextStarted means no intent followed the failure, and the login screen stays open
		// for another try.
		assertNull(Screens.nextStarted());
		assertFalse(login.isFinishing());
	}

	@Test
	public void job5LaterContinuesAsGuest() {
		Activity login = start();
		// Later skips login: main starts, and the app records a guest whose password is the fixed
		// placeholder and whose id is 4.
		login.findViewById(R.id.login_later_textview).performClick();
		assertEquals(MainActivity.class.getName(), Screens.started().getComponent().getClassName());
		assertTrue(login.isFinishing());
		assertTrue(JecoApp.isGuest());
		assertEquals("GUEST_PASSWORD_PLACEHOLDER", JecoApp.getPassword());
		assertEquals(Integer.valueOf(4), JecoApp.retrieveUserId());
		// After a restart the guest session is kept, and the splash opens main.
		RuntimeEnvironment.getApplication().onCreate();
		assertTrue(start() instanceof MainActivity);
	}

	/**
	 * Walks from login to the new-account form, fills the three fields, optionally toggles the
	 * contract switch and taps enter. The form is returned without waiting for any answer.
	 */
	private static Activity newAccount(String email, String password, String confirm, boolean accept) {
		Activity login = start();
		login.findViewById(R.id.login_create_account_button).performClick();
		Activity account = Screens.launch(Screens.started());
		assertTrue(account instanceof NewAccountActivity);
		type(account, R.id.new_account_email_edittext, email);
		type(account, R.id.new_account_password_edittext, password);
		type(account, R.id.new_account_confirm_password_edittext, confirm);
		// One click turns the contract switch on; tests that pass false and later need it accepted
		// click it themselves.
		if (accept)
			account.findViewById(R.id.new_account_i_have_read_togglebutton).performClick();
		account.findViewById(R.id.new_account_enter_button).performClick();
		return account;
	}

	@Test
	public void job6CreateAccount() {
		// The nanoTime suffix gives an address that never collides with the known address used for
		// the already-registered case.
		String email = "new" + System.nanoTime() + "@example.com";
		newAccount(email, "password8", "password8", true);
		Intent main = Screens.started();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		// Main must carry FLAG_ACTIVITY_CLEAR_TASK, so login and the form leave the back stack.
		assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		assertEquals(email, JecoApp.getUsername());
		assertEquals("password8", JecoApp.getPassword());
		assertNotNull(JecoApp.retrieveUserId());
	}

	@Test
	public void job6CreateAccountErrors() {
		// short password and a confirmation that differs: each field shows its message, and the
		// contract is checked only once the fields are valid
		Activity account = newAccount("someone@example.com", "short", "other", false);
		// Both fields fail at once, so the password rule and the mismatch are reported together.
		assertEquals(account.getString(R.string.password_error), error(account, R.id.new_account_password_edittext));
		assertEquals(account.getString(R.string.confirm_password_error), error(account, R.id.new_account_confirm_password_edittext));
		noDialog();

		// valid fields, contract not accepted
		type(account, R.id.new_account_password_edittext, "password8");
		type(account, R.id.new_account_confirm_password_edittext, "password8");
		account.findViewById(R.id.new_account_enter_button).performClick();
		// Matching passwords clear the confirmation error.
		assertNull(error(account, R.id.new_account_confirm_password_edittext));
		// The contract alert must appear, and tapping OK closes it so the next attempt starts
		// clean.
		dialog(account, R.string.e__necessario_accettare_il_contratto_per_poter_proseguire).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// a known e-mail
		type(account, R.id.new_account_email_edittext, "mario@example.com");
		// The switch was left off earlier, so one click turns it on before retrying with the
		// address of an existing account.
		account.findViewById(R.id.new_account_i_have_read_togglebutton).performClick();
		account.findViewById(R.id.new_account_enter_button).performClick();
		// An address that already has an account gets user_already_registered, and the form stays
		// open.
		dialog(account, R.string.user_already_registered);
		assertNull(JecoApp.getPassword());
		assertNull(Screens.nextStarted());
	}

	@Test
	public void job7ReadContract() throws Exception {
		Activity login = start();
		login.findViewById(R.id.login_create_account_button).performClick();
		Activity account = Screens.launch(Screens.started());
		// The license button opens the contract through a VIEW intent typed as PDF that points at
		// a file copy.
		account.findViewById(R.id.new_account_license_button).performClick();
		Intent view = Screens.started();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());

		// Reads the raw resource in 256-byte chunks, to compare it byte for byte with the file the
		// intent points at.
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		try (InputStream in = account.getResources().openRawResource(R.raw.contratto_utente)) {
			byte[] b = new byte[256];
			for (int n; (n = in.read(b)) != -1;)
				raw.write(b, 0, n);
		}
		byte[] copy = Files.readAllBytes(new File(view.getData().getPath()).toPath());
		// ISO-8859-1 maps each byte to one char, so the %PDF prefix check sees the exact leading
		// bytes.
		assertTrue(new String(copy, "ISO-8859-1").startsWith("%PDF"));
		// Equality shows the copy is complete, not just a file with a valid header.
		assertArrayEquals(raw.toByteArray(), copy);
	}

	@Test
	public void job8RetrievePassword() {
		Activity login = start();
		login.findViewById(R.id.login_forgot_password_textview).performClick();
		Activity retrieve = Screens.launch(Screens.started());
		assertTrue(retrieve instanceof RetrievePasswordActivity);
		type(retrieve, R.id.retrieve_email_edittext, "mario@example.com");
		retrieve.findViewById(R.id.retrieve_button).performClick();
		// Confirming the success alert must close the retrieve screen.
		dialog(retrieve, R.string.riceverai_a_breve_una_email_con_le_istruzioni_grazie)
				.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.waitUntil(() -> true);
		assertTrue(retrieve.isFinishing());
	}

	@Test
	public void job8RetrievePasswordErrors() {
		Activity login = start();
		login.findViewById(R.id.login_forgot_password_textview).performClick();
		Activity retrieve = Screens.launch(Screens.started());
		type(retrieve, R.id.retrieve_email_edittext, "nobody");
		retrieve.findViewById(R.id.retrieve_button).performClick();
		// nobody has no @, so the field shows username_error and no alert follows.
		assertEquals(retrieve.getString(R.string.username_error), error(retrieve, R.id.retrieve_email_edittext));
		noDialog();

		type(retrieve, R.id.retrieve_email_edittext, "nobody@example.com");
		retrieve.findViewById(R.id.retrieve_button).performClick();
		// A well-formed but unknown address gets the failure alert, and the screen stays open.
		dialog(retrieve, R.string.impossibile_recuperare_la_password_controllare_l_email_e_riprovare_grazie);
		assertFalse(retrieve.isFinishing());
	}
}
