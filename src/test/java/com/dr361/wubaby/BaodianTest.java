/*
 * Walks the baodian screens from home: the level-one category groups, the children of a level-one
 * group, the entry list of a level-two category, and then one entry's detail. Along the way it
 * checks row texts, the intents linking each screen to the next, and the view count. Each row is
 * drawn through its adapter and clicked as a tap, so the listeners set in getView fire.
 */
package com.dr361.wubaby;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ExpandableListView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The baodian categories, their entries and an entry's detail.
 */
public class BaodianTest extends ClinicTest {

	private static void click(ExpandableListView list, int position) {
		// Passes the adapter's id for the position, so group clicks and child clicks reach the
		// same listeners a tap would.
		list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
	}

	@Test
	public void levelOneGroupsHoldTheirLevelTwoChildrenAndAPickListsItsEntries() {
		HomeActivity home = HomeTest.home();
		home.findViewById(R.id.btn_baodian).performClick();
		CategaryBrowseActivity groups = Robolectric.buildActivity(CategaryBrowseActivity.class, nextStarted(home))
				.setup().get();
		ExpandableListView list = groups.findViewById(R.id.list);
		// Waits because the categories arrive asynchronously from the server.
		awaitRows(list, 3);
		assertEquals(3, list.getCount());
		assertEquals(3, list.getExpandableListAdapter().getGroupCount());
		// Group 1 has two children and group 2 has one, so the grouping follows the categories'
		// parentid.
		assertEquals(2, list.getExpandableListAdapter().getChildrenCount(1));
		assertEquals(1, list.getExpandableListAdapter().getChildrenCount(2));

		// Clicking group 1 expands it, which puts its first child at flat position 2.
		click(list, 1);
		assertEquals("新生儿", text(row(list, 2), R.id.name));
		click(list, 2);
		Intent child = nextStarted(groups);
		// Picking a child starts a screen with the action fetch_baodian and the child's category
		// id 21 as catid.
		assertEquals("fetch_baodian", child.getAction());
		assertEquals(21, child.getIntExtra("catid", 0));

		CategaryBrowse1Activity one = Robolectric.buildActivity(CategaryBrowse1Activity.class, child).setup().get();
		ExpandableListView level2 = one.findViewById(R.id.list);
		awaitRows(level2, 1);
		assertEquals(1, level2.getCount());
		assertEquals("新生儿", text(row(level2, 0), R.id.name));
		click(level2, 0);
		// Picking the level-two category opens the question browser filled with baodian entries.
		// Each entry's view count sits in item_answers, with a space on each side.
		ListView entries = QuestionsTest.list(QuestionsTest.browse(nextStarted(one)));
		awaitRows(entries, 7);
		assertEquals("新生儿脐带护理", text(row(entries, 0), R.id.item_question));
		assertEquals(" 浏览50 ", text(row(entries, 0), R.id.item_answers));
	}

	/**
	 * The first row of the detail's list carries the entry's content.
	 */
	private static String content(QuestionDetailActivity detail) {
		return text(QuestionsTest.list(detail).getChildAt(0), R.id.question_content);
	}

	@Test
	public void detailFetchesTheContentByBidOnlyWhenTheListGaveNone() {
		signIn("mama", "123456");
		// Opens entry 0 of a browse list for catid 21 directly, without going through the category
		// screens.
		QuestionDetailActivity detail = QuestionsTest.detail(
				QuestionsTest.browse(new Intent("fetch_baodian").putExtra("catid", 21)), 0);
		String expected = "保持脐部清洁干燥，每天用碘伏消毒一到两次，直到脐带脱落。";
		// The content appears only after a second fetch by bid, so the test polls until it
		// matches.
		await(() -> expected.equals(content(detail)));
		assertEquals(expected, content(detail));
		// The author label shows with nothing after it, and the view count shows as " 浏览:50".
		assertEquals("作者:", text(detail.getWindow().getDecorView(), R.id.author));
		assertEquals(" 浏览:50", text(detail.getWindow().getDecorView(), R.id.read));
		QuestionsTest.favouriteButton(detail).performClick();

		// The saved favourite reopens from my_favorites with the same content, and it is read
		// without waiting for any fetch.
		QuestionDetailActivity saved = QuestionsTest.detail(HomeTest.myList("my_favorites"), 0);
		assertEquals(expected, content(saved));
		ListView entries = QuestionsTest.list(QuestionsTest.browse(new Intent("fetch_baodian").putExtra("catid", 21)));
		awaitRows(entries, 1);
		// Opening the detail counted one view, so the list now shows 51 where it showed 50.
		assertEquals(" 浏览51 ", text(row(entries, 0), R.id.item_answers));
	}
}
