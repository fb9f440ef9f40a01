/*
 * Drives the sign-in and register screens through their views, against the ClinicServer that
 * ClinicTest starts for each test. It then checks three things: the toasts shown, the login that
 * UIHelper reads back, and the screen started next. login and register reset the toasts before
 * each click, so awaitToast returns that attempt's message only. registDialog keeps its
 * SignInActivity in a field so that the register test can await the screen it starts.
 */
package com.dr361.wubaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.dr361.wubaby.data.DataTranslator;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Signing in, registering and logging out.
 */
public class AccountTest extends ClinicTest {

	/**
	 * Unlike ClinicTest.signIn, this returns the toast instead of the started screen, so it also
	 * covers logins that fail and start nothing.
	 */
	private static String login(String name, String password) {
		// Without this reset, a toast left from an earlier step would satisfy awaitToast at once.
		ShadowToast.reset();
		SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
		((EditText) signIn.findViewById(R.id.login_account)).setText(name);
		((EditText) signIn.findViewById(R.id.login_password)).setText(password);
		signIn.findViewById(R.id.btnlogin).performClick();
		return awaitToast();
	}

	@Test
	public void rightNameAndPasswordSignInAndSaveTheUid() {
		// The account mama with password 123456 must exist on the server with uid 1, as the last
		// assertion checks.
		Intent home = signIn("mama", "123456");
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		// Checked after the screen has started; awaitToast still waits if the toast comes later.
		assertEquals(string(R.string.login_successed), awaitToast());
		// A new UIHelper over a fresh HomeActivity reads the saved login, which shows that the
		// login outlives the sign-in screen.
		UIHelper helper = new UIHelper(Robolectric.buildActivity(HomeActivity.class).get());
		assertTrue(helper.isLogin());
		assertEquals(1, helper.getUser().getUID());
	}

	@Test
	public void unknownUserAndWrongPasswordGetTheirToasts() {
		// Each login call resets the toasts, so the two messages are checked independently of each
		// other.
		assertEquals(string(R.string.login_user_not_exist), login("nobody", "123456"));
		assertEquals(string(R.string.login_password_error), login("mama", "wrong"));
	}

	/**
	 * Set by registDialog, so the success test can await the screen that this sign-in activity
	 * starts.
	 */
	private SignInActivity signIn;

	private RegistDialog registDialog() {
		signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
		signIn.findViewById(R.id.btnregister).performClick();
		// The register button shows a RegistDialog, and the most recently shown dialog is taken to
		// be that one.
		return (RegistDialog) ShadowDialog.getLatestDialog();
	}

	private static String register(RegistDialog dialog, String email, String name, String password) {
		((EditText) dialog.findViewById(R.id.email_edit)).setText(email);
		((EditText) dialog.findViewById(R.id.nickname_edit)).setText(name);
		((EditText) dialog.findViewById(R.id.password_edit)).setText(password);
		// Reset after the fields are filled and just before the click, so only this submission's
		// toast counts.
		ShadowToast.reset();
		dialog.findViewById(R.id.btnSignin).performClick();
		return awaitToast();
	}

	@Test
	public void registerChecksEachFieldBeforeSending() {
		RegistDialog dialog = registDialog();
		// The same dialog is reused and each call breaks one field in check order: an empty email,
		// a malformed email, a name of one space (so names are trimmed before the check), a
		// six-character name, then an empty password.
		assertEquals(string(R.string.reg_input_email), register(dialog, "", "xiaoming", "pw"));
		assertEquals(string(R.string.reg_invalid_email), register(dialog, "xiaoming", "xiaoming", "pw"));
		assertEquals(string(R.string.reg_input_username), register(dialog, "xm@example.com", " ", "pw"));
		assertEquals(string(R.string.reg_input_username_islong), register(dialog, "xm@example.com", "小明小明小明", "pw"));
		assertEquals(string(R.string.reg_input_password), register(dialog, "xm@example.com", "xiaoming", ""));
		// None of the rejected submissions may sign the user in.
		assertFalse(new UIHelper(dialog.getContext()).isLogin());
	}

	@Test
	public void registerShowsTheServersCodeAndSignsInOnSuccess() {
		RegistDialog dialog = registDialog();
		assertEquals(string(R.string.reg_user_exist), register(dialog, "new@example.com", "mama", "pw"));
		assertEquals(string(R.string.reg_email_exist), register(dialog, "mama@example.com", "xiaoming", "pw"));
		// The padding around the name and the password is trimmed before sending. The saved name
		// is xiaoming, and the saved password is toMd5 of pw, not of the text as typed.
		assertEquals(string(R.string.reg_success), register(dialog, "xm@example.com", " xiaoming ", "pw "));
		assertTrue(new UIHelper(dialog.getContext()).isLogin());
		assertEquals("xiaoming", new UIHelper(dialog.getContext()).getUser().getUserName());
		assertEquals(DataTranslator.toMd5("pw"), new UIHelper(dialog.getContext()).getUser().getPassword());
		// On success the dialog starts HomeActivity from the sign-in activity kept in the field.
		Intent home = nextStarted(signIn);
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		// The account now exists on the server, so an ordinary login with the trimmed password
		// succeeds.
		assertEquals(string(R.string.login_successed), login("xiaoming", "pw"));
	}

	@Test
	public void logOutFromTheHomeDialogRedrawsHomeLoggedOut() {
		signIn("mama", "123456");
		HomeActivity home = HomeTest.home();
		// When signed in, abouttest1 opens an item dialog, and item 2 is the log-out choice.
		home.findViewById(R.id.abouttest1).performClick();
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals(string(R.string.login_out), awaitToast());
		assertFalse(new UIHelper(home).isLogin());
		// Logging out restarts HomeActivity. Built from that intent, the same button now shows the
		// logged-out drawable button_login_test2.
		Intent again = nextStarted(home);
		assertEquals(HomeActivity.class.getName(), again.getComponent().getClassName());
		HomeActivity redrawn = Robolectric.buildActivity(HomeActivity.class, again).setup().get();
		assertEquals(R.drawable.button_login_test2,
				shadowOf(redrawn.findViewById(R.id.abouttest1).getBackground()).getCreatedFromResId());
	}

	@Test
	public void logOutFromTheMenu() {
		signIn("mama", "123456");
		HomeActivity home = HomeTest.home();
		RoboMenu menu = new RoboMenu(home);
		// RoboMenu collects the items that onCreateOptionsMenu adds, so the sign-out item can be
		// found by its title and clicked.
		home.onCreateOptionsMenu(menu);
		menu.findMenuItem(string(R.string.signout)).click();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(string(R.string.login_out), awaitToast());
		assertFalse(new UIHelper(home).isLogin());
		assertEquals(HomeActivity.class.getName(), nextStarted(home).getComponent().getClassName());
	}
}
