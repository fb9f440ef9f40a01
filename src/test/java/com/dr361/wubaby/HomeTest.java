/*
 * Drives HomeActivity under Robolectric against the server that ClinicTest runs, and checks the
 * hot list, the login-gated my-questions and favourites tabs, the search box and
 * MyFavoriteActivity's full lists. Each test builds a fresh activity with home() and reads rows
 * through the base helpers. A tap is followed by building the activity that the next started
 * Intent names, so the assertions cover both the Intent extras and the data the server sends. A
 * signIn call holds for activities built after it, which is why it comes before home() wherever a
 * tab needs a user.
 */
package com.dr361.wubaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The home dashboard's three tabs and its search box.
 */
public class HomeTest extends ClinicTest {

	/**
	 * Runs the activity through setup(), the whole create/start/resume lifecycle, so its views
	 * exist and its first fetch has begun before any test reads them; MenuTest and LibraryTest
	 * reuse it.
	 */
	static HomeActivity home() {
		return Robolectric.buildActivity(HomeActivity.class).setup().get();
	}

	/**
	 * Returns the resource id that the ImageView's background drawable was created from, read
	 * through its Robolectric shadow; the cast throws ClassCastException if id names a view that
	 * is not an ImageView.
	 */
	static int icon(View row, int id) {
		return shadowOf(((ImageView) row.findViewById(id)).getBackground()).getCreatedFromResId();
	}

	@Test
	public void hotListShowsTheHottestSubjectsAndItsMoreRowOpensTheWholeList() {
		HomeActivity home = home();
		ListView list = home.findViewById(R.id.list_view);
		// The list fills after the fetch answers, so rows are read only after this wait; without
		// it the adapter could still be empty.
		awaitRows(list, 3);
		View first = row(list, 0);
		assertEquals("新生儿脐带护理", text(first, R.id.item_title));
		// The icon tells the two row kinds apart: the first hot row carries baodian_icon and the
		// second quesion_icon, so one list mixes both kinds.
		assertEquals(R.drawable.baodian_icon, icon(first, R.id.item_icon));
		View second = row(list, 1);
		assertEquals("新生儿黄疸多久能退", text(second, R.id.item_title));
		assertEquals(R.drawable.quesion_icon, icon(second, R.id.item_icon));

		// The adapter's last row is the more row rather than a subject; it opens
		// MyFavoriteActivity with type hot_list, the same key that myList uses below.
		row(list, list.getAdapter().getCount() - 1).performClick();
		Intent more = nextStarted(home);
		assertEquals(MyFavoriteActivity.class.getName(), more.getComponent().getClassName());
		assertEquals("hot_list", more.getStringExtra("type"));
	}

	@Test
	public void anEmptyAnswerShowsEmptyLists() throws Exception {
		// Every fetch in this test now gets a 200 answer with an empty body, so both the home list
		// and the browse screen receive no data.
		serve(200, "");
		HomeActivity home = home();
		// Waits for the progress dialog to close, so the count below is read after the load has
		// ended and not before it began.
		assertTrue(await(() -> !ShadowDialog.getLatestDialog().isShowing()));
		assertEquals(0, ((ListView) home.findViewById(R.id.list_view)).getAdapter().getCount());
		// With fetch_baodian, catid 21 gives seven rows in QuestionsTest, so a visible default
		// text here comes from the empty answer and not from the category.
		QuestionBrowseActivity entries = QuestionsTest.browse(new Intent("fetch_baodian").putExtra("catid", 21));
		assertTrue(await(() -> entries.findViewById(R.id.default_text).getVisibility() == View.VISIBLE));
	}

