package com.dr361.wubaby;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends ClinicTest {

	@Test
	public void firstStartShowsDisclaimerThenAcceptedStartGoesHome() {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		Intent next = nextStarted(welcome);
		assertEquals(DisclaimerActivity.class.getName(), next.getComponent().getClassName());

		DisclaimerActivity disclaimer = Robolectric.buildActivity(DisclaimerActivity.class, next).setup().get();
		disclaimer.findViewById(R.id.bSure).performClick();
		assertEquals(HomeActivity.class.getName(), nextStarted(disclaimer).getComponent().getClassName());

		WelcomeActivity again = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		assertEquals(HomeActivity.class.getName(), nextStarted(again).getComponent().getClassName());
	}
}
