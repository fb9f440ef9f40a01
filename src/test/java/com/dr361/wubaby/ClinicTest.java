/*
 * The base class for the Robolectric tests. Before each test it starts a ClinicServer on a free
 * port and points the wubaby.server system property at it; after the test it stops that server.
 * The app answers asynchronously, so every check goes through await, which runs the main looper
 * and polls until a value arrives or ten seconds pass. The other helpers read views, draw rows and
 * take started intents on top of await.
 */
package com.dr361.wubaby;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.Supplier;

import clinic.ClinicServer;

/**
 * Starts a fresh stub clinic server for every test and points the app at it, and waits for the
 * answers that HttpPostTask posts to the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ClinicTest {

	/**
	 * serve replaces this server, so stopServer always stops whichever server is current.
	 */
	HttpServer server;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system choose a free port, which is read back through getAddress.
		server = ClinicServer.start(0);
		System.setProperty("wubaby.server",
				"http://127.0.0.1:" + server.getAddress().getPort() + "/api/babyhealthy/");
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/** Puts a server in the stub's place that answers every request with this status and body. */
	void serve(final int status, String body) throws IOException {
		final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		// The first server is stopped before the replacement starts on a new port, and the
		// property is then repointed at it.
		server.stop(0);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// The length -1 tells HttpServer there is no body; a length of 0 would instead mean a
			// chunked body.
			exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		System.setProperty("wubaby.server",
				"http://127.0.0.1:" + server.getAddress().getPort() + "/api/babyhealthy/");
	}

	/** Runs the main looper until the condition holds, for up to ten seconds. */
	static <T> T await(Supplier<T> condition) {
		// On timeout the last value is returned rather than thrown, and the caller's assertion
		// reports the failure.
		long deadline = System.currentTimeMillis() + 10000;
		while (true) {
			// idle runs the tasks already posted to the main looper, which is where the app
			// delivers results and toasts.
			shadowOf(Looper.getMainLooper()).idle();
			T value = condition.get();
			// The condition holds once the value is neither null nor Boolean.FALSE. So a supplier
			// may return a boolean or an object such as an Intent or a String: true returns true,
			// and a null Intent keeps polling.
			if ((value != null && !Boolean.FALSE.equals(value)) || System.currentTimeMillis() > deadline) {
				return value;
			}
			try {
				// The sleep gives background threads time to progress between polls.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt becomes a test failure instead of a silent retry.
				throw new AssertionError(e);
			}
		}
	}

	static Intent nextStarted(final Activity activity) {
		// getNextStartedActivity takes the intent off Robolectric's queue, so each call yields the
		// next screen started.
		Intent intent = await(() -> shadowOf(activity).getNextStartedActivity());
		assertNotNull("no screen was started", intent);
		return intent;
	}

	/** Waits for a toast; ShadowToast.reset() forgets those shown before. */
	static String awaitToast() {
		// Returns null until a toast is shown, so await keeps polling until then.
		return await(ShadowToast::getTextOfLatestToast);
	}

	static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The row that the list's adapter draws at a position, with the listeners it sets. */
	static View row(ListView list, int position) {
		// Passing null as the convertView makes the adapter build a fresh row with its listeners
		// set, instead of reusing a view from the list.
		return list.getAdapter().getView(position, null, list);
	}

	/** Waits until the list holds at least that many rows. */
	static void awaitRows(final ListView list, final int count) {
		// A missing adapter counts as not yet, so lists whose adapter is set late are still
		// awaited.
		assertTrue("rows " + count, await(() -> list.getAdapter() != null && list.getAdapter().getCount() >= count));
	}

	/** Signs in on SignInActivity, as a user does, and returns the screen it opens. */
	static Intent signIn(String name, String password) {
		SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
		((EditText) signIn.findViewById(R.id.login_account)).setText(name);
		((EditText) signIn.findViewById(R.id.login_password)).setText(password);
		signIn.findViewById(R.id.btnlogin).performClick();
		// Returns once the login has started its next screen; a failed login fails the assertion
		// in nextStarted instead.
		return nextStarted(signIn);
	}
}
