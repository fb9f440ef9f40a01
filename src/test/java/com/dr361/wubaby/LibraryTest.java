/*
 * Tests the library pieces the app uses: CacheManager loading and cancelling Resources through
 * Listener callbacks, the FlingViewFlipper subject control, and the crash handler that
 * EnhancedAgent registers. The cache tests log every callback into a Recorder and then wait on its
 * list, so they do not depend on the manager's threading. The cancel test runs its own HttpServer
 * whose handler blocks on a latch, which keeps one request in flight while listeners are cancelled
 * and reused.
 */
package com.dr361.wubaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.calnera.api.EnhancedAgent;
import com.calnera.api.cache.CacheManager;
import com.calnera.api.cache.Listener;
import com.calnera.api.cache.Resource;
import com.calnera.api.response.Response;
import com.dr361.wubaby.data.Question;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The fling subjects control, resource loading and crash handling.
 */
public class LibraryTest extends ClinicTest {

	/** Records what a listener is told, as "success id body" or "failure id". */
	static class Recorder implements Listener {
		/**
		 * One entry per callback; tests compare the whole list's string form, so both the count
		 * and the content of the deliveries are checked.
		 */
		final List<String> told = new ArrayList<>();

		public void onSuccess(int id, Resource resource, Response response) {
			// Decodes the body as UTF-8 so that it compares directly with the expected strings.
			told.add("success " + id + " " + new String(response.getBody(), StandardCharsets.UTF_8));
		}

		public void onFailure(int id, Resource resource, Object error) {
			told.add("failure " + id);
		}
	}

	/**
	 * Points at the base class's server on loopback, using whatever port it bound.
	 */
	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	@Test
	public void cacheManagerDeliversTheBodyOncePerRequestAndFailuresToOnFailure() {
		CacheManager manager = CacheManager.getInstance(RuntimeEnvironment.getApplication());
		Recorder first = new Recorder();
		Recorder second = new Recorder();
		// Requests 1 and 2 ask for the same URL with different listeners, and each listener must
		// get its own success; request 3 fails and may reach only first's onFailure.
		manager.load(1, new Resource(url("/download/wubaby.apk")), first);
		manager.load(2, new Resource(url("/download/wubaby.apk")), second);
		manager.load(3, new Resource(url("/nothing.php")), first);
		// first expects two entries whose order is not fixed, so the checks below use contains
		// rather than comparing the whole list.
		await(() -> first.told.size() == 2 && second.told.size() == 1);
		assertTrue(first.told.contains("success 1 stand-in update package, version 1.0\n"));
		assertTrue(first.told.contains("failure 3"));
		// second holds exactly one entry, so request 1's result was not also given to second.
		assertEquals("[success 2 stand-in update package, version 1.0\n]", second.told.toString());
	}

