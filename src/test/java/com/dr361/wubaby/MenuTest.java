/*
 * Checks the options menus of HomeActivity and WriteQuestionActivity, the about and disclaimer
 * pages opened from the home screen and the ask screen, and FeedbackActivity's submit. Menus are
 * filled on a RoboMenu by calling onCreateOptionsMenu directly, and items are found by their
 * visible title, so changing a string resource changes which item is found. Every navigation check
 * reads the next Intent that the activity started.
 */
package com.dr361.wubaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The options menu, the about and disclaimer pages, and feedback.
 */
public class MenuTest extends ClinicTest {

	/**
	 * Builds a fresh menu on each call, so it reflects the sign-in state of that moment; the
	 * signout check below depends on this.
	 */
	private static RoboMenu menu(Activity activity) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		return menu;
	}

	/**
	 * findMenuItem returns null when no item has that title, and the click then throws
	 * NullPointerException.
	 */
	private static String clickAndGetScreen(Activity activity, int title) {
		menu(activity).findMenuItem(string(title)).click();
		return nextStarted(activity).getComponent().getClassName();
	}

	@Test
	public void menuOpensAboutFeedbackAndSignInAndAsksForALoginBeforeAsking() {
		HomeActivity home = HomeTest.home();
		assertEquals(AboutActivity.class.getName(), clickAndGetScreen(home, R.string.menu_about));
		assertEquals(FeedbackActivity.class.getName(), clickAndGetScreen(home, R.string.menu_feedback));
		assertEquals(SignInActivity.class.getName(), clickAndGetScreen(home, R.string.signin));
		// Asking without a login only shows a toast; no screen is opened.
		menu(home).findMenuItem(string(R.string.app_ask)).click();
		assertEquals(string(R.string.login_please), awaitToast());
		assertNull(shadowOf(home).getNextStartedActivity());

		signIn("mama", "123456");
		assertEquals(WriteQuestionActivity.class.getName(), clickAndGetScreen(home, R.string.app_ask));
		// After signing in, a rebuilt menu offers signout.
		assertNotNull(menu(home).findMenuItem(string(R.string.signout)));
	}

	@Test
	public void theAskScreensMenuDropsAskAndKeepsAbout() {
		WriteQuestionActivity write = Robolectric.buildActivity(WriteQuestionActivity.class).setup().get();
		RoboMenu menu = menu(write);
		// The ask screen leaves out its own ask item but still keeps about.
		assertNull(menu.findMenuItem(string(R.string.app_ask)));
		assertNotNull(menu.findMenuItem(string(R.string.menu_about)));
	}

	@Test
	public void aboutAndDisclaimerPagesOpenFromHomeAndTheAskScreenAndGoBack() {
		signIn("mama", "123456");
		HomeActivity home = HomeTest.home();
		home.findViewById(R.id.abouttest1).performClick();
		// abouttest1 opens a list dialog: item 0 leads to AboutActivity and item 1 to
		// AboutDisclaimerActivity.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, nextStarted(home)).setup().get();
		// innerText gathers the text of every view in the window, so the description is found
		// wherever the layout puts it.
		assertTrue(shadowOf(about.getWindow().getDecorView()).innerText().contains(string(R.string.app_about_desc)));
		about.findViewById(R.id.buttonaboutback).performClick();
		assertTrue(about.isFinishing());

		home.findViewById(R.id.abouttest1).performClick();
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(AboutDisclaimerActivity.class.getName(), nextStarted(home).getComponent().getClassName());

		WriteQuestionActivity write = Robolectric.buildActivity(WriteQuestionActivity.class).setup().get();
		// be_sure2 on the ask screen opens the same disclaimer page as the home dialog's item 1.
		write.findViewById(R.id.be_sure2).performClick();
		AboutDisclaimerActivity disclaimer = Robolectric.buildActivity(AboutDisclaimerActivity.class,
				nextStarted(write)).setup().get();
		assertTrue(shadowOf(disclaimer.getWindow().getDecorView()).innerText().contains(string(R.string.disclaimer_content)));
		disclaimer.findViewById(R.id.buttonaboutback1).performClick();
		assertTrue(disclaimer.isFinishing());
	}

	@Test
	public void feedbackRefusesEmptyTextAndIsStoredByTheServer() {
		FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		EditText text = feedback.findViewById(R.id.feedback_edit_text);
		text.setText("   ");
		feedback.findViewById(R.id.feedback_submit_button).performClick();
		// The refusal toast is a literal text here, not a resource, so it must match the
		// activity's wording exactly.
		assertEquals("请输入反馈内容", awaitToast());
		assertTrue(!feedback.isFinishing());

		ShadowToast.reset();
		text.setText("希望增加儿科医生");
		feedback.findViewById(R.id.feedback_submit_button).performClick();
		// A saved feedback closes the screen, and the confirmation toast is still shown
		// afterwards.
		assertTrue(feedback.isFinishing());
		assertEquals(string(R.string.tips_saved), awaitToast());
	}
}