	@Test
	public void myQuestionsAndFavouritesNeedALogin() {
		HomeActivity home = home();
		home.findViewById(R.id.que_aws).performClick();
		assertEquals(string(R.string.login_please), awaitToast());
		// Cleared so that the second awaitToast cannot be satisfied by the toast left over from
		// the first tap.
		ShadowToast.reset();
		home.findViewById(R.id.favorate).performClick();
		assertEquals(string(R.string.login_please), awaitToast());
		// Neither tap started an activity: the login check stops both before an Intent is sent.
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void myQuestionsListsTheUsersOwnNewestFirst() {
		// Signed in before home() so the activity is created with a user already present.
		signIn("mama", "123456");
		HomeActivity home = home();
		home.findViewById(R.id.que_aws).performClick();
		ListView list = home.findViewById(R.id.list_view);
		awaitRows(list, 3);
		// Row 0 is the user's newer question and row 1 the older one, which is the newest-first
		// order.
		assertEquals("感冒时适合吃什么水果", text(row(list, 0), R.id.item_title));
		assertEquals("新生儿黄疸多久能退", text(row(list, 1), R.id.item_title));
	}

	@Test
	public void favouritesListTheSavedEntriesNewestFirst() {
		signIn("mama", "123456");
		HomeActivity home = home();
		ListView list = home.findViewById(R.id.list_view);
		awaitRows(list, 3);
		// Saves the first two hot rows: each tap's Intent is turned into a detail activity by
		// hand, because Robolectric records started activities but does not build them.
		for (int i = 0; i < 2; i++) {
			row(list, i).performClick();
			QuestionDetailActivity detail = Robolectric.buildActivity(QuestionDetailActivity.class,
					nextStarted(home)).setup().get();
			QuestionsTest.favouriteButton(detail).performClick();
		}
		home.findViewById(R.id.favorate).performClick();
		awaitRows(list, 2);
		// The order is the reverse of the saving order: hot row 1 was saved last and now comes
		// first.
		assertEquals("新生儿黄疸多久能退", text(row(list, 0), R.id.item_title));
		assertEquals("新生儿脐带护理", text(row(list, 1), R.id.item_title));
	}

	@Test
	public void searchRefusesABlankKeywordAndListsWhatMatches() {
		HomeActivity home = home();
		EditText keyword = home.findViewById(R.id.keyword);
		// A keyword of only spaces counts as blank, so it is refused with a toast and no Intent
		// starts.
		keyword.setText("  ");
		home.findViewById(R.id.search).performClick();
		assertEquals(string(R.string.keyword_is_null), awaitToast());
		assertNull(shadowOf(home).getNextStartedActivity());

		keyword.setText("新生儿");
		home.findViewById(R.id.search).performClick();
		Intent search = nextStarted(home);
		assertEquals("search_all", search.getAction());
		// Built from the very Intent the search started, so its action and keyword extra reach the
		// browse screen unchanged.
		QuestionBrowseActivity browse = Robolectric.buildActivity(QuestionBrowseActivity.class, search).setup().get();
		ListView list = browse.findViewById(R.id.list);
		awaitRows(list, 8);
		assertEquals(8, list.getAdapter().getCount());
		assertEquals("新生儿黄疸多久能退", text(row(list, 0), R.id.item_question));
		assertEquals("新生儿脐带护理", text(row(list, 1), R.id.item_question));
	}

	/**
	 * Starts MyFavoriteActivity with only the type extra, which picks the list it fetches:
	 * hot_list, my_questions or my_favorites below.
	 */
	static MyFavoriteActivity myList(String type) {
		Intent intent = new Intent().putExtra("type", type);
		return Robolectric.buildActivity(MyFavoriteActivity.class, intent).setup().get();
	}

	@Test
	public void myListsShowTheWholeListOfTheirKindAndOpenTheDetail() {
		ListView hot = myList("hot_list").findViewById(R.id.list);
		// The full hot list has 21 rows, while the home tab showed three.
		awaitRows(hot, 21);
		assertEquals(21, hot.getAdapter().getCount());

		signIn("mama", "123456");
		MyFavoriteActivity mine = myList("my_questions");
		ListView list = mine.findViewById(R.id.list);
		awaitRows(list, 6);
		assertEquals(6, list.getAdapter().getCount());
		assertEquals("感冒时适合吃什么水果", text(row(list, 0), R.id.item_question));
		// performItemClick goes through the list's item-click listener, unlike performClick on a
		// row view as used on the home tab.
		list.performItemClick(row(list, 0), 0, 0);
		Intent detail = nextStarted(mine);
		assertEquals(QuestionDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("my_questions", detail.getStringExtra("type"));
		// Saving this question from the my_questions detail makes it the only entry that
		// my_favorites shows below.
		QuestionsTest.favouriteButton(Robolectric.buildActivity(QuestionDetailActivity.class, detail)
				.setup().get()).performClick();

		ListView favourites = myList("my_favorites").findViewById(R.id.list);
		awaitRows(favourites, 1);
		assertEquals(1, favourites.getAdapter().getCount());
		assertEquals("感冒时适合吃什么水果", text(row(favourites, 0), R.id.item_question));

		// With the server stopped, every later fetch fails with an I/O error; each list must show
		// exception_io and close its progress dialog.
		server.stop(0);
		for (String type : new String[] { "hot_list", "my_questions" }) {
			// Cleared on each pass so that the second type's toast is not taken from the first
			// pass.
			ShadowToast.reset();
			myList(type);
			assertEquals(string(R.string.exception_io), awaitToast());
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		}
	}
}