	@Test
	public void cancelStopsDelivery() throws Exception {
		// asked opens once the server has received the request; answer lets the handler reply.
		final CountDownLatch asked = new CountDownLatch(1);
		final CountDownLatch answer = new CountDownLatch(1);
		// Port 0 lets the OS pick a free port; the server listens on loopback only.
		HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		slow.createContext("/", exchange -> {
			asked.countDown();
			try {
				// The wait is bounded, so a failing test keeps the handler blocked for at most ten
				// seconds.
				answer.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			// Content length 2 matches the two bytes of "ok" written next.
			exchange.sendResponseHeaders(200, 2);
			exchange.getResponseBody().write("ok".getBytes(StandardCharsets.UTF_8));
			exchange.close();
		});
		slow.start();
		try {
			CacheManager manager = CacheManager.getInstance(RuntimeEnvironment.getApplication());
			Recorder cancelled = new Recorder();
			Recorder kept = new Recorder();
			Resource resource = new Resource("http://127.0.0.1:" + slow.getAddress().getPort() + "/slow");
			manager.load(1, resource, cancelled);
			manager.load(2, resource, kept);
			// Cancels only after the request has reached the server, so the cancelled load is in
			// flight rather than queued.
			assertTrue(asked.await(10, TimeUnit.SECONDS));
			manager.cancel(cancelled);
			// The cancel covers the listener's earlier loads only: the same Recorder still
			// receives load 3.
			manager.load(3, new Resource(url("/download/wubaby.apk")), cancelled);
			await(() -> cancelled.told.size() == 1);
			// The slow answer is released only after load 3 has arrived; if load 1 were still
			// delivered, cancelled's list would end with two entries instead of one.
			answer.countDown();
			await(() -> kept.told.size() == 1);
			assertEquals("[success 2 ok]", kept.told.toString());
			assertEquals("[success 3 stand-in update package, version 1.0\n]", cancelled.told.toString());
		} finally {
			// Released again in finally so that the handler does not wait out its ten seconds
			// after a failed assertion.
			answer.countDown();
			slow.stop(0);
		}
	}

	@Test
	public void flingControlShowsUpToFourSubjectsAndOpensTheDetailOrTheList() {
		AboutActivity host = Robolectric.buildActivity(AboutActivity.class).setup().get();
		// The activity serves only as a Context and as the place where started Intents are
		// recorded.
		FlingViewFlipper fling = new FlingViewFlipper(host);
		fling.setType("hot_list");
		// Five subjects but only four slots, so the fifth never shows.
		fling.setData("[{\"qid\":1,\"subject\":\"一\"},{\"qid\":2,\"subject\":\"二\"},{\"qid\":3,\"subject\":\"三\"},"
				+ "{\"qid\":4,\"subject\":\"四\"},{\"qid\":5,\"subject\":\"五\"}]");
		// endsWith, since the slot text has a prefix before the subject.
		assertTrue(((TextView) fling.findViewById(R.id.fling_subject4)).getText().toString().endsWith("四"));
		fling.findViewById(R.id.fling_subject4).performClick();
		Intent detail = nextStarted(host);
		assertEquals(QuestionDetailActivity.class.getName(), detail.getComponent().getClassName());
		// Tapping slot 4 sends the Question built from the fourth entry, qid 4, in the question
		// extra.
		assertEquals(4, ((Question) detail.getSerializableExtra("question")).getQid());
		TextView more = fling.findViewById(R.id.more);
		assertTrue(more.getText().toString().endsWith("更多..."));
		more.performClick();
		assertEquals("hot_list", nextStarted(host).getStringExtra("type"));

		// With a single subject, slot 2 carries the more label and opens MyFavoriteActivity: the
		// more entry moves to the slot after the last subject.
		ArrayList<Question> one = new ArrayList<Question>();
		one.add(new Question());
		one.get(0).setSubject("唯一");
		fling.setData(one);
		TextView second = fling.findViewById(R.id.fling_subject2);
		assertTrue(second.getText().toString().endsWith("更多..."));
		second.performClick();
		assertEquals(MyFavoriteActivity.class.getName(), nextStarted(host).getComponent().getClassName());
	}

	/**
	 * Throws on a new thread and joins it, so the uncaught-exception handling has finished before
	 * this returns.
	 */
	private static void crash(String message) throws InterruptedException {
		Thread thread = new Thread(() -> {
			throw new IllegalStateException(message);
		});
		thread.start();
		thread.join();
	}

	@Test
	public void firstUncaughtExceptionRegistersTheHandlerThatPrintsTheNextOnes() throws Exception {
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setErr(new PrintStream(printed, true, "UTF-8"));
		try {
			// Building HomeActivity sets up the crash handling; the first crash's message never
			// reaches System.err and the second one's does.
			HomeTest.home();
			crash("first crash");
			crash("second crash");
		} finally {
			// Restores stderr, the default handler and the EnhancedAgent registration so that
			// later tests start from the earlier state.
			System.setErr(err);
			Thread.setDefaultUncaughtExceptionHandler(before);
			EnhancedAgent.registerForCrashHandler(null);
		}
		String text = printed.toString("UTF-8");
		assertFalse(text.contains("first crash"));
		assertTrue(text.contains("second crash"));
	}
}
