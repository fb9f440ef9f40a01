/*
 * Exercises the doctor screens against the ClinicServer: the paged list with its load-more row,
 * the region, section and search filters, and following and unfollowing. It also covers opening a
 * doctor's detail and asking a doctor a question. names joins the doctor names of the drawn rows,
 * so each filter is checked by the exact doctors shown and their order. Every list change answers
 * asynchronously, so awaitNames polls until that text matches. header opens a row's doctor as a
 * tap does and reads the detail's first row.
 */
package com.dr361.wubaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The doctor list, its filters, follows, asking a doctor and the doctor's detail.
 */
public class DoctorsTest extends ClinicTest {

	/**
	 * Runs the full lifecycle through setup, so the first fetch starts as soon as the list is
	 * built.
	 */
	private static DoctorListActivity doctors(Intent intent) {
		return Robolectric.buildActivity(DoctorListActivity.class, intent).setup().get();
	}

	private static ListView list(DoctorListActivity doctors) {
		return doctors.findViewById(R.id.doctor_list);
	}

	/**
	 * The cast lets the area ExpandableListView use row too, because it extends ListView.
	 */
	private static void click(AbsListView list, int position) {
		list.performItemClick(row((ListView) list, position), position, list.getAdapter().getItemId(position));
	}

	/** The names on the list's doctor rows, without the load-more row. */
	private static String names(DoctorListActivity doctors) {
		StringBuilder names = new StringBuilder();
		// Rows without a doctor_name view, such as the load-more row, are skipped.
		for (int i = 0; i < list(doctors).getAdapter().getCount(); i++) {
			View row = row(list(doctors), i);
			if (row.findViewById(R.id.doctor_name) != null) {
				names.append(text(row, R.id.doctor_name)).append(' ');
			}
		}
		return names.toString().trim();
	}

	/**
	 * The names are returned even on timeout, so the caller's assertEquals shows what was actually
	 * listed.
	 */
	private static String awaitNames(DoctorListActivity doctors, String expected) {
		await(() -> expected.equals(names(doctors)));
		return names(doctors);
	}

	@Test
	public void listShowsTheDoctorsFourAPageWithLoadMoreAndTheScore() {
		signIn("mama", "123456");
		HomeActivity home = HomeTest.home();
		home.findViewById(R.id.doctor).performClick();
		DoctorListActivity doctors = doctors(nextStarted(home));
		assertEquals("王医生 李医生 张医生 刘医生", awaitNames(doctors, "王医生 李医生 张医生 刘医生"));
		// The user's score is shown once signed in; the test waits for it because it is fetched
		// separately.
		assertTrue(await(() -> text(doctors.getWindow().getDecorView(), R.id.myscore).equals("U币:100")));
		// Four doctors on the first page plus the load-more row make five rows.
		assertEquals(5, list(doctors).getAdapter().getCount());
		// Row 4 is the load-more row. Clicking it appends the second page, and with all five
		// doctors shown the count stays 5, because no load-more row is left.
		row(list(doctors), 4).performClick();
		assertEquals("王医生 李医生 张医生 刘医生 陈医生", awaitNames(doctors, "王医生 李医生 张医生 刘医生 陈医生"));
		assertEquals(5, list(doctors).getAdapter().getCount());
	}

	@Test
	public void regionPicksNarrowByProvinceOrDistrictAndNoMatchShowsTheDefaultText() {
		// A plain intent with no login still lists the doctors.
		DoctorListActivity doctors = doctors(new Intent());
		awaitNames(doctors, "王医生 李医生 张医生 刘医生");
		doctors.findViewById(R.id.button_city).performClick();
		ExpandableListView areas = ShadowDialog.getLatestDialog().findViewById(R.id.area_list);
		// Position 8 is a province group, and clicking it expands it. Its first child, 全部地区 at
		// position 9, picks the whole province, which here means 刘医生 and 陈医生.
		click(areas, 8);
		assertEquals("全部地区", text(row(areas, 9), R.id.name));
		click(areas, 9);
		assertEquals("刘医生 陈医生", awaitNames(doctors, "刘医生 陈医生"));

		doctors.findViewById(R.id.button_city).performClick();
		// The test keeps the old areas reference, so reopening shows the same dialog with the
		// group still expanded. Position 10 is then a single district, 黄浦区.
		assertEquals("黄浦区", text(row(areas, 10), R.id.name));
		click(areas, 10);
		assertEquals("陈医生", awaitNames(doctors, "陈医生"));

		doctors.findViewById(R.id.button_city).performClick();
		// Expands group 1, then picks its first child at position 2, a region with no doctors.
		click(areas, 1);
		click(areas, 2);
		View none = doctors.findViewById(R.id.default_text);
		// An empty result leaves the list with no rows and shows default_text with the
		// search_defalut string.
		assertTrue(await(() -> none.getVisibility() == View.VISIBLE));
		assertEquals(string(R.string.search_defalut), text(doctors.getWindow().getDecorView(), R.id.default_text));
		assertEquals(0, list(doctors).getAdapter().getCount());
	}

