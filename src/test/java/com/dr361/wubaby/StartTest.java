/*
 * Checks the start path: WelcomeActivity's version check, then DisclaimerActivity, then
 * HomeActivity, with the acceptance stored so later starts go straight home. The tests read each
 * screen's next started Intent and build the following screen from it. Failing version checks
 * (server down, a 503, a body that is not the expected answer) must never stop the start.
 */
package com.dr361.wubaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start at WelcomeActivity and the disclaimer, the app's licence check. This is
 * also the README's start command: WelcomeActivity to HomeActivity against the stub server.
 */
public class StartTest extends ClinicTest {

	@Test
	public void firstStartShowsDisclaimerThenAcceptedStartGoesHome() {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		Intent next = nextStarted(welcome);
		// On a first start nothing has been accepted yet, so the disclaimer comes first.
		assertEquals(DisclaimerActivity.class.getName(), next.getComponent().getClassName());

		DisclaimerActivity disclaimer = Robolectric.buildActivity(DisclaimerActivity.class, next).setup().get();
		disclaimer.findViewById(R.id.bSure).performClick();
		assertEquals(HomeActivity.class.getName(), nextStarted(disclaimer).getComponent().getClassName());

		WelcomeActivity again = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// A second start goes straight home, which shows that the acceptance outlasts the
		// activity.
		assertEquals(HomeActivity.class.getName(), nextStarted(again).getComponent().getClassName());
	}

	@Test
	public void aFailedVersionCheckStillGoesOn() throws Exception {
		server.stop(0);
		assertEquals(DisclaimerActivity.class.getName(), firstScreen());
		serve(503, "");
		assertEquals(DisclaimerActivity.class.getName(), firstScreen());
		serve(200, "<html>maintenance</html>");
		assertEquals(DisclaimerActivity.class.getName(), firstScreen());
	}

	private static String firstScreen() {
		return nextStarted(Robolectric.buildActivity(WelcomeActivity.class).setup().get()).getComponent().getClassName();
	}

	@Test
	public void acceptingStoresTheAcceptanceAndDecliningCloses() {
		DisclaimerActivity disclaimer = Robolectric.buildActivity(DisclaimerActivity.class).setup().get();
		// Reads the licence flag through the disclaimer's context; it is false until bSure is
		// tapped.
		UIHelper helper = new UIHelper(disclaimer);
		assertFalse(helper.isLicensed());
		disclaimer.findViewById(R.id.bSure).performClick();
		assertTrue(helper.isLicensed());
		assertEquals(HomeActivity.class.getName(), nextStarted(disclaimer).getComponent().getClassName());

		DisclaimerActivity declined = Robolectric.buildActivity(DisclaimerActivity.class).setup().get();
		declined.findViewById(R.id.bCancle).performClick();
		// Declining only closes the disclaimer.
		assertTrue(declined.isFinishing());
	}
}
