/*
 * Runs WelcomeActivity against a server that reports version 9.9, so the update dialog appears,
 * and checks that every answer still leads on to DisclaimerActivity. Cancel goes on at once; OK
 * downloads the package when external storage is mounted and goes on even when the download fails.
 */
package com.dr361.wubaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * The server names another version than the manifest's, so WelcomeActivity offers the
 * update.
 */
public class UpdateOfferTest extends ClinicTest {

	@Before
	public void serveAnotherVersion() throws Exception {
		// Restarts the base server while the property is set, so it reports 9.9; the property is
		// cleared in finally so that servers started later do not pick it up.
		server.stop(0);
		System.setProperty("clinic.version", "9.9");
		try {
			startServer();
		} finally {
			System.clearProperty("clinic.version");
		}
	}

	private AlertDialog offer() {
		// Waits until a dialog exists, then checks its title to make sure this is the update
		// offer.
		AlertDialog dialog = await(() -> (AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("发现新版本", shadowOf(dialog).getTitle().toString());
		return dialog;
	}

	@Test
	public void cancelGoesOnAtOnce() {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		offer().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals(DisclaimerActivity.class.getName(), nextStarted(welcome).getComponent().getClassName());
	}

	@Test
	public void okDownloadsThePackageAndGoesOnAsItIsNotSignedAsThisApp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		offer().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(DisclaimerActivity.class.getName(), nextStarted(welcome).getComponent().getClassName());
		// The package is saved to external storage as the version name plus .apk.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "9.9.apk").length() > 0);
	}

	@Test
	public void okGoesOnWhenTheDownloadFails() {
		// Removed storage makes the download fail, and the start still goes on to the disclaimer.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		offer().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(DisclaimerActivity.class.getName(), nextStarted(welcome).getComponent().getClassName());
	}
}