	@Test
	public void sectionPickAndHospitalSearchNarrowTheList() {
		DoctorListActivity doctors = doctors(new Intent());
		doctors.findViewById(R.id.button_category).performClick();
		// The section dialog is filled by its own fetch, so the test waits for both the dialog and
		// its list.
		ListView sections = await(() -> ShadowDialog.getLatestDialog() == null ? null
				: (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.doctor_cat_list));
		// Sections are drawn by their toString, which returns the name, so each row is a bare
		// TextView.
		assertEquals("妇产科", ((android.widget.TextView) row(sections, 1)).getText().toString());
		click(sections, 1);
		assertEquals("李医生 陈医生", awaitNames(doctors, "李医生 陈医生"));

		// An ACTION_SEARCH intent with a query narrows the list by hospital: 协和 matches only 张医生.
		DoctorListActivity search = doctors(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "协和"));
		assertEquals("张医生", awaitNames(search, "张医生"));
	}

	@Test
	public void followsNeedALoginAndFollowThenUnfollowChangeTheBadgeAndTheFans() {
		DoctorListActivity loggedOut = doctors(new Intent());
		// Logged out, the my-follow button only shows a please-login toast.
		loggedOut.findViewById(R.id.button_myfollow).performClick();
		assertEquals(string(R.string.login_please), awaitToast());

		signIn("mama", "123456");
		DoctorListActivity doctors = doctors(new Intent());
		awaitNames(doctors, "王医生 李医生 张医生 刘医生");
		doctors.findViewById(R.id.button_myfollow).performClick();
		// The account mama follows only 王医生.
		assertEquals("王医生", awaitNames(doctors, "王医生"));

		DoctorListActivity all = doctors(new Intent());
		awaitNames(all, "王医生 李医生 张医生 刘医生");
		// Row 1 is 李医生, who is not yet followed, so the row shows the jiaguanzhu background.
		View follow = row(list(all), 1).findViewById(R.id.btn_doctor_follow);
		assertEquals(R.drawable.jiaguanzhu, shadowOf(follow.getBackground()).getCreatedFromResId());
		ShadowToast.reset();
		// The background flips as soon as the button is clicked, before the server's tips_saved
		// toast arrives.
		follow.performClick();
		assertEquals(R.drawable.yiguanzhu, shadowOf(follow.getBackground()).getCreatedFromResId());
		assertEquals(string(R.string.tips_saved), awaitToast());
		// The doctor's follower count in the detail rises from 0 to 1.
		assertEquals("关注:1", header(all, 1, R.id.doctor_detail_followers));

		// A freshly drawn row keeps the followed state, so the follow is remembered beyond the
		// button's own view.
		View unfollow = row(list(all), 1).findViewById(R.id.btn_doctor_follow);
		assertEquals(R.drawable.yiguanzhu, shadowOf(unfollow.getBackground()).getCreatedFromResId());
		ShadowToast.reset();
		unfollow.performClick();
		assertEquals(R.drawable.jiaguanzhu, shadowOf(unfollow.getBackground()).getCreatedFromResId());
		assertEquals(string(R.string.tips_saved), awaitToast());
		assertEquals("关注:0", header(all, 1, R.id.doctor_detail_followers));
	}

	/** Opens the doctor of a row, as a tap does, and reads a view of the detail's header row. */
	private static String header(DoctorListActivity doctors, int position, int id) {
		// Goes through the list's item click, so the detail opens with the tapped doctor's intent.
		click(list(doctors), position);
		DoctorDetailActivity detail = Robolectric.buildActivity(DoctorDetailActivity.class, nextStarted(doctors))
				.setup().get();
		ListView list = detail.findViewById(R.id.que_list);
		awaitRows(list, 1);
		return text(row(list, 0), id);
	}

	@Test
	public void openingADoctorNeedsALoginAndShowsTheHeaderAndTheDoctorsQuestions() throws Exception {
		DoctorListActivity loggedOut = doctors(new Intent());
		awaitNames(loggedOut, "王医生 李医生 张医生 刘医生");
		// Logged out, tapping a doctor only shows a toast and starts no screen.
		click(list(loggedOut), 0);
		assertEquals(string(R.string.login_please), awaitToast());
		assertNull(shadowOf(loggedOut).getNextStartedActivity());

		signIn("mama", "123456");
		DoctorListActivity doctors = doctors(new Intent());
		awaitNames(doctors, "王医生 李医生 张医生 刘医生");
		click(list(doctors), 0);
		DoctorDetailActivity detail = Robolectric.buildActivity(DoctorDetailActivity.class, nextStarted(doctors))
				.setup().get();
		ListView list = detail.findViewById(R.id.que_list);
		// Row 0 is the header and rows 1 to 3 are the doctor's questions, four rows in all.
		awaitRows(list, 4);
		View header = row(list, 0);
		assertEquals("王医生", text(header, R.id.doctor_detail_name));
		assertEquals("医院:朝阳儿童医院", text(header, R.id.doctor_detail_hospital));
		assertEquals("职称:主任医师", text(header, R.id.doctor_detail_position));
		assertEquals("关注:1", text(header, R.id.doctor_detail_followers));
		assertEquals("擅长:新生儿疾病", text(header, R.id.doctor_detail_profession));
		assertEquals("孕期体重增加多少合适", text(row(list, 1), R.id.item_question));
		assertEquals(4, list.getAdapter().getCount());

		// Opens a question through QuestionsTest. Tapping the avatar on its answer row 1 starts a
		// screen for the author, uid 101.
		ListView answers = QuestionsTest.list(QuestionsTest.question(11, 2));
		awaitRows(answers, 2);
		Activity question = (Activity) answers.getContext();
		row(answers, 1).findViewById(R.id.userImage).performClick();
		assertEquals(101, nextStarted(question).getIntExtra("uid", 0));

		HomeActivity home = HomeTest.home();
		ListView hot = home.findViewById(R.id.list_view);
		awaitRows(hot, 1);
		row(hot, 0).performClick();
		QuestionDetailActivity entry = Robolectric.buildActivity(QuestionDetailActivity.class, nextStarted(home))
				.setup().get();
		// The click is repeated on every poll until it starts a screen, which gives the entry's
		// author link as uid 101.
		Intent author = await(() -> {
			entry.findViewById(R.id.reply_browse).performClick();
			return shadowOf(entry).getNextStartedActivity();
		});
		assertEquals(101, author.getIntExtra("uid", 0));

		// Every request now gets status 200 with an empty JSON array. The detail treats this as a
		// failure: it shows connect_error and dismisses its progress dialog.
		serve(200, "[]");
		ShadowToast.reset();
		// Built directly from a uid, without a login or a tap on the list.
		Robolectric.buildActivity(DoctorDetailActivity.class, new Intent().putExtra("uid", 101)).setup();
		assertEquals(string(R.string.connect_error), awaitToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void askingADoctorPostsAQuestionThatListsInTheDoctorsDetail() {
		// Signs in as baba, a second account on the server.
		signIn("baba", "654321");
		DoctorListActivity doctors = doctors(new Intent());
		awaitNames(doctors, "王医生 李医生 张医生 刘医生");
		// Row 3 is 刘医生. Its ask button starts WriteQuestionActivity with to_uid 104.
		row(list(doctors), 3).findViewById(R.id.btn_doctor_question).performClick();
		Intent ask = nextStarted(doctors);
		assertEquals(104, ask.getIntExtra("to_uid", 0));
		WriteQuestionActivity write = Robolectric.buildActivity(WriteQuestionActivity.class, ask).setup().get();
		((EditText) write.findViewById(R.id.edit_title)).setText("宝宝挑食怎么办");
		((EditText) write.findViewById(R.id.edit_content)).setText("两岁，不爱吃蔬菜。");
		write.findViewById(R.id.category).performClick();
		// The category picker is a dialog with its own list, which the test waits for and then
		// picks row 1.
		ListView categories = await(() -> (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.area_list));
		click(categories, 1);
		((CheckBox) write.findViewById(R.id.be_sure)).setChecked(true);
		write.findViewById(R.id.post_question).performClick();
		// A successful post finishes the writing screen.
		assertTrue(await(write::isFinishing));

		click(list(doctors), 3);
		DoctorDetailActivity detail = Robolectric.buildActivity(DoctorDetailActivity.class, nextStarted(doctors))
				.setup().get();
		ListView list = detail.findViewById(R.id.que_list);
		// The doctor's detail now holds three rows, with the new question first at row 1.
		awaitRows(list, 3);
		assertEquals("宝宝挑食怎么办", text(row(list, 1), R.id.item_question));

		RoboMenu menu = new RoboMenu(detail);
		// RoboMenu collects the detail's menu items; the ask item starts a question addressed to
		// this doctor, to_uid 104.
		detail.onCreateOptionsMenu(menu);
		menu.findMenuItem(string(R.string.app_ask)).click();
		assertEquals(104, nextStarted(detail).getIntExtra("to_uid", 0));
	}
}
